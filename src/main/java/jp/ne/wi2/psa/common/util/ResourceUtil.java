/*
 * Static getters that look up resources through the application-wide context from PSAApp, so
 * callers need no Context of their own; each call fetches the Resources anew.
 */
package jp.ne.wi2.psa.common.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import jp.ne.wi2.psa.PSAApp;

public class ResourceUtil {

    public static String getString(int resource_id) {
        Resources resources = PSAApp.getContext().getResources();
        return resources.getString(resource_id);
    }

    public static Integer getInteger(int resource_id) {
        Resources resources = PSAApp.getContext().getResources();
        return resources.getInteger(resource_id);
    }

    public static boolean getBoolean(int resource_id) {
        Resources resources = PSAApp.getContext().getResources();
        return resources.getBoolean(resource_id);
    }

    /**
     * On API 23 and above, ContextCompat resolves the color; below that, it falls back to the
     * Resources.getColor overload that takes no theme.
     */
    public static int getColor(int resource_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(PSAApp.getContext(), resource_id);
        } else {
            Resources resources = PSAApp.getContext().getResources();
            return resources.getColor(resource_id);
        }
    }

    public static Drawable getDrawable(int resource_id) {
        Resources resources = PSAApp.getContext().getResources();
        return resources.getDrawable(resource_id);
    }
}
