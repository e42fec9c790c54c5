/*
 * Reports the current Wi-Fi SSID and a given IP to a server through ApiAccessorImpl's put-connect
 * call, retrying after failures. connectTms checks login state, stores the SSID and IP in fields,
 * arms the retry flag and calls connect. The callback then clears or advances the shared retry
 * counter. One shared instance keeps this state across calls.
 */
package jp.ne.wi2.psa.service.vpn;

import android.os.Handler;
import android.os.Looper;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.facade.dto.wifi.ConnectTmsDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;

import org.json.JSONObject;

public class TMSManager {
    private static final String LOG_TAG = TMSManager.class.getSimpleName();
    private String connectSsid = "";
    private String connectIp = "";

    private boolean tmsRetry = false;
    private int retryCount = 0;

    static TMSManager instance = null;


    /**
     * Synchronized so two threads cannot both see null and create separate instances.
     */
    public synchronized static TMSManager getInstance() {
        if (instance == null) {
            instance = new TMSManager();
        }

        return instance;
    }

    public void connectTms(String ip) {
        // Returns before reading the SSID, so nothing is sent and the stored fields stay
        // unchanged.
        if(StringUtil.isBlank(MyStatus.getInstance().getAccessToken())||MyStatus.getInstance().isNotLoggedIn()){
            Log.d(LOG_TAG,"Not set access token Or Not logged in");
            return;
        }
        String ssId = WifiUtil.getNowSSID();
        Log.d(LOG_TAG, String.format("Connect TMS SSID=%s IP=%s", ssId, ip));

        // A blank IP only logs an error, and the previous connectIp and connectSsid are kept.
        if (StringUtil.isBlank(ip)) {
            Log.e(LOG_TAG, "Connect TMS IP is blank (" + ssId + ")");
        } else {
            connectIp = ip;
            connectSsid = ssId;
            // Arms retrying so that onFail may schedule further attempts.
            tmsRetry = true;
            connect();
        }

    }

    private void connect() {
        Log.d(LOG_TAG, "Try to Connect TMS ->" + connectSsid + " IP:" + connectIp);

        ApiAccessorImpl.getInstance().callPutConnectTms(new ConnectTmsDto(connectIp, connectSsid), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Resetting both lets the next connectTms start with a fresh count.
                tmsRetry = false;
                retryCount = 0;
            }

            @Override
            public void onFail(Exception e) {
                Log.w(LOG_TAG, "tms connect error > " + e.getMessage(), e);

                // When retrying is not armed, a failure is only logged.
                if (tmsRetry) {
                    retryCount++;
                    // The first failure makes the count 1 and the second makes it 2, and each
                    // schedules reCallRequest. The third reaches 3, gives up, and resets the
                    // counter and flag.
                    if (retryCount < 3) {
                        Log.w(LOG_TAG, "tms connect call retry > " + retryCount);
                        // onFail runs on the main thread, so the retry is posted a second
                        // later instead of sleeping there.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> reCallRequest(), 1000L);
                    } else {
                        Log.w(LOG_TAG, "tms connect give up retry > " + retryCount);
                        retryCount = 0;
                        tmsRetry = false;
                    }
                }
            }
        });
    }
}
