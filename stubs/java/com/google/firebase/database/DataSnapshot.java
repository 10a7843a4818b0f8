package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (cloud service, not served here): the value at a
 * location, as a Map for a node with children, or a String, Long or Boolean for a leaf.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
