/*
 * Reads a configuration profile saved as property-list XML in the app's files directory and
 * extracts SSID, Passpoint, EAP credential and CA certificate entries from it. It then registers
 * the resulting networks with the platform. parseProfileAsync moves the work to a one-shot
 * background thread and calls the class-locked parseProfile. parseProfile collects SsidVo objects
 * and writes credentials, the certificate and the final SSID list to default SharedPreferences.
 * Below Android 10 it adds WifiConfiguration entries directly; from Android 10 it builds
 * WifiNetworkSuggestion lists and uses getNotRemoveSuggestion and getRemoveSuggestions to decide
 * what to leave or replace. If the file is missing, it requests a basic profile through the API
 * and reruns itself when the download succeeds.
 */
package jp.ne.wi2.psa.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;
import jp.ne.wi2.psa.service.logic.wifi.WifiConfigurationState;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionState;
import jp.ne.wi2.psa.service.logic.wifi.WifiPasspointConfigurationState;
import jp.ne.wi2.psa.service.vpn.VPNManager;

/**
 * WiFi接続PROFILE設定解析ユーティリティ
 *
 */
public class ProfileParser {
    /**
     * Tag used by every Log call in this class.
     */
    private static String LOG_TAG = "ProfileParser";

    /**
     * Runs the MyStatus update on the caller's thread, so that flag is set before the call
     * returns. It then hands parseProfile to a fresh HandlerThread; any context passed to
     * parseProfile there is the application context from PSAApp.
     */
    public static void parseProfileAsync(boolean isSameProfile) {
        Context context = PSAApp.getContext();
        // The WifiUtil network-setting check result is stored only when
        // AccountUtil.isEconnectAccount() is false; otherwise MyStatus keeps whatever value it
        // had.
        if (!AccountUtil.isEconnectAccount()) {
            boolean eapWifiSetting = WifiUtil.existsAuWiFiNetworkSetting(context);
            MyStatus.getInstance().setEapAuWiFiExist(eapWifiSetting);
        }
        HandlerThread thread = new HandlerThread("ProfileParser");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(() -> {
            // quitSafely lets the message currently running finish, so the looper stops once
            // parseProfile returns and the thread does not stay alive afterwards.
            thread.quitSafely();
            ProfileParser.parseProfile(PSAApp.getContext(), isSameProfile);
        });
    }

