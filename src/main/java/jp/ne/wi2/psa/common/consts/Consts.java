/*
 * Gathers the app's shared constant values in one interface, grouped by topic into nested final
 * classes: stored-preference keys, HTTP status texts, in-app link paths, plan, menu, service and
 * payment codes, network names, date patterns and request codes. Nothing here holds state or runs.
 * Other code compares incoming values against these constants or uses them as keys. Interface
 * fields are implicitly public static final and member classes implicitly public static, so
 * everything is reached as Consts.Group.NAME without an instance. Every value except ServiceId's
 * boxed Integers is a compile-time constant that Java copies into the classes using it, so after a
 * value changes those classes must be recompiled as well. In ApiStatus several names share one
 * status text: three names each hold "403" and four hold "204", so a response code alone cannot
 * tell those meanings apart, and two such names cannot both be case labels in one switch.
 */
package jp.ne.wi2.psa.common.consts;

/**
 * Implementing this interface brings only the top-level field into scope unqualified. The nested
 * classes are reached through their own names, so two groups can reuse a simple name with
 * different text, such as USER_ID or DEVICE_ID. Import the group rather than the field when two
 * groups share a name.
 */
public interface Consts {

    /**
     * Same text as Login.Type.EMAIL, so a value that matches one matches the other.
     */
    String EMAIL = "email";

    /**
     * Compared as exact text: with String.equals a value in different letter case does not match,
     * so any case folding is up to the caller.
     */
    final class ManufacturerName {
        public static final String OPPO = "OPPO";
    }

    /**
     * These are key names, and the Javadoc numbering is what goes under each key. The numbers
     * listed for PLAN_TYPE, 0 to 5, are the numbers PlanType uses for FREE through EDION. The
     * numbers listed for SERVICE_ID, 0 to 4, are those of ServiceId's first five constants, so the
     * codes line up number for number.
     */
    final class FirebaseCustomKey {

        /**
         * 添付の付帯サービスを見分けるためのプラン種別
         * 1：スタンダードプラン
         * 2：ロングタームプラン
         * 3：ファミリー保険加入者
         * 4：ドコモ・シングルプラン
         * 5：ドコモ・EDIONプラン
         * 0：無料ユーザ
         */
        public final static String PLAN_TYPE = "PlanType";

        /**
         * 添付の発生箇所を切り分けるためのサービスID
         * 0：GIGAZO
         * 1：J:COM
         * 2：BIC-SIM
         * 3：コニカミノルタ
         * 4：UQモバイル
         */
        public final static String SERVICE_ID = "ServiceID";

        /**
         * ユーザID.
         */
        public final static String USER_ID = "UserID";

        /**
         * 端末ID.
         */
        public final static String DEVICE_ID = "DeviceID";
    }

    /**
     * ERROR is a third value beside NG. Code that tests only for OK treats both NG and ERROR as
     * not OK, while a test for NG alone lets ERROR through. OK and NG have the same text as in
     * AuthenticateResult, so the string alone does not say which check produced it.
     */
    final class InternetReachableStatus {
        public static final String OK = "OK";
        public static final String NG = "NG";
        public static final String ERROR = "ERROR";
    }

    /**
     * AUTHENTICATED is a non-ASCII word rather than a short code like OK and NG. It matches only
     * the identical characters, so it has to pass through any encoding step unchanged wherever it
     * is compared.
     */
    final class AuthenticateResult {
        public static final String OK = "OK";
        public static final String NG = "NG";
        /**
         * 認証済
         */
        public static final String AUTHENTICATED = "認証済";
    }

    /**
     * PAY spells out the same text that InternalURL.SCHEME, "://" and InternalURL.NEW_REGIST_PAY
     * join to. Because it is written as a literal, a change to SCHEME does not reach it.
     */
    final class ImmediateBilling {
        public static final String PAY = "jp.ne.wi2.gigazo://new-regist-pay";
        public static final String FREE = "jp.ne.wi2.gigazo://new-regist-free";
    }


    /**
     * Lowercase words. NONE is an explicit value, distinct from a null or empty field, and equals
     * comparisons on these are case-sensitive.
     */
    final class GenderType {
        public static final String NONE = "none";
        public static final String MALE = "male";
        public static final String FEMALE = "female";
    }

    /**
     * Each flag has a text form and a number form with the same digit: "1" with 1 and "0" with 0.
     * Use the form that matches how the value is held, and keep each pair in step if one changes.
     * Integer.parseInt(ON_STRING) yields ON_INT.
     */
    final class Flag {
        public static final String ON_STRING = "1";
        public static final String OFF_STRING = "0";

        public static final int ON_INT = 1;
        public static final int OFF_INT = 0;
    }

    /**
     * Real codes lie between 2 and 20, and ERROR is 9999, far above them, so a test for values at
     * most 20 never admits ERROR. A new type must not reuse a number already taken here.
     */
    final class BannerType {
        public static final int CTC_COMMUFA = 15;
        public static final int DEFAULT = 2;
        public static final int FAMILY_INSURANCE = 5;
        public static final int KONICA_MINOLTA = 7;
        public static final int SINGLE = 6;
        public static final int EDION = 8;

        public static final int SMART_PHONE_JCOM = 11;
        public static final int SMART_PHONE_BICSIM = 12;
        public static final int STANDARD_JCOM = 13;
        public static final int STANDARD_BICSIM = 14;
        public static final int ECONNECT = 17;
        public static final int GAKUNIN = 20;

        public static final int ERROR = 9999;
    }

    /**
     * USER_ID has the text "user_id", the same as Login.Type.USER_ID. FirebaseCustomKey.USER_ID is
     * "UserID", so same-named constants across groups are not interchangeable.
     */
    final class AppsFlyerItem {
        public static final String REGIST_TYPE = "regist_type";
        public static final String USER_ID = "user_id";
    }

    /**
     * All three event names start with af_ and use lowercase words joined by underscores. Renaming
     * one changes the label under which that event is recorded from then on.
     */
    final class AppsFlyerEvent {
        public static final String AF_FIRSTBOOT = "af_firstboot";
        public static final String AF_BOOT = "af_boot";
        public static final String AF_COMPLETE_UNREGISTER = "af_complete_unregister";
    }

