package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (sign-in service, not served here): the result of a
 * sign-in. The app calls none of its members.
 */
public interface AuthResult {
}
