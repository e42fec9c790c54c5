package jp.ne.wi2.psa.background.model;

import java.util.Date;

/**
 * Wi-Fiスキャン結果の1アクセスポイント.
 * <p>
 * The scan date is the time the bean is made, i.e. when the scan result was processed.
 */
public class AccessPointBean {

    //BSSID
    private final String bssid;
    //SSID(引用符なし)
    private final String ssid;
    //暗号化方式など (ScanResult.capabilities)
    private final String capabilities;
    //周波数(MHz)
    private final int frequency;
    //電波強度(dBm)
    private final int level;
    //スキャン日時
    private final Date scanDate;

    public AccessPointBean(String bssid, String ssid, String capabilities, int frequency, int level) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.capabilities = capabilities;
        this.frequency = frequency;
        this.level = level;
        // Stamped here rather than passed in, so beans from the same scan can differ by the time
        // taken to build them.
        this.scanDate = new Date();
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * As reported in dBm, so normally negative; a higher value is a stronger signal.
     */
    public int getLevel() {
        return level;
    }

    public Date getScanDate() {
        return scanDate;
    }
}