    /**
     * WiFi接続PROFILE設定を解析後、load処理を行う.
     *
     * @param isSameProfile trueの場合、既存のサジェストを削除してから新しいProfileのload処理を行う.
     * @return 常にtrue.
     */
    public static synchronized boolean parseProfile(Context context, boolean isSameProfile) {
        try {
            // A missing file makes FileReader throw FileNotFoundException, which leads to the
            // download-and-retry branch in the catch below instead of the generic error log.
            String filePath = PSAApp.getContext().getFilesDir() + "/wifi_config.profile";

            File wifiConfigPrifileFile = new File(filePath);
            FileReader fr = new FileReader(wifiConfigPrifileFile);
            BufferedReader br = new BufferedReader(fr);
            StringBuffer wifiConfigXml = new StringBuffer();
            String str;
            // readLine drops line terminators, so the lines are joined with nothing between them;
            // whitespace between XML tags is not needed, but any text value split across lines is
            // glued together.
            while ((str = br.readLine()) != null) {
                wifiConfigXml.append(str);
            }

            // Profileの読み取り権限を付与
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = pref.edit();
            // Set right after the file is read and before any parsing, so the flag stays true even
            // if the plist turns out to be malformed later.
            prefEditor.putBoolean("PROFILE_ACCESS_ALLOWED", true);
            prefEditor.commit();

            // Rootタグと閉じタグがどう考えても必要なので切り出す.
            int startIndex = wifiConfigXml.indexOf("<!DOCTYPE");
            int endIndex = wifiConfigXml.indexOf("</plist>") + "</plist>".length();
            String plistXml = wifiConfigXml.substring(startIndex, endIndex);

            // 現在接続しているSSIDを取得
            String nowSSID = WifiUtil.getNowSSID();

            // ProfileからWifiSSIDを取得
            List<SsidVo> ssidvoList = new ArrayList<SsidVo>();
            // The cast requires the plist root to be a dictionary and PayloadContent to be an
            // array; any other shape throws inside the try and ends in the generic catch, which
            // logs and returns true.
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plistXml.getBytes());

            // ProfileXmlのRootタグ配下
            NSArray payloadContent = (NSArray) rootDict.objectForKey("PayloadContent");
            NSObject[] wifiNsObjectArrays = payloadContent.getArray();

            // ProfileXmlのArrayタグ配下。配下の配列の数だけ処理が繰り返されえる
            String username = null;
            String password = null;
            String outerIdentify = null;
            for (NSObject wifiNsObject : wifiNsObjectArrays) {

                // Hotspot(Passpoint)の設定か調べる.
                if (wifiNsObject.getClass().equals(NSDictionary.class) && ((NSDictionary)wifiNsObject).containsKey("FriendlyName")) {
                    NSDictionary wifiDict = (NSDictionary) wifiNsObject;
                    SsidVo ssidVo = new SsidVo();

                    ssidVo.friendlyName = wifiDict.objectForKey("FriendlyName").toString();

                    if (wifiDict.containsKey("DomainName")) {
                        ssidVo.domain = wifiDict.objectForKey("DomainName").toString();
                    }

                    if (wifiDict.containsKey("NAIRealmNames")) {
                        NSArray array = (NSArray) wifiDict.objectForKey("NAIRealmNames");
                        NSObject[] realmNames = array.getArray();
                        if (realmNames.length > 0) {
                            // Only the first realm is kept; an empty array leaves realmName unset.
                            ssidVo.realmName = realmNames[0].toString();
                        }
                    }

                    if (wifiDict.containsKey("RoamingConsortiumOIs_android")) {
                        NSArray array = (NSArray) wifiDict.objectForKey("RoamingConsortiumOIs_android");
                        NSObject[] ois = array.getArray();
                        for (NSObject oi : ois) {
                            // Each OI must be a decimal number string; a non-numeric value throws
                            // NumberFormatException, which escapes to the outer catch and stops
                            // the whole parse.
                            ssidVo.roamingConsortiumOis.add(Long.parseLong(oi.toString()));
                        }
                    }

                    if (wifiDict.containsKey("_UsingHotspot20")) {
                        // Only a value whose string form is exactly "true" marks the entry as a
                        // hotspot; anything else, including "TRUE", leaves it false.
                        ssidVo.isHotspot = "true".equals(wifiDict.objectForKey("_UsingHotspot20").toString());
                    }

                    if (wifiDict.containsKey("EncryptionType")) {
                        ssidVo.encryptionType = wifiDict.objectForKey("EncryptionType").toString();
                    }

                    // Unlike the non-Passpoint branch, EAP details here are stored on this entry's
                    // SsidVo, not in the shared username/password locals.
                    if (wifiNsObject.getClass().equals(NSDictionary.class) && ((NSDictionary) wifiNsObject).containsKey("EAPClientConfiguration")) {
                        NSDictionary clientDict = (NSDictionary) ((NSDictionary) wifiNsObject).objectForKey("EAPClientConfiguration");
                        if (clientDict.containsKey("AcceptEAPTypes")) {
                            NSArray array = (NSArray) clientDict.objectForKey("AcceptEAPTypes");
                            NSObject[] eapTypes = array.getArray();
                            if (eapTypes.length > 0) {
                                ssidVo.eapType = eapTypes[0].toString(); // 先頭のもののみ
                            }
                        }

                        if (clientDict.containsKey("InnerMethod")) {
                            ssidVo.eapInnerMethod = clientDict.objectForKey("InnerMethod").toString();
                        }

                        if (clientDict.containsKey("OuterIdentity")) {
                            ssidVo.eapOuterIdentity = clientDict.objectForKey("OuterIdentity").toString();
                        }

                        if (clientDict.containsKey("TLSTrustedServerNames")) {
                            NSArray array = (NSArray) clientDict.objectForKey("TLSTrustedServerNames");
                            NSObject[] trustedServerNames = array.getArray();
                            if (trustedServerNames.length > 0) {
                                ssidVo.eapTLSTrustedServerNames.add(trustedServerNames[0].toString()); // 先頭のもののみ
                            }
                        }
                    }

                    ssidvoList.add(ssidVo);

                } else {
                    // EAPの設定か調べる.
                    if (wifiNsObject.getClass().equals(NSDictionary.class) && ((NSDictionary)wifiNsObject).containsKey("EAPClientConfiguration")) {
                        // authなので必須.
                        NSDictionary eapDict = (NSDictionary) ((NSDictionary)wifiNsObject).objectForKey("EAPClientConfiguration");
                        // Username, password and outer identity are read only here; they are
                        // persisted for VPN use after the loop.
                        if (eapDict.containsKey("UserName")) { username = eapDict.objectForKey("UserName").toString(); }
                        if (eapDict.containsKey("UserPassword")) { password = eapDict.objectForKey("UserPassword").toString(); }
                        if (eapDict.containsKey("OuterIdentity")) { outerIdentify = eapDict.objectForKey("OuterIdentity").toString(); }
                    }

                    // Certificate entries keep their data in their own PayloadContent key; the
                    // base64 text is stored under EAP_CA_CERT with commit, and a later certificate
                    // entry overwrites an earlier one.
                    if (wifiNsObject.getClass().equals(NSDictionary.class) && ((NSDictionary)wifiNsObject).containsKey("PayloadCertificateFileName")) {
                        // 証明書のbase64情報を保存.
                        SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor prefEditor2 = pref2.edit();
                        String base64 = ((NSData)((NSDictionary)wifiNsObject).objectForKey("PayloadContent")).getBase64EncodedData();
                        prefEditor2.putString("EAP_CA_CERT", base64);
                        prefEditor2.commit();
                    }

                    // WiFiSSIDの設定か調べる。配列の要素数だけ実行し、条件が合致するものだけadd()
                    if (wifiNsObject.getClass().equals(NSDictionary.class) && ((NSDictionary)wifiNsObject).containsKey("SSID_STR")) {
                        NSDictionary wifiDict = (NSDictionary) wifiNsObject;
                        SsidVo ssidVo = new SsidVo();

                        // Objective-CのNSDictでは必須でない可能性があるので、退避する
                        if(wifiDict.containsKey("EncryptionType")) {
                            ssidVo.encryptionType = wifiDict.objectForKey("EncryptionType").toString();
                        }

                        if(wifiDict.containsKey("IsHotspot")) {
                            ssidVo.isHotspot = "true".equals(wifiDict.objectForKey("IsHotspot").toString());
                        }
                        if(wifiDict.containsKey("Password")) {
                            ssidVo.password = wifiDict.objectForKey("Password").toString();
                        }
                        // PayloadDisplayName is copied for the stored SSID list only; nothing in
                        // this method reads it.
                        if(wifiDict.containsKey("PayloadDisplayName")) {
                            ssidVo.payloadDisplayName = wifiDict.objectForKey("PayloadDisplayName").toString();
                        }
                        if(wifiDict.containsKey("SSID_STR")) {
                            ssidVo.ssidStr = wifiDict.objectForKey("SSID_STR").toString();
                        }

                        // add()された件数だけループが実行される。
                        ssidvoList.add(ssidVo);

                    }
                }
            }

            // OpenRoaming用のPasspoint設定を追加.
            SsidVo ssidVo = new SsidVo();
            ssidVo.isHotspot = true;
            ssidVo.ssidStr = "";
            ssidVo.friendlyName = "GIGAZO OpenRoaming";
            ssidVo.realmName = "realm.example";
            ssidVo.domain = "domain.example";
            ssidVo.eapType = "21";
            ssidVo.eapInnerMethod = "MS-CHAP-V2";
            ssidVo.eapTLSTrustedServerNames.add("server.example");
            // The OI comes from WifiPasspointConfigurationState.PasspointData rather than from the
            // profile.
            ssidVo.roamingConsortiumOis.add(WifiPasspointConfigurationState.PasspointData.roamingConsortiumOi01);

            ssidvoList.add(ssidVo);

            // Store username and password for VPN connections
            if (username != null && password != null) {
                Log.d(LOG_TAG, "username: " + username);
                Log.d(LOG_TAG, "password: ****");

                SharedPreferences pref3 = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                SharedPreferences.Editor edit = pref3.edit();
                edit.putString("WIFI_USERNAME", username);
                edit.putString("WIFI_PASSWORD", password);
                // save EAP outer identity
                edit.putString("WIFI_EAP_OUTER_IDENTITY", outerIdentify);
                // apply writes to disk later, but it updates the in-memory preferences at once, so
                // createVPNUserName in the same process can read the new values.
                edit.apply();
                // Save the username and password to VPN credential.
                VPNManager.getInstance().createVPNUserName();
            }

            // SSIDの格納に成功していたらload()を行う.
            if (ssidvoList.size() <= 0) {
                return true;
            }

            // 設定された情報に基づきWifiConfigurationを生成しloadする.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Remembered so the finally block can put the Wi-Fi switch back below Android 10,
            // after changeWifiSwitchOn may have turned it on.
            boolean wifiOriginalEnabled = wifiManager.isWifiEnabled();

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            // ACCOUNT_STATUS defaults to an empty string and is passed unchanged to
            // WifiUtil.isAvailableSSID for each non-hotspot entry.
            final String accountStatus = preferences.getString("ACCOUNT_STATUS", "");
            final boolean isFreeWifi = preferences.getBoolean("SETTING_FREE_WIFI", false);
            final boolean isOpenRoaming = preferences.getBoolean("SETTING_OPEN_ROAMING", false);
            // Together with isOpenRoaming, this gates Passpoint suggestions; both must be true.
            boolean isWifiPasspoint = DeviceUtil.isWifiPasspointEnabled(context);

            try {
                // Android10以降、またはWiFiスイッチをONにできた場合に処理する.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.changeWifiSwitchOn(wifiManager)) {
                    final boolean isSkipRegister = preferences.getBoolean("SETTING_REGISTER_SKIP", false);
                    // 現在接続しているネットワークを取得
                    int nowNetwork;
                    if (nowSSID != null) {
                        WifiConfiguration configuration = ProfileParser.getExitsWifiConfig(context, nowSSID);
                        // -1 means no saved configuration matches the current SSID; the cleanup
                        // loop then removes nothing unless registration is skipped.
                        nowNetwork = configuration==null ? -1 : configuration.networkId;
                    } else {
                        nowNetwork = -1;
                    }

                    List<WifiConfiguration> netWorks = ProfileParser.getExitsWifiConfigList(context);
                    if (null != netWorks) {
                        // Configured networks that WifiUtil.isSavedNetwork recognises are removed,
                        // except the one in use. For example, with nowNetwork 5, a matching
                        // network 7 is removed and 5 is kept. When SETTING_REGISTER_SKIP is true,
                        // matching networks are removed even if they are the current one.
                        for (WifiConfiguration conf : netWorks) {
                            int netID = conf==null ? -1 : conf.networkId;
                            // 現在接続しているネットワークは除外
                            if (nowNetwork != -1 && nowNetwork != netID && WifiUtil.isSavedNetwork(WifiUtil.trimQuote(conf.SSID))) {
                                wifiManager.removeNetwork(netID);
                            } else if (isSkipRegister && WifiUtil.isSavedNetwork(WifiUtil.trimQuote(conf.SSID))) {
                                wifiManager.removeNetwork(netID);
                            }
                        }
                    }

                    // Android11 maintain suggestions
                    List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                    // Looked up once before the loop; it is null below Android 11, so the R-only
                    // skip check further down never matches there.
                    WifiNetworkSuggestion notRemoveSuggestion = getNotRemoveSuggestion(wifiManager);
                    for (SsidVo ssidInfoVo : ssidvoList) {
                        // With registration skipped the loop exits at once, so suggestionList
                        // stays empty; the SSID list is still saved below.
                        if (isSkipRegister) {
                            // 通信開始処理では登録処理しない
                            break;
                        }
                        // A failure on one entry is logged and the loop moves on to the next
                        // entry, so one bad entry does not block the others.
                        try {
                            // Hotspotでない場合はSSIDがAvailableか確認.
                            if (!ssidInfoVo.isHotspot) {
                                // Non-hotspot entries must pass the account-status check, and free
                                // Wi-Fi SSIDs are dropped when SETTING_FREE_WIFI is off; hotspot
                                // entries instead need MyStatus to allow Passpoint.
                                if (!WifiUtil.isAvailableSSID(ssidInfoVo.ssidStr, accountStatus)) {
                                    continue;
                                }
                                if (!isFreeWifi && WifiUtil.isFreeWifi(ssidInfoVo.ssidStr)) {
                                    // 契約情報が変化してフリーWiFiが対象外になったにも関わらずフリーWiFi用のProfileをダウンロードしているのでスキップ.
                                    continue;
                                }
                            } else if (!MyStatus.getInstance().canConnectPasspoint()) {
                                continue;
                            }

                            // Below Android 10 every entry ends at the continue after
                            // enableNetwork, so the suggestion code further down runs only on
                            // Android 10 and later.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                if (nowSSID != null && nowSSID.equals(ssidInfoVo.ssidStr)) {
                                    Log.d(LOG_TAG, "IS USING(ssid:" + ssidInfoVo.ssidStr + ")");
                                    continue;
                                }
                                WifiConfiguration conf = ProfileParser.getExitsWifiConfig(context, ssidInfoVo.ssidStr);
                                int networkId = conf==null ? -1 : conf.networkId;
                                // An SSID that already has a saved configuration is not added
                                // again; its existing id is simply enabled below.
                                if (networkId >= 0) {
                                    Log.d(LOG_TAG, "HAS DENY ACCESS(ssid:" + ssidInfoVo.ssidStr + ")");
                                } else {
                                    // Only new non-hotspot networks are added on this path;
                                    // Passpoint entries, including the fixed one, are never
                                    // registered below Android 10.
                                    if (ssidInfoVo.isHotspot) {
                                        continue;
                                    }
                                    // 人間くさい情報から、WifiConfigurationオブジェクトを生成.
                                    if (WifiUtil.isEap(ssidInfoVo.ssidStr)) {
                                        WifiConfigurationState state =
                                                new WifiConfigurationState(ssidInfoVo.ssidStr,
                                                        ssidInfoVo.password,
                                                        WifiConfigurationState.Type.ORIGINAL, 300);
                                        networkId = wifiManager.addNetwork(state.createEapConfig(true));
                                        Log.d(LOG_TAG, "EAP(ssid:" + state.ssid + "):networkId=" + networkId);
                                        // addNetwork returns -1 on failure; the EAP config is then
                                        // retried without the CA certificate.
                                        if (networkId == -1) {
                                            // CA証明書なしで再登録
                                            networkId = wifiManager.addNetwork(state.createEapConfig(false));
                                            Log.d(LOG_TAG, "Retry NotCaCertificate EAP(ssid:" + state.ssid + "):networkId=" + networkId);
                                        }
                                    } else {
                                        WifiConfigurationState.Type type = null;
                                        WifiConfigurationState state = null;
                                        // Switching on a null encryptionType throws
                                        // NullPointerException; the per-entry catch logs it and
                                        // skips the entry. An unknown value leaves state null and
                                        // networkId -1.
                                        switch (ssidInfoVo.encryptionType) {
                                            case "WEP":
                                                type = WifiConfigurationState.Type.WEP;
                                                state = new WifiConfigurationState(ssidInfoVo.ssidStr, ssidInfoVo.password, WifiConfigurationState.Type.WEP, 200);
                                                break;
                                            case "WPA":
                                                type = WifiConfigurationState.Type.WPA;
                                                state = new WifiConfigurationState(ssidInfoVo.ssidStr, ssidInfoVo.password, WifiConfigurationState.Type.WPA, 200);
                                                break;
                                            case "OPEN":
                                            case "None":
                                                type = WifiConfigurationState.Type.OPEN;
                                                state = new WifiConfigurationState(ssidInfoVo.ssidStr, ssidInfoVo.password, WifiConfigurationState.Type.OPEN, 100);
                                                break;
                                            default:
                                                break;
                                        }
                                        if (null != state) {
                                            networkId = wifiManager.addNetwork(state.createAndroidWifiConfiguration());
                                            Log.d(LOG_TAG, type + "(ssid:" + state.ssid + "):networkId=" + networkId);
                                        } else {
                                            Log.d(LOG_TAG, "encryptionType NOT FOUND(ssid:" + ssidInfoVo.ssidStr + ")");
                                            networkId = -1;
                                        }
                                    }
                                    // saveConfiguration is called only up to Android 7.1 (N_MR1),
                                    // and only after a successful add.
                                    if (networkId >= 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                        wifiManager.saveConfiguration();
                                    }
                                }
                                if (networkId >= 0) {
                                    // The second argument is false, so other configured networks
                                    // are not disabled when this one is enabled.
                                    wifiManager.enableNetwork(networkId, false);
                                }
                                continue;
                            }

                            // suggestion
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && notRemoveSuggestion != null
                                    && notRemoveSuggestion.getSsid().equals(ssidInfoVo.ssidStr)) {
                                Log.d(LOG_TAG, "IS USING(ssid:" + ssidInfoVo.ssidStr + ")");
                                continue;
                            }

                            WifiNetworkSuggestion suggestion = null;
                            // 人間くさい情報から、WifiNetworkSuggestionオブジェクトを生成.
                            if (!ssidInfoVo.isHotspot) {
                                // 暗号化方式を判定
                                if (WifiUtil.isEap(ssidInfoVo.ssidStr)) {
                                    WifiNetworkSuggestionState state =
                                            new WifiNetworkSuggestionState(ssidInfoVo.ssidStr,
                                                    ssidInfoVo.password,
                                                    WifiNetworkSuggestionState.Type.ORIGINAL);
                                    suggestion = state.createEapNetworkSuggestion();
                                    Log.d(LOG_TAG, "EAP(ssid:" + state.ssid + ")");
                                } else {
                                    // "WPA" or "OPEN".
                                    WifiNetworkSuggestionState.Type type = null;
                                    WifiNetworkSuggestionState state = null;
                                    // WEP and unknown types produce no suggestion, because
                                    // suggestions support only the cases handled here.
                                    switch (ssidInfoVo.encryptionType) {
                                        case "WPA":
                                            type = WifiNetworkSuggestionState.Type.WPA;
                                            state = new WifiNetworkSuggestionState(ssidInfoVo.ssidStr, ssidInfoVo.password, WifiNetworkSuggestionState.Type.WPA);
                                            break;
                                        case "OPEN":
                                        case "None":
                                            // When FringeSettings is on, open and None networks
                                            // get no suggestion at all.
                                            boolean useFringeSettings = FringeSettings.useFringeSettings();
                                            if (useFringeSettings) {
                                                break;
                                            }
                                            type = WifiNetworkSuggestionState.Type.OPEN;
                                            state = new WifiNetworkSuggestionState(ssidInfoVo.ssidStr, ssidInfoVo.password, WifiNetworkSuggestionState.Type.OPEN);
                                            break;
                                        case "WEP":
                                        default:
                                            break;
                                    }
                                    if (null != state) {
                                        suggestion = state.createAndroidNetworkSuggestion();
                                        Log.d(LOG_TAG, type + "(ssid:" + state.ssid + ")");
                                    }
                                }
                            } else if (isOpenRoaming && isWifiPasspoint) {
                                WifiInfo wifiInfo = WifiUtil.getConnectionInfo(wifiManager);
                                // Skips the entry when the current connection's Passpoint provider
                                // friendly name equals this entry's friendlyName, so an active
                                // Passpoint link is not replaced.
                                if (null != wifiInfo && ((wifiInfo != null && wifiInfo.getPasspointProviderFriendlyName() != null) &&
                                        wifiInfo.getPasspointProviderFriendlyName().equals(ssidInfoVo.friendlyName))) {
                                    // passpointで接続中の場合はスキップ.
                                    Log.d(LOG_TAG, "IS USING PASSPOINT (friendlyName:" + ssidInfoVo.friendlyName + ")");
                                    continue;
                                }
                                // passpoint
                                WifiPasspointConfigurationState createPasspointConfigurationState = new WifiPasspointConfigurationState(ssidInfoVo);
                                // Only above Android 10 is a Passpoint suggestion built; on
                                // Android 10 itself this entry adds nothing.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                    // Android 11
                                    suggestion = createPasspointConfigurationState.createPasspointNetworkSuggestion();
                                    Log.d(LOG_TAG, "Passpoint createPasspointNetworkSuggestion: Android11");
                                }
                            }

