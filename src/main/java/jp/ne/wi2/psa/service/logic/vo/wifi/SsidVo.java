package jp.ne.wi2.psa.service.logic.vo.wifi;

import java.util.ArrayList;

/**
 * WiFi接続PROFILEから取得した1ネットワーク分の情報.
 * <p>
 * ProfileParser fills it from the plist (a plain SSID entry, or a Hotspot 2.0 / Passpoint entry
 * when isHotspot is true) and stores the whole list with Gson under WI2_SSID_LIST, so the field
 * names are the stored keys.
 */
public class SsidVo {

    //SSID (SSID_STR). Empty for a Passpoint entry, which has none: readers compare it as is.
    public String ssidStr = "";
    //パスワード (Password)
    public String password;
    //暗号化方式 "WPA" / "WEP" / "OPEN" / "None" (EncryptionType)
    public String encryptionType;
    //Hotspot(Passpoint)か
    public boolean isHotspot;
    //表示名 (PayloadDisplayName)
    public String payloadDisplayName;

    // ---- Passpoint ----
    //プロバイダ名 (FriendlyName)
    public String friendlyName;
    //ドメイン (DomainName)
    public String domain;
    //NAIレルム (NAIRealmNames の先頭)
    public String realmName;
    //Roaming Consortium OI (RoamingConsortiumOIs_android)
    public ArrayList<Long> roamingConsortiumOis = new ArrayList<>();
    //EAP種別 (AcceptEAPTypes の先頭, 例 "21")
    public String eapType;
    //内部認証方式 (InnerMethod, 例 "MS-CHAP-V2")
    public String eapInnerMethod;
    //外部ID (OuterIdentity)
    public String eapOuterIdentity;
    //信頼するサーバ名 (TLSTrustedServerNames の先頭)
    public ArrayList<String> eapTLSTrustedServerNames = new ArrayList<>();
}
