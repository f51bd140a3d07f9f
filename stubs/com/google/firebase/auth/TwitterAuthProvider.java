// Stand-in for Firebase Auth (not served on Maven Central here): makes a Twitter credential.
package com.google.firebase.auth;

public class TwitterAuthProvider {

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential();
    }
}
