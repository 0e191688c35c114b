// Stand-in for the Firebase Auth failure carried by a failed Task. Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Carries no error code, unlike Firebase's, whose getErrorCode() names the failure.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
