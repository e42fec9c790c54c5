package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.fragment.home.AddAreaAgreementFragment;

/**
 * Wi-Fi利用時の設定（Wi-Fiエリアオプション）
 *
 * Two switches: automatic connection to the free Wi-Fi area option spots (SETTING_FREE_WIFI) and
 * OpenRoaming (SETTING_OPEN_ROAMING). Turning either on goes through its agreement screen first
 * (OpenRoaming only until it has been agreed once); any change re-reads the profile so the saved
 * networks follow the settings.
 */
public class WifiOptionFragment extends Fragment {

    /** Same request code MenuListFragment uses for the area agreement screen. */
    private static final int REQUEST_AREA_AGREEMENT = 11;
    /**
     * The agreement screens answer these codes through setTargetFragment and onActivityResult.
     */
    private static final int REQUEST_OPEN_ROAMING_AGREEMENT = 12;

    private Switch autoConnectSwitch;
    private Switch openRoamingSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi_option, container, false);

        View headerLayout = rootView.findViewById(R.id.wifi_option_header);
        ((TextView) headerLayout.findViewById(R.id.header_title)).setText(R.string.wifi_option_header);
        headerLayout.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Popping the back stack returns to the screen that pushed this one.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        // The views are rebuilt from the preferences each time, also after an agreement screen:
        // no saved state is restored into the switches, which would fire their listeners.
        autoConnectSwitch = rootView.findViewById(R.id.wifi_option_auto_connect_switch);
        autoConnectSwitch.setSaveEnabled(false);
        // Set before the listener is attached, so the initial value does not run
        // onAutoConnectChanged.
        autoConnectSwitch.setChecked(prefs.getBoolean("SETTING_FREE_WIFI", false));
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAutoConnectChanged(isChecked);
            }
        });

        View openRoamingLayout = rootView.findViewById(R.id.wifi_option_open_roaming_layout);
        openRoamingSwitch = rootView.findViewById(R.id.wifi_option_open_roaming_switch);
        openRoamingSwitch.setSaveEnabled(false);
        // OpenRoaming needs Passpoint (Android 10 and later) and the account's role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && DeviceUtil.isWifiPasspointEnabled(getContext())
                && MyStatus.getInstance().canConnectPasspoint()) {
            openRoamingLayout.setVisibility(View.VISIBLE);
            // Also set before its listener, for the same reason.
            openRoamingSwitch.setChecked(prefs.getBoolean("SETTING_OPEN_ROAMING", false));
            openRoamingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onOpenRoamingChanged(isChecked);
                }
            });
        } else {
            // The hidden switch has no listener, so SETTING_OPEN_ROAMING keeps its saved value.
            openRoamingLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void onAutoConnectChanged(boolean isChecked) {
        // Nothing is saved here; if the user leaves the agreement screen, SETTING_FREE_WIFI stays
        // false and the rebuilt view shows off.
        if (isChecked) {
            ReproHelper.shared().track(REvent.WifiSetting.TOGGLE_WIFI_AREA_OPTION_AUTO_CONNECT_ON);
            // The agreement screen saves SETTING_FREE_WIFI and loads the profile itself.
            AddAreaAgreementFragment fragment = new AddAreaAgreementFragment();
            fragment.setTargetFragment(this, REQUEST_AREA_AGREEMENT);
            pushFragment(fragment);
        } else {
            ReproHelper.shared().track(REvent.WifiSetting.TOGGLE_WIFI_AREA_OPTION_AUTO_CONNECT_OFF);
            saveSetting("SETTING_FREE_WIFI", false);
            // The setting is committed first, so the parse sees it off.
            ProfileParser.parseProfileAsync(true);
        }
    }

    private void onOpenRoamingChanged(boolean isChecked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        if (isChecked) {
            ReproHelper.shared().track(REvent.WifiSetting.TOGGLE_WIFI_OPENROAMING_SETTING_ON);
            // Agreed once before: turned on without showing the agreement again.
            if (prefs.getBoolean("SETTING_OPEN_ROAMING_AGREE", false)) {
                saveSetting("SETTING_OPEN_ROAMING", true);
                ProfileParser.parseProfileAsync(true);
            } else {
                OpenRoamingAgreementFragment fragment = new OpenRoamingAgreementFragment();
                fragment.setTargetFragment(this, REQUEST_OPEN_ROAMING_AGREEMENT);
                pushFragment(fragment);
            }
        } else {
            ReproHelper.shared().track(REvent.WifiSetting.TOGGLE_WIFI_OPENROAMING_SETTING_OFF);
            saveSetting("SETTING_OPEN_ROAMING", false);
            ProfileParser.parseProfileAsync(true);
        }
    }

    /**
     * Agreement screens answer here. A cancel leaves the setting off; the switch shows the saved
     * value when this view is rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK turns OpenRoaming on; any other result leaves it off.
        if (requestCode == REQUEST_OPEN_ROAMING_AGREEMENT && resultCode == Activity.RESULT_OK) {
            saveSetting("SETTING_OPEN_ROAMING", true);
            ProfileParser.parseProfileAsync(true);
        }
        // REQUEST_AREA_AGREEMENT: AddAreaAgreementFragment has saved and applied the setting.
    }

    private void pushFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // replace with addToBackStack: going back runs onCreateView again, which re-reads the
        // preferences into the switches.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menu_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Used by both switches; the boolean is written to the default preferences under the given
     * key.
     */
    private static void saveSetting(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
        editor.putBoolean(key, value);
        // commit so the profile parse started next reads the new value.
        editor.commit();
    }
}
