/*
 * Builds and sends the app's REST calls to the server named by the api_url string resource, using
 * one shared OkHttp client held by an eagerly created singleton. Almost every call method follows
 * the same order. It records the body and path on its MainThreadCallback, then asks
 * checkRefreshToken whether stored token times need a refresh. If they do, that method posts to
 * account/token and returns true, and the caller stops; the token callback then calls
 * reCallRequest on the original callback. Otherwise the caller builds a request carrying the
 * ACCESS_TOKEN bearer header from default SharedPreferences and enqueues it, so every result
 * arrives asynchronously through the callback.
 */
package jp.ne.wi2.psa.service.logic.api.impl;

import android.content.SharedPreferences;
import android.net.Network;
import android.preference.PreferenceManager;

import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.contact.ContactDto;
import jp.ne.wi2.psa.service.facade.dto.purchase.PurchaseDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountCancellationDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AppReviewDto;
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
import jp.ne.wi2.psa.service.logic.api.ApiAccessor;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * API Accessor.
 * <ul>
 * <li>Generates API connecting url and request body.</li>
 * <li>API calls are enqueued on the shared {@link OkHttpClient}.</li>
 * </ul>
 */
public class ApiAccessorImpl implements ApiAccessor {

    /**
     * Created once when the class loads. Every caller of getInstance shares this object and
     * therefore the same OkHttpClient, with its connection pool and dispatcher.
     */
    private static ApiAccessorImpl ourInstance = new ApiAccessorImpl();

    /**
     * Log tag used by createJsonRequestBody; createBaseUrl logs under its own string literal
     * instead.
     */
    private String TAG = "ApiAccessorImpl";

    /**
     * Set once in the constructor and reused for every call, token refreshes included. The only
     * exception is the network-bound account status call, which derives its own client from this
     * one.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Path segment separator.
     *
     */
    private static final String PATH_SEPARATOR = "/";

    private ApiAccessorImpl() {
        // Connect attempts give up after 1000 ms, while reads and writes each allow 10000 ms.
        mOkHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(1000, TimeUnit.MILLISECONDS)
                .build();
    }

    public static ApiAccessorImpl getInstance() {
        return ourInstance;
    }

    /**
     * Exposes the shared client so other code can send requests with the same timeouts and
     * connection pool.
     */
    public OkHttpClient getOkHttpClient() { return mOkHttpClient; }

