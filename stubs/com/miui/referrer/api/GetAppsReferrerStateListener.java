// Stand-in for the listener type of Xiaomi's install-referrer library (not served). AppsFlyer's
// classes name it, and the JVM, unlike a phone, must load it when they load; the library's client
// class stays absent, so AppsFlyer finds no Xiaomi referrer service, as on any other phone.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {

    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
