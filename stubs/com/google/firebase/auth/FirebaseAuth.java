// Stand-in for Firebase Auth (not served on Maven Central here): no sign-in service. It answers signed
// out, and every sign-in completes as failed. Only a test can sign a user in (setCurrentUserForTests).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        // Needs no FirebaseApp, unlike Firebase, which then throws.
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** There is no sign-in service: the task fails. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseException("Sign-in service not available"));
    }

    /** FOR TESTS ONLY: signs the given user in (null signs out). The app never calls this. */
    public static void setCurrentUserForTests(FirebaseUser user) {
        getInstance().currentUser = user;
    }
}
