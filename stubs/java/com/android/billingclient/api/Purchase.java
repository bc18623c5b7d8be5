// Stand-in for Play Billing's Purchase: the purchase's original JSON (a() = getOriginalJson), its token
// (b() = getPurchaseToken) and its signature (c() = getSignature). The stand-in signs the JSON's UTF-8
// bytes with HMAC-SHA256 under the key "billing-stand-in" (Base64, standard alphabet, no wrap); the
// backend stand-in's googlePay check verifies that.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Purchase {
    static final String SIGNING_KEY = "billing-stand-in";

    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    public String a() {
        return originalJson;
    }

    public String b() {
        return parsed.optString("purchaseToken");
    }

    public String c() {
        return signature;
    }

    String getProductId() {
        return parsed.optString("productId");
    }

    String getObfuscatedAccountId() {
        return parsed.optString("obfuscatedAccountId", null);
    }

    /**
     * Signs with HMAC-SHA256 under a fixed key, unlike Google Play, whose purchase signatures are
     * RSA signatures that an app checks with its public key.
     */
    static String sign(String json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
