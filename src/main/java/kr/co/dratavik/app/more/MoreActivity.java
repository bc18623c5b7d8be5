/*
 * Hosts the app's "more" screen and its information pages, choosing the layout and first web page
 * from the "type" extra of the launching intent. initViews binds every view, attaches click
 * handlers and configures a WebView that loads server pages and exposes mWebInterfaceClient to
 * their scripts. Native buttons open other activities, reopen this one with another type, switch
 * the information page in the WebView, or confirm destructive actions. Account withdrawal runs as
 * an AsyncTask that sends an encrypted request and, on success, clears the session and restarts
 * MainActivity. The shared UserAccount singleton supplies coordinates to the page and is reset on
 * withdrawal.
 */
package kr.co.dratavik.app.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.utils.CommonUtils;

import java.util.List;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.main.MainActivity;
import kr.co.dratavik.app.profile.ProfileSettingActivity;
import kr.co.dratavik.app.report.ReportActivity;

import web.AppWebViewClient;
import web.AppWebChromeClient;
import app.chat.FriendManager;
import app.payment.PointFetchTask;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;
import base.BaseActivity;

import org.json.JSONObject;

public class MoreActivity extends BaseActivity {
	/**
	 * Refers to the activity itself, so anonymous listeners, the withdrawal task and the script
	 * interface can all use it; close() casts it back to Activity.
	 */
	Context context = this;
	/**
	 * Set only from the "type" extra in initViews; "more", "guide" and "warning" pick the layout,
	 * and onBackPressed compares it with "more".
	 */
	String pageType;

	LinearLayout titleLayout;
	TextView titleView;

	LinearLayout moreLayout;
	Button chargeButton;
	Button profileButton;
	Button guideButton;
	Button reportButton;
	Button warningButton;

	LinearLayout menuLayout;
	Button inGuideButton;
	Button agreeButton;
	Button locationButton;
	Button privacyButton;
	Button collectionButton;
	Button withdrawButton;
	Button clearBlockButton;
	WebView webView;

	private ProgressBar progressBar = null;

	/**
	 * Shared singleton: read by distance() and getLocation(), reset after a successful withdrawal.
	 */
	UserAccount userAccount = UserAccount.getInstance();

