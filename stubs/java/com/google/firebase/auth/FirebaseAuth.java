package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (sign-in service, not served here): anonymous sign-in
 * made locally, one user with a random id for the life of the process. As with the service's
 * round trip, the sign-in completes a moment later (100 ms), on the main thread.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> signIn = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (this) {
                if (currentUser == null) {
                    currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                }
            }
            signIn.setResult(new AuthResult() { });
        }, 100);
        return signIn.getTask();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
