/*
 * Dialog panel that reads eight colors from the panel JSON, covering the window, dialog, header,
 * body and both call-to-action buttons, and returns them through MessagePanel's color getters.
 * Each key that is missing or fails to parse falls back to the default given next to it.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

public class DialogPanel extends MessagePanel {
    /**
     * Alpha 179 of 255, about 70% opaque black.
     */
    private static final int defaultWindowBgColor = Color.argb(179, 0, 0, 0);
    /**
     * Header text, body text and both button backgrounds share this opaque dark gray by default.
     */
    private static final int defaultHeaderTextColor = Color.argb(255, 48, 48, 48);
    private static final int defaultBodyTextColor = Color.argb(255, 48, 48, 48);
    private static final int defaultCtaBgColor = Color.argb(255, 48, 48, 48);

    private final int windowBgColor;
    private final int dialogBgColor;
    private final int headerTextColor;
    private final int bodyTextColor;
    private final int ctaPrimaryTextColor;
    private final int ctaPrimaryBgColor;
    private final int ctaSecondaryTextColor;
    private final int ctaSecondaryBgColor;

    /**
     * Called from {@link MessagePanel#createPanel(JSONObject, InAppMessage.Kind, boolean, String)}.
     */
    DialogPanel(JSONObject json, boolean dismissible) {
        super(json, dismissible);

        // Both button text colors and the dialog background fall back to white, and the button
        // backgrounds to dark gray, so each default pair stays readable.
        this.windowBgColor = parseColor(json, "window_bg_color", defaultWindowBgColor);
        this.dialogBgColor = parseColor(json, "dialog_bg_color", Color.WHITE);
        this.headerTextColor = parseColor(json, "header_text_color", defaultHeaderTextColor);
        this.bodyTextColor = parseColor(json, "body_text_color", defaultBodyTextColor);
        this.ctaPrimaryTextColor = parseColor(json, "cta_primary_text_color", Color.WHITE);
        this.ctaPrimaryBgColor = parseColor(json, "cta_primary_bg_color", defaultCtaBgColor);
        this.ctaSecondaryTextColor = parseColor(json, "cta_secondary_text_color", Color.WHITE);
        this.ctaSecondaryBgColor = parseColor(json, "cta_secondary_bg_color", defaultCtaBgColor);
    }

    @Override
    public int getBodyTextColor() {
        return bodyTextColor;
    }

    @Override
    public int getCtaPrimaryBgColor() {
        return ctaPrimaryBgColor;
    }

    @Override
    public int getCtaPrimaryTextColor() {
        return ctaPrimaryTextColor;
    }

    @Override
    public int getCtaSecondaryBgColor() {
        return ctaSecondaryBgColor;
    }

    @Override
    public int getCtaSecondaryTextColor() {
        return ctaSecondaryTextColor;
    }

    @Override
    public int getDialogBgColor() {
        return dialogBgColor;
    }

    @Override
    public int getHeaderTextColor() {
        return headerTextColor;
    }

    @Override
    public int getWindowBgColor() {
        return windowBgColor;
    }
}
