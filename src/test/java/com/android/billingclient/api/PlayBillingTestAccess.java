// Test-only access to the Play Billing stand-in's purchase record (stubs/.../PlayStoreStandIn): the only way to
// make the app "paid". It lies among the tests, so the app itself can never reach it.
package com.android.billingclient.api;

public final class PlayBillingTestAccess {

    private PlayBillingTestAccess() {
    }

    /** Records a purchase of productId (e.g. "adb.100") made at purchaseTime: owned and in the history. */
    public static void buy(String productId, long purchaseTime) {
        PlayStoreStandIn.buy(productId, purchaseTime);
    }

    /** Makes later purchase flows buy the product, as if the user paid. */
    public static void setFlowBuys(boolean buys) {
        PlayStoreStandIn.setFlowBuys(buys);
    }

    /** Back to unpaid: no purchases, no history, flows do not buy. Call it between tests. */
    public static void reset() {
        PlayStoreStandIn.reset();
    }
}
