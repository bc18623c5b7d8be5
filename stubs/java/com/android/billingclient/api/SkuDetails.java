// Stand-in for Play Billing's SkuDetails: a product the store offers (a() = getSku).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String a() {
        return sku;
    }
}
