// Stand-in for the LINE SDK (not served): only the members this app calls.
package com.linecorp.linesdk;

/** Error detail of a failed LINE Login. */
public class LineApiError {

    public static final LineApiError DEFAULT = new LineApiError(null);

    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
