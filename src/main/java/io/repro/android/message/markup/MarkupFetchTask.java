/*
 * Downloads the HTML markup of one in-app message as a TaskExecutor job and returns it as a
 * MarkupStore.Markup. run first returns any memory-cached markup. Otherwise it sleeps a backoff
 * chosen by retryCount, then checks under lock whether the shared HttpClient2 was cancelled. It
 * then performs a GET with a retry-dependent timeout and parses the JSON body into a
 * MarkupResponse. On success it asks MarkupStore to drop competing tasks for the same message
 * before caching the result. cancel may be called from another thread, and lock guards the client
 * field it shares with run.
 */
package io.repro.android.message.markup;

import io.repro.android.Logger;
import io.repro.android.http.request.HttpClient2;
import io.repro.android.http.request.HttpRequest2;
import io.repro.android.http.response.HttpResponse2;
import io.repro.android.message.panel.InAppMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupFetchTask implements TaskExecutor.Job<MarkupStore.Markup> {
    /**
     * Guards client so that a cancel from another thread cannot interleave with run's cancelled
     * check and client replacement.
     */
    private final Object lock = new Object();
    private final InAppMessage message;
    /**
     * Attempt number: 0 for the urgent fetch, 1 up to the maximum for jobs queued by
     * MarkupStore.prefetchMarkup; it selects both backoff and timeout and takes part in isSameAs.
     */
    private final int retryCount;
    /**
     * Not final because run swaps in a fresh client after finding the old one cancelled.
     */
    private HttpClient2 client;
    private TaskExecutor.Priority priority;

    MarkupFetchTask(InAppMessage message, TaskExecutor.Priority priority, int retryCount) {
        this.message = message;
        this.client = new HttpClient2();
        this.priority = priority;
        this.retryCount = retryCount;
    }

    /**
     * Maps retry number to a pre-request sleep: 2 gives 3000 ms, 3 gives 10000 ms, 4 gives 30000
     * ms; 0, 1 and any other value give no wait, so the urgent fetch and the first prefetch
     * attempt start at once.
     */
    private int getBackoffMillis(int retryCount) {
        switch (retryCount) {
            case 2:
                return 3000;
            case 3:
                return 10000;
            case 4:
                return 30000;
        }
        return 0;
    }

    /**
     * Per-attempt timeout: 3 gives 2000 ms, 4 gives 3000 ms, and every other value, including 0
     * for the urgent fetch, gives 1000 ms.
     */
    private int getTimeoutMillis(int retryCount) {
        switch (retryCount) {
            case 3:
                return 2000;
            case 4:
                return 3000;
        }
        return 1000;
    }

    /**
     * Returns the body as a non-empty string or null; each failure (no URL, timeout, I/O error,
     * missing response, non-2xx status, null or empty body) is logged and collapsed to null so run
     * needs a single failure check.
     */
    private String fetchResponseBody() {
        String htmlUrl = message.getHtmlUrl();
        if (htmlUrl == null) {
            return null;
        }
        // The same value bounds connect and read in the request and is also passed to
        // client.execute.
        int timeoutMillis = getTimeoutMillis(retryCount);
        HttpResponse2 response = null;
        try {
            HttpRequest2 request = buildRequest(timeoutMillis, htmlUrl);
            response = client.execute(request, timeoutMillis, false);
        } catch (HttpClient2.HttpTimeoutException e) {
            Logger.error("MarkupStore: Timeout expired. The connection has been terminated. (ID: " + message.getId() + ")");
            return null;
        } catch (IOException | IllegalStateException e) {
            Logger.error("MarkupStore: An error occurred while fetching a message. (ID: " + message.getId() + ")", e);
            return null;
        }
        if (response == null) {
            Logger.debug("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + message.getId() + ")");
            return null;
        }

        int status = response.getStatusCode();
        // Only 2xx passes; a 304 or 404, for example, returns null.
        if (status < 200 || status >= 300) {
            Logger.debug("MarkupStore: Failed to do pre-caching because it returns error status. (ID: " + message.getId() + ", status: " + status + ")");
            return null;
        }

        byte[] bytes = response.getBody();
        if (bytes == null) {
            Logger.debug("MarkupStore: Failed to do pre-caching because its response's byte is zero. (ID: " + message.getId() + ")");
            return null;
        }
        // Decoded with the platform default charset, since new String(byte[]) names none.
        String json = new String(bytes);
        if (json.isEmpty()) {
            Logger.debug("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + message.getId() + ")");
            return null;
        }
        return json;
    }

    private HttpRequest2 buildRequest(int timeoutMillis, String url) {
        return new HttpRequest2.Builder(HttpRequest2.HttpMethod.GET, url)
                .setConnectTimeout(timeoutMillis)
                .setReadTimeout(timeoutMillis)
                .build();
    }

    /**
     * Thread.sleep throws InterruptedException when the worker thread is interrupted, which run
     * treats as cancellation.
     */
    private void waitBeforeRetry(int retryCount) throws InterruptedException {
        int waitMills = getBackoffMillis(retryCount);
        Thread.sleep(waitMills);
    }

    /**
     * Equal only when both tasks target the same message id, kind and panel-updated timestamp and
     * also share priority and retryCount. If this message has no panelUpdatedAt, nothing matches,
     * not even the task itself. MarkupFetchTaskExecutor.cancelOtherTasks relies on this to spare
     * the caller's own task.
     */
    @Override
    public boolean isSameAs(TaskExecutor.Job job) {
        if (!(job instanceof MarkupFetchTask)) {
            return false;
        }
        MarkupFetchTask other = (MarkupFetchTask) job;
        if (message.getPanelUpdatedAt() == null) {
            return false;
        }
        return other.message != null
                && message.getId().equals(other.message.getId())
                && message.getKind() == other.message.getKind()
                && message.getPanelUpdatedAt().equals(other.message.getPanelUpdatedAt())
                && this.priority == other.priority
                && this.retryCount == other.retryCount;
    }

    /**
     * Cancels the current client under lock; a task that has not yet reached its pre-request check
     * in run will return null there.
     */
    @Override
    public void cancel() {
        synchronized (lock) {
            if (client != null) {
                client.cancel();
            }
        }
    }

    /**
     * Returns null on any failure or cancellation, otherwise the markup, which may be invalid and
     * uncached.
     */
    @Override
    public MarkupStore.Markup run() {
        // A memory hit skips both the wait and the network; getMemoryCachedMarkup returns null for
        // non-HTML kinds, so those go on to fetch.
        MarkupStore.Markup markup = MarkupStore.getInstance().getMemoryCachedMarkup(message);
        if (markup != null) {
            return markup;
        }
        try {
            Logger.debug("MarkupStore: Wait " + getBackoffMillis(retryCount) + " milliseconds from now. (ID: " + this.message.getId() + ")");
            waitBeforeRetry(retryCount);
            Logger.debug("MarkupStore: Wait completed. (ID: " + this.message.getId() + ")");
        } catch (InterruptedException e) {
            Logger.debug("MarkupStore: Before-download waiting has been canceled. (ID: " + this.message.getId() + ")");
            // Marks the client cancelled as well before giving up.
            client.cancel();
            return null;
        }

        // A cancel that arrived during the wait aborts here, and the cancelled client is replaced
        // with a new one inside the same lock.
        synchronized (lock) {
            if (client.isCancelled()) {
                Logger.debug("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. (ID: " + this.message.getId() + ")");
                client = new HttpClient2();
                return null;
            }
        }

        String response = fetchResponseBody();
        if (response == null) {
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Logger.error("MarkupStore: couldn't parse response as json. " + response, e);
            return null;
        }
        // parse does not throw when rendered_html is missing; it leaves html null, which isBlank
        // below rejects.
        MarkupResponse markupResponse = MarkupResponse.parse(json);
        if (!markupResponse.success) {
            Logger.error("MarkupStore: Response parameter 'success' is false. (ID: " + message.getId() + ")");
            return null;
        }
        if (markupResponse.data.body.isBlank()) {
            Logger.error("MarkupStore: Received markup data is blank. (ID: " + message.getId() + ")");
            return null;
        }
        MarkupStore store = MarkupStore.getInstance();
        // Drops other queued tasks, and a running LOWEST task, for the same message id that are
        // not isSameAs this one, so the remaining prefetch retries are discarded once one attempt
        // succeeds.
        store.removeTasksFor(message, this);
        MarkupStore.Markup validMarkup = new MarkupStore.Markup(this.message.getId(), this.message.getPanelUpdatedAt(), markupResponse, markupResponse.data.body.html);
        // Results for SilverEgg panels are returned but not stored here, and invalid markup
        // (missing id, timestamp or html) is also returned without caching.
        if (!SilverEggIntegration.isSilverEggPanel(this.message) && validMarkup.isValid()) {
            store.putCache(this.message.getId(), validMarkup);
            Logger.debug("MarkupStore: Succeeded to do caching (ID: " + this.message.getId() + ")");
        }
        return validMarkup;
    }

    public InAppMessage getMessage() {
        return message;
    }

    /**
     * Hashes the message only, while isSameAs also compares priority and retryCount, so tasks that
     * are not the same can share a hash.
     */
    @Override
    public int hashCode() {
        return message.hashCode();
    }

    @Override
    public String toString() {
        return message.getId();
    }
}
