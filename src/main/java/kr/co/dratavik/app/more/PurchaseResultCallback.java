/*
 * Receives the PaymentTask outcome for one purchase. Results 1 and 2 both build c_2 params from
 * purchase.b() and pass them, with a PurchaseAckCallback, to the activity's billingClient.a. Any
 * other result shows an error toast, but only for non-silent purchases. The balance is refreshed
 * in every case.
 */
package kr.co.dratavik.app.more;

import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import j0.c_2;

import app.payment.PaymentTask;

import callback.TaskCallback;

class PurchaseResultCallback implements TaskCallback<PaymentTask> {
    final ChargeActivity activity;
    final Purchase purchase;
    final boolean silent;

    PurchaseResultCallback(ChargeActivity activity, Purchase purchase, boolean silent) {
        this.activity = activity;
        this.purchase = purchase;
        this.silent = silent;
    }

    @Override
    public void onComplete(final PaymentTask task) {
        if(task.getResult() == 1 || task.getResult() == 2) {
            c_2 _consumeParams = c_2.b()
                    .b(purchase.b())
                    .a();

            activity.billingClient.a(_consumeParams, new PurchaseAckCallback(this));
        } else {
            // 오류가 발생했거나 기타 결제에 실패한 일부 케이스임
            if(!silent) {
                Toast.makeText(activity.context, "결제 처리 중 오류가 발생하였습니다. 고객센터로 문의해 주세요.", Toast.LENGTH_SHORT).show();
            }
        }

        activity.refreshBalance();
    }
}
