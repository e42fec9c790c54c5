// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/**
 * Body compression for event uploads ("Content-Encoding: deflate", zlib format).
 */
public final class Compression {
    private Compression() {
    }

    /**
     * Returns the zlib-deflated UTF-8 bytes of data, or null if data is null or compression fails.
     */
    public static byte[] deflate(String data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn("Compression: failed to deflate the data.", e);
            return null;
        }
        return out.toByteArray();
    }
}
