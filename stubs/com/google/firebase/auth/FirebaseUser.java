// Stand-in for a Firebase Auth user account: an id and an email, no name, photo or verified
// email. Not the real SDK.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    /** A generated id, unique to this account. */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always null here, where Firebase gives the name set on the account's profile.
     */
    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return false;
    }
}
