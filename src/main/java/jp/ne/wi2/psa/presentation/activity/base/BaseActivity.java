package jp.ne.wi2.psa.presentation.activity.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.consts.Consts;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ProfileUtil;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;

import org.json.JSONObject;

/**
 * Base of the app's screens: an AppCompatActivity with the API accessor and the device and
 * Wi-Fi profile updates that several screens start.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /** Set by subclasses before their API calls. */
    protected ApiAccessorImpl accessor;

    /**
     * Sends the current device state (permissions, GPS, notifications, saved push token) to the
     * server; on success the sent values are saved as the device's known state.
     */
    protected void callUpdateDeviceApi() {
        Context context = getApplicationContext();
        // Same argument order as every other caller of getLocationService.
        String locationService = DeviceDto.getLocationService(
                PermissionUtil.checkCoarseLocationPermissions(context),
                PermissionUtil.checkLocationPermissions(context),
                PermissionUtil.checkBackgroundLocationPermissions(context));
        final DeviceDto dto = new DeviceDto(locationService,
                DeviceUtil.isGpsEnabled(), DeviceUtil.areNotificationsEnabled());

        ApiAccessorImpl.getInstance().callUpdateDeviceApi(dto, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                dto.saveDeviceData(dto.push_token);
            }

            @Override
            public void onFail(Exception e) {
                Log.e(TAG, "failed update device");
            }
        });
    }

    /**
     * Makes sure the Wi-Fi profile is on the device before Home: when the profile file is missing
     * it is downloaded and then parsed (isSameProfile is passed to the parse). An existing file is
     * left as it is.
     */
    protected void checkProfile(final boolean isSameProfile) {
        File profile = new File(PSAApp.getContext().getFilesDir(), Consts.Wifi.PROFILE_NAME);
        if (profile.exists()) {
            return;
        }
        ApiAccessorImpl.getInstance().callSubscribeProfileApi(
                new ProfileDto(ProfileUtil.getProfileType()), new FileGetCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "profile download success");
                ProfileParser.parseProfileAsync(isSameProfile);
            }

            @Override
            public void onFail(Exception e) {
                Log.d(TAG, "profile download fail");
            }
        });
    }
}
