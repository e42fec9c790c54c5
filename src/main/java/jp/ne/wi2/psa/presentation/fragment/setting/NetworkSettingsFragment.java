/*
 * Shows and edits the fringe Wi-Fi settings: a switch that turns on disconnection from weak
 * networks, a five-step seek bar that picks the signal level for it, and a switch that prefers 5
 * GHz networks. onCreateView loads each control from FringeSettings. The listeners write changes
 * back to FringeSettings and register or unregister the scan and suggestion receivers through
 * ReceiverRegistService. setSeekBarValue and setSeekBarEnabled keep the seek bar's icon and tick
 * views in step with its progress; the tick views exist only on API 23 and below. When
 * DeviceUtil.isIgnoringSuggestionManufacturer() is true, both switches are turned off and
 * disabled, the bar is reset to level 1, and an explanatory dialog appears shortly after start.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.service.ReceiverRegistService;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.logic.wifi.RssiInspection;
import jp.ne.wi2.psa.view.CustomSeekBar;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * フリンジ設定画面のFragmentクラスです。
 */
public class NetworkSettingsFragment extends Fragment {

    private static final String LOG_TAG = "NetworkSettingsFragment";

    /**
     * onCreateView limits the progress to the range 1 to 5, and each value selects one of the five
     * icon views below.
     */
    private CustomSeekBar rssiDisconnectSeekBar; //< シークバー
    /**
     * Only the icon matching the current progress is visible; setSeekBarEnabled swaps all five
     * between the normal and the off drawables.
     */
    private ImageView seekImageView01; //< シークバー内の電波アイコン
    private ImageView seekImageView02; //< シークバー内の電波アイコン
    private ImageView seekImageView03; //< シークバー内の電波アイコン
    private ImageView seekImageView04; //< シークバー内の電波アイコン
    private ImageView seekImageView05; //< シークバー内の電波アイコン

    /**
     * These are bound only when SDK_INT is 23 or lower and stay null otherwise, which is why
     * setSeekBarLayout and setSeekBarEnableLayout return early on newer versions.
     */
    private ImageView seekTickImageView01; //< シークバーのティック
    private ImageView seekTickImageView02; //< シークバーのティック
    private ImageView seekTickImageView03; //< シークバーのティック
    private ImageView seekTickImageView04; //< シークバーのティック
    private ImageView seekTickImageView05; //< シークバーのティック

