/*
 * Shows a consent screen with four required agreement checkboxes and opens MainActivity only once
 * agreement is recorded and the required permissions are held. Each terms label opens its page in
 * a full-screen popup web view; the webView and popupWindow fields are shared by showTerms, its
 * dismiss listener and dismissPopup. Pressing confirm starts a chain. validateAgreements checks
 * the boxes, then on API 23+ requests missing runtime permissions with code 1, and
 * onRequestPermissionsResult continues to requestAccountChooser. That method may launch the Google
 * account picker with accountRequestCode, whose result in onActivityResult is stored before
 * completeSetup saves the agreement flag and moves on.
 */
package kr.co.dratavik.app.main;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.dratavik.app.R;

import androidx.core.app.ActivityCompat;

/**
 * 권한 허용, 약관 동의 화면
 */
public class PermissionActivity extends BaseActivity{
	/**
	 * Alias for this, used for toasts, CommonUtils preference calls and intents so anonymous
	 * listeners need not write PermissionActivity.this.
	 */
	private final Context context = this;
	/**
	 * Matched in onActivityResult; distinct from the literal 1 used for the runtime permission
	 * request.
	 */
	private final int accountRequestCode = 2;			// 기기계정 요청코드

	// 뷰
	private TextView noticeTv;
	private CheckBox usageAgreeCb;
	private TextView usageAgreeTv;
	private CheckBox locationAgreeCb;
	private TextView locationAgreeTv;
	private CheckBox privacyAgreeCb;
	private TextView privacyAgreeTv;
	private CheckBox collectionAgreeCb;
	private TextView collectionAgreeTv;
	private Button confirmBtn;

