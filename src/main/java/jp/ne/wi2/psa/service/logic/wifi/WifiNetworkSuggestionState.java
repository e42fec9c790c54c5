/*
 * Builds Android WifiNetworkSuggestion objects for one stored SSID, password and network type. The
 * createAndroidNetworkSuggestion entry points dispatch on the type to the open or WPA builder. The
 * EAP builder is called directly and takes its credentials from the app's default
 * SharedPreferences rather than from this instance. Each builder requires app interaction but not
 * user interaction, sets a priority only when it is positive, and pins a BSSID only when one is
 * given; the no-argument variants use the type's priority constant, no BSSID, and an auto-join
 * flag that is the inverse of FringeSettings.useFringeSettings().
 */
package jp.ne.wi2.psa.service.logic.wifi;

import android.content.SharedPreferences;
import android.net.MacAddress;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.preference.PreferenceManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.CertUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.ResourceUtil;

/**
 * 設定済みのSSIDの保持に使用する。
 * <p/>
 * ネットワーク種別、SSID、パスワードを保持する。
 * Android端末のOSバージョンによって処理を変える場合はこのクラス内で行う。
 */
public class WifiNetworkSuggestionState {
    private static final String LOG_TAG = WifiNetworkSuggestionState.class.getSimpleName();
    public final String ssid;
    public final String password;
    public final Type type;
    /**
     * Ranks EAP (300) above WPA (200) above open (100), with the Passpoint class's 250 between EAP
     * and WPA. PRIORITY_5G is 0, which every "priority > 0" check treats as unset, so a suggestion
     * built with it has no explicit priority.
     */
    public static final int PRIORITY_OPEN = 100;
    public static final int PRIORITY_WPA = 200;
    public static final int PRIORITY_EAP = 300;
    public static final int PRIORITY_5G = 0;

    /**
     * ネットワーク種別
     */
    public enum Type {
        /**
         * オープン接続用
         */
        OPEN("OPEN"),
        /**
         * WPA 接続用
         */
        WPA("WPA"),

        /**
         * 無印接続
         */
        ORIGINAL("");

        private String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public WifiNetworkSuggestionState(String ssid, String password, final Type type) {
        this.ssid = ssid;
        this.password = password;
        this.type = type;
    }

    /**
     * Only OPEN and WPA produce a suggestion; ORIGINAL falls to the default branch and yields
     * null, so callers must handle null. EAP suggestions cannot be reached through this switch.
     */
    public WifiNetworkSuggestion createAndroidNetworkSuggestion(int priority, String bssid, boolean isAutoJoin){
        switch (type){
            case OPEN:
                return createOpenNetworkSuggestion(priority, bssid, isAutoJoin);
            case WPA:
                return createWpaNetworkSuggestion(priority, bssid, isAutoJoin);
            default:
                return null;
        }
    }

    /**
     * Same dispatch, but with the per-type default priority and no BSSID; for example, a WPA state
     * gets priority 200 and, when fringe settings are off, auto-join true.
     */
    public WifiNetworkSuggestion createAndroidNetworkSuggestion(){
        boolean isAutoJoin = !FringeSettings.useFringeSettings();

        switch (type){
            case OPEN:
                return createOpenNetworkSuggestion(PRIORITY_OPEN, null, isAutoJoin);
            case WPA:
                return createWpaNetworkSuggestion(PRIORITY_WPA, null, isAutoJoin);
            default:
                return null;
        }
    }

    /**
     * オープン形式
     */
    private  WifiNetworkSuggestion createOpenNetworkSuggestion(int priority , String bssid, boolean isAutoJoin) {
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setIsAppInteractionRequired(true)
                .setIsUserInteractionRequired(false);

        // Non-positive values leave the platform's default priority in place, so both 0 and -1
        // skip setPriority.
        if(priority > 0){
            builder.setPriority(priority); // the higher the value, the higher the priority of connection
        }

        // MacAddress.fromString throws IllegalArgumentException for a malformed address, so a
        // non-null bssid must be a valid MAC string.
        if (bssid != null) {
            builder.setBssid(MacAddress.fromString(bssid)); // [Optional][NonWildCard] Attempt to connect to specific BSSID
        }
        WifiNetworkSuggestion wifiNetworkSuggestion = builder.build();
        return wifiNetworkSuggestion;
    }

    /**
     * オープン形式
     */
    public  WifiNetworkSuggestion createOpenNetworkSuggestion() {
        boolean isAutoJoin = !FringeSettings.useFringeSettings();
        return createOpenNetworkSuggestion(PRIORITY_OPEN, null, isAutoJoin);
    }

    /**
     * WPA形式
     */
    private  WifiNetworkSuggestion createWpaNetworkSuggestion(int priority, String bssid, boolean isAutoJoin) {

        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .setIsAppInteractionRequired(true)
                .setIsUserInteractionRequired(false);


        // setIsInitialAutojoinEnabled exists only from API 30 on, so older devices skip it and
        // keep the platform's default auto-join behaviour.
        if (Build.VERSION.SDK_INT >= 30) { // From Android 11.0 (API 30) and above
            builder.setIsInitialAutojoinEnabled(isAutoJoin);
        }
        if(priority >0){
            builder.setPriority(priority); // the higher the value, the higher the priority of connection
        }
        if (bssid != null) {
            builder.setBssid(MacAddress.fromString(bssid)); // [Optional] Attempt to connect to specific BSSID
        }
        WifiNetworkSuggestion wifiNetworkSuggestion = builder.build();

        return wifiNetworkSuggestion;
    }

    public WifiNetworkSuggestion createEapNetworkSuggestion(int priority, String bssid, boolean isAutoJoin){
        // Credentials come from shared preferences, not from the ssid/password fields; a missing
        // key becomes an empty string and is passed on unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        WifiEnterpriseConfig eapConfig = new WifiEnterpriseConfig();
        // TTLS with MSCHAPv2 as the inner method. The server is validated against the CertUtil CA
        // certificates and the domain suffix from resources, and the anonymous identity is sent as
        // the outer identity.
        eapConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        eapConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        eapConfig.setIdentity(prefs.getString("WIFI_USERNAME", ""));
        eapConfig.setPassword(prefs.getString("WIFI_PASSWORD", ""));
        eapConfig.setAnonymousIdentity(prefs.getString("WIFI_EAP_OUTER_IDENTITY",""));
        eapConfig.setCaCertificates(CertUtil.getGlobalSignCertificates());
        eapConfig.setDomainSuffixMatch(ResourceUtil.getString(R.string.eap_domain_suffix));

        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setIsAppInteractionRequired(true)
                .setIsUserInteractionRequired(false)
                .setWpa2EnterpriseConfig(eapConfig);
        if (Build.VERSION.SDK_INT >= 30) { // From Android 11.0 (API 30) and above
            builder.setIsInitialAutojoinEnabled(isAutoJoin);
        }
        if(priority >0){
            builder.setPriority(priority); // the higher the value, the higher the priority of connection
        }
        if (bssid != null) {
            builder.setBssid(MacAddress.fromString(bssid)); // [Optional] Attempt to connect to specific BSSID
        }
        WifiNetworkSuggestion wifiNetworkSuggestion = builder.build();
        return  wifiNetworkSuggestion;
    }

    public WifiNetworkSuggestion createEapNetworkSuggestion(){
        boolean isAutoJoin = !FringeSettings.useFringeSettings();
        return createEapNetworkSuggestion(PRIORITY_EAP,null, isAutoJoin);
    }

}
