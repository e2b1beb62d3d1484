// Stand-in for the Play Store's record of this user's purchases, shared by every BillingClient in the process.
// It starts, and stays, unpaid: nothing owned, no history, and a purchase flow ends without buying.
// Only test code can change that: the methods below are package-private, reached through a helper class that
// lies among the tests (src/test/java/com/android/billingclient/api/).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PlayStoreStandIn {

    /** Owned, not yet consumed purchases, by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Every purchase ever made, newest last. */
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    /** For tests only: whether a purchase flow buys the product (as if the user paid). */
    private static boolean flowBuys;

    private PlayStoreStandIn() {
    }

    /** For tests only: records a purchase of productId at purchaseTime (owned and in the history). */
    static synchronized Purchase buy(String productId, long purchaseTime) {
        String token = "standin-" + UUID.randomUUID();
        List<String> products = Collections.singletonList(productId);
        Purchase p = new Purchase(products, token, purchaseTime);
        owned.put(token, p);
        history.add(new PurchaseHistoryRecord(products, token, purchaseTime));
        return p;
    }

    /** For tests only: whether later purchase flows buy. */
    static synchronized void setFlowBuys(boolean buys) {
        flowBuys = buys;
    }

    /** For tests only: back to unpaid, with no purchases and no history. */
    static synchronized void reset() {
        owned.clear();
        history.clear();
        flowBuys = false;
    }

    static synchronized boolean flowBuys() {
        return flowBuys;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    static synchronized List<PurchaseHistoryRecord> history() {
        List<PurchaseHistoryRecord> newestFirst = new ArrayList<>(history);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** Consumes an owned purchase; false when the token is not owned. */
    static synchronized boolean consume(String token) {
        return owned.remove(token) != null;
    }
}
