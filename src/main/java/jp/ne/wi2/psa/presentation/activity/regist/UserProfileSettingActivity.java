/*
 * Collects a password, gender and birthday for a new account once the user arrives from an emailed
 * registration link, submits them, and then runs a chain of server calls before moving to the next
 * screen. onCreate checks an incoming link against the email address and registration time kept in
 * default shared preferences, and rejects it by opening an error page in the browser and
 * finishing. The send button posts the account. On a 200 or 201 reply, checkClinentStatus fetches
 * account info, callServiceApi fetches role settings and callSettingApi posts them, and each step
 * starts the next only on success. The progress dialog shown before the first call stays up until
 * one of these callbacks dismisses it.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.repro.android.Repro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.consts.RUserProfile;
import jp.ne.wi2.psa.common.filter.PasswordFilter;
import jp.ne.wi2.psa.common.util.AppsFlyerHelper;
import jp.ne.wi2.psa.common.util.DateUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.ValidateUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.SettingDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.RoleMasterVo;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomEditText;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * The activity is its own TextWatcher so that onTextChanged can react to edits in the first
 * password field.
 */
public class UserProfileSettingActivity extends BaseActivity implements TextWatcher{

    private CustomEditText editPassText;
    private CustomTextView passwordWarningText;
    private CustomEditText editPassConfirmText;
    /**
     * Set only when the date picker's OK button is pressed, as zero-padded year-month-day (1990,
     * 3, 5 gives "1990-03-05"); it stays null if no date is ever picked and is sent unchanged.
     */
    private String birthdayTextData;
    /**
     * The three birthday fields hold the date shown in the picker, with a 1-based month; each
     * onCreate resets them to resource defaults, and each OK press overwrites them.
     */
    private static int birthdayYear;
    private static int birthdayMonth;
    private static int birthdayDay;
    /**
     * Set only when the link's hash matches the stored address; the send handler copies it into
     * the account request, so it is null if no matching link was opened.
     */
    private static String mail;
    private CustomImageButton sendButton;
    /**
     * Used by the asynchronous callbacks to show dialogs and start intents from this activity.
     */
    private Activity m_activity = this;
    private static final String TAG = UserProfileSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSAApp.topActivityList.add(this); //アクティビティのリストに追加
        setContentView(R.layout.activity_user_profile_setting);
        final Activity currentActivity = this;

        sendButton = findViewById(R.id.regist_button);

        TextView mailTextView = findViewById(R.id.email_value_label);

        Intent intent = getIntent();
        String action = intent.getAction();

        // Both password fields share one PasswordFilter array, so they accept the same characters.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new PasswordFilter();

        editPassText = findViewById(R.id.password_text);
        editPassText.setFilters(filters);
        // Only the first password field gets the watcher, so the repeated-character warning
        // reflects that field alone.
        editPassText.addTextChangedListener(this);

        passwordWarningText = findViewById(R.id.password_warning_msg_id);
        passwordWarningText.setVisibility(View.GONE);

