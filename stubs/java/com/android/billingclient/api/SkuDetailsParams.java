// Stand-in for Play Billing's SkuDetailsParams: c() = newBuilder(); the builder's b(list) = setSkusList,
// c(type) = setType, a() = build().
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus;
    private final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder c() {
        return new Builder();
    }

    List<String> getSkus() {
        return skus;
    }

    String getType() {
        return type;
    }

    public static final class Builder {
        private List<String> skus;
        private String type;

        Builder() {
        }

        public Builder b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder c(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams a() {
            if (skus == null || type == null) {
                throw new IllegalArgumentException("SKU list and SKU type must be set");
            }
            return new SkuDetailsParams(skus, type);
        }
    }
}
