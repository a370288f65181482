// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

/** Outcome of a successful sign-in or sign-up: the user now signed in. */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
