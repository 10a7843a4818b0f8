package com.google.firebase.database;

import java.util.Collections;

/**
 * Stand-in for Firebase Realtime Database (cloud service, not served here): one database tree
 * held in memory for the life of the process.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
