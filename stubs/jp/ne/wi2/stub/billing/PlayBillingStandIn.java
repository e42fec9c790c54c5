// Stand-in for Google Play's billing service behind the served Play Billing Library 5.1.0
// (com.android.billingclient), whose service can't bind under Robolectric (the real client then
// answers BILLING_UNAVAILABLE): a BillingClient over one in-memory Play account. The account owns
// nothing until a test's own call buys or puts a purchase there, and each purchase carries only
// the signature that call's signer gives (the API stand-in's signPurchase); the stand-in signs
// nothing itself, so no start, setting or stand-in passes the server's purchase check. Under
// Robolectric (tests and the start) a shadow of BillingClient.Builder named in
// src/test/resources/robolectric.properties builds it in place of the real client.
package jp.ne.wi2.stub.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * One billing client on the shared Play account. Answers come on the main looper, as the real
 * client's do.
 */
public final class PlayBillingStandIn extends BillingClient {

    private static final String PACKAGE = "jp.ne.wi2.psa";

    /** Subscription products the store sells: product id to its price in yen. */
    private static final Map<String, Integer> catalogue = new LinkedHashMap<>();
    /** Purchases the Play account holds, oldest first. */
    private static final List<Owned> owned = new ArrayList<>();
    /** The client whose purchase screen is open, and the product on it. */
    private static PlayBillingStandIn flowClient;
    private static String flowProduct;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private static final class Owned {
        String productId;
        String orderId;
        String token;
        long time;
        boolean acknowledged;
        UnaryOperator<String> signer;

        /** The receipt as Play hands it out now, signed by the signer the test gave. */
        Purchase toPurchase() {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", orderId)
                        .put("packageName", PACKAGE)
                        .put("productId", productId)
                        .put("purchaseTime", time)
                        .put("purchaseState", 0)
                        .put("purchaseToken", token)
                        .put("quantity", 1)
                        .put("autoRenewing", true)
                        .put("acknowledged", acknowledged);
                String receipt = json.toString();
                return new Purchase(receipt, signer.apply(receipt));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public PlayBillingStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- the test's calls

    /** Empties the store and the Play account. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        flowClient = null;
        flowProduct = null;
    }

    /** Lists a monthly subscription in the store at the given price in yen. */
    public static synchronized void addSubscription(String productId, int yen) {
        catalogue.put(productId, yen);
    }

    /** Puts a purchase of the product on the Play account (bought earlier or on another phone). */
    public static synchronized void ownPurchase(String productId, UnaryOperator<String> signer) {
        owned.add(newOwned(productId, signer));
    }

    /** The product whose purchase screen the app opened and nobody closed yet, or null. */
    public static synchronized String openPurchaseScreen() {
        return flowProduct;
    }

    /** The user buys on the open purchase screen; the app hears of it through its listener. */
    public static synchronized void completePurchase(UnaryOperator<String> signer) {
        if (flowProduct == null) {
            throw new IllegalStateException("no purchase screen is open");
        }
        Owned o = newOwned(flowProduct, signer);
        owned.add(o);
        PlayBillingStandIn client = closeFlow();
        Purchase purchase = o.toPurchase();
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        client.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list));
    }

