/*
 * Wraps one subscription's ProductDetails, exposing its ID and a display price taken from its
 * offers.
 */
package jp.ne.wi2.psa.service.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class PSABillingProduct {
    ProductDetails mProduct;

    public PSABillingProduct(ProductDetails product) {
        mProduct = product;
    }

    public ProductDetails getProductDetails() {
        return mProduct;
    }

    public String getProductId() {
        return mProduct.getProductId();
    }

    /**
     * Returns the formatted price of the first pricing phase of the first offer that has any
     * phases. For example, offers [A: phases p1, p2] give p1's price; if no offer has a phase, the
     * result is "".
     */
    public String getPrice() {
        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : mProduct.getSubscriptionOfferDetails()) {

            List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetails
                    .getPricingPhases().getPricingPhaseList();

            // 最初の価格フェーズの表示価格を返す
            for ( ProductDetails.PricingPhase p : pricingPhases){
                String formattedPrice = p.getFormattedPrice();
                return formattedPrice;
            }

        }
        return "";
    }

}
