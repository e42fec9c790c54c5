/*
 * Runs the app's main three-tab screen (area, home, menu) on a non-swipeable pager, and
 * coordinates what happens around it: start-up API calls, routing of push notices and
 * custom-scheme links, in-app subscription purchase and restore, and a chain of onboarding dialogs
 * for permissions and device settings. onCreate builds the tabs, starts the VPN manager and posts
 * billing setup, then onStart walks the tutorial chain. In that chain each show...IfNeeded method
 * returns true when it displayed something, and that stops the chain; the dialog listener
 * callbacks further down resume it at the next step. Notice and link intents go through
 * clickedPushNotice and moveInternalURL, which select a tab and hand a fragment to the menu tab.
 * Receipts go through the purchase API, whose response_code picks the dialog shown.
 */
package jp.ne.wi2.psa.presentation.activity.home;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Locale;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.receiver.ReproReceiver;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.notification.InAppNotification;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.IMovable;
import jp.ne.wi2.psa.presentation.IVersionable;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.regist.PaidPlanSelectFragment;
import jp.ne.wi2.psa.presentation.dialog.TutorialAuWiFiSettingDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialBackgroundLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialBatterySettingDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationWarningDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialVpnDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFi11Dialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFiDialog;
import jp.ne.wi2.psa.presentation.fragment.home.HomeTopStatusFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.ChangeUserInfoFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.ConfirmFreeWifiFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuListFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.NetworkSettingsFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.NotificationDetailFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.NotificationListFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.RegistPaidServiceFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.WifiOptionFragment;
import jp.ne.wi2.psa.service.billing.PSABillingHelper;
import jp.ne.wi2.psa.service.billing.PSABillingPurchase;
import jp.ne.wi2.psa.service.billing.PSABillingResult;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.purchase.PurchaseDto;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.MasterVo;
import jp.ne.wi2.psa.service.logic.vo.api.NoticeInfoVo;
import jp.ne.wi2.psa.service.logic.vo.api.SessionIdVo;
import jp.ne.wi2.psa.service.logic.vo.api.TrackSendJudgeVo;
import jp.ne.wi2.psa.service.logic.vo.api.VersionVo;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkManager;
import jp.ne.wi2.psa.service.vpn.VPNManager;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomFragmentPagerAdapter;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.NonSwipeableViewPager;

import org.json.JSONObject;

