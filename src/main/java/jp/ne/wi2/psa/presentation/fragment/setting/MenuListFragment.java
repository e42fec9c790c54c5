/*
 * Builds and runs the settings menu screen. onCreateView inflates the layout, attaches a click
 * handler to each menu row, then calls updateMenuList to show or hide rows from values in the
 * default SharedPreferences. Most rows open a detail screen through displayFragment, while others
 * open a URL or a dialog. The profile-download row chains the update API, an optional add-area
 * agreement screen that reports back through onActivityResult with request code 11, and dlProfile.
 * Screens requested by a push notification are stored with setPushFragment and shown by
 * forPushNotification. The static fields fragment and isFirstFragment are shared by every instance
 * of the class.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.service.TotalTrafficService;
import jp.ne.wi2.psa.common.consts.Consts;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ProfileUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.regist.PaidPlanSelectFragment;
import jp.ne.wi2.psa.presentation.dialog.TutorialAuWiFiSettingDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialBatterySettingDialog;
import jp.ne.wi2.psa.presentation.fragment.base.BaseHandlerFragment;
import jp.ne.wi2.psa.presentation.fragment.home.AddAreaAgreementFragment;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.ApiAccessor;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.UpdateVo;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkManager;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;
import jp.ne.wi2.psa.view.HighlightLinearLayout;

import org.json.JSONObject;

public class MenuListFragment extends BaseHandlerFragment {

    /**
     * Message code that processMessage maps to forPushNotification. It is sent at the end of
     * onCreateView and by sendMessagePushNotification.
     */
    public static final int MSG_PUSH_NOTIFICATION = 1;
    private static final String LOG_TAG = "MenuListFragment";
    /** Unbinder. */
    private Unbinder unbinder;
    /**
     * Static reference to the most recently created instance, set in onCreateView. The add-area
     * agreement screen gets it as its target fragment, so that screen's result comes back to
     * onActivityResult on that instance.
     */
    public static MenuListFragment fragment;
    /** Profile取得有効フラグ. */
    private boolean dlProfileflag = false;

    /**
     * Static, so every instance shares one value. It becomes false whenever this class pushes a
     * screen into menu_container, and true again in onDestroy or through setFirstFragmentFlag.
     */
    private static boolean isFirstFragment = true;

    /**
     * Screen waiting to be shown for a push notification. forPushNotification shows it and sets it
     * back to null, so each stored screen is shown once.
     */
    private Fragment pushFragment;

    /**
     * Host activity, cast to HomeActivity in onCreateView, so any other host type makes that cast
     * throw ClassCastException. transitToChangeUserInfo and the app-stop handler use it.
     */
    private HomeActivity activity = null;

    /**
     * Heading of the paid-service section. updateMenuList hides it when the isKonicaMinolta,
     * isEconnectAccount or isGakuninAccount checks are true.
     */
    private CustomTextView paidServiceTextView;

    /**
     * Last alert this fragment created and showed. onDestroyView dismisses it so the dialog window
     * does not outlive the view. Each new alert overwrites the reference.
     */
    private AlertDialog customAlertDialog;

    /** 契約済みサービス. */
    private LinearLayout listPaidServiceLayout;

    /** 有料サービス登録. */
    private HighlightLinearLayout registPaidServiceLayout;

    /** 有料サービス登録解除. */
    private HighlightLinearLayout menuUnregistServiceLayout;

    /** MACアドレス管理. */
    private HighlightLinearLayout menuMacAddressManagement;

    /** ユーザ情報削除. */
    private HighlightLinearLayout menuCancelRegistInfoLayout;

    /** 契約・購入履歴. */
    private HighlightLinearLayout menuPurchaseHistory;

    /** 購入情報反映. */
    private HighlightLinearLayout menuPurchaseReflection;

    /** お問い合わせ. */
    private HighlightLinearLayout menuContactUs;

    /** ヘルプ. */
    private LinearLayout menuHelp;

    /** お知らせ. */
    private HighlightLinearLayout menuNotificationList;

    /** アプリ操作方法. */
    private HighlightLinearLayout menuAppTutorial;

    /** 利用規約. */
    private HighlightLinearLayout menuTermsOfService;

    /** 利用規約（econnect）　. */
    private HighlightLinearLayout menuTermsOfServiceEconnect;

    /** Open Roaming利用規約 . */
    private HighlightLinearLayout menuTermsOpenRoaming;

    /**
     * Wi-Fi optimization row. It is a field rather than a local because updateMenuList hides it
     * again for eConnect accounts after onCreateView has set it up.
     */
    private HighlightLinearLayout networkSettingLayout;


    /** 災害対応オプション. */
    @BindView(R.id.menu_disaster_option)
    HighlightLinearLayout mDisasterOption;

    /**
     * Releases the ButterKnife bindings made in onCreateView. It also closes any alert still
     * showing, because the view the alert belongs to is going away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks up TutorialAuWiFiSettingDialog by its tag in the activity's support fragment
        // manager. If one is still registered, it is removed on every resume, so that tutorial
        // never stays on screen when the user returns here.
        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(TutorialAuWiFiSettingDialog.TAG);
        if (dialog != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The order of steps matters here. ButterKnife.bind runs before any bound field is used. Every
     * row field that updateMenuList reads is assigned before its call below. The push-notification
     * message is sent last, so forPushNotification works on a fully built view. The activity cast
     * and the static fragment reference come first because click handlers and the agreement flow
     * rely on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        fragment = this;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        final String accountStatus = prefs.getString("ACCOUNT_STATUS", "2");

        // Passes false for attachToRoot because the fragment framework adds the returned view to
        // the container itself.
        View thisView = inflater.inflate(R.layout.fragment_menu_list, viewGroup, false);
        unbinder = ButterKnife.bind(this, thisView);

        final View include = thisView.findViewById(R.id.menu_list_header);
        CustomTextView headerTitle = (CustomTextView) include.findViewById(R.id.header_title);
        headerTitle.setText(R.string.menu);

        // INVISIBLE rather than GONE keeps the back button's space in the header layout while
        // hiding it on this top-level screen.
        include.findViewById(R.id.header_back_button).setVisibility(View.INVISIBLE);

        CustomTextView version = (CustomTextView) thisView.findViewById(R.id.version);
        // The version label is the string resource followed by a fixed text.
        version.setText(ResourceUtil.getString(R.string.version) + "1.15.5");

        //ユーザ情報の変更
        final HighlightLinearLayout changeUserInfoLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_change_user_info_layout);
        // Goes through transitToChangeUserInfo, which checks for an active connection before
        // opening the screen.
        changeUserInfoLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_CHANGE_USER_INFO);
                transitToChangeUserInfo();
                changeUserInfoLayout.notPressTwice();
            }
        });

        //ユーザ情報削除
        menuCancelRegistInfoLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_cancel_regist_info_layout);
        menuCancelRegistInfoLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_DELETE_USER_INFO);
                // This row's visibility is set in updateMenuList. It is shown for eConnect and
                // Gakunin accounts and hidden for all others.
                displayFragment(new DeleteUserInfoFragment());
                menuCancelRegistInfoLayout.notPressTwice();
            }
        });

        //WiFi利用時の設定
        final HighlightLinearLayout wifiAreaOptionLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_wifi_setting);
        wifiAreaOptionLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_WIFI_AREA_OPTION);
                displayFragment(new WifiOptionFragment());
                wifiAreaOptionLayout.notPressTwice();
            }
        });

        //Wi-Fi最適化
        networkSettingLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_network_setting_layout);

        // The optimization row is hidden only when the device runs API level 29 exactly. Every
        // other level shows it and gets a listener, although updateMenuList can hide it again for
        // eConnect accounts.
        if(Build.VERSION.SDK_INT == 29){
            networkSettingLayout.setVisibility(View.GONE);
        } else {
            networkSettingLayout.setVisibility(View.VISIBLE);
            networkSettingLayout.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    ReproHelper.shared().track(REvent.Menu.ACTION_MENU_WIFI_OPTIMIZE);
                    displayFragment(new NetworkSettingsFragment());
                    networkSettingLayout.notPressTwice();
                }
            });
        }

        final HighlightLinearLayout batterySettingLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_battery_setting_layout);
        // The platform's battery-optimization exemption exists from API 23 (M), so the row is
        // hidden below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            batterySettingLayout.setVisibility(View.GONE);
        } else {
            batterySettingLayout.setVisibility(View.VISIBLE);
            batterySettingLayout.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    batterySettingLayout.notPressTwice();
                    ReproHelper.shared().trackActionBatterySetting(getContext());
                    // If the app is already exempt from battery optimization, only an information
                    // dialog with a close button appears. It cannot be cancelled by tapping
                    // outside or pressing Back. Otherwise the battery tutorial dialog is shown
                    // through the activity's fragment manager.
                    if (DeviceUtil.isIgnoringBatteryOptimizations(getContext())) {
                        new AlertDialog.Builder(getContext())
                            .setTitle(null)
                            .setMessage(ResourceUtil.getString(R.string.tutorial_battery_ignoring_message))
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_close),null)
                            .setCancelable(false)
                            .create()
                            .show();
                    } else {
                        new TutorialBatterySettingDialog(true).show(getActivity().getSupportFragmentManager());
                    }
                }
            });
        }

        //契約済みサービス
        paidServiceTextView = (CustomTextView) thisView.findViewById(R.id.menu_paid_service);
        // These paid-service rows get their visibility and click listeners in updateMenuList, not
        // here, because both depend on account values that updateMenuList reads again on every
        // call.
        registPaidServiceLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_regist_paid_service);
        menuUnregistServiceLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_unregist_service);
        listPaidServiceLayout = (LinearLayout) thisView.findViewById(R.id.menu_list_paid_service_layout);

        //契約・購入履歴
        menuPurchaseHistory = (HighlightLinearLayout) thisView.findViewById(R.id.menu_purchase_history);

        //購入情報反映
        menuPurchaseReflection = (HighlightLinearLayout) thisView.findViewById(R.id.menu_purchase_reflection);

        //ヘルプ
        menuHelp = (LinearLayout) thisView.findViewById(R.id.menu_list_help);

        //お知らせ
        menuNotificationList = (HighlightLinearLayout) thisView.findViewById(R.id.menu_notification_list);
        menuNotificationList.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Records two tracking events, the menu tap and the notice screen, before opening
                // the list.
                NotificationListFragment notificationListFragment = new NotificationListFragment();
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_NOTICE);
                ReproHelper.shared().track(REvent.Notice.SCREEN_NOTIFY);
                displayFragment(notificationListFragment);
                menuNotificationList.notPressTwice();
            }
        });

        //お問い合わせ
        menuContactUs = (HighlightLinearLayout) thisView.findViewById(R.id.menu_contact_us);
        menuContactUs.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_CONTACT);
                displayFragment(new ContactUsFragment());
                menuContactUs.notPressTwice();
            }
        });

        //MACアドレス管理
        menuMacAddressManagement = (HighlightLinearLayout) thisView.findViewById(R.id.menu_mac_address_management);
        menuMacAddressManagement.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_MAC_ADDRESS_MANAGEMENT);
                displayFragment(new MacAddressManagementFragment());
                menuMacAddressManagement.notPressTwice();
            }
        });

        //アプリ操作方法
        menuAppTutorial = (HighlightLinearLayout) thisView.findViewById(R.id.menu_app_tutorial);
        menuAppTutorial.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_TUTORIAL);
                // The local named fragment only shadows the static field inside this handler; the
                // static reference is not changed.
                AppTutorialFragment fragment = new AppTutorialFragment();
                displayFragment(fragment);
                menuAppTutorial.notPressTwice();
            }
        });

        //利用規約
        menuTermsOfService = (HighlightLinearLayout) thisView.findViewById(R.id.menu_terms_of_service);
        menuTermsOfService.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_TERMS);
                // loadUrl hands the URL to an external viewer and catches any failure, so a
                // missing viewer does not crash the menu.
                loadUrl(getString(R.string.url_terms_of_service_body));
                menuTermsOfService.notPressTwice();
            }
        });

        //利用規約（econnect）
        menuTermsOfServiceEconnect = (HighlightLinearLayout) thisView.findViewById(R.id.menu_terms_of_service_econnect);
        menuTermsOfServiceEconnect.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                loadUrl(getString(R.string.url_terms_of_econnect_service_body));
                menuTermsOfServiceEconnect.notPressTwice();
            }
        });


        //Open Roaming利用規約
        menuTermsOpenRoaming = (HighlightLinearLayout) thisView.findViewById(R.id.menu_open_roaming_terms);
        menuTermsOpenRoaming.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                loadUrl(getString(R.string.url_open_roaming_terms));
                menuTermsOpenRoaming.notPressTwice();
            }
        });

        //非表示・表示処理
        updateMenuList();

        //FAQ
        final HighlightLinearLayout menuFAQ = (HighlightLinearLayout) thisView.findViewById(R.id.menu_faq);
        menuFAQ.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_FAQ);
                Uri uri = Uri.parse(getString(R.string.url_frequently_asked_questions));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                menuFAQ.notPressTwice();
            }
        });


        //プロファイルダウンロード
        HighlightLinearLayout menuProfileDownload = (HighlightLinearLayout) thisView.findViewById(R.id.menu_profile_dl);
        menuProfileDownload.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {

                // Shows a progress dialog and asks the update API for current data. On success it
                // either downloads the profile at once or first offers the add-area agreement
                // screen. Both callbacks dismiss the progress dialog before anything else.
                try {
                    ApiAccessor apiAccessor = ApiAccessorImpl.getInstance();
                    //プログレスON
                    CustomProgressDialog.show(getContext());

                    apiAccessor.callGetUpdateApi(new MainThreadCallback() {
                        @Override
                        public void onFail(Exception e) {
                            Log.e(LOG_TAG, "failed update api", e);
                            //プログレスOFF
                            CustomProgressDialog.dismissDialog();
                            // The response arrives after the click, and the user may have left by
                            // then. The alert is only built while the activity exists and is not
                            // destroyed, because a dialog cannot be shown on a destroyed activity.
                            if (getActivity() != null && !getActivity().isDestroyed()) {
                                customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_connection_retry));
                                customAlertDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            // Parses the response before the liveness check, so the parsing work
                            // is done even when the result is then dropped.
                            UpdateVo updateVo = new UpdateVo(result);
                            //プログレスOFF
                            CustomProgressDialog.dismissDialog();
                            if (getActivity() == null || getActivity().isDestroyed()) {
                                return;
                            }
                            //updateDateが変わったら、エリア追加の確認ダイアログを表示
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                            // With nothing stored, the default "" is what gets compared, so any
                            // non-empty date from the server leads to the add-area prompt.
                            String wifiAuthInfoUpdateDate = prefs.getString("WIFI_AUTH_INFO_UPDATE_DATE", "");
                            //wifiAuthInfoUpdateDateが異なる場合
                            if (!updateVo.wifiAuthInfo.updateDate.equals(wifiAuthInfoUpdateDate)) {
                                new AlertDialog.Builder(getContext())
                                    .setMessage(ResourceUtil.getString(R.string.profile_download_add_area))
                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_yes_eng), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AddAreaAgreementFragment fragment = new AddAreaAgreementFragment();
                                            // Yes opens the agreement screen with the static
                                            // instance as target and request code 11.
                                            // onActivityResult matches that code and, on
                                            // RESULT_OK, enables free Wi-Fi and downloads. This
                                            // transaction does not go through displayFragment, so
                                            // it is pushed even when the back stack is not empty.
                                            fragment.setTargetFragment(MenuListFragment.fragment, 11);
                                            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.no_anim, 0, R.anim.slide_out_right).replace(R.id.menu_container, fragment).addToBackStack(null).commit();
                                            isFirstFragment = false;
                                        }
                                    })
                                    .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_no_eng),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // No skips the agreement screen and starts the
                                                // profile download immediately.
                                                dlProfile();
                                            }
                                        })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            } else {
                                //updateDateが同じ場合はそのままダウンロードする
                                dlProfile();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Only exceptions thrown while starting the request land here. Failures of the
                    // request itself arrive in onFail.
                    Log.e(LOG_TAG, "failed update api", e);
                }

                // Tracked after the request is started, whether or not starting it threw.
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_PROFILE_DOWNLOAD);
            }
        });


        //SSIDのリスト
        final HighlightLinearLayout menuSsidList = (HighlightLinearLayout) thisView.findViewById(R.id.menu_ssid_list);
        menuSsidList.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_WIFI_SPOT);
                displayFragment(new SsidListFragment());
                menuSsidList.notPressTwice();
            }
        });


        //法人ご契約者様（団体個人様含む）向け
        final HighlightLinearLayout menuForBusinessAssociatedCustomerLayout = (HighlightLinearLayout) thisView.findViewById(R.id.menu_for_business_associated_customer);
        menuForBusinessAssociatedCustomerLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_FOR_BUSINESS_ASSOCIATED_CUSTOMER);
                displayFragment(new ForBusinessAssociatedCustomerFragment());
                menuForBusinessAssociatedCustomerLayout.notPressTwice();
            }
        });

        //利用端末一覧
        final HighlightLinearLayout menuUsedDeviceList = (HighlightLinearLayout) thisView.findViewById(R.id.menu_used_device_list);
        menuUsedDeviceList.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_USED_DEVICE_LIST);
                displayFragment(new UsedDeviceListFragment());
                menuUsedDeviceList.notPressTwice();
            }
        });

        //フリーWi-Fi利用者履歴
        final HighlightLinearLayout menuFreeWifiHistory = (HighlightLinearLayout) thisView.findViewById(R.id.menu_free_wifi_history);
        menuFreeWifiHistory.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                FreeWifiHistoryFragment freeWifiHistoryFragment = new FreeWifiHistoryFragment();
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_FREE_WIFI_HISTORY);
                displayFragment(freeWifiHistoryFragment);
                menuFreeWifiHistory.notPressTwice();
            }
        });

        //プライバシーポリシーと利用者に関する情報の取扱い
        //プライバシーポリシー
        final HighlightLinearLayout menuPrivacyPolicy = (HighlightLinearLayout) thisView.findViewById(R.id.menu_privacy_policy);
        menuPrivacyPolicy.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_PRIVACY);
                loadUrl(getString(R.string.url_privacy_policy));
                menuPrivacyPolicy.notPressTwice();
            }
        });

        //利用者に関する情報の取扱い
        final HighlightLinearLayout menuInformationPolicy = (HighlightLinearLayout) thisView.findViewById(R.id.menu_information_policy);
        menuInformationPolicy.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_PRIVACY_UTILIZATION);
                loadUrl(getString(R.string.url_privacy_utilization));
                menuInformationPolicy.notPressTwice();
            }
        });

        //公衆無線ＬＡＮお申込みの際の承認条件の判断基準について
        final HighlightLinearLayout menuPublicWirelessLanTerms = (HighlightLinearLayout) thisView.findViewById(R.id.menu_public_wireless_lan_terms);
        menuPublicWirelessLanTerms.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_RULES);
                loadUrl(getString(R.string.url_lan_service_rules));
                menuTermsOfService.notPressTwice();
            }
        });

        //特定商取引に関する法律
        final HighlightLinearLayout menuCommercialTransactions = (HighlightLinearLayout) thisView.findViewById(R.id.menu_commercial_transactions);
        menuCommercialTransactions.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_TOKUSHO);
                loadUrl(getString(R.string.url_tokusho));
                menuTermsOfService.notPressTwice();
            }
        });


        //フリーWi-Fi Wi-Fi CERTIFIEDについて
        final HighlightLinearLayout menuConfirmFreeWifi = (HighlightLinearLayout) thisView.findViewById(R.id.menu_confirm_free_wifi);
        menuConfirmFreeWifi.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_TERMS_WI_CERT);
                displayFragment(new ConfirmFreeWifiFragment());
                menuConfirmFreeWifi.notPressTwice();
            }
        });

        //コピーライト
        final HighlightLinearLayout menuCopyright = (HighlightLinearLayout) thisView.findViewById(R.id.menu_copyright);
        menuCopyright.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_COPYRIGHT);
                displayFragment(new CopyrightFragment());
                menuCopyright.notPressTwice();
            }
        });

        // Stops the app after an OK in a non-cancelable dialog. It calls removeNetworkExceptEAP,
        // stops TotalTrafficService, and then kills this process. The kill comes last because
        // nothing after it runs.
        thisView.findViewById(R.id.menu_app_stop).setOnClickListener(new CustomOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                new AlertDialog.Builder(getContext())
                    .setTitle(R.string.app_stop_title)
                    .setMessage(R.string.app_stop_message)
                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            WifiNetworkManager.getInstance().removeNetworkExceptEAP();

                            final Intent intent = new Intent(getActivity(), TotalTrafficService.class);
                            // Uses the activity field cached in onCreateView rather than
                            // getActivity inside the dialog callback.
                            activity.stopService(intent);

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null)
                    .setCancelable(false)
                    .create()
                    .show();
            }
        });

        //プッシュ通知からの画面遷移があるかもしれないので呼び出す
        sendMessage(MSG_PUSH_NOTIFICATION);

        return thisView;
    }

    /**
     * Opens a detail screen in menu_container only when the activity's back stack is empty. If one
     * or more entries exist, the call does nothing, so two screens never stack from menu taps. The
     * transaction is added to the back stack, so Back returns to the menu, and the shared
     * first-fragment flag is cleared.
     */
    public void displayFragment(Fragment fragment) {
        //バックスタックが0件の場合、fragmentを起動する。
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.menu_container, fragment)
                    .addToBackStack(null)
                    .commit();
            isFirstFragment = false;
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. Any exception from startActivity, such as
     * ActivityNotFoundException when no app can handle the intent, is logged at debug level and
     * the menu stays as it is.
     */
    private void loadUrl(String urlString) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(i);
        } catch (Exception e) { // NOPMD
            Log.d(LOG_TAG, "loadUrl Exception", e);
        }
    }

    /**
     * 最初のフラグメントか判定する。
     * @return true/false
     */
    public boolean isFirstFragment() {
        // Reads the static flag, so every instance gives the same answer.
        return isFirstFragment;
    }

    /**
     * 最初のフラグメントかのフラグを設定する。
     * @param flag true/false
     */
    public void setFirstFragmentFlag(boolean flag) {
        isFirstFragment = flag;
    }

    /**
     * メニューのリストを更新する。
     */
    public void updateMenuList() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // The default "2" applies when no status is stored. Only "3", or a trial account, takes
        // the register-paid-service branch below.
        final String accountStatus = prefs.getString("ACCOUNT_STATUS", "2");

        //契約済みサービスセクション全体表示
        listPaidServiceLayout.setVisibility(View.VISIBLE);

        //有料サービス登録、登録解除表示（無料ユーザの場合）
        if (("3".equals(accountStatus)) || (AccountUtil.isTrialAccount())) {
            // For status "3" or a trial account, the register row is shown and the cancel row is
            // hidden. setOnClickListener replaces any earlier listener, so calling this method
            // again does not stack handlers.
            registPaidServiceLayout.setVisibility(View.VISIBLE);
            menuUnregistServiceLayout.setVisibility(View.GONE);
            registPaidServiceLayout.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    ReproHelper.shared().track(REvent.Menu.ACTION_MENU_REGISTER_PAID_SERVICE);
                    displayFragment(new PaidPlanSelectFragment());
                    registPaidServiceLayout.notPressTwice();
                }
            });
        } else {
            //有料サービス登録、登録解除表示（有料ユーザの場合）
            registPaidServiceLayout.setVisibility(View.GONE);
            // For other statuses the cancel row is shown. Its label uses the stop text when
            // ACCOUNT_CANCELLATION_PAYMENT is blank by StringUtil.isBlank, and the unstop text
            // otherwise.
            menuUnregistServiceLayout.setVisibility(View.VISIBLE);
            CustomTextView menuUnregistServiceText = (CustomTextView) menuUnregistServiceLayout.findViewById(R.id.menu_unregist_service_title);
            String stopPaidServiceKey = prefs.getString("ACCOUNT_CANCELLATION_PAYMENT", "");
            if (StringUtil.isBlank(stopPaidServiceKey)) {
                menuUnregistServiceText.setText(R.string.stop_paid_service);
            } else {
                menuUnregistServiceText.setText(R.string.unstop_paid_service);
            }
            menuUnregistServiceLayout.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    ReproHelper.shared().track(REvent.Menu.ACTION_MENU_CANCEL_PAID_SERVICE);
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    // The payment type is read when the row is clicked, not when the menu is
                    // refreshed, so the screen follows the latest stored value. A missing key
                    // gives "", which goes to the default branch.
                    String paymentType = prefs.getString("ACCOUNT_PAYMENT_TYPE", "");

                    switch (paymentType) {
                        case "0":
                            // For type "0", the break inside the if keeps the first screen from
                            // being followed by the Google screen. A SERVICE_ID equal to that
                            // constant opens UnregistCtcCommufaPaidServiceFragment; any other id,
                            // including a missing one read as 0, opens
                            // UnregistGoogleStopPaidServiceFragment.
                            if (prefs.getInt("SERVICE_ID", 0) == Consts.ServiceId.CTC_COMMUFA.intValue()) {
                                displayFragment(new UnregistCtcCommufaPaidServiceFragment());
                                break;
                            }
                            displayFragment(new UnregistGoogleStopPaidServiceFragment());
                            break;
                        case "11":
                            //Apple ストア課金
                            displayFragment(new UnregistiTuneStopPaidServiceFragment());
                            break;
                        case "12":
                            displayFragment(new UnregistGoogleStopPaidServiceFragment());
                            break;
                        //クレジットカード
                        case "21":
                        // Types "21", "41" and "42" fall through to the same
                        // UnregistCreditCardPaidServiceFragment.
                        case "41":
                        case "42":
                            displayFragment(new UnregistCreditCardPaidServiceFragment());
                            break;
                        case "31":
                            //wi2ユーザはクレジットカード  それ以外はクレジットカード以外
                            if (AccountUtil.isWi2Account()) {
                                displayFragment(new UnregistCreditCardPaidServiceFragment());
                            } else {
                                displayFragment(new UnregistServiceFragment());
                            }
                            break;
                        case "32":
                        case "33":
                            displayFragment(new UnregistServiceFragment());
                            break;
                        //その他
                        default:
                            //Googleストア課金
                            displayFragment(new UnregistGoogleStopPaidServiceFragment());
                            // Any unlisted type, including "", opens the same Google screen that
                            // "12" opens.
                            break;
                    }
                    //連続クリック無効処理
                    menuUnregistServiceLayout.notPressTwice();
                }
            });
        }


        //契約・購入履歴表示
        if (AccountUtil.isTrialAccount()) {
            //無料ユーザは表示しない
            menuPurchaseHistory.setVisibility(View.GONE);
        } else {
            // Trial accounts do not get the history row; every other account gets the row and its
            // listener.
            menuPurchaseHistory.setVisibility(View.VISIBLE);
            menuPurchaseHistory.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    ReproHelper.shared().track(REvent.Menu.ACTION_MENU_PURCHASE_HISTORY);
                    displayFragment(new PurchaseHistoryFragment());
                    menuPurchaseHistory.notPressTwice();
                }
            });
        }

        //コニカミノルタユーザは項目なし
        if (AccountUtil.isKonicaMinolta()) {
            // When isKonicaMinolta is true, the paid-service heading and the cancel, history,
            // contact and purchase-reflection rows are hidden. This block runs after the branches
            // above, so it overrides their VISIBLE settings.
            paidServiceTextView.setVisibility(View.GONE);
            menuUnregistServiceLayout.setVisibility(View.GONE);
            menuPurchaseHistory.setVisibility(View.GONE);
            menuContactUs.setVisibility(View.GONE);
            menuPurchaseReflection.setVisibility(View.GONE);
        } else {
            //購入情報反映
            menuPurchaseReflection.setVisibility(View.VISIBLE);
            menuPurchaseReflection.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    ReproHelper.shared().track(REvent.Menu.ACTION_MENU_PURCHASE_REFLECTION);
                    displayFragment(new PurchaseReflectionFragment());
                    menuPurchaseReflection.notPressTwice();
                }
            });
        }

        //eConnectユーザ
        if (AccountUtil.isEconnectAccount()) {

            // ユーザ情報削除対応
            menuCancelRegistInfoLayout.setVisibility(View.VISIBLE);

            // For eConnect accounts, this block overrides the earlier ones and onCreateView. It
            // hides the optimization, paid-service, purchase, MAC-management and tutorial rows,
            // and shows the eConnect terms row instead of the standard one.
            networkSettingLayout.setVisibility(View.GONE);

            paidServiceTextView.setVisibility(View.GONE);
            registPaidServiceLayout.setVisibility(View.GONE);
            menuUnregistServiceLayout.setVisibility(View.GONE);
            menuPurchaseHistory.setVisibility(View.GONE);
            menuPurchaseReflection.setVisibility(View.GONE);
            menuMacAddressManagement.setVisibility(View.GONE);
            menuAppTutorial.setVisibility(View.GONE);
            //eConnectの利用規約
            menuTermsOfService.setVisibility(View.GONE);
            menuTermsOfServiceEconnect.setVisibility(View.VISIBLE);
        } else {
            // Non-eConnect accounts hide the delete-user-info row and the eConnect terms row. The
            // Gakunin block below can show the delete row again.
            menuCancelRegistInfoLayout.setVisibility(View.GONE);
            menuTermsOfServiceEconnect.setVisibility(View.GONE);
        }


        //学認ユーザ
        if (AccountUtil.isGakuninAccount()) {
            // ユーザ情報削除対応
            menuCancelRegistInfoLayout.setVisibility(View.VISIBLE);

            // Gakunin accounts are handled after the eConnect block. If both checks were true, the
            // tutorial and standard terms rows would end up visible and the eConnect terms row
            // hidden.
            paidServiceTextView.setVisibility(View.GONE);
            registPaidServiceLayout.setVisibility(View.GONE);
            menuUnregistServiceLayout.setVisibility(View.GONE);
            menuPurchaseHistory.setVisibility(View.GONE);
            menuAppTutorial.setVisibility(View.VISIBLE);
            //通常の利用規約
            menuTermsOfService.setVisibility(View.VISIBLE);
            menuTermsOfServiceEconnect.setVisibility(View.GONE);
            menuPurchaseReflection.setVisibility(View.GONE);
        }


        //Open Roamingユーザ
        Integer planType = prefs.getInt("PLAN_TYPE", 1);
        // PLAN_TYPE defaults to 1 when missing. The Open Roaming terms row is hidden only when
        // isWi2Account is true and the plan type is 0. For example, a Wi2 account with plan 1
        // still sees it.
        if (AccountUtil.isWi2Account() && (planType == 0)) {
            menuTermsOpenRoaming.setVisibility(View.GONE);
        } else {
            menuTermsOpenRoaming.setVisibility(View.VISIBLE);
        }

        //お知らせのバッヂ表示制御
        int unreadMessage = prefs.getInt("UNREAD_MESSAGE", 0);
        View menuNotificationBadge = menuNotificationList.findViewById(R.id.menu_notification_badge);
        // The badge shows for any unread count above zero. A missing UNREAD_MESSAGE counts as 0
        // and hides it.
        if (unreadMessage > 0) {
            menuNotificationBadge.setVisibility(View.VISIBLE);
        } else {
            menuNotificationBadge.setVisibility(View.GONE);
        }

        //MACアドレス登録最大数が0の場合表示しない
        int macAddressMaxSize = prefs.getInt("ACCOUNT_MACADDRESS_REGIST_MAX", 0);
        // This runs after the account-type blocks, so it decides the MAC row's final visibility. A
        // stored maximum of 3 shows the row; 0 or a missing key hides it.
        if (macAddressMaxSize > 0) {
            menuMacAddressManagement.setVisibility(View.VISIBLE);
        } else {
            menuMacAddressManagement.setVisibility(View.GONE);
        }

        //法人ご契約者様向けメニューは条件を満たす場合のみ表示
        int serviceId = prefs.getInt("SERVICE_ID", 0);
        // The business row shows only for status "3" with SERVICE_ID 0. A missing SERVICE_ID
        // counts as 0, so status "3" alone is enough then, while the default status "2" always
        // hides the row.
        Boolean isBusiness = "3".equals(accountStatus) && serviceId == 0;
        ((LinearLayout)menuHelp.findViewById(R.id.menu_for_business_associated_customer)).setVisibility(isBusiness ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared static flag so the next instance starts as the first fragment.
        isFirstFragment = true;
    }

    /**
     * Callers store the target screen with setPushFragment first. This method only sends the
     * message that processMessage turns into forPushNotification.
     */
    public void sendMessagePushNotification() {
        //プッシュ通知からの画面遷移Fragmentをsetしてから呼ばれる
        sendMessage(MSG_PUSH_NOTIFICATION);

    }

    @Override
    public void processMessage(Message msg) {

        // Only MSG_PUSH_NOTIFICATION is handled; any other code is ignored.
        switch (msg.what) {

            case MSG_PUSH_NOTIFICATION:
                //プッシュ通知からの画面遷移呼び出し
                forPushNotification();
                break;
            default:
                break;
        }
    }

    /**
     * プッシュ通知からの画面遷移Fragmentをset
     *
     * @param fragment fragment
     */
    public void setPushFragment(Fragment fragment) {
        this.pushFragment = fragment;
    }

    /**
     * プロファイルダウンロード開始.
     */
    public void dlProfile() {
        // Requests the profile for ProfileUtil.getProfileBasicType and shows a progress dialog
        // while it runs. Both callbacks dismiss that dialog before deciding what to show. Callers
        // are the update-date check, the No button, onActivityResult and forPushNotification.
        ApiAccessorImpl apiAccessorImpl = ApiAccessorImpl.getInstance();
        //プログレスON
        CustomProgressDialog.show(getActivity());
        apiAccessorImpl.callSubscribeProfileApi(new ProfileDto(ProfileUtil.getProfileBasicType()), new FileGetCallback() {
            @Override
            public void onFail(Exception e) {
                Log.d("PostUserProfileFunc", "fail");
                //プログレスOFF
                CustomProgressDialog.dismissDialog();
                //アラートダイアログを表示
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.profile_download_failed));
                    customAlertDialog.show();
                }
            }
            @Override
            public void onSuccess() {
                Log.d("PostUserProfileFunc", "success");
                // プロファイル解析処理を実行
                ProfileParser.parseProfileAsync(true);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("SETTING_PROFILE_TYPE", 0);
                // apply writes to disk in the background, but later reads of these preferences in
                // this process see the new value at once.
                editor.apply();

                //プログレスOFF
                CustomProgressDialog.dismissDialog();
                //他社Wi-Fiが存在することを確認
                if (!AccountUtil.isEconnectAccount() && MyStatus.getInstance().getEapAuWiFiExist() && !TutorialAuWiFiSettingDialog.getEapAuWiFiDialogHidden()) {
                    // The tutorial dialog is shown instead of the success alert when the account
                    // is not eConnect, MyStatus reports the EAP entry as present, and
                    // getEapAuWiFiDialogHidden returns false.
                    new TutorialAuWiFiSettingDialog(R.string.tutorial_eap_au_wifi_redownload_body).show(MenuListFragment.this.getFragmentManager());
                } else {
                    //アラートダイアログを表示
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.profile_download_success));
                        customAlertDialog.show();
                    }
                }
            }
        });
    }

    public void forPushNotification() {
        // Pops every back-stack entry, because a null name with POP_BACK_STACK_INCLUSIVE pops all
        // of them. The pushed screen then sits directly above the menu and is itself added to the
        // back stack. For example, a stack of two entries is emptied and then holds one entry.
        if (pushFragment != null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Log.d(LOG_TAG, "forPushNotification backStackCnt: " + fragmentManager.getBackStackEntryCount());
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.menu_container, pushFragment)
                    .addToBackStack(null)
                    .commit();
            isFirstFragment = false;
            // Clearing the pending screen means a repeated message shows nothing new.
            pushFragment = null;
        }

        if (dlProfileflag) {
            // The flag is cleared before dlProfile runs, so a flagged download starts only once,
            // after any push screen has been placed.
            dlProfileflag = false;
            dlProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //エリア利用同意画面を戻ってきた場合、プロファイルダウンロード処理を実行する
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("SETTING_FREE_WIFI", true);
            editor.commit();
            //プロファイルダウンロード処理を実行する
            dlProfile();
        }
    }

    /**
     * Set by callers before MSG_PUSH_NOTIFICATION is handled; forPushNotification reads it and
     * clears it.
     */
    public void setDlProfileflag(boolean profileflag) {
        this.dlProfileflag = profileflag;
    }

    public void transitToChangeUserInfo() {

        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. With null or a
        // disconnected network, the retry alert is shown instead of the screen and kept in
        // customAlertDialog for onDestroyView.
        if (networkInfo != null && networkInfo.isConnected()) {
            //ユーザ情報変更画面を表示
            displayFragment(new ChangeUserInfoFragment());
        } else {
            //アラートダイアログを表示
            if(activity != null && !activity.isDestroyed()) {
                customAlertDialog = CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_connection_retry));
                customAlertDialog.show();
            }
        }
    }
}
