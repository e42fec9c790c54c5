/*
 * Declares the app's asynchronous server calls: each method returns void and hands its outcome to
 * a callback. Through MainThreadCallback, transport and parse errors reach onFail. A parsed
 * response of any status reaches onSuccess as a JSONObject carrying response_code, so callers must
 * check that code themselves; the exception is a first 401, which triggers a token reissue and
 * resend instead. The profile download alone takes a FileGetCallback, which stores the body in a
 * file. The constants give shared error-code strings and patterns for classifying status codes.
 */
package jp.ne.wi2.psa.service.logic.api;

import android.net.Network;

import com.fasterxml.jackson.core.JsonProcessingException;

import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.contact.ContactDto;
import jp.ne.wi2.psa.service.facade.dto.purchase.PurchaseDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountCancellationDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountDto;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.facade.dto.regist.EconnectLoginDto;
import jp.ne.wi2.psa.service.facade.dto.regist.GakuninLoginDto;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.facade.dto.regist.OidcBeginDto;
import jp.ne.wi2.psa.service.facade.dto.regist.OidcLoginDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ConnectTmsDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.SettingDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.WifiDto;

public interface ApiAccessor {

    /**
     * Text result codes such as ERROR_OFFLINE cannot be mistaken for a numeric status string.
     */
    static final String RESULT_CODE_UNKNOWN = "ERROR_UNKNOWN";
    static final String RESULT_CODE_CONNECT_TIMEOUT = "ERROR_CONNECT_TIMEOUT";
    static final String RESULT_CODE_UNKNOWN_HOST = "ERROR_UNKNOWN_HOST";
    static final String RESULT_CODE_OFFLINE = "ERROR_OFFLINE";
    static final String RESULT_CODE_HTTP_STATUS_500 = "99999";
    /**
     * Anchored pattern for a whole three-digit string starting with 4: "404" matches, while "4040"
     * and " 404" do not.
     */
    static final String REGEXP_400 = "^4\\d{2}$";
    /**
     * Same form for 5xx, e.g. "503" matches; the int response_code from MainThreadCallback must be
     * turned into a string before matching.
     */
    static final String REGEXP_500 = "^5\\d{2}$";


    /**
     * Declares no checked exception, unlike most calls here, so callers need no try block around
     * it.
     */
    void call0000probeApi(String apiEndPoint,
                          MainThreadCallback callback);

    /**
     * Unlike the call above, it takes the probe url together with a device id.
     */
    void callProbeApi(String probeUrl, String deviceId,
                      MainThreadCallback callback);

    void callSubscribeAccountApi(
            AccountDto accountDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callSubscribeClientIdApi(
            MainThreadCallback callback);


    /**
     * Its WifiDto entries carry yyyy-MM-dd date strings that WifiDto.WifiComparator can sort.
     */
    void callSubscribeWifiApi(
            WifiDto wifiDto,
            MainThreadCallback callback);

    /**
     * The result comes through FileGetCallback, which writes the body to wifi_config.profile.
     * After a token reissue, that callback replays a GET to the url set by setGetFileRequestParam,
     * so the url has to be set before the request is enqueued.
     */
    void callSubscribeProfileApi(
            ProfileDto profileDto,
            FileGetCallback callback)
            throws JsonProcessingException;

    void callUpdateAccountApi(
            AccountDto accountDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callUpdateAccountMailAddressApi(
            String dummyMailAddress,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callFringeSettingsApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetUpdateApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetVersionApi(
            MainThreadCallback callback);

    void callSubscribeDeviceApi(
            DeviceDto deviceDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callMasterMessageApi(
            int appId,
            int roleId,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callMasterRoleApi(
            int appId,
            int deviceOs,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callUpdateDeviceApi(
            DeviceDto deviceDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * Takes the same WifiDto as callSubscribeWifiApi and, like it, declares no checked exception.
     */
    void callUpdateWifiApi(
            WifiDto wifiDto,
            MainThreadCallback callback);

    void callLoginApi(
            LoginDto loginDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * Both callbacks in this package call this after a 401 (FileGetCallback also after a 403) and
     * treat response code "201" as success; MainThreadCallback saves the returned token data
     * before checking that code.
     */
    void callCreateAccessTokenApi(
            AccessTokenDto accessTokenDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetAccountInfoApi(
            AccountStatusDto accountStatusDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * Overload of the call above that also receives an android Network.
     */
    void callGetAccountInfoApi(
            AccountStatusDto accountStatusDto,
            Network network,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetDeviceInfoApi(
            MainThreadCallback callback);

    void callPurchaseReceipt(
            PurchaseDto purchaseDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callPurchasedApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callPurchasableApi(
            int appId,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callAccountServiceJudgeApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callPasswordRemaindApi(
            String email,
            MainThreadCallback callback);

    void callResetPassApi(
            LoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * The SettingDto sent here holds tms and vpn as "on" or "off" strings.
     */
    void callPostSetting(
            SettingDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callPostContactInfo(
            ContactDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;


    void callPutCancellation(
            AccountCancellationDto cancellationDto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetTrackSendJudgeApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * ConnectTmsDto has no no-argument constructor, so it is always built with both its ip and
     * connection strings.
     */
    void callPutConnectTms(
            ConnectTmsDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetTmsMonthlyDataApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetTmsWifiMonthlyDataApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * Start and end are both String, so a swapped pair compiles without complaint; keep the order
     * start, end.
     */
    void callGetTmsPastMonthDataApi(
            String startDate,
            String endDate,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /**
     * Same start, end order as the call above.
     */
    void callGetPastTmsWifiDataApi(
            String startDate,
            String endDate,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetSessionIdApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetAccountSessionurlApi(
            String url,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetNoticeListAll(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetNoticeListDesignate(
            int designate,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callAllNoticeReaded(
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callGetNoticeInfo(
            String noticeId,
            MainThreadCallback callback)
            throws JsonProcessingException;

    /** eConnect連携 */
    void callOidcBeginApi(
            OidcBeginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;
    /**
     * Login and registration take the same GakuninLoginDto, so the method chosen, not the dto,
     * decides the operation.
     */
    void callGakuninLoginApi(
            GakuninLoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;
    void callGakuninRegistApi(
            GakuninLoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callOidcLoginApi(
            OidcLoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;
    /**
     * As with the Gakunin pair, login and registration share EconnectLoginDto.
     */
    void callEconnectLoginApi(
            EconnectLoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;
    void callEconnectRegistApi(
            EconnectLoginDto dto,
            MainThreadCallback callback)
            throws JsonProcessingException;

    void callAccountRevivalApi(
            MainThreadCallback callback)
            throws JsonProcessingException;

}
