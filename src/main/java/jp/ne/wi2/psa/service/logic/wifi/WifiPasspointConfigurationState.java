/*
 * Turns one SsidVo's Passpoint fields, plus the username and password stored in default
 * SharedPreferences, into a PasspointConfiguration and wraps it in a WifiNetworkSuggestion. The
 * constructor captures all values once, and the create methods then build the user credential, the
 * Credential and the HomeSp from those fields. If the stored username or password is null or
 * empty, createUserCredential returns null, and that null passes through
 * createPasspointConfiguration and createPasspointNetworkSuggestion to the caller.
 * createPasspointConfigurationAndroid10 builds the same configuration but sets a single CA
 * certificate instead of a client certificate chain.
 */
package jp.ne.wi2.psa.service.logic.wifi;

import android.content.SharedPreferences;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.ArrayList;
import java.util.stream.Collectors;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.CertUtil;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;

public class WifiPasspointConfigurationState {

    public static final int PRIORITY_PASSPOINT = 250;

    private static final String LOG_TAG = WifiPasspointConfigurationState.class.getSimpleName();

    /**
     * Preferences are read only here, so a state built before the credentials are saved keeps the
     * empty values and yields no suggestion.
     */
    public WifiPasspointConfigurationState(SsidVo ssidInfoDto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        password = prefs.getString("WIFI_PASSWORD", "");
        userName = prefs.getString("WIFI_USERNAME", "");
        friendlyName = ssidInfoDto.friendlyName;
        realmName = ssidInfoDto.realmName;
        roamingConsortiumOis = ssidInfoDto.roamingConsortiumOis;
        eapType = ssidInfoDto.eapType;
        eapInnerMethod = ssidInfoDto.eapInnerMethod;
        eapTLSTrustedServerNames = ssidInfoDto.eapTLSTrustedServerNames;
        // Joins the trusted server names with ";" plus a trailing ";" so the VO domain can be
        // appended; for example, names ["server.provider.example"] with domain "roaming.example"
        // give the FQDN "server.provider.example;roaming.example".
        String eapName = eapTLSTrustedServerNames.stream().collect(Collectors.joining(";", "",";"));
        domain = eapName+ssidInfoDto.domain;
    }
    
    public final String password;
    public final String userName;
    final public String friendlyName;
    final public String realmName;
    final private ArrayList<Long> roamingConsortiumOis;
    final private String eapType;
    final private String eapInnerMethod;
    final private String domain;
    final private ArrayList<String> eapTLSTrustedServerNames;


    /**
     * Passpoint形式のパスをもち、優先度が設定されたWifiNetworkSuggestionを作成する
     */
    public WifiNetworkSuggestion createPasspointNetworkSuggestion() {
        return createPasspointNetworkSuggestion(PRIORITY_PASSPOINT);
    }

    /**
     * Passpoint形式のパスをもち、優先度が設定されたWifiNetworkSuggestionを作成する
     *
     * @param priority 未設定の場合には-1で渡す
     */
    public WifiNetworkSuggestion createPasspointNetworkSuggestion(int priority) {
        PasspointConfiguration passpointConfiguration = createPasspointConfiguration();

        // With no credentials there is no configuration, so this returns null instead of building
        // an incomplete suggestion.
        if(passpointConfiguration == null) return null;

        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setIsAppInteractionRequired(true)
                .setIsUserInteractionRequired(false)
                .setPasspointConfig(passpointConfiguration);

        // As in the SSID builders, -1 or 0 skips setPriority; the no-argument overload passes 250.
        if (priority > 0) {
            builder.setPriority(priority); // the higher the value, the higher the priority of connection
        }
        WifiNetworkSuggestion wifiNetworkSuggestion = builder.build();
        return wifiNetworkSuggestion;
    }

    /**
     * Android11からcertificateが必要
     */
    public PasspointConfiguration createPasspointConfiguration() {
        Credential.UserCredential userCredential = createUserCredential();
        if(userCredential == null) return null;

        Credential credential = new Credential();
        credential.setRealm(realmName);
        credential.setUserCredential(userCredential);
        // Only the username/password credential is used: the certificate credential, CA
        // certificate and private key stay null, and the CertUtil certificates go in as the client
        // certificate chain.
        credential.setCertCredential(null);
        credential.setCaCertificate(null);
        credential.setClientCertificateChain(CertUtil.getGlobalSignCertificates());
        credential.setClientPrivateKey(null);

        PasspointConfiguration config = new PasspointConfiguration();
        config.setCredential(credential);
        config.setHomeSp(createHomeSp());
        Log.d(LOG_TAG,"passpoint config settings");

        return config;
    }

    public PasspointConfiguration createPasspointConfigurationAndroid10() {
        Credential.UserCredential userCredential = createUserCredential();
        if(userCredential == null) return null;

        Credential credential = new Credential();
        credential.setRealm(realmName);
        credential.setUserCredential(userCredential);
        credential.setCertCredential(null);
        credential.setCaCertificate(CertUtil.getGlobalSignCertificate());
        credential.setClientPrivateKey(null);

        PasspointConfiguration config = new PasspointConfiguration();
        config.setCredential(credential);
        config.setHomeSp(createHomeSp());

        return config;
    }

    private final Credential.UserCredential createUserCredential() {
        // Either value missing returns null before anything is built.
        if (userName == null || userName.isEmpty()) {
            return null;
        } else if (password == null || password.isEmpty()) {
            return null;
        }

        Credential.UserCredential uc = new Credential.UserCredential();
        // An empty eapType leaves the EAP type unset. "21" sets 21, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if(!eapType.isEmpty()){
            uc.setEapType(Integer.parseInt(eapType));
        }
        uc.setNonEapInnerMethod(eapInnerMethod);

        // The password is Base64-encoded, using the platform default charset from getBytes, before
        // it is handed to the credential.
        uc.setPassword(android.util.Base64.encodeToString(password.getBytes(),android.util.Base64.DEFAULT));
        uc.setUsername(userName);
        return uc;
    }

    private final HomeSp createHomeSp() {
        // Copies the boxed list into the primitive long array that HomeSp expects; an empty list
        // gives an empty array.
        long[] ois = new long[roamingConsortiumOis.size()];

        for(int i = 0; i < roamingConsortiumOis.size(); i++) {
            ois[i] = roamingConsortiumOis.get(i);
        }

        HomeSp homeSp = new HomeSp();
        homeSp.setFqdn(domain);
        homeSp.setFriendlyName(friendlyName);
        homeSp.setRoamingConsortiumOis(ois);
        return homeSp;
    }

    /**
     * Constant values whose names match the SsidVo fields read by the constructor, with one
     * roaming consortium OI and one trusted server name.
     */
    public static class PasspointData {
        public static final String ssid = "";
        public static final String friendlyName = "GIGAZO OpenRoaming";
        public static final Long roamingConsortiumOi01 = 386609577984L;
        public static final String realmName = "realm.roaming.example";

        public static final String eapType = "21";
        public static final String eapInnerMethod ="MS-CHAP-V2";
        public static final String domain ="roaming.example";
        public static final String eapTLSTrustedServerName01 ="server.provider.example";
    }
}
