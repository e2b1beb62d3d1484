// Stand-in for Play Billing's SkuDetails: a product offered for sale. The stand-in has no store catalogue, so the
// title is the product id and the price is unknown (empty).
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
