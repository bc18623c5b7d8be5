/*
 * Lets the user buy "choco" credit. Six buttons each start a purchase for a fixed product id,
 * another opens the NASWall offerwall, and a WebView shows a notice page or, when the activity is
 * started with type "pay", a payment page, with a JavaScript bridge named "android". initBilling
 * runs at the end of initViews and builds billingClient. Every purchase, new or restored, goes
 * through handlePurchase to PaymentTask, and its PurchaseResultCallback then hands the purchase
 * back to billingClient and redraws the balance. refreshBalance also runs on every onResume
 * through PointFetchTask.
 */
package kr.co.dratavik.app.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.nextapps.naswall.NASWall;

import app.utils.CommonUtils;

import app.payment.PaymentTask;
import app.payment.PointFetchTask;

import callback.TaskCallback;

import j0.b_2;
import j0.f_2;
import j0.g_2;
import j0.h_2;

import web.AppWebChromeClient;
import web.AppWebViewClient;

import java.util.ArrayList;
import java.util.List;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;

public class ChargeActivity extends Activity {
    private final boolean debugMode = false;

    class mWebInterfaceClient {
        private final Context context;

        public mWebInterfaceClient(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void application(final String packName) {
            // An installed package is launched. Otherwise a market: details URI for that package
            // id is opened, so a store app can show its page.
            if(appCheck(packName)) {
                appRun(packName);
            } else {
                Uri uri = Uri.parse("market://details?id=" + packName);
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                context.startActivity(it);
            }
        }

        @JavascriptInterface
        public boolean appCheck(final String packName) {
            // Scans every installed package for an exact packageName match and returns false when
            // none is found.
            boolean installed = false;
            PackageManager packManager = getPackageManager();
            List<PackageInfo> packInfos = packManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);

            for(int i = 0; i < packInfos.size(); i++) {
                if(packInfos.get(i).packageName.equals(packName)) {
                    installed = true;
                    break;
                }
            }
            return installed;
        }

        @JavascriptInterface
        public void appRun(final String packName) {
            startActivity(context.getPackageManager().getLaunchIntentForPackage(packName));
        }

        @JavascriptInterface
        public void toast(final String s) {
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void close() {
            // The cast holds because initViews constructs this bridge with the activity's own
            // context.
            Activity activity = (Activity)context;
            activity.finish();
        }

        @JavascriptInterface
        public String getLocation() {
            // Joins the stored coordinates with "|": latitude 37.5 and longitude 127.0 give
            // "37.5|127.0".
            return userAccount.latitude + "|" + userAccount.longitude;
        }

        @JavascriptInterface
        public String distance(String exLatitde, String exLongitude) {
            String _distance = "";

            // Computes a distance only when both stored coordinates are positive; otherwise it
            // returns the empty string.
            if (userAccount.latitude > 0 && userAccount.longitude > 0) {
                Location locationA = new Location("network");
                Location locationB = new Location("network");
                locationA.setLatitude(userAccount.latitude);
                locationA.setLongitude(userAccount.longitude);
                // A non-numeric argument makes parseDouble throw NumberFormatException.
                locationB.setLatitude(Double.parseDouble(exLatitde));
                locationB.setLongitude(Double.parseDouble(exLongitude));

                //내 위치에서 넘어온 상대방 위치의 거리 / 1000
                Integer distance = (int) Math.floor(locationA.distanceTo(locationB) / 1000);
                // distanceTo gives metres; 12345.6 m / 1000 = 12.3456, which floors to 12 and
                // returns "12". Anything under 1 km returns "0".
                _distance = Integer.toString(distance);
            }

            return _distance;
        }
    }

    /**
     * Package-private together with billingClient so that PurchaseResultCallback and
     * PurchaseAckCallback can reach them.
     */
    Context context = this;
    UserAccount userAccount = UserAccount.getInstance();

    LinearLayout chargeLayout;

    /**
     * Read from the "type" extra and compared with "pay" in initViews.
     */
    String type;

    TextView myChocoView;

    Button pointOutBtn;

    Button choco30Btn;
    Button choco100Btn;
    Button choco300Btn;
    Button choco500Btn;
    Button choco1000Btn;
    Button choco3000Btn;
    Button nasBtn;

    WebView webView;

    BillingClient billingClient;
    /**
     * Set true only by the billingClient.f listener on an OK result, and cleared by its b
     * callback. startPurchase silently does nothing while it is false.
     */
    private boolean billingReady = false;

    private void restorePurchases() {
        // Passes each Purchase returned by billingClient.d for INAPP to handlePurchase with silent
        // set. Errors then produce no toast, and a success shows the unpaid-credit message in
        // PurchaseAckCallback.
        billingClient.d(BillingClient.SkuType.INAPP, new f_2() {
            @Override
            public void a(BillingResult billingResult, List<Purchase> purchases) {
                for(Purchase purchase : purchases) {
                    handlePurchase(purchase, true);
                }
            }
        });
    }

    /**
     * Package-private and final so PurchaseResultCallback can call it. On success the label is
     * redrawn from userAccount.chocoCount; on failure the old text stays.
     */
    final void refreshBalance() {
        new PointFetchTask(context, new TaskCallback<PointFetchTask>() {
            @Override
            public void onComplete(PointFetchTask task) {
                if(task.isSucceeded()) {
                   myChocoView.setText(userAccount.chocoCount + "초코");
                }
            }
        }).execute(null, null, null);
    }

