// Stand-in for Play Billing's obfuscated PurchasesUpdatedListener (j0.g_2): a() = onPurchasesUpdated.
package j0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
