// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

/** Proof of identity for one sign-in provider: an email with its password, or a Google ID token. */
public class AuthCredential {

    final String provider;
    final String email;
    final String password;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String email, String password, String idToken, String accessToken) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return provider;
    }
}
