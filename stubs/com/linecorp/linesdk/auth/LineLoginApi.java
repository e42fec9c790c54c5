// Stand-in for the LINE SDK (not served): only the members this app calls. The login intent opens
// the stand-in LINE login screen (LineAuthenticationActivity), whose result the caller reads with
// getLoginResultFromIntent.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.List;

/** LINE Login entry points. */
public class LineLoginApi {

    static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.channel_id";
    static final String EXTRA_SCOPES = "com.linecorp.linesdk.scopes";
    static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.response_code";
    static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.access_token";
    static final String EXTRA_ERROR_MESSAGE = "com.linecorp.linesdk.error_message";

    private LineLoginApi() {
    }

    /** Intent for startActivityForResult: LINE Login for this channel and these params. */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        Intent intent = new Intent(context, LineAuthenticationActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        ArrayList<String> scopes = new ArrayList<>();
        if (params != null) {
            for (Scope scope : params.getScopes()) {
                scopes.add(scope.getCode());
            }
        }
        intent.putStringArrayListExtra(EXTRA_SCOPES, scopes);
        return intent;
    }

    /** Reads the login screen's result intent (the one onActivityResult receives). */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError("Callback intent is null"));
        }
        String code = intent.getStringExtra(EXTRA_RESPONSE_CODE);
        LineApiResponseCode responseCode;
        try {
            responseCode = code != null ? LineApiResponseCode.valueOf(code) : null;
        } catch (IllegalArgumentException e) {
            responseCode = null;
        }
        if (responseCode == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError("No login result in the intent"));
        }
        if (responseCode == LineApiResponseCode.SUCCESS) {
            String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (TextUtils.isEmpty(token)) {
                return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                        new LineApiError("No access token in a successful result"));
            }
            List<Scope> scopes = new ArrayList<>();
            ArrayList<String> codes = intent.getStringArrayListExtra(EXTRA_SCOPES);
            if (codes != null) {
                for (String c : codes) {
                    // Only the "profile" code becomes a Scope in this stub, so any other granted
                    // scope is dropped from the credential, whereas the LINE SDK keeps each scope
                    // it defines.
                    if (Scope.PROFILE.getCode().equals(c)) {
                        scopes.add(Scope.PROFILE);
                    }
                }
            }
            return new LineLoginResult(responseCode,
                    new LineCredential(new LineAccessToken(token), scopes), null);
        }
        return new LineLoginResult(responseCode, null,
                new LineApiError(intent.getStringExtra(EXTRA_ERROR_MESSAGE)));
    }
}
