/*
 * Describes a panel message whose HTML comes from a remote service. The constructor keeps the
 * encoded id, takes spec_id and item_num from the payload, and buildUrl() appends the token and
 * encoded id to the configured service URL, adding a service_name, and for one service a device
 * id, according to two service checks.
 */
package io.repro.android.message.servicelink;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.Repro;
import io.repro.android.message.panel.MessagePanel;

import org.json.JSONObject;

/**
 * A message whose content is loaded from a remote service URL.
 */
public class ServiceUrlMessage extends MessagePanel implements HtmlPanelSource {
    final private String encodedId;
    private final String itemNum;
    private final String specId;

    public ServiceUrlMessage(JSONObject payload, boolean isBlocking, String encodedId) {
        super(payload, isBlocking);
        this.encodedId = encodedId;
        // optString yields an empty string, not null, when spec_id is absent.
        specId = payload.optString("spec_id");
        int optInt = payload.optInt("item_num", -1);
        // An absent item_num takes the default -1, so it becomes null, as does 0; a value of 5
        // becomes "5".
        itemNum = optInt > 0 ? String.valueOf(optInt) : null;
    }

    public String getItemNum() {
        return itemNum;
    }

    public String getSpecId() {
        return specId;
    }

    @Override public String buildUrl() {
        Uri.Builder uriBuilder = Uri.parse(Config.serviceUrl.getUrl()).buildUpon();
        uriBuilder.appendQueryParameter("token", Config.getToken());
        uriBuilder.appendQueryParameter("encoded_id", encodedId);

        if(isSilverEggService()) {
            uriBuilder.appendQueryParameter("service_name", "silver_egg_v2");
        } else if(isLoynService()) {
            uriBuilder.appendQueryParameter("service_name", "loyn");
            uriBuilder.appendQueryParameter("idfv", Repro.getDeviceID());
        }

        return uriBuilder.build().toString();
    }
}
