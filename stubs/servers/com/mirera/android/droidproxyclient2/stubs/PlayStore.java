package com.mirera.android.droidproxyclient2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Play Store's billing service, which the billing library binds to: a store
 * that is ready but answers every question with nothing (no purchases, no products), so the app
 * stays unpaid. It keeps the text of each call that it got.
 */
public class PlayStore extends Binder {
    private static final String PACKAGE = "com.android.vending";

    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Lets the billing library find this store and bind to it. */
    public static PlayStore install() {
        Application application = RuntimeEnvironment.getApplication();
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = PACKAGE;
        service.serviceInfo.name = PACKAGE + ".billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(PACKAGE + ".billing.InAppBillingService.BIND").setPackage(PACKAGE), service);
        PlayStore store = new PlayStore();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, service.serviceInfo.name), store);
        return store;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // the call's bytes as text, whether the parcel holds its strings in 8 or 16 bits
        calls.add(new String(data.marshall(), StandardCharsets.ISO_8859_1).replace("\0", ""));
        if (reply != null) {
            // 0 for a call that answers a response code (OK), no result for one that answers a Bundle
            reply.writeNoException();
            reply.writeInt(0);
        }
        return true;
    }
}
