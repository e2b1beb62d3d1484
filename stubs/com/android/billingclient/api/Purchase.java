// Stand-in for Play Billing's Purchase: an owned product (ids, token, purchase time).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's Purchase, it has no state, signature or order id.
 */
public class Purchase {

    private final List<String> products;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(List<String> products, String purchaseToken, long purchaseTime) {
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