/**
 * Besides navigation and version checks, the activity takes the dismissal callbacks of each
 * tutorial dialog and the VPNManager events, so these dialogs return control here when they close.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IMovable,
        IVersionable,
        VPNManager.VPNManagerListener,
        TutorialBackgroundLocationDialog.TutorialBackgroundLocationDialogListener,
        TutorialLocationWarningDialog.TutorialLocationWarningDialogListener,
        TutorialWiFi11Dialog.TutorialWiFi11DialogListener,
        TutorialWiFiDialog.TutorialWiFi10DialogListener,
        TutorialBatterySettingDialog.TutorialBatterySettingDialogListener
{

    private String LOG_TAG = "HomeActivity";

    /**
     * Only the first page-1 selection that happens during a drag skips pageAdapter.homeRefresh();
     * every later one refreshes. moveInternalURL clears this flag, so after a link has been routed
     * no drag selection is skipped.
     */
    private boolean isFirstRun = true;

    // タブレイアウト
    private TabLayout tabLayout;
    // 選択されたタブ番号
    private int selectedTab = -1;
    // スクロールされたタブ番号
    private int scrolledTab = -1;
    // スクロールアニメーションフラグ
    private boolean isScrolling = false;
    // ページ表示設定
    private CustomFragmentPagerAdapter pageAdapter;
    // スワイプ無効化したViewPager
    private NonSwipeableViewPager viewPager;
    // Activityの静的変数
    private static HomeActivity sActivity;

    // ダイアログ
    private AlertDialog customAlertDialog;
    /**
     * Static, so shared by every instance; removeHomeFragment only acts while this is false, and
     * it sets it back to true after the removal.
     */
    private static boolean isFirstFragment = true;

    /**
     * Process-wide VPNManager singleton. initVPN initializes it with this activity, and the VPN
     * tutorial step later asks it whether VPN consent is prepared.
     */
    final VPNManager vpn = VPNManager.getInstance();

    /**
     * Passed unchanged to PSABillingHelper.startConnection in initIAB; this class never modifies
     * it.
     */
    private int startSetupTryResidualNumber = 3;
    /**
     * Set whenever this activity shows a tutorial and cleared by the dismissal callbacks and the
     * location permission result. onStart calls the isShowTutorialDialog() method of the same
     * name, which checks the dialog fragments instead of this field.
     */
    private boolean isShowTutorialDialog = false; // チュートリアルダイアログ表示中
    /**
     * Marks that the VPN consent prompt was reached through the tutorial chain; closeVpnDialog and
     * closeVpnDisagreeDialog continue the chain only while it is set. onStart resyncs it from
     * whether TutorialVpnDialog is currently added.
     */
    private boolean isShowVpnTutorial = false; // VPN接続チュートリアルダイアログ表示中

    private boolean isBootForLocalPush = false; // ローカル通知からの起動判定

    // 言語設定
    private static Locale locale;

    /**
     * Setup order matters: the adapter must exist before initTabLayout binds it. Notice handling
     * also reaches into pageAdapter.getItem(1), and its callbacks select tabs, so it runs after
     * the tabs are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        final WebView webView = new WebView(this);

        // The static reference lets finishActivity, removeHomeFragment and the tab listener reach
        // the most recently created instance.
        sActivity = this;
        // Hands this instance to the receiver through its static field, so it points at the latest
        // HomeActivity.
        ReproReceiver.activity = this;

        AppsFlyerLib.getInstance().logSession(this);

        // The locale is static, so it is captured only once per process. onResume and
        // onConfigurationChanged compare the current language against it and restart the activity
        // when the language differs.
        if(locale == null){
            // 端末の言語設定を取得
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = getResources().getConfiguration().locale;
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pageAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        // Resets the stored unread-message count to 0 on every creation. apply() writes
        // asynchronously; setUnreadMessageBadge later stores the real count with a synchronous
        // commit.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        int message_cnt = 0;
        edit.putInt("UNREAD_MESSAGE", message_cnt);
        edit.apply();

        // Runs before the posted billing setup; initVPN logs any exception from vpn.init and
        // swallows it, so a VPN init failure does not stop onCreate.
        initVPN();

        // The device ANDROID_ID is given to AppsFlyer as the Android ID for attribution.
        String strDeviceKey = android.provider.Settings.Secure.getString( getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
        AppsFlyerLib.getInstance().setAndroidIdData(strDeviceKey);

        // Posting to a main-thread Handler defers this work until after onCreate returns, so
        // billing setup starts once the activity has been created. Until it runs, mHelper is null
        // and the purchase methods below return early.
        new Handler().post(()->{
            PSAApp.finishTopActivity();
            initIAB(); // IAB
        });

        initTabLayout();
        // Extras of the launching intent. A "repro" key marks a push opened through Repro, and a
        // "notice_id" key additionally routes to that notice. The intent is replaced right after,
        // so the same push is not handled again by later lifecycle callbacks.
        Bundle repro = sActivity.getIntent().getExtras();
        if (repro != null) {
            if(repro.containsKey("repro") == true){
                // Reports the opened push to Repro before any routing.
                Repro.trackNotificationOpened(repro.getString("repro"));

                //Homeへ遷移した場合データ更新のフラグを制御
                ((HomeTopStatusFragment) pageAdapter.getItem(1)).setNoUpdateFlag(true);

                //repro通知が再度処理されないようにインテントを置き換える
                setIntent(new Intent());

                // お知らせの場合の処理
                if(repro.containsKey("notice_id") == true) {
                    String noticeId = repro.getString("notice_id");
                    Log.d("Receive notice", "notice_id = " + noticeId);

                    // Fetches the notice asynchronously; routing happens in the callback once the
                    // response arrives.
                    clickedPushNotice(noticeId);
                }
            }
        }
        // Checked separately from the repro block, so REBOOT_APP is read even when no push extras
        // are present.
        if(repro != null) {
            if (repro.containsKey("REBOOT_APP")) {
                isBootForLocalPush = repro.getBoolean("REBOOT_APP");
            }
        }

        // callオペレーション
        callGetTrackSendJudgeApi();     // WiFiLog 送信判定取得のみ
        // The true argument is forwarded to FringeSettings; its meaning is defined there.
        FringeSettings.callFringeSettingsApi(true);
        // call update info
        callUpdateDeviceApi();

        // Runs last, so its delayed profile parsing starts after the start-up API calls have been
        // issued.
        stopFringeSettingsIfNeeded();
    }

    /**
     * Returns false below API 33, when the permission is already granted, or when the
     * POST_NOTIFICATIONS_AGREE preference is true. Otherwise it requests the permission with
     * request code 3 and flags MyStatus. onRequestPermissionsResult acts only on code 1, so for
     * code 3 it just clears isShowPermissionDialog.
     */
    private boolean showPostNotificationDialogIfNeeded(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (PermissionUtil.checkPostNotificationPermissions(this)) return false;

        // 既にダイアログ表示済み
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        if(prefs.getBoolean("POST_NOTIFICATIONS_AGREE", false)) return false;

        String[] PERMISSIONS = {
                Manifest.permission.POST_NOTIFICATIONS
        };
        requestPermissions(PERMISSIONS, 3);
        MyStatus.getInstance().setNeedPostNotificationsPermission(true);
        return true;
    }

    /**
     * Each step returns from onStart as soon as it shows something. Example on Android 10 with
     * location granted, VPN in use and already prepared, and the WiFi tutorial never shown: the
     * VPN step logs in and returns false, then showTutorialWiFiIfNeeded shows TutorialWiFiDialog
     * and returns true. The remaining steps resume from onDismissTutorialWiFi10Dialog.
     */
    @Override
    protected void onStart(){
        super.onStart();

        showPostNotificationDialogIfNeeded();

        // Recomputed on each start, because the dialog may have been closed while the activity was
        // stopped.
        isShowVpnTutorial = TutorialVpnDialog.getInstance().isAdded();

        // Once the Android 11+ WiFi tutorial has been shown, MyStatus is told to parse the
        // profile.
        if(TutorialWiFi11Dialog.didShowDialog()){
            MyStatus.getInstance().setParseProfile( true );
        }
        // While a runtime permission request is pending, the chain is skipped. This avoids
        // stacking dialogs over the system prompt; the flag is cleared in
        // onRequestPermissionsResult.
        if (isShowPermissionDialog) return;
        if(isShowTutorialDialog()) return;

        // 位置情報許可未実施の場合は、同意ダイアログ表示
        if(showTutorialLocationIfNeeded()) return;

        // VPN接続チュートリアル表示
        if(showTutorialVpnIfNeeded()) return;

        if(showTutorialWiFiIfNeeded()) return;

        // EAP設定チュートリアル
        if (showTutorialEapSettingDialog()) return;

        // バックグランドの位置情報同意
        if(showBackgroundLocationIfNeeded()) return;

        // 電池最適化除外設定
        showTutorialBatterySettingIfNeeded();
    }

    /**
     * An open navigation drawer takes the back press first; only with the drawer closed does back
     * go to the default handling.
     */
    @Override
    public void onBackPressed(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * The action-bar home button pops one fragment from the activity back stack instead of leaving
     * the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;

        if(item.getItemId() == android.R.id.home){
            getSupportFragmentManager().popBackStack();
            status = true;
        }
        else{
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    /**
     * Every drawer item only closes the drawer and is reported as handled; the item id is not used
     * for navigation.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * 下部メニューの初期化
     */
    private void initTabLayout() {

        // ページャーにアダプターをセット
        viewPager.setAdapter(pageAdapter);
        // A limit of 3 keeps up to three pages on each side alive, so none of the three tab
        // fragments is torn down when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        // タブの設定
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // ページャーのタッチイベントをログ出力
        viewPager.setOnTouchListener((v, event) -> {
            // Returning false only logs the event and leaves touch handling to the pager.
            Log.d("Pager", "Event " + event);
            return false;
        });

        // isScrolling separates drags from taps or programmatic selection: a tap re-initializes
        // the page and sends tracking events, while a drag only refreshes the home page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
               scrolledTab = position;
            }

            @Override
            public void onPageSelected(int i) {
                // Stored so the battery alert can tell whether the menu tab (index 2) is showing.
                selectedTab = i;

                // 選択されたタブの色を変更
                changeTabColor(i);

                if(isScrolling == false){
                    // The tab-specific Repro event is sent for every non-drag selection; pages 1
                    // and 2 also send a screen event.
                    ReproHelper.shared().track(REvent.TABS.fromIndex(i));
                    // タブ押下時の処理
                    switch (i) {
                        case 0:
                            pageAdapter.InitArea();
                            break;
                        case 1:
                            ReproHelper.shared().track(REvent.Home.SCREEN_HOME);
                            pageAdapter.InitHome();
                            break;
                        case 2:
                            ReproHelper.shared().track(REvent.Menu.SCREEN_MENU);
                            pageAdapter.InitMenu();
                            break;
                    }
                }
                else{
                    // スクロール時の処理
                    switch (i) {
                        case 0:
                            break;
                        case 1:
                            // The first drag onto page 1 only clears isFirstRun; from then on each
                            // drag onto page 1 refreshes the home data.
                            if(isFirstRun) {
                                isFirstRun = false;
                            } else {
                                pageAdapter.homeRefresh();
                            }
                            break;
                        case 2:
                            break;
                    }
                }

            }

            // SETTLING leaves the flag as it is. For a drag, the sequence DRAGGING (true),
            // SETTLING, onPageSelected (still true), IDLE (false) lets onPageSelected see the
            // drag.
            @Override
            public void onPageScrollStateChanged(int i) {
                // スクロール中はタップ処理をしない
                if(i == ViewPager.SCROLL_STATE_IDLE){
                    isScrolling = false;
                }
                else if(i == ViewPager.SCROLL_STATE_DRAGGING){
                    isScrolling = true;
                }
            }
        });

        // タブにビューページャーをセット
        tabLayout.setupWithViewPager(viewPager);

        // タブアイコンの配色
        TabLayout.Tab tab1 = tabLayout.getTabAt(1).setCustomView(R.layout.activity_home_tab);
        // Custom views have to be set before text1 can be looked up in them. getTabAt(0..2)
        // assumes setupWithViewPager created at least three tabs from the adapter.
        TabLayout.Tab tab0 = tabLayout.getTabAt(0).setCustomView(R.layout.activity_home_tab);
        TabLayout.Tab tab2 = tabLayout.getTabAt(2).setCustomView(R.layout.activity_home_tab);

        getResources();
        TextView tv1 = (TextView) tab1.getCustomView().findViewById(android.R.id.text1);
        TextView tv0 = (TextView) tab0.getCustomView().findViewById(android.R.id.text1);
        TextView tv2 = (TextView) tab2.getCustomView().findViewById(android.R.id.text1);

        // The home tab starts in the highlight color because it is selected at the end of this
        // method; the other two start black.
        tab1.setIcon(R.drawable.home_icon_off);
        tab1.getIcon().setColorFilter( ResourceUtil.getColor(R.color.common_back_color), PorterDuff.Mode.SRC_IN );
        tab1.setText(R.string.home);
        tv1.setTextColor(ResourceUtil.getColor(R.color.common_back_color));

        tab0.setIcon(R.drawable.wifi_icon_off);
        tab0.setText(R.string.area);
        tv0.setTextColor(ResourceUtil.getColor(R.color.black));

        tab2.setIcon(R.drawable.menu_icon_off);
        tab2.setText(R.string.menu);
        tv2.setTextColor(ResourceUtil.getColor(R.color.black));

        // タブ選択時のキーボード表示設定と配色
        tabLayout.addOnTabSelectedListener( new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            // Extends ViewPagerOnTabSelectedListener, so super.onTabSelected moves the pager; the
            // overrides add keyboard handling and recoloring.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                // Android 11以上の対応
                View view = sActivity.findViewById(android.R.id.content).getRootView();

                // The area and home tabs ignore the keyboard: soft input does not resize the
                // window, and on API 30+ any inset listener and padding left by the menu tab are
                // removed.
                if(position == 1 || position == 0){
                    HomeActivity.this.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    // 設定解除
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        view.setOnApplyWindowInsetsListener(null);
                        view.setPadding(0, 0, 0, 0);
                    }
                } else {
                    // キーボード表示時のみpaddingを加える
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30+ the menu tab pads the root view itself from the IME insets
                        // instead of using a soft-input resize mode.
                        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                            @TargetApi(Build.VERSION_CODES.R)
                            @Override
                            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                boolean isKeyboardShowing = false;
                                // A positive IME bottom inset is the only sign used here that the
                                // keyboard is showing.
                                int keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                                int navigationBarHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                                if (keyboardHeight > 0) {
                                    isKeyboardShowing = true;
                                }
                                // キーボード表示時
                                if (isKeyboardShowing) {
                                    // The padding is applied 100 ms later on the main looper.
                                    // Example: an IME inset of 900 px with a 48 px navigation bar
                                    // gives a bottom padding of 900 − 48 − 48 = 804.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            v.setPadding(0, 0, 0, keyboardHeight - navigationBarHeight - navigationBarHeight);
                                        }
                                    }, 100);
                                } else {
                                    // With the keyboard hidden, the padding becomes the negative
                                    // navigation-bar height, e.g. −48 for a 48 px bar.
                                    v.setPadding(0, 0, 0, -navigationBarHeight);
                                }
                                return insets;
                            }
                        });
                    } else {
                        // Below API 30 the menu tab relies on the window resizing for the keyboard
                        // instead.
                        HomeActivity.this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }

                // super switches the pager page before the icon and label take the highlight
                // color.
                super.onTabSelected(tab);
                tab.getIcon().setColorFilter( ResourceUtil.getColor(R.color.common_back_color), PorterDuff.Mode.SRC_IN );
                TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                tv.setTextColor(ResourceUtil.getColor(R.color.common_back_color));

                // Hides any keyboard left open by the previous tab's focused view.
                CloseKeyboardMethod.hideSoftKeyboard(getCurrentFocus());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                tab.getIcon().setColorFilter( ResourceUtil.getColor(R.color.black), PorterDuff.Mode.SRC_IN );
                TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                tv.setTextColor(ResourceUtil.getColor(R.color.black));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab does not fire onPageSelected, so the page is
                // re-initialized here directly.
                super.onTabReselected(tab);
                switch (tab.getPosition()) {
                    case 0:
                        pageAdapter.InitArea();
                        break;
                    case 1:
                        pageAdapter.InitHome();
                        break;
                    case 2:
                        pageAdapter.InitMenu();
                        break;
                }
            }
        });

        // 初期は真ん中のタブを選択状態とする
        tabLayout.getTabAt(1).select();
    }

    /**
     * The count is saved with a synchronous commit before the UI is touched, so it is stored even
     * when tabLayout is not yet built. The badge on the menu tab shows for any count above 0, e.g.
     * 3 makes it visible and 0 hides it.
     */
    public void setUnreadMessageBadge(int message_cnt){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("UNREAD_MESSAGE", message_cnt);
        edit.commit();  // save

        if(tabLayout==null) return;
        TabLayout.Tab tab2 = tabLayout.getTabAt(2);
        View iconBadge = tab2.getCustomView().findViewById(R.id.icon_badge);
        iconBadge.setVisibility((message_cnt > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * タブの色を変更する
     *
     * @param selected 選択されたタブ番号
     */
    public void changeTabColor(int selected) {
        // Resets all tabs to black first, then highlights only the given index, so exactly one tab
        // stays colored; nothing happens before the tabs are built.
        if (tabLayout != null) {
            // 全てのタブ色をリセット
            resetTabColor();

            // 選択されたタブの色を変更
            int color = ResourceUtil.getColor(R.color.common_back_color);
            TabLayout.Tab tab = tabLayout.getTabAt(selected);
            tab.getIcon().setColorFilter( color, PorterDuff.Mode.SRC_IN );
            TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
            tv.setTextColor(color);
        }
    }

    /**
     * タブの色をリセットする
     */
    public void resetTabColor() {
        // Walks every tab by index and applies black to both the icon tint and the label.
        int color = ResourceUtil.getColor(R.color.black);
        int count = 0;

        while (count < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(count);
            tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN );
            TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
            tv.setTextColor(color);
            count++;
        }
    }

    /**
     * VPNの初期化
     */
    private void initVPN() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        try {
            // The false argument is forwarded to VPNManager.init, whose meaning is defined there.
            vpn.init(this, false);

        } catch (Exception e) {
            Log.e(LOG_TAG, "initVPN error", e);
        }
    }

    /**
     * IAB 初期化
     */
    private PSABillingHelper mHelper;
    /**
     * The purchase listener is bound when the helper is created, so every billing flow later
     * started through mHelper reports to mPurchaseFinishedListener.
     */
    private void initIAB() {
        mHelper = new PSABillingHelper(mPurchaseFinishedListener);

        mHelper.startConnection(new PSABillingHelper.BillingHelperClientStateListener() {
            @Override
            public void onServiceSetupFinished(PSABillingResult result) {
                // A failed setup shows a store-communication error; a successful one immediately
                // tries to auto-restore an existing subscription.
                Log.e("IAB", "IAB　セットアップ完了");

                if (result.isFailure()) {
                    Log.e(LOG_TAG, "IAB　セットアップ失敗。");
                    showDefaultDialog(ResourceUtil.getString(R.string.error_play_store_communication));
                }
                else {
                    Log.e(LOG_TAG, "IAB　セットアップ成功。購入済みアイテムを取得する");
                    // 定期購読自動復旧
                    autoRestorePurchased();
                }
            }

            // No reconnection is attempted here; mHelper keeps the disconnected helper.
            @Override
            public void onServiceDisconnected() {
                // 再接続しない
            }
        }, startSetupTryResidualNumber);
    }

    /**
     * 定期購読自動復旧処理
     * ※非同期のため、呼び出し箇所に注意
     */
    private void autoRestorePurchased() {
        // Returns early when the stored ACCOUNT_STATUS string is "4". Any other value, including
        // the default "0" when the key is unset, queries the store for existing purchases.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        String status = prefs.getString("ACCOUNT_STATUS", "0");

        if ("4".equals(status) == true) {
            // 自動復旧済みなので処理しない
            return;
        }

        // The callback fires only after the asynchronous query. It shows the restore dialog only
        // while the activity is not finishing, and the receipt is sent only when the user presses
        // OK.
        mHelper.queryPurchasesAsync(new PSABillingHelper.BillingPurchaseListener() {
            @Override
            public void onPurchaseFinished(PSABillingPurchase purchase) {
                // ダイアログを出すのみ
                if ( !isFinishing() == true ) {
                    Log.d(LOG_TAG, "定期購読自動復旧処理開始");
                    String titleString = ResourceUtil.getString(R.string.auto_restore_subs_purchased_title);
                    String msgString = ResourceUtil.getString(R.string.auto_restore_subs_purchased_text);
                    AlertDialog dialog = CustomAlertDialog.createDefaultDialog(
                            HomeActivity.this,
                            titleString,
                            msgString,
                            false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    CustomProgressDialog.show(HomeActivity.this);
                                    // Sent as a subscription with retry false;
                                    // callPurchaseReceipt's callback dismisses the progress dialog
                                    // shown just before.
                                    HomeActivity.this.callPurchaseReceipt("subscription", purchase, false);
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                }
            }

            @Override
            public void onPurchaseFailed() {
                return;
            }
        });
    }

    // 購入開始
    public void buyIABProduct() {
        // mHelper is null until the posted initIAB has run, and again after onDestroy.
        if(mHelper == null){
            Log.d(LOG_TAG, "buyIABProduct: mHelper is null");
            return;
        }

        // Without subscription support the purchase is refused and the caller's buttons are
        // re-enabled at once.
        if(!mHelper.isSubscriptionsSupported()){
            showDefaultDialog(ResourceUtil.getString(R.string.error_subscription));
            RegistPaidServiceFragment.setButtonsEnabled(true); // ボタン再有効化
            return;
        }

        Log.i("IAB", "購入処理を開始");
        try {
            // productId must already have been set through setProductId. The result arrives later
            // at mPurchaseFinishedListener, not here.
            mHelper.startLaunchBillingFlow(this, productId);
        } catch(IllegalStateException e) {
            Log.w(LOG_TAG, "例外：購入処理中です。", e);
        }
        // Buttons are re-enabled as soon as the flow is launched or rejected, without waiting for
        // the purchase result.
        RegistPaidServiceFragment.setButtonsEnabled(true); // ボタン再有効化
    }

    // 購入完了時の処理
    final PSABillingHelper.BillingPurchaseListener mPurchaseFinishedListener = new PSABillingHelper.BillingPurchaseListener() {
        // Handles a completed store purchase: it forwards the receipt and signature to the
        // purchase API as a subscription and picks a dialog from the response.
        @Override
        public void onPurchaseFinished(PSABillingPurchase purchase) {
            Log.d("IAB", "購入完了 purchase: " + purchase);
            // Purchases whose product id differs from the current productId are ignored without
            // any dialog.
            if (purchase.getProductId().equals(productId) == true) {
                Log.d("IAB", "あなたの商品：" + productId + "を購入しました。");
                Log.d("IAB", "orderIdは：" + purchase.getOrderId());
                Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは：" + purchase.getReceipt());

                ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
                String type = "subscription";

                final PurchaseDto dto = new PurchaseDto();
                dto.type = type;
                dto.product_id = productId;
                dto.receipt = purchase.getReceipt();
                dto.signature = purchase.getSignature();

                // Kept in a field, so the callback object stays referenced by the activity while
                // the request is in flight.
                sendReceiptCallback = new MainThreadCallback(){
                    @Override
                    public void onFail(Exception e) {
                        showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // The response_code is mapped first: 200→0 runs submitReceipt and 500→1
                        // asks for a retry. 400, 404, 405 and 412, and any unlisted code (left at
                        // −1), end in the customer-support dialog. Example: "404" maps to 3 and
                        // falls to the default branch.
                        String statusCode = JsonUtil.getString(responseJson, "response_code");
                        int statusInt = -1;

                        switch(statusCode)
                        {
                            case "200":
                                statusInt = 0;
                                break;
                            case "500":
                                statusInt = 1;
                                break;
                            case "400":
                                statusInt = 2;
                                break;
                            case "404":
                                statusInt = 3;
                                break;
                            case "405":
                                statusInt = 4;
                                break;
                            case "412":
                                statusInt = 5;
                                break;
                        }

                        switch (statusInt){
                            case 0:
                                submitReceipt();
                                break;
                            case 1:
                                showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
                                break;
                            default:
                                showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                                break;
                        }
                    }
                };

                // The API call is issued from the UI thread, whichever thread the billing callback
                // arrived on.
                HomeActivity.this.runOnUiThread(()->{
                    accessor.callPurchaseReceipt(dto, sendReceiptCallback);
                });
            }
        }

        @Override
        public void onPurchaseFailed() {
            Log.e("IAB", "購入失敗");
        }
    };

    private MainThreadCallback sendReceiptCallback = null;

    private String productId;
    /**
     * Must be called before buyIABProduct; the purchase listener also compares completed purchases
     * against this id.
     */
    public void setProductId(String id){
        productId = id;
    }

    /**
     * 登録完了ダイアログを表示し、OK押下時に会員情報変更画面へ遷移する
     *
     */
    private void submitReceipt() {
        // Builds and shows the dialog through runOnUiThread, so it can be called from any thread.
        // OK pops the current fragment, then pushes ChangeUserInfoFragment into the menu container
        // with back-stack support.
        String titleString = ResourceUtil.getString(R.string.dialog_google_purchase_complete_title);
        String msgString = ResourceUtil.getString(R.string.dialog_google_purchase_complete_body);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(titleString)
                        .setMessage(msgString)
                        .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), (dialog1, which) -> {
                            getSupportFragmentManager().popBackStack();
                            getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                                    .replace(R.id.menu_container, new ChangeUserInfoFragment())
                                    .addToBackStack(null)
                                    .commit();
                        }).create();
                dialog.show();
            }
        };
        runOnUiThread(r);
    }

    /**
     * Relies on sActivity having been set by an onCreate call; it finishes the most recently
     * created instance.
     */
    public static void finishActivity() {
        sActivity.finish();
    }
    /**
     * Returns false when billing is not ready. Otherwise it returns true at once and delivers the
     * product details later through the listener.
     */
    public boolean getPurchasePrice(String pId, PSABillingHelper.BillingProductListener listener){
        if(mHelper == null){
            Log.d("IAB", "getPurchasePrice: mHelper is null");
            return false;
        }

        mHelper.getProduct(pId, listener);
        return true;
    }

    /**
     * 定期購読リストア処理
     */
    public void restoreSubsPurchased(){
        // The manual restore path: a found purchase goes through the account check in
        // getAccountInfo. A query failure closes the progress dialog, shows an error and
        // re-enables the buttons.
        Log.i("IAB", "定期購読リストア処理");

        if (mHelper == null) {
            Log.d("IAB", "restoreSubsPurchased: mHelper is null");
            return;
        }

        mHelper.queryPurchasesAsync( new PSABillingHelper.BillingPurchaseListener() {
            @Override
            public void onPurchaseFinished(PSABillingPurchase purchase) {
                getAccountInfo(purchase);
                RegistPaidServiceFragment.setButtonsEnabled(true);
            }

            @Override
            public void onPurchaseFailed() {
                CustomProgressDialog.dismissDialog();
                showDefaultDialog(ResourceUtil.getString(R.string.error_restore_purchase));
                RegistPaidServiceFragment.setButtonsEnabled(true);
            }
        });
    }

    /**
     * Requests only the listed account fields, enough to decide whether the account is already
     * registered before the receipt is sent.
     */
    private void getAccountInfo(PSABillingPurchase purchase) {
        // 必要な項目だけ取得
        ArrayList<String> params = new ArrayList<>();
        params.add("status"); // アカウントステータス
        params.add("service_domain");
        params.add("user_id");
        params.add("cancellation");
        params.add("period");
        params.add("payment_type");
        params.add("email");
        params.add("sns");
        params.add("birthday");
        params.add("gender");
        params.add("permission");
        params.add("plan_name");
        params.add("agreement_info");
        params.add("is_password");
        params.add("macaddress_regist_max"); // 端末登録数

        AccountStatusDto accountStatusDto = new AccountStatusDto(params);

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();

        // プログレス表示
        CustomProgressDialog.show(this);

        // On 200 the account is saved first. Status "4" ends with the already-registered dialog,
        // which refreshes the menu list and routes to the menu tab on OK. Any other status sends
        // the receipt while the progress dialog stays up. Codes other than 200, including 404,
        // show the support dialog.
        accessor.callGetAccountInfoApi(accountStatusDto, new MainThreadCallback() {
                @Override
                public void onFail(Exception e) {
                    CustomProgressDialog.dismissDialog();
                    showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
                }
                @Override
                public void onSuccess(JSONObject responseJson) {
                    ClientStatusVo clientStatusVo = new ClientStatusVo(responseJson);
                    String statusCode = clientStatusVo.getStatus_code();
                    int statusInt = -1;

                    switch (statusCode) {
                        case "200":
                            statusInt = 0;
                            break;
                        case "404":
                            statusInt = 1;
                            break;
                    }

                    switch (statusInt) {
                        case 0:
                            // Saved before the status check, so the stored account reflects the
                            // server even when no receipt is sent.
                            clientStatusVo.saveAccount();
                            String accountStatusStr = clientStatusVo.getAccount_status();
                            if ("4".equals(accountStatusStr)) {
                                // すでに登録済みの場合
                                CustomProgressDialog.dismissDialog();
                                if (!isFinishing()) {
                                    String messageStr = ResourceUtil.getString(R.string.dialog_already_regist_body);
                                    AlertDialog dialog = CustomAlertDialog.createDefaultDialog(HomeActivity.this, messageStr, false, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            MenuListFragment.fragment.updateMenuList();
                                            moveInternalURL("jp.ne.wi2.gigazo://menu");
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                                return;
                            }
                            // IABの処理を行う
                            callPurchaseReceipt("subscription", purchase, false);
                            break;
                        default:
                            CustomProgressDialog.dismissDialog();
                            showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                            break;
                    }
                }
            });
    }

    /**
     * Builds the receipt DTO from the purchase and returns without any request if product id,
     * receipt or signature is blank. On network failure a "ticket" is retried exactly once: the
     * recursive call passes retry true, and that call stops. A "subscription" failure closes
     * progress and shows an error.
     */
    private void callPurchaseReceipt(String type, PSABillingPurchase purchase, Boolean retry) {
        final String finalType = type;
        final PSABillingPurchase fpurchase = purchase;
        final Boolean frety = retry;

        final PurchaseDto dto = new PurchaseDto();
        dto.type = finalType;
        dto.product_id = purchase.getProductId();
        dto.receipt = purchase.getReceipt();
        dto.signature = purchase.getSignature();

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();

        if (!(
            StringUtil.isNotBlank(dto.product_id) &&
            StringUtil.isNotBlank(dto.receipt) &&
            StringUtil.isNotBlank(dto.signature)
        )) {
            return;
        }

        accessor.callPurchaseReceipt(dto, new MainThreadCallback(){
            @Override
            public void onFail(Exception e) {
                Log.e(LOG_TAG, "callPurchaseReceipt: FAIL", e);

                if (finalType.equals("ticket")) {
                    // チケットの場合はretryの判断をする
                    if (frety == false) {
                        // リトライする
                        Log.d(LOG_TAG, "callPurchaseReceipt: retry");
                        // Example: the first attempt (retry false) fails and calls again with
                        // retry true; if that fails too, only a log line is written.
                        callPurchaseReceipt(finalType, fpurchase, true);
                    } else {
                        // retryは一回のみ
                        Log.d(LOG_TAG, "callPurchaseReceipt: stop");
                    }
                }
                else if (finalType.equals("subscription")) {
                    CustomProgressDialog.dismissDialog();
                    showDefaultDialog(ResourceUtil.getString(R.string.error_receipt_registration));
                }
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                int statusInt = -1;
                String statusCode = JsonUtil.getString(responseJson, "response_code");
                Log.d(LOG_TAG, "callPurchaseReceipt: status_code: " + statusCode);

                // The progress dialog closes on every response, before the code is interpreted.
                CustomProgressDialog.dismissDialog();

                // 200 shows the completion dialog, 500 a receipt error and 405 the support dialog;
                // any other code, e.g. "404", maps to 1000 and shows the restore-failed message.
                switch (statusCode){
                    case "200": statusInt = 0; break;
                    case "500": statusInt = 1; break;
                    case "405": statusInt = 2; break;
                    default:
                        statusInt = 1000;
                        break;
                }
                switch (statusInt) {
                    case 0:
                        if ( !isFinishing() == true ) {
                            String titleString = ResourceUtil.getString(R.string.dialog_google_purchase_complete_title);
                            String msgString = ResourceUtil.getString(R.string.dialog_google_purchase_complete_body);

                            AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle(titleString)
                                    .setMessage(msgString)
                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), (dialog1, which) -> {
                                        // The menu tab is selected first, so the fragment replaced
                                        // into the menu container is the one on screen.
                                        if (viewPager.getCurrentItem() != 2)
                                            tabLayout.getTabAt(2).select();
                                        getSupportFragmentManager().popBackStack();
                                        getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                                                .replace(R.id.menu_container, new ChangeUserInfoFragment())
                                                .addToBackStack(null)
                                                .commit();
                                    }).create();
                            dialog.show();
                        }
                        break;
                    case 1:
                        showDefaultDialog(ResourceUtil.getString(R.string.error_receipt_registration));
                        break;
                    case 2:
                        showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                        break;
                    case 1000:
                        showDefaultDialog(ResourceUtil.getString(R.string.dialog_restore_failed));
                        break;
                }
            }
        });
    }

    /**
     * Static; it reaches the home page's fragment manager through the last created instance and
     * removes whatever fragment occupies home_top_frame.
     */
    public static void removeHomeFragment(){
        if(!isFirstFragment){
            isFirstFragment = true;
            sActivity.pageAdapter.getItem(1).getFragmentManager()
                    .beginTransaction()
                    .remove(sActivity.pageAdapter.getItem(1).getFragmentManager().findFragmentById(R.id.home_top_frame))
                    .commit();
        }
    }

    /**
     * Only the language part is compared. A region-only change such as en-US to en-GB keeps the
     * activity, while en to ja restarts it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // 変更後の言語設定を取得
        Locale changed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            changed = getResources().getConfiguration().getLocales().get(0);
        } else {
            changed = getResources().getConfiguration().locale;
        }

        // 言語設定比較
        if(locale != null && changed!= null){
            if(!locale.getLanguage().equals(changed.getLanguage())){
                // The static locale is updated before the restart, so the new instance finds the
                // languages equal and does not restart again.
                locale = changed;

                // 画面を再起動して表示を更新
                startActivity(new Intent(this, HomeActivity.class));

                // アクティビティを終了
                finish();
            }
        }

        // Applies the same push handling as onCreate to the current intent. After a push has been
        // handled once, the intent has been replaced, so its extras no longer carry "repro".
        Bundle repro = getIntent().getExtras();
        if (repro != null) {
            if(repro.containsKey("repro") == true){
                Repro.trackNotificationOpened(repro.getString("repro"));

                //Homeへ遷移した場合データ更新のフラグを制御
                ((HomeTopStatusFragment) pageAdapter.getItem(1)).setNoUpdateFlag(true);

                //repro通知が再度処理されないようにインテントを置き換える
                setIntent(new Intent());

                // お知らせの場合の処理
                if(repro.containsKey("notice_id") == true) {
                    String noticeId = repro.getString("notice_id");
                    Log.d("Receive notice", "notice_id = " + noticeId);

                    clickedPushNotice(noticeId);
                }
            }
        }
    }

    /**
     * A push intent is consumed and replaced with an empty one. Any other new intent becomes the
     * current intent, so onResume can read its selectedTab extra or VIEW data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle repro = intent.getExtras();
        if (repro != null) {
            if(repro.containsKey("repro") == true){
                Repro.trackNotificationOpened(repro.getString("repro"));

                //Homeへ遷移した場合データ更新のフラグを制御
                ((HomeTopStatusFragment) pageAdapter.getItem(1)).setNoUpdateFlag(true);

                //repro通知が再度処理されないようにインテントを置き換える
                setIntent(new Intent());

                // お知らせの場合の処理
                if(repro.containsKey("notice_id") == true) {
                    String noticeId = repro.getString("notice_id");
                    Log.d("Receive notice", "notice_id = " + noticeId);

                    clickedPushNotice(noticeId);
                }
            }
            else{
                setIntent(intent);
            }
        }
        else {
            setIntent(intent);
        }
    }

    /**
     * Presents the in-app banner from a background thread through AsyncTask.execute, with a
     * completion runnable that does nothing.
     */
    public void showBaner(String title, String subtitle, String imageURL){
        AsyncTask.execute(()->InAppNotification.shared().present(this, title, subtitle, imageURL, new Runnable() {
            @Override
            public void run() {

            }
        }));
    }

    /**
     * Only a 200 response updates the WiFiLog send judgment; failures, non-200 codes and
     * exceptions are only logged, so the previous judgment stays in place.
     */
    private void callGetTrackSendJudgeApi() {
        try {
            ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
            accessor.callGetTrackSendJudgeApi(new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        Log.d(LOG_TAG, "callGetTrackSendJudgeApi fail. " + e.getMessage());
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        TrackSendJudgeVo travelJudgeVo = new TrackSendJudgeVo(responseJson);

                        String statusCode = travelJudgeVo.getResponseCode();

                        if(! "200".equals(statusCode)){
                            Log.d(LOG_TAG, "callGetTrackSendJudgeApi fail. ");
                        } else {
                            Log.d(LOG_TAG, "callGetTrackSendJudgeApi success. ");
                            // 成功したら送信判定を設定する
                            WiFiLog log = WiFiLog.getInstance();
                            log.setWiFiLogSendJudge(travelJudgeVo);
                        }
                    }
            });
        } catch (Exception e) {
            Log.e("callGetTrackSendJudgeApi", "JSON", e);
        }
    }

    /**
     * Fetches the notice and uses only its first entry. Action type 1 or 5 opens the notice detail
     * under the menu tab, 2 opens the URL in a browser, 3 routes through moveInternalURL and 4
     * opens a session URL. Other types, a non-200 status or an empty list do nothing.
     */
    public void clickedPushNotice(String nid) {
        ReproHelper.shared().track(REvent.Main.PUSH_NOTIFY_OPENED);

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        accessor.callGetNoticeInfo(nid, new MainThreadCallback() {
                @Override
                public void onFail(Exception e) {
                    Log.w(LOG_TAG, "Fail GetNoticeInfo ", e);
                }

                @Override
                public void onSuccess(JSONObject responseJson) {
                    NoticeInfoVo noticeInfoVo = new NoticeInfoVo(responseJson);
                    if(! noticeInfoVo.getStatusCode().equals("200")) return;

                    int listCnt = noticeInfoVo.getNoticeInfoList().size();
                    if(listCnt <= 0) return;

                    NoticeInfoVo.Notice notice = noticeInfoVo.getNoticeInfoList().get(0);

                    String title = notice.getTitle();
                    String date = notice.getDeliverydate();
                    String action_type = notice.getActionType();
                    String body = notice.getMessage();
                    String url = notice.getUrl();

                    Log.d("Receive notice", "action_type = " + action_type);
                    // The detail is chained through the list fragment: the menu fragment gets the
                    // list, and the list gets the detail to push. A menu list already on screen is
                    // nudged to act; otherwise the back stack is cleared and the list is shown
                    // directly.
                    if(action_type.equals("1") || action_type.equals("5")) {

                        MenuFragment menuFragment = (MenuFragment)pageAdapter.getItem(2);
                        tabLayout.getTabAt(2).select();

                        // 通知文確認[遷移先にargument設定]
                        Bundle noticeArg = new Bundle();
                        noticeArg.putString("NOTICE_ACTION_TYPE", String.valueOf(action_type));
                        noticeArg.putString("NOTICE_INFO_TIME", date);
                        noticeArg.putString("NOTICE_INFO_TITLE", title);
                        noticeArg.putString("NOTICE_INFO_BODY", body);
                        noticeArg.putString("NOTICE_INFO_URL", url);
                        NotificationDetailFragment detailFragment = new NotificationDetailFragment();
                        detailFragment.setArguments(noticeArg);
                        NotificationListFragment listFragment = new NotificationListFragment();
                        listFragment.setPushFragment(detailFragment);
                        menuFragment.setPushFragment(listFragment);
                        if(menuFragment.getMenuListFragment().isAdded()) {
                            Log.d(LOG_TAG, "MenuListFragment Added.");
                            menuFragment.getMenuListFragment().sendMessagePushNotification();
                        }else{
                            Log.d(LOG_TAG, "MenuListFragment not Added. backStackCnt: "+ getSupportFragmentManager().getBackStackEntryCount());

                            // Popping inclusively with a null name empties the entire back stack,
                            // so the list replaces whatever was stacked on the menu container.
                            if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.menu_container, listFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                    else if(action_type.equals("2")){
                        if(!url.isEmpty()){
                            // 外部ブラウザ表示
                            Log.d("Receive notice", "externalURL = " + url);
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else if (action_type.equals("3")){
                        moveInternalURL(url);
                    }
                    else if(action_type.equals("4")) {
                        if (!url.isEmpty()) {
                            moveSessionUrl(url);
                        }
                    }
                }
            }
        );
    }

    /**
     * Fetches a session id first and opens the URL that SessionIdVo builds from it. A 404 or any
     * other code only closes the progress dialog.
     */
    private void moveSessionUrl(String url){
        CustomProgressDialog.show(this);

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        accessor.callGetSessionIdApi( new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                Log.d("Receive notice", "Fail to get SessionID");
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                CustomProgressDialog.dismissDialog();

                SessionIdVo sessionVo = new SessionIdVo(responseJson);
                String statusCode = sessionVo.getStatus_code();
                switch (statusCode) {
                    case "200":
                        // 外部ブラウザ表示
                        String surl = sessionVo.getSessionIdUrl(url);
                        // セッションIDを含むURLはログに出さない
                        Log.d("Receive notice", "externalURL = " + url);
                        // The browser is opened with the session URL, while the log above records
                        // only the plain URL.
                        Uri uri = Uri.parse(surl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                        break;
                    case "404":
                        break;
                }
            }
        });
    }

    /**
     * The selectedTab extra is removed after use, so a tab chosen by an intent is applied once and
     * not on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // インテントで指定されたタブへ移動する
        Intent intent = getIntent();
        // −1 means no tab was requested; any value from 0 up selects that tab.
        int id = intent.getIntExtra("selectedTab", -1);
        if (id > -1) {
            intent.removeExtra("selectedTab");
            tabLayout.getTabAt(id).select();
        }

        // 変更後の言語設定を取得
        Locale changed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            changed = getResources().getConfiguration().getLocales().get(0);
        } else {
            changed = getResources().getConfiguration().locale;
        }

        // 言語設定比較
        if(locale != null && changed!= null){
            if(!locale.getLanguage().equals(changed.getLanguage())){
                locale = changed;

                // 画面を再起動して表示を更新
                startActivity(new Intent(this, HomeActivity.class));
                // アクティビティを終了
                finish();
            }
        }

        // AppLinksのURIスキーム判定処理
        Intent iUrl = getIntent();
        String action = iUrl.getAction();
        if(action != null && Intent.ACTION_VIEW.equals(action)) {
            // Clearing the action stops the same VIEW link from being routed again on the next
            // resume.
            iUrl.setAction(null);
            Uri appUrl = iUrl.getData();
            if (appUrl != null) {
                moveInternalURL(appUrl.toString());
            }
        }

        moveToWifiAreaOptionIfNeeded();
    }

    /**
     * Null or empty URLs and URIs with any other scheme are ignored. For the app scheme the
     * authority picks the tab; most menu targets hand a fragment to MenuFragment and nudge its
     * list when that list is added. "home" and any unknown authority select the home tab.
     */
    @Override
    public void moveInternalURL(String url){
        if(url == null || url.isEmpty()) return;

        Uri uri = Uri.parse(url);
        Log.d("moveInternalURL", "internalURL = " + uri);

        if ("jp.ne.wi2.gigazo".equals(uri.getScheme())) {
            MenuFragment menuFragment = (MenuFragment)pageAdapter.getItem(2);
            isFirstRun = false;
            switch(uri.getAuthority()){
                case "area":
                    tabLayout.getTabAt(0).select();
                    pageAdapter.InitArea();
                    break;
                case "menu":
                    tabLayout.getTabAt(2).select();
                    pageAdapter.InitMenu();
                    break;
                case "changeuserinfo":
                    tabLayout.getTabAt(2).select();
                    // The fragment is stored with MenuFragment before the nudge; the nudge is sent
                    // only when the menu list is already added.
                    menuFragment.setPushFragment(new ChangeUserInfoFragment());
                    if(menuFragment.getMenuListFragment().isAdded()) {
                        menuFragment.getMenuListFragment().sendMessagePushNotification();
                    }
                    break;
                case "regist-paid-service":
                    tabLayout.getTabAt(2).select();
                    menuFragment.setPushFragment(new PaidPlanSelectFragment());
                    if(menuFragment.getMenuListFragment().isAdded()) {
                        menuFragment.getMenuListFragment().sendMessagePushNotification();
                    }
                    break;
                case "profile-install":
                    tabLayout.getTabAt(2).select();
                    // 再度ダウンロードProfileを実行する
                    menuFragment.getMenuListFragment().setDlProfileflag(true);
                    if(menuFragment.getMenuListFragment().isAdded()) {
                        menuFragment.getMenuListFragment().sendMessagePushNotification();
                    }
                    break;
                case "terms-wi-cert":
                    tabLayout.getTabAt(2).select();
                    // 規約画面
                    menuFragment.setPushFragment(new ConfirmFreeWifiFragment());
                    if(menuFragment.getMenuListFragment().isAdded()) {
                        menuFragment.getMenuListFragment().sendMessagePushNotification();
                    }
                    break;
                case "fringe-settings":
                    // Android10以外のみ
                    if(Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                        tabLayout.getTabAt(2).select();
                        menuFragment.setPushFragment(new NetworkSettingsFragment());
                        if(menuFragment.getMenuListFragment().isAdded()) {
                            menuFragment.getMenuListFragment().sendMessagePushNotification();
                        }
                    }
                    break;
                case "purchase-ticket":
                    tabLayout.getTabAt(2).select();
                    break;
                case "use-ticket":
                    tabLayout.getTabAt(2).select();
                    break;
                case "home":
                default:
                    tabLayout.getTabAt(1).select();
                    pageAdapter.InitHome();
                    break;
            }
        }
        else {
            return;
        }
    }

    /**
     * getMsgId picks which master message to show. The service id comes from SERVICE_ID, except
     * for message "2", which uses OLD_SERVICE_ID. The message is shown only when the master data
     * for that service contains the id.
     */
    public void showStatusChangeDialog(ClientStatusVo clientsStatus){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        int nowService = prefs.getInt("SERVICE_ID", -1);
        int oldService = prefs.getInt("OLD_SERVICE_ID", -1);

        final String messageID = this.getMsgId(clientsStatus.getTrial_limit());
        int serviceID = nowService;
        if("2".equals(messageID))  serviceID = oldService;

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        accessor.callMasterMessageApi(serviceID, 0, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showDefaultDialog(ResourceUtil.getString(R.string.error_purchase));
            }

            @Override
            public void onSuccess(JSONObject json) {
                MasterVo masterVo = new MasterVo(json);
                String statusCode = masterVo.getStatus_code();
                switch (statusCode) {
                    case "200":
                        CustomProgressDialog.dismissDialog();
                        // Message "0" offers paid registration, "1" and "2" are plain notices, and
                        // "6", "7" and "8" go to the trial-limit alert.
                        if(masterVo.getMessages().containsKey(messageID)){
                            switch(messageID){
                                case "0":
                                    showPaidRegistDialog(masterVo.getMessage(messageID).getBody());
                                    break;
                                case "1":
                                    showDefaultDialog(masterVo.getMessage(messageID).getBody());
                                    break;
                                case "2":
                                    showDefaultDialog(masterVo.getMessage(messageID).getBody());
                                    break;
                                case "6":
                                case "7":
                                case "8":
                                    showTrialLimitAlert(masterVo.getMessage(messageID), clientsStatus);
                                    break;
                                default:
                                    Log.d("status change message", "message not found.");
                                    break;
                            }
                        }
                        break;
                    default:
                        CustomProgressDialog.dismissDialog();
                        break;
                }
            }
        });
    }

    /**
     * Order of precedence: a service change gives "2", then an account-status change, then trial
     * reminders. Example: services equal, old status 12 and new status 0 give "1". When nothing
     * applies the result is "-1", which matches no case in showStatusChangeDialog.
     */
    private String getMsgId(int trial_limit)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        // 現在のアカウントステータス
        int nowStatus = prefs.getInt("NOW_ACCOUNT_MENU_ID", -1);
        int oldStatus = prefs.getInt("OLD_ACCOUNT_MENU_ID", -1);

        // サービス
        int nowService = prefs.getInt("NOW_SERVICE_ID", -1);
        int oldService = prefs.getInt("OLD_SERVICE_ID", -1);

        // 判定
        String messageId = "-1";

        if((nowService != oldService) && oldService != -1){
            messageId = "2"; // サービス変更

        } else if((nowStatus != oldStatus) && oldStatus != -1) {
            // Old status 0 gives "0" only for non-paid accounts; 11–14 give "1"; any other old
            // status leaves "-1".
            switch (oldStatus) {
                case 0:
                    if(!AccountUtil.isPaidAccount())
                        messageId = "0"; // 本課金会員登録
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    messageId = "1"; // アカウントステータス変更
                    break;
            }
        } else {
            // トライアル残日数の通知判定
            if(AccountUtil.isTrialAccount()){
                // Reads the trial_limit last stored by this method. A reminder is produced only
                // when the value differs and is 1, 3 or 7. Example: stored 7, now 3 → stores 3 and
                // returns "7"; now 5 → nothing is stored and "-1" is returned.
                int beforeLimit = prefs.getInt("99999999", 99999999);
                if(beforeLimit != trial_limit){
                    SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = prefs2.edit();
                    switch(trial_limit){
                        case 1:
                            edit.putInt("99999999", trial_limit);
                            edit.commit();
                            messageId = "8";
                            break;
                        case 3:
                            edit.putInt("99999999", trial_limit);
                            edit.commit();
                            messageId = "7";
                            break;
                        case 7:
                            edit.putInt("99999999", trial_limit);
                            edit.commit();
                            messageId = "6";
                            break;
                    }
                }
            }
        }

        return messageId;
    }

    /**
     * メッセージダイアログ表示
     */
    private void showDefaultDialog(String messageBody){
        // Skipped while finishing. The dialog is kept in customAlertDialog so onDestroy can
        // dismiss it, though only the latest one is tracked.
        if(!isFinishing()) {
            customAlertDialog = CustomAlertDialog.createDefaultDialog(HomeActivity.this, messageBody);
            customAlertDialog.show();
        }
    }

    /**
     * 本課金会員登録
     */
    private void showPaidRegistDialog(String messageBody){
        // Yes switches to the menu tab and pushes the paid plan screen onto the back stack; No and
        // cancel only close the dialog.
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setMessage(messageBody);

            builder.setPositiveButton(ResourceUtil.getString(R.string.promotion_purchase_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    tabLayout.getTabAt(2).select();
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                            .replace(R.id.menu_container, new PaidPlanSelectFragment())
                            .addToBackStack(null)
                            .commit();
                }
            });
            builder.setNegativeButton(R.string.promotion_purchase_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * 無料トライアル終了案内
     */
    public void showTrialLimitAlert(MasterVo.Message msg, ClientStatusVo clientsStatus) {
        // For 3 or 7 remaining days the end date is appended with hyphens turned into slashes,
        // e.g. a period y-m-d becomes "(y/m/d" followed by the suffix.
        int lastDay = clientsStatus.getTrial_limit();
        String message = msg.getBody();
        if(lastDay ==3 || lastDay ==7)
        {
            String period = clientsStatus.getPeriod().replace("-", "/");
            message += "\n(" + period + "まで)";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( HomeActivity.this );
        LayoutInflater inflater = getLayoutInflater();
        View Layout = inflater.inflate(R.layout.trial_limit_dialog, null);

        // タイトルの設定
        if( msg.getTitle() != null && !msg.getTitle().isEmpty() )
            builder.setTitle( msg.getTitle() );

        builder.setMessage( message );
        builder.setView(Layout);

        Dialog dialog = builder.create();
        dialog.create();
        dialog.show();

        // upgradeボタン
        Layout.findViewById(R.id.upgrade_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                HomeActivity.this.moveInternalURL("jp.ne.wi2.gigazo://regist-paid-service");
                dialog.dismiss();
            }
        });

        // 閉じるボタン
        Layout.findViewById(R.id.close_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                HomeActivity.this.moveInternalURL("jp.ne.wi2.gigazo://home");
                dialog.dismiss();
            }
        });
    }

    /**
     * Once the update button has opened the store, stopping the activity also finishes and removes
     * the whole task.
     */
    @Override
    public void onStop(){
        super.onStop();

        if(taskKillFlg) {
            finishAndRemoveTask();
        }
    }

    private boolean taskKillFlg = false;

    // アップデートボタン押下時の処理
    DialogInterface.OnClickListener mCbUpdate = new DialogInterface.OnClickListener() {
        // Opens the store listing for this package and marks the task to be removed in onStop.
        public void onClick(DialogInterface dialog, int id) {
            // ストアのアプリ詳細画面を開く
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() ));
            startActivity(intent);
            taskKillFlg = true;
        }
    };

    /**
     * The forced and optional update prompts use the same title and text; only the optional one is
     * built with a cancel button, whose listener is null.
     */
    @Override
    public void showForcedDialog(VersionVo vo) {
        String title = ResourceUtil.getString(R.string.update_version_title);
        String Message = ResourceUtil.getString(R.string.update_version_message);

        customAlertDialog = CustomAlertDialog.createDefaultDialog(HomeActivity.this, title, Message,false , mCbUpdate);
        customAlertDialog.show();
    }

    @Override
    public void showOptionalDialog(VersionVo vo) {
        String title = ResourceUtil.getString(R.string.update_version_title);
        String Message = ResourceUtil.getString(R.string.update_version_message);

        customAlertDialog = CustomAlertDialog.createOkCancelDialog(HomeActivity.this, title, Message,mCbUpdate, null);
        customAlertDialog.show();
    }


    /**
     * Releases the billing helper and nulls it, so later purchase calls hit their null checks; the
     * last tracked alert is dismissed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        if(customAlertDialog!=null) {
            customAlertDialog.dismiss();
        }
    }

    /**
     * Set only while the location tutorial's permission request is pending; onStart skips the
     * tutorial chain while it is true.
     */
    private boolean isShowPermissionDialog = false; // 設定チュートリアルダイアログ表示中
    /**
     * Only request code 1 gets more handling. It always re-sends device info, then treats an empty
     * result as cancelled. A grant that passes the full location check refreshes home and
     * continues the chain with VPN, WiFi and EAP; a denial shows the settings alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        isShowPermissionDialog = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 1: {
                isShowTutorialDialog = false;
                // API更新コール
                callUpdateDeviceApi();
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    TutorialLocationDialog.setVisible(false);
                    Log.d(LOG_TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED && (
                        PermissionUtil.checkLocationPermissions(this))) {
                    TutorialLocationDialog.setVisible(false);
                    Log.d(LOG_TAG, "onRequestPermissionsResult: Fine Location PERMISSION_GRANTED");
                    pageAdapter.homeRefresh();
                    vpn.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // VPN接続チュートリアル表示
                    if (showTutorialVpnIfNeeded()) return;
                    if (showTutorialWiFiIfNeeded()) return;
                    showTutorialEapSettingDialog();
                } else {
                    Log.d(LOG_TAG, "onRequestPermissionsResult: Fine Location PERMISSION_DENIED");
                    showLocationAlertDialog();
                }
                return;
            }
        }
    }

    /**
     * API 29+ uses a separate denial text. Open-settings launches the app details screen; the
     * other button continues the chain with VPN, WiFi and EAP. The dialog is not cancelable, so
     * one of these two buttons has to close it.
     */
    private void showLocationAlertDialog() {
        int msg_id;
        if(Build.VERSION.SDK_INT >= 29){
            msg_id = R.string.tutorial_location_denied_android10;
        }
        else{
            msg_id = R.string.tutorial_location_denied;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View tutorialPermissionEntryView = inflater.inflate(R.layout.alert_dialog_location_permission, null);
        // 表示するダイアログインスタンスを新規作成する
        TextView tv = tutorialPermissionEntryView.findViewById(R.id.message);
        tv.setText(msg_id);
        Button pbutton = tutorialPermissionEntryView.findViewById(R.id.positive_button);
        pbutton.setOnClickListener(l -> {
            Uri uri = Uri.fromParts("package", "jp.ne.wi2.psa", null);
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            TutorialLocationDialog.setVisible(false);
            customAlertDialog.dismiss();
        });
        Button nbutton = tutorialPermissionEntryView.findViewById(R.id.negative_button);
        nbutton.setOnClickListener(l -> {
            TutorialLocationDialog.setVisible(false);
            customAlertDialog.dismiss();
            // VPN接続チュートリアル表示
            if (showTutorialVpnIfNeeded()) return;
            if (showTutorialWiFiIfNeeded()) return;
            showTutorialEapSettingDialog();
        });

        customAlertDialog = new AlertDialog.Builder(HomeActivity.this)
                .setView(tutorialPermissionEntryView)
                .setCancelable(false)
                .create();
        customAlertDialog.show();
    }

    /**
     * チュートリアルダイアログの表示中判定
     */
    private boolean isShowTutorialDialog(){
        // True when any tutorial dialog fragment is currently added.
        if(TutorialLocationDialog.getInstance().isAdded()) return true;
        if(TutorialBackgroundLocationDialog.getInstance().isAdded()) return true;
        if(TutorialVpnDialog.getInstance().isAdded()) return true;
        if(TutorialWiFiDialog.getInstance().isAdded()) return true;
        if(TutorialWiFi11Dialog.getInstance().isAdded()) return true;
        if(TutorialLocationWarningDialog.getInstance().isAdded()) return true;
        return TutorialBatterySettingDialog.getInstance(false).isAdded();

    }

    /**
     * 位置情報の許可
     */
    private boolean showTutorialLocationIfNeeded(){
        // Android 11+ skips this step. Otherwise it shows the location tutorial once on API 23–29
        // when permission is missing, and also marks the permission request as pending.
        if (Build.VERSION.SDK_INT >= 30) { // Android11以降は対象外
            return false;
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !PermissionUtil.checkLocationPermissions(this) &&
                !TutorialLocationDialog.getInstance().isAdded() )
        {
            isShowTutorialDialog = true;
            isShowPermissionDialog = true;
            TutorialLocationDialog.getInstance().show(getSupportFragmentManager());
            return true;
        } else {
            return false;
        }
    }

    /**
     * バックグラウンドでの位置情報利用の許可
     */
    private boolean showBackgroundLocationIfNeeded(){
        // Below Android 11 this returns false. It returns false when background location is
        // granted and location accuracy is set; otherwise it shows the dialog unless that dialog
        // is already added.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        // 許可されていればダイアログ表示しない
        if(PermissionUtil.checkBackgroundLocationPermissions(this) && PermissionUtil.isAccuracyLocation(this)){
            return false;
        }
        if (!TutorialBackgroundLocationDialog.getInstance().isAdded()) {
            isShowTutorialDialog = true;
            TutorialBackgroundLocationDialog.getInstance().show(getSupportFragmentManager());
            return true;
        }else{
            return false;
        }
    }

    /**
     * 位置情報は必要ですの表示
     */
    private boolean showTutorialLocationWarningIfNeeded(){
        // On Android 11+ this shows the warning every time it is called; it is reached only from
        // the background-location dismissal.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        TutorialLocationWarningDialog.getInstance().show(getSupportFragmentManager());
        return true;
    }

    /**
     *  VPN接続チュートリアル
     */
    private boolean showTutorialVpnIfNeeded(){
        // vpnを接続しない場合は許可不要
        MyStatus mystatus = MyStatus.getInstance();
        // Without VPN use nothing is needed. If consent is not prepared, an already accepted
        // tutorial goes straight to the system VPN prompt, and otherwise the tutorial dialog is
        // shown.
        if(!mystatus.isUseVpn()) return false;

        boolean isPrepared = vpn.isPrepared(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        if(!isPrepared) {
            if( prefs.getBoolean("VPN_TUTORIAL_AGREE", false) ){
                // チュートリアル同意済みの場合はVPN接続許可を要求する
                isShowTutorialDialog = true;
                isShowVpnTutorial = true;
                vpn.prepareVPN(this);
                return true;
            } else {
                // チュートリアル未表示なら表示する
                if(!TutorialVpnDialog.getInstance().isAdded()) {
                    TutorialVpnDialog.getInstance().show(getSupportFragmentManager());
                    isShowTutorialDialog = true;
                    isShowVpnTutorial = true;
                    return true;
                }
            }
        }
        // Reached when consent is prepared or no tutorial was shown. It records tutorial agreement
        // and whether consent is prepared, then logs in to the VPN.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("VPN_TUTORIAL_AGREE", true);
        edit.putBoolean("VPN_DIALOG_AGREE", isPrepared);
        edit.commit();

        VPNManager.getInstance().loginVpn();

        return false;
    }

    /**
     * Android 10 gets TutorialWiFiDialog and Android 11+ gets TutorialWiFi11Dialog, each only
     * until it has been shown once; older versions skip the step.
     */
    private boolean showTutorialWiFiIfNeeded() {
        // 無線LAN設定チュートリアル表示（Android10以上）
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            if(!TutorialWiFiDialog.didShowDialog()) {
                TutorialWiFiDialog.getInstance().show(getSupportFragmentManager());
                return true;
            }
        }
        else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            if(!TutorialWiFi11Dialog.didShowDialog()) {
                TutorialWiFi11Dialog.getInstance().show(getSupportFragmentManager());
                return true;
            }
        }
        return false;
    }

    /**
     * EAPSettingダイアログ表示
     */
    private boolean showTutorialEapSettingDialog(){
        // エコネは除外
        if (AccountUtil.isEconnectAccount()) return false;

        // au Wi-FiのEAP設定がない場合は除外
        MyStatus mystatus = MyStatus.getInstance();
        // Skipped for Econnect accounts, when no au Wi-Fi EAP profile exists, or when the user has
        // hidden this dialog.
        if(! mystatus.getEapAuWiFiExist() ) return false;

        if(TutorialAuWiFiSettingDialog.getEapAuWiFiDialogHidden() ) return false;

        // Android8以下は別のメッセージを表示
        int body;
        // API 26 and below get a different body text.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.O ){
            body = R.string.tutorial_eap_au_wifi_body_o;
        }else{
            body = R.string.tutorial_eap_au_wifi_body;
        }
        new TutorialAuWiFiSettingDialog(body).show(getSupportFragmentManager(), TutorialAuWiFiSettingDialog.HOME_TAG);
        isShowTutorialDialog = true;
        return true;
    }

    /**
     * 電池の消費設定
     */
    private boolean showTutorialBatterySettingIfNeeded(){
        // 6.0以上のみ
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        // 設定済みなら表示しない
        if( DeviceUtil.isIgnoringBatteryOptimizations(this) ) return false;

        // Skipped below Android 6, when battery optimization is already ignored, or when the user
        // has hidden this dialog.
        if( TutorialBatterySettingDialog.getBatterySettingDialogHidden() ) return false;

        isShowTutorialDialog = true;
        TutorialBatterySettingDialog.getInstance(false).show(getSupportFragmentManager());
        return true;
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. A cancel shows the alert unless the exemption took effect
     * anyway.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncherBatteryViewWithCallback = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result->{
        ReproHelper.shared().trackIgnoreBatteryOptimizations(this, result.getResultCode());
        if(result.getResultCode() == RESULT_CANCELED){
            // 電池最適化除外済みなら何もしない
            if(DeviceUtil.isIgnoringBatteryOptimizations(this)) return;
            showBatteryAlertDialog(selectedTab);
        }
    });

    /**
     * Opens the system exemption request for this package only when not yet exempt. Any exception
     * is logged and reported as false.
     */
    private boolean showIgnoringBatteryIfNeeded() {
        try {
            // すでに電池最適化の設定済み
            if (DeviceUtil.isIgnoringBatteryOptimizations(this)) return false;

            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));

            activityResultLauncherBatteryViewWithCallback.launch(intent);
            return true;
        } catch ( Exception e ) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Suppressed while the menu tab (index 2) is selected; otherwise it shows a non-cancelable
     * notice with a close button that does nothing else.
     */
    private void showBatteryAlertDialog(int position){
        if(position == 2) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setTitle(null);
        String msg = ResourceUtil.getString(R.string.tutorial_battery_cancel_message);
        builder.setMessage( msg );
        String btn = ResourceUtil.getString(R.string.dialog_button_close);
        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onDismissTutorialBatteryDialog(boolean success) {
        // OK leads to the system exemption request; declining shows the cancel notice.
        isShowTutorialDialog = false;

        // OKの場合はシステム設定画面を表示
        if(success) {
            showIgnoringBatteryIfNeeded();
        } else {
            showBatteryAlertDialog(selectedTab);
        }
    }

    /**
     * 該当メーカー端末の場合、フリンジ設定を無効化し、プロファイルのSSID登録を行う。
     */
    private void stopFringeSettingsIfNeeded(){

        // 製造会社が該当しない場合は何もしない
        if(!DeviceUtil.isIgnoringSuggestionManufacturer()) return;

        // フラグ初期化
        FringeSettings.setCheckWeakNetworkConnect(false);
        // On matching manufacturers both fringe options are switched off first, on every creation.
        FringeSettings.setPrioritize5G(false);

        // When the profile parses, SSID registration runs once, 3 s later, and the flag is set
        // afterwards. When it does not parse, only the flag is set, so no registration is
        // attempted later.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // プロファイル未取得の場合はフラグON, 取得済みの場合は処理フラグを見る
        if( MyStatus.getInstance().parseProfileFile() ){
            // 未実行の場合は3秒後に実行する
            if( !prefs.getBoolean("REGIST_PROFILE_SSID_FLG", false) ){
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "call ProfileParser.");
                        ProfileParser.parseProfileAsync(true);
                        // フラグ更新
                        prefs.edit().putBoolean("REGIST_PROFILE_SSID_FLG", true).apply();
                    }
                }, 3000);
            }
        }
        else{
            prefs.edit().putBoolean("REGIST_PROFILE_SSID_FLG", true).apply();
        }
    }

    /**
     * バックグラウンド位置情報ダイアログを閉じた時の処理
     */
    @Override
    public void onDismissTutorialBackgroundLocationDialog() {
        // The location warning shows next on Android 11+; otherwise the chain goes on to battery
        // settings.
        isShowTutorialDialog = false;
        if(showTutorialLocationWarningIfNeeded()) return;
        // 電池最適化除外設定
        showTutorialBatterySettingIfNeeded();
    }

    @Override
    public void onDismissTutorialLocationWarningDialog() {
        // After the location warning only the battery step is left.
        isShowTutorialDialog = false;
        showTutorialBatterySettingIfNeeded();
    }

    /**
     * 無線LANチュートリアル(Android10)を閉じた時の処理
     */
    @Override
    public void onDismissTutorialWiFi10Dialog(boolean success) {
        // Passpoint networks are added only when the user agreed and Passpoint is enabled; device
        // info is re-sent only when adding succeeded. Every path ends with the battery step.
        isShowTutorialDialog = false;
        if(!success) {
            showTutorialBatterySettingIfNeeded();
            return;
        }
        // Passpoint無効時は追加しない
        if(!DeviceUtil.isWifiPasspointEnabled(this)) {
            showTutorialBatterySettingIfNeeded();
            return;
        }

        if( WifiNetworkManager.getInstance().addPasspointNetworks() ){
            callUpdateDeviceApi();
        }
        showTutorialBatterySettingIfNeeded();
    }


    @Override
    public void onDismissTutorialWiFi11Dialog() {
        // The Android 11 WiFi tutorial continues with background location, then battery.
        isShowTutorialDialog = false;
        // 位置情報のバックグランド取得
        if(showBackgroundLocationIfNeeded()) return;
        // 電池最適化除外設定
        showTutorialBatterySettingIfNeeded();
    }

    @Override
    public void closeVpnDialog(boolean result) {
        // The home switch is refreshed for every outcome. The chain continues only when the user
        // agreed and the prompt came from the tutorial.
        isShowTutorialDialog = false;
        if(pageAdapter !=null && pageAdapter.getCount() >= 2) {
            if(pageAdapter.getItem(1) instanceof  HomeTopStatusFragment) {
                ((HomeTopStatusFragment) pageAdapter.getItem(1)).changeSwitch();
            }
        }
        if (result == false) return; // 同意しなかったので終わり
        // チュートリアル経由でない場合は抜ける
        if(!isShowVpnTutorial) return;
        isShowVpnTutorial = false;

        // VPN接続許可後のチュートリアル表示
        if(showTutorialWiFiIfNeeded()) return;
        // The rest of the chain runs in order — WiFi, EAP, background location, battery — and
        // stops at the first step that shows something.
        if(showTutorialEapSettingDialog()) return;
        // 位置情報のバックグランド取得
        if(showBackgroundLocationIfNeeded()) return;
        // 電池最適化除外設定
        showTutorialBatterySettingIfNeeded();
    }

    @Override
    public void closeVpnDisagreeDialog() {
        // Declining VPN still continues the remaining chain, but only when the prompt came from
        // the tutorial.
        isShowTutorialDialog = false;

        // チュートリアル経由でない場合は抜ける
        if(!isShowVpnTutorial) return;
        isShowVpnTutorial = false;

        // VPN接続キャンセル後のチュートリアル表示
        if(showTutorialWiFiIfNeeded()) return;
        if(showTutorialEapSettingDialog()) return;
        // 位置情報のバックグランド取得
        if(showBackgroundLocationIfNeeded()) return;
        showTutorialBatterySettingIfNeeded();
    }

    @Override
    public void changeVpnMyStatus(boolean isUseVpn) {
        // Requires more than two pages, and page 1 to be the home status fragment. Its update is
        // suppressed before the switch changes.
        if(pageAdapter !=null && pageAdapter.getCount() > 2) {
            if(pageAdapter.getItem(1) instanceof HomeTopStatusFragment ) {
                HomeTopStatusFragment homeFragment = (HomeTopStatusFragment) pageAdapter.getItem(1);
                homeFragment.setNoUpdateFlag(true);
                homeFragment.changemHomeVpnStateSwitch();
            }
        }
    }

    @Override
    public void changedVpnConnect(boolean isUseVpn) {
        // VPN events can arrive after the activity is destroyed, so those are dropped.
        if (isDestroyed()) return;
        if(pageAdapter !=null && pageAdapter.getCount() > 2) {
            if(pageAdapter.getItem(1) instanceof  HomeTopStatusFragment) {
                HomeTopStatusFragment homeFragment = (HomeTopStatusFragment) pageAdapter.getItem(1);
                homeFragment.changeVpnStatus();
            }
        }
    }

    /**
     * WiFiエリアオプションのURLスキームの場合の処理
     */
    private boolean moveToWifiAreaOptionIfNeeded() {
        // The extra is removed at once, so the option screen is opened for one resume only, even
        // if a later check fails.
        boolean isWifiAreaOptionUrlScheme = getIntent().getBooleanExtra(
                "KEY_IS_WIFI_AREA_OPTION_URL_SCHEME", false);

        if (!isWifiAreaOptionUrlScheme) {
            return false;
        }

        getIntent().removeExtra("KEY_IS_WIFI_AREA_OPTION_URL_SCHEME");

        if (pageAdapter.getCount() < 3) {
            return false;
        }

        Fragment homeFragment = pageAdapter.getItem(2);
        if (!(homeFragment instanceof MenuFragment)) {
            return false;
        }

        // プログレスダイアログ表示
        CustomProgressDialog.show(this);
        final MenuFragment menuFragment = (MenuFragment) homeFragment;
        // After 1 s the menu tab is selected and any pending pushed fragment is cleared. The WiFi
        // option screen is pushed only if the menu list is added; progress is dismissed either
        // way.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.tabLayout.getTabAt(2).select();

                menuFragment.setPushFragment(null);

                if(menuFragment.getMenuListFragment().isAdded()) {
                    menuFragment.setPushFragment(new WifiOptionFragment());
                    menuFragment.getMenuListFragment().sendMessagePushNotification();
                }

                // プログレスダイアログ非表示化
                CustomProgressDialog.dismissDialog();
            }
        }, 1000);

        return true;
    }
}
