// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

/** Outcome of a sign-in. */
public interface AuthResult {

    AuthCredential getCredential();

    AdditionalUserInfo getAdditionalUserInfo();
}
