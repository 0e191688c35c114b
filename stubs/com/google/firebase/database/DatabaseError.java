// Stand-in for the Firebase Realtime Database error passed to onCancelled. Not the real SDK.
package com.google.firebase.database;

/**
 * Holds only a message, unlike the SDK error, which also carries a code and details.
 */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