                            if (suggestion != null) {
                                suggestionList.add(suggestion);
                            }
                        } catch (Exception e) {
                            Log.w(LOG_TAG, e);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 既存プロファイルを削除.
                        List<WifiNetworkSuggestion> removeSuggestions = isSameProfile ? getRemoveSuggestions(wifiManager) : null;
                        if (removeSuggestions != null && !removeSuggestions.isEmpty()) {
                            int status = wifiManager.removeNetworkSuggestions(removeSuggestions);
                            String result = suggestionsResult(status);
                            Log.d(LOG_TAG, "removeNetworkSuggestions result :" + result);
                        }

                        // 新しいProfileの登録
                        if (!suggestionList.isEmpty()) {
                            // All collected suggestions go in one call; the status is only turned
                            // into text and logged, and a failure status is not acted on.
                            int status = wifiManager.addNetworkSuggestions(suggestionList);
                            String result = suggestionsResult(status);
                            Log.d(LOG_TAG, "addNetworkSuggestions result :" + result + " List" + suggestionList);
                        }
                    }

                    // 全てのネットワーク情報のロード処理が完了したらJSON形式でのSSID一覧をpreferenceに保存.
                    Gson gson = new Gson();
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("WI2_SSID_LIST", gson.toJson(ssidvoList));
                    editor.apply();

                    return true;
                }
            } finally {
                // Runs on every exit from the inner try, including exceptions, so below Android 10
                // the switch is always restored to its earlier state.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    wifiManager.setWifiEnabled(wifiOriginalEnabled);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "parseProfile Error", e);
            // On a missing file, a basic profile is requested. On success parseProfile runs again
            // with isSameProfile false, so that retry removes no suggestions. The retry takes the
            // same class lock as this call.
            ApiAccessorImpl.getInstance().callSubscribeProfileApi(new ProfileDto(ProfileDto.ProfileType.BASIC), new FileGetCallback() {
                @Override
                public void onSuccess() {
                    Log.d("Profile-download", "success");
                    ProfileParser.parseProfile(context, false);
                }

                @Override
                public void onFail(Exception ex) {
                    Log.d("Profile-download", "fail");
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "parseProfile Error", e);
        }
        // Every path returns true, including the caught errors and the download branch, so callers
        // cannot tell success from failure by the result.
        return true;
    }

    /**
     * Finds this app's suggestion for the connected SSID so the registration loop leaves it alone.
     * With FringeSettings on, any non-Passpoint match counts; otherwise it must have no BSSID and
     * initial autojoin on, which is the same case getRemoveSuggestions keeps. It returns null at
     * or below Android 10, on manufacturers flagged by DeviceUtil, or when no SSID is known.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static WifiNetworkSuggestion getNotRemoveSuggestion(WifiManager wifiManager) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return null;
        }
        if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
            return null;
        }
        String nowSSID = WifiUtil.getSSID();
        Log.d(LOG_TAG, "getNotRemoveSuggestion: " + nowSSID);
        if (nowSSID == null || nowSSID.isEmpty()) {
            return  null;
        }
        if (FringeSettings.useFringeSettings()) {
            // Passpoint suggestions are filtered out first, which also keeps getSsid().equals from
            // being reached for suggestions that have no plain SSID.
            return wifiManager.getNetworkSuggestions().stream()
                    .filter(suggestion -> suggestion.getPasspointConfig() == null)
                    .filter(suggestion -> suggestion.getSsid().equals(nowSSID))
                    .findFirst().orElse(null);
        } else {
            return wifiManager.getNetworkSuggestions().stream()
                    .filter(suggestion -> suggestion.getPasspointConfig() == null)
                    .filter(suggestion -> suggestion.getSsid().equals(nowSSID))
                    .filter(suggestion -> suggestion.getBssid() == null && suggestion.isInitialAutojoinEnabled())
                    .findFirst().orElse(null);
        }
    }

    /**
     * Builds the list of this app's suggestions to remove before re-adding. It is empty when
     * registration is skipped, on flagged manufacturers, or below Android 11. For example, when
     * connected to X with suggestions X (no BSSID, autojoin on) and Y, and FringeSettings off, the
     * result is [Y].
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static List<WifiNetworkSuggestion> getRemoveSuggestions(WifiManager wifiManager) {
        List<WifiNetworkSuggestion> removeList = new ArrayList<>();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        boolean isSkipRegister = pref.getBoolean("SETTING_REGISTER_SKIP", false);
        if (isSkipRegister) {
            // スキップする時はプロファイル登録もスキップだからremove処理もしない
            return removeList;
        }
        if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
            return removeList;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return removeList;
        }
        for (WifiNetworkSuggestion suggestion : wifiManager.getNetworkSuggestions()) {
            String ssid = suggestion.getSsid();
            // Suggestions without an SSID, such as Passpoint ones, are never put in the removal
            // list.
            if (ssid == null) {
                // 不可視はnull
                continue;
            }
            // WifiUtil.getSSID is called again for each suggestion, so the comparison uses the
            // connection at that moment.
            if (ssid.equals(WifiUtil.getSSID())) {
                // 接続中のときは削除して切断するのをできるだけ避ける(本来は不可視=nullだけ削除/可視だったら削除&切断・でも不可視と可視を判別する方法がない)
                if (FringeSettings.useFringeSettings()) {
                    Log.d(LOG_TAG, "接続中のサジェストは削除しない");
                    continue;
                }
                // With FringeSettings off, a connected suggestion is still removed if it is bound
                // to a BSSID or has autojoin off; only the unbound autojoin form is kept.
                if (suggestion.getBssid() != null) {
                    // BSSIDありのサジェストは接続中でも削除する
                    Log.d(LOG_TAG, "BSSIDありのサジェストは接続中でも削除する");
                    removeList.add(suggestion);
                } else if (!suggestion.isInitialAutojoinEnabled()) {
                    // 自動接続OFFのサジェストは接続中でも削除する
                    Log.d(LOG_TAG, "自動接続OFFのサジェストは接続中でも削除する");
                    removeList.add(suggestion);
                } else {
                    Log.d(LOG_TAG, "フリンジOFF: 接続中のサジェストは削除しない");
                }
            } else {
                // 接続していないサジェストは消す
                // 正確には一度リストに入るけど、addした時に再登録される
                removeList.add(suggestion);
            }
        }
        return removeList;
    }

    /**
     * 登録済みのWifiConfigurationを取得
     */
    private static WifiConfiguration getExitsWifiConfig(Context context, String networkSSID) {
        if (context == null || StringUtil.isBlank(networkSSID)) {
            return null;
        }
        // Saved configurations hold named SSIDs wrapped in double quotes, so the name is quoted
        // before comparing; a blank name or null context returns null without querying
        // WifiManager.
        String targetSSID = "\"" + networkSSID + "\"";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> netWorks = wifiManager.getConfiguredNetworks();
        if (null != netWorks) {
            for (WifiConfiguration conf : netWorks) {
                if (targetSSID.equals(conf.SSID)) {
                    return conf;
                }
            }
        }
        return null;
    }

    /**
     * Wifi Config 取得
     */
    private static List<WifiConfiguration> getExitsWifiConfigList(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // May return null; parseProfile checks for null before iterating.
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * suggestionのstatusからstring取得
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static String suggestionsResult(int status) {
        // A status not listed below leaves the empty string, so the log line shows no result name.
        String result = "";
        switch (status) {
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL:
                result = "STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL";
                break;
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE:
                result = "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE";
                break;
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID:
                result = "STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID";
                break;
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS:
                result = "STATUS_NETWORK_SUGGESTIONS_SUCCESS";
                break;
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP:
                result = "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP";
                break;
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED:
                result = "STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED";
                break;
        }
        return result;
    }
}
