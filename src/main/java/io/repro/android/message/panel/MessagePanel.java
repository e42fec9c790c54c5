/*
 * Base class for in-app message panels: it reads the shared text, image, call-to-action,
 * button-id, service-name and timestamp fields from JSON and tracks whether the panel's content
 * has loaded. createPanel picks the subclass from the message kind. Subclasses read their own
 * colors through parseColor and override the color getters, which return 0 here. The load state is
 * read and written under the panel's monitor.
 */
package io.repro.android.message.panel;

import io.repro.android.AppContext;
import io.repro.android.DebugLog;
import io.repro.android.Logger;
import io.repro.android.message.servicelink.ServiceUrlMessage;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every field here must be serializable as well.
 */
public class MessagePanel implements Serializable {
    public enum LoadState {
        NOT_LOADED,
        LOADED_OK,
        LOADED_FAILED
    }

    /**
     * Starts NOT_LOADED and changes only through setLoadState.
     */
    private LoadState loadState = LoadState.NOT_LOADED;

    private final String header;
    private final String body;

    private final String imageUrl;

    private final String ctaPrimaryText;
    private final String ctaPrimaryUrl;
    private final String ctaPrimaryEvent;
    private final String ctaPrimaryButtonId;

    private final String ctaSecondaryText;
    private final String ctaSecondaryUrl;
    private final String ctaSecondaryEvent;
    private final String ctaSecondaryButtonId;

    private final String closeButtonId;

    private final String serviceName;

    private final String updatedAt;

    protected final boolean dismissible;

    private static final Pattern fileExtensionPattern = Pattern.compile("(\\.[^./]+$)");


    /**
     * Parse json to create a This object.
     */
    protected MessagePanel(JSONObject json, boolean dismissible) {
        // optString without a fallback yields an empty string for a missing key, so these text
        // fields are not null for absent keys.
        this.header = json.optString("header");
        this.body = json.optString("body");

        this.imageUrl = json.optString("image_url");

        this.ctaPrimaryText = json.optString("cta_primary");
        this.ctaPrimaryUrl = json.optString("cta_primary_url");
        this.ctaPrimaryEvent = json.optString("cta_primary_event");
        this.ctaPrimaryButtonId = json.optString("cta_primary_button_id", "");

        this.ctaSecondaryText = json.optString("cta_secondary");
        this.ctaSecondaryUrl = json.optString("cta_secondary_url");
        this.ctaSecondaryEvent = json.optString("cta_secondary_event");
        this.ctaSecondaryButtonId = json.optString("cta_secondary_button_id", "");

        this.closeButtonId = json.optString("close_button_id", "");

        this.serviceName = json.optString("service_name", "");
        this.updatedAt = json.optString("updated_at", "");

        this.dismissible = dismissible;
    }

    /**
     * Parses color specifiers string of this panel.
     * If failed, return defaultColor.
     */
    static int parseColor(JSONObject json, String key, int defaultColor) {
        // A missing key makes getString throw JSONException, and a NumberFormatException from
        // AppContext.parseColor is caught too; either one is logged and the caller's default is
        // returned.
        boolean success = false;
        int color = -1;
        try {
            final String value = json.getString(key);
            if (value == null) throw new JSONException("The color specifying string is null.");
            color = AppContext.parseColor(value);
            success = true;
        } catch (JSONException e) {
            DebugLog.log(
                    "Use default color for because color format of '" + key + "' key was something wrong." +
                            e.getMessage());
        } catch (NumberFormatException e) {
            Logger.debug(
                    "Use default color for because color format of '" + key + "' key was something wrong. " +
                            e.getMessage());
        }
        // The success flag separates a real color from a failure, since -1 or any other int can be
        // a valid ARGB color.
        return success ? color : defaultColor;
    }

    static MessagePanel createPanel(JSONObject json, InAppMessage.Kind kind, boolean dismissible, String messageId) {
        // HTML messages get a ServiceUrlMessage, which also receives the message id; every other
        // kind gets a subclass of this file's package.
        switch (kind) {
            case BANNER:
                return new BannerPanel(json, dismissible);
            case OVERLAY:
                return new OverlayPanel(json, dismissible);
            case DIALOG:
                return new DialogPanel(json, dismissible);
            case DIALOG_IMAGE_ONLY:
                return new ImageDialogPanel(json, dismissible);
            case CONTROL_GROUP:
                return new ControlGroupPanel(json, dismissible);
            case HTML:
                return new ServiceUrlMessage(json, dismissible, messageId);
            default:
                throw new IllegalArgumentException("message: kind value should be in banner, overlay, dialog, dialog_image_only");
        }
    }

    protected boolean isLoynService() {
        return "loyn".equals(serviceName);
    }

    /**
     * Matches the service_name value exactly; a missing service name is an empty string and never
     * matches.
     */
    public boolean isSilverEggService() {
        return "silver_egg_v2".equals(serviceName);
    }

    /**
     * Synchronized with getLoadState so a state set on one thread is seen by readers on another.
     */
    public synchronized void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }

    public String getBody() {
        return body;
    }

    /**
     * With default implementation
     */
    public int getBodyTextColor() {
        // 0 is the color-getter default for any panel type that does not override it.
        return 0;
    }

    public String getCtaPrimaryText() {
        return ctaPrimaryText;
    }

    /**
     * With default implementation
     */
    public int getCtaPrimaryBgColor() {
        return 0;
    }

    public String getCtaPrimaryButtonId() {
        return ctaPrimaryButtonId;
    }

    public String getCtaPrimaryEvent() {
        return ctaPrimaryEvent;
    }

    /**
     * With default implementation
     */
    public int getCtaPrimaryTextColor() {
        return 0;
    }

    public String getCtaPrimaryUrl() {
        return ctaPrimaryUrl;
    }

    public String getCtaSecondaryText() {
        return ctaSecondaryText;
    }

    /**
     * With default implementation
     */
    public int getCtaSecondaryBgColor() {
        return 0;
    }

    public String getCtaSecondaryButtonId() {
        return ctaSecondaryButtonId;
    }

    public String getCtaSecondaryEvent() {
        return ctaSecondaryEvent;
    }

    /**
     * With default implementation
     */
    public int getCtaSecondaryTextColor() {
        return 0;
    }

    public String getCtaSecondaryUrl() {
        return ctaSecondaryUrl;
    }

    public String getCloseButtonId() {
        return closeButtonId;
    }

    /**
     * With default implementation
     */
    public int getDialogBgColor() {
        return 0;
    }

    public synchronized LoadState getLoadState() {
        return loadState;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHeader() {
        return header;
    }

    /**
     * With default implementation
     */
    public int getHeaderTextColor() {
        return 0;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Date getUpdatedDate() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads; the trailing Z is matched as a literal, so the time is read
        // in the formatter's default time zone.
        final SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        try {
            // An empty or differently formatted updated_at causes a ParseException and a null
            // date.
            return format.parse(this.updatedAt);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * With default implementation
     */
    public int getWindowBgColor() {
        return 0;
    }

    /**
     * True only for a non-empty image URL; the missing-key value, an empty string, counts as no
     * image.
     */
    public boolean hasImage() {
        return getImageUrl() != null && getImageUrl().length() != 0;
    }

}
