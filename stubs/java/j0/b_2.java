// Stand-in for Play Billing's obfuscated BillingClientStateListener (j0.b_2):
// a() = onBillingSetupFinished, b() = onBillingServiceDisconnected.
package j0;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);

    void b();
}
