// Stand-in for Play Billing's BillingClient, under the obfuscated member names the tree calls:
// c(ctx) = newBuilder, f = startConnection, d = queryPurchasesAsync, e = querySkuDetailsAsync,
// b = launchBillingFlow, a = consumeAsync. It takes no payment: a purchase exists only when a test's own
// call to addTestPurchase adds one (as if paid on the store's side). The purchases the store holds for the
// app are kept in the app's private preferences; every answer comes on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import j0.b_2;
import j0.c_2;
import j0.d_2;
import j0.f_2;
import j0.g_2;
import j0.h_2;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static final String STORE = "billing-stand-in";
    private static final String KEY_OWNED = "owned";

    private final Context context;
    private final g_2 purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, g_2 purchasesListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder c(Context context) {
        return new Builder(context);
    }

    /**
     * For tests: the store now holds a paid, unconsumed in-app purchase of productId for this app. The app
     * learns of it from queryPurchasesAsync, or as the result of a billing flow it then launches for it.
     */
    public static Purchase addTestPurchase(Context context, String productId, String obfuscatedAccountId) {
        SecureRandom random = new SecureRandom();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            json.put("quantity", 1);
            json.put("acknowledged", false);
            String originalJson = json.toString();
            Purchase purchase = new Purchase(originalJson, Purchase.sign(originalJson));
            JSONArray owned = load(context);
            owned.put(new JSONObject().put("json", originalJson).put("signature", purchase.c()).put("seen", false));
            save(context, owned);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** startConnection */
    public void f(final b_2 listener) {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** queryPurchasesAsync: the unconsumed purchases the store holds for the app. */
    public void d(String skuType, final f_2 listener) {
        final List<Purchase> purchases = new ArrayList<>();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            code = BillingResponseCode.OK;
            if (SkuType.INAPP.equals(skuType)) {
                JSONArray owned = load(context);
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject entry = owned.optJSONObject(i);
                    purchases.add(toPurchase(entry));
                    put(entry, "seen", true);
                }
                save(context, owned);
            }
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(result, purchases);
            }
        });
    }

    /** querySkuDetailsAsync: the store offers every in-app product asked for. */
    public void e(SkuDetailsParams params, final h_2 listener) {
        final List<SkuDetails> details = new ArrayList<>();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            code = BillingResponseCode.OK;
            if (SkuType.INAPP.equals(params.getType())) {
                for (String sku : params.getSkus()) {
                    details.add(new SkuDetails(sku));
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(result, details);
            }
        });
    }

    /**
     * launchBillingFlow: a purchase of the product that the app has not yet been told of is the flow's
     * result; one it already knows is ITEM_ALREADY_OWNED; with none the store takes no payment
     * (BILLING_UNAVAILABLE).
     */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.getSkuDetails().a();
        int code = BillingResponseCode.BILLING_UNAVAILABLE;
        List<Purchase> bought = null;
        JSONArray owned = load(context);
        for (int i = 0; i < owned.length(); i++) {
            JSONObject entry = owned.optJSONObject(i);
            Purchase purchase = toPurchase(entry);
            String account = params.getObfuscatedAccountId();
            // A purchase made for another account doesn't answer this account's flow.
            if (!sku.equals(purchase.getProductId()) || (account != null && !account.equals(purchase.getObfuscatedAccountId()))) {
                continue;
            }
            if (entry.optBoolean("seen")) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                break;
            }
            put(entry, "seen", true);
            save(context, owned);
            code = BillingResponseCode.OK;
            bought = Collections.singletonList(purchase);
            break;
        }
        final BillingResult result = new BillingResult(code);
        final List<Purchase> purchases = bought;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.a(result, purchases);
            }
        });
        return result;
    }

    /** consumeAsync: the store no longer holds the purchase, so it can be bought again. */
    public void a(c_2 params, final d_2 listener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            JSONArray owned = load(context);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < owned.length(); i++) {
                JSONObject entry = owned.optJSONObject(i);
                if (token.equals(toPurchase(entry).b())) {
                    code = BillingResponseCode.OK;
                } else {
                    kept.put(entry);
                }
            }
            save(context, kept);
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(result, token);
            }
        });
    }

    private static Purchase toPurchase(JSONObject entry) {
        try {
            return new Purchase(entry.getString("json"), entry.getString("signature"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject entry, String key, boolean value) {
        try {
            entry.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString(KEY_OWNED, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray owned) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString(KEY_OWNED, owned.toString()).commit();
    }

    public static final class Builder {
        private final Context context;
        private g_2 listener;
        private boolean pendingPurchases;

        Builder(Context context) {
            this.context = context;
        }

        /** setListener */
        public Builder c(g_2 listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public Builder b() {
            this.pendingPurchases = true;
            return this;
        }

        /** build */
        public BillingClient a() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }
}
