/*
 * Wraps the Google Play Billing client so the app can fetch a subscription product, buy it,
 * acknowledge it and restore it. A caller builds the helper with a purchase listener and calls
 * startConnection, which may retry. It can then call getProduct, startLaunchBillingFlow or
 * queryPurchasesAsync. Purchase results come back through purchasesUpdatedListener, which
 * acknowledges the purchase before reporting success. All of these share mBillingClient, which
 * stays null until startConnection runs and again after dispose; every query method reports
 * failure while it is null. Most listener callbacks are posted to the main thread through
 * runOnUiThread.
 */
package jp.ne.wi2.psa.service.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

public class PSABillingHelper {

    String LOG_TAG = "PSABillingHelper";

    /**
     * Application context taken in the constructor; it is only used when building a new
     * BillingClient.
     */
    private Context mContext;
    /**
     * Null until startConnection builds it, rebuilt on each connection attempt, and set back to
     * null on a retry and by dispose.
     */
    private BillingClient mBillingClient;
    /**
     * Receives the outcome of purchases started by startLaunchBillingFlow. queryPurchasesAsync
     * reports to the listener it is given instead.
     */
    private BillingPurchaseListener mPurchaseListener;

    /**
     * Callbacks that report a purchase outcome; each purchase path ends in exactly one of these
     * two calls.
     */
    public interface BillingPurchaseListener {
        void onPurchaseFailed();
        void onPurchaseFinished(PSABillingPurchase purchase);
    }

    /**
     * Setup callbacks; onServiceSetupFinished carries both success and final-failure results.
     */
    public interface BillingHelperClientStateListener {
        void onServiceSetupFinished(PSABillingResult result);
        void onServiceDisconnected();
    }

    /**
     * Each getProduct call that reaches the billing client ends in one of these two calls.
     */
    public interface BillingProductListener {
        void onProductResponse(PSABillingProduct product);
        void onFailed();
    }

    /**
     * Only stores the context and listener; no connection is opened until startConnection is
     * called.
     */
    public PSABillingHelper(BillingPurchaseListener listener) {
        mContext = PSAApp.getContext();
        mPurchaseListener = listener;
    }

    /**
     * Clears every field, so later calls to getProduct or queryPurchasesAsync fail at once through
     * their own listeners.
     */
    public void dispose() {

        Log.d(LOG_TAG,"dispose");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mPurchaseListener = null;
        mContext = null;

    }

