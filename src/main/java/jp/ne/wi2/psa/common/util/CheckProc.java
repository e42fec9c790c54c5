/*
 * Keeps process-wide flags recording that certain network broadcasts or a connection step are in
 * progress, each paired with the time it was last set true. Callers use the lazily created
 * singleton and set a flag true when work starts. Each is-getter treats its flag as expired after
 * a time window, 3 seconds for the first five flags and 10 seconds for the two scan flags, and
 * clears the flag on that read. Only getInstace is synchronized; the flags themselves are read and
 * written without locking.
 */
package jp.ne.wi2.psa.common.util;

import java.util.Date;

public class CheckProc {
    static CheckProc instance;
    /**
     * Creates the instance on the first call; synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized CheckProc getInstace(){
        if(instance==null){
            instance = new CheckProc();
        }
        return instance;
    }
    private boolean wifiStateChangeReceiver = false;
    private boolean wifiNetworkStateChangeReceiver = false;
    private boolean networkStateChangeReceiver = false;
    private boolean connectingTms = false;
    /**
     * These four timestamps start at construction time, so their getters need no null check.
     */
    private Date wifiStateChangeTime = new Date();
    private Date wifiNetworkStateChangeTime = new Date();
    private Date networkStateChangeTime = new Date();
    private Date connectingTmsTime = new Date();

    /**
     * These three timestamps stay null until first set true, and their getters treat null as
     * expired.
     */
    private boolean wifiSwitchStateChangeReceiver;
    private Date wifiSwitchStateChangeTime;
    private boolean wifiScanResultSuggestionReceiver;
    private Date wifiScanResultSuggestionTime;
    private boolean wifiScanResultReceiver;
    private Date wifiScanResultTime;

    public boolean isWifiStateChangeReceiver(){
        // The timestamp refreshes only when the flag is set true, so a flag set at t=0 reads true
        // through t=3000 ms and false from t=3001 ms on, even if it is never cleared.
        if(new Date().getTime()-wifiStateChangeTime.getTime()>3000L){//3seconds
            wifiStateChangeReceiver = false;
        }
        return wifiStateChangeReceiver;
    }

    public boolean isWifiNetworkStateChangeReceiver(){
        if(new Date().getTime()-wifiNetworkStateChangeTime.getTime()>3000L){//3s
            wifiNetworkStateChangeReceiver = false;
        }
        return wifiNetworkStateChangeReceiver;
    }

    public boolean isNetworkStateChangeReceiver(){
        if(new Date().getTime()-networkStateChangeTime.getTime()>3000L){//3s
            networkStateChangeReceiver =false;
        }
        return networkStateChangeReceiver;
    }
    public boolean isConnectingTms(){
        if(new Date().getTime()-connectingTmsTime.getTime()>3000L){//3s
            connectingTms =false;
        }
        return connectingTms;
    }

    public void setNetworkStateChangeReceiver(boolean b){
        // Setting false leaves the timestamp untouched, but the flag itself is cleared at once.
        if(b){
            networkStateChangeTime = new Date();
        }
        this.networkStateChangeReceiver = b;
    }

    public void setWifiNetworkStateChangeReceiver(boolean b){
        if(b){
            wifiNetworkStateChangeTime = new Date();
        }
        this.wifiNetworkStateChangeReceiver = b;
    }

    public void setWifiStateChangeReceiver(boolean b){
        if(b){
            wifiStateChangeTime = new Date();
        }
        this.wifiStateChangeReceiver = b;
    }

    public void setConnectingTms(boolean b){
        if(b){
            connectingTmsTime = new Date();
        }
        this.connectingTms = b;
    }

    public boolean isWifiSwicthStateChangeReceiver(){
        if(wifiSwitchStateChangeTime==null ||new Date().getTime()-wifiSwitchStateChangeTime.getTime()>3000L){//3seconds
            wifiSwitchStateChangeReceiver = false;
        }
        return wifiSwitchStateChangeReceiver;
    }

    public void setWifiSwitchStateChangeReceiver(boolean b){
        if(b){
            wifiSwitchStateChangeTime = new Date();
        }
        this.wifiSwitchStateChangeReceiver = b;
    }

    public boolean isWifiScanResultSuggestionReceiver(){
        // Uses a 10000 ms window instead of 3000, so a scan flag set at t=0 still reads true at
        // t=9000.
        if(wifiScanResultSuggestionTime==null ||new Date().getTime()-wifiScanResultSuggestionTime.getTime()>10000){//10seconds
            wifiScanResultSuggestionReceiver = false;
        }
        return wifiScanResultSuggestionReceiver;
    }

    public void setWifiScanResultSuggestionReceiver(boolean b){
        if(b){
            wifiScanResultSuggestionTime = new Date();
        }
        this.wifiScanResultSuggestionReceiver = b;
    }

    public boolean isWifiScanResultReceiver(){
        if(wifiScanResultTime==null ||new Date().getTime()-wifiScanResultTime.getTime()>10000){//10seconds
            wifiScanResultReceiver = false;
        }
        return wifiScanResultReceiver;
    }

    public void setWifiScanResultReceiver(boolean b){
        if(b){
            wifiScanResultTime = new Date();
        }
        this.wifiScanResultReceiver = b;
    }
}
