// Stand-in for Firebase Auth (not served on Maven Central here): a provider's credential.
package com.google.firebase.auth;

public class AuthCredential {

    AuthCredential() {
    }
}
