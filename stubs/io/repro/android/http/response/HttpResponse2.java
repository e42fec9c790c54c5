// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.http.response;

/**
 * A status code with the raw body bytes; the body is null when the server sent none.
 */
public class HttpResponse2 implements HttpResponse {
    private final int statusCode;
    private final byte[] body;

    public HttpResponse2(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
