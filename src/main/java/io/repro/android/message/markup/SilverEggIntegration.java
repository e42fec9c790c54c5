/*
 * Holds the process-wide settings for a Silver Egg recommendation request in static fields and
 * uses them to check and build that request for an HTML in-app message. The setters fill the
 * domain, merchant id, cookie and prodKey; validateParams then checks those values together with
 * the panel's spec id and item count. buildRecommendUrl does not check the static fields itself,
 * so validateParams is the step that catches unset values before the URL is built. Within the URL,
 * the cookie and the product-id key come from a SilverEggParams argument, and findProdId looks the
 * product id up in the properties of the message's triggering event.
 */
package io.repro.android.message.markup;

import android.net.Uri;

import io.repro.android.DebugLog;
import io.repro.android.Logger;
import io.repro.android.message.panel.InAppMessage;
import io.repro.android.message.servicelink.ServiceUrlMessage;

import java.util.Map;

import org.json.JSONObject;

public class SilverEggIntegration {
    /**
     * Static fields, so every caller in the process shares one configuration; a later setter call
     * replaces the value for all messages.
     */
    private static String merchantId;
    private static String domain;
    private static String cookie;
    private static String prodKey;

    /**
     * An empty stored cookie is reported as null, so callers need only one test for "no cookie".
     */
    public static String getCookie() {
        return cookie == null || cookie.isEmpty() ? null : cookie;
    }

    /**
     * Returns an https URL with the merch, cookie, spec and num query parameters in that order,
     * and adds prod only when findProdId finds a product id; Uri.Builder percent-encodes each
     * value.
     */
    public static String buildRecommendUrl(InAppMessage inAppMessage, SilverEggIntegration.SilverEggParams params) {
        // The cast runs only after the type check below, so a panel of another type returns null.
        if (inAppMessage.getPanel() == null) {
            Logger.error("The given panel is null");
            return null;
        }

        if (!(inAppMessage.getPanel() instanceof ServiceUrlMessage)) {
            DebugLog.log("The given panel is not the type of HtmlMessagePanel.");
            return null;
        }
        final ServiceUrlMessage panel = (ServiceUrlMessage) inAppMessage.getPanel();

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(domain);
        builder.path("/pycre5/json/recommend");

        builder.appendQueryParameter("merch", merchantId);
        builder.appendQueryParameter("cookie", params.getCookie());

        builder.appendQueryParameter("spec", panel.getSpecId());
        builder.appendQueryParameter("num", String.valueOf(panel.getItemNum()));

        // The product id is looked up under the key carried by params, not under the static
        // prodKey.
        final String prodId = findProdId(inAppMessage, params.getProdKey());
        if (prodId != null) {
            builder.appendQueryParameter("prod", prodId);
        }

        return builder.build().toString();
    }

    /**
     * Returns the non-empty String stored under prodKey in the context event's properties, or null
     * with a log line when there is no context, no properties, no such key, or a value that is not
     * a String; for example, an Integer 123 under the key gives null.
     */
    public static String findProdId(InAppMessage inAppMessage, String prodKey) {
        final Map<String, Object> properties = (inAppMessage.getContext() != null) ? inAppMessage.getContext().getProperties() : null;

        if (properties == null) {
            Logger.info("The prod_id could not be found because the event property is null.");
            return null;
        }

        // A separate containsKey test gives a missing key its own log message, apart from a key
        // whose value is unusable.
        if (!properties.containsKey(prodKey)) {
            Logger.info("The prod_id could not be found because it is not included in the event properties.");
            return null;
        }

        final Object obj = properties.get(prodKey);
        final String prodId = (obj instanceof String) ? ((String) obj) : null;
        if (prodId == null || prodId.isEmpty()) {
            Logger.warn("The prod_id in the event property is an invalid value.");
            return null;
        }

        return prodId;
    }

    /**
     * True only when the message has a panel whose service name marks it as a Silver Egg service;
     * a message without a panel gives false.
     */
    public static boolean isSilverEggPanel(InAppMessage inAppMessage) {
        if (inAppMessage.getPanel() == null) {
            return false;
        }

        return inAppMessage.getPanel().isSilverEggService();
    }