    /** The user leaves the open purchase screen without buying. */
    public static synchronized void cancelPurchase() {
        if (flowProduct == null) {
            throw new IllegalStateException("no purchase screen is open");
        }
        PlayBillingStandIn client = closeFlow();
        client.post(() -> client.listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
    }

    private static Owned newOwned(String productId, UnaryOperator<String> signer) {
        Owned o = new Owned();
        o.productId = productId;
        o.orderId = "GPA.0000-0000-0000-" + String.format("%05d", ++orders);
        o.token = UUID.randomUUID().toString();
        o.time = System.currentTimeMillis();
        o.signer = signer;
        return o;
    }

    private static PlayBillingStandIn closeFlow() {
        PlayBillingStandIn client = flowClient;
        flowClient = null;
        flowProduct = null;
        return client;
    }

    // ---------------------------------------------------------------- BillingClient

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // The state goes straight to CONNECTED, with no CONNECTING step. The real client stays
        // CONNECTING while it binds, and isReady() is false until setup finishes.
        if (state == ConnectionState.CLOSED) {
            post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed")));
            return;
        }
        state = ConnectionState.CONNECTED;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
        synchronized (PlayBillingStandIn.class) {
            if (flowClient == this) {
                closeFlow();
            }
        }
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        // Only SUBSCRIPTIONS answers OK here. The real client also reports other features, such as
        // PRODUCT_DETAILS, as supported when Play offers them.
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    /**
     * Play Billing 5.1.0 hands the asked products to a client only through its obfuscated
     * accessors: the params' zza() is the product list, a product's zza() its id.
     */
    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        if (!isReady()) {
            post(() -> l.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        synchronized (PlayBillingStandIn.class) {
            for (Object o : params.zza()) {
                QueryProductDetailsParams.Product p = (QueryProductDetailsParams.Product) o;
                Integer yen = catalogue.get(p.zza());
                if (yen != null && ProductType.SUBS.equals(p.zzb())) {
                    details.add(details(p.zza(), yen));
                }
            }
        }
        post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Opens the purchase screen for the product in the params (its zzf() list, 5.1.0). */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        String productId = null;
        for (Object o : params.zzf()) {
            productId = ((BillingFlowParams.ProductDetailsParams) o).zza().getProductId();
        }
        BillingResult r;
        synchronized (PlayBillingStandIn.class) {
            if (productId == null || !catalogue.containsKey(productId)) {
                r = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is unavailable for purchase.");
            } else if (ownedIndex(productId) >= 0) {
                r = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (flowProduct != null) {
                r = result(BillingResponseCode.DEVELOPER_ERROR, "A purchase screen is already open.");
            } else {
                flowClient = this;
                flowProduct = productId;
                return result(BillingResponseCode.OK, "");
            }
        }
        BillingResult answer = r;
        post(() -> listener.onPurchasesUpdated(answer, null));
        return answer;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        if (!isReady()) {
            post(() -> l.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult r = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase token not found.");
        synchronized (PlayBillingStandIn.class) {
            for (Owned o : owned) {
                if (o.token.equals(params.getPurchaseToken())) {
                    o.acknowledged = true;
                    r = result(BillingResponseCode.OK, "");
                }
            }
        }
        BillingResult answer = r;
        post(() -> l.onAcknowledgePurchaseResponse(answer));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.zza(), l);
    }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        if (!isReady()) {
            post(() -> l.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> list = new ArrayList<>();
        if (ProductType.SUBS.equals(productType)) {
            synchronized (PlayBillingStandIn.class) {
                for (Owned o : owned) {
                    list.add(o.toPurchase());
                }
            }
        }
        post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        // Every token gets ITEM_NOT_OWNED, whether or not the client is connected, and nothing is
        // consumed. The real client consumes an owned in-app purchase and answers
        // SERVICE_DISCONNECTED when not connected.
        post(() -> l.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Subscriptions are not consumed."), params.getPurchaseToken()));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        // Purchase history always fails here with FEATURE_NOT_SUPPORTED and a null list. The real
        // client returns the account's history.
        post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not in the stand-in."), null));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not in the stand-in."), null));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        // SKU details always fail here. The real client still answers this older query.
        post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not in the stand-in."), null));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener l) {
        // No price change screen is shown here. The real client opens one.
        post(() -> l.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not in the stand-in.")));
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        // This always gives FEATURE_NOT_SUPPORTED and never calls the listener. The real client
        // answers OK and may show a message.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not in the stand-in.");
    }

    // ---------------------------------------------------------------- helpers

    private void post(Runnable r) {
        main.post(r);
    }

    private static int ownedIndex(String productId) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).productId.equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    /**
     * A store listing as Play sends it: one base plan, billed monthly. ProductDetails is built
     * only by the library from that JSON (its constructor is not public).
     */
    private static ProductDetails details(String productId, int yen) {
        try {
            JSONObject phase = new JSONObject()
                    .put("formattedPrice", "\uffe5" + String.format("%,d", yen))
                    .put("priceAmountMicros", yen * 1_000_000L)
                    .put("priceCurrencyCode", "JPY")
                    .put("billingPeriod", "P1M")
                    .put("billingCycleCount", 0)
                    .put("recurrenceMode", ProductDetails.RecurrenceMode.INFINITE_RECURRING);
            JSONObject offer = new JSONObject()
                    .put("basePlanId", "monthly")
                    .put("offerIdToken", "offer-" + productId)
                    .put("pricingPhases", new JSONArray().put(phase))
                    .put("offerTags", new JSONArray());
            JSONObject json = new JSONObject()
                    .put("productId", productId)
                    .put("type", ProductType.SUBS)
                    .put("title", productId + " (PSA)")
                    .put("name", productId)
                    .put("description", "Monthly subscription")
                    .put("subscriptionOfferDetails", new JSONArray().put(offer));
            Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(json.toString());
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
