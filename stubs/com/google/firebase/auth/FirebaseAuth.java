// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served): only the members
// this app calls. A provider sign-in is a "web flow" that stays presented until a test answers it
// (completePendingSignIn / cancelPendingSignIn); nothing signs in by itself.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the sign-in stand-in. One instance per process.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** The web flow now presented, or null. */
    private TaskCompletionSource<AuthResult> pendingSignIn;
    private OAuthProvider pendingProvider;

    /** The last completed sign-in, or null after signOut. */
    private AuthResult currentSignIn;

    private FirebaseAuth() {
    }

    /**
     * This stub needs no FirebaseApp, unlike the real getInstance, which throws
     * IllegalStateException while the default FirebaseApp is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Presents the provider's web sign-in. The returned task completes when the flow is answered;
     * while one flow is presented, another start fails with ERROR_WEB_CONTEXT_ALREADY_PRESENTED.
     */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (activity == null || provider == null) {
            return Tasks.forException(new IllegalArgumentException("activity and provider are required"));
        }
        if (pendingSignIn != null) {
            return Tasks.forException(new FirebaseAuthWebException("ERROR_WEB_CONTEXT_ALREADY_PRESENTED",
                    "Another web sign-in is already presented."));
        }
        pendingSignIn = new TaskCompletionSource<>();
        pendingProvider = provider;
        return pendingSignIn.getTask();
    }

    /** Forgets the signed-in result and any presented web flow (its task is left unanswered). */
    public synchronized void signOut() {
        currentSignIn = null;
        pendingSignIn = null;
        pendingProvider = null;
    }

    /**
     * Test side: the provider's web page signed the user in and handed back these values. The task
     * completes with an OAuthCredential for the presented provider.
     *
     * @return false when no web flow is presented
     */
    public synchronized boolean completePendingSignIn(String accessToken, String secret, Map<String, Object> profile) {
        if (pendingSignIn == null) {
            return false;
        }
        OAuthCredential credential = new OAuthCredential(pendingProvider.getProviderId(), accessToken, secret);
        Map<String, Object> copy = profile != null ? new HashMap<>(profile) : new HashMap<String, Object>();
        currentSignIn = new Result(credential, new UserInfo(copy));
        TaskCompletionSource<AuthResult> source = pendingSignIn;
        pendingSignIn = null;
        pendingProvider = null;
        source.setResult(currentSignIn);
        return true;
    }

    /**
     * Test side: the user closed the provider's web page. The task fails with
     * ERROR_WEB_CONTEXT_CANCELED.
     *
     * @return false when no web flow is presented
     */
    public synchronized boolean cancelPendingSignIn() {
        if (pendingSignIn == null) {
            return false;
        }
        TaskCompletionSource<AuthResult> source = pendingSignIn;
        pendingSignIn = null;
        pendingProvider = null;
        source.setException(new FirebaseAuthWebException("ERROR_WEB_CONTEXT_CANCELED",
                "The web operation was canceled by the user."));
        return true;
    }

    private static final class Result implements AuthResult {
        private final AuthCredential credential;
        private final AdditionalUserInfo info;

        Result(AuthCredential credential, AdditionalUserInfo info) {
            this.credential = credential;
            this.info = info;
        }

        @Override
        public AuthCredential getCredential() {
            return credential;
        }

        @Override
        public AdditionalUserInfo getAdditionalUserInfo() {
            return info;
        }

        @Override
        public String toString() {
            return "AuthResult{provider=" + credential.getProvider() + "}";
        }
    }

    private static final class UserInfo implements AdditionalUserInfo {
        private final Map<String, Object> profile;

        UserInfo(Map<String, Object> profile) {
            this.profile = Collections.unmodifiableMap(profile);
        }

        @Override
        public Map<String, Object> getProfile() {
            return profile;
        }
    }
}
