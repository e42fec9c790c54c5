/*
 * Builds a contact form screen that shows device details, fills in the user's email and user ID
 * from an account lookup, collects an inquiry and posts it. onCreateView reads device and
 * preference data, wires the date/time picker, header links and send button, then calls
 * getAccountInfo, whose success path hands the response to setAccountInfoToUI. Pressing send reads
 * every field and validates in a fixed order: item, content, email present, email format,
 * confirmation match. Only after all of these pass does it build a ContactDto and call the contact
 * API. Each API callback checks that the activity still exists before showing a dialog, because a
 * response can arrive after the screen has gone.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.ValidateUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.fragment.base.BaseInputFragment;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.contact.ContactDto;
import jp.ne.wi2.psa.service.logic.api.ApiAccessor;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomEditText;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

public class ContactUsFragment extends BaseInputFragment {
    /** ログタグ. */
    private static final String LOG_TAG = ContactUsFragment.class.getSimpleName();

    // メールアドレス
    private CustomEditText m_emailText;
    // 確認メールアドレス
    private CustomEditText m_confirmEmailText;
    // OSバージョン
    private CustomEditText m_osVerText;
    // OS、機種
    private CustomEditText m_osText;
    // 機種名(モデル)
    private CustomEditText m_modelText;
    // キャリア名
    private CustomEditText m_carrierText;
    // お問い合わせ箇所
    private CustomEditText m_contentsAdressText;
    // ユーザID
    private CustomEditText m_userIdText;
    // お問い合わせ内容
    private CustomEditText m_contactUsText;
    // アプリバージョン
    private CustomEditText m_appVersionText;
    // SSID
    private CustomEditText m_ssidText;
    // お問い合わせ日時
    private CustomEditText m_contactDayText;
    // 送信ボタン
    private CustomImageButton m_sendButton;
    // 項目選択スピナー
    private Spinner m_itemSpinner;

    /**
     * Holds the last dialog created by isRightEmail; it is replaced on each failed email check.
     */
    private AlertDialog customAlertDialog;

    /**
     * Fragment生成時に呼ばれるメソッドです。<br>
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // header_title is looked up inside the contact_us_header view, so only the header
        // belonging to this layout is changed.
        CustomTextView headerTitle = (CustomTextView) view.findViewById(R.id.contact_us_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.title_contact_us);

        view.findViewById(R.id.contact_us_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                popBackStack();
            }
        });

        // Preferences are read once here; both the four setting flags and DEVICE_ID below come
        // from the app's default shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        CustomTextView checkWhenNoWifiConnectionTextView = (CustomTextView) view.findViewById(R.id.contact_us_check_when_no_wifi_connection);
        checkWhenNoWifiConnectionTextView.setHighlight(true);
        checkWhenNoWifiConnectionTextView.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The tap is recorded as a tracking event before the screen changes.
                ReproHelper.shared().track(REvent.CheckWhenNoWifiConnection.ACTION_CONTACT_CHECK_WHEN_NO_WIFI_CONNECTION);
                moveToCheckWhenNoWifiConnection();
            }
        });

        // OSバージョン
        m_osVerText = (CustomEditText) view.findViewById(R.id.device_info_osver);
        // The device fields are display labels only; the send handler reads Build and the
        // TelephonyManager again instead of parsing these texts.
        String OSVer = Build.VERSION.RELEASE;
        m_osVerText.setText("OSバージョン: " + OSVer);

        // OS
        m_osText = (CustomEditText) view.findViewById(R.id.device_info_os);
        m_osText.setText("OS: Android");

        // 機種名(モデル)
        m_modelText = (CustomEditText) view.findViewById(R.id.device_info_model);
        String model = Build.MODEL;
        m_modelText.setText("機種名(モデル): " + model);

        // キャリア名
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
                getActivity().TELEPHONY_SERVICE);
        m_carrierText = (CustomEditText) view.findViewById(R.id.device_info_carrier);
        // getSimOperatorName can return an empty string when no operator name is available,
        // leaving the label with nothing after the colon.
        String carrier = tm.getSimOperatorName();
        m_carrierText.setText("キャリア名: " + carrier);

        // ユーザID
        m_userIdText = (CustomEditText) view.findViewById(R.id.user_id_text);

        // アプリのバージョン名
        m_appVersionText = (CustomEditText) view.findViewById(R.id.app_version_text);
        // The app version shown here is a literal, and the send handler sends the same literal as
        // app_version.
        String appVersion = "1.15.5";

        m_appVersionText.setText(appVersion);

        // Each flag starts as "OFF" and becomes "ON" only when its preference is true; a
        // preference that was never stored counts as false.
        String SettingFreeWiFi = "OFF";
        String SettingMobileDataSave = "OFF";
        String SettingNotification = "OFF";
        String SettingAutoEncrytion = "OFF";

        // FreeWiFi自動接続
        if (preferences.getBoolean("SETTING_FREE_WIFI", false)) {
            Log.d(LOG_TAG, "FreeWi-Fi: ON");
            SettingFreeWiFi = "ON";
        } else {
            Log.d(LOG_TAG, "FreeWi-Fi: OFF");
        }

        // モバイルデータ通信の節約
        if (preferences.getBoolean("SETTING_MOBILE_DATA_SAVE", false)) {
            Log.d(LOG_TAG, "SETTING_MOBILE_DATA_SAVE: ON");
            SettingMobileDataSave = "ON";
        } else {
            Log.d(LOG_TAG, "SETTING_MOBILE_DATA_SAVE: OFF");
        }

        // VPN/スポット接続時に通知
        if (preferences.getBoolean("SETTING_NOTIFICATION", false)) {
            Log.d(LOG_TAG, "SETTING_NOTIFICATION: ON");
            SettingNotification = "ON";
        } else {
            Log.d(LOG_TAG, "SETTING_NOTIFICATION: OFF");
        }

        // フリーWiFi自動接続保護(VPN)
        if (preferences.getBoolean("SETTING_AUTO_ENCRYPTION", false)) {
            Log.d(LOG_TAG, "SETTING_AUTO_ENCRYPTION: ON");
            SettingAutoEncrytion = "ON";
        } else {
            Log.d(LOG_TAG, "SETTING_AUTO_ENCRYPTION: OFF");
        }

        // Packs the four flags and the stored device ID into a JSON-shaped string that is sent as
        // other_device_info. It is built once when the view is created, so a setting changed while
        // this screen stays open is not reflected until the view is rebuilt. A missing DEVICE_ID
        // becomes an empty value. Example: with only free Wi-Fi enabled, the first value is ON and
        // the other three are OFF.
        String other_device_info = "{\"FreeWi-Fi自動接続\":\"" + SettingFreeWiFi +
                "\",\"モバイルデータ通信の節約\":\"" + SettingMobileDataSave +
                "\",\"VPN/スポット接続時に通知\":\"" + SettingNotification +
                "\",\"フリーWi-Fi自動接続保護(VPN)\":\"" + SettingAutoEncrytion +
                "\",\"Device_id\":\"" + preferences.getString("DEVICE_ID", "") + "\"}";

        // These fields must be assigned before getAccountInfo is called further down, because its
        // success callback writes into m_emailText and m_userIdText.
        m_itemSpinner = (Spinner) view.findViewById(R.id.contact_item_text);
        m_sendButton = (CustomImageButton) view.findViewById(R.id.contact_send_button);
        m_emailText = (CustomEditText) view.findViewById(R.id.contact_us_mail_text);
        m_contactUsText = (CustomEditText) view.findViewById(R.id.contact_us_text);
        m_ssidText = (CustomEditText) view.findViewById(R.id.contact_ssid_text);
        m_confirmEmailText = (CustomEditText) view.findViewById(R.id.contact_us_confirm_mail_text);
        m_contentsAdressText = (CustomEditText) view.findViewById(R.id.contact_us_place_text);
        m_contactDayText = (CustomEditText) view.findViewById(R.id.contact_us_day_text);
        m_contactDayText.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {

                // The Calendar is taken at tap time and seeds both pickers with the current date,
                // hour and minute.
                final Calendar date = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener dateListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year_m,
                                                  int monthOfYear, int dayOfMonth) {
                                // The time picker opens only after a date is chosen, so cancelling
                                // the date dialog leaves the field unchanged.
                                TimePickerDialog.OnTimeSetListener listener =
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                                  int minute) {
                                                // monthOfYear is zero-based, hence the +1. %02d pads
                                                // to two digits, so month 0, day 5, hour 9 and
                                                // minute 7 appear as 01, 05, 09 and 07.
                                                m_contactDayText.setText(String.format("%d/%02d/%02d  %02d:%02d", year_m, monthOfYear + 1, dayOfMonth, hourOfDay, minute));
                                                // setHeight takes pixels, so once the field holds a
                                                // date it is fixed at 100 pixels high.
                                                m_contactDayText.setHeight(100);
                                            }
                                        };

                                int hour = date.get(Calendar.HOUR_OF_DAY);
                                int minute = date.get(Calendar.MINUTE);
                                // The false argument opens the picker in 12-hour mode rather than
                                // 24-hour mode.
                                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DatePickerTheme,
                                        listener, hour, minute, false);
                                timePickerDialog.show();
                            }
                        };

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerTheme,
                        dateListener, date.get(Calendar.YEAR)
                        , date.get(Calendar.MONTH), date.get(Calendar.DATE));
                // This caps the selectable date at the current moment so no future day can be
                // picked. The time picker has no such limit, so a later hour on today's date is
                // still accepted.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        //項目選択
        final List<String> contact_item_array = Arrays.asList(PSAApp.getInstance().getResources().getStringArray(R.array.spinner_items));

        // A tap anywhere on the item row opens the spinner's drop-down, not just a tap on the
        // spinner itself.
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.input_item_layout);
        buttonLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                m_itemSpinner.performClick();
            }
        });


        // アカウント情報を取得
        getAccountInfo();

        CustomTextView customTextView = (CustomTextView) view.findViewById(R.id.contact_us_url);
        customTextView.setHighlight(true);
        customTextView.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Opens the contact URL from resources in whichever app handles ACTION_VIEW for
                // it.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ResourceUtil.getString(R.string.url_contact_us)));
                startActivity(intent);
            }
        });

        m_sendButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {

                // All inputs are read at tap time, so edits made after the account lookup are what
                // get sent.
                String mail = m_emailText.getText().toString();
                String confirmMail = m_confirmEmailText.getText().toString();
                String contentsAddress = m_contentsAdressText.getText().toString();
                String contactUs = m_contactUsText.getText().toString();
                String ssid = m_ssidText.getText().toString();
                String contactItem = m_itemSpinner.getSelectedItem().toString();
                String contactDay = m_contactDayText.getText().toString();
                String userID = m_userIdText.getText().toString();

                // Device values are read again here, so the DTO gets the raw values without the
                // display prefixes used in the label fields.
                String osVersion = Build.VERSION.RELEASE;
                String carrier = tm.getSimOperatorName();
                String model = Build.MODEL;
                String osType = "Android";
                // phoneName holds the same version literal shown in m_appVersionText and is sent
                // as app_version.
                String phoneName = "1.15.5";

                // Position 0 of spinner_items is treated as the unselected placeholder and
                // rejected. Any other match passes, and a value not found in the array gives -1,
                // which also passes.
                if (contact_item_array.indexOf(contactItem) == 0) {
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.contact_us_item_error)).show();
                    return;
                }
                // Each check shows its own dialog and returns, so only the first failing rule is
                // reported.
                if (contactUs.length() == 0) {
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.contact_us_content_error)).show();
                    return;
                }
                if (mail.length() == 0) {
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.contact_us_no_mail_error)).show();
                    return;
                }

                // isRightEmail shows its own dialog when it returns false, so nothing more is
                // shown here.
                if (!isRightEmail(mail, getActivity())) {
                    return;
                }
                // The confirmation must equal the email exactly, case included. A mismatch shows
                // an error and no request is sent.
                if (!mail.equals(confirmMail)) {
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.contact_us_mail_error)).show();
                } else {
                    ApiAccessor accessor = ApiAccessorImpl.getInstance();

                    // Optional fields such as place, SSID and date are sent as typed, including
                    // empty strings.
                    ContactDto dto = new ContactDto();

                    dto.contact_item = contactItem;
                    dto.contact_text = contactUs;
                    dto.email = mail;
                    dto.use_place = contentsAddress;
                    dto.use_ssid = ssid;
                    dto.use_date = contactDay;
                    dto.user_id = userID;
                    dto.app_version = phoneName;
                    dto.os_version = osVersion;
                    dto.os_type = osType;
                    dto.carrier = carrier;
                    dto.model = model;
                    dto.other_device_info = other_device_info;

                    // コンタクトAPI
                    try {
                        // コンタクト情報の登録
                        accessor.callPostContactInfo(dto, new MainThreadCallback() {

                            @Override
                            public void onFail(Exception e) {
                                // The activity can be null or destroyed by the time a callback
                                // runs; this guard keeps a dialog from being built on it.
                                if (getActivity() == null || getActivity().isDestroyed()) return;
                                CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_connection_retry)).show();
                            }

                            @Override
                            public void onSuccess(JSONObject responseJSONObject) {
                                // The progress dialog is closed before response_code is checked,
                                // so every success branch starts with it dismissed.
                                CustomProgressDialog.dismissDialog();
                                String response_code = JsonUtil.getString(responseJSONObject, "response_code");

                                // Code 200 means the contact was accepted. The dismiss listener
                                // closes this screen only after the user closes the confirmation
                                // dialog.
                                if (response_code.equals("200")) {
                                    if (getActivity() == null || getActivity().isDestroyed()) return;
                                    AlertDialog dialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.contact_us_send_daialog));
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            getFragmentManager().popBackStack();
                                        }
                                    });
                                    dialog.show();
                                } else if (response_code.equals("400")) {
                                    if (getActivity() == null || getActivity().isDestroyed()) return;
                                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_unknown)).show();
                                } else if (response_code.equals("401")) {
                                    if (getActivity() == null || getActivity().isDestroyed()) return;
                                    CustomProgressDialog.dismissDialog();
                                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_unknown)).show();
                                } else {
                                    if (getActivity() == null || getActivity().isDestroyed()) return;
                                    CustomProgressDialog.dismissDialog();
                                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_server2)).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // JSON変換失敗
                        Log.e("ContactUsFragment->callPostContactInfoApi()", "JSON", e);
                    }
                }
            }
        });
        // キーボード以外を押したときにキーボードを閉じる
        CloseKeyboardMethod.setupUI(view.findViewById(R.id.fragment_change_user_info_body_layout));

        return view;
    }

    /**
     * 引数のメールアドレスが正しいかをチェックします。<br>
     *
     * @param emailAddress .
     * @return true:正常 false:エラー
     */
    private boolean isRightEmail(String emailAddress, Activity activity) {
        // Empty and malformed addresses both show the email_is_not dialog and return false. With
        // no live activity the method still returns false but shows nothing.
        if (TextUtils.isEmpty(emailAddress)) {
            if (activity == null || activity.isDestroyed()) {
                return false;
            }
            customAlertDialog = CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.email_is_not));
            customAlertDialog.show();
            return false;
        } else {
            // The format rule itself is left to ValidateUtil.isEmail; this method only chooses
            // between showing a dialog and returning true.
            if (!ValidateUtil.isEmail(emailAddress)) {
                if (activity == null || activity.isDestroyed()) {
                    return false;
                }
                customAlertDialog = CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.email_is_not));
                customAlertDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * アカウント情報取得APIを呼び出します。
     */
    private void getAccountInfo() {

        // Asks the account API for just the status, user_id and email parts of the account.
        ArrayList<String> includes = new ArrayList<>();
        includes.add("status");
        includes.add("user_id");
        includes.add("email");
        AccountStatusDto accountStatusDto = new AccountStatusDto(includes);

        // The activity is captured once here; the callbacks check this reference rather than
        // calling getActivity again.
        final Activity activity = getActivity();

        ApiAccessorImpl.getInstance().callGetAccountInfoApi(accountStatusDto, new MainThreadCallback() {

            @Override
            public void onFail(Exception ex) {
                // The progress dialog is closed first on both paths, before any check on the
                // activity.
                CustomProgressDialog.dismissDialog();

                if (null == activity || activity.isDestroyed()) {
                    return;
                }
                CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.communication_error)).show();
            }

            @Override
            public void onSuccess(JSONObject responseJsonObject) {
                CustomProgressDialog.dismissDialog();

                ClientStatusVo clientStatusVo = new ClientStatusVo(responseJsonObject);
                String status_code = clientStatusVo.getStatus_code();

                // On 200 the account is saved through saveAccount before the fields are filled.
                if (status_code.equals("200")) {
                    clientStatusVo.saveAccount();
                    setAccountInfoToUI(clientStatusVo);
                } else if (status_code.equals("404")) {
                    if (null == activity || activity.isDestroyed()) {
                        return;
                    }
                    CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                } else {
                    if (null == activity || activity.isDestroyed()) {
                        return;
                    }
                    CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                }
            }
        });
    }


    /**
     * アカウント情報をUIに反映します。
     *
     * @param clientStatusVo ユーザ情報.
     */
    private void setAccountInfoToUI(ClientStatusVo clientStatusVo) {

        // メールアドレス
        m_emailText.setText(clientStatusVo.getEmail());
        // User Id
        m_userIdText.setText(clientStatusVo.getUser_id());


    }

    /**
     * お使いのWi-Fiが受信しない場合にあるかの説明画面に遷移します。<br>
     */
    private void moveToCheckWhenNoWifiConnection() {
        // A new fragment is made on each tap. The replace with addToBackStack lets back return
        // here, and the third and fourth animation arguments are used when the fragment is popped.
        // Nothing happens when the fragment has no activity.
        CheckWhenNoWifiConnectionFragment checkWhenNoWifiConnectionFragment = new CheckWhenNoWifiConnectionFragment();
        if(getActivity() != null){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.menu_container, checkWhenNoWifiConnectionFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
