package jp.ne.wi2.psa.service.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.ne.wi2.stub.billing.PlayBillingStandIn;

/**
 * The host's part (named in robolectric.properties): Play Billing's builder makes the billing
 * stand-in (PlayBillingStandIn) in place of the client whose Play service can't bind under
 * Robolectric.
 */
@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class PlayBillingBuilderShadow {

    @RealObject
    private BillingClient.Builder builder;

    /**
     * Kept from setListener so build() can pass it on. If build() runs first, the listener is
     * null.
     */
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        // Returns the real builder so chained builder calls go on working.
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Every build() makes a new PlayBillingStandIn around the listener set last.
        return new PlayBillingStandIn(listener);
    }
}