        editPassConfirmText = findViewById(R.id.password_form_confirm_text);
        editPassConfirmText.setFilters(filters);

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        // The stored address is displayed even on a launch without a link, but in that case mail
        // is not set here.
        mailTextView.setText(defaultPref.getString("RegistEmailAddress", ""));
        // Only a VIEW intent carrying data goes through the link checks; any other launch skips
        // straight to listener setup.
        if (Intent.ACTION_VIEW.equals(action)) {

            Uri uri = intent.getData();
            if (uri != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
                // Labelled block: a matching hash breaks out of it and skips the rejection steps
                // at its end, while every other path falls through to them.
                mounted:{
                    String address = preferences.getString("RegistEmailAddress", "");
                    try {
                        String registDateStr = preferences.getString("RegistDate", "");
                        // RegistDate is parsed with the pattern "yyyy/MM/dd HH:mm:ss" and the link
                        // is valid for 30 minutes after it, so a registration at 10:00:00 gives an
                        // expiry of 10:30:00. When dateCompareNow returns false for that expiry,
                        // the link is treated as expired.
                        Date registDate = DateUtil.parseDate(registDateStr, "yyyy/MM/dd HH:mm:ss");
                        Date tokenExpiration = DateUtil.add(registDate, Calendar.MINUTE, 30);//メールのリンクトークンの有効期限を追加
                        boolean tokenCheck = DateUtil.dateCompareNow(tokenExpiration);
                        if (!tokenCheck) {
                            ReproHelper.shared().track(REvent.Registration.ACTION_ERR_REGISTRATION_MAILURL_EXPIRED);
                            openBrowser(getString(R.string.url_regist_mailaddress_error));
                            finish();
                            // Returning ends onCreate entirely, so the send button, the date
                            // picker and the gender row never get their listeners.
                            return;
                        }
                    } catch (Exception e) {
                        Log.d(TAG,e.getMessage());
                        // Any failure in parsing or comparing the date blanks the address. The
                        // hash below is then taken over the suffix alone, and a mismatch is
                        // tracked as the "others" error because the address is empty.
                        address = "";
                    }
                    // The SHA-256 digest of the stored address plus a fixed suffix is hex-encoded
                    // with two lowercase digits per byte, giving 64 characters. It is compared
                    // with the link's email query parameter, and equalsIgnoreCase also accepts
                    // uppercase hex.
                    String hashSrc = address + "psaapp";
                    MessageDigest mDigest = null;
                    try {
                        mDigest = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException e) {
                        jp.ne.wi2.psa.common.log.Log.d(TAG, e.getMessage());
                    }
                    // getBytes with no argument encodes with the platform's default charset.
                    mDigest.update(hashSrc.getBytes()); // データを更新
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mDigest.digest()) {
                        sb.append(String.format("%02x", b)); // byte コードを 16進数文字列に変換して追加
                    }
                    // On a match, the address from preferences is displayed and kept as mail for
                    // the account request.
                    if(sb.toString().equalsIgnoreCase(uri.getQueryParameter("email"))) {
                        mailTextView.setText(address);
                        mail = address;
                        break mounted;
                    }
                    // A mismatch with a stored address and a non-empty email parameter means the
                    // link was built for some other address, and it is tracked as not the latest.
                    // A missing address or parameter is tracked as "others".
                    if(!address.isEmpty() && uri.getQueryParameter("email") != null && !uri.getQueryParameter("email").isEmpty()){
                        ReproHelper.shared().track(REvent.Registration.ACTION_ERR_REGISTRATION_MAILURL_NOT_LATEST);
                    }else{
                        ReproHelper.shared().track(REvent.Registration.ACTION_ERR_REGISTRATION_MAILURL_OTHERS);
                    }
                    openBrowser(getString(R.string.url_regist_mailaddress_error));
                    // Unlike the expiry branch, no return follows, so onCreate goes on to set up
                    // its listeners while the activity finishes.
                    finish();
                }
            }
        }
        sendButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The button is disabled at the start of each tap so that repeated taps cannot
                // submit twice. It is re-enabled when validation fails, on a failed request, after
                // every onSuccess reply and in onResume.
                setButtonEnabled(false);
                Log.d(TAG, "sendButton");
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_ATTRIBUTE_PASS);

                // Collects error texts separated by newlines; at present only the password check
                // adds to it.
                StringBuffer message = new StringBuffer();

                Spinner genderSpinner = findViewById(R.id.gender_text);
                // The spinner shows localized labels, which are mapped to the API values "male"
                // and "female"; any other selection is sent as "none".
                String selectedGender = (String) genderSpinner.getSelectedItem();

                String gender;
                if (selectedGender.equals(ResourceUtil.getString(R.string.male))) {
                    gender = "male";
                } else if (selectedGender.equals(ResourceUtil.getString(R.string.female))) {
                    gender = "female";
                } else {
                    gender = "none";
                }

                String password = editPassText.getText().toString();
                // ValidateUtil returns a blank string when the password and its confirmation pass,
                // and a message to show otherwise.
                String errorMsg = ValidateUtil.isRightPassword(password, editPassConfirmText.getText().toString(), currentActivity);
                if (StringUtil.isNotBlank(errorMsg)) {
                    if (StringUtil.isNotBlank(message.toString())) {
                        message.append("\n");
                    }
                    message.append(errorMsg);
                }

                if (StringUtil.isNotBlank(message.toString())) {
                    // Each dialog in this class is shown only while the target activity exists and
                    // is not destroyed, because showing one on a destroyed activity would fail.
                    if (currentActivity != null && !currentActivity.isDestroyed()) {
                        CustomAlertDialog dialog = CustomAlertDialog.createDefaultDialog(currentActivity, message.toString());
                        dialog.show();
                    }
                    setButtonEnabled(true);
                    return;
                }

                Log.d(TAG, "send");
                ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                AccountDto dto = new AccountDto();
                // Both permission flags are always sent as 1.
                dto.permission.advertisement = 1;
                dto.permission.analysis = 1;
                dto.email = mail;
                dto.password = password;
                dto.gender = gender;
                dto.birthday = birthdayTextData;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                // SERVICE_ID defaults to 0 when it has never been stored.
                int serviceId = preferences.getInt("SERVICE_ID", 0);
                dto.service_id = serviceId;
                // Error branches dismiss this dialog at once. On 200 or 201 it stays visible
                // through the account-info, role and setting calls until one of them dismisses it.
                CustomProgressDialog.show(m_activity);
                apiAccessor.callSubscribeAccountApi(dto, new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        ReproHelper.shared().track(REvent.Registration.ACTION_ERR_REGISTRATION_ATTRIBUTE_PASS);
                        CustomProgressDialog.dismissDialog();
                        if (currentActivity != null && !currentActivity.isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(currentActivity, ResourceUtil.getString(R.string.communication_error)).show();
                        }
                        setButtonEnabled(true);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        String resultCode = JsonUtil.getString(response, "response_code");

                        // 各レスポンスコードに対する処理
                        if(!"200".equals(resultCode) && !"201".equals(resultCode)){
                            ReproHelper.shared().track(REvent.Registration.ACTION_ERR_REGISTRATION_ATTRIBUTE_PASS);
                        }
                        switch (resultCode) {
                            case "200":
                                // 200 and 201 both continue to the account-info request; only 201
                                // is logged.
                                checkClinentStatus();
                                break;
                            case "201":
                                checkClinentStatus();
                                Log.d(TAG, "201");
                                break;
                            case "404":
                                Log.d(TAG, "404");
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_id_not_found)).show();
                                }
                                break;
                            case "400": {
                                Log.d(TAG, "400");
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.communication_error)).show();
                                }
                                break;
                            }
                            case "410":
                                Log.d(TAG, "410");
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    // For 410 an expiry message is shown, and its OK button
                                    // returns to TopActivity and finishes this screen.
                                    new AlertDialog.Builder(m_activity)
                                            .setMessage(R.string.error_register_expired)
                                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(m_activity, TopActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                                break;
                            // 413 and 412 share the already-registered message and the same return
                            // to TopActivity.
                            case "413":
                            case "412":
                                Log.d(TAG, resultCode);
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    new AlertDialog.Builder(m_activity)
                                            .setMessage(R.string.registered_id)
                                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(m_activity, TopActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                                break;
                            case "500":
                                Log.d(TAG, "500");
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_connection_retry)).show();
                                }
                                break;
                            default:
                                Log.d(TAG, resultCode);
                                CustomProgressDialog.dismissDialog();
                                if (m_activity != null && !m_activity.isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_unknown)).show();
                                }
                                break;
                        }
                        // Runs after every branch, including 200 and 201, where the follow-up
                        // requests are still in progress.
                        setButtonEnabled(true);
                    }
                });
            }
        });

        birthdayYear = ResourceUtil.getInteger(R.integer.default_birthday_year);
        birthdayMonth = ResourceUtil.getInteger(R.integer.default_birthday_month);
        birthdayDay = ResourceUtil.getInteger(R.integer.default_birthday_day);

        LinearLayout layout = findViewById(R.id.input_birthday_layout);
        CustomTextView birthDayText = findViewById(R.id.birthday_form);
        birthDayText.setText("");
        layout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                AlertDialog.Builder datePickerDialogBuilder = new AlertDialog.Builder(currentActivity);

                View dialogView = getLayoutInflater().inflate(R.layout.datepicker_dialog, null);
                final DatePicker dp = dialogView.findViewById(R.id.date_picker);
                dp.setMaxDate(Calendar.getInstance().getTimeInMillis());
                dp.init(birthdayYear, birthdayMonth - 1, birthdayDay, null);

                datePickerDialogBuilder.setView(dialogView);
                datePickerDialogBuilder.setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        birthdayYear = dp.getYear();
                        birthdayMonth = dp.getMonth() + 1;
                        birthdayDay = dp.getDayOfMonth();
                        birthDayText.setText(getString(R.string.birthday_form, birthdayYear, birthdayMonth, birthdayDay));
                        birthdayTextData = String.format("%d-%02d-%02d", birthdayYear, birthdayMonth, birthdayDay);
                    }
                });
                datePickerDialogBuilder.setNegativeButton(ResourceUtil.getString(R.string.cancel), null);
                datePickerDialogBuilder.show();
            }
        });

        Spinner genderSpinner = findViewById(R.id.gender_text);
        LinearLayout genderLayout =  findViewById(R.id.input_gender_layout);
        genderLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                genderSpinner.performClick();
            }
        });
        //キーボードを閉じるメソッドを登録
        CloseKeyboardMethod.setupUI(findViewById(R.id.user_profile_setting));

        ReproHelper.shared().track(REvent.Registration.SCREEN_REGISTRATION_ATTRIBUTE_PASS);
    }

    /*-------------------------------------------------------------------------------
     * checkClinentStatus
     *-------------------------------------------------------------------------------
     */
    private void checkClinentStatus(){
        // The scope lists the account fields requested from the account-info API, which then
        // parses them into ClientStatusVo.
        ArrayList<String> scope = new ArrayList<>();
        scope.add("status");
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
        AccountStatusDto data = new AccountStatusDto(scope);

        ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
        apiAccessor.callGetAccountInfoApi(data, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                if (m_activity != null && !m_activity.isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.communication_error)).show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                ClientStatusVo vo = new ClientStatusVo(response);
                String statusCode = vo.getStatus_code();
                // Both 200 and 201 count as success for the account-info request.
                if (statusCode.equals("200") || statusCode.equals("201")) {

                    Log.d(TAG, "client_status : " + vo.getAccount_status());
                    jp.ne.wi2.psa.common.log.Log.d(TAG, "account info:200");
                    // REProにユーザー基本情報をセット
                    Repro.setUserID(vo.getUser_id());
                    ReproHelper.shared().setUserProfile(RUserProfile.Keys.USER_ID, vo.getUser_id());
                    ReproHelper.shared().setUserProfileUserStatus(vo.getAccount_status());
                    ReproHelper.shared().setUserProfile(RUserProfile.Keys.BIRTHDAY, vo.getBirthday());
                    ReproHelper.shared().setUserProfileGender(vo.getGender());
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    // Removing the stored address means that opening the same link again finds an
                    // empty address and is rejected in onCreate.
                    editor.remove("RegistEmailAddress");
                    editor.apply();
                    // The crash-report keys are read from preferences rather than from the
                    // response, with defaults of "" for strings and 0 for numbers.
                    FirebaseCrashlytics.getInstance().setUserId(preferences.getString("ACCOUNT_USER_ID", ""));
                    FirebaseCrashlytics.getInstance().setCustomKey("ServiceID", String.valueOf(preferences.getInt("SERVICE_ID", 0)));
                    FirebaseCrashlytics.getInstance().setCustomKey("UserID", preferences.getString("ACCOUNT_USER_ID", ""));
                    FirebaseCrashlytics.getInstance().setCustomKey("PlanType", String.valueOf(preferences.getInt("PLAN_TYPE", 0)));

                    // Statuses "0" through "5" all proceed to the role lookup, and status "5" is
                    // later routed to RegistActivity in callSettingApi. Any other status ends in
                    // loginFailure.
                    switch (vo.getAccount_status()) {
                        case "0":
                        case "1":
                            callServiceApi(vo);
                            break;
                        case "2":
                        case "3":
                        case "4":
                            callServiceApi(vo);
                            break;
                        case "5":
                            callServiceApi(vo);
                            break;
                        default:
                            loginFailure();
                            break;
                    }
                } else if (statusCode.equals("404")) {
                    CustomProgressDialog.dismissDialog();
                    jp.ne.wi2.psa.common.log.Log.d(TAG, "account info: 404");
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_id_not_found)).show();
                    }
                    Log.d(TAG, "404");
                } else {
                    CustomProgressDialog.dismissDialog();
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_unknown)).show();
                    }
                }
            }
        });
    }

    /**
     * プロファイル取得
     */
    private void profileRequest() {
        // Requests the basic profile; on success it starts asynchronous parsing of it, and a
        // failure is only logged.
        ProfileDto data = new ProfileDto(ProfileDto.ProfileType.BASIC);
        ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
        apiAccessor.callSubscribeProfileApi(data, new FileGetCallback() {
            @Override
            public void onFail(Exception cause) {
                jp.ne.wi2.psa.common.log.Log.d("PostUserProfileFunc", "fail");
            }

            @Override
            public void onSuccess() {
                jp.ne.wi2.psa.common.log.Log.d("PostUserProfileFunc", "success");
                ProfileParser.parseProfileAsync(true);
            }
        });
    }

    private void moveRegist() {
        // The new-task and clear-task flags drop the existing task, so Back cannot return to this
        // registration screen.
        Intent intent = new Intent(this, RegistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void moveHome() {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = defaultPref.edit();
        // The VPN agreement flag is reset to false so the home flow starts without a recorded
        // agreement.
        editor.putBoolean("VPN_DIALOG_AGREE", false);
        editor.apply();

        // A Handler built with no arguments uses the current thread's looper, so profileRequest
        // runs after this method returns, once the home activity has been started.
        new Handler().post(() -> profileRequest());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the warning while the password contains any character repeated six or more times
        // in a row: the captured character plus at least five back-references. "abaaaaaa" has six
        // a's and shows it, while "aaaaab" has five and hides it. Strings shorter than six
        // characters cannot match, so they skip the regex.
        String p = s.toString();
        if ( p.length() >= 6 ) {
            String regex = ".*(.)\\1{5,}.*";
            if (p.matches(regex)) {
                passwordWarningText.setVisibility(View.VISIBLE);
            } else {
                passwordWarningText.setVisibility(View.GONE);
            }
        } else {
            passwordWarningText.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Dismisses the progress dialog left open by the request chain.
     */
    private void loginFailure() {
        // プログレスダイアログ非表示
        CustomProgressDialog.dismissDialog();

        // 認証失敗時、ユーザへ表示する
        if (TopActivity.getInstance() != null && !TopActivity.getInstance().isDestroyed()) {
            // The error is shown on TopActivity's instance rather than on this activity, so no
            // message appears when that instance is null or destroyed.
            CustomAlertDialog.createDefaultDialog(TopActivity.getInstance(), ResourceUtil.getString(R.string.error_unknown)).show();
        }
    }

    /**
     * Posts the TMS and VPN values from the role lookup as the account's settings, and on a 200
     * reply finishes registration. The try only covers building and sending the request;
     * exceptions inside the callbacks are not caught by it.
     */
    private void callSettingApi(ClientStatusVo vo, final boolean tmsValue, final boolean vpnValue){
        try {
            SettingDto data = new SettingDto(tmsValue, vpnValue);

            ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
            apiAccessor.callPostSetting(data, new MainThreadCallback() {
                @Override
                public void onFail(Exception cause) {
                    Log.e("callSettingApi", "FAIL", cause);
                    loginFailure();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    String resultCode = JsonUtil.getString(response, "response_code");
                    if ("200".equals(resultCode)) {
                        Log.d("callSettingApi", String.format("SETTING[TMS] = [%s]", tmsValue));
                        Log.d("callSettingApi", String.format("SETTING[VPN] = [%s]", vpnValue));

                        // The account is saved before navigation so the next screen can use it.
                        // Status "5" goes back to RegistActivity, and every other status goes to
                        // the home screen.
                        vo.saveAccount();
                        if ("5".equals(vo.getAccount_status())) {
                            moveRegist();
                        } else {
                            moveHome();
                        }
                        // AF イベント送信
                        AppsFlyerHelper.trackEventForRegistration(getApplicationContext(),"email");
                        // Registration is reported as an email sign-up to both tracking libraries.
                        ReproHelper.shared().track(REvent.RegisterUser.create("email"));
                        ClientStatusVo.SNS sns = vo.getSns().get(0);
                        sns.getType();
                        // The progress dialog is dismissed and this screen finished only after the
                        // next activity has been started.
                        CustomProgressDialog.dismissDialog();
                        finish();
                    } else {
                        Log.w("callSettingApi", String.format("API RESPONSE = [%s]", resultCode));
                        // Any reply code other than 200 ends the chain through loginFailure.
                        loginFailure();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("callSettingApi", "JSON", e);
            loginFailure();
        }
    }

    /**
     * account service api
     * @param vo
     */
    private void callServiceApi(ClientStatusVo vo) {
        // The service and menu ids from account info pick which role master entry is requested.
        final int serviceId = vo.getService_id();
        final int menuId = vo.getMenu_id();
        Log.d("callServiceApi", String.format("{ Account[SERVICE_ID]=%s }", serviceId));

        // 200 以外を返された場合は TMS の初期値を false とする
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor pref = preferences.edit();
        // commit writes synchronously, so the false defaults are stored before the role request is
        // sent and remain in place if it fails.
        pref.putBoolean("SETTING_MOBILE_DATA_SAVE", false);
        pref.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", false);
        pref.commit();

        try {
            ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
            apiAccessor.callMasterRoleApi(serviceId, menuId, new MainThreadCallback() {
                @Override
                public void onFail(Exception cause) {
                    Log.e("callServiceApi", "FAIL", cause);
                    loginFailure();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    RoleMasterVo resVo = new RoleMasterVo(response);
                    // The role data is used only when the reply code is 200 and at least one entry
                    // came back; otherwise the chain stops at loginFailure.
                    if ("200".equals(resVo.getResponseCode())) {
                        if (resVo.getCount() > 0) {
                            // 端末起動時点の機能使用方法を設定
                            Log.d("callServiceApi", String.format("{ tms_init_value=%s }", resVo.getInitTms()));
                            boolean tmsValue = resVo.getInitTms();
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                            SharedPreferences.Editor pref = preferences.edit();
                            pref.putBoolean("SETTING_MOBILE_DATA_SAVE", tmsValue);
                            pref.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", tmsValue);
                            // The role master's TMS, VPN, secure Wi-Fi and roaming values are
                            // stored alongside the starting TMS value for later screens.
                            pref.putBoolean("ROLE_TMS_MST", resVo.useTms());
                            pref.putBoolean("ROLE_VPN_MST", resVo.useVpn());
                            pref.putString("ROLE_SECURE_WIFI_MST", resVo.getSecureWifi());
                            pref.putString("ROLE_OPEN_ROAMING_MST", resVo.getOpenRoaming());
                            pref.commit();

                            // The same VPN value stored as the role flag is posted as the
                            // account's VPN setting.
                            boolean vpnValue = resVo.useVpn();
                            callSettingApi(vo, tmsValue, vpnValue);
                        } else {
                            Log.w("callServiceApi", "SERVICE COUNT = [0]");
                            loginFailure();
                        }
                    } else {
                        Log.w("callServiceApi", String.format("API RESPONSE = [%s]", resVo.getResponseCode()));
                        loginFailure();
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or sending the role request, not those
            // thrown later in its callbacks.
            Log.e("callServiceApi", "JSON", e);
            loginFailure();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the send button when the screen is shown again, in case a previous tap left
        // it disabled.
        setButtonEnabled(true);
    }

    private void setButtonEnabled(boolean isEnabled) {
        if (sendButton != null) {
            sendButton.setEnabled(isEnabled);
        }
    }

    /**
     * Opens the URL in whatever app handles VIEW intents. When no app can handle it, the exception
     * is only logged, and callers still finish the activity.
     */
    private void openBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