    /**
     * Kept so that onDestroy can dismiss the dialog shown from onStart.
     */
    private AlertDialog restrictedAlertDialog;
    private Switch weakNetworkDisconnectSwitch;
    private Switch fivegSwitch;
    /**
     * Holds the delayed dialog task posted in onStart so that onStop can cancel it.
     */
    private final Handler alertHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_setting, viewGroup, false);

        // ヘッダ設定
        CustomTextView titleLabel = view.findViewById(R.id.network_setting_header).findViewById(R.id.header_title);
        titleLabel.setText(R.string.network_setting);
        view.findViewById(R.id.network_setting_header).findViewById(R.id.header_back_button).setOnClickListener(
                new CustomOnClickListener()
                {
                    @Override
                    public void doClick(View v) {
                        getParentFragmentManager().popBackStack();
                    }
                }
        );

        // Only the explanatory note is shown when 5 GHz is unsupported; the 5 GHz switch itself is
        // not disabled here.
        if (WifiUtil.getWifiManager(PSAApp.getContext()).is5GHzBandSupported() == false) {
            view.findViewById(R.id.layout5G_not_support_description).setVisibility(View.VISIBLE);
        }

        // Ticks are shown and bound only up to API 23 (M); the later helpers test the same bound
        // through VERSION_CODES.M, so the two checks must stay in agreement.
        if (Build.VERSION.SDK_INT <= 23) {
            LinearLayout tickLayout = (LinearLayout) view.findViewById(R.id.tickLayout);
            tickLayout.setVisibility(View.VISIBLE);

            this.seekTickImageView01 = view.findViewById(R.id.seek_tick01);
            this.seekTickImageView02 = view.findViewById(R.id.seek_tick02);
            this.seekTickImageView03 = view.findViewById(R.id.seek_tick03);
            this.seekTickImageView04 = view.findViewById(R.id.seek_tick04);
            this.seekTickImageView05 = view.findViewById(R.id.seek_tick05);
        }

        // 弱い電波状態の場合に切断するかのスイッチ
        this.weakNetworkDisconnectSwitch = view.findViewById(R.id.weak_setting_connect_switch);
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes it back nor tracks an event.
        this.weakNetworkDisconnectSwitch.setChecked(FringeSettings.checkWeakNetworkConnect());
        this.weakNetworkDisconnectSwitch.setOnCheckedChangeListener(this.weakNetworkDisconnectOnCheckedChangeListener);

        this.seekImageView01 = view.findViewById(R.id.seek_image01);
        this.seekImageView02 = view.findViewById(R.id.seek_image02);
        this.seekImageView03 = view.findViewById(R.id.seek_image03);
        this.seekImageView04 = view.findViewById(R.id.seek_image04);
        this.seekImageView05 = view.findViewById(R.id.seek_image05);

        // 5GのWiFiに優先して接続するスイッチ
        this.fivegSwitch = view.findViewById(R.id.fiveg_setting_switch);
        // As with the weak-network switch, the saved value is set before the listener so that no
        // toggle event is raised.
        this.fivegSwitch.setChecked(FringeSettings.isPrioritize5G());
        this.fivegSwitch.setOnCheckedChangeListener(this.fivegOnCheckedChangeListener);


        // 電波強度ごとのWiFi切断のシークバー
        this.rssiDisconnectSeekBar = view.findViewById(R.id.disconnect_seekbar);
        // Levels run from 1 to 5, one for each icon and tick view.
        this.rssiDisconnectSeekBar.setMinValue(1);
        this.rssiDisconnectSeekBar.setMaxValue(5);
        // These two calls run before the change listener is attached, so they reach no handler in
        // this class.
        this.rssiDisconnectSeekBar.setProgressValue(1, true);
        this.rssiDisconnectSeekBar.setProgressValue(2, true);
        this.rssiDisconnectSeekBar.setOnSeekBarChangeListener(this.disConnectSeekBarOnChangeListener);
        // The saved level is applied after the listener is attached, and setSeekBarValue is also
        // called directly below, so the icons match the progress even if no change event fires.
        this.rssiDisconnectSeekBar.setProgressValue(FringeSettings.getRssiLevel(), true);

        // The bar's look follows the switch: when weak-network disconnection is off, the bar and
        // its icons start in the off state.
        this.setSeekBarEnabled(this.weakNetworkDisconnectSwitch.isChecked());
        this.setSeekBarValue(this.rssiDisconnectSeekBar.getProgress());

        // This must run after every control and listener is set up, because on restricted devices
        // it overrides them.
        setViewDiabled(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // isVisible() requires the fragment to be added, attached to a window and not hidden;
        // otherwise no dialog is scheduled for this start.
        if (isVisible()) {
            if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
                // The 500 ms delay runs on the main looper. The pending task is removed in
                // onStop, so it only fires while the fragment is started.
                alertHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled, so it closes only through the OK button,
                        // whose null listener just dismisses it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setMessage(ResourceUtil.getString(R.string.network_settings_alert_body))
                                .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), null)
                                .setCancelable(false);
                        restrictedAlertDialog = builder.create();
                        restrictedAlertDialog.show();
                    }
                }, 500);

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Passing null removes every pending callback and message on this handler, not just the
        // dialog task.
        alertHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is null when the delayed task never ran, for example on unrestricted devices
        // or when the fragment stopped within 500 ms.
        if (this.restrictedAlertDialog != null) {
            this.restrictedAlertDialog.dismiss();
        }
    }

    /**
     * This fires on user toggles and on setChecked calls made while it is attached, as in
     * setViewDiabled. It saves the flag, updates the bar's look, refreshes the receivers, then
     * starts or stops RSSI inspection.
     */
    private final CompoundButton.OnCheckedChangeListener weakNetworkDisconnectOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            FringeSettings.setCheckWeakNetworkConnect(isChecked);

            setSeekBarEnabled(isChecked);
            // This runs after the new flag has been stored, so the receiver decision is made
            // against the updated FringeSettings.
            setWifiScanResultSuggestionReceiver();

            if (isChecked) {
                RssiInspection.startRssiInspection();
                ReproHelper.shared().track(REvent.FringeSetting.TOGGLE_OPTIMIZE_DISCONNECT_ON);
            } else {
                RssiInspection.stopRssiInspection();
                ReproHelper.shared().track(REvent.FringeSetting.TOGGLE_OPTIMIZE_DISCONNECT_OFF);
            }
        }
    };

    /**
     * While dragging, this only updates the visuals; the level is saved once, when the touch ends.
     */
    private final SeekBar.OnSeekBarChangeListener disConnectSeekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // This runs on every progress change, whether from the user or from code, so the icons
            // and ticks follow the bar as it moves.
            setSeekBarValue(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(LOG_TAG, "onStopTrackingTouch: " + seekBar.getProgress());

            // The level is saved only when a touch ends, so progress set from code updates the
            // icons but is not stored by this listener.
            FringeSettings.setRssiLevel(seekBar.getProgress());
        }
    };

    /**
     * This saves the 5 GHz preference and refreshes the receivers; unlike the weak-network switch,
     * it does not touch RSSI inspection or the seek bar.
     */
    private final CompoundButton.OnCheckedChangeListener fivegOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FringeSettings.setPrioritize5G(isChecked);

            setWifiScanResultSuggestionReceiver();

            if (isChecked) {
                ReproHelper.shared().track(REvent.FringeSetting.TOGGLE_OPTIMIZE_5G_ON);
            } else {
                ReproHelper.shared().track(REvent.FringeSetting.TOGGLE_OPTIMIZE_5G_OFF);
            }
        }
    };

    /**
     * The bar's enabled state chooses between the normal and off drawables for all five icons and
     * is mirrored on the tick views.
     */
    private void setSeekBarEnabled(boolean isEnable) {
        this.rssiDisconnectSeekBar.setEnabled(isEnable);

        if (isEnable) {
            this.seekImageView01.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_1));
            this.seekImageView02.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_2));
            this.seekImageView03.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_3));
            this.seekImageView04.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_4));
            this.seekImageView05.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_5));
        } else {
            this.seekImageView01.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_off_1));
            this.seekImageView02.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_off_2));
            this.seekImageView03.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_off_3));
            this.seekImageView04.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_off_4));
            this.seekImageView05.setImageDrawable(ResourceUtil.getDrawable(R.drawable.wifi_level_off_5));
        }

        setSeekBarEnableLayout(isEnable);
    }

    /**
     * Example: progress 3 hides all five icons and then shows only seekImageView03; a value
     * outside 1 to 5 leaves every icon hidden.
     */
    private void setSeekBarValue(int progress) {
        this.seekImageView01.setVisibility(View.INVISIBLE);
        this.seekImageView02.setVisibility(View.INVISIBLE);
        this.seekImageView03.setVisibility(View.INVISIBLE);
        this.seekImageView04.setVisibility(View.INVISIBLE);
        this.seekImageView05.setVisibility(View.INVISIBLE);

        switch (progress) {
            case 1:
                this.seekImageView01.setVisibility(View.VISIBLE);
                break;

            case 2:
                this.seekImageView02.setVisibility(View.VISIBLE);
                break;

            case 3:
                this.seekImageView03.setVisibility(View.VISIBLE);
                break;

            case 4:
                this.seekImageView04.setVisibility(View.VISIBLE);
                break;

            case 5:
                this.seekImageView05.setVisibility(View.VISIBLE);
                break;
        }

        setSeekBarLayout(progress);
    }

    /**
     * All ticks are shown, then the one at the current position is hidden, so progress 2 leaves
     * ticks 1, 3, 4 and 5 visible. Above API 23 this returns at once, because the tick views were
     * never bound there.
     */
    private void setSeekBarLayout(int progress) {
        if (Build.VERSION_CODES.M < Build.VERSION.SDK_INT) {
            return;
        }

        this.seekTickImageView01.setVisibility(View.VISIBLE);
        this.seekTickImageView02.setVisibility(View.VISIBLE);
        this.seekTickImageView03.setVisibility(View.VISIBLE);
        this.seekTickImageView04.setVisibility(View.VISIBLE);
        this.seekTickImageView05.setVisibility(View.VISIBLE);

        switch (progress) {
            case 1:
                this.seekTickImageView01.setVisibility(View.INVISIBLE);
                break;

            case 2:
                this.seekTickImageView02.setVisibility(View.INVISIBLE);
                break;

            case 3:
                this.seekTickImageView03.setVisibility(View.INVISIBLE);
                break;

            case 4:
                this.seekTickImageView04.setVisibility(View.INVISIBLE);
                break;

            case 5:
                this.seekTickImageView05.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Same API guard as setSeekBarLayout, since the tick fields are null on newer versions.
     */
    private void setSeekBarEnableLayout(boolean isEnable) {
        if (Build.VERSION_CODES.M < Build.VERSION.SDK_INT) {
            return;
        }

        this.seekTickImageView01.setEnabled(isEnable);
        this.seekTickImageView02.setEnabled(isEnable);
        this.seekTickImageView03.setEnabled(isEnable);
        this.seekTickImageView04.setEnabled(isEnable);
        this.seekTickImageView05.setEnabled(isEnable);
    }

    /**
     * Runs only on restricted devices. Each switch is unchecked while its listener is still
     * attached, so a switch that was on fires and stores off, stops RSSI inspection and updates
     * the receivers. The listeners are removed only after that, so the disabled switches raise no
     * further events.
     */
    private void setViewDiabled(View view) {
        if (DeviceUtil.isIgnoringSuggestionManufacturer() == false) {
            return;
        }

        // シークバー初期化
        this.rssiDisconnectSeekBar.setProgressValue(1, true);
        this.setSeekBarValue(1);

        // 電波状態の切断設定 OFF
        this.weakNetworkDisconnectSwitch.setChecked(false);

        // ５GHz切替えの設定 OFF
        this.fivegSwitch.setChecked(false);

        // 電波状態の切断設定 disable
        this.weakNetworkDisconnectSwitch.setEnabled(false);

        // ５GHz切替えの設定 disable
        this.fivegSwitch.setEnabled(false);

        // OnCheckedChangeListener nullセット
        this.weakNetworkDisconnectSwitch.setOnCheckedChangeListener(null);
        this.fivegSwitch.setOnCheckedChangeListener(null);

        // 電波の指定による切断 disable
        View weakNetWorkViews = view.findViewById(R.id.weak_setting_connect_switch_layout);
        weakNetWorkViews.setEnabled(false);
        // 切断電波設定 disable
        View connectionCutViews = view.findViewById(R.id.wifi_level_layout);
        connectionCutViews.setEnabled(false);
        // ５GHz切替えの設定 disable
        View fivegViews = view.findViewById(R.id.fiveg_setting_switch_layout);
        fivegViews.setEnabled(false);
    }

    /**
     * All three receivers are registered only when the device is not restricted and either fringe
     * settings or Wi-Fi scan logging is in use; otherwise all three are unregistered. Example: on
     * a restricted device with 5 GHz turned on, register stays false and everything is
     * unregistered.
     */
    private void setWifiScanResultSuggestionReceiver() {
        boolean register = false;

        if (DeviceUtil.isIgnoringSuggestionManufacturer() == false) {
            if (FringeSettings.useFringeSettings() || WiFiLog.getInstance().useWiFiScan()) {
                register = true;
            }
        }

        if (register) {
            ReceiverRegistService.getInstance().registerSuggestionReceiver();
            ReceiverRegistService.getInstance().registerWifiScanResultReceiver();
            ReceiverRegistService.getInstance().registerWifiScanResultSuggestionReceiver();
        } else {
            ReceiverRegistService.getInstance().unregisterSuggestionReceiver();
            ReceiverRegistService.getInstance().unregisterWifiScanResultReceiver();
            ReceiverRegistService.getInstance().unregisterWifiScanResultSuggestionReceiver();
        }

        // A profile parse is requested after every change, whether the receivers were registered
        // or not.
        ProfileParser.parseProfileAsync(true);
    }
}
