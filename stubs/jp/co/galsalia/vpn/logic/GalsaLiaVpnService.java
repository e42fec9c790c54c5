// Stand-in for the VPN engine's entry class (not served; normally loaded by ExtClassLoader from the
// asset dex): only what the SDK calls. There is no native library behind it; loadJNI records that
// the SDK brought the engine up.
package jp.co.galsalia.vpn.logic;

import android.content.Context;

/**
 * VPN engine entry. ExtClassLoader.init invokes the static loadJNI(Context) by reflection.
 */
public class GalsaLiaVpnService {

    private static volatile boolean loaded = false;

    private GalsaLiaVpnService() {
    }

    /**
     * Brings the engine up for the application. No native code is loaded by this stand-in.
     * @param context the Application the SDK passes
     */
    public static void loadJNI(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        loaded = true;
    }

    /**
     * @return true once loadJNI has run in this process
     */
    public static boolean isLoaded() {
        return loaded;
    }
}