    private static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Requires both keys to hold non-empty strings; optString with a null fallback yields null for
     * a missing key, which hasText rejects.
     */
    public static boolean hasSilverEggKeys(JSONObject json) {
        final String prod = json.optString("silverEggProd", null);
        final String cref = json.optString("silverEggCref", null);
        return hasText(prod) && hasText(cref);
    }

    public static String getProdKey() {
        return prodKey;
    }

    /**
     * Null is refused and leaves the previous cookie in place, but an empty string is stored;
     * getCookie then reports it as null.
     */
    public static void setCookie(String cookie) {
        if (cookie == null) {
            Logger.warn("SilverEggIntegration: Cookie cannot be set to null.");
            return;
        }

        SilverEggIntegration.cookie = cookie;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, logging which parameter
     * failed; the cookie tested is the argument, not the stored field.
     */
    public static boolean validateParams(InAppMessage inAppMessage, String cookie) {
        // As in buildRecommendUrl, the cast comes after the instanceof check, so other panel types
        // return false.
        if (inAppMessage.getPanel() == null) {
            Logger.error("Failed to check parameters because the panel is null.");
            return false;
        }

        if (!(inAppMessage.getPanel() instanceof ServiceUrlMessage)) {
            DebugLog.log("This panel is not an HtmlMessagePanel.");
            return false;
        }
        final ServiceUrlMessage panel = (ServiceUrlMessage) inAppMessage.getPanel();

        // Domain and merchant id are static and have no null guard in their setters, so this is
        // where an unset value is found.
        if (!hasText(domain)) {
            Logger.warn("The parameter 'domain' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        if (!hasText(merchantId)) {
            Logger.warn("The parameter 'merchant_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        if (!hasText(cookie)) {
            Logger.warn("The parameter 'cookie' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        if (!hasText(panel.getSpecId())) {
            Logger.warn("The parameter 'spec_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        // item_num must be non-empty, parse as an int and be above zero: "5" passes, while "abc",
        // "0" and "-1" each fail with their own message.
        if (!hasText(panel.getItemNum())) {
            Logger.warn("The parameter 'item_num' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        final int itemNum;
        try {
            itemNum = Integer.parseInt(panel.getItemNum());
        } catch (NumberFormatException ignored) {
            Logger.warn("The parameter 'item_num' for Silver Egg is not a number.");
            return false;
        }

        if (itemNum <= 0) {
            Logger.warn("The parameter 'item_num' for Silver Egg is not a valid number.");
            return false;
        }

        return true;
    }

    /**
     * Looser than hasSilverEggKeys: one key being present is enough, even if its value is empty or
     * JSON null; for example, an empty silverEggProd with any silverEggCref gives true here and
     * false there.
     */
    public static boolean hasSilverEggFields(JSONObject json) {
        return json.has("silverEggCref") || json.has("silverEggProd");
    }

    /**
     * Accepts null, unlike setCookie and setProdKey; validateParams rejects a null or empty domain
     * later.
     */
    public static void setDomain(String domain) {
        SilverEggIntegration.domain = domain;
    }

    public static void setMerchantId(String merchantId) {
        SilverEggIntegration.merchantId = merchantId;
    }

    /**
     * Null is refused and the previous key is kept; an empty string is stored as given.
     */
    public static void setProdKey(String prodKey) {
        if (prodKey == null) {
            Logger.warn("SilverEggIntegration: ProdKey cannot be set to null.");
            return;
        }

        SilverEggIntegration.prodKey = prodKey;
    }

    /**
     * Per-request values passed to buildRecommendUrl, built fluently as
     * create().withCookie(c).withProdKey(k); each with-method changes this instance and returns
     * it.
     */
    public static class SilverEggParams {
        private String cookie;
        private String prodKey;


        public static SilverEggParams create() {
            return new SilverEggParams();
        }

        public SilverEggParams withCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }

        public SilverEggParams withProdKey(String prodKey) {
            this.prodKey = prodKey;
            return this;
        }

        public String getCookie() {
            return cookie;
        }

        public String getProdKey() {
            return this.prodKey;
        }
    }
}
