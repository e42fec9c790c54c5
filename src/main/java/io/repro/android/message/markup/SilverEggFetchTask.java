/*
 * Fetches recommendation data for a SilverEgg panel as a TaskExecutor job. It issues one GET to a
 * prebuilt URL with a fixed 1000 ms timeout and accepts only status 200 and a JSON object whose
 * items array is non-empty. run checks under lock whether cancel already cancelled the shared
 * HttpClient2; if so it replaces the client and returns null. Otherwise it fetches and validates
 * the body and wraps the raw text in a MarkupStore.SilverEggResult. There is no retry or backoff,
 * and each failure is logged and becomes null.
 */
package io.repro.android.message.markup;

import io.repro.android.Logger;
import io.repro.android.http.request.HttpClient2;
import io.repro.android.http.request.HttpRequest2;
import io.repro.android.http.response.HttpResponse2;
import io.repro.android.message.panel.InAppMessage;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverEggFetchTask implements TaskExecutor.Job<MarkupStore.SilverEggResult> {
    private final Object lock = new Object();
    private final InAppMessage message;
    private HttpClient2 client;
    private String url;

    SilverEggFetchTask(InAppMessage message, String url) {
        this.message = message;
        this.url = url;
        this.client = new HttpClient2();
    }

    /**
     * Parses only to validate; run keeps the original string, not the parsed object. optJSONArray
     * yields null when items is missing or not an array.
     */
    private boolean isValidResponse(String response) {
        if (response == null || response.isEmpty()) return false;
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Logger.error("SilverEggFetchTask: Received an invalid JSON string. (ID:" + this.message.getId() + ")");
            return false;
        }

        JSONArray jsonArray = json.optJSONArray("items");
        if (jsonArray == null || jsonArray.length() == 0) {
            Logger.error("SilverEggFetchTask: Received empty recommendation info. (ID:" + this.message.getId() + ")");
            return false;
        }
        return true;
    }

    private HttpRequest2 buildRequest() {
        // The same 1000 ms bounds connect and read, matches the timeout given to execute, and
        // matches the 1000 ms future wait in MarkupStore.
        int timeout = 1000;
        return new HttpRequest2.Builder(HttpRequest2.HttpMethod.GET, url)
                .setConnectTimeout(timeout)
                .setReadTimeout(timeout)
                .build();
    }

    private String fetchBody() {
        try {
            HttpResponse2 response = client.execute(buildRequest(), 1000, false);
            if (response == null) {
                Logger.error("SilverEggFetchTask: Received an empty response. (ID: " + message.getId() + ")");
                return null;
            }
            // Only exactly 200 is accepted, so 204 or any other 2xx code returns null.
            if (response.getStatusCode() != 200) {
                Logger.error("SilverEggFetchTask: Received a message with an error status (" + response.getStatusCode() + "). (ID: " + message.getId() + ")");
                return null;
            }

            byte[] bytes = response.getBody();
            if (bytes == null) {
                Logger.error("SilverEggFetchTask: Response's byte is zero. (ID: " + message.getId() + ")");
                return null;
            }
            String json = new String(bytes);
            if (json.isEmpty()) {
                Logger.error("SilverEggFetchTask: Received empty response. (ID: " + message.getId() + ")");
                return null;
            }
            return json;
        } catch (HttpClient2.HttpTimeoutException e) {
            Logger.error("SilverEggFetchTask: Timeout expired. The connection has been terminated. (ID: " + message.getId() + ")");
            return null;
        } catch (IOException | IllegalStateException e) {
            Logger.error("SilverEggFetchTask: An error occurred while fetching a message. (ID: " + message.getId() + ")", e);
            return null;
        }
    }

    /**
     * Matches on message id, kind and panel-updated timestamp only; url is not compared. A null
     * timestamp on either side makes the tasks differ.
     */
    @Override
    public boolean isSameAs(TaskExecutor.Job job) {
        if (!(job instanceof SilverEggFetchTask)) {
            return false;
        }
        SilverEggFetchTask other = (SilverEggFetchTask) job;
        if (message.getPanelUpdatedAt() == null || other.message.getPanelUpdatedAt() == null) {
            return false;
        }

        return message.getId().equals(other.message.getId())
                && message.getKind() == other.message.getKind()
                && message.getPanelUpdatedAt().equals(other.message.getPanelUpdatedAt());
    }

    /**
     * A cancel before run's check makes run return null; one after it acts on the client that
     * fetchBody is using.
     */
    @Override
    public void cancel() {
        synchronized (lock) {
            if (client != null) {
                client.cancel();
            }
        }
    }

    @Override
    public MarkupStore.SilverEggResult run() {
        // Unlike MarkupFetchTask, there is no cache lookup or wait before this check.
        synchronized (lock) {
            if (client.isCancelled()) {
                Logger.debug("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. (ID: " + this.message.getId() + ")");
                client = new HttpClient2();
                return null;
            }
        }
        String body = fetchBody();
        if (!isValidResponse(body)) {
            return null;
        }
        MarkupStore.SilverEggResult result = new MarkupStore.SilverEggResult(body);
        return result;
    }

    /**
     * Hashes the message only, consistent with isSameAs ignoring the URL.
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
