// Stand-in for Firebase Authentication (not served): only the members this app calls.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A federated provider ("twitter.com", "apple.com") for FirebaseAuth.startActivityForSignInWithProvider. */
public class OAuthProvider {

    private final String providerId;
    /** Parameters for the provider's sign-in page (e.g. "locale"); the stand-in has no page to pass them to. */
    private final Map<String, String> customParameters;

    private OAuthProvider(String providerId, Map<String, String> customParameters) {
        this.providerId = providerId;
        this.customParameters = Collections.unmodifiableMap(new HashMap<>(customParameters));
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private final Map<String, String> customParameters = new HashMap<>();

        Builder(String providerId) {
            if (providerId == null || providerId.isEmpty()) {
                throw new IllegalArgumentException("providerId");
            }
            this.providerId = providerId;
        }

        public Builder addCustomParameter(String name, String value) {
            customParameters.put(name, value);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, customParameters);
        }
    }
}
