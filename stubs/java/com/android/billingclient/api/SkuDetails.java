// Stand-in for Play Billing's SkuDetails: a product the store offers (a() = getSku).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String a() {
        return sku;
    }

    String getType() {
        return type;
    }
}