    /**
     * メッセージ情報のID
     * 
     * 0:無料トライアルから初期プランへの自動変更を通知。<br>
     * 1:定額サービス未加入ユーザが定額サービスから初期プランへ自動変更されたことを通知。<br>
     * 2:定額サービス加入ユーザが定額サービスから初期プランへ自動変更されたことを通知。<br>
     * 3:GIGAZOへの会員登録完了時に渡す。<br>
     * 4:GIGAZOのTMS機能が有効化されたことを通知。<br>
     * 6:無料トライアルの残り期間が7日となったことを通知。<br>
     * 7:無料トライアルの残り期間が3日となったことを通知。<br>
     * 8:無料トライアル最終日の通知。<br>
     * -1:メッセージなし
     */
    final class MessageId {
        /**
         * IDs are strings, not ints, so an ID held as a number must be turned into text (6 into
         * "6") before an equals comparison. NOT_MSG's "-1" means there is no message, so test for
         * it before treating an ID as a real message.
         */
        public final static String MSG_FROM_TRIAL_TO_BASIC = "0";
        public final static String MSG_FROM_SUBSCRIPTION_TO_BASIC = "1";
        public final static String MSG_TO_BASIC = "2";
        public final static String MSG_REGISTER = "3";
        public final static String MSG_TMS_ON = "4";
        public final static String FREETRIAL_REMAINING_7 = "6";
        public final static String FREETRIAL_REMAINING_3 = "7";
        public final static String FREETRIAL_LAST_DATE = "8";
        public final static String NOT_MSG = "-1";
    }

    /**
     * Holds bare path names and, for some of them, a full link built as SCHEME + "://" + path.
     * Only the SCHEME_ constants carry the scheme, so code comparing a whole incoming link must
     * use those, while code that already has the part after "://" compares the bare names.
     */
    final class InternalURL {
        /**
         * Every SCHEME_ constant starts with this text, so changing it changes all of them at
         * compile time. The literal links in ImmediateBilling do not follow it.
         */
        public static final String SCHEME = "jp.ne.wi2.gigazo";
        // ECONNECT認証のコールバック.
        public static final String ECONNECT_LOGIN = "econnect-login";

        // au ID認証のコールバック.
        public final static String AU_ID_LOGIN = "au-id-login";

        // 学認認証のコールバック.
        public final static String GAKUNIN_LOGIN = "gakunin-login";

        // TOP
        public static final String HOME = "home";
        // マイメニュー
        public static final String MENU = "menu";
        // プロファイルのインストール
        public static final String PROFILE_INSTALL = "profile-install";
        // 有料サービスへの登録
        public static final String REGIST_PAIED_SERVICE = "regist-paid-service";
        // 新規登録（有料）
        public static final String NEW_REGIST_PAY = "new-regist-pay";
        // ユーザー情報変更
        public static final String CHANGE_USER_INFO = "changeuserinfo";
        // エリア
        public static final String AREA = "area";
        // フリンジ設定
        public static final String FRINGE_SETTINGS = "fringe-settings";
        // Wi-Fiエリアオプション
        public static final String WIFI_AREA_OPTION = "wifi-area-option";
        // Wi-Fiエリアオプション（URLスキーマ）
        public static final String SCHEME_WIFI_AREA_OPTION = SCHEME + "://" + WIFI_AREA_OPTION;
        // 利用規約
        public static final String TERMS_WI_CERT = "terms-wi-cert";

        /**
         * Each of these is a constant expression, so it is itself a compile-time constant and can
         * be used as a case label. For example, SCHEME_HOME is SCHEME, then "://", then "home"
         * from HOME, with no other separator.
         */
        public static final String SCHEME_REGIST_PAIED_SERVICE = SCHEME + "://" + REGIST_PAIED_SERVICE;
        public static final String SCHEME_HOME = SCHEME + "://" + HOME;
        public static final String SCHEME_AU_ID_LOGIN = SCHEME + "://" + AU_ID_LOGIN;
        public static final String SCHEME_AREA = SCHEME + "://" + AREA;
        public static final String SCHEME_ECONNECT_LOGIN = SCHEME + "://" + ECONNECT_LOGIN;
        public static final String SCHEME_MENU = SCHEME + "://" + MENU;

        /**
         * PURCHASE_TICKET also gets a full scheme link, built the same way as the links above.
         * USE_TICKET stays a bare path.
         */
        public final static String PURCHASE_TICKET = "purchase-ticket";
        public final static String SCHEME_PURCHASE_TICKET = SCHEME + "://" + PURCHASE_TICKET;
        public final static String USE_TICKET = "use-ticket";
    }

    /**
     * Menu IDs as ints. Each JCOM_ value equals the matching GIGAZO_ value plus 10: free trial 1
     * and 11, basic 2 and 12, paid 3 and 13. The pre-registration states are the negative values
     * -1 and -2. NONE is 0, the value an int field holds when never assigned, so such a field
     * reads as no enrollment.
     */
    final class MenuId{
        /**
         * 加入状態なし
         */
        public static final int NONE = 0;
        /**
         * GIGAZO無料トライアル加入
         */
        public static final int GIGAZO_FREE_TRIAL = 1;
        /**
         * GIGAZO基本会員加入
         */
        public static final int GIGAZO_BASIC_MEMBER = 2;
        /**
         * GIGAZO有料会員加入
         */
        public static final int GIGAZO_PAID_MEMBER = 3;
        /**
         * 本会員登録前
         */
        public static final int GIGAZO_TEMP_REGIST = -1;

        /**
         * J:COM無料トライアル加入
         */
        public static final int JCOM_FREE_TRIAL = 11;
        /**
         * J:COM有料会員加入
         */
        public static final int JCOM_PAID_MEMBER = 13;

        /**
         * J:COM本会員登録前
         */
        public static final int JCOM_TEMP_REGIST = -2;
        /**
         * J:COM基本会員加入
         */
        public static final int JCOM_BASIC_MEMBER = 12;
    }

    /**
     * Domain names compared as exact text, including the colon inside J_COM's value.
     */
    final class ServiceDomain {
        /**
         * GIGAZO
         */
        public static final String GIGAZO = "GIGAZO";
        /**
         * J:COM
         */
        public static final String J_COM = "J:COM";
    }