    private void startPurchase(String productId, String productName) {
        // An empty user id counts as not logged in and only produces a toast.
        if(userAccount.id.equals("")) {
            Toast.makeText(context, "로그인되지 않았습니다.", Toast.LENGTH_SHORT).show();
        } else {
            if(billingReady) {
                List<String> skuList = new ArrayList<>();

                // A one-element list holding the requested product id.
                skuList.add(productId);

                SkuDetailsParams.Builder params = SkuDetailsParams.c();

                params.b(skuList).c(BillingClient.SkuType.INAPP);

                billingClient.e(params.a(), new h_2() {
                    @Override
                    public void a(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Goes on only when the result code is OK, the list is non-empty and the
                        // first entry's a() equals the requested productId.
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0 && skuDetailsList.get(0).a().equals(productId)) {
                           // Built from the first entry and CommonUtils.sha256 of the package name
                           // joined to the user id. For example, package "x" and id "42" hash
                           // "x42", so the same user always gives the same value.
                           BillingFlowParams _billingFlowParams = BillingFlowParams.a()
                                    .c(skuDetailsList.get(0))
                                    .b(CommonUtils.sha256(getPackageName() + userAccount.id))
                                    .a();

                            // The cast holds because context is this activity.
                            billingClient.b((Activity) context, _billingFlowParams);
                        }
                    }
                });
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        Intent pageIntent = getIntent();

        if(pageIntent.hasExtra("type")){
            type = pageIntent.getExtras().getString("type");
        }

        chargeLayout = (LinearLayout) findViewById(R.id.chargeLl);

        myChocoView = (TextView) findViewById(R.id.myChocoTv);
        // Shows the cached count first; refreshBalance in onResume replaces it with the fetched
        // value.
        myChocoView.setText(userAccount.chocoCount + "초코");

        pointOutBtn = findViewById(R.id.point_out_btn);
        pointOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PointOutActivity.class);

                startActivity(intent);
            }
        });

        choco30Btn = findViewById(R.id.choco_30_btn);
        choco30Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button pairs product id "choco_N" with the name string "N".
                startPurchase("choco_30", "30");
            }
        });

        choco100Btn = findViewById(R.id.choco_100_btn);
        choco100Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase("choco_100", "100");
            }
        });

        choco300Btn = findViewById(R.id.choco_300_btn);
        choco300Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase("choco_300", "300");
            }
        });

        choco500Btn = findViewById(R.id.choco_500_btn);
        choco500Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase("choco_500", "500");
            }
        });

        choco1000Btn = findViewById(R.id.choco_1000_btn);
        choco1000Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase("choco_1000", "1000");
            }
        });

        choco3000Btn = findViewById(R.id.choco_3000_btn);
        choco3000Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase("choco_3000", "3000");
            }
        });

        nasBtn = findViewById(R.id.nasBtn);
        nasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initialises the offerwall on every click before opening it for the current user
                // id.
                NASWall.init(context, false);
                NASWall.open((Activity)context, userAccount.id);
            }
        });

        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new AppWebChromeClient(context, null));
        webView.setWebViewClient(new AppWebViewClient(context, null));
        // The bridge is registered before JavaScript is enabled and before loadUrl, so page
        // scripts can see "android" on the very first load.
        webView.addJavascriptInterface(new mWebInterfaceClient(context), "android");

        webView.getSettings().setJavaScriptEnabled(true);

        // Pay mode hides the purchase buttons and loads the payment page with the "choco" extra as
        // a query value. Any other type shows the buttons and loads the notice page with the app
        // version code.
        if(type.equals("pay")) {
            chargeLayout.setVisibility(View.GONE);

            String choco = pageIntent.getExtras().getString("choco");

            webView.loadUrl("https://app.example//payment/danal/Ready.php?choco=" + choco);
        } else {
            chargeLayout.setVisibility(View.VISIBLE);

            webView.loadUrl("https://app.example//webview/chargeNotice.php?version=" + CommonUtils.getAppVersionCode(context));
        }

        // Runs last, after the views that the billing callbacks touch have been assigned.
        initBilling();
    }

    private void initBilling() {
        // An OK result with a non-null list sends each purchase to handlePurchase, not silent. A
        // user cancel is ignored. ITEM_ALREADY_OWNED also triggers restorePurchases. Every other
        // non-cancel result shows a toast with the numeric code appended on a new line.
        billingClient = BillingClient.c(context)
                .c(new g_2() {
                    @Override
                    public void a(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for(Purchase purchase : purchases) {
                                handlePurchase(purchase, false);
                            }
                        } else if(billingResult.b() != BillingClient.BillingResponseCode.USER_CANCELED) {
                            // 사용자가 결제를 취소한 경우는 무시함
                            if(billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                // 기보유중인 아이템.
                                restorePurchases();
                            }
                            Toast.makeText(context, "결제가 이루어지지 않았습니다. 잠시 후 다시 시도해주세요.\n" + billingResult.b(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).b().a();

        billingClient.f(new b_2() {
            @Override
            public void a(BillingResult billingResult) {
                // billingReady becomes true only on OK, but restorePurchases runs whatever the
                // result is.
                if(billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                }
                restorePurchases();
            }

            @Override
            public void b() {
                billingReady = false;
            }
        });
    }

    private void handlePurchase(Purchase purchase, boolean silent) {
        // A null purchase is ignored.
        if(purchase == null) {
            return;
        }

        String payload = purchase.a();
        String token = purchase.c();

        // Sends purchase.a() and purchase.c() to PaymentTask. The callback carries the purchase
        // and the silent flag so the later steps can use them.
        new PaymentTask(context, payload, token, new PurchaseResultCallback(this, purchase, silent)).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);

        setContentView(R.layout.activity_charge);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(webView != null) {
            webView.setFocusable(true);
            // Tears the WebView down, and the field is set to null so that a repeated call skips
            // this block.
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including after the purchase flow or
        // PointOutActivity.
        refreshBalance();
    }
}
