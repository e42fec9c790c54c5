/*
 * Wraps one Google Play Billing outcome as an immutable response code and debug message. isFailure
 * treats every code except BillingResponseCode.OK as a failure, and toString prints both values
 * for logs.
 */
package jp.ne.wi2.psa.service.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Google Play Billing の処理結果(レスポンスコードとデバッグメッセージ).
 */
public class PSABillingResult {

    //BillingClient.BillingResponseCode
    private final int mResponseCode;
    //デバッグメッセージ
    private final String mMessage;

    public PSABillingResult(int responseCode, String message) {
        mResponseCode = responseCode;
        mMessage = message;
    }

    /**
     * Any code other than BillingResponseCode.OK is a failure.
     */
    public boolean isFailure() {
        return mResponseCode != BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        // A null message prints as null through string concatenation; code 0 with message ok gives
        // PSABillingResult{responseCode=0, message='ok'}.
        return "PSABillingResult{responseCode=" + mResponseCode + ", message='" + mMessage + "'}";
    }
}
