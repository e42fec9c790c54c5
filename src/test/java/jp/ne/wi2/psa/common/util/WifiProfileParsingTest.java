/*
 * Checks ProfileParser against the profile written by WifiTestProfile: the stored SSID list and
 * credentials, the suggestions it registers, and the WifiConfigurations built by the scan
 * receiver. Setup clears the MyStatus singleton and the receiver and suggestion state left by
 * other tests, turns fringe settings off and writes a fresh profile, so each test parses the same
 * file. The two helpers search WifiManager's suggestions by SSID or by Passpoint friendly name and
 * return null when nothing matches.
 */
package jp.ne.wi2.psa.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.preference.PreferenceManager;

import com.dd.plist.NSData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import jp.ne.wi2.psa.ShadowWifiSuggestions;
import jp.ne.wi2.psa.WifiTestProfile;
import jp.ne.wi2.psa.background.receiver.WifiScanResultReceiver;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkManager;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionManager;

/**
 * The Wi-Fi profile (an XML property list as account/profile answers it, see WifiTestProfile) parsed by ProfileParser into
 * the stored SSID list (SsidVo) and the member's credentials, registered as suggestions, and turned
 * into WifiConfigurations (WifiConfigurationState) by the scan receiver used before Android 10.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiSuggestions.class)
public class WifiProfileParsingTest {

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        MyStatus.instance = null; // it keeps the preferences of the first test's Application
        // With fringe checks off, suggestions do not depend on signal strength. The configuration
        // test turns them on itself after parsing.
        FringeSettings.setCheckWeakNetworkConnect(false);
        FringeSettings.setPrioritize5G(false);
        FringeSettings.setChangePrioritize5G(false);
        CheckProc.getInstace().setNetworkStateChangeReceiver(false);
        CheckProc.getInstace().setWifiScanResultReceiver(false);
        WifiNetworkSuggestionManager.getInstance().setSuggestion(null);
        WifiTestProfile.write(app);
    }

    /** SSID, EAP, Passpoint and certificate payloads become the stored list, credentials and suggestions. */
    @Test
    public void profileBecomesSsidListAndSuggestions() {
        // OpenRoaming on, allowed by the member's role, on a phone with Passpoint
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("SETTING_OPEN_ROAMING", true)
                .putString("ROLE_OPEN_ROAMING_MST", "2")
                .commit();
        // Passpoint support, together with the OpenRoaming setting and role stored above, is what
        // lets the Passpoint entries appear among the suggestions.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.passpoint", true);

        assertTrue(ProfileParser.parseProfile(app, false));

        Map<String, SsidVo> stored = new HashMap<>();
        // Hotspot entries are keyed by friendly name and all others by SSID. Keys must be
        // distinct, so a repeated key in the profile would lower the count of 7.
        for (SsidVo vo : WifiNetworkManager.getInstance().getWifiStateList()) {
            stored.put(vo.isHotspot ? vo.friendlyName : vo.ssidStr, vo);
        }
        assertEquals(7, stored.size());
        assertEquals("None", stored.get("Wi2").encryptionType);
        assertNull(stored.get("Wi2").password);
        assertEquals("WPA", stored.get("Wi2_club").encryptionType);
        assertEquals(WifiTestProfile.CLUB_PSK, stored.get("Wi2_club").password);
        assertEquals("Wi2 Club", stored.get("Wi2_club").payloadDisplayName);
        assertEquals("WEP", stored.get("Wi2_wep").encryptionType);
        SsidVo passpoint = stored.get("PSA Passpoint");
        assertEquals("psa.example", passpoint.domain);
        assertEquals("psa.example", passpoint.realmName);
        assertEquals(Arrays.asList(386931719168L), passpoint.roamingConsortiumOis);
        assertEquals("21", passpoint.eapType);
        assertEquals("MS-CHAP-V2", passpoint.eapInnerMethod);
        assertEquals(Arrays.asList("radius.psa.example"), passpoint.eapTLSTrustedServerNames);
        assertTrue("OpenRoaming entry", stored.get("GIGAZO OpenRoaming").isHotspot);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(WifiTestProfile.EAP_USER, prefs.getString("WIFI_USERNAME", ""));
        assertEquals(WifiTestProfile.EAP_PASSWORD, prefs.getString("WIFI_PASSWORD", ""));
        assertEquals(WifiTestProfile.OUTER_IDENTITY, prefs.getString("WIFI_EAP_OUTER_IDENTITY", ""));
        // The CA certificate is stored Base64-encoded, so it is compared through NSData's own
        // encoding of the raw certificate bytes.
        assertEquals(new NSData(WifiTestProfile.CERT).getBase64EncodedData(), prefs.getString("EAP_CA_CERT", ""));

        // Without fringe settings every open, WPA and EAP SSID is suggested for auto-join; WEP is not.
        assertTrue(suggested("Wi2").isInitialAutojoinEnabled());
        assertEquals(WifiTestProfile.CLUB_PSK, suggested("Wi2_club").getPassphrase());
        assertEquals(WifiTestProfile.EAP_USER, suggested("Wi2eap").getEnterpriseConfig().getIdentity());
        // WEP entries are kept in the stored list but are never turned into suggestions.
        assertNull(suggested("Wi2_wep"));
        PasspointConfiguration hotspot = passpoint("PSA Passpoint");
        assertEquals("psa.example", hotspot.getCredential().getRealm());
        assertEquals(WifiTestProfile.EAP_USER, hotspot.getCredential().getUserCredential().getUsername());
        assertNotNull("OpenRoaming not suggested", passpoint("GIGAZO OpenRoaming"));
    }

    /**
     * Passpoint suggestions are found by the home SP's friendly name. Suggestions without a
     * Passpoint config return null and are skipped.
     */
    private PasspointConfiguration passpoint(String friendlyName) {
        for (WifiNetworkSuggestion s : wifi.getNetworkSuggestions()) {
            PasspointConfiguration config = s.getPasspointConfig();
            if (config != null && friendlyName.equals(config.getHomeSp().getFriendlyName())) {
                return config;
            }
        }
        return null;
    }

    /** With registration skipped, parsing the profile again leaves the suggestions already made. */
    @Test
    public void skippedRegistrationKeepsSuggestions() {
        // The first parse creates the suggestions, and their count is recorded before the skip
        // setting is turned on.
        ProfileParser.parseProfile(app, false);
        int made = wifi.getNetworkSuggestions().size();
        assertTrue(made > 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_REGISTER_SKIP", true).commit();
        // With SETTING_REGISTER_SKIP set, this second parse must neither add nor remove
        // suggestions.
        ProfileParser.parseProfile(app, true);
        assertEquals(made, wifi.getNetworkSuggestions().size());
    }

    /** Before Android 10 the scan receiver adds a WifiConfiguration per stored SSID heard, pinned to the BSSID. */
    @Test
    public void scannedProfileSsidsBecomeConfigurations() {
        ProfileParser.parseProfile(app, false);
        // There is one entry per security type in the profile, plus an SSID outside it at a strong
        // -40 dBm that must still be left out.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Wi2", "00:11:22:33:44:01", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("Wi2_club", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ShadowScanResult.newInstance("Wi2_wep", "00:11:22:33:44:03", "[WEP][ESS]", -60, 2462),
                ShadowScanResult.newInstance("Wi2eap", "00:11:22:33:44:04", "[WPA2-EAP-CCMP][ESS]", -60, 5180),
                ShadowScanResult.newInstance("Elsewhere", "00:11:22:33:44:05", "[ESS]", -40, 2412)));
        // The signal check is turned on after parsing, so it applies to the receiver. The profile
        // entries at -60 dBm must still be configured.
        FringeSettings.setCheckWeakNetworkConnect(true);

        // The receiver is called directly rather than by broadcast, so no registration or looper
        // idling is needed.
        new WifiScanResultReceiver().onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));

        Map<String, WifiConfiguration> configured = new HashMap<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // WifiConfiguration SSIDs carry surrounding quotes, so the lookups below use quoted
            // names.
            configured.put(c.SSID, c);
        }
        assertEquals(4, configured.size());
        WifiConfiguration open = configured.get("\"Wi2\"");
        assertEquals("00:11:22:33:44:01", open.BSSID);
        // Priority rises with security, from open at 100 to WPA at 200 and EAP at 300, so among
        // these legacy configurations the system prefers EAP.
        assertEquals(100, open.priority);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        WifiConfiguration wpa = configured.get("\"Wi2_club\"");
        // The pre-shared key and the WEP key are held quoted, as WifiConfiguration expects for
        // ASCII keys.
        assertEquals("\"" + WifiTestProfile.CLUB_PSK + "\"", wpa.preSharedKey);
        assertEquals(200, wpa.priority);
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"abcde\"", configured.get("\"Wi2_wep\"").wepKeys[0]);
        WifiConfiguration eap = configured.get("\"Wi2eap\"");
        assertEquals(300, eap.priority);
        assertTrue(eap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertEquals(WifiTestProfile.EAP_USER, eap.enterpriseConfig.getIdentity());
        assertEquals(WifiTestProfile.OUTER_IDENTITY, eap.enterpriseConfig.getAnonymousIdentity());
        assertFalse(configured.containsKey("\"Elsewhere\""));
    }

    /**
     * Returns the first suggestion with the SSID whether or not auto-join is enabled, unlike
     * WifiSteps.suggestion, which requires it.
     */
    private WifiNetworkSuggestion suggested(String ssid) {
        for (WifiNetworkSuggestion s : wifi.getNetworkSuggestions()) {
            if (ssid.equals(s.getSsid())) {
                return s;
            }
        }
        return null;
    }
}
