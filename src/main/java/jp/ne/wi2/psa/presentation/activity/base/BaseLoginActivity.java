package jp.ne.wi2.psa.presentation.activity.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.repro.android.Repro;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.RUserProfile;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ProfileUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.regist.RegistActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.SettingDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.RoleMasterVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * Base of the login screens. Holds what follows an accepted login, whatever the way in (email,
 * user ID, SNS, au ID, Gakunin): the account is read and saved, the role and settings of its
 * service are applied, and the user goes to Home, or to registration for status "5".
 * The caller shows the progress dialog; every path here ends by dismissing it.
 */
public class BaseLoginActivity extends BaseActivity {

    private static final String TAG = "BaseLoginActivity";

    /** Dialog kept by subclasses so that it is closed with the screen. */
    protected CustomAlertDialog mCustomAlertDialog;

    @Override
    protected void onDestroy() {
        if (mCustomAlertDialog != null) {
            mCustomAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Calls the login API.
     *
     * @param type   "email", "user_id" or "sns"
     * @param param1 the address or user ID; for "sns" the provider ("facebook", "line", ...)
     * @param param2 the password; for "sns" the provider's token
     */
    protected void callLoginApi(String type, String param1, String param2) {
        LoginDto dto = new LoginDto();
        // LoginDto carries the way of login in type, the address or token in param1 and the
        // password in param2; an SNS login therefore sends the provider as its type.
        if ("sns".equals(type)) {
            dto.type = param1;
            dto.param1 = param2;
        } else {
            dto.type = type;
            dto.param1 = param1;
            dto.param2 = param2;
        }
        try {
            ApiAccessorImpl.getInstance().callLoginApi(dto, new MainThreadCallback() {
                @Override
                public void onFail(Exception e) {
                    Log.d(TAG, "login fail");
                    showError(R.string.communication_error);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    String responseCode = JsonUtil.getString(response, "response_code");
                    Log.d(TAG, "login response_code:" + responseCode);
                    // The codes and messages are those of the au ID login in LoginActivity.
                    switch (String.valueOf(responseCode)) {
                        case "200":
                        case "201":
                            saveTokens(response);
                            callGetAccountInfoApi();
                            break;
                        case "400":
                        case "401":
                        case "404":
                            showError(R.string.invalid_user_password);
                            break;
                        case "402":
                            showError(R.string.error_session_expired);
                            break;
                        case "403":
                            showError(R.string.error_many_failed);
                            break;
                        case "412":
                            showError(R.string.failed_limit_device_registration);
                            break;
                        default:
                            showError(R.string.error_server2);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "login request error", e);
            showError(R.string.communication_error);
        }
    }

    /**
     * A login answer that carries new tokens for this device replaces the saved ones.
     */
    private void saveTokens(JSONObject response) {
        AccessTokenVo tokenVo = new AccessTokenVo(response);
        if (StringUtil.isNotBlank(tokenVo.getAccess_token())) {
            tokenVo.updateTokenData();
        }
    }

    /**
     * Reads the account of the login just accepted and saves it; statuses "2" to "5" go on to the
     * role and setting steps, any other status is a failed login.
     */
    protected void callGetAccountInfoApi() {
        ArrayList<String> scope = new ArrayList<>();
        scope.add("status");
        scope.add("del_flg");
        scope.add("service_domain");
        scope.add("user_id");
        scope.add("cancellation");
        scope.add("period");
        scope.add("payment_type");
        scope.add("email");
        scope.add("sns");
        scope.add("birthday");
        scope.add("gender");
        scope.add("permission");
        scope.add("plan_name");
        scope.add("service_id");
        scope.add("menu_id");
        scope.add("agreement_info");
        scope.add("is_password");
        scope.add("macaddress_regist_max");
        AccountStatusDto dto = new AccountStatusDto(scope);

        ApiAccessorImpl.getInstance().callGetAccountInfoApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                showError(R.string.communication_error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ClientStatusVo vo = new ClientStatusVo(response);
                String statusCode = String.valueOf(vo.getStatus_code());
                if ("200".equals(statusCode) || "201".equals(statusCode)) {
                    Log.d(TAG, "client_status : " + vo.getAccount_status());
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    // As at launch (SplashActivity): FREE_MEMBER marks a user who started as a
                    // free member (status "3"), and is written before saveAccount.
                    pref.edit().putBoolean("FREE_MEMBER", "3".equals(vo.getAccount_status())).commit();
                    vo.saveAccount();

                    Repro.setUserID(vo.getUser_id());
                    ReproHelper.shared().setUserProfile(RUserProfile.Keys.USER_ID, vo.getUser_id());
                    ReproHelper.shared().setUserProfileUserStatus(vo.getAccount_status());
                    ReproHelper.shared().setUserProfile(RUserProfile.Keys.BIRTHDAY, vo.getBirthday());
                    ReproHelper.shared().setUserProfileGender(vo.getGender());
                    FirebaseCrashlytics.getInstance().setUserId(pref.getString("ACCOUNT_USER_ID", ""));
                    FirebaseCrashlytics.getInstance().setCustomKey("ServiceID", String.valueOf(pref.getInt("SERVICE_ID", 0)));
                    FirebaseCrashlytics.getInstance().setCustomKey("UserID", pref.getString("ACCOUNT_USER_ID", ""));
                    FirebaseCrashlytics.getInstance().setCustomKey("PlanType", String.valueOf(pref.getInt("PLAN_TYPE", 0)));

                    switch (String.valueOf(vo.getAccount_status())) {
                        case "2":
                        case "3":
                        case "4":
                        case "5":
                            callServiceApi(vo);
                            break;
                        default:
                            loginFailure();
                            break;
                    }
                } else if ("404".equals(statusCode)) {
                    showError(R.string.error_id_not_found);
                } else {
                    showError(R.string.error_unknown);
                }
            }
        });
    }

    /**
     * Reads the role of the account's service and menu and stores its flags, then sends the
     * settings.
     */
    private void callServiceApi(final ClientStatusVo vo) {
        // Reset first, so a failed role read leaves no values of an earlier account.
        SharedPreferences.Editor reset = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
        reset.putBoolean("SETTING_MOBILE_DATA_SAVE", false);
        reset.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", false);
        reset.commit();

        try {
            ApiAccessorImpl.getInstance().callMasterRoleApi(vo.getService_id(), vo.getMenu_id(), new MainThreadCallback() {
                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "role fail", e);
                    loginFailure();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    RoleMasterVo roleVo = new RoleMasterVo(response);
                    if (!"200".equals(roleVo.getResponseCode()) || roleVo.getCount() <= 0) {
                        Log.w(TAG, "role response:" + roleVo.getResponseCode());
                        loginFailure();
                        return;
                    }
                    boolean tmsValue = roleVo.getInitTms();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
                    editor.putBoolean("SETTING_MOBILE_DATA_SAVE", tmsValue);
                    editor.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", tmsValue);
                    editor.putBoolean("ROLE_TMS_MST", roleVo.useTms());
                    editor.putBoolean("ROLE_VPN_MST", roleVo.useVpn());
                    editor.putString("ROLE_SECURE_WIFI_MST", roleVo.getSecureWifi());
                    editor.putString("ROLE_OPEN_ROAMING_MST", roleVo.getOpenRoaming());
                    editor.commit();
                    callSettingApi(vo, tmsValue, roleVo.useVpn());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "role request error", e);
            loginFailure();
        }
    }

    /**
     * Sends the TMS and VPN settings; when accepted the account is saved again and the next
     * screen opens.
     */
    private void callSettingApi(final ClientStatusVo vo, boolean tmsValue, boolean vpnValue) {
        try {
            ApiAccessorImpl.getInstance().callPostSetting(new SettingDto(tmsValue, vpnValue), new MainThreadCallback() {
                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "setting fail", e);
                    loginFailure();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (!"200".equals(JsonUtil.getString(response, "response_code"))) {
                        loginFailure();
                        return;
                    }
                    vo.saveAccount();
                    Intent intent;
                    if ("5".equals(vo.getAccount_status())) {
                        // 会員属性が"5"の場合は登録画面へ
                        intent = new Intent(BaseLoginActivity.this, RegistActivity.class);
                    } else {
                        requestProfile();
                        intent = new Intent(BaseLoginActivity.this, HomeActivity.class);
                    }
                    // The login screens and the top screen below them are closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    CustomProgressDialog.dismissDialog();
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "setting request error", e);
            loginFailure();
        }
    }

    /**
     * Downloads the Wi-Fi profile of the account and parses it.
     */
    private void requestProfile() {
        ApiAccessorImpl.getInstance().callSubscribeProfileApi(new ProfileDto(ProfileUtil.getProfileType()), new FileGetCallback() {
            @Override
            public void onSuccess() {
                ProfileParser.parseProfileAsync(true);
            }

            @Override
            public void onFail(Exception e) {
                Log.d(TAG, "profile download fail");
            }
        });
    }

    private void loginFailure() {
        showError(R.string.error_unknown);
    }

    /**
     * Dismisses the progress dialog and shows the message, if this screen is still alive.
     */
    private void showError(int messageId) {
        CustomProgressDialog.dismissDialog();
        if (!isFinishing() && !isDestroyed()) {
            CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(messageId)).show();
        }
    }
}
