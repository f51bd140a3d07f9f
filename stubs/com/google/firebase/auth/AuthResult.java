// Stand-in for Firebase Auth (not served on Maven Central here): the result type of a sign-in task
// (with no sign-in service, no task ever succeeds).
package com.google.firebase.auth;

public interface AuthResult {
}
