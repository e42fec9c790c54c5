// Stand-in for the app's backend (not served): builds the Wi-Fi configuration profile that
// account/profile answers, an XML property list in the shape ProfileParser reads (a root
// dictionary whose "PayloadContent" array holds SSID, EAP and Passpoint dictionaries).
package jp.ne.wi2.stub.api;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ApiStubProfile {

    /** EAP realm of the accounts' Wi-Fi credentials ("user_id@realm"). */
    static final String REALM = "psa.example";

    private ApiStubProfile() {
    }

    /** One SSID of the profile: name, encryption ("None", "WPA") and whether it uses EAP. */
    static final class Ssid {
        final String name;
        final String encryption;
        final boolean eap;

        Ssid(String name, String encryption, boolean eap) {
            this.name = name;
            this.encryption = encryption;
            this.eap = eap;
        }
    }

    /**
     * The SSIDs an account gets. Every member gets the free SSIDs; trial, paid and business
     * members also get the premium and EAP SSIDs. Accounts waiting for billing (status 5) and
     * devices without an account get only the free SSID.
     */
    static List<Ssid> ssids(ApiStubStore.Account account, String type) {
        List<Ssid> list = new ArrayList<>();
        list.add(new Ssid("Wi2_free", "None", false));
        if (account == null || !member(account)) {
            return list;
        }
        list.add(new Ssid("00000JAPAN", "None", false));
        boolean premium = ApiStubStore.PAID_MEMBER.equals(account.status)
                || ApiStubStore.FREE_TRIAL.equals(account.status)
                || account.serviceId != ApiStubStore.SERVICE_WI2;
        if (premium) {
            list.add(new Ssid("Wi2", "None", false));
            list.add(new Ssid("Wi2premium", "None", false));
            list.add(new Ssid("Wi2_club", "WPA", false));
            list.add(new Ssid("Wi2premium_club", "WPA", false));
            list.add(new Ssid("0000Wi2", "WPA", true));
        }
        list.add(new Ssid("Wi2eap", "WPA", true));
        return list;
    }

    static boolean member(ApiStubStore.Account account) {
        return ApiStubStore.FREE_TRIAL.equals(account.status)
                || ApiStubStore.FREE_PLAN.equals(account.status)
                || ApiStubStore.PAID_MEMBER.equals(account.status);
    }

    /** Pre-shared key of a WPA SSID; the same for every member, as a venue's key would be. */
    static String psk(String ssid) {
        return String.format(Locale.US, "psk%08x", (ssid + "/psk").hashCode());
    }

    static String userName(ApiStubStore.Account account) {
        return account.userId + "@" + REALM;
    }

    /**
     * The profile XML. type is the account/profile "type" query ("", "gigazoextended",
     * "econnect", "econnectextended"); the extended types add a Passpoint (Hotspot 2.0) entry.
     */
    static String build(ApiStubStore.Account account, String type) {
        String t = type == null ? "" : type;
        NSArray content;
        List<NSDictionary> entries = new ArrayList<>();
        boolean econnect = t.startsWith("econnect");
        for (Ssid s : ssids(account, t)) {
            NSDictionary d = payload("com.apple.wifi.managed", (econnect ? "eConnect " : "") + s.name);
            d.put("SSID_STR", s.name);
            d.put("EncryptionType", s.encryption);
            d.put("IsHotspot", false);
            d.put("AutoJoin", true);
            d.put("HIDDEN_NETWORK", false);
            if (s.eap) {
                d.put("EAPClientConfiguration", eap(account));
            } else if ("WPA".equals(s.encryption)) {
                d.put("Password", psk(s.name));
            }
            entries.add(d);
        }
        if (account != null && member(account) && t.endsWith("extended")) {
            NSDictionary hs = payload("com.apple.wifi.managed", "PSA Passpoint");
            hs.put("FriendlyName", econnect ? "eConnect Passpoint" : "PSA Passpoint");
            hs.put("DomainName", REALM);
            hs.put("NAIRealmNames", new NSArray(new com.dd.plist.NSString(REALM)));
            hs.put("RoamingConsortiumOIs_android", new NSArray(new com.dd.plist.NSString("386931719168")));
            hs.put("_UsingHotspot20", true);
            hs.put("EncryptionType", "WPA");
            NSDictionary eap = eap(account);
            eap.put("InnerMethod", "MS-CHAP-V2");
            eap.put("TLSTrustedServerNames", new NSArray(new com.dd.plist.NSString("radius." + REALM)));
            hs.put("EAPClientConfiguration", eap);
            entries.add(hs);
        }
        content = new NSArray(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            content.setValue(i, entries.get(i));
        }
        NSDictionary root = new NSDictionary();
        root.put("PayloadType", "Configuration");
        root.put("PayloadVersion", 1);
        root.put("PayloadIdentifier", "example.psa.profile");
        root.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase(Locale.US));
        root.put("PayloadDisplayName", "PSA Wi-Fi");
        root.put("PayloadContent", content);
        return root.toXMLPropertyList();
    }

    private static NSDictionary payload(String payloadType, String displayName) {
        NSDictionary d = new NSDictionary();
        d.put("PayloadType", payloadType);
        d.put("PayloadVersion", 1);
        d.put("PayloadIdentifier", "example.psa.wifi." + displayName.replace(' ', '_'));
        d.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase(Locale.US));
        d.put("PayloadDisplayName", displayName);
        return d;
    }

    private static NSDictionary eap(ApiStubStore.Account account) {
        NSDictionary eap = new NSDictionary();
        eap.put("AcceptEAPTypes", new NSArray(new com.dd.plist.NSNumber(21)));
        eap.put("TTLSInnerAuthentication", "MSCHAPv2");
        eap.put("UserName", userName(account));
        eap.put("UserPassword", account.eapPassword);
        eap.put("OuterIdentity", "anonymous@" + REALM);
        return eap;
    }
}
