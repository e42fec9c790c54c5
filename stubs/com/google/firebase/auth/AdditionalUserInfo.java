// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

import java.util.Map;

/** The provider's profile handed back with a sign-in. */
public interface AdditionalUserInfo {

    Map<String, Object> getProfile();
}
