// Stand-in for YConnect's authorization error (YConnect SDK class missing from the first commit, not
// served): only the members this app calls.
package jp.co.weltalin.yconnect.core.oauth2;

/** The authorization response was an error or did not match the request. */
public class AuthorizationException extends Exception {

    private final String error;
    private final String errorDescription;

    public AuthorizationException(String error, String errorDescription) {
        super(error + ": " + errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
