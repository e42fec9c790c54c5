/*
 * Offers two ways to pay for an account that is registered but not yet paying. For card payment, a
 * session URL from the server opens in the browser, and the next onResume fetches the account
 * status. For Google Play, the first purchasable subscription is bought through PSABillingHelper;
 * the purchase listener sends the receipt, and a 200 reply fetches the account status. Both paths
 * end in checkAccountStatus, which saves the account and, for status 2, 3 or 4, requests the basic
 * profile and clears the task into HomeActivity. The billing helper connects in onCreate and is
 * disposed in onDestroy.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.service.billing.PSABillingHelper;
import jp.ne.wi2.psa.service.billing.PSABillingPurchase;
import jp.ne.wi2.psa.service.billing.PSABillingResult;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.purchase.PurchaseDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.PurchasableVo;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * 会員登録完了（課金前）画面
 *
 * Shown to an account whose status is "5" (registered for a paid plan but not yet paying): after
 * sign-up, and on later launches through SplashActivity (extra "KEYWORD" = "SplashActivity"). The
 * user pays by credit card (the settlement page in the browser) or through Google Play. Once the
 * server reports a member status ("2" to "4") the app moves on to Home.
 */
public class RegistActivity extends BaseActivity {
    private static final String LOG_TAG = "RegistActivity";

    /**
     * KEYWORD value SplashActivity passes when it sends a returning user here.
     */
    private static final String KEYWORD_SPLASH = "SplashActivity";

    /**
     * Null after onDestroy; startStorePurchase checks for null before using it.
     */
    private PSABillingHelper mHelper;
    /**
     * Set from the first subscription just before the billing flow starts. The purchase listener
     * ignores any purchase whose product id differs, and ignores everything while this is still
     * null.
     */
    private String productId;
    // Set while the card settlement page is open; onResume then checks the account again.
    private boolean isWaitingCardSettlement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        TextView message = findViewById(R.id.regist_message);
        // Calling equals on the constant keeps a missing KEYWORD extra from throwing; a missing
        // extra selects the post-sign-up message.
        if (KEYWORD_SPLASH.equals(getIntent().getStringExtra("KEYWORD"))) {
            message.setText(R.string.regist_purchase_not_completed);
        } else {
            message.setText(R.string.regist_complete_before_purchase);
        }

