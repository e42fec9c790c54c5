/*
 * Splits the purchasable-products answer into two lists: store subscription products and
 * credit-card products. Each entry is a Product holding an id, a price and a pre-tax price. Both
 * lists are filled once in the constructor, and the getters return the live final lists.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * 購入可能商品取得API(account/purchase/purchasable)レスポンスVO
 */
public class PurchasableVo extends BaseApiResponseVo {

    //ストア(定期購読)で購入できる商品
    private final List<Product> subscriptionList = new ArrayList<>();
    //クレジットカードで購入できる商品
    private final List<Product> creditcardList = new ArrayList<>();

    /**
     * Both lists keep the response order and are empty, never null, when the key is missing.
     */
    public PurchasableVo(JSONObject jsonObject) {
        super(jsonObject);
        for (JSONObject product : JsonUtil.getObjectList(jsonObject, "subscription")) {
            subscriptionList.add(new Product(product));
        }
        for (JSONObject product : JsonUtil.getObjectList(jsonObject, "creditcard")) {
            creditcardList.add(new Product(product));
        }
    }

    /**
     * The list itself is returned, so a change made by one caller shows up in every later call.
     */
    public List<Product> getSubscriptionList() {
        return subscriptionList;
    }

    public List<Product> getCreditcardList() {
        return creditcardList;
    }

    /**
     * 商品
     */
    public static class Product {
        //商品ID
        private final String product_id;
        //価格
        private final int price;
        //price_before_tax の価格
        private final int price_before_tax;

        /**
         * The constructor is package-private, so Products are built only inside this package. Both
         * prices are read as int.
         */
        Product(JSONObject jsonObject) {
            product_id = JsonUtil.getString(jsonObject, "product_id");
            price = JsonUtil.getInt(jsonObject, "price");
            price_before_tax = JsonUtil.getInt(jsonObject, "price_before_tax");
        }

        public String getProduct_id() {
            return product_id;
        }

        public int getPrice() {
            return price;
        }

        /**
         * The getter name differs from the field name, but it returns the value read from the
         * "price_before_tax" key.
         */
        public int getPriceBeforeTax() {
            return price_before_tax;
        }
    }
}
