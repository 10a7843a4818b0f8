package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (cloud service, not served here): an error of a read.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new RuntimeException(message);
    }
}
