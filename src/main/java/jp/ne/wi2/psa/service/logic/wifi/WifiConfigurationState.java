package jp.ne.wi2.psa.service.logic.wifi;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.preference.PreferenceManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.CertUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;

/**
 * 設定済みのSSIDの保持に使用する(Android 10 未満の WifiConfiguration 版).
 * <p/>
 * ネットワーク種別、SSID、パスワード、優先度、(任意で)BSSIDを保持し、
 * WifiManager.addNetwork に渡す WifiConfiguration を生成する。
 * WifiNetworkSuggestionState の WifiConfiguration 版。
 */
@SuppressWarnings("deprecation")
public class WifiConfigurationState {
    public final String ssid;
    public final String password;
    public final Type type;
    /** WifiConfiguration.priority (大きいほど優先) */
    public final int priority;
    /** 接続先を固定するBSSID。null の場合は固定しない */
    public final String bssid;

    /**
     * ネットワーク種別
     */
    public enum Type {
        /**
         * オープン接続用
         */
        OPEN("OPEN"),
        /**
         * WEP 接続用
         */
        WEP("WEP"),
        /**
         * WPA 接続用
         */
        WPA("WPA"),
        /**
         * 無印接続 (EAP は createEapConfig で生成する)
         */
        ORIGINAL("");

        /**
         * ORIGINAL holds "", so its toString is empty.
         */
        private String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public WifiConfigurationState(String ssid, String password, final Type type, int priority) {
        // With no BSSID, the network is not pinned to one access point.
        this(ssid, password, type, priority, null);
    }

    public WifiConfigurationState(String ssid, String password, final Type type, int priority, String bssid) {
        this.ssid = ssid;
        this.password = password;
        this.type = type;
        this.priority = priority;
        this.bssid = bssid;
    }

    /**
     * 種別(OPEN / WEP / WPA)に応じた WifiConfiguration を生成する.
     *
     * @return WifiConfiguration. ORIGINAL の場合は null
     */
    public WifiConfiguration createAndroidWifiConfiguration() {
        WifiConfiguration config;
        switch (type) {
            case OPEN:
                config = createBaseConfig();
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                return config;
            case WEP:
                config = createBaseConfig();
                // WEP uses no key management, only a static key. Open-system and shared-key
                // authentication are both allowed, so either kind of access point accepts it.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // A key of 10, 26 or 58 hex digits is a raw key; anything else is an ASCII key and
                // must be quoted.
                config.wepKeys[0] = isHexWepKey(password) ? password : WifiUtil.quote(password);
                // The key goes in slot 0, and slot 0 is the one sent.
                config.wepTxKeyIndex = 0;
                return config;
            case WPA:
                config = createBaseConfig();
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // Always quoted, so the password is taken as an ASCII passphrase.
                config.preSharedKey = WifiUtil.quote(password);
                return config;
            default:
                // ORIGINAL gives null, and callers must check for it. EAP networks are built with
                // createEapConfig instead.
                return null;
        }
    }

    /**
     * EAP(TTLS / MSCHAPv2)の WifiConfiguration を生成する.
     * <p>
     * The credentials are the ones ProfileParser saved from the profile (WIFI_USERNAME,
     * WIFI_PASSWORD, WIFI_EAP_OUTER_IDENTITY); the password field of this state is not used.
     *
     * @param useCaCertificate true: GlobalSign の CA 証明書とドメインでサーバを検証する
     * @return WifiConfiguration
     */
    public WifiConfiguration createEapConfig(boolean useCaCertificate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        WifiEnterpriseConfig eapConfig = new WifiEnterpriseConfig();
        eapConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        eapConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        // A missing stored credential is sent as an empty string, not left unset.
        eapConfig.setIdentity(prefs.getString("WIFI_USERNAME", ""));
        eapConfig.setPassword(prefs.getString("WIFI_PASSWORD", ""));
        eapConfig.setAnonymousIdentity(prefs.getString("WIFI_EAP_OUTER_IDENTITY", ""));
        // The CA certificate and the domain suffix are set together or not at all.
        if (useCaCertificate) {
            eapConfig.setCaCertificate(CertUtil.getGlobalSignCertificate());
            eapConfig.setDomainSuffixMatch(ResourceUtil.getString(R.string.eap_domain_suffix));
        }

        WifiConfiguration config = createBaseConfig();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        // Both WPA_EAP and IEEE8021X are allowed, so WPA-Enterprise and plain 802.1X access points
        // both match.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        config.enterpriseConfig = eapConfig;
        return config;
    }

    /**
     * SSID(引用符付き)、BSSID、優先度を設定した WifiConfiguration.
     */
    private WifiConfiguration createBaseConfig() {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration.SSID expects a quoted ASCII name, e.g. MySSID becomes "MySSID".
        config.SSID = WifiUtil.quote(ssid);
        if (bssid != null) {
            // The BSSID is set unquoted. Leaving it null lets any access point with this SSID be
            // used.
            config.BSSID = bssid;
        }
        config.priority = priority;
        return config;
    }

    /**
     * E.g. "0123456789" (10 hex digits) is kept raw. "12345", or a 10-character key containing
     * 'g', is quoted. null counts as not hex.
     */
    private static boolean isHexWepKey(String key) {
        if (key == null) {
            return false;
        }
        int length = key.length();
        // The length is checked first. matches needs the whole string to be hex, so an empty key
        // is not hex.
        return (length == 10 || length == 26 || length == 58) && key.matches("[0-9A-Fa-f]+");
    }
}