    /**
     * Every call method below repeats this sequence. The parameters are stored on the callback
     * before the token check, so that reCallRequest, invoked from checkRefreshToken's token
     * callbacks, has something to re-issue.
     */
    @Override
    public void callSubscribeClientIdApi(MainThreadCallback callback) {

        // set parameter
        String jsonRequest = "";
        // The body is whatever JsonUtil produces from an empty string, sent as a POST to the bare
        // path account.
        RequestBody body = createJsonRequestBody(jsonRequest);
        callback.setPostRequestParam(body, "account");

        // check refresh token
        if (checkRefreshToken(callback)) {
            // The request is not sent from here. Once the token request finishes, reCallRequest on
            // the callback takes over.
            return;
        }

        Request request = createPostRequest(body, "account");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Unlike the other POSTs, this one sends a form-encoded body with a single email field rather
     * than JSON.
     */
    @Override
    public void callPasswordRemaindApi(final String email, MainThreadCallback callback) {

        // set parameter
        RequestBody body = new FormBody.Builder().add("email", email).build();
        callback.setPostRequestParam(body, "account/remaind");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/remaind");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same path as callUpdateAccountApi, but sent as a PUT rather than a PATCH.
     */
    @Override
    public void callSubscribeAccountApi(AccountDto accountDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(accountDto);
        callback.setPutRequestParam(body, "account/user");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPutRequest(body, "account/user");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callUpdateAccountApi(AccountDto accountDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(accountDto);
        callback.setPatchRequestParam(body, "account/user");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPatchRequest(body, "account/user");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends a PATCH to account/user whose body is a map with the single key confirmation_code,
     * taken from the id argument.
     */
    @Override
    public void callUpdateAccountMailAddressApi(String id, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(new HashMap<String, Object>() {{
            // The double-brace initializer creates an anonymous HashMap subclass; the id is
            // captured from the enclosing method.
            put("confirmation_code", id);
        }});
        callback.setPatchRequestParam(body, "account/user");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPatchRequest(body, "account/user");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A PUT to account/device. callUpdateDeviceApi below sends the same DTO shape as a PATCH.
     */
    @Override
    public void callSubscribeDeviceApi(DeviceDto deviceDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(deviceDto);
        callback.setPutRequestParam(body, "account/device");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPutRequest(body, "account/device");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callUpdateDeviceApi(DeviceDto deviceDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(deviceDto);
        callback.setPatchRequestParam(body, "account/device");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPatchRequest(body, "account/device");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A GET with no body, so only the path is recorded for a later reCallRequest.
     */
    @Override
    public void callGetDeviceInfoApi(MainThreadCallback callback) {

        // set parameter
        callback.setGetRequestParam("account/deviceInfo");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest("account/deviceInfo");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * This is the one call here that skips checkRefreshToken. The request is built with whatever
     * ACCESS_TOKEN is stored now and goes to a FileGetCallback.
     */
    @Override
    public void callSubscribeProfileApi(ProfileDto profileDto, FileGetCallback callback) {


        // A type query is appended only when the type string is non-empty. A type of x gives
        // account/profile?type=x, and an empty type gives plain account/profile.
        String path = String.format("%s%s", "account/profile", !profileDto.type.getString().isEmpty() ?
                String.format("?type=%s", profileDto.type.getString()) : "");
        callback.setGetFileRequestParam(path);

        // set parameter

        Request request = createGetFileRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends the login DTO as JSON. It still passes through checkRefreshToken, so stored token
     * times can delay the login until a token request completes.
     */
    @Override
    public void callLoginApi(final LoginDto loginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(loginDto);
        callback.setPostRequestParam(body, "account/login");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/login");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Uses the same LoginDto type as login, but posts to account/resetpass.
     */
    @Override
    public void callResetPassApi(final LoginDto loginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(loginDto);
        callback.setPostRequestParam(body, "account/resetpass");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/resetpass");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Step one of the OIDC exchange, posted to account/oidc/begin. callOidcLoginApi below posts to
     * account/oidc/login.
     */
    @Override
    public void callOidcBeginApi(OidcBeginDto oidcBeginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(oidcBeginDto);
        callback.setPostRequestParam(body, "account/oidc/begin");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/oidc/begin");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callOidcLoginApi(OidcLoginDto oidcLoginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(oidcLoginDto);
        callback.setPostRequestParam(body, "account/oidc/login");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/oidc/login");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Login and registration below share EconnectLoginDto and differ only in the path segment,
     * login versus regist.
     */
    @Override
    public void callEconnectLoginApi(EconnectLoginDto econnectLoginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(econnectLoginDto);
        callback.setPostRequestParam(body, "account/econnect/login");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/econnect/login");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callEconnectRegistApi(EconnectLoginDto econnectLoginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(econnectLoginDto);
        callback.setPostRequestParam(body, "account/econnect/regist");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/econnect/regist");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The gakunin pair below follows the same pattern as the econnect pair: one DTO type, two
     * paths.
     */
    @Override
    public void callGakuninLoginApi(GakuninLoginDto gakuninLoginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(gakuninLoginDto);
        callback.setPostRequestParam(body, "account/gakunin/login");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/gakunin/login");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);

    }

    @Override
    public void callGakuninRegistApi(GakuninLoginDto gakuninLoginDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(gakuninLoginDto);
        callback.setPostRequestParam(body, "account/gakunin/regist");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/gakunin/regist");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The query string comes entirely from GenerateParameter on the DTO and is appended straight
     * after account/status.
     */
    @Override
    public void callGetAccountInfoApi(AccountStatusDto accountStatusDto, MainThreadCallback callback) {
        String path = String.format("%s%s", "account/status", accountStatusDto.GenerateParameter());

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same path and token check as the overload above, but the request is sent over the given
     * Network instead of the default route.
     */
    @Override
    public void callGetAccountInfoApi(AccountStatusDto accountStatusDto, Network network, MainThreadCallback callback) {
        String path = String.format("%s%s", "account/status", accountStatusDto.GenerateParameter());

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        // newBuilder shares the pool and dispatcher of the main client but overrides settings for
        // this call. It sets 3-second timeouts, disables any proxy and uses the network's socket
        // factory, which binds the sockets to that network.
        OkHttpClient mOkHttpClientForMobile = mOkHttpClient.newBuilder()
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .socketFactory(network.getSocketFactory())
                .build();

        Request request = createGetRequest(path);

        // request
        mOkHttpClientForMobile.newCall(request).enqueue(callback);
    }

    /**
     * Sends no Authorization header, does no refresh check and records nothing on the callback, so
     * issuing a token can never start another token request.
     */
    @Override
    public void callCreateAccessTokenApi(AccessTokenDto accessTokenDto, MainThreadCallback callback) {

        RequestBody body = createJsonRequestBody(accessTokenDto);

        Request request = createPostNotSetHeaderRequest(body, "account/token");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callPurchasedApi(MainThreadCallback callback) {

        // This format call with a lone %s returns the literal unchanged, as do the similar path
        // formats below.
        String path = String.format("%s", "account/purchase/purchased");

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The path variable and the literal passed to setPostRequestParam hold the same string.
     */
    @Override
    public void callPurchaseReceipt(PurchaseDto purchaseDto, MainThreadCallback callback) {
        String path = String.format("%s", "account/purchase/receipt");

        // set parameter
        RequestBody body = createJsonRequestBody(purchaseDto);
        callback.setPostRequestParam(body, "account/purchase/receipt");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callPurchasableApi(int request_pay, MainThreadCallback callback) {

        // An int is formatted with %d; for example, request_pay 2 gives
        // account/purchase/purchasable?request_pay=2.
        String path = String.format("%s" + "?request_pay=%d", "account/purchase/purchasable", request_pay);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }
        Request request = createGetRequest(path);
        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts the contact DTO as JSON to account/contact.
     */
    @Override
    public void callPostContactInfo(final ContactDto contactDto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(contactDto);
        callback.setPostRequestParam(body, "account/contact");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/contact");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * App Review GET API
     */
    public void callGetAppReviewApi(MainThreadCallback callback) {
        // The os_type query value is fixed in the literal, so this GET takes no input.
        String path = "account/app_review?os_type=android";

        callback.setGetRequestParam(path);

        if (checkRefreshToken(callback)) {
            return;
        }
        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * App Review PUT API
     */
    public void callRegisterAppReviewApi(AppReviewDto appReviewDto, MainThreadCallback callback){

        RequestBody body = createJsonRequestBody(appReviewDto);
        String path = "account/app_review";

        // The PUT body and path are recorded, so reCallRequest can replay the review registration
        // after a token refresh.
        callback.setPutRequestParam(body, path);

        if(checkRefreshToken(callback)){
            return;
        }

        Request request = createPutRequest(body, path);

        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Monthly TMS Wi-Fi data, fetched with a plain GET on feature/tms_wifi.
     */
    @Override
    public void callGetTmsWifiMonthlyDataApi(MainThreadCallback callback) {

        String path = String.format("%s", "feature/tms_wifi");
        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callGetPastTmsWifiDataApi(String from, String to, MainThreadCallback callback) {


        // from and to are inserted as passed; for example, from a and to b give
        // feature/past_tms_wifi?from=a&to=b.
        String path = String.format("%s" + "?from=%s&to=%s", "feature/past_tms_wifi", from, to);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }


        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callGetTmsMonthlyDataApi(MainThreadCallback callback) {

        // Here the type=monthly query is part of the literal itself, not built from arguments.
        String path = String.format("%s", "feature/tms?type=monthly");
        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callGetTmsPastMonthDataApi(String from, String to, MainThreadCallback callback) {


        // Builds the same from/to query shape as the TMS Wi-Fi history call, but on
        // feature/tms/pastmonth.
        String path = String.format("%s" + "?from=%s&to=%s", "feature/tms/pastmonth", from, to);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A GET on feature/update; the path literal appears twice and both copies must stay equal.
     */
    @Override
    public void callGetUpdateApi(MainThreadCallback callback) {

        // set parameter
        callback.setGetRequestParam("feature/update");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest("feature/update");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);

    }

    /**
     * A PUT of the cancellation DTO to account/cancellation.
     */
    @Override
    public void callPutCancellation(AccountCancellationDto dto, MainThreadCallback callback) {
        RequestBody body = createJsonRequestBody(dto);
        callback.setPutRequestParam(body, "account/cancellation");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPutRequest(body, "account/cancellation");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts the setting DTO to feature/setting.
     */
    @Override
    public void callPostSetting(final SettingDto dto, MainThreadCallback callback) {

        RequestBody body = createJsonRequestBody(dto);
        callback.setPostRequestParam(body, "feature/setting");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "feature/setting");    // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A PUT of the connect DTO to feature/connect/tms.
     */
    @Override
    public void callPutConnectTms(final ConnectTmsDto dto, MainThreadCallback callback) {

        RequestBody body = createJsonRequestBody(dto);
        callback.setPutRequestParam(body, "feature/connect/tms");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPutRequest(body, "feature/connect/tms");    // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Lists all notices. The request is built inline inside newCall, but the order of recording
     * and token check is the same.
     */
    @Override
    public void callGetNoticeListAll(MainThreadCallback callback) {

        callback.setGetRequestParam("feature/notice");

        if (checkRefreshToken(callback)) {
            return;
        }
        // request
        mOkHttpClient.newCall(createGetRequest("feature/notice")).enqueue(callback);
    }

    @Override
    public void callGetNoticeListDesignate(int type, MainThreadCallback callback) {
        // The int is concatenated directly; for example, type 3 gives feature/notice?type=3.
        String requestUrl = "feature/notice" + "?type=" + type;
        callback.setGetRequestParam(requestUrl);
        if (checkRefreshToken(callback)) {
            return;
        }
        mOkHttpClient.newCall(createGetRequest(requestUrl)).enqueue(callback);
    }

    @Override
    public void callGetNoticeInfo(String id, MainThreadCallback callback) {

        // The id is appended as passed; for example, id 7 gives feature/notice/detail?notice_id=7.
        String requestUrl = "feature/notice/detail" + "?notice_id=" + id;

        callback.setGetRequestParam(requestUrl);

        if (checkRefreshToken(callback)) {
            return;
        }


        mOkHttpClient.newCall(createGetRequest(requestUrl)).enqueue(callback);
    }

    @Override
    public void callAllNoticeReaded(MainThreadCallback callback) {

        // Uses the detail endpoint with the fixed value unread in place of a notice id.
        String requestUrl = "feature/notice/detail" + "?notice_id=unread";

        callback.setGetRequestParam(requestUrl);

        if (checkRefreshToken(callback)) {
            return;
        }

        mOkHttpClient.newCall(createGetRequest(requestUrl)).enqueue(callback);
    }


    @Override
    public void callGetAccountSessionurlApi(String type, MainThreadCallback callback) {

        // The type string becomes url_type; for example, type t gives
        // account/sessionurl?url_type=t.
        String path = String.format("%s" + "?url_type=%s", "account/sessionurl", type);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A GET on feature/session with no parameters.
     */
    @Override
    public void callGetSessionIdApi(MainThreadCallback callback) {

        // set parameter
        callback.setGetRequestParam("feature/session");

        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest("feature/session");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * generate url for the given path
     *
     * @param path - API path
     * @return url
     */
    public static String getUrl(final String path) {
        // Public entry point that every request builder here calls to turn a relative path into an
        // absolute URL.
        return createBaseUrl(path);
    }

    /**
     * generate url from the api_url resource and the given path
     *
     * @return String basic url
     */
    private static String createBaseUrl(final String path) {

        // The base comes from the api_url string resource and is read again on every call.
        String apiUrl = ResourceUtil.getString(R.string.api_url);
        String executePath = path;
        // At most one leading slash is removed. A null or empty path passes through unchanged, so
        // String.format renders a null path as the text null after the slash.
        if (path != null && !path.isEmpty()) {
            if (path.startsWith(PATH_SEPARATOR)) {
                executePath = path.substring(1);
            } else {
                executePath = path;
            }
        }

        // At most one trailing slash is removed from the base, so joining with a single slash
        // avoids doubling. For example, base B/ and path /p give B/p.
        if (apiUrl.endsWith(PATH_SEPARATOR)) {
            // removed separator character
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }

        // create url
        String reauestUrl = String.format(Locale.JAPAN, "%s/%s", apiUrl, executePath);

        Log.d("ApiAccessorImpl", "reauestUrl : " + reauestUrl);

        return reauestUrl;
    }

    /**
     * create JSON request body.
     *
     * @param object source for creating request body.
     * @return body
     */
    private RequestBody createJsonRequestBody(Object object) {

        // The object is serialized by JsonUtil.objToJsonStringNonNull. Only the fact of creation
        // is logged, not the JSON itself.
        String str = JsonUtil.objToJsonStringNonNull(object);
        Log.d(TAG, "create request json");

        // The media type declares UTF-8 JSON for every body built here.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str);
    }

    /**
     * create POST request.
     *
     * @param body request body
     * @param path path
     * @return Request
     */
    public Request createPostNotSetHeaderRequest(RequestBody body, String path) {

        // build
        return new Request.Builder()
                .url(getUrl(path))
                .post(body)
                .build();
    }

    /**
     * create POST request.
     *
     * @param body request body
     * @param path path
     * @return Request
     */
    public Request createPostRequest(RequestBody body, String path) {

        // The token is read at build time, so a token saved just before this call is the one sent.
        // A missing ACCESS_TOKEN yields the header value Bearer followed by an empty string.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // build
        return new Request.Builder()
                .url(getUrl(path))
                .header("Authorization", String.format("%s %s", "Bearer", preferences.getString("ACCESS_TOKEN", "")))
                .post(body)
                .build();
    }

    /**
     * create GET request.
     *
     * @param path path
     * @return Request
     */
    public Request createGetRequest(String path) {

        // No method is set on the builder, so OkHttp sends a GET; the header works the same as in
        // createPostRequest.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        return new Request.Builder()
                .url(getUrl(path))
                .header("Authorization", String.format("%s %s", "Bearer", preferences.getString("ACCESS_TOKEN", "")))
                .build();
    }

    /**
     * create PUT request.
     *
     * @param body request body
     * @param path path
     * @return Request
     */
    public Request createPutRequest(RequestBody body, String path) {

        // Same bearer header as the POST builder; only the HTTP method differs.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // build
        return new Request.Builder()
                .url(getUrl(path))
                .header("Authorization", String.format("%s %s", "Bearer", preferences.getString("ACCESS_TOKEN", "")))
                .put(body)
                .build();
    }

    /**
     * create PATCH request.
     *
     * @param body request body
     * @param path path
     * @return Request
     */
    public Request createPatchRequest(RequestBody body, String path) {

        // Same bearer header as the POST builder, sent with PATCH.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // build
        return new Request.Builder()
                .url(getUrl(path))
                .header("Authorization", String.format("%s %s", "Bearer", preferences.getString("ACCESS_TOKEN", "")))
                .patch(body)
                .build();
    }

    /**
     * create GET file request.
     *
     * @param path path
     * @return Request
     */
    public Request createGetFileRequest(String path) {

        // Besides the bearer header, this adds XML Content-Type and Accept headers for the profile
        // download.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // build
        return new Request.Builder()
                .url(getUrl(path))
                .header("Authorization", String.format("%s %s", "Bearer", preferences.getString("ACCESS_TOKEN", "")))
                .addHeader("Content-Type", "application/xml")
                .addHeader("Accept", "application/xml")
                .build();
    }

    /**
     * Check token expiration date.
     *
     * @return true if not yet expired, false if expired or no date is stored
     */
    public Boolean checkExp() {

        // Reads expires_in, not the EXPIRES_TIME key that checkRefresh uses. Its text must match
        // yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // get access_token expire time
        String str = preferences.getString("expires_in", "");

        // Comparative time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();

        try {
            // An empty or malformed string raises ParseException, which makes the method report
            // the token as expired.
            cal.setTime(sdf.parse(str));
        } catch (ParseException ex) {

            // False is returned when no valid date is stored.
            return false;
        }

        Calendar now = Calendar.getInstance();
        // An expiry equal to the current instant still counts as valid, because the comparison is
        // >= 0.
        if (cal.compareTo(now) >= 0) {

            // expiration not
            return true;
        } else {

            // expiration
            return false;
        }
    }

    /**
     * Check token expiration date.
     *
     * @return 0: no update needed, 1: access token update, 2: refresh token update
     */
    public int checkRefresh() {

        // Decides the refresh mode from two stored times: EXPIRES_TIME and REFRESH_TIME, both
        // parsed as yyyy-MM-dd HH:mm:ss.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // Get the access_token action time from the profile
        String exp_date = preferences.getString("EXPIRES_TIME", "");
        String refresh_date = preferences.getString("REFRESH_TIME", "");

        // Comparative time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar ex_cal = Calendar.getInstance();
        Calendar ref_cal = Calendar.getInstance();

        // If either string is missing or malformed, parsing fails and the result is 1, so a fresh
        // install with no stored times always asks for a full token update.
        try {
            ex_cal.setTime(sdf.parse(exp_date));
            ref_cal.setTime(sdf.parse(refresh_date));
        } catch (ParseException ex) {

            // Force update when no valid date is stored
            // 1: total update
            return 1;
        }

        int check_code = 0;

        Calendar now = Calendar.getInstance();
        // Returns 2 only when REFRESH_TIME has passed and EXPIRES_TIME is still ahead. For
        // example, with refresh 10:00, expiry 11:00 and now 10:30, the result is 2.
        if (ref_cal.compareTo(now) < 0 && now.compareTo(ex_cal) < 0) {

            // refresh expired
            // 2: Update token alone
            check_code = 2;
        } else {
            // Reached when the window above does not apply. If the expiry has passed, the result
            // is 1; for example, expiry 11:00 and now 11:30 give 1, whatever the refresh time.
            if (ex_cal.compareTo(now) < 0) {

                // access_token expired
                // 1: total update
                check_code = 1;
            } else {
                // With the expiry not yet passed, the result is 0 only if REFRESH_TIME is strictly
                // in the future; for example, refresh 10:00, expiry 11:00 and now 09:30 give 0.
                // Equal instants fall through to 1.
                if (ref_cal.compareTo(now) > 0) {

                    // neither access_token nor refresh_token is expired.
                    // 0: Continue processing request as is
                    check_code = 0;
                } else {

                    // 1: total update
                    check_code = 1;
                }
            }
        }
        return check_code;
    }

    /**
     * Check Refresh Token Status
     *
     * @param callback request to re-execute after the token update
     * @return true if a token update request was issued
     */
    private boolean checkRefreshToken(MainThreadCallback callback) {

        // checkRefresh returns only 0, 1 or 2. A result of 0 lets the caller send its own request
        // at once, while 1 and 2 each start a token request and return true.
        switch (checkRefresh()) {
            case 0:
                // no update needed
                return false;
            case 2:
                // refresh expired
                // any : Update token alone

                // get refresh_token
                AccessTokenDto dto = new AccessTokenDto();
                // Mode 2 fills the DTO from stored refresh-token data via setRefreshTokenParam.
                // Mode 1 below uses setPrefAccessTokenParam instead; the rest of the two branches
                // is the same.
                dto.setRefreshTokenParam();
                RequestBody body = createJsonRequestBody(dto);

                // Every outcome calls reCallRequest: network failure, success, and any other
                // response code. The original call is therefore always retried once the token
                // request ends, whether or not new tokens were saved.
                MainThreadCallback callbackToken = new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        Log.e("httplib", "refresh token update error", e);

                        // Re-execute the answered API
                        callback.reCallRequest();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Tokens are saved through updateTokenData only when response_code is 200
                        // or 201, before the retry. Other codes retry with the tokens already
                        // stored.
                        final AccessTokenVo vo = new AccessTokenVo(response);
                        switch (vo.getResponse_code()) {
                            case "200":
                            case "201":
                                Log.d("httplib", "refresh token update success");

                                //Save the tokens in the profile
                                vo.updateTokenData();

                                // Re-execute the answered API
                                callback.reCallRequest();
                                break;

                            default:
                                Log.i("httplib", "refreshtoken update code:" + vo.getResponse_code());

                                // Re-execute the request API.
                                callback.reCallRequest();
                                break;
                        }
                    }
                };

                // The token request goes out without a bearer header on the shared client, and is
                // not itself checked by checkRefreshToken. Each caller that finds a refresh due
                // sends its own token request.
                Request request = createPostNotSetHeaderRequest(body, "account/token");
                mOkHttpClient.newCall(request).enqueue(callbackToken);
                return true;
            // Mode 1 reaches the same account/token endpoint; only the DTO setup and the log text
            // differ from mode 2.
            case 1:

                // access_token expired
                // any : total update

                // get access_token
                AccessTokenDto dto2 = new AccessTokenDto();
                // Fills the DTO from stored access-token data, unlike the refresh-only branch
                // above.
                dto2.setPrefAccessTokenParam();
                RequestBody body2 = createJsonRequestBody(dto2);

                MainThreadCallback callbackToken2 = new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        Log.e("httplib", "access token update error", e);

                        // Re-execute the answered API
                        callback.reCallRequest();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        final AccessTokenVo vo = new AccessTokenVo(response);
                        switch (vo.getResponse_code()) {
                            case "200":
                            case "201":
                                Log.d("httplib", "access token update success");
                                //Save the tokens in the profile
                                vo.updateTokenData();
                                // Re-execute the answered API
                                callback.reCallRequest();
                                break;

                            default:
                                Log.i("httplib", "access token update code:" + vo.getResponse_code());

                                // Re-execute the request API.
                                callback.reCallRequest();
                                break;
                        }
                    }
                };
                // As in mode 2, the request is enqueued without an Authorization header, and true
                // tells the caller not to send its own request.
                Request request2 = createPostNotSetHeaderRequest(body2, "account/token");
                mOkHttpClient.newCall(request2).enqueue(callbackToken2);
                return true;
        }
        // Reached only for a code other than 0, 1 or 2, and then the caller proceeds without a
        // refresh.
        return false;
    }

    /**
     * Posts the JSON built from an empty string to account/servicejudg, following the usual
     * record-then-check sequence.
     */
    @Override
    public void callAccountServiceJudgeApi(MainThreadCallback callback) {
        String jsonRequest = "";
        RequestBody body = createJsonRequestBody(jsonRequest);
        callback.setPostRequestParam(body, "account/servicejudg");

        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, "account/servicejudg");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callMasterRoleApi(int service_id, int product_id, MainThreadCallback callback) {
        // Two ints fill a fixed query; for example, service_id 1 and product_id 2 give
        // feature/master?type=role&service_id=1&product_id=2.
        String path = String.format("%s" + "?type=role&service_id=%d&product_id=%d", "feature/master", service_id, product_id);

        // set parameter
        callback.setGetRequestParam(path);

        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callMasterMessageApi(int service_id, int product_id, MainThreadCallback callback) {
        // Same shape as the role call, with type=message in place of type=role.
        String path = String.format("%s" + "?type=message&service_id=%d&product_id=%d", "feature/master", service_id, product_id);

        // set parameter
        callback.setGetRequestParam(path);

        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callFringeSettingsApi(MainThreadCallback callback) {

        // The appType value is fixed in the literal, so the path never varies.
        String path = String.format("%s" + "?appType=gigazo", "feature/fringe_setting");

        // set parameter
        callback.setGetRequestParam(path);

        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts JSON built from an empty string to account/revival.
     */
    @Override
    public void callAccountRevivalApi(MainThreadCallback callback) {
        String path = String.format("%s", "account/revival");

        String jsonRequest = "";
        RequestBody body = createJsonRequestBody(jsonRequest);

        // set parameter
        callback.setPostRequestParam(body, path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPostRequest(body, path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callGetVersionApi(MainThreadCallback callback) {
        String jsonRequest = "";
        RequestBody body = createJsonRequestBody(jsonRequest);

        // Sends a GET; the JSON body built above is not passed to any builder, and the platform
        // value is fixed in the query.
        String path = String.format("%s" + "?os=Android", "feature/version");

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A PUT of the Wi-Fi DTO to feature/wifi. callUpdateWifiApi below sends the same DTO as a
     * PATCH.
     */
    @Override
    public void callSubscribeWifiApi(WifiDto dto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(dto);
        callback.setPutRequestParam(body, "feature/wifi");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPutRequest(body, "feature/wifi");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callUpdateWifiApi(WifiDto dto, MainThreadCallback callback) {

        // set parameter
        RequestBody body = createJsonRequestBody(dto);
        callback.setPatchRequestParam(body, "feature/wifi");

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createPatchRequest(body, "feature/wifi");

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void call0000probeApi(String uid, MainThreadCallback callback) {

        // The uid becomes deviceId; for example, uid u gives feature/vpn/probe_00000?deviceId=u.
        String path = String.format("%s" + "?deviceId=%s", "feature/vpn/probe_00000", uid);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callProbeApi(String uid, String connection, MainThreadCallback callback) {

        // Two strings fill the query, and action=evaluate is fixed; for example, uid u and
        // connection c give feature/vpn/probe?deviceId=u&action=evaluate&connection=c.
        String path = String.format("%s" + "?deviceId=%s&action=evaluate&connection=%s", "feature/vpn/probe", uid, connection);

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void callGetTrackSendJudgeApi(MainThreadCallback callback) {

        // A fixed path with no query, sent as a GET through the usual token check.
        String path = "feature/track_send_judge";

        // set parameter
        callback.setGetRequestParam(path);

        // check refresh token
        if (checkRefreshToken(callback)) {
            return;
        }

        Request request = createGetRequest(path);

        // request
        mOkHttpClient.newCall(request).enqueue(callback);
    }

}