    /**
     * Action codes "1" to "5" held as strings. An action type held as a number has to be turned
     * into text before comparing, and any code outside this set matches none of them.
     */
    final class ActionType {
        /**
         * 1：お知らせ情報の表示
         */
        public static final String SHOW_NOTICE_INFO = "1";
        /**
         * 2：アプリ外のURLを表示
         */
        public static final String SHOW_OUTSIDE = "2";
        /**
         * 3：アプリ内のURLを表示
         */
        public static final String SHOW_INSIDE = "3";
        /**
         * 4：セッション付きアプリ外URLを表示
         */
        public static final String SHOW_SESSION_OUTSIDE = "4";
        /**
         * 5：URLスキーマからの遷移
         */
        public static final String SHOW_URL_LINK = "5";
    }

    /**
     * Bare path segments, lowercase and without slashes, so whoever builds a request supplies the
     * base and separators. CARD_SET_TLEMENT's value is the single word "cardsettlement", despite
     * the split in the constant name.
     */
    final class ApiSessionUrl {
        /**
         * 利用規約サインアップ画面
         * API URL path
         */
        public static final String TERMSOF_SIGNUP = "termsofsignup";
        /**
         * 定額サービス加入時同意画面
         * API URL path
         */
        public static final String TERMSOF_TOLL = "termsoftoll";

        /**
         * 利用規約の同意画面 (Wi-Cert)
         * API URL path
         */
        public static final String TERMSOF_WICERT = "termsofwicert";

        /**
         * 端末登録画面
         * API URL path
         */
        public static final String MAC_MANAGEMENT = "macmanagement";

        /**
         * カード情報変更画面
         * API URL path
         */
        public static final String CARD_UPDATE = "cardupdate";

        /**
         * カード決済
         * API URL path
         */
        public static final String CARD_SET_TLEMENT = "cardsettlement";

        /**
         * カードチケット
         * API URL path
         */
        public static final String CARD_TICKET = "cardticket";

        /**
         * 購入履歴画面
         * API URL path
         */
        public static final String PURCHASE_HISTORY = "purchasehistory";

        /**
         * SSID一覧画面
         * API URL path
         */
        public static final String SSID_LIST = "ssidlist";

        /**
         * STA入力
         * API URL path
         */
        public static final String STAINPUT = "stainput";
    }

    /**
     * CONSUMED is -1, STORE_PURCHASED 1 and API_SENDED 2. No state is 0, so an int field never
     * assigned, which holds 0, matches none of them.
     */
    final class IabItemStatus {
        // 消費済み
        public final static int CONSUMED = -1;
        // ストア購入済み
        public final static int STORE_PURCHASED = 1;
        // API送信済み
        public final static int API_SENDED = 2;
    }

    /**
     * These are Java date-format patterns: yyyy is the year, MM the month, dd the day, HH the hour
     * from 0 to 23, mm the minutes and ss the seconds. Swapping MM and mm formats minutes where
     * months should be, without any error.
     */
    final class TimeFormat {
        /**
         * The quoted 'T' is printed and expected literally between date and time. The result is a
         * four-digit year, month and day joined by hyphens, then T, then hours, minutes and
         * seconds joined by colons, with no zone.
         */
        public final static String YYYYMMDDTHHMMSS = "yyyy-MM-dd'T'HH:mm:ss";
        public final static String YYYYMMDDHHMMSS = "yyyy/MM/dd HH:mm:ss";
        public final static String YYYYMMDD = "yyyy/MM/dd";
        public final static String YYYYMM = "yyyy/MM";
        /**
         * The only pattern with milliseconds (SSS), and it puts a space between a hyphenated date
         * and the time. Text in the YYYYMMDDTHHMMSS form does not parse with it.
         */
        public final static String YYYYMMDDHHMMSSSSS = "yyyy-MM-dd HH:mm:ss.SSS";
    }

    /**
     * These codes, 11 and 12, do not overlap with Login.RequestCode (1, 64206, 9001) or
     * Permission.RequestCode.READ_CONTACTS (0), so one result handler can tell them all apart.
     * Keep any new code distinct from all six.
     */
    final class RequestCode {
        public static final int REQUEST_CODE_ADD_AREA = 11;
        public static final int REQUEST_CODE_OPEN_ROAMING = 12;
    }

    /**
     * 0 means nothing to do, 1 an expired access token to renew, and 2 a needed refresh-token
     * update. A test for any non-zero value treats both renewals as work to do.
     */
    final class CheckToken {

        /**
         * トークン更新無し
         */
        public static final int NO_UPDATE_REQUIRED = 0;
        /**
         * トークン期限切れ(トークン更新)
         */
        public static final int TOKEN_EXPIRED = 1;
        /**
         * トークン更新必要(リフレッシュトークン更新)
         */
        public static final int NEED_REFRESH_TOKEN_UPDATE = 2;
    }

    /**
     * Request kinds as ints 1 to 5 rather than verb strings. GET_FILE is a fifth kind beside the
     * four verbs, so code mapping these to verb names needs a case for it.
     */
    final class Method {
        public static final int GET = 1;
        public static final int POST = 2;
        public static final int PUT = 3;
        public static final int PATCH = 4;
        public static final int GET_FILE = 5;
    }

