package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (cloud service, not served here): listens to the value
 * at a location.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError error);
}
