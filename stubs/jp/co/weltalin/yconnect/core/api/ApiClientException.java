// Stand-in for YConnect's API error (YConnect SDK class missing from the first commit, not served):
// only the members this app calls.
package jp.co.weltalin.yconnect.core.api;

/** An API call was refused, with the OAuth error code (e.g. "invalid_token") and its description. */
public class ApiClientException extends Exception {

    private final String error;
    private final String errorDescription;

    public ApiClientException(String error, String errorDescription) {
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
