// Stand-in for the LINE SDK (not served): only the members this app calls.
package com.linecorp.linesdk;

/** The access token LINE Login handed back. */
public class LineAccessToken {

    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
