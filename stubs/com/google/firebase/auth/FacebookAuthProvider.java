// Stand-in for Firebase Auth (not served on Maven Central here): makes a Facebook credential.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential();
    }
}
