// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call, plus the context setter Repro.setup uses.
package io.repro.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The application context the SDK was set up with, and small conversions shared by its classes.
 */
public final class AppContext {
    /** ISO 8601 in UTC with milliseconds, e.g. "2020-01-02T03:04:05.678Z". */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static volatile Context context;

    private AppContext() {
    }

    public static Context getContext() {
        return context;
    }

    static void setContext(Context value) {
        context = value;
    }

    /** A new formatter per call, because SimpleDateFormat is not thread-safe. */
    static SimpleDateFormat newDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return date == null ? null : newDateFormat().format(date);
    }

    /**
     * Numbers convert directly and strings are parsed; anything else, or a string that is not a
     * number, gives null.
     */
    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean isValidDouble(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    /**
     * Parses "#RRGGBB" (opaque) or "#AARRGGBB"; the "#" may be left out.
     *
     * @throws NumberFormatException for any other form
     */
    public static int parseColor(String value) {
        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            throw new NumberFormatException("Unknown color: " + value);
        }
        long color = Long.parseLong(hex, 16);
        if (hex.length() == 6) {
            color |= 0xFF000000L;
        }
        return (int) color;
    }

    /**
     * Makes text safe inside a file name: everything but letters, digits, '.', '-' and '_' becomes
     * '_'. Null gives "null".
     */
    public static String toFileNamePart(String text) {
        if (text == null) {
            return "null";
        }
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Writes json to file as UTF-8; with readOnly the file is then marked read-only, which is how
     * finished event files are told from ones still being written.
     */
    public static void writeJsonToFile(JSONObject json, File file, boolean readOnly) throws IOException {
        Util.writeJson(json, file, readOnly);
    }
}
