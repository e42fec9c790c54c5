// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

/** A credential issued by a sign-in provider. */
public abstract class AuthCredential {

    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    /** @return the provider id, e.g. "twitter.com" */
    public String getProvider() {
        return provider;
    }
}
