// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.http.response;

/**
 * An HTTP response as the upload code sees it: only its status.
 */
public interface HttpResponse {
    int getStatusCode();
}
