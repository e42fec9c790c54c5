/*
 * Runs a background loop on the executor that, every uploadInterval milliseconds, gathers one
 * session's pending event files into an EventChunk and posts it to the events endpoint. Each pass
 * first checks opt-in, that Config's session id still matches this uploader's, and that a context
 * JSON exists. It then adds internal extras to the context until a successful upload has carried
 * them, refreshes context.json, and builds and uploads the chunk. The upload outcome drives
 * handleResult. Success or a 4xx failure discards the sent files, or the whole directory after a
 * move-to-background event, while retryable errors keep the files for the next pass. The loop ends
 * whenever running is cleared, either by a stop condition here or by an outside call to
 * setRunning(false).
 */
package io.repro.android.eventchunk;

import io.repro.android.Compression;
import io.repro.android.Config;
import io.repro.android.InternalExtras;
import io.repro.android.Logger;
import io.repro.android.OptIn;
import io.repro.android.Session;
import io.repro.android.Util;
import io.repro.android.http.request.HttpClient2;
import io.repro.android.http.request.HttpRequest2;
import io.repro.android.http.response.HttpResponse;
import io.repro.android.message.event.EventFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class EventChunkUploader {
    /**
     * Milliseconds, since it goes straight to Thread.sleep before every pass.
     */
    public int uploadInterval;

    private File eventDir;
    private long startTime;
    private String sessionId;
    /**
     * Read and written only through the synchronized accessors, because the loop thread and
     * outside callers such as EventChunkUploaderList both touch it.
     */
    private boolean running = false;
    private final ExecutorService executor = Util.createExecutor("io.repro.android.EventChunkUploader");
    /**
     * Incremented only in the DoNext branch of handleResult, and only for chunks that contain the
     * move-to-background event.
     */
    private int retryCount = 0;
    /**
     * Becomes true after a successful upload whose context held an extras object, after which
     * putExtras is no longer called.
     */
    private boolean extrasSent = false;

    public EventChunkUploader(File eventDir, int interval, long startTime, String sessionId) {
        this.eventDir = eventDir;
        this.uploadInterval = interval;
        this.startTime = startTime;
        this.sessionId = sessionId;
    }

    public synchronized void setRunning(boolean flag) {
        running = flag;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Each call submits a new loop task. The task sets running to true itself, so isRunning stays
     * false until the executor actually starts it.
     */
    public void startUploads() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setRunning(true);
                while (isRunning()) {
                    try {
                        // The sleep comes before the first upload too, so the first chunk is sent
                        // one interval after startUploads.
                        Thread.sleep(uploadInterval);
                    } catch (InterruptedException e) {
                        Logger.warn("EventChunkUploader: interrupted when waiting for next upload interval", e);
                        setRunning(false);
                        return;
                    }

                    if (!OptIn.isOptedIn()) {
                        Logger.debug("EventChunkUploader: user opted out.");
                        setRunning(false);
                        return;
                    }

                    if (!sessionId.equals(Config.getSessionId())) {
                        Logger.debug("EventChunkUploader: runs on another session. "
                                    + "This Uploader Session ID: " + sessionId
                                    + " Config's Session ID: + " + Config.getSessionId());

                        setRunning(false);
                        return;
                    }

                    // context
                    JSONObject context = Session.getContextJson(sessionId);

                    if (context == null) {
                        Logger.debug("EventChunkUploader: context json object was null.");
                        setRunning(false);
                        return;
                    }

                    // When no extra value is available, putExtras adds nothing. In that case
                    // extrasSent stays false and the extras are tried again on the next pass.
                    if (!extrasSent) {
                        putExtras(context);
                    }

                    // See writeContext: the file is only written when it already exists in
                    // eventDir.
                    writeContext(context);

                    // events
                    File[] files = EventFileUtil.listEventFiles(eventDir);
                    // A null or empty listing stops the loop, so another startUploads call is
                    // needed before more files are sent.
                    if (files == null || files.length == 0) {
                        Logger.debug("EventChunkUploader: there are no event files, stop uploading.");
                        setRunning(false);
                        return;
                    }

                    EventChunk chunk = new EventChunk(files, context, startTime);

                    // upload
                    JSONObject chunkJson = chunk.toJson();
                    // A chunk whose every file was rejected, or whose JSON could not be built,
                    // counts as Failed. The files passed in are still handed to Util.delete in
                    // that case.
                    UploadResult result = (chunk.hasEvents() && chunkJson != null)
                            ? upload(chunkJson.toString())
                            : UploadResult.Failed;

                    handleResult(result, chunk.movedToBackground, chunkJson, files);
                }

                Logger.debug("EventChunkUploader: finished all uploads");
            }
        });
    }

    /**
     * Succeeded shares the Failed branch, so both outcomes discard the files of this pass. After a
     * move-to-background chunk, the whole eventDir is deleted and the loop stops; otherwise only
     * this chunk's files are deleted. DoNext keeps the files, so the same events are read again on
     * the next pass.
     */
    private void handleResult(UploadResult result, boolean movedToBackground, JSONObject chunkJson, File[] files) {
        switch (result) {
            case Succeeded:
                JSONObject context = chunkJson.optJSONObject("context");
                if (context != null && context.has("extras")) extrasSent = true;
                // falls through
            case Failed:
                if (movedToBackground) {
                    // Stop uploading and remove the whole event directory.
                    setRunning(false);
                    Util.delete(eventDir);
                    return;
                }

                for (File file : files) {
                    Util.delete(file);
                }
                break;
            case DoNext:
                if (movedToBackground) {
                    Logger.debug("EventChunkUploader: retry count " + retryCount);
                    // Worked count: retryCount values 0, 1 and 2 each allow another pass and are
                    // then incremented, so the fourth DoNext for a background chunk stops the
                    // loop. Without a background event, DoNext simply waits for the next interval,
                    // with no count.
                    if (retryCount <= 2) {
                        Logger.debug("EventChunkUploader: will retry");
                        retryCount++;
                    } else {
                        Logger.debug("EventChunkUploader: reached max retry count.");
                        setRunning(false);
                    }
                }
                break;
        }
    }

    /**
     * Only non-null values are copied, and the extras object is attached only at the end. On a
     * JSONException or an empty result, the context is left unchanged and the pass goes on.
     */
    private void putExtras(JSONObject context) {
        try {
            JSONObject internalExtras = new JSONObject();
            String fcmToken = InternalExtras.getFcmToken();
            String wxOpenId = InternalExtras.getWxOpenId();
            String wxUnionId = InternalExtras.getWxUnionId();
            String lineAccountCountryISOCode = InternalExtras.getLineAccountCountryIsoCode();
            if (fcmToken != null) {
                internalExtras.put(InternalExtras.KEY_FCM_TOKEN, fcmToken);
            }
            if (wxOpenId != null) {
                internalExtras.put(InternalExtras.KEY_WX_OPEN_ID, wxOpenId);
            }
            if (wxUnionId != null) {
                internalExtras.put(InternalExtras.KEY_WX_UNION_ID, wxUnionId);
            }
            if (lineAccountCountryISOCode != null) {
                internalExtras.put(InternalExtras.KEY_LINE_ACCOUNT_COUNTRY_ISO_CODE, lineAccountCountryISOCode);
            }

            if (internalExtras.length() == 0) {
                return;
            }

            context.put("extras", internalExtras);
        } catch (JSONException e) {
            Logger.error("EventChunkUploader#putExtras: Failed to put extras into the context. " + e.getMessage());
        }
    }

    enum UploadResult {
        Succeeded,
        Failed,
        DoNext
    }

    /**
     * Example: 429 and 503 are retryable and yield DoNext, while 404 is not and yields Failed.
     */
    private boolean isRetryableStatus(int status) {
        return status == 429 || (status >= 500 && status < 600);
    }

    /**
     * Maps the outcome to three results: 2xx is Succeeded, and 4xx other than 429 is Failed.
     * Everything else is DoNext, including IOException, IllegalStateException, a null response,
     * 1xx or 3xx codes, and the retryable codes. Every request uses a 15000 ms timeout.
     */
    private UploadResult upload(String data) {
        Logger.debug("EventChunkUploader: start uploading.");

        HttpResponse response;
        try {
            HttpClient2 httpClient = new HttpClient2();

            if (Config.isCompressionEnabled()) {
                HttpRequest2 request = createCompressedRequest(data);

                if (request != null) {
                    response = httpClient.execute(
                            request,
                            15000L,
                            true
                    );
                } else {
                    // Start the uncompressed upload instead if the data couldn't be compressed.
                    response = httpClient.execute(
                            createRequest(data),
                            15000L,
                            false
                    );
                }
            } else {
                response = httpClient.execute(
                        createRequest(data),
                        15000L,
                        false
                );
            }
        } catch (IOException | IllegalStateException e) {
            Logger.warn("EventChunkUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.DoNext;
        }

        if (response == null) {
            Logger.debug("EventChunkUploader: response is null");
            return UploadResult.DoNext;
        }

        int status = response.getStatusCode();

        if (!isRetryableStatus(status)) {
            if (status >= 200 && status < 300) {
                Logger.debug("EventChunkUploader: succeeded to upload");
                return UploadResult.Succeeded;
            }

            if (status >= 400 && status < 500) {
                Logger.debug("EventChunkUploader: failed to upload. status code: " + status);
                return UploadResult.Failed;
            }

            Logger.debug("returned invalid status: " + status);
            return UploadResult.DoNext;
        }

        Logger.debug("EventChunkUploader: failed to upload. will retry. status code: " + status);
        return UploadResult.DoNext;
    }

    /**
     * Returns null when Compression.deflate returns null, which upload takes as the cue to send
     * plain JSON. The compressed request adds a query flag to the URL and a Content-Encoding
     * header next to the token.
     */
    private HttpRequest2 createCompressedRequest(String data) {
        byte[] bytes = Compression.deflate(data);
        if (bytes == null) {
            Logger.debug("Failed to compress the data. Will upload in plain text.");
            return null;
        }

        return new HttpRequest2.Builder(
                HttpRequest2.HttpMethod.POST,
                Config.Endpoint.eventsUrl() + "?compression-method=deflate"
        ).setHeaders(compressedHeaders()).setDefaultHeaders(jsonHeaders()).setBodyBytes(bytes)
                .setConnectTimeout(15000).setReadTimeout(15000).build();
    }

    private HttpRequest2 createRequest(String data) {
        return new HttpRequest2.Builder(
                HttpRequest2.HttpMethod.POST,
                Config.Endpoint.eventsUrl()
        ).setHeaders(tokenHeaders()).setDefaultHeaders(jsonHeaders()).setBody(data).setConnectTimeout(15000).setReadTimeout(15000).build();
    }

    private Map<String, String> tokenHeaders() {
        return new HashMap<String, String>() {
            {
                put("X-Repro-SDK-Token", Config.getToken());
            }
        };
    }

    private Map<String, String> compressedHeaders() {
        return new HashMap<String, String>() {
            {
                put("X-Repro-SDK-Token", Config.getToken());
                put("Content-Encoding", "deflate");
            }
        };
    }

    private Map<String, String> jsonHeaders() {
        return new HashMap<String, String>() {
            {
                put("Content-Type", "application/json");
            }
        };
    }

    /**
     * Writes the context to context.json only if that file already exists. A failed write is tried
     * once more and then only logged, so the upload pass continues either way.
     */
    private void writeContext(JSONObject context) {
        File file = new File(eventDir, "context.json");
        if (!file.exists()) {
            Logger.debug("EventChunkUploader: context json doesn't exist");
            return;
        }

        try {
            Util.writeJson(context, file, false);
        } catch (IOException e) {
            Logger.warn("EventChunkUploader: failed write context information to file for the first time.", e);

            try {
                Util.writeJson(context, file, false);
            } catch (IOException e1) {
                Logger.warn("EventChunkUploader: failed write context information to file for the second time.", e1);
            }
        }
    }
}
