// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File, JSON and thread helpers.
 */
public final class Util {
    private Util() {
    }

    /** A single daemon worker thread with the given name, so tasks run in submission order. */
    public static ExecutorService createExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Deletes a file, or a directory with everything in it. Returns false if anything is left. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            Logger.warn("Util: failed to delete " + file);
        }
        return deleted;
    }

    /**
     * Reads the whole stream as UTF-8 JSON and closes it. Returns null if it can't be read or is
     * not a JSON object.
     */
    public static JSONObject readJson(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int size;
            while ((size = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, size);
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.warn("Util: failed to read json.", e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.d("Util: failed to close the stream.", e);
            }
        }
    }

    /**
     * Writes json to file as UTF-8, replacing what was there; with readOnly the file is marked
     * read-only afterwards.
     */
    public static void writeJson(JSONObject json, File file, boolean readOnly) throws IOException {
        if (json == null) {
            throw new IOException("Util: no json to write to " + file);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        if (readOnly && !file.setReadOnly()) {
            throw new IOException("Util: failed to make " + file + " read-only");
        }
    }
}
