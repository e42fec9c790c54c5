// Stand-in for the LINE SDK's login screen (not served). There is no LINE app or LINE server here:
// the screen answers at once with what a test set through answerSignIn / answerError, and without
// an answer the user has left the login (CANCEL).
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;

/** Started by the intent from LineLoginApi.getLoginIntent; finishes with the login result. */
public class LineAuthenticationActivity extends Activity {

    private static String nextAccessToken;
    private static LineApiResponseCode nextErrorCode;
    private static String nextErrorMessage;

    /** Test side: the next login succeeds, LINE issuing this access token. */
    public static synchronized void answerSignIn(String accessToken) {
        nextAccessToken = accessToken;
        nextErrorCode = null;
        nextErrorMessage = null;
    }

    /** Test side: the next login ends with this non-success code (CANCEL, SERVER_ERROR ...). */
    public static synchronized void answerError(LineApiResponseCode code, String message) {
        if (code == LineApiResponseCode.SUCCESS) {
            throw new IllegalArgumentException("use answerSignIn for SUCCESS");
        }
        nextAccessToken = null;
        nextErrorCode = code;
        nextErrorMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent data = new Intent();
        String accessToken;
        LineApiResponseCode errorCode;
        String errorMessage;
        synchronized (LineAuthenticationActivity.class) {
            accessToken = nextAccessToken;
            errorCode = nextErrorCode;
            errorMessage = nextErrorMessage;
            nextAccessToken = null;
            nextErrorCode = null;
            nextErrorMessage = null;
        }

        if (TextUtils.isEmpty(request.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID))) {
            data.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.INTERNAL_ERROR.name());
            data.putExtra(LineLoginApi.EXTRA_ERROR_MESSAGE, "Channel id is required");
            setResult(RESULT_CANCELED, data);
        } else if (accessToken != null) {
            data.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name());
            data.putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, accessToken);
            data.putStringArrayListExtra(LineLoginApi.EXTRA_SCOPES,
                    request.getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES));
            setResult(RESULT_OK, data);
        } else if (errorCode != null) {
            data.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, errorCode.name());
            data.putExtra(LineLoginApi.EXTRA_ERROR_MESSAGE, errorMessage);
            setResult(RESULT_CANCELED, data);
        } else {
            data.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name());
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
