/*
 * Parses an OAuth token response and persists it to the app's default SharedPreferences. The
 * constructor copies the token fields out of the JSON. saveTokenData writes them together with the
 * device ID, while updateTokenData writes the same token keys but leaves the stored device ID as
 * it is. Both save methods store an absolute expiry time and an earlier refresh time, each
 * computed from the current clock plus an offset in seconds and formatted as text by
 * getStringAddTime.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * OAuthアクセストークン取得APIレスポンスVO
 */
public class AccessTokenVo extends BaseApiResponseVo {

    /**
     * The token fields are filled once in the constructor, and the save methods write whatever was
     * parsed without checking for blanks.
     */
    private String access_token;
    private String token_type;
    private int    expires_in;
    private String refresh_token;
    private String response_code;
    private String refresh_time;

    /**
     * The base class gets the whole object first, then each token value is read from the top level
     * of the same object.
     */
    public AccessTokenVo(JSONObject objBase) {
        super(objBase);
        access_token  = JsonUtil.getString(objBase, "access_token");
        token_type    = JsonUtil.getString(objBase, "token_type");
        expires_in    = JsonUtil.getInt(objBase, "expires_in");
        refresh_token = JsonUtil.getString(objBase, "refresh_token");
        response_code = JsonUtil.getString(objBase, "response_code");
        Calendar cal = Calendar.getInstance();
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getResponse_code() {
        return response_code;
    }

    /**
     * アクセストークンをPreferencesに予約
     */
    public void saveTokenData(String deviceId) {
        // cal and refreshCalendar must be separate instances because getStringAddTime adds its
        // offset to the Calendar it is given; with a shared one the refresh time would become now
        // plus expires_in plus the refresh offset.
        Calendar cal = Calendar.getInstance();
        //リフレッシュトークン用の日時を取得するためのCalendar
        Calendar refreshCalendar = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACCESS_TOKEN", access_token);
        editor.putString("TOKEN_TYPE", token_type);
        editor.putInt("EXPIRES_IN", expires_in);
        // Example: called at 10:00:00 with expires_in 3600, this stores the same day at 11:00:00
        // as "yyyy-MM-dd HH:mm:ss" text in the device's default time zone.
        editor.putString("EXPIRES_TIME", getStringAddTime(cal, expires_in));
        //リフレッシュトークンを取得する日時もPreferencesに保存しておく
        //トークンの有効期限からいくらかずらしておく開始前からトークン更新をリクエストして、有効期限内に新しいトークンを取得する
        editor.putString("REFRESH_TIME", getStringAddTime(refreshCalendar, (int) (expires_in * Float.valueOf(ResourceUtil.getString(R.string.refresh_coefficient)))));
        // The REFRESH_TIME offset above is expires_in times the refresh_coefficient string
        // resource, truncated toward zero by the int cast; with expires_in 3600 and a coefficient
        // of 0.8 it is 2880 seconds. Float.valueOf throws NumberFormatException if that resource
        // is not a number, which stops the save before commit.
        editor.putString("REFRESH_TOKEN", refresh_token);
        //デバイスIDを保存
        editor.putString("DEVICE_ID", deviceId);
        // commit writes synchronously on the calling thread, so every key is stored in one write
        // before the method returns.
        editor.commit();
    }

    /**
     * アクセストークン更新時に
     * アクセストークンをPreferencesに予約
     */
    public void updateTokenData() {
        // Same steps as saveTokenData without DEVICE_ID, so the device ID stored at the first save
        // stays in place across token updates.
        Calendar cal = Calendar.getInstance();
        //リフレッシュトークン用の日時を取得するためのCalendar
        Calendar refreshCalendar = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACCESS_TOKEN", access_token);
        editor.putString("TOKEN_TYPE", token_type);
        editor.putInt("EXPIRES_IN", expires_in);
        // Both times are measured from this call, not from the first save.
        editor.putString("EXPIRES_TIME", getStringAddTime(cal, expires_in));
        //リフレッシュトークンを取得する日時もPreferencesに保存しておく
        //トークンの有効期限からいくらかずらしておく開始前からトークン更新をリクエストして、有効期限内に新しいトークンを取得する
        editor.putString("REFRESH_TIME", getStringAddTime(refreshCalendar, (int) (expires_in * Float.valueOf(ResourceUtil.getString(R.string.refresh_coefficient)))));
        editor.putString("REFRESH_TOKEN", refresh_token);
        // Synchronous single write, as in saveTokenData.
        editor.commit();
    }

    /**
     * Adds the given seconds to cal in place, so the caller's Calendar is changed, then formats
     * the result as "yyyy-MM-dd HH:mm:ss"; a negative value moves the time back and zero gives the
     * current time.
     */
    private String getStringAddTime(Calendar cal, int second) {
        cal.add(Calendar.SECOND, second);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
}
