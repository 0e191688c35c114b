// Stand-in for the Firebase Auth failure carried by a failed Task. Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** For example "ERROR_EMAIL_ALREADY_IN_USE", "ERROR_USER_NOT_FOUND" or "ERROR_WRONG_PASSWORD". */
    public String getErrorCode() {
        return errorCode;
    }
}
