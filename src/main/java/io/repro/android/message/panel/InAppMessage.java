/*
 * One in-app message built from server JSON: its id, variant group, kind, trigger and a single
 * panel whose subclass is chosen by the kind. The event that triggered display can be attached
 * with setContext and is read back through getContext. The load-state and image helpers forward to
 * the panel and treat a message without a panel as not loaded and imageless.
 */
package io.repro.android.message.panel;

import io.repro.android.Logger;
import io.repro.android.message.event.Event;
import io.repro.android.message.event.Trigger;
import io.repro.android.message.event.TriggerFactory;
import io.repro.android.message.servicelink.HtmlPanelSource;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In App Message
 *
 * The In App Message object has the message panel to render and the trigger to dispatch the panel.
 */
public class InAppMessage implements Serializable {

    /**
     * In App Message kind
     */
    public enum Kind {

        BANNER,

        OVERLAY,

        DIALOG,

        DIALOG_IMAGE_ONLY,

        CONTROL_GROUP,

        HTML
    }

    private final String id;
    private final String variantGroupId;
    private final Kind kind;
    private final Trigger trigger;
    private final MessagePanel panel;

    /**
     * Transient, so it is not serialized; set by setContext after construction and null until then
     * or after deserialization.
     */
    private transient Event context;

    /**
     * Also transient; after deserialization this final field is null.
     */
    private final transient JSONObject metadata;
    private final String contentHash;


    /**
     * Throws JSONException when id, variant_group_id, kind or trigger is missing; an unknown kind
     * string makes Kind.valueOf throw IllegalArgumentException.
     */
    public InAppMessage(JSONObject json, boolean dismissible) throws JSONException {
        this.id = json.getString("id");
        this.variantGroupId = json.getString("variant_group_id");
        // Upper-casing with Locale.US keeps the match locale-independent, so "dialog_image_only"
        // maps to DIALOG_IMAGE_ONLY on any device.
        this.kind = Kind.valueOf(json.getString("kind").toUpperCase(Locale.US));

        this.trigger = TriggerFactory.parseTrigger(this.id, json.getJSONObject("trigger"));

        final JSONArray panels = json.optJSONArray("panels");
        if (panels == null || panels.length() == 0) {
            this.panel = null;
        } else {
            // Only the first entry of panels is used; a missing or empty array leaves panel null,
            // which hasNoPanel reports.
            this.panel = MessagePanel.createPanel(panels.getJSONObject(0), this.kind, dismissible, id);
        }

        this.metadata = json.optJSONObject("metadata");

        // optString gives an empty string when the key is missing, so the hash is never null and
        // isSameContentAs can call equals on it.
        this.contentHash = json.optString("campaign_content_hash");
    }

    /**
     * Returns a URL only for an HTML message whose panel implements HtmlPanelSource; otherwise it
     * logs the reason and returns null.
     */
    public String getHtmlUrl() {
        String msg;
        if (hasNoPanel()) {
            msg = "InAppMessage: this in app message has no panels.";
        } else if(isHtml() && getPanel() instanceof HtmlPanelSource) {
            return ((HtmlPanelSource) getPanel()).getHtmlUrl();
        } else {
            msg = "InAppMessage: this in app message is not HTML Message.";
        }
        Logger.debug(msg);
        return null;
    }

    /**
     * Compares next with this object to determine whether the content of message with next one is same or not.
     *
     * @param next the other of this object
     */
    public boolean isSameContentAs(InAppMessage next) {
        if (next == null) {
            return false;
        } else {
            // Two messages that both lack campaign_content_hash compare as the same content, since
            // both hashes are empty strings.
            return getContentHash().equals(next.getContentHash());
        }
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContext(Event context) {
        this.context = context;
    }

    public Event getContext() {
        return this.context;
    }

    public String getVariantGroupId() {
        return variantGroupId;
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public MessagePanel getPanel() {
        return panel;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public String getPanelUpdatedAt() {
        if (getPanel() == null) {
            return null;
        }
        return getPanel().getUpdatedAt();
    }

    public Date getPanelUpdatedDate() {
        if (getPanel() == null) {
            return null;
        }
        return getPanel().getUpdatedDate();
    }

    /**
     * A message without a panel reports false from both isLoadFailed and isLoaded.
     */
    public boolean isLoadFailed() {
        return panel != null && panel.getLoadState() ==
                MessagePanel.LoadState.LOADED_FAILED;
    }

    public boolean isLoaded() {
        return panel != null && panel.getLoadState() ==
                MessagePanel.LoadState.LOADED_OK;
    }

    /**
     * Needs a non-null, non-empty image URL on the panel.
     */
    public boolean hasImage() {
        return panel != null &&
                panel.getImageUrl() != null &&
                panel.getImageUrl().length() > 0;
    }

    public boolean hasNoPanel() {
        return getPanel() == null;
    }

    public boolean isHtml() {
        return Kind.HTML == getKind();
    }
}
