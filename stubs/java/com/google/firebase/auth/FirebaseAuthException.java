// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Why an auth operation failed; the error code names the case (e.g. ERROR_WRONG_PASSWORD). */
public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
