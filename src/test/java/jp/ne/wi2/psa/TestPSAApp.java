package jp.ne.wi2.psa;

import com.google.firebase.FirebaseApp;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, found by Robolectric's naming rule for the Application under test: on a
 * phone, Firebase's init provider runs before Application.onCreate; Robolectric starts manifest
 * providers only after it, so the host initialises Firebase first, as the provider would.
 */
public class TestPSAApp extends PSAApp {

    @Override
    public void onCreate() {
        // This has to come before super.onCreate, where the app's own startup expects Firebase to
        // be ready.
        FirebaseApp.initializeApp(this);
        // Facebook's init provider likewise initialises its SDK before the app's code runs.
        org.robolectric.Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
        // As on a phone, LoadedApk holds the app's class loader (the VPN SDK's ExtClassLoader swaps it); Robolectric leaves it null.
        ReflectionHelpers.setField(ReflectionHelpers.getField(getBaseContext(), "mPackageInfo"), "mClassLoader", getClassLoader());
        // Last, so the app's onCreate finds Firebase, the Facebook SDK and the class loader
        // already set up.
        super.onCreate();
    }
}
