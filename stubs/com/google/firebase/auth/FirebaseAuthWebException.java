// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Failure of a web sign-in flow, with its error code (e.g. "ERROR_WEB_CONTEXT_ALREADY_PRESENTED"). */
public class FirebaseAuthWebException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthWebException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
