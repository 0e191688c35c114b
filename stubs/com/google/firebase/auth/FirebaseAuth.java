// Stand-in for Firebase Auth: email and password accounts kept in memory, answered later on the
// main looper through play-services Tasks. Not the real service.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Accounts by email in lower case. */
    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Stand-in only: forgets every account and signs out. */
    public synchronized void reset() {
        accounts.clear();
        currentUser = null;
    }

    /** Fails when the email is taken; on success the new user is signed in. */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            synchronized (this) {
                // No password length or email format is checked here, unlike Firebase, which
                // refuses passwords shorter than six characters and malformed addresses.
                String key = email.trim().toLowerCase(Locale.ROOT);
                if (accounts.containsKey(key)) {
                    // Failures here are plain FirebaseAuthException, where Firebase throws
                    // subclasses such as FirebaseAuthUserCollisionException for a taken email.
                    throw new FirebaseAuthException("The email address is already in use by another account.");
                }
                FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email.trim());
                accounts.put(key, new Account(password, user));
                currentUser = user;
                return new AuthResult(user);
            }
        });
    }

    /** Fails for an unknown email or a wrong password; on success the user is signed in. */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            synchronized (this) {
                Account account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
                if (account == null) {
                    throw new FirebaseAuthException("There is no user record corresponding to this identifier.");
                }
                if (!account.password.equals(password)) {
                    throw new FirebaseAuthException("The password is invalid.");
                }
                currentUser = account.user;
                return new AuthResult(account.user);
            }
        });
    }

    /** Runs the step on the main looper after this call returns, completing the task with its outcome. */
    private static Task<AuthResult> later(final Step step) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(step.run());
            } catch (FirebaseAuthException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private interface Step {
        AuthResult run() throws FirebaseAuthException;
    }

    private static final class Account {
        final String password;
        final FirebaseUser user;

        Account(String password, FirebaseUser user) {
            this.password = password;
            this.user = user;
        }
    }
}