    /**
     * SSIDs are compared character for character. Several contain spaces (KYOTO Wi-Fi, KOBE Free
     * Wi-Fi, Beach WiFi, Tokoname City_app) or mixed case, and hyphens and underscores are not
     * interchangeable.
     */
    final class AccessPoint {
        public static final String SSID_Wi_cert = "Wi-Cert";
        public static final String SSID_00000JAPAN = "00000JAPAN";
        public static final String SSID_0000Wi2 = "0000Wi2";
        public static final String SSID_TOKYO_Free = "TOKYO_FREE_Wi-Fi";
        public static final String SSID_Itami_Free_WiFi = "Itami_Free_Wi-Fi";
        public static final String SSID_OKINAWA_01 = "OKINAWA_01";
        public static final String SSID_KYOTO_WiFi = "KYOTO Wi-Fi";
        public static final String SSID_Aichi_Free_WiFi = "Aichi_Free_Wi-Fi";
        public static final String SSID_au_Wi_Fi2 = "au_Wi-Fi2";
        public static final String SSID_Wi2_free = "Wi2_free";
        public static final String SSID_Wi2_club = "Wi2_club";
        public static final String SSID_Wi2 = "Wi2";
        public static final String SSID_Wi2_EAP = "Wi2eap";
        public static final String SSID_Wi2premium = "Wi2premium";
        public static final String SSID_Wi2premium_club = "Wi2premium_club";
        public static final String SSID_HIDA_CITY_FREE_WiFi = "HIDA_CITY_FREE_Wi-Fi";
        public static final String SSID_OGAKI_FREE_WiFi = "OGAKI_FREE_Wi-Fi";
        public static final String SSID_Ehime_Free_WiFi = "Ehime_Free_Wi-Fi";
        public static final String SSID_SENDAI_free_WiFi = "SENDAI_free_Wi-Fi";
        public static final String SSID_KOBE_Free_WiFi = "KOBE Free Wi-Fi";
        public static final String SSID_BeachWiFi = "Beach WiFi";
        public static final String SSID_Tokushima_City_WiFi = "Tokushima_City_Wi-Fi";
        public static final String SSID_GUJO_Free_WiFi = "GUJO_Free_Wi-Fi";
        public static final String SSID_Be_Okinawa_Free_WiFi = "Be.Okinawa_Free_Wi-Fi";
        public static final String SSID_HAKUBAVALLEY_Free_WiFi = "HAKUBAVALLEY-Free-Wi-Fi";
        public static final String SSID_ToyotaCity_Free_WiFi_app = "ToyotaCity_Free_Wi-Fi_app";
        public static final String SSID_Anjo_City_app = "Anjo-City_app";
        public static final String SSID_Tokoname_City_app = "Tokoname City_app";
        public static final String SSID_Toyoyama_Free_WiFi_app = "Toyoyama_Free_WiFi_app";
        public static final String SSID_MiyoshiCity_Free_WiFi_app = "MiyoshiCity_Free_Wi-Fi_app";
        public static final String SSID_bousai_otari = "bousai-otari";
        public static final String SSID_otari_kankou = "otari-kankou";
        public static final String SSID_tsugaike_free = "tsugaike-free";
        public static final String SSID_00_NAGOYA_Free_WiFi = "00_NAGOYA_Free_Wi-Fi";
        public static final String SSID_00_HAKODATE_FREE_WiFi = "00_HAKODATE_FREE_Wi-Fi";
        public static final String SSID_wifi_square = "wifi_square";
        public static final String SSID_wireless = "wireless";
        public static final String SSID_cityroam = "cityroam";
    }

    final class Wifi {

        /**
         * Includes its .profile extension, so it is used as the complete file name.
         */
        public static final String PROFILE_NAME = "wifi_config.profile";

        /**
         * Labels in mixed case, "None" but "OPEN", and NONE and OPEN are different values. With
         * case-sensitive equals, "NONE" or "Open" would match neither.
         */
        public static final class AuthType {
            public static final String NONE = "None";
            public static final String WEP = "WEP";
            public static final String WPA = "WPA";
            public static final String OPEN = "OPEN";
        }
    }

    /**
     * 0 selects the basic profile and 1 the extended one. An int never assigned defaults to 0,
     * which here means BASIC_PROFILE.
     */
    final class ProfileType {
        public static final int BASIC_PROFILE = 0;
        public static final int EXTENDED_PROFILE = 1;
    }

    /**
     * The opening doctype declaration and the closing plist tag of a property-list XML document.
     * Text that starts with START_STRING and ends with END_STRING has both ends of such a
     * document.
     */
    final class Profile {
        public static final String START_STRING = "<!DOCTYPE";
        public static final String END_STRING = "</plist>";
    }

    /**
     * 権限のリクエスト
     */
    final class Permission {

        /**
         * This is an inner, non-static class, since only the enclosing Permission is implicitly
         * static. Before Java 16, such a class may declare static fields only when they are
         * compile-time constants, so these must stay literal values. The same holds for the
         * classes nested inside Login.
         */
        public final class RequestCode {
            public static final int READ_CONTACTS = 0;
        }
    }

    /**
     * ログインタイプ管理
     */
    final class Login {

        /**
         * リクエストコード（onActivityResult用）
         */
        public final class RequestCode {
            /**
             * LINE認証
             */
            public static final int LINE = 1;
            /**
             * Facebook認証
             */
            public static final int FACEBOOK = 64206;
            /**
             * Google認証
             */
            public static final int GOOGLE = 9001;
        }

        /**
         * ログインタイプ
         */
        public final class Type {
            /**
             * Login kinds as lowercase text. "user_id" and "email" equal AppsFlyerItem.USER_ID and
             * the top-level EMAIL, so a stored login type compares the same against either
             * constant.
             */
            public static final String USER_ID = "user_id";
            public static final String EMAIL = "email";
            public static final String SNS = "sns";
        }

        /**
         * SNSログインタイプ
         */
        public final class SNS {
            /**
             * Provider names in lowercase. SignInWithApple's value "apple" is the only one that is
             * not its constant name lowercased, so compare against the constant rather than a name
             * derived from it.
             */
            public final static String FACEBOOK = "facebook";
            public final static String LINE = "line";
            public final static String GOOGLE = "google";
            public final static String YAHOO = "yahoo";
            public final static String TWITTER = "twitter";
            public final static String SignInWithApple = "apple";
        }
    }

    /**
     * ステータス差分管理
     */
    final class ApiStatus {
        // 共通
        /**
         * 成功
         */
        public static final String SUCCESS = "200";
        /**
         * 成功（新規作成)
         */
        public static final String REGIST_SUCCESS = "201";
        /**
         * サーバエラー
         */
        public static final String SERVER_ERROR = "500";
        /**
         * API対応外のエラー
         */
        public static final String SPECIFIC_FAILURE = "405";
        /**
         * API リクエストパラメータエラー
         */
        public static final String PARAMS_ERROR = "400";
        // user関連(/users)共通
        /**
         * 有効期限切れ
         */
        public static final String OUT_OF_DATE = "403";
        /**
         * アカウントロック
         */
        public static final String ACCOUNT_LOCK = "403";
        // ログイン/ログアウト関連
        /**
         * GIGAZO未登録のSNSユーザーでのログイン
         */
        public static final String GIGAZO_NOT_FOUND = "405";
        /**
         * 未登録ユーザー
         */
        public static final String NOT_FOUND = "404";
        // 決済
        /**
         * 有効なreceipt情報が存在しない場合
         */
        public static final String NOT_DATA = "401";

