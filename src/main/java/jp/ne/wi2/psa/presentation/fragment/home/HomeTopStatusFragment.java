package jp.ne.wi2.psa.presentation.fragment.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.fragment.base.BaseHandlerFragment;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.vpn.VPNManager;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * Home tab: VPN state with the "always use VPN" switch, the days left of a free trial and the
 * banner the server names for the account (banner N is shown for banner_type N).
 *
 * Refreshing reads the account status, saves it, keeps the previous and current menu and service
 * ids for HomeActivity.showStatusChangeDialog, updates the unread badge and lets HomeActivity show
 * any status change message. setNoUpdateFlag(true) skips the next server read, e.g. when Home is
 * opened from a push notice.
 */
public class HomeTopStatusFragment extends BaseHandlerFragment {
    private static final String LOG_TAG = "HomeTopStatusFragment";

    /** Message code handled by processMessage: refresh with a progress dialog. */
    public static final int MSG_INIT_HOME = 1;
    /** Message code handled by processMessage: refresh quietly. */
    public static final int MSG_REFRESH_HOME = 2;

    @BindView(R.id.home_vpn_state_background)
    LinearLayout mHomeVpnStateBackground;
    @BindView(R.id.home_vpn_state)
    TextView mHomeVpnState;
    @BindView(R.id.home_vpn_state_switch)
    Switch mHomeVpnStateSwitch;
    @BindView(R.id.home_plan_trial)
    LinearLayout mHomePlanTrial;
    @BindView(R.id.home_plan_trial_day)
    TextView mHomePlanTrialDay;
    @BindView(R.id.banner2)
    ImageView mBanner2;
    @BindView(R.id.banner3)
    ImageView mBanner3;
    @BindView(R.id.banner6)
    ImageView mBanner6;
    @BindView(R.id.banner7)
    ImageView mBanner7;
    @BindView(R.id.banner8)
    ImageView mBanner8;
    @BindView(R.id.banner9)
    ImageView mBanner9;
    @BindView(R.id.banner10)
    ImageView mBanner10;
    @BindView(R.id.banner11)
    ImageView mBanner11;
    @BindView(R.id.banner12)
    ImageView mBanner12;
    @BindView(R.id.banner13)
    ImageView mBanner13;
    @BindView(R.id.banner15)
    ImageView mBanner15;
    @BindView(R.id.banner16)
    ImageView mBanner16;
    @BindView(R.id.banner17)
    ImageView mBanner17;
    @BindView(R.id.banner20)
    ImageView mBanner20;

    private Unbinder unbinder;

    /** When true the next refresh skips the server read once. */
    private boolean noUpdateFlag = false;

    /** Set by the first resume, which reads the account. */
    private boolean firstLoadDone = false;

    /** Last banner_type and trial_limit read from the server; -1 until then. */
    private int bannerType = -1;
    /**
     * With -1 no banner type matches and the trial row stays hidden until the first successful
     * read.
     */
    private int trialLimit = -1;

    /**
     * A single instance lets updateVpnViews detach and reattach the same listener.
     */
    private final CompoundButton.OnCheckedChangeListener vpnSwitchListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onVpnSwitchChanged(isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_top_status, container, false);
        unbinder = ButterKnife.bind(this, view);

