// Stand-in for Play Billing's obfuscated ConsumeResponseListener (j0.d_2): a() = onConsumeResponse.
package j0;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void a(BillingResult billingResult, String purchaseToken);
}
