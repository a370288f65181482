// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password, null, null);
    }
}
