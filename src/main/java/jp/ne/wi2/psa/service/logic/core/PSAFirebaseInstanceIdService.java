/*
 * Reacts to Firebase issuing a new messaging token. It collects the device's location-permission
 * level and its GPS and notification switches into a DeviceDto along with the token, and sends
 * that through the update-device API. The same token is passed to Repro and AppsFlyer only in the
 * success callback, so a failed API call leaves those services with their previous token and only
 * logs the error.
 */
package jp.ne.wi2.psa.service.logic.core;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;

import io.repro.android.Repro;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;

import org.json.JSONObject;

public class PSAFirebaseInstanceIdService extends FirebaseMessagingService {
    String TAG = PSAFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onNewToken(final String refreshedToken) {
        // The three permission checks are combined into a single location-service value by
        // DeviceDto.getLocationService.
        final String locationService = DeviceDto.getLocationService(
                PermissionUtil.checkCoarseLocationPermissions(getApplicationContext()),
                PermissionUtil.checkLocationPermissions(getApplicationContext()),
                PermissionUtil.checkBackgroundLocationPermissions(getApplicationContext()));
        final boolean isGpsEnable = DeviceUtil.isGpsEnabled();
        final boolean isPushEnable = DeviceUtil.areNotificationsEnabled();
        final DeviceDto dto = new DeviceDto(refreshedToken, locationService, isGpsEnable, isPushEnable);

        ApiAccessorImpl.getInstance().callUpdateDeviceApi(dto, new MainThreadCallback() {
            @Override
            public void onSuccess(final JSONObject value) {
                Log.d(TAG,"success refresh fcm token");

                // Repro and AppsFlyer are updated only here, after the server has accepted the new
                // token.
                Repro.setPushRegistrationID(refreshedToken);

                // appsflyer
                AppsFlyerLib.getInstance().updateServerUninstallToken(PSAFirebaseInstanceIdService.this.getApplicationContext(), refreshedToken);
            }

            @Override
            public void onFail(final Exception exception) {
                // Failures are only logged; nothing here retries the update with this token.
                Log.e(TAG,exception.getMessage());
            }
        });
    }

}
