/*
 * Wraps one Play Purchase and exposes its order ID, product IDs, original JSON and signature.
 */
package jp.ne.wi2.psa.service.billing;

import com.android.billingclient.api.Purchase;

public class PSABillingPurchase {

    Purchase mPurchase;

    public PSABillingPurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getOrderId() {
        return mPurchase.getOrderId();
    }

    /**
     * A null purchase or an empty product list gives false.
     */
    public boolean containsProduct(String productId) {

        if (mPurchase == null || mPurchase.getProducts().isEmpty()) {
            return false;
        }

        return mPurchase.getProducts().contains(productId);
    }

    /**
     * Returns the first product ID, or "" when there is none.
     */
    public String getProductId() {

        if (mPurchase == null || mPurchase.getProducts().isEmpty()) {
            return "";
        }

        return mPurchase.getProducts().get(0);
    }
    
    /**
     * The purchase's original JSON string is used as the receipt.
     */
    public String getReceipt() {
        return mPurchase.getOriginalJson();
    }

    public String getSignature() {
        return mPurchase.getSignature();
    }

}
