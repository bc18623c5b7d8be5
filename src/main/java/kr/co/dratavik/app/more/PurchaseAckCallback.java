/*
 * Last step for a purchase that PurchaseResultCallback passed to billingClient.a. A silent
 * (restored) purchase with an OK result toasts that unpaid choco was credited; a non-silent
 * purchase or a non-OK result shows nothing.
 */
package kr.co.dratavik.app.more;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import j0.d_2;

class PurchaseAckCallback implements d_2 {
    final PurchaseResultCallback resultCallback;

    PurchaseAckCallback(PurchaseResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void a(BillingResult billingResult, String purchaseToken) {
        if(billingResult.b() == BillingClient.BillingResponseCode.OK) {
            if (resultCallback.silent) {
                Toast.makeText(resultCallback.activity.context, "미지급된 초코가 충전되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
