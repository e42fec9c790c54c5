/*
 * Fills the parameters of a token request, choosing either the password grant or the refresh_token
 * grant. Each setter sets grant_type and only the fields that grant uses, and none clears fields
 * set by another. Stored values come from the default SharedPreferences.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenDto extends BaseDto {

    /** ユーザー名 */
    public String username;
    /** パスワード */
    public String password;
    /** リフレッシュトークン */
    public String refresh_token;
    /** グラントタイプ */
    public String grant_type;

    /**
     * アクセストークンの取得フォーマット修正
     */
    public void setAccessTokenParam() {
        this.grant_type = "password";
        // Each call makes a fresh random UUID, and nothing here saves it.
        this.username = UUID.randomUUID().toString();
        // The password is the username followed by the app's suffix string resource, so it is
        // derived from the username rather than chosen separately.
        this.password = String.format("%s%s", username, ResourceUtil.getString(R.string.suffix));
    }

    /**
     * リフレッシュトークンの取得フォーマット修正
     */
    public void setRefreshTokenParam() {
        this.grant_type = "refresh_token";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        // Gives an empty string when no refresh token has been saved.
        this.refresh_token = sharedPreferences.getString("REFRESH_TOKEN", "");
    }

    /**
     * アクセストークンの取得フォーマット修正
     */
    public void setPrefAccessTokenParam() {
        this.grant_type = "password";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // Falls back to a newly generated UUID when no DEVICE_ID is stored. That fallback is not
        // saved, so repeated calls without a stored ID give different usernames and passwords.
        this.username = sharedPreferences.getString("DEVICE_ID", UUID.randomUUID().toString());
        this.password = String.format("%s%s", username, ResourceUtil.getString(R.string.suffix));
    }
}
