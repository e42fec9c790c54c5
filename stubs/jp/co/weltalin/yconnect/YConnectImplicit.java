// Stand-in for YConnect's implicit flow (YConnect SDK class missing from the first commit, not served):
// only the members this app calls. requestAuthorization opens the authorization page (the address is
// the resource setting "yconnect_authorization_endpoint") through the first commit's CustomTabsClient
// or a browser; the tokens come back to the caller's redirect URI and are read by
// parseAuthorizationResponse. There is no Yahoo server: the ID token's signature is not checked and
// UserInfo answers only for the access token received in this process.
package jp.co.weltalin.yconnect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.core.util.YConnectLogger;
import jp.co.weltalin.yconnect.sso.browser.CustomTabsClient;

/** OAuth 2.0 implicit flow with OpenID Connect (response_type "token id_token"). */
public class YConnectImplicit {

    private static final String TAG = "YConnectImplicit";
    private static final String ENDPOINT_SETTING = "yconnect_authorization_endpoint";

    private static final YConnectImplicit INSTANCE = new YConnectImplicit();

    private String clientId;
    private String redirectUri;
    private String state;
    private String display;
    private String[] prompt;
    private String[] scope;
    private String nonce;
    private String bail;
    private String maxAge;

    private String accessToken;
    private String idToken;
    private JSONObject idTokenObject;
    private JSONObject userInfoObject;

    private YConnectImplicit() {
    }

    public static YConnectImplicit getInstance() {
        return INSTANCE;
    }

