/*
 * Builds a Wi-Fi profile as nested plist dictionaries and writes it as XML to
 * files/wifi_config.profile, replacing any earlier file. ssid() makes the plain network entries,
 * and write() adds the EAP client, Passpoint and certificate payloads. It places all seven in the
 * root PayloadContent array, in a fixed order. The public constants let tests compare what the app
 * installs with what the file carries.
 */
package jp.ne.wi2.psa;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A member's Wi-Fi profile as account/profile serves it (an XML property list), written where the
 * app's download leaves it (files/wifi_config.profile): open, WPA, WEP and EAP SSIDs, a Passpoint
 * entry and a CA certificate payload.
 */
public final class WifiTestProfile {

    public static final String EAP_USER = "psa0000042@psa.example";
    public static final String EAP_PASSWORD = "eap-secret";
    public static final String OUTER_IDENTITY = "anonymous@psa.example";
    public static final String CLUB_PSK = "club-psk-1";
    /**
     * Kept as raw bytes and written as an NSData value, so the XML holds them in a data element
     * rather than as a string.
     */
    public static final byte[] CERT = "stand-in CA certificate".getBytes(StandardCharsets.UTF_8);

    private WifiTestProfile() {
    }

    public static void write(Context context) throws IOException {
        // ssid() already set the display name to the SSID; this put replaces it, so this entry is
        // the only one whose display name differs from its SSID.
        NSDictionary wpa = ssid("Wi2_club", "WPA", CLUB_PSK);
        wpa.put("PayloadDisplayName", "Wi2 Club");
        // Passing null leaves the EAP entry without a Password key; its credentials live only in
        // the nested EAPClientConfiguration.
        NSDictionary eap = ssid("Wi2eap", "WPA", null);
        NSDictionary eapConfig = new NSDictionary();
        eapConfig.put("AcceptEAPTypes", new NSArray(new NSNumber(21)));
        eapConfig.put("UserName", EAP_USER);
        eapConfig.put("UserPassword", EAP_PASSWORD);
        eapConfig.put("OuterIdentity", OUTER_IDENTITY);
        eap.put("EAPClientConfiguration", eapConfig);

        // Built by hand rather than with ssid(): it has no SSID_STR, and it carries
        // _UsingHotspot20 true where the plain entries have IsHotspot false.
        NSDictionary hotspot = new NSDictionary();
        hotspot.put("PayloadType", "com.apple.wifi.managed");
        hotspot.put("FriendlyName", "PSA Passpoint");
        hotspot.put("DomainName", "psa.example");
        hotspot.put("NAIRealmNames", new NSArray(new NSString("psa.example")));
        hotspot.put("RoamingConsortiumOIs_android", new NSArray(new NSString("386931719168")));
        hotspot.put("_UsingHotspot20", true);
        hotspot.put("EncryptionType", "WPA");
        NSDictionary hotspotEap = new NSDictionary();
        hotspotEap.put("AcceptEAPTypes", new NSArray(new NSNumber(21)));
        hotspotEap.put("InnerMethod", "MS-CHAP-V2");
        hotspotEap.put("TLSTrustedServerNames", new NSArray(new NSString("radius.psa.example")));
        hotspot.put("EAPClientConfiguration", hotspotEap);

        NSDictionary cert = new NSDictionary();
        cert.put("PayloadType", "com.apple.security.root");
        cert.put("PayloadCertificateFileName", "ca.cer");
        cert.put("PayloadContent", new NSData(CERT));

        NSDictionary root = new NSDictionary();
        root.put("PayloadType", "Configuration");
        // Order is two open networks, WPA, WEP, EAP, Passpoint, then the certificate.
        root.put("PayloadContent", new NSArray(ssid("Wi2", "None", null), ssid("Wi2premium", "None", null),
                wpa, ssid("Wi2_wep", "WEP", "abcde"), eap, hotspot, cert));
        File file = new File(context.getFilesDir(), "wifi_config.profile");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(root.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The Password key is added only when a password is given, so open and EAP entries carry none.
     */
    private static NSDictionary ssid(String name, String encryption, String password) {
        NSDictionary d = new NSDictionary();
        d.put("PayloadType", "com.apple.wifi.managed");
        d.put("PayloadDisplayName", name);
        d.put("SSID_STR", name);
        d.put("EncryptionType", encryption);
        d.put("IsHotspot", false);
        if (password != null) {
            d.put("Password", password);
        }
        return d;
    }
}
