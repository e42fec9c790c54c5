/*
 * Record of a network noted as unstable: its SSID, BSSID and the time it was recorded, fixed at
 * construction.
 */
package jp.ne.wi2.psa.background.model;

import java.util.Date;

/**
 * 不安定回線として記録したネットワーク(SSID, BSSID, 記録日時).
 */
public class NetworkInfoBean {

    private final String ssid;
    private final String bssid;
    private final Date date;

    /**
     * Stores the values as passed, without any null checks.
     */
    public NetworkInfoBean(String ssid, String bssid, Date date) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.date = date;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    public Date getDate() {
        return date;
    }
}
