// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

/** OAuth credential: the provider's access token and (OAuth 1.0) token secret. */
public class OAuthCredential extends AuthCredential {

    private final String accessToken;
    private final String secret;

    OAuthCredential(String provider, String accessToken, String secret) {
        super(provider);
        this.accessToken = accessToken;
        this.secret = secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecret() {
        return secret;
    }
}
