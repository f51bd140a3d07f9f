// Stand-in for Firebase Auth (not served on Maven Central here): the failure "account exists with
// another provider" (the stand-in never raises it; the app tests for it).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(String code, String message) {
        super(message);
    }
}
