// Stand-in for Play Billing's obfuscated SkuDetailsResponseListener (j0.h_2): a() = onSkuDetailsResponse.
package j0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface h_2 {
    void a(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