        mHomeVpnStateSwitch.setOnCheckedChangeListener(vpnSwitchListener);
        // The fields outlive the view, so a recreated view shows the last values read without
        // waiting for the server.
        updateViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            // Unbinding nulls the bound views, which is what the null checks in updateViews and
            // updateVpnViews test.
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * The first resume reads the account (Home's own first load): HomeActivity's first InitHome
     * message comes before this fragment resumes and is skipped (BaseHandlerFragment).
     */
    @Override
    public void onResume() {
        super.onResume();
        // firstLoadDone belongs to this fragment instance. Later resumes only redraw, and reads
        // come from the InitHome and RefreshHome messages.
        if (!firstLoadDone) {
            firstLoadDone = true;
            refresh(false);
        } else {
            updateViews();
        }
    }

    // ---------------------------------------------------------------- called by HomeActivity

    public void setNoUpdateFlag(boolean flag) {
        noUpdateFlag = flag;
    }

    /**
     * After the VPN consent dialog: the switch and state follow the saved settings again.
     */
    public void changeSwitch() {
        updateVpnViews();
    }

    /**
     * The "always use VPN" setting was changed elsewhere (e.g. cleared when Wi-Fi was lost).
     */
    public void changemHomeVpnStateSwitch() {
        updateVpnViews();
    }

    /**
     * The VPN connection state changed.
     */
    public void changeVpnStatus() {
        updateVpnViews();
    }

    // ---------------------------------------------------------------- called by the pager adapter

    /**
     * Home tab selected: refresh with a progress dialog (queued while paused).
     */
    public void sendMessageInitHome() {
        super.sendMessage(MSG_INIT_HOME);
    }

    /**
     * Home shown again by a swipe or after a permission result: refresh without a dialog.
     */
    public void sendMessageRefreshHome() {
        super.sendMessage(MSG_REFRESH_HOME);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT_HOME:
                refresh(true);
                break;
            case MSG_REFRESH_HOME:
                refresh(false);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- refresh

    private void refresh(boolean showProgress) {
        // The stored values are drawn first, so the screen is current even when the read is
        // skipped or fails.
        updateViews();

        if (noUpdateFlag) {
            // Skipped once only.
            noUpdateFlag = false;
            return;
        }

        // Without an activity no dialog is shown, but the request is still made.
        if (showProgress && getActivity() != null) {
            CustomProgressDialog.show(getActivity());
        }
        ApiAccessorImpl.getInstance().callGetAccountInfoApi(new AccountStatusDto(), new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                Log.d(LOG_TAG, "account info fail. " + e.getMessage());
                // On failure the views keep their previous values.
                CustomProgressDialog.dismissDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Dismissed before the status check so a non-200 answer does not leave a dialog
                // up. The call is harmless when refresh(false) showed none.
                CustomProgressDialog.dismissDialog();
                ClientStatusVo vo = new ClientStatusVo(jsonObject);
                // On a non-200 answer nothing is saved and the OLD/NOW history is not shifted.
                if (!"200".equals(vo.getStatus_code())) {
                    Log.d(LOG_TAG, "account info: " + vo.getStatus_code());
                    return;
                }
                // The history must move before showStatusChangeDialog reads it.
                saveStatusHistory(vo);
                vo.saveAccount();
                bannerType = vo.getBanner_type();
                trialLimit = vo.getTrial_limit();
                updateViews();

                FragmentActivity activity = getActivity();
                // The answer can come after the fragment is detached. getActivity() is then null
                // and fails the instanceof test.
                if (activity instanceof HomeActivity && !activity.isFinishing()) {
                    HomeActivity homeActivity = (HomeActivity) activity;
                    homeActivity.setUnreadMessageBadge(vo.getUnread_message());
                    homeActivity.showStatusChangeDialog(vo);
                }
            }
        });
    }

    /**
     * Moves the current menu and service ids to OLD_* and stores the new ones as NOW_*, which
     * HomeActivity compares to pick a status change message. -1 means none saved yet.
     */
    private static void saveStatusHistory(ClientStatusVo vo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Example: with NOW_ACCOUNT_MENU_ID 3 stored and menu_id 5 read, OLD becomes 3 and NOW
        // becomes 5. On the first save OLD becomes -1.
        editor.putInt("OLD_ACCOUNT_MENU_ID", prefs.getInt("NOW_ACCOUNT_MENU_ID", -1));
        editor.putInt("NOW_ACCOUNT_MENU_ID", vo.getMenu_id());
        editor.putInt("OLD_SERVICE_ID", prefs.getInt("NOW_SERVICE_ID", -1));
        editor.putInt("NOW_SERVICE_ID", vo.getService_id());
        // commit writes synchronously, so the ids are stored before HomeActivity compares them.
        editor.commit();
    }

    // ---------------------------------------------------------------- views

    private void updateViews() {
        if (mHomeVpnStateBackground == null) {
            // The view is not there (before onCreateView or after onDestroyView).
            return;
        }
        updateVpnViews();

        // 無料トライアル残日数
        if (AccountUtil.isTrialAccount() && trialLimit >= 0) {
            mHomePlanTrial.setVisibility(View.VISIBLE);
            mHomePlanTrialDay.setText(String.valueOf(trialLimit));
        } else {
            mHomePlanTrial.setVisibility(View.GONE);
        }

        // バナー
        ImageView[] banners = {mBanner2, mBanner3, mBanner6, mBanner7, mBanner8, mBanner9, mBanner10,
                mBanner11, mBanner12, mBanner13, mBanner15, mBanner16, mBanner17, mBanner20};
        // This array runs parallel to banners and must keep the same order. A banner_type not
        // listed, such as 4, hides every banner.
        int[] types = {2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 20};
        for (int i = 0; i < banners.length; i++) {
            // At most one banner is visible, because bannerType holds a single value.
            banners[i].setVisibility(types[i] == bannerType ? View.VISIBLE : View.GONE);
        }
    }