        findViewById(R.id.regist_credit_card_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                startCardSettlement();
            }
        });
        findViewById(R.id.regist_google_play_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                startStorePurchase();
            }
        });

        ReproHelper.shared().track(REvent.Immediate.SCREEN_REGISTRATION_COMPLETE_BEFORE_PURCHASE);

        initIAB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWaitingCardSettlement) {
            // The flag is cleared before the check so that only the first resume after a browser
            // trip queries the account; later resumes do nothing.
            isWaitingCardSettlement = false;
            checkAccountStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    private int getRequestPay() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // Falls back to 1 when no earlier screen has stored REQUEST_PAY. PartnerLoginActivity
        // writes 11.
        return pref.getInt("REQUEST_PAY", 1);
    }

    /**
     * クレジットカード決済（ブラウザ）
     */
    private void startCardSettlement() {
        // Dismissed first on every outcome, so none of the branches below leaves it showing.
        CustomProgressDialog.show(this);
        ApiAccessorImpl.getInstance().callGetAccountSessionurlApi("cardsettlement", new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showMessageDialog(R.string.communication_error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                SessionUrlVo vo = new SessionUrlVo(jsonObject);
                String statusCode = vo.getStatus_code();
                if ("200".equals(statusCode)) {
                    ReproHelper.shared().track(REvent.Immediate.ACTION_REGISTER_PAID_SERVICE_PURCHASE_CREDITCARD_WITH_SIGNUP);
                    // The session URL already carries a query string.
                    Uri uri = Uri.parse(vo.getUrl() + "&request_pay=" + getRequestPay());
                    try {
                        // Set before startActivity so it is already true when onResume runs on
                        // return. It is cleared in the catch because no browser opened and there
                        // is nothing to wait for.
                        isWaitingCardSettlement = true;
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        isWaitingCardSettlement = false;
                        Log.e(LOG_TAG, e.getMessage());
                    }
                } else if ("404".equals(statusCode)) {
                    showMessageDialog(R.string.error_id_not_found);
                } else {
                    showMessageDialog(R.string.error_unknown);
                }
            }
        });
    }

    /**
     * IAB 初期化
     */
    private void initIAB() {
        mHelper = new PSABillingHelper(purchaseListener);
        mHelper.startConnection(new PSABillingHelper.BillingHelperClientStateListener() {
            @Override
            public void onServiceSetupFinished(PSABillingResult result) {
                // A failed setup is only logged. startStorePurchase later refuses through
                // isSubscriptionsSupported, as long as the helper reports false in that state.
                if (result.isFailure()) {
                    Log.e(LOG_TAG, "IAB setup failed");
                }
            }

            @Override
            public void onServiceDisconnected() {
                // 再接続しない
            }
        }, 3);
    }

    /**
     * Google Play 定期購読
     */
    private void startStorePurchase() {
        // Checked before any network call, so an unsupported device gets the subscription error
        // without contacting the server.
        if (mHelper == null || !mHelper.isSubscriptionsSupported()) {
            showMessageDialog(R.string.error_subscription);
            return;
        }

        CustomProgressDialog.show(this);
        ApiAccessorImpl.getInstance().callPurchasableApi(getRequestPay(), new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showMessageDialog(R.string.error_connection_retry);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                String statusCode = JsonUtil.getString(jsonObject, "response_code");
                if ("200".equals(statusCode)) {
                    PurchasableVo purchasableVo = new PurchasableVo(jsonObject);
                    // The list is untyped, so its first element is cast to PurchasableVo.Product
                    // below. A null or empty list ends here with the support message.
                    List subscriptions = purchasableVo.getSubscriptionList();
                    if (subscriptions == null || subscriptions.isEmpty()) {
                        showMessageDialog(R.string.contact_customer_support);
                        return;
                    }
                    // Only the first subscription product is offered.
                    PurchasableVo.Product product = (PurchasableVo.Product) subscriptions.get(0);
                    productId = product.getProduct_id();
                    ReproHelper.shared().track(REvent.Immediate.ACTION_REGISTER_PAID_SERVICE_PURCHASE_GOOGLEPLAY_WITH_SIGNUP);
                    try {
                        // The exception is caught and logged, per the log text when a purchase is
                        // already in progress, so a repeated tap does not crash the screen.
                        mHelper.startLaunchBillingFlow(RegistActivity.this, productId);
                    } catch (IllegalStateException e) {
                        Log.w(LOG_TAG, "purchase already in progress", e);
                    }
                } else if ("204".equals(statusCode)) {
                    showMessageDialog(R.string.contact_customer_support);
                } else {
                    showMessageDialog(R.string.error_connection_retry);
                }
            }
        });
    }

    /**
     * A field initializer, so the listener already exists when onCreate calls initIAB and passes
     * it to PSABillingHelper.
     */
    private final PSABillingHelper.BillingPurchaseListener purchaseListener = new PSABillingHelper.BillingPurchaseListener() {
        @Override
        public void onPurchaseFinished(PSABillingPurchase purchase) {
            // Only the product bought from this screen sends a receipt.
            if (productId != null && productId.equals(purchase.getProductId())) {
                // sendReceipt shows dialogs and starts API calls. runOnUiThread runs it on the UI
                // thread whichever thread the helper calls back on.
                runOnUiThread(() -> sendReceipt(purchase));
            }
        }

        @Override
        public void onPurchaseFailed() {
            Log.e(LOG_TAG, "purchase failed");
        }
    };

    private void sendReceipt(PSABillingPurchase purchase) {
        final PurchaseDto dto = new PurchaseDto();
        // The product id, receipt and signature all come from the Play purchase, so the server
        // gets exactly what Google Play reported.
        dto.type = "subscription";
        dto.product_id = purchase.getProductId();
        dto.receipt = purchase.getReceipt();
        dto.signature = purchase.getSignature();

        CustomProgressDialog.show(this);
        ApiAccessorImpl.getInstance().callPurchaseReceipt(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showMessageDialog(R.string.error_receipt_registration);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                String statusCode = JsonUtil.getString(responseJson, "response_code");
                if ("200".equals(statusCode)) {
                    // The progress dialog stays up while the account is checked.
                    checkAccountStatus();
                } else if ("500".equals(statusCode)) {
                    CustomProgressDialog.dismissDialog();
                    showMessageDialog(R.string.error_receipt_registration);
                } else {
                    CustomProgressDialog.dismissDialog();
                    showMessageDialog(R.string.contact_customer_support);
                }
            }
        });
    }

    /**
     * Reads the account status; a member status moves on to Home, "5" stays here.
     */
    private void checkAccountStatus() {
        // Also shown here because the resume path arrives without a dialog, while the receipt path
        // already has one up.
        CustomProgressDialog.show(this);
        ApiAccessorImpl.getInstance().callGetAccountInfoApi(new AccountStatusDto(), new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showMessageDialog(R.string.error_connection_retry);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                ClientStatusVo vo = new ClientStatusVo(jsonObject);
                // A non-200 reply stops before saveAccount, so the stored account stays unchanged.
                if (!"200".equals(vo.getStatus_code())) {
                    CustomProgressDialog.dismissDialog();
                    showMessageDialog(R.string.error_unknown);
                    return;
                }
                // Saved before branching, so the latest status is stored even when the user stays
                // here.
                vo.saveAccount();
                String status = vo.getAccount_status();
                // Only "2", "3" and "4" move on. For example, "5" (still unpaid) only dismisses
                // the dialog and keeps the payment buttons available.
                if ("2".equals(status) || "3".equals(status) || "4".equals(status)) {
                    moveHome();
                } else {
                    // 課金未完了のまま
                    CustomProgressDialog.dismissDialog();
                }
            }
        });
    }

    private void moveHome() {
        CustomProgressDialog.dismissDialog();
        // The profile request is started and not awaited. This activity finishes right away, and
        // the result is either parsed in the background or only logged.
        profileRequest();

        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task means Back from Home cannot return to the payment screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * プロファイル取得
     */
    private void profileRequest() {
        ApiAccessorImpl.getInstance().callSubscribeProfileApi(new ProfileDto(ProfileDto.ProfileType.BASIC), new FileGetCallback() {
            @Override
            public void onFail(Exception cause) {
                Log.d(LOG_TAG, "profile request fail");
            }

            @Override
            public void onSuccess() {
                ProfileParser.parseProfileAsync(true);
            }
        });
    }

    private void showMessageDialog(int messageId) {
        // Same guard as in PartnerLoginActivity: a callback that arrives after the screen closed
        // shows nothing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(messageId)).show();
    }
}
