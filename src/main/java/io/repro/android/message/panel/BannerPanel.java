/*
 * Banner panel that adds a window background color and body text color, each read from the panel
 * JSON with a fallback when the key is missing or cannot be parsed.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

public class BannerPanel extends MessagePanel {
    /**
     * Alpha 242 of 255, about 95% opaque, over dark gray.
     */
    private static final int defaultWindowBgColor = Color.argb(242, 28, 28, 28);

    private final int windowBgColor;
    private final int bodyTextColor;

    /**
     * Called from {@link MessagePanel#createPanel(JSONObject, InAppMessage.Kind, boolean, String)}.
     */
    BannerPanel(JSONObject json, boolean dismissible) {
        super(json, dismissible);

        // Each parseColor call falls back on its own, so a bad window color does not affect the
        // body color.
        this.windowBgColor = parseColor(json, "window_bg_color", defaultWindowBgColor);
        this.bodyTextColor = parseColor(json, "body_text_color", Color.WHITE);
    }


    @Override
    public int getBodyTextColor() {
        return bodyTextColor;
    }

    @Override
    public int getWindowBgColor() {
        return windowBgColor;
    }
}