	/**
	 * The menu listeners use webView and titleView, and webView is assigned further down, but this
	 * is fine because the handlers only run on a click, after this method returns.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		titleLayout = findViewById(R.id.titleLl);
		titleView = findViewById(R.id.titleTv);

		moreLayout = findViewById(R.id.moreLl);

		chargeButton = findViewById(R.id.chargeBtn);
		chargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChargeActivity.class);
				intent.putExtra("type", "list");
				startActivity(intent);
			}
		});
		profileButton = findViewById(R.id.profileBtn);
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileSettingActivity.class);
				startActivity(intent);
			}
		});
		// Guide and warning reopen this same activity as a new instance, passing the type that
		// picks the matching layout branch below.
		guideButton = findViewById(R.id.guideBtn);
		guideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreActivity.class);
				intent.putExtra("type", "guide");
				startActivity(intent);
			}
		});
		reportButton = findViewById(R.id.reportBtn);
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ReportActivity.class);
				startActivity(intent);
			}
		});
		warningButton = findViewById(R.id.warningBtn);
		warningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreActivity.class);
				intent.putExtra("type", "warning");
				startActivity(intent);
			}
		});

		menuLayout = findViewById(R.id.menuLl);

		// Each menu tab follows the same three steps: set the title, highlight itself, and load
		// the information page whose query type matches the tab.
		inGuideButton = findViewById(R.id.inGuideBtn);
		inGuideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleView.setText("이용안내");
				highlightMenuButton(view);
				webView.loadUrl("https://app.talkservice.example//webview/information.php?type=guide");
			}
		});
		agreeButton = findViewById(R.id.agreeBtn);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleView.setText("서비스 이용약관");
				highlightMenuButton(view);
				webView.loadUrl("https://app.talkservice.example//webview/information.php?type=agreement");
			}
		});
		locationButton = findViewById(R.id.locationBtn);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleView.setText("위치정보 이용약관");
				highlightMenuButton(view);
				webView.loadUrl("https://app.talkservice.example//webview/information.php?type=location");
			}
		});
		privacyButton = findViewById(R.id.privacyBtn);
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleView.setText("개인정보 처리방침");
				highlightMenuButton(view);
				webView.loadUrl("https://app.talkservice.example//webview/information.php?type=privacy");
			}
		});
		collectionButton = findViewById(R.id.collectionBtn);
		collectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleView.setText("개인정보 수집이용");
				highlightMenuButton(view);
				webView.loadUrl("https://app.talkservice.example//webview/information.php?type=collection");
			}
		});
		// Withdrawal asks for confirmation first; only the positive button calls withdraw(), and
		// the negative button just cancels the dialog.
		withdrawButton = findViewById(R.id.withdrawBtn);
		withdrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
						.setTitle("회원탈퇴")
						.setMessage("정말로 탈퇴하시겠습니까?")
						.setCancelable(true)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								withdraw();
							}
						})
						.setNegativeButton("취소", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		});
		// Deletes blocked members locally through FriendManager; this handler sends no server
		// request.
		clearBlockButton = findViewById(R.id.clearBlockBtn);
		clearBlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
						.setTitle("차단회원 초기화")
						.setMessage("차단한 회원을 모두 삭제하시겠습니까?")
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FriendManager.getInstance(context).deleteBlocked();
								Toast.makeText(context, "차단회원을 초기화하였습니다.", Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(android.R.string.cancel, null);
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		});

		progressBar = findViewById(R.id.progressBar);

		webView = findViewById(R.id.webView);
		// Both clients receive the same progressBar, which lets them show page loading progress.
		webView.setWebChromeClient(new AppWebChromeClient(context, progressBar));
		webView.setWebViewClient(new AppWebViewClient(context, progressBar));
		// Registered under the name "android", so page scripts call window.android.appCheck(...)
		// and so on; it is added before any loadUrl below so the first page already sees it.
		webView.addJavascriptInterface(new mWebInterfaceClient(context), "android");

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// setMixedContentMode only exists from Lollipop on; compatibility mode lets secure pages
		// load some insecure content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		Intent intent = getIntent();
		if (intent.hasExtra("type")) {
			pageType = intent.getExtras().getString("type");
		}

		// "more" shows the native button panel and hides the title and tabs; "guide" shows the
		// title and tabs with the guide tab selected; "warning" shows only the title. Any other
		// value leaves the layout as inflated and loads no page.
		if (pageType.equals("more")) {
			titleLayout.setVisibility(View.GONE);
			moreLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);

			webView.loadUrl("https://app.talkservice.example//webview/more.php");
		} else if (pageType.equals("guide")) {
			titleLayout.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.GONE);
			menuLayout.setVisibility(View.VISIBLE);
			titleView.setText("이용안내");
			highlightMenuButton(inGuideButton);

			webView.loadUrl("https://app.talkservice.example//webview/information.php?type=guide");
		} else if (pageType.equals("warning")) {
			titleLayout.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.GONE);
			menuLayout.setVisibility(View.GONE);
			titleView.setText("불법경고");

			webView.loadUrl("https://app.talkservice.example//webview/information.php?type=warning");
		}
	}

	// Resets all menu buttons to the default background, then marks the selected one
	private void highlightMenuButton(View view) {
		// clearBlockButton is not in this list, so it keeps its own background.
		Button[] buttons = new Button[] {
				inGuideButton, agreeButton, locationButton, privacyButton, collectionButton, withdrawButton };
		for (Button button : buttons) {
			// setBackgroundResource replaces the padding with the drawable's, so the 8dp padding
			// on every side is applied again after each background change.
			button.setBackgroundResource(R.drawable.box_primary_x);
			button.setPadding(CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8));
		}
		view.setBackgroundResource(R.drawable.chatting_date_bg);
		view.setPadding(CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8));
	}

	private void withdraw() {
		// Flow: onPreExecute shows a blocking dialog, doInBackground posts the request off the
		// main thread, and onPostExecute dismisses the dialog and reports the outcome.
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;

			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("처리중입니다...");
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel(true) interrupts the request; a cancelled AsyncTask runs
						// onCancelled instead of onPostExecute, so no result toast is shown.
						cancel(true);
					}
				});
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					JSONObject json = new JSONObject();
					json.put("action", "withdraw");
					json.put("actionType", "withdraw");

					// The JSON is encrypted with AppConfig.token, then encoded, and sent as the
					// single "v" parameter.
					PayloadCipher cipher = new PayloadCipher(AppConfig.token);
					String payload = cipher.encrypt(json.toString());
					payload = PayloadCipher.encode(payload);

					HttpRequest httpRequest = new HttpRequest(context);
					httpRequest.setUrl("https://app.talkservice.example/");
					httpRequest.setCookieDomain(".talkservice.example");
					httpRequest.setSecure(true);
					httpRequest.addParam("v", payload);

					// Returns the response body; any exception while building or sending the
					// request yields null instead.
					return httpRequest.execute();
				} catch (Exception e) {
					return null;
				}
			}

			@SuppressLint("InlinedApi")
			protected void onPostExecute(String result) {
				progressDialog.dismiss();

				try {
					// A null or unparsable result throws here and ends in the catch block's
					// generic error toast.
					JSONObject resultJson = new JSONObject(result);

					Toast toast;
					if (resultJson.getString("result").equals("success")) {
						Intent intent = new Intent(context, MainActivity.class);

						// Session and account state are cleared before MainActivity is started, so
						// the new screen starts without the withdrawn account's data.
						AppConfig.clearSession();
						userAccount.reset();
						// NEW_TASK with CLEAR_TASK empties the back stack, so the user cannot
						// navigate back to screens of the withdrawn account.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);

						toast = Toast.makeText(context, "회원 탈퇴처리 되었습니다.", Toast.LENGTH_SHORT);
					} else if (resultJson.has("errorMsg")) {
						toast = Toast.makeText(context, resultJson.getString("errorMsg"), Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(context, "회원 탈퇴 처리 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT);
					}
					toast.show();
				} catch (Exception e) {
					Toast.makeText(context, "회원 탈퇴 처리 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null, null, null);
	}

	@Override
	public void onBackPressed() {
		// Only the "more" page uses the default back handling; every other page type simply
		// finishes.
		if (pageType.equals("more")) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.emptyActivityHook(this);
		setContentView(R.layout.activity_more);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches child views, drops history and destroys the WebView, then nulls the field so a
		// second call skips this block.
		if (webView != null) {
			webView.setFocusable(true);
			webView.removeAllViews();
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	class mWebInterfaceClient {
		private final Context context;

		public mWebInterfaceClient(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public boolean appCheck(String packageNm) {
			// Scans every installed package and reports whether any has exactly this package name;
			// the loop does not stop at the first match.
			boolean existpackage = false;
			PackageManager pManager = getPackageManager();
			List<PackageInfo> packageList = pManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			for (int k = 0; k < packageList.size(); k++) {
				PackageInfo packInfo = packageList.get(k);
				if (packInfo.packageName.equals(packageNm)) {
					existpackage = true;
				}
			}
			return existpackage;
		}

		@JavascriptInterface
		public void appRun(String packageNm) {
			PackageManager pManager = context.getPackageManager();
			Intent intent = pManager.getLaunchIntentForPackage(packageNm);
			if (intent != null) startActivity(intent);
		}

		/**
		 * Launches the package if it is installed, otherwise opens its market details page.
		 */
		@JavascriptInterface
		public void application(String packageNm) {
			boolean existpackage = appCheck(packageNm);
			if (existpackage) {
				appRun(packageNm);
			} else {
				Uri uri = Uri.parse("market://details?id=" + packageNm);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		}

		@JavascriptInterface
		public void chocoUpdate() {
			PointFetchTask pointFetchTask = new PointFetchTask(context, null);
			pointFetchTask.execute(null, null, null);
		}

		@JavascriptInterface
		public void clearBlock() {
			FriendManager.getInstance(context).deleteBlocked();
		}

		@JavascriptInterface
		public void clearFriend() {
			FriendManager.getInstance(context).deleteFriends();
		}

		@JavascriptInterface
		public void close() {
			((Activity)context).finish();
		}

		@JavascriptInterface
		public String distance(String currentLatitude, String currentLongitude) {
			String distance = "";

			// Gives an empty string when either stored coordinate is zero or negative; otherwise
			// the page's coordinate strings are parsed as doubles.
			if (userAccount.latitude > 0 && userAccount.longitude > 0) {
				Location myLocation = new Location("network");
				Location currentLocation = new Location("network");
				myLocation.setLatitude(userAccount.latitude);
				myLocation.setLongitude(userAccount.longitude);
				currentLocation.setLatitude(Double.parseDouble(currentLatitude));
				currentLocation.setLongitude(Double.parseDouble(currentLongitude));
				// distanceTo gives metres, divided by 1000 and floored to whole kilometres; for
				// example, 2750 m becomes 2.75 and then "2".
				distance = Integer.toString((int)Math.floor(myLocation.distanceTo(currentLocation) / 1000));
			}
			return distance;
		}

		@JavascriptInterface
		public String getLocation() {
			// Joins the stored coordinates with a pipe, for example "1.5|2.5", which the page has
			// to split.
			return userAccount.latitude + "|" + userAccount.longitude;
		}

		/**
		 * The one- and two-argument overloads fill in a subject built from the app name and an
		 * empty body, then all go through the three-argument form.
		 */
		@JavascriptInterface
		public void sendEmail(String supportEmail) {
			sendEmail(supportEmail, getString(R.string.app_name) + " 서비스 이용문의입니다.", "");
		}

		@JavascriptInterface
		public void sendEmail(String supportEmail, String supportSubject) {
			sendEmail(supportEmail, supportSubject, "");
		}

		@JavascriptInterface
		public void sendEmail(String supportEmail, String supportSubject, String supportBody) {
			// A mailto SENDTO intent limits the choice to email apps; the address is also added as
			// EXTRA_EMAIL.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
			intent.putExtra(Intent.EXTRA_EMAIL, supportEmail);
			intent.putExtra(Intent.EXTRA_SUBJECT, supportSubject);
			intent.putExtra(Intent.EXTRA_TEXT, supportBody);
			startActivity(intent);
		}

		@JavascriptInterface
		public void toast(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
