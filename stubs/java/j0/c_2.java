// Stand-in for Play Billing's obfuscated ConsumeParams (j0.c_2): b() = newBuilder(); the builder's
// b(token) = setPurchaseToken, a() = build().
package j0;

public final class c_2 {
    private final String purchaseToken;

    private c_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b() {
        return new a_2();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class a_2 {
        private String purchaseToken;

        a_2() {
        }

        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public c_2 a() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return new c_2(purchaseToken);
        }
    }
}
