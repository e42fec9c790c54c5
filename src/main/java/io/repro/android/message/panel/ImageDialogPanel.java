/*
 * Image-only dialog panel that adds only a window background color, read from the panel JSON with
 * a semi-transparent black fallback; all other colors keep MessagePanel's 0.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

public class ImageDialogPanel extends MessagePanel {

    private static final int defaultWindowBgColor = Color.argb(179, 0, 0, 0);

    private final int windowBgColor;

    /**
     * Called from {@link MessagePanel#createPanel(JSONObject, InAppMessage.Kind, boolean, String)}.
     */
    ImageDialogPanel(JSONObject json, boolean dismissible) {
        super(json, dismissible);

        // Other color getters are not overridden, so they return 0 for this panel.
        this.windowBgColor = parseColor(json, "window_bg_color", defaultWindowBgColor);
    }

    @Override
    public int getWindowBgColor() {
        return this.windowBgColor;
    }
}