        // 決済周り
        /**
         * 状態不正
         */
        public static final String NOT_STATE = "402";
        /**
         * すでに認証済み
         */
        public static final String ALREADY_REGIST = "412";
        /**
         * KDDIエラー
         */
        public static final String KDDI_ERROR = "501";

        /**
         * 不正なreceipt
         */
        public static final String INVALID_RECEIPT = "412";

        /**
         * アプリ決済が利用できない場合
         */
        public static final String SETTLEMENT_TYPE_APP = "412";

        /**
         * 仮登録済み
         */
        public static final String TEMPORARY_REGIST = "423";

        /**
         * 同一端末で登録済み
         */
        public static final String ALREADY_REGIST_ON_SAME_TERMINAL = "413";

        /**
         * 登録URL の有効期限切れ
         */
        public static final String EXPIRED_REGIST_URL = "410";

        /**
         * 時間切れ
         */
        public static final String TIME_OVER = "408";

        /**
         * チケットなし
         */
        public static final String TICKET_NONE_403 = "403";
        /**
         * チケット取得APIで返却されるレスポンスコード
         * 全てのチケットが消費されたユーザの場合は204を返却する
         */
        public static final String ALREADY_TICKET_USED_204 = "204";

        /**
         * お知らせ取得でのレスポンスコード <br>
         * ユーザに対するお知らせが1件もない場合は204を返却する
         */
        public static final String NOTICE_NONE = "204";


        /**
         * TMS 取得時、TMSが１台もない場合は204を返却する
         */
        public static final String TMS_NONE = "204";

        /**
         * チケット購入でのレスポンスコード
         * 購入対象のチケットが無い場合は204
         */
        public static final String NOT_PURCHASABLE = "204";

        /**
         * 存在しないユーザーID
         */
        public static final String NOT_ID = "404";
    }

    /**
     * The scheme word has no trailing space, so joining it with a token needs a single space added
     * between them.
     */
    final class ApiHeader {
        public static final String BEARER = "Bearer";
    }

    /**
     * Role codes as text: INVISIBLE "0", DISABLED "1", ENABLED "2". RoleSecureWiFi gives "1" a
     * different meaning, so a role value must be checked against the class for its own feature.
     */
    final class RoleOpenRoamingWiFi {
        public static final String INVISIBLE = "0";
        public static final String ENABLED = "2";
        public static final String DISABLED = "1";
    }

    /**
     * Here "2" is ENABLED and "3" is DISABLED, while in RoleOpenRoamingWiFi "1" is DISABLED. Only
     * INVISIBLE "0" and ENABLED "2" mean the same in both classes.
     */
    final class RoleSecureWiFi {
        public static final String INVISIBLE = "0";
        public static final String ENABLED_00000JAPAN = "1"; //無効、00000JAPANのみ強制有効
        public static final String ENABLED = "2";
        public static final String DISABLED = "3";
    }

    /**
     * Values run 0 to 5, then 7, 8 and 11. A range test such as plan >= STANDARD therefore also
     * admits AUSP_STANDARD, SMART_PHONE and ECONNECT, so test exact values instead. FREE is 0, the
     * default of an unset int.
     */
    final class PlanType {
        public static final int FREE = 0;
        public static final int STANDARD = 1; // スタンダードプラン
        public static final int LONGTERM = 2; // ロングタームプラン
        public static final int FAMILY_INSURANCE = 3; // ファミリー保険
        public static final int SINGLE = 4; // シングルプラン (ドコモ・シングルプラン)
        public static final int EDION = 5; // EDIONプラン
        public static final int AUSP_STANDARD = 7; // 定額スタンダード
        public static final int SMART_PHONE = 8; // スマートフォンプラン
        public static final int ECONNECT = 11; // エコネクトプラン
    }

    /**
     * Exact lowercase text, and "inapp" is one word with no separator.
     */
    final class ChargingType {
        public static final String IN_APP = "inapp"; // 都度課金
        public static final String SUBS = "subs"; // 定額
    }

    /**
     * These are boxed Integer constants rather than ints, so they are not compile-time constants
     * and cannot be case labels. Comparing two Integer objects with == tests identity, so compare
     * with equals or unbox first. Values 0 to 4 are the numbers listed for
     * FirebaseCustomKey.SERVICE_ID, followed by 7, 8 and 9.
     */
    final class ServiceId {
        public static final Integer Wi2 = 0;
        public static final Integer JCOM = 1;
        public static final Integer BIC_SIM = 2;
        public static final Integer KONICA_MINOLTA = 3;
        public static final Integer UQ_MOBILE = 4;
        public static final Integer CTC_COMMUFA = 7;
        public static final Integer ECONNECT = 8;
        public static final Integer GAKUNIN = 9;
    }

    /**
     * Text codes grouped by leading digit: 11–12, 21, 31–33 and 41–42, with FREE as the single
     * digit "0". Because they are strings, "0" and "00" differ and numeric ordering does not
     * apply.
     */
    final class PaymentType {
        public static final String FREE = "0";
        public static final String ITUNE = "11";
        public static final String ANDROID = "12";
        public static final String CREDIT_CARD = "21";
        public static final String AUID_STANDARD = "31"; // au ID 定額スタンダードプラン
        public static final String BENEFITS_LONGTERM = "32"; // ロングタームプラン特典
        public static final String NEW_FREE = "33"; // 新無料ユーザー課金体系
        public static final String CARRIER_DOCOMO = "41"; // ドコモ決済
        public static final String CARRIER_SOFTBANK = "42"; // ソフトバンク決済
    }

    /**
     * Status texts run "0" to "5", and ACCOUNT_STATUS_FREE_PLAN and ACCOUNT_STATUS_BASIC_MEMBER
     * are both "3". A stored "3" matches both, and the two cannot be case labels in the same
     * switch.
     */
    final class AccountStatus {
        public static final String ACCOUNT_STATUS_NOT_MEMBER = "0"; // 未会員
        public static final String ACCOUNT_STATUS_TEMP_REGIST = "1"; // 仮登録ユーザー
        public static final String ACCOUNT_STATUS_FREE_TRIAL = "2"; // 無料トライアル
        public static final String ACCOUNT_STATUS_FREE_PLAN = "3"; // 無料プラン
        public static final String ACCOUNT_STATUS_PAID_MEMBER = "4"; // 有料会員
        public static final String ACCOUNT_STATUS_BASIC_MEMBER = "3"; // 基本会員
        public static final String ACCOUNT_STATUS_NOT_BULLING = "5"; // 定額サービス未加入
    }