    private void updateVpnViews() {
        if (mHomeVpnStateBackground == null) {
            return;
        }
        MyStatus myStatus = MyStatus.getInstance();
        // Without the VPN role the VPN row is not shown at all.
        if (!myStatus.isUseVpn()) {
            mHomeVpnStateBackground.setVisibility(View.GONE);
            return;
        }
        mHomeVpnStateBackground.setVisibility(View.VISIBLE);

        boolean connected = VPNManager.getInstance().isVpnConnected();
        mHomeVpnState.setText(connected ? R.string.home_vpn_state_connected : R.string.home_vpn_state_disconnected);
        mHomeVpnStateBackground.setBackgroundResource(connected ? R.color.home_vpn_state_on : R.color.home_vpn_state_off);

        // Set without the listener, so only the user's own taps change the setting.
        mHomeVpnStateSwitch.setOnCheckedChangeListener(null);
        // The switch is on only when the VPN was accepted and forced VPN is set.
        mHomeVpnStateSwitch.setChecked(myStatus.isAcceptedVpn() && myStatus.isForceVpn());
        mHomeVpnStateSwitch.setOnCheckedChangeListener(vpnSwitchListener);
    }

    private void onVpnSwitchChanged(boolean isChecked) {
        FragmentActivity activity = getActivity();
        // A change with no activity is dropped, so nothing is saved.
        if (activity == null) {
            return;
        }
        VPNManager vpn = VPNManager.getInstance();
        if (isChecked) {
            ReproHelper.shared().track(REvent.Home.TOGGLE_HOME_VPN_ON);
            // Nothing is saved before consent. The switch stays as tapped until changeSwitch()
            // redraws it from the settings.
            if (!vpn.isPrepared(activity)) {
                // The system consent comes first; HomeActivity.closeVpnDialog calls changeSwitch().
                vpn.prepareVPN(activity);
                return;
            }
            PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext())
                    .edit().putBoolean("VPN_DIALOG_AGREE", true).commit();
            MyStatus.getInstance().setForceVpn(true);
        } else {
            ReproHelper.shared().track(REvent.Home.TOGGLE_HOME_VPN_OFF);
            MyStatus.getInstance().setForceVpn(false);
        }
        // The connect request weighs the new setting against the current network.
        vpn.loginVpn();
        // The switch is redrawn from the settings, so it always shows what was saved.
        updateVpnViews();
    }

    // ---------------------------------------------------------------- banners

    /**
     * Opens the banner page for the given banner type in the browser.
     */
    private void openBanner(int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        String url = getString(R.string.url_home_banner)
                + "?banner_type=" + type
                + "&service_id=" + prefs.getInt("SERVICE_ID", 0);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Each handler passes the type that shows the same banner in updateViews.
     */
    @OnClick(R.id.banner2)
    void onBanner2Click(View view) {
        openBanner(2);
    }

    @OnClick(R.id.banner3)
    void onBanner3Click(View view) {
        openBanner(3);
    }

    @OnClick(R.id.banner6)
    void onBanner6Click(View view) {
        openBanner(6);
    }

    @OnClick(R.id.banner7)
    void onBanner7Click(View view) {
        openBanner(7);
    }

    @OnClick(R.id.banner8)
    void onBanner8Click(View view) {
        openBanner(8);
    }

    @OnClick(R.id.banner9)
    void onBanner9Click(View view) {
        openBanner(9);
    }

    @OnClick(R.id.banner10)
    void onBanner10Click(View view) {
        openBanner(10);
    }

    @OnClick(R.id.banner11)
    void onBanner11Click(View view) {
        openBanner(11);
    }

    @OnClick(R.id.banner12)
    void onBanner12Click(View view) {
        openBanner(12);
    }

    @OnClick(R.id.banner13)
    void onBanner13Click(View view) {
        openBanner(13);
    }

    @OnClick(R.id.banner15)
    void onBanner15Click(View view) {
        openBanner(15);
    }

    @OnClick(R.id.banner16)
    void onBanner16Click(View view) {
        openBanner(16);
    }

    @OnClick(R.id.banner17)
    void onBanner17Click(View view) {
        openBanner(17);
    }

    @OnClick(R.id.banner20)
    void onBanner20Click(View view) {
        openBanner(20);
    }
}
