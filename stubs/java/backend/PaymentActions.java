/*
 * Part of the backend stand-in (see BackendServer): Google Play purchases credited as choco, and
 * the balance. A purchase is accepted only with the signature the billing stand-in gives it:
 * Base64 of HMAC-SHA256 over the purchase JSON with the key "billing-stand-in". Each order or
 * purchase token is credited once (table "purchases").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class PaymentActions {

    static final String BILLING_KEY = "billing-stand-in";

    static void register(final BackendServer server) {

        server.on("googlePay", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            String payInfo = call.json.optString("payInfo");
            String signature = call.params.get("signature");
            if (signature == null || !MessageDigest.isEqual(sign(payInfo).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return BackendServer.failure("failure", "결제 정보를 확인할 수 없습니다.");
            }
            JSONObject purchase = new JSONObject(payInfo);
            String productId = purchase.optString("productId");
            JSONArray productIds = purchase.optJSONArray("productIds");
            if (productId.isEmpty() && productIds != null) productId = productIds.optString(0);
            // The charge screen's products: choco_30, choco_100, choco_300, choco_500, choco_1000, choco_3000.
            if (!productId.matches("choco_(30|100|300|500|1000|3000)")) return BackendServer.failure("failure", "알 수 없는 상품입니다.");
            int choco = Integer.parseInt(productId.substring(6));
            String orderId = purchase.optString("orderId"), token = purchase.optString("purchaseToken");
            for (JSONObject row : server.table("purchases")) {
                if ((!orderId.isEmpty() && orderId.equals(row.optString("orderId"))) || (!token.isEmpty() && token.equals(row.optString("purchaseToken")))) {
                    return BackendServer.failure("duplicate", "이미 처리된 결제입니다.").put("choco", me.optInt("choco"));
                }
            }
            server.table("purchases").add(new JSONObject().put("orderId", orderId).put("purchaseToken", token)
                    .put("userid", me.getString("id")).put("productId", productId).put("choco", choco).put("date", BackendServer.now()));
            me.put("choco", me.optInt("choco") + choco);
            return BackendServer.success().put("choco", me.optInt("choco"));
        });

        server.on("point", call -> {
            JSONObject me = call.user(server);
            if (me == null) return Boards.signedOut();
            return BackendServer.success().put("choco", me.optInt("choco"));
        });
    }

    /**
     * Google Play signs purchase data with RSA (SHA1withRSA), and the app checks it against its
     * public key, but this stub instead compares a Base64 HMAC-SHA256 over the same text. A
     * signature from the real Play service therefore never matches here; only one made by this
     * method does.
     */
    static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(BILLING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
