// Stand-in for the LINE SDK (not served): only the members this app calls.
package com.linecorp.linesdk;

import java.util.Collections;
import java.util.List;

/** Credential of a successful LINE Login: the access token and the scopes it was granted for. */
public class LineCredential {

    private final LineAccessToken accessToken;
    private final List<Scope> scopes;

    public LineCredential(LineAccessToken accessToken, List<Scope> scopes) {
        this.accessToken = accessToken;
        this.scopes = Collections.unmodifiableList(scopes);
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }

    public List<Scope> getScopes() {
        return scopes;
    }
}
