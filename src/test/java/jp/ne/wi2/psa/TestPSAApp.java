package jp.ne.wi2.psa;

import com.google.firebase.FirebaseApp;

/**
 * The host's part, found by Robolectric's naming rule for the Application under test: on a
 * phone, Firebase's init provider runs before Application.onCreate; Robolectric starts manifest
 * providers only after it, so the host initialises Firebase first, as the provider would.
 */
public class TestPSAApp extends PSAApp {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
