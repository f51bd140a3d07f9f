// Stand-in for Firebase Auth (not served on Maven Central here): a user's data at one sign-in provider.
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
