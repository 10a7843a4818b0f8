/*
 * Android Auto tests using the car app testing library. openCarScreen builds a session from
 * LocalVPNCarService on a TestCarContext, resumes it and takes the top CarScreen. The pane's first
 * row and action follow DroidProxyActivity.service_status. Clicking the action either launches
 * DroidProxyActivity in a new task or disconnects through provisioning and stops the service.
 * Waits use AppTestSupport's system.runUntil.
 */
package com.mirera.android.droidproxyclient2.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.mirera.android.droidproxyclient2.AppTestSupport;
import com.mirera.android.droidproxyclient2.DroidProxyActivity;
import com.mirera.android.droidproxyclient2.DroidProxyService;
import com.mirera.android.droidproxyclient2.VPNOnOffActivity;
import com.mirera.android.droidproxyclient2.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest extends AppTestSupport {

    private CarScreen screen;

    /**
     * The session must reach RESUMED for its first screen to be on the TestScreenManager stack.
     * The top screen is cast to CarScreen and then resumed through its own ScreenController.
     */
    private void openCarScreen() {
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        LocalVPNCarService service = Robolectric.setupService(LocalVPNCarService.class);
        SessionController session = new SessionController(service.onCreateSession(), carContext, new Intent());
        session.moveToState(Lifecycle.State.RESUMED);
        screen = (CarScreen) carContext.getCarService(TestScreenManager.class).getTop();
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
    }

    /**
     * Builds the template anew on each call, so the checks see the current status without any
     * refresh.
     */
    private PaneTemplate pane() {
        return (PaneTemplate) screen.onGetTemplate();
    }

    private String row() {
        return pane().getPane().getRows().get(0).getTitle().toString();
    }

    /**
     * The click goes through the action's delegate with a no-op callback. Draining the main looper
     * afterwards runs the work the click posted.
     */
    private void clickAction() {
        pane().getPane().getActions().get(0).getOnClickDelegate().sendClick(new OnDoneCallback() { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePaneShowsTheConnection() {
        openCarScreen();
        assertEquals("Disconnected !", row());
        assertEquals("Click to Connect", pane().getPane().getActions().get(0).getTitle().toString());
        // Changing only the static status flips both the row and the action title on the next
        // template build.
        DroidProxyActivity.service_status = 0;
        assertEquals("Connected !", row());
        assertEquals("Click to Disconnect", pane().getPane().getActions().get(0).getTitle().toString());
    }

    @Test
    public void connectingOpensTheConnectingActivityAndRefreshesOnceConnected() {
        openCarScreen();
        DroidProxyActivity.isPlatinumTierSubscribed = true;
        clickAction();
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DroidProxyActivity.class.getName(), connect.getComponent().getClassName());
        // A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the car screen
        // has to set.
        assertTrue((connect.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(CarScreen.isFromAndroidAuto);

        // The testing library's fake host takes host calls on the main thread only, while a car's
        // host takes them over binder from any thread: the refresh that the waiting thread asks
        // for reaches the fake host and fails there, which shows that it was asked for.
        List<Throwable> hostCalls = new CopyOnWriteArrayList<>();
        // The previous handler is saved so that the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> hostCalls.add(e));
        try {
            DroidProxyActivity.service_status = 0;
            // Setting status 0 is what the waiting thread reacts to. The test waits up to 5 s for
            // a caught exception whose message mentions invalidate.
            assertTrue(system.runUntil(() -> hostCalls.stream().anyMatch(e -> e.getMessage().contains("invalidate")), 5000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("Connected !", row());
    }

    @Test
    public void disconnectingDeactivatesStopsAndRefreshes() {
        // The main screen is provisioned first, so that the disconnect has an active address to
        // take down.
        openMainScreen();
        system.runUntil(() -> VPNOnOffActivity.isProvisioned, 10000);
        openCarScreen();
        // Puts the screen in the connected-from-car state that the action's disconnect branch
        // starts from.
        DroidProxyActivity.service_status = 0;
        CarScreen.isFromAndroidAuto = true;
        clickAction();
        // The disconnect ends with status -1 and isFromAndroidAuto cleared. The test waits up to
        // 15 s.
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == -1 && !CarScreen.isFromAndroidAuto, 15000));
        assertTrue(StandIns.provisioning.paths().contains("/mirera/provision/active/off"));
        assertEquals("Disconnected !", row());
        assertFalse(system.isRunning(DroidProxyService.class));
    }
}
