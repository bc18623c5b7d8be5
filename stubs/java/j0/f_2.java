// Stand-in for Play Billing's obfuscated PurchasesResponseListener (j0.f_2): a() = onQueryPurchasesResponse.
package j0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