    /**
     * Fragmentの引数のキー
     */
    final class FragmentArgsKey {
        /**
         * Each key's text equals its constant name. The code that puts an argument and the code
         * that reads it must use the same constant, or the read finds nothing.
         */
        public static final String NOTICE_INFO_TITLE = "NOTICE_INFO_TITLE";
        public static final String NOTICE_INFO_BODY = "NOTICE_INFO_BODY";
        public static final String NOTICE_INFO_TIME = "NOTICE_INFO_TIME";
        public static final String NOTICE_INFO_URL = "NOTICE_INFO_URL";
        public static final String NOTICE_ACTION_TYPE = "NOTICE_ACTION_TYPE";
        public static final String SETTING_REGISTER_SKIP = "SETTING_REGISTER_SKIP";
    }

    /**
     * 保存領域（リソースにあるもの以外のキー）
     */
    final class PrefKey {

        //
        // 個人情報系
        //
        public static final String APPLICATION_ID = "APPLICATION_ID";
        /**
         * The text, not the constant name, is what is saved as the key, and most texts repeat the
         * name. Changing a text leaves values saved under the old text unread, so treat every text
         * here as fixed once released.
         */
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String DEVICE_NO = "DEVICE_NO";
        public static final String DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
        public static final String PUSH_TOKEN = "PUSH_TOKEN";

        public static final String PROFILE_ACCESS_ALLOWED = "PROFILE_ACCESS_ALLOWED";
        public static final String POST_NOTIFICATIONS_AGREE = "POST_NOTIFICATIONS_AGREE";
        // TrafficInfoタブ
        public static final String TRAFFIC_INFO = "TRAFFIC_INFO";

        // ---- コレクションオブジェクト系 ----
        public final static String NOT_AGREE_FREE_WIFI_SSID_LIST = "NOT_AGREE_FREE_WIFI_SSID_LIST";
        public final static String AGREE_FREE_WIFI_SSID_LIST = "AGREE_FREE_WIFI_SSID_LIST";
        public final static String WIFI_AUTH_INFO_SSID_LIST = "WIFI_AUTH_INFO_SSID_LIST";
        public final static String WI2_SSID_LIST = "WI2_SSID_LIST";
        public final static String MY_USED_SSID = "MY_USED_SSID";
        // 各種stringList 取得日時
        public final static String NOT_AGREE_FREE_WIFI_UPDATE_DATE = "NOT_AGREE_FREE_WIFI_UPDATE_DATE";
        /**
         * Dates are kept under their own keys, apart from the SSID lists above. Writing a list
         * leaves its date unchanged until this key is written too.
         */
        public final static String WIFI_AUTH_INFO_UPDATE_DATE = "WIFI_AUTH_INFO_UPDATE_DATE";
        // ---- コレクションオブジェクト系 ----

        // OpenRoamingWiFiログ
        public static final String FREE_WIFI_HISTORY = "FREE_WIFI_HISTORY";
        // ModeStatus情報
        public static final String SKU = "SKU";
        /**
         * This is the key text "IMMEDIATE_BILLING". It is unrelated to the ImmediateBilling class,
         * which holds links, so the shared name does not tie the two together.
         */
        public static final String IMMEDIATE_BILLING = "IMMEDIATE_BILLING";

        // ログインタイプ
        public static final String TOKEN_TYPE = "TOKEN_TYPE";
        public static final String EXPIRES_IN = "EXPIRES_IN";
        public static final String DATA_MIGRATION_FLAG = "DATA_MIGRATION_FLAG";

        // データマイレージ関連
        public static final String BEFORE_MOBILE_BYTES = "BEFORE_MOBILE_BYTES";
        public static final String MONTHLY_MOBILE_TOTAL_BYTES = "MONTHLY_MOBILE_TOTAL_BYTES";
        public static final String BEFORE_TOTAL_BYTES = "BEFORE_TOTAL_BYTES";
        public static final String MONTHLY_WI2_TOTAL_BYTES = "MONTHLY_WI2_TOTAL_BYTES";
        public static final String MONTHLY_OTHER_TOTAL_BYTES = "MONTHLY_OTHER_TOTAL_BYTES";

        // AppsFlyerIDのkey(システムに元々あるものではない)
        public static final String APPSFLYER_ID = "APPSFLYER_ID";

        // ログイン管理
        public static final String FREE_MEMBER = "FREE_MEMBER";
        public static final String ACCOUNT_USER_ID = "ACCOUNT_USER_ID";
        public static final String ACCOUNT_MENU_ID = "ACCOUNT_MENU_ID";
        public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
        public static final String ACCOUNT_PAYMENT_TYPE = "ACCOUNT_PAYMENT_TYPE";
        public static final String ACCOUNT_PERMISSION_ANALYSIS = "ACCOUNT_PERMISSION_ANALYSIS";
        public static final String ACCOUNT_PREMIUM_TICKET_EXPIRE_DATE = "ACCOUNT_PREMIUM_TICKET_EXPIRE_DATE";
        public static final String ACCOUNT_PERIOD = "ACCOUNT_PERIOD";

        public static final String ACCOUNT_CANCELLATION_AGREEMENT = "ACCOUNT_CANCELLATION_AGREEMENT";
        public static final String ACCOUNT_CANCELLATION_PAYMENT = "ACCOUNT_CANCELLATION_PAYMENT";
        public static final String ACCOUNT_SERVICE_DOMAIN = "ACCOUNT_SERVICE_DOMAIN";

        public static final String SERVICE_ID = "SERVICE_ID";

        public static final String ROLE_TMS_MST = "ROLE_TMS_MST";
        public static final String ROLE_OPEN_ROAMING_MST = "ROLE_OPEN_ROAMING_MST";
        public static final String ROLE_SECURE_WIFI_MST = "ROLE_SECURE_WIFI_MST";
        public static final String ROLE_VPN_MST = "ROLE_VPN_MST";

        // ログイン情報
        public static final String EXPIRES_TIME = "EXPIRES_TIME";

        // 端末情報
        public static final String PLAN_TYPE = "PLAN_TYPE";
        public static final String VPN_DIALOG_AGREE = "VPN_DIALOG_AGREE";
        public static final String VPN_TUTORIAL_AGREE = "VPN_TUTORIAL_AGREE";