	// 팝업
	private WebView webView;
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_permission);

		// 이미 동의하고 권한이 허용된 경우 메인화면 이동
		if(CommonUtils.isAgreePermission(context) && CommonUtils.hasRequiredPermissions(context)){
			// Both the saved flag and the current grants are checked, since permissions can be
			// revoked in system settings after the user agreed.
			startMainActivity();
		}

		bindViews();
	}

	/**
	 * 뷰 연결
	 */
	private void bindViews(){
		noticeTv = (TextView) findViewById(R.id.notice_tv);
		usageAgreeCb = (CheckBox) findViewById(R.id.usage_agree_cb);
		usageAgreeTv = (TextView) findViewById(R.id.usage_agree_tv);
		locationAgreeCb = (CheckBox) findViewById(R.id.location_agree_cb);
		locationAgreeTv = (TextView) findViewById(R.id.location_agree_tv);
		privacyAgreeCb = (CheckBox) findViewById(R.id.privacy_agree_cb);
		privacyAgreeTv = (TextView) findViewById(R.id.privacy_agree_tv);
		collectionAgreeCb = (CheckBox) findViewById(R.id.collection_agree_cb);
		collectionAgreeTv = (TextView) findViewById(R.id.collection_agree_tv);
		confirmBtn = (Button) findViewById(R.id.confirm_btn);

		// The font tags render the two required-permission phrases in red.
		noticeTv.setText(Html.fromHtml("앱 서비스 이용에 꼭 필요한 항목만 <font color=\"red\">필수적 접근권한</font>을 받고 있습니다. <font color=\"red\">* 앱 실행을 위해 반드시 필요합니다.</font>"));

		// 서비스 이용약관
		usageAgreeTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				// The type key picks the title and page in showTerms and must match one of its
				// four keys, or the popup opens untitled and loads nothing.
				showTerms("agreement");
			}
		});

		// 위치정보 이용약관
		locationAgreeTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				showTerms("location");
			}
		});

		// 개인정보 처리방침
		privacyAgreeTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				showTerms("privacy");
			}
		});

		// 개인정보 수집이용
		collectionAgreeTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				showTerms("collection");
			}
		});

		// 약관동의 확인
		confirmBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				validateAgreements();
			}
		});

		// 권한 동의 여부 기록 확인, 모두 동의 체크되도록 처리
		if(CommonUtils.isAgreePermission(context)){
			// Reaching here with the flag saved means permissions are missing, so the boxes are
			// pre-checked and the user only needs to press confirm again.
			usageAgreeCb.setChecked(true);
			locationAgreeCb.setChecked(true);
			privacyAgreeCb.setChecked(true);
			collectionAgreeCb.setChecked(true);
		}
	}

	/**
	 * 약관동의 확인
	 */
	private void validateAgreements(){
		// Stays null only when all four boxes are checked; otherwise the first unchecked box, in
		// the order usage, location, privacy, collection, supplies the single toast shown.
		String message = null;

		if(!usageAgreeCb.isChecked()){
			message = "서비스 이용약관에 동의하셔야 이용이 가능합니다.";
		} else if(!locationAgreeCb.isChecked()){
			message = "위치정보 이용약관에 동의하셔야 이용이 가능합니다.";
		} else if(!privacyAgreeCb.isChecked()){
			message = "개인정보 처리방침에 동의하셔야 이용이 가능합니다.";
		} else if(!collectionAgreeCb.isChecked()){
			message = "개인정보 수집이용에 동의하셔야 이용이 가능합니다.";
		}

		// 메세지 출력
		if(message != null){
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			return;
		}

		// 권한 체크
		if(!CommonUtils.hasRequiredPermissions(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Runtime permissions exist only from API 23; below that they are granted at install,
			// so the flow goes straight to account selection.
			requestRuntimePermissions();
		} else {
			requestAccountChooser();
		}
	}

	/**
	 * 런타임 권한 요청
	 */
	private void requestRuntimePermissions(){
		// The list follows the SDK level: READ_PHONE_NUMBERS is requested from API 30, and from
		// API 33 media access is split into images and video and notifications need a grant,
		// replacing READ_EXTERNAL_STORAGE.
		List<String> permissionList = new ArrayList<String>();
		permissionList.add(Manifest.permission.GET_ACCOUNTS);
		permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissionList.add(Manifest.permission.READ_PHONE_STATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
			permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
			permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
		} else {
			permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		// Request code 1 is the one onRequestPermissionsResult reacts to.
		ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
	}

	/**
	 * 약관확인 팝업
	 *
	 * @param type String
	 */
	@SuppressLint("InflateParams")
	private void showTerms(String type){
		// Inflated without a parent because it becomes the PopupWindow's content view, hence the
		// lint suppression.
		View content = getLayoutInflater().inflate(R.layout.popup_terms, null);

		ImageButton backButton = (ImageButton)content.findViewById(R.id.back_btn);
		TextView titleTv = (TextView) content.findViewById(R.id.title_tv);
		// Kept in a field so the dismiss listener can tear down the web view of the popup now
		// showing.
		webView = (WebView) content.findViewById(R.id.webView);

		if(type.equals("agreement")){				// 서비스 이용약관
			titleTv.setText("서비스 이용약관");
			webView.loadUrl("https://app.service.example//webview/information.php?type=agreement");
		} else if(type.equals("location")){			// 위치정보 이용약관
			titleTv.setText("위치정보 이용약관");
			webView.loadUrl("https://app.service.example//webview/information.php?type=location");
		} else if(type.equals("privacy")){			// 개인정보 처리방침
			titleTv.setText("개인정보 처리방침");
			webView.loadUrl("https://app.service.example//webview/information.php?type=privacy");
		} else if(type.equals("collection")){		// 개인정보 수집이용
			titleTv.setText("개인정보 수집이용");
			webView.loadUrl("https://app.service.example//webview/information.php?type=collection");
		}

		// 이벤트 바인딩
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				dismissPopup();
			}
		});

		// 팝업윈도우 초기화
		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));
		// Outside touches dismiss the popup, and the focusable flag passed above lets the back key
		// dismiss it too; either way the listener below runs.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            public void onDismiss(){
				// destroy releases the web view's resources, and nulling the field keeps the
				// destroyed instance from being touched again.
				if(webView != null){
					webView.setFocusable(true);
					webView.removeAllViews();
					webView.clearHistory();
					webView.destroy();
					webView = null;
				}
            }
        });
		// MATCH_PARENT size with CENTER gravity and zero offsets makes the popup cover the whole
		// screen.
		popupWindow.showAtLocation(content, Gravity.CENTER, 0, 0);
	}

	/**
	 * 기기계정선택 화면 표출
	 */
	private void requestAccountChooser() {
		// The picker is shown only on API 23+ and only until an account has been recorded;
		// filtering on the "com.google" type lists Google accounts only.
		if(!CommonUtils.isDeviceEmailChecked(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
			startActivityForResult(intent, accountRequestCode);
		} else {
			completeSetup();
		}
	}

	/**
	 * 퍼미션 정의 완료
	 */
	private void completeSetup(){
		// Saved before the permission check, so even if permissions are still missing, the next
		// launch pre-checks the boxes in bindViews.
		CommonUtils.setAgreePermission(context, true);

		// The flag was just set, so only the permission check can fail here, and then the user
		// stays on this screen.
		if(CommonUtils.isAgreePermission(context) && CommonUtils.hasRequiredPermissions(context)){
			startMainActivity();
		}
	}

	/**
	 * 메인화면 이동
	 */
	private void startMainActivity(){
		// 화면이동
		Intent intent = new Intent(context, MainActivity.class);

		// A referrer obtained from CommonUtils is forwarded to MainActivity as the "referrer"
		// extra when present.
		String referrer = CommonUtils.getReferrer(this);
		if(referrer != null){
			intent.putExtra("referrer", referrer);
		}

		startActivity(intent);
		// Finishing removes this screen from the back stack, so back from MainActivity does not
		// return here.
		finish();
	}

	/**
	 * 팝업 창 닫기
	 */
	private void dismissPopup(){
		// The isShowing check makes the back button a no-op when no popup is open.
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The outcome is re-checked through CommonUtils rather than grantResults, so a partial
		// grant passes only if CommonUtils considers the required set held.
		if(requestCode == 1){
			if(CommonUtils.hasRequiredPermissions(context) ){
				requestAccountChooser();
			} else {
				Toast.makeText(this, "서비스 이용을 위해 권한을 허용해주세요.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == accountRequestCode){
			// Without data the toast asks for an account and setup waits until confirm is pressed
			// again.
			if(data == null){
				Toast.makeText(context, "서비스에서 사용할 계정을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			// Saving the name and the checked flag makes requestAccountChooser skip the picker on
			// later passes.
			String selected = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
			CommonUtils.setDeviceEmail(context, selected);
			CommonUtils.setDeviceEmailChecked(context, true);

			completeSetup();
		}
	}
}