    /**
     * Returns false before startConnection has built a client, without asking Play.
     */
    public boolean isSubscriptionsSupported() {
        if (mBillingClient == null) { return false; }
        return mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * A retry count of zero means the first failed setup is reported straight away.
     */
    public void startConnection(BillingHelperClientStateListener setupListener) {
        startConnection(setupListener, 0);
    }

    /**
     * Each failed setup with retries left discards the client and tries again one second later.
     * For example, startSetupTryResidualNumber 2 allows up to three attempts before the failure
     * result is passed to setupListener.
     */
    public void startConnection(final BillingHelperClientStateListener setupListener, final int startSetupTryResidualNumber) {

        if (setupListener == null) { return; }

        // A client that is already ready is kept, and no second connection is opened.
        if (mBillingClient != null && mBillingClient.isReady()) {
            new PSABillingResult(BillingClient.BillingResponseCode.OK, "connected. (isReady = true)");
            return;
        }

        // A fresh client is built on every attempt with purchasesUpdatedListener attached, so
        // results of launchBillingFlow on this client come back to this helper.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(LOG_TAG, "startConnection onBillingSetupFinished");

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d(LOG_TAG, "onBillingSetupFinished() response: " + billingResult.getResponseCode());

                    runOnUiThread(() ->
                            setupListener.onServiceSetupFinished(
                                    new PSABillingResult(
                                            billingResult.getResponseCode(),
                                            billingResult.getDebugMessage())));
                } else {
                    Log.d(LOG_TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());

                    // The half-open client is ended and dropped so that the next attempt builds a
                    // new one. Until then, other methods see null and report failure.
                    if (startSetupTryResidualNumber > 0) {
                        if (mBillingClient != null) {
                            if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING
                                    || mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                                mBillingClient.endConnection();
                            }
                            mBillingClient = null;
                        }

                        // Waits 1000 ms before the next attempt, which counts down the remaining
                        // retries by one.
                        new Handler().postDelayed(
                                () -> startConnection(setupListener, startSetupTryResidualNumber - 1)
                                , 1000);
                    } else {
                        // When no retries are left, the last error code and message are handed to
                        // the caller.
                        runOnUiThread(() ->
                                setupListener.onServiceSetupFinished(
                                        new PSABillingResult(
                                                billingResult.getResponseCode(),
                                                billingResult.getDebugMessage())));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // This only notifies the caller and does not reconnect on its own.
                Log.d(LOG_TAG, "startConnection onBillingServiceDisconnected");

                // Google Play に接続できない場合に呼ばれる

                runOnUiThread(() -> setupListener.onServiceDisconnected());
            }
        });
    }

    /**
     * Asks Play for the details of one subscription (SUBS) product ID and reports the first match.
     */
    public void getProduct(String productId, BillingProductListener listener) {

        if (mBillingClient == null) {
            listener.onFailed();
            return;
        }

        //商品IDのリストを用意する
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {

                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {

                        Log.d(LOG_TAG, "onProductDetailsResponse product count=" + productDetails.size());

                        // A non-OK response or a null list counts as failure.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetails == null) {
                            runOnUiThread(() -> listener.onFailed());
                            return;
                        }

                        // Only the first product is reported, because the loop returns after its
                        // first pass.
                        for (ProductDetails item : productDetails) {

                            runOnUiThread(() -> listener.onProductResponse(new PSABillingProduct(item)));

                            //カウントは１個だけ
                            return;
                        }

                        // Reached only when Play returns an empty list, for example for an unknown
                        // product ID.
                        runOnUiThread(() -> listener.onFailed());

                    }

                });

    }

    /**
     * Works in two asynchronous steps: first it fetches the product details, then it launches the
     * purchase screen. The final result reaches mPurchaseListener through
     * purchasesUpdatedListener, not through this method.
     */
    public void startLaunchBillingFlow(Activity activity, String productId) {

        if (mBillingClient == null) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed();
            }
            return;
        }

        try {
            getProduct(productId, new BillingProductListener() {

                @Override
                public void onProductResponse(PSABillingProduct product) {

                    Log.d(LOG_TAG, "launchBillingFlow: 課金処理開始");

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    // Subscription purchases need an offer token, and the first offer listed for
                    // the product is always the one used.
                    String offerToken = product.getProductDetails().getSubscriptionOfferDetails().get(0).getOfferToken();

                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams
                            .ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(product.getProductDetails())
                            .setOfferToken(offerToken)
                            .build();
                    productDetailsParamsList.add(productDetailsParams);

                    BillingFlowParams billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                    // The purchase outcome arrives later in
                    // purchasesUpdatedListener.onPurchasesUpdated.
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                }

                @Override
                public void onFailed() {
                    Log.d(LOG_TAG, "launchBillingFlow: 購入アイテム取得失敗");

                    if (mPurchaseListener != null) {
                        runOnUiThread(() -> mPurchaseListener.onPurchaseFailed());
                    }
                }
            });

        } catch(IllegalStateException e) {
            // Only exceptions thrown while the product query is being issued reach this block; the
            // callbacks above run later, outside the try.
            Log.w(LOG_TAG, "launchBillingFlow: " + e.getMessage());
            if (mPurchaseListener != null) {
                runOnUiThread(() -> mPurchaseListener.onPurchaseFailed());
            }
        }
    }

    /**
     * Restores existing subscriptions from Play. It reports an acknowledged purchase if there is
     * one, otherwise acknowledges an unacknowledged one first, and otherwise reports failure to
     * the given listener.
     */
    public void queryPurchasesAsync(BillingPurchaseListener listener) {

        if (mBillingClient == null) {
            listener.onPurchaseFailed();
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        mBillingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener() {

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                        // A non-OK response or an empty list is reported as "no purchase".
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases.isEmpty()) {
                            Log.d(LOG_TAG, "queryPurchasesAsync: 購入データなし");
                            runOnUiThread(() -> listener.onPurchaseFailed());
                            return;
                        }

                        for (Purchase purchase : purchases) {
                            Log.d(LOG_TAG, "queryPurchasesAsync " + purchase.getProducts());
                        }

                        //既に課金処理が完了している場合
                        Purchase acknowledgedPurchase = getPurchase(purchases, true);
                        // An acknowledged purchase wins without any further call. For example,
                        // with [pending, purchased-unacknowledged, purchased-acknowledged] the
                        // third one is reported and nothing is acknowledged.
                        if (acknowledgedPurchase != null) {
                            Log.d(LOG_TAG, "queryPurchasesAsync: 購入済みデータあり");
                            runOnUiThread(() -> listener.onPurchaseFinished(new PSABillingPurchase(acknowledgedPurchase)));
                            return;
                        }

                        //課金処理が未承認の場合
                        Purchase unacknowledgedPurchase = getPurchase(purchases, false);
                        // Success for this purchase is reported by acknowledgePurchase only after
                        // Play confirms the acknowledgement.
                        if (unacknowledgedPurchase != null) {
                            Log.d(LOG_TAG, "queryPurchasesAsync: 未承認購入データあり");
                            acknowledgePurchase(unacknowledgedPurchase, listener);
                            return;
                        }

                        Log.d(LOG_TAG, "queryPurchasesAsync: 購入データなし");
                        runOnUiThread(() -> listener.onPurchaseFailed());
                    }
                });

    }

    /**
     * Receives results from launchBillingFlow. It reports failure for a non-OK result, an empty
     * list, or a list with no purchased-but-unacknowledged entry, so a pending purchase ends as a
     * failure here. These failure calls reach mPurchaseListener directly, without being posted to
     * the main thread.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchase) {

            Log.d(LOG_TAG, "購入完了 result:" + result + ", purchase: " + purchase);

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(LOG_TAG, "購入失敗 result:" + result.getDebugMessage());
                if (mPurchaseListener != null) {
                    mPurchaseListener.onPurchaseFailed();
                }
                return;
            }

            if (purchase == null || purchase.isEmpty()) {
                Log.d(LOG_TAG, "購入失敗 result:" + result.getDebugMessage());
                if (mPurchaseListener != null) {
                    mPurchaseListener.onPurchaseFailed();
                }
                return;
            }

            // Picks the first purchase that is PURCHASED and not yet acknowledged.
            Purchase purchaseData = getPurchase(purchase, false);
            if (purchaseData == null) {
                if (mPurchaseListener != null) {
                    Log.d(LOG_TAG, "購入失敗 result:" + result.getDebugMessage());
                    mPurchaseListener.onPurchaseFailed();
                }
                return;
            }

            Log.d(LOG_TAG, "購入成功 purchase:" + purchaseData.getProducts().size());
            // Success is reported only after the acknowledgement succeeds.
            acknowledgePurchase(purchaseData, mPurchaseListener);

        }
    };

    /**
     * Acknowledges a purchase by its token and then reports to listener on the main thread,
     * wrapping the same Purchase on success.
     */
    private void acknowledgePurchase(Purchase purchase, final BillingPurchaseListener listener) {

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
            new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    // With no listener, the acknowledgement still happens but its result is
                    // dropped.
                    if (listener == null) {
                        return;
                    }

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(LOG_TAG, "acknowledgePurchase: 課金承認失敗");
                        runOnUiThread(() -> listener.onPurchaseFailed());
                        return;
                    }

                    Log.d(LOG_TAG, "acknowledgePurchase: 課金承認成功");
                    runOnUiThread(() -> listener.onPurchaseFinished(new PSABillingPurchase(purchase)));
                }
            });
    }

    /**
     * Returns the first entry, in list order, that is in the PURCHASED state and whose
     * acknowledged flag equals the requested value. Null entries and other states such as PENDING
     * are skipped, and null is returned when nothing matches.
     */
    private Purchase getPurchase(List<Purchase> purchases, boolean acknowledged) {

        if (purchases == null || purchases.isEmpty()) {
            return null;
        }

        for (Purchase purchase : purchases) {
            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            if (purchase.isAcknowledged() == acknowledged) {
                return purchase;
            }

        }

        return null;
    }

    /**
     * Posts to the main looper, so the callback runs after the current call stack returns, even
     * when called from the main thread. A null Runnable is ignored.
     */
    private void runOnUiThread(Runnable completion) {

        if (completion == null) { return; }
        new Handler(Looper.getMainLooper()).post(completion);

    }

}