        // バージョン情報
        public static final String APP_VERSION_ANDROID = "APP_VERSION_ANDROID";
        public static final String APP_VERSION_I_OS = "APP_VERSION_I_OS";
        public static final String APP_VERSION = "APP_VERSION";
        public static final String BUILD_VERSION = "BUILD_VERSION";
        public static final String APP_VERSION_INTERNAL = "APP_VERSION_INTERNAL";
        public static final String APP_VERSION_CHECK = "APP_VERSION_CHECK";
        public static final String APP_VERSION_UPDATE_DATE = "APP_VERSION_UPDATE_DATE";
        public static final String REFRESH_TIME = "REFRESH_TIME";
        public static final String FIRST_NOTIFICATION_READ = "FIRST_NOTIFICATION_READ";

        // 再起動
        public static final String REBOOT_APP = "REBOOT_APP";

        // フリンジ基本情報(キー)
        public static final String OLD_SERVICE_ID = "OLD_SERVICE_ID";
        /**
         * This key's text is a run of digits rather than its own name, so read and write it only
         * through this constant.
         */
        public static final String OLD_TRIAL_LIMIT = "99999999";
        public static final String OLD_ACCOUNT_MENU_ID = "OLD_ACCOUNT_MENU_ID";

        // 端末管理
        public static final String MODEL = "MODEL";
        public static final String OS_TYPE = "OS_TYPE";
        public static final String OS_VERSION = "OS_VERSION";

        // 設定情報
        public final static String SETTING_PROFILE_TYPE = "SETTING_PROFILE_TYPE";
        public final static String SETTING_OPEN_ROAMING = "SETTING_OPEN_ROAMING";
        public static final String SETTING_OPEN_ROAMING_AGREE = "SETTING_OPEN_ROAMING_AGREE";
        public final static String SETTING_FREE_WIFI = "SETTING_FREE_WIFI";
        public final static String SETTING_NOTIFICATION = "SETTING_NOTIFICATION";
        public static final String SETTING_AUTO_ENCRYPTION = "SETTING_AUTO_ENCRYPTION";

        // (Apple -> モバイル通信量をおさえる、Android -> モバイルデータセーバー)
        public final static String SETTING_MOBILE_DATA_SAVE = "SETTING_MOBILE_DATA_SAVE";
        public final static String SETTING_MOBILE_DATA_SAVE_MST = "SETTING_MOBILE_DATA_SAVE_MST";

        /**
         * A general connect-level key plus five numbered ones. The disconnect keys below are
         * numbered 1 to 5 as well, so the two sets line up by number.
         */
        public final static String SETTING_NETWORK_CONNECT_LEVEL = "SETTING_NETWORK_CONNECT_LEVEL";
        public final static String SETTING_NETWORK_CONNECT_LEVEL1 = "SETTING_NETWORK_CONNECT_LEVEL1";
        public final static String SETTING_NETWORK_CONNECT_LEVEL2 = "SETTING_NETWORK_CONNECT_LEVEL2";
        public final static String SETTING_NETWORK_CONNECT_LEVEL3 = "SETTING_NETWORK_CONNECT_LEVEL3";
        public final static String SETTING_NETWORK_CONNECT_LEVEL4 = "SETTING_NETWORK_CONNECT_LEVEL4";
        public final static String SETTING_NETWORK_CONNECT_LEVEL5 = "SETTING_NETWORK_CONNECT_LEVEL5";
        public final static String SETTING_NETWORK_SIGNAL_CHECK_MST = "SETTING_NETWORK_SIGNAL_CHECK_MST";
        public final static String SETTING_NETWORK_PRIORITY_5G_CHECK_MST = "SETTING_NETWORK_PRIORITY_5G_CHECK_MST";
        public final static String SETTING_NETWORK_SIGNAL_CHECK = "SETTING_NETWORK_SIGNAL_CHECK";
        public final static String SETTING_NETWORK_PRIORITY_5G_CHECK = "SETTING_NETWORK_PRIORITY_5G_CHECK";

        public final static String SETTING_NETWORK_DISCONNECT_LEVEL1 = "SETTING_NETWORK_DISCONNECT_LEVEL1";
        public final static String SETTING_NETWORK_DISCONNECT_LEVEL2 = "SETTING_NETWORK_DISCONNECT_LEVEL2";
        public final static String SETTING_NETWORK_DISCONNECT_LEVEL3 = "SETTING_NETWORK_DISCONNECT_LEVEL3";
        public final static String SETTING_NETWORK_DISCONNECT_LEVEL4 = "SETTING_NETWORK_DISCONNECT_LEVEL4";
        public final static String SETTING_NETWORK_DISCONNECT_LEVEL5 = "SETTING_NETWORK_DISCONNECT_LEVEL5";

        public static final String SETTING_NETWORK_CONNECT_CONTROL_TIME = "SETTING_NETWORK_CONNECT_CONTROL_TIME";
        public final static String SETTING_NETWORK_UPDATE_DATE = "SETTING_NETWORK_UPDATE_DATE";
        public static final String SETTING_NETWORK_RSSI_DEFAULT_LEVEL_MST = "SETTING_NETWORK_RSSI_DEFAULT_LEVEL_MST";

        // 　ホーム画面情報系
        public static final String HOME_AMOUNT_SAVE_VALUE = "HOME_AMOUNT_SAVE_VALUE";
        public static final String HOME_YOUTUBE_VALUE = "HOME_YOUTUBE_VALUE";
        public static final String HOME_WIFI_PROGRESS_VALUE = "HOME_WIFI_PROGRESS_VALUE";
        public static final String HOME_LTE_PROGRESS_VALUE = "HOME_LTE_PROGRESS_VALUE";
        public static final String HOME_GIGAZOU_EFFECT_VALUE = "HOME_GIGAZOU_EFFECT_VALUE";
        public static final String HOME_UPDATE_TIME_VALUE = "HOME_UPDATE_TIME_VALUE";
        public static final String HOME_IMAGE_VALUE = "HOME_IMAGE_VALUE";
        public static final String PASTSAVING_LTE_ = "PASTSAVING_LTE_";

