// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.http.request;

import io.repro.android.http.response.HttpResponse2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs one {@link HttpRequest2} at a time with an overall time limit, and can be cancelled from
 * another thread. Once cancelled, a client stays cancelled: callers make a new one.
 */
public class HttpClient2 {
    private static final ExecutorService requests = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "io.repro.android.http.HttpClient2");
            thread.setDaemon(true);
            return thread;
        }
    });

    private boolean cancelled = false;
    private Future<HttpResponse2> running;

    /**
     * The request took longer than the time given to {@link #execute}.
     */
    public static class HttpTimeoutException extends IOException {
        public HttpTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Sends the request and waits for its response.
     *
     * @param timeoutMillis overall limit for the whole exchange
     * @param binary        true to send the request's byte body, false for its text body
     * @return the response, or null when the request got none (offline, interrupted, lost network)
     * @throws HttpTimeoutException  when the limit passed; the request is abandoned
     * @throws IOException           when the request failed, or this client was cancelled meanwhile
     * @throws IllegalStateException when this client was already cancelled
     */
    public HttpResponse2 execute(final HttpRequest2 request, long timeoutMillis, final boolean binary) throws IOException {
        Future<HttpResponse2> future;
        synchronized (this) {
            if (cancelled) {
                throw new IllegalStateException("HttpClient2: this client has been cancelled.");
            }
            future = requests.submit(new Callable<HttpResponse2>() {
                @Override
                public HttpResponse2 call() throws IOException {
                    return binary ? request.executeBinary() : request.execute();
                }
            });
            running = future;
        }

        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new HttpTimeoutException("HttpClient2: no response within " + timeoutMillis + " ms: " + request);
        } catch (CancellationException e) {
            throw new IOException("HttpClient2: the request was cancelled: " + request);
        } catch (InterruptedException e) {
            // Reported as InterruptedIOException only: the flag is not set again, so a worker
            // thread interrupted to drop this request can go on with its next task.
            future.cancel(true);
            throw new InterruptedIOException("HttpClient2: interrupted while waiting for " + request);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException(cause);
        } finally {
            synchronized (this) {
                if (running == future) {
                    running = null;
                }
            }
        }
    }

    /** Stops the request in progress, if any, and refuses later ones. */
    public synchronized void cancel() {
        cancelled = true;
        if (running != null) {
            running.cancel(true);
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