    /** Sets the parameters of the next authorization request. */
    public synchronized void init(String clientId, String redirectUri, String state, String display,
                                  String[] prompt, String[] scope, String nonce, String bail, String maxAge) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.state = state;
        this.display = display;
        this.prompt = prompt;
        this.scope = scope;
        this.nonce = nonce;
        this.bail = bail;
        this.maxAge = maxAge;
    }

    /** Opens the authorization page; its answer comes back as a VIEW intent on the redirect URI. */
    public void requestAuthorization(Activity activity) {
        int id = activity.getResources().getIdentifier(ENDPOINT_SETTING, "string", activity.getPackageName());
        if (id == 0) {
            YConnectLogger.info(TAG, "No authorization endpoint setting (" + ENDPOINT_SETTING + ").");
            return;
        }
        Uri uri;
        synchronized (this) {
            uri = Uri.parse(activity.getString(id)).buildUpon()
                    .appendQueryParameter("response_type", "token id_token")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("nonce", nonce)
                    .appendQueryParameter("display", display)
                    .appendQueryParameter("prompt", join(prompt))
                    .appendQueryParameter("scope", join(scope))
                    .appendQueryParameter("bail", bail)
                    .appendQueryParameter("max_age", maxAge)
                    .build();
        }
        YConnectLogger.debug(TAG, "Request authorization: " + uri);
        if (new CustomTabsClient().requestAuthorization(activity, uri)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            YConnectLogger.info(TAG, "No browser to open the authorization page.");
        }
    }

    /**
     * Reads the redirect back from the authorization page: its error, or the tokens after the
     * state has been checked against the one saved for the request.
     */
    public synchronized void parseAuthorizationResponse(Uri uri, String redirectUri, String state)
            throws AuthorizationException {
        if (uri == null) {
            throw new AuthorizationException("invalid_request", "No authorization response.");
        }
        if (redirectUri == null || !uri.toString().startsWith(redirectUri)) {
            throw new AuthorizationException("invalid_request", "The response is not for the redirect URI.");
        }
        Map<String, String> params = new HashMap<>();
        putParams(params, uri.getEncodedQuery());
        putParams(params, uri.getEncodedFragment());

        String error = params.get("error");
        if (error != null) {
            throw new AuthorizationException(error, params.get("error_description"));
        }
        if (state == null || !state.equals(params.get("state"))) {
            throw new AuthorizationException("invalid_state", "The state does not match the request.");
        }
        String token = params.get("access_token");
        if (TextUtils.isEmpty(token)) {
            throw new AuthorizationException("invalid_response", "No access token in the response.");
        }
        accessToken = token;
        idToken = params.get("id_token");
        idTokenObject = null;
        userInfoObject = null;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getIdToken() {
        return idToken;
    }

    /**
     * Checks the ID token's claims: audience, nonce, expiry, authentication age (maxAge seconds) and
     * the access token hash when present. The signature is not checked (no key here).
     */
    public synchronized void verifyIdToken(String idTokenString, String clientId, String nonce,
                                           String accessToken, String maxAge) throws ApiClientException {
        JSONObject claims = decodeClaims(idTokenString);
        long now = System.currentTimeMillis() / 1000L;
        if (!audienceContains(claims, clientId)) {
            throw new ApiClientException("invalid_id_token", "The audience does not match the client id.");
        }
        if (nonce == null || !nonce.equals(claims.optString("nonce", null))) {
            throw new ApiClientException("invalid_id_token", "The nonce does not match the request.");
        }
        if (claims.optLong("exp", 0L) <= now) {
            throw new ApiClientException("invalid_id_token", "The ID token has expired.");
        }
        if (claims.has("auth_time") && !TextUtils.isEmpty(maxAge)) {
            try {
                if (now - claims.optLong("auth_time") > Long.parseLong(maxAge)) {
                    throw new ApiClientException("invalid_id_token", "The authentication is older than max_age.");
                }
            } catch (NumberFormatException e) {
                throw new ApiClientException("invalid_request", "max_age is not a number.");
            }
        }
        if (claims.has("at_hash") && !claims.optString("at_hash").equals(accessTokenHash(accessToken))) {
            throw new ApiClientException("invalid_id_token", "at_hash does not match the access token.");
        }
        idTokenObject = claims;
    }

    /** @return the claims of the last verified ID token, or null */
    public synchronized JSONObject getIdTokenObject() {
        return idTokenObject;
    }

    /**
     * UserInfo for the access token: only the token received in this process is valid, and the
     * answer is the subject of the verified ID token.
     */
    public synchronized void requestUserInfo(String accessToken) throws ApiClientException {
        if (accessToken == null || !accessToken.equals(this.accessToken)) {
            throw new ApiClientException("invalid_token", "The access token is not valid.");
        }
        JSONObject info = new JSONObject();
        try {
            if (idTokenObject != null && idTokenObject.has("sub")) {
                info.put("sub", idTokenObject.getString("sub"));
            }
        } catch (JSONException e) {
            throw new ApiClientException("server_error", e.getMessage());
        }
        userInfoObject = info;
    }

    /** @return the last UserInfo answer, or null */
    public synchronized JSONObject getUserInfoObject() {
        return userInfoObject;
    }

    private static JSONObject decodeClaims(String token) throws ApiClientException {
        String[] parts = token != null ? token.split("\\.") : new String[0];
        if (parts.length < 2) {
            throw new ApiClientException("invalid_id_token", "The ID token is not a JWT.");
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new ApiClientException("invalid_id_token", "The ID token payload cannot be read.");
        }
    }

    private static boolean audienceContains(JSONObject claims, String clientId) {
        if (clientId == null) {
            return false;
        }
        JSONArray list = claims.optJSONArray("aud");
        if (list == null) {
            return clientId.equals(claims.optString("aud", null));
        }
        for (int i = 0; i < list.length(); i++) {
            if (clientId.equals(list.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** OpenID Connect at_hash: base64url of the left half of SHA-256 of the access token. */
    private static String accessTokenHash(String accessToken) throws ApiClientException {
        if (accessToken == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(Arrays.copyOf(digest, digest.length / 2),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiClientException("server_error", e.getMessage());
        }
    }

    private static void putParams(Map<String, String> params, String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String join(String[] values) {
        return values != null ? TextUtils.join(" ", values) : "";
    }
}