        /**
         * 現在の回線識別に用いる定数
         */
        // 今のSSID
        public final static String CONNECTED_SSID = "CONNECTED_SSID";
        // 1つ前のSSID
        public final static String CONNECTED_SSID_BEFORE = "CONNECTED_SSID_BEFORE";
        // 今WiFiかどうか
        public final static String CONNECTED_SSID_IS_WIFI = "CONNECTED_SSID_IS_WIFI";
        // 1つ前WiFiかどうか
        public final static String CONNECTED_SSID_IS_WIFI_BEFORE = "CONNECTED_SSID_IS_WIFI_BEFORE";
        // セキュア接続フラグ
        public final static String CONNECTED_SECURE_FLG = "CONNECTED_SECURE_FLG";
        // VPN接続成功フラグ
        public final static String VPN_LOGIN_FLG = "VPN_LOGIN_FLG";
        // プロファイル登録フラグ
        public final static String REGIST_PROFILE_SSID_FLG = "REGIST_PROFILE_SSID_FLG";
        // ユーザーが端末に登録しているDeviceNo
        public final static String REGIST_DEVICE_ID = "REGIST_DEVICE_ID";
        public static final String EAP_AU_WIFI_EXIST = "EAP_AU_WIFI_EXIST";
        public static final String VPN_LOGOUT_FLG = "VPN_LOGOUT_FLG";
        // VPN選択モード
        public static final String BF_VPN_STATUS = "BF_VP_STATUS";

        // 暫定定額管理
        // 現在のステータス
        public static final String NOW_ACCOUNT_MENU_ID = "NOW_ACCOUNT_MENU_ID";
        public static final String NOW_SERVICE_ID = "NOW_SERVICE_ID";
        // ログ送信系
        public final static String LOG_COUNT_RESET_DATE = "LOG_COUNT_RESET_DATE";
        /**
         * Connect, disconnect and scan each use the same five suffixes: COUNT, MAX_COUNT,
         * SEND_CYCLE, CYCLE_COUNT and IS_SEND. A new log kind needs all five keys, while
         * LOG_COUNT_RESET_DATE names no kind.
         */
        public final static String LOG_CONNECT_COUNT = "LOG_CONNECT_COUNT";
        public final static String LOG_CONNECT_MAX_COUNT = "LOG_CONNECT_MAX_COUNT";
        public final static String LOG_CONNECT_SEND_CYCLE = "LOG_CONNECT_SEND_CYCLE";
        public final static String LOG_CONNECT_CYCLE_COUNT = "LOG_CONNECT_CYCLE_COUNT";
        public final static String LOG_CONNECT_IS_SEND = "LOG_CONNECT_IS_SEND";
        public final static String LOG_DISCONNECT_COUNT = "LOG_DISCONNECT_COUNT";
        public final static String LOG_DISCONNECT_MAX_COUNT = "LOG_DISCONNECT_MAX_COUNT";
        public final static String LOG_DISCONNECT_SEND_CYCLE = "LOG_DISCONNECT_SEND_CYCLE";
        public final static String LOG_DISCONNECT_CYCLE_COUNT = "LOG_DISCONNECT_CYCLE_COUNT";
        public final static String LOG_DISCONNECT_IS_SEND = "LOG_DISCONNECT_IS_SEND";
        public final static String LOG_SCAN_COUNT = "LOG_SCAN_COUNT";
        public final static String LOG_SCAN_MAX_COUNT = "LOG_SCAN_MAX_COUNT";
        public final static String LOG_SCAN_SEND_CYCLE = "LOG_SCAN_SEND_CYCLE";
        public final static String LOG_SCAN_CYCLE_COUNT = "LOG_SCAN_CYCLE_COUNT";
        public final static String LOG_SCAN_IS_SEND = "LOG_SCAN_IS_SEND";

        // batteryマネージャーポップアップが表示されたことがあるフラグ保持
        public final static String BATTERY_DIALOG_HIDDEN = "BATTERY_DIALOG_HIDDEN";

        // GakuninTOKEN
        public final static String GAKUNIN_TOKEN  = "GAKUNIN_TOKEN";

        // Wi-FiエリアオプションのURLスキーマ経由フラグ
        public final static String KEY_IS_WIFI_AREA_OPTION_URL_SCHEME = "KEY_IS_WIFI_AREA_OPTION_URL_SCHEME";

        // ECONNECTウィザードの接続状態
        public final static String ECONNECT_STATE = "ECONNECT_STATE";

        // Wi-Fi認証情報
        public final static String WIFI_EAP_OUTER_IDENTITY = "WIFI_EAP_OUTER_IDENTITY";
        public final static String WIFI_USERNAME = "WIFI_USERNAME";
        public final static String WIFI_PASSWORD = "WIFI_PASSWORD";

        // WiFi接続の際に使用する[設定]のキー
        public final static String SETTING_FORCE_VPN = "SETTING_FORCE_VPN"; //VPN自動接続
        public final static String EAP_CA_CERT = "EAP_CA_CERT";

        // 定額ユーザーのセキュアWiFi以外でのVPN接続禁止ポップアップ表示制御
        public final static String EAP_AU_WIFI_DIALOG_HIDDEN = "EAP_AU_WIFI_DIALOG_HIDDEN";

        // チュートリアルを表示させるフラグ
        public final static String WIFI_TUTORIAL_11_AGREE = "WIFI_TUTORIAL_11_AGREE";

        // アクセストークン
        public static final String ACCESS_TOKEN = "ACCESS_TOKEN";

        public static final String REQUEST_PAY = "REQUEST_PAY";

        // 未読メッセージ
        public static final String UNREAD_MESSAGE = "UNREAD_MESSAGE";

        public static final String REFRESH_TOKEN = "REFRESH_TOKEN";

        public final static String ACCOUNT_IS_PASSWORD = "ACCOUNT_IS_PASSWORD";

        // MACアドレス登録可能端末台数
        public static final String ACCOUNT_MACADDRESS_REGIST_MAX = "ACCOUNT_MACADDRESS_REGIST_MAX";

        // Yahooログイン
        public static final String YAHOO_ACCESS_TOKEN = "access_token";
        /**
         * Unlike the keys above, these three texts are generic lowercase words rather than the
         * constant names. Another key with the same text written to the same store would share the
         * same entry.
         */
        public static final String YAHOO_NONCE = "nonce";
        public static final String YAHOO_STATE = "state";
    }

    final class PrefName{
        /**
         * A store name rather than a key. Its text equals Login.SNS.YAHOO, though the two are
         * separate constants.
         */
        public static final String YAHOO = "yahoo";
    }
}
