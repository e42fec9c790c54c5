package jp.ne.wi2.psa.background.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.background.model.AccessPointBean;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.service.logic.vo.api.FringeSettingVo;

/**
 * The RSSI rules the scan receiver applies with the server's fringe thresholds: the connect border
 * of the chosen level for access points heard in a scan, and the disconnect border
 * (RssiInspection) for the connected one.
 */
@RunWith(RobolectricTestRunner.class)
public class RssiJudgementTest {

    /**
     * JUnit creates a new instance for each test, so isExcludedSameSSID set in one test does not
     * carry into another.
     */
    private final WifiScanResultReceiver receiver = new WifiScanResultReceiver();

    @Before
    public void setUp() throws Exception {
        // The feature/fringe_setting answer: connect -80..-60, disconnect -85..-65 for levels 1..5.
        JSONObject answer = new JSONObject()
                .put("response_code", "200")
                .put("signal_check_switch", true)
                .put("5ghz_priority_switch", false)
                .put("default_level_android", 3);
        // Connect border = -85 + 5L and disconnect border = -90 + 5L. For example, level 1 gives
        // -80/-85, level 3 gives -70/-75 and level 5 gives -60/-65.
        for (int level = 1; level <= 5; level++) {
            answer.put("rssi_connect_level" + level, -85 + 5 * level);
            answer.put("rssi_disconnect_level" + level, -90 + 5 * level);
        }
        // Every setting is set again before each test, because the tests change the level and the
        // switches.
        FringeSettings.setMasterValue(new FringeSettingVo(answer));
        FringeSettings.setCheckWeakNetworkConnect(true);
        FringeSettings.setPrioritize5G(false);
        FringeSettings.setChangePrioritize5G(false);
        FringeSettings.setRssiLevel(FringeSettings.RSSI_LEVEL3);
    }

    private static AccessPointBean ap(String ssid, String bssid, int frequency, int level) {
        // The bean takes bssid before ssid, the reverse of ap()'s order.
        return new AccessPointBean(bssid, ssid, "[ESS]", frequency, level);
    }

    /** Under the disconnect border of the chosen level (strictly) is "drop it"; without fringe settings always. */
    @Test
    public void disconnectBorder() {
        // A null access point is never "drop it".
        assertFalse(receiver.checkDisConnectBorder(null));
        // level 3: -75 dBm
        assertTrue(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:55", 2412, -76)));
        // Equal to the border is not below it, so the rule is strict.
        assertFalse(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:55", 2412, -75)));
        assertTrue(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:56", 5180, -76)));

        FringeSettings.setRssiLevel(FringeSettings.RSSI_LEVEL5); // -65 dBm
        // -70 is below the level 5 border of -65.
        assertTrue(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:55", 2412, -70)));
        FringeSettings.setRssiLevel(FringeSettings.RSSI_LEVEL1); // -85 dBm
        // -80 is not below the level 1 border of -85.
        assertFalse(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:55", 2412, -80)));

        FringeSettings.setCheckWeakNetworkConnect(false);
        // With the signal check off, even -40 dBm counts as "drop it".
        assertTrue(receiver.checkDisConnectBorder(ap("Wi2", "00:11:22:33:44:55", 2412, -40)));
    }

    /**
     * Scanned access points at or over the connect border are kept; with one entry per SSID the
     * 5 GHz one wins; with the signal check off every one is kept.
     */
    @Test
    public void connectBorderAndBand() {
        List<AccessPointBean> heard = Arrays.asList(
                ap("Wi2", "00:11:22:33:44:55", 2412, -70),
                ap("Wi2premium", "00:11:22:33:44:66", 2437, -71),
                ap("Wi2", "00:11:22:33:44:77", 5180, -65));

        // level 3: -70 dBm
        List<AccessPointBean> kept = receiver.checkAccessPointList(heard);
        // -70 meets the -70 border and is kept (inclusive). -71 is dropped, and -65 is kept.
        assertEquals(Arrays.asList("00:11:22:33:44:55", "00:11:22:33:44:77"), bssids(kept));

        receiver.isExcludedSameSSID = true;
        // Both Wi2 entries pass the border. With one entry per SSID, only the 5 GHz one stays.
        assertEquals(Arrays.asList("00:11:22:33:44:77"), bssids(receiver.checkAccessPointList(heard)));

        FringeSettings.setCheckWeakNetworkConnect(false);
        // Exclusion is still on from the step above. All three pass with the check off, but the
        // 2.4 GHz Wi2 gives way to the 5 GHz one.
        assertEquals(Arrays.asList("00:11:22:33:44:66", "00:11:22:33:44:77"), bssids(receiver.checkAccessPointList(heard)));
    }

    private static List<String> bssids(List<AccessPointBean> aps) {
        String[] out = new String[aps.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = aps.get(i).getBssid();
        }
        // Sorted so the comparison ignores the order the receiver returns.
        Arrays.sort(out);
        return Arrays.asList(out);
    }
}
