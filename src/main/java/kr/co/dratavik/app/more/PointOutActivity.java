/*
 * Screen for requesting a payout of the user's choco balance to a bank account. initViews wires
 * the views, the choco and bank spinners, a notice WebView with a JavaScript bridge, and a shared
 * image loader. The attach button starts the image picker, whose result flows through
 * onActivityResult into loadPickedImage. That method writes a rotated JPEG to the cache dir and
 * sets imageAttached. The confirm button runs submitPointOut, which validates the form, checks the
 * balance and posts an encrypted payload with the image in the background. Both the post result
 * and onResume call refreshBalance, which reloads the shown balance.
 */
package kr.co.dratavik.app.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import config.AppConfig;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import callback.TaskCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import network.HttpRequest;
import network.PayloadCipher;
import app.payment.PointFetchTask;
import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;
import web.AppWebChromeClient;
import web.AppWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class PointOutActivity extends Activity {

	/**
	 * Assigned to this in initViews, so every method that uses it depends on initViews having run
	 * in onCreate.
	 */
	private Context context;
	

	private TextView titleView;
	private TextView chocoView;
	private Spinner chocoSpinner;
	private TextView givePriceView;
	private Spinner bankSpinner;
	private EditText accountEdit;
	private EditText usernameEdit;
	private EditText jumincodeEdit;
	private EditText idCardAttachEdit;
	private Button idCardAttachButton;
	private Button confirmButton;
	private WebView infoWebView;
	
	/**
	 * Shared singleton holding chocoCount and the stored latitude and longitude; refreshBalance
	 * reads chocoCount again after its fetch succeeds.
	 */
	private final UserAccount userAccount = UserAccount.getInstance();
	/**
	 * Checked by submitPointOut before posting; set to true only after the picked image has been
	 * written to imageFile.
	 */
	private boolean imageAttached = false;
	private File imageFile = null;
	/**
	 * Last path segment of the picked image, reused both as the cache file name and in the upload
	 * part name.
	 */
	private String imageName = "";
	private ArrayAdapter<CharSequence> chocoAdapter;
	private ArrayAdapter<CharSequence> bankAdapter;
	
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	
	/**
	 * Runs PointFetchTask asynchronously; only a successful fetch rewrites chocoView from
	 * userAccount.chocoCount, and a failure leaves the old text in place.
	 */
	private void refreshBalance() {
	    new PointFetchTask(context, new TaskCallback<PointFetchTask>() {
	      @Override
	      public void onComplete(PointFetchTask fetchTask) {
	        if (fetchTask.isSucceeded()) {
	        	
	        	chocoView.setText(userAccount.chocoCount + "초코");
	        }
	      }
	    }).execute(null, null, null);
	}
	
	
	/**
	 * Expects the picker's result intent; the name is the text after the last slash, so a path
	 * ending in "/DCIM/a.jpg" gives "a.jpg".
	 */
	private void loadPickedImage (Intent dataIntent) {
		String uriString = dataIntent.getDataString();
		
		String path=FilePathUtils.getPath(context, dataIntent.getData());
		String[] path_arr=path.split("/");
		imageName = path_arr[path_arr.length-1];

		// The image is decoded to fit 1200 by 1200, using the EXACTLY scale type set in
		// displayOptions.
		ImageSize imageSize = new ImageSize(1200, 1200);
	 
		imageLoader.loadImage(uriString, imageSize, displayOptions, new SimpleImageLoadingListener() {

			// Created in onLoadingStarted and dismissed by the failed, complete and cancelled
			// callbacks, so those callbacks rely on started having fired first.
			ProgressDialog progressDialog;
			
			@Override
			public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				
				progressDialog.dismiss();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				
				progressDialog.dismiss();
				
				try {
					// Any earlier file with the same name is deleted and recreated, so picking the
					// same image again overwrites it.
					imageFile = new File (context.getCacheDir(), imageName);
					if (imageFile.exists()) {
						imageFile.delete();
					}
					imageFile.createNewFile();
					
					// displayOptions turns off considerExifParams, so the rotation is read here
					// from the original file's EXIF data and applied by hand.
					Bitmap rotatedBitmap = ImageUtils.rotateBitmap(loadedImage, ImageUtils.getExifOrientation(new File(FilePathUtils.getPath(context, Uri.parse(imageUri)))));			

					FileOutputStream out = new FileOutputStream(imageFile);
					// Rotated bitmap is saved as JPEG at quality 90; this file is what the upload
					// streams.
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					
					idCardAttachEdit.setText("첨부됨: " + imageName);
					
					// Reached only after the file is written; if an exception occurs it is printed
					// and the flag keeps its previous value.
					imageAttached = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			  
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);

				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				
				progressDialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Keeps only digits and dots from the selected label, so a label such as "500초코" gives "500"
	 * and a price of 500 × 10 = 5000. A label with no digits gives an empty string and the prompt
	 * text instead.
	 */
	private void updatePriceText () {
		String outChoco_str = chocoAdapter.getItem(chocoSpinner.getSelectedItemPosition()).toString().replaceAll("[^\\d.]", "");

		if (outChoco_str.isEmpty()) {
			givePriceView.setText("출금초코를 선택해주세요.");
		}
		else {
			int givePrice = Integer.parseInt(outChoco_str) * 10;
			
			givePriceView.setText(CommonUtils.formatNumber(givePrice) + "원");
		}
	}

	
	/**
	 * Must run after setContentView, since every findViewById here looks up the activity_point_out
	 * layout.
	 */
	private void initViews () {
		
		context = this;
		
		titleView = (TextView) findViewById (R.id.title_tv);
		chocoView = (TextView) findViewById (R.id.choco_tv);
		chocoSpinner = (Spinner) findViewById (R.id.out_choco_sp);
		givePriceView = (TextView) findViewById (R.id.give_price_tv);
		bankSpinner = (Spinner) findViewById (R.id.bank_sp);
		accountEdit = (EditText) findViewById (R.id.account_et);
		usernameEdit = (EditText) findViewById (R.id.username_et);
		jumincodeEdit = (EditText) findViewById (R.id.jumincode_et);
		idCardAttachEdit = (EditText) findViewById (R.id.id_card_attach_et);
		idCardAttachButton = (Button) findViewById (R.id.id_card_attach_btn);
		confirmButton = (Button) findViewById (R.id.confirm_btn);
		infoWebView = (WebView) findViewById (R.id.info_wv);
		
		
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Initial balance straight from the singleton; onResume's refreshBalance replaces it once
		// the fetch returns.
		chocoView.setText(UserAccount.getInstance().chocoCount + " 초코");
		
		// Entries come from R.array.out_choco; submitPointOut treats position 0 as nothing chosen,
		// and the same holds for the bank array.
		chocoAdapter = ArrayAdapter.createFromResource(context, R.array.out_choco, android.R.layout.simple_spinner_item);
		chocoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chocoSpinner.setAdapter(chocoAdapter);
		
		chocoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				
				updatePriceText();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		bankAdapter = ArrayAdapter.createFromResource(context, R.array.bank, android.R.layout.simple_spinner_item);
		bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bankSpinner.setAdapter(bankAdapter);
		
		idCardAttachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				pickImage();
			}
		});
		
		infoWebView.setWebChromeClient(new AppWebChromeClient(context, null));
		infoWebView.setWebViewClient(new AppWebViewClient(context, null));
		
		// Page scripts reach the methods of mWebInterfaceClient through the object name "android".
		infoWebView.addJavascriptInterface(new mWebInterfaceClient(context), "android");
		infoWebView.loadUrl ("https://app.service.example//webview/pointOutNotice.php?version=21");
		
		
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				submitPointOut ();
			}
		});

		// The loader is a process-wide singleton, so it is initialized only if no earlier screen
		// has done so.
		imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited() == false) {
			CommonUtils.initImageLoader(context);
		}
		
		// No memory cache, disk cache on, exact scaling, EXIF ignored; rotation is handled in
		// loadPickedImage instead.
		displayOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(false)
			.delayBeforeLoading(0)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.build();
	}

	

	
	/**
	 * Request code 0 here must match the check in onActivityResult.
	 */
	public void pickImage() {
		Intent intent = new Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent chooser = Intent.createChooser(intent, "File Chooser");
	    
	    startActivityForResult (chooser, 0);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent dataIntent) {
	    // A cancelled pick or any other request code is ignored, leaving any earlier attachment in
	    // place.
	    if (resultCode == RESULT_OK) { 
	        if (requestCode == 0) {
	        	loadPickedImage(dataIntent);
	        }
	    }
	}
	
	
	/**
	 * Checks run in a fixed order, and the first failure shows a toast and returns. That order is
	 * amount, bank, account, holder name, jumincode present and exactly 13 characters, image
	 * attached, then balance.
	 */
	private void submitPointOut () {
		final String bank = bankSpinner.getSelectedItem().toString();
		final String account = accountEdit.getText().toString().trim();
		final String username = usernameEdit.getText().toString().trim();
		final String jumincode = jumincodeEdit.getText().toString().trim();
		
		if (chocoSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(context, "출금하실 금액을 선택해주세요.", Toast.LENGTH_SHORT).show();
			
			return;
		}
		else if (bankSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(context, "출금 받으실 은행을 선택해주세요.", Toast.LENGTH_SHORT).show();
			
			return;
		}
		else if (account.length() == 0) {
			Toast.makeText(context, "계좌번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
			
			accountEdit.requestFocus();
			return;
		}
		else if (username.length() == 0) {
			Toast.makeText(context, "예금주 이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
			
			usernameEdit.requestFocus();
			return;
		}
		else if (jumincode.length() == 0) {
			Toast.makeText(context, "주민등록번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
			
			jumincodeEdit.requestFocus();
			return;
		}
		else if (jumincode.length() != 13) {
			Toast.makeText(context, "주민등록번호를 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
			
			jumincodeEdit.requestFocus();
			return;
		}
		else if (imageAttached == false) {
			Toast.makeText(context, "신분증 사본을 첨부해주세요.", Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		
		String outChoco_str = chocoAdapter.getItem(chocoSpinner.getSelectedItemPosition()).toString().replaceAll("[^\\d.]", "");
		// Same digit extraction as updatePriceText; position 0 was rejected above, so a parsable
		// amount label is expected here.
		final int outChoco = Integer.parseInt(outChoco_str);

		// Uses the locally held balance, e.g. 300 held and 500 chosen is refused before any
		// request is sent.
		if (UserAccount.getInstance().chocoCount < outChoco) {
			Toast.makeText(context, "초코가 부족하여 출금 신청을 할 수 없습니다.\n현재 " + UserAccount.getInstance().chocoCount + "초코 보유 중 입니다.", Toast.LENGTH_SHORT).show();
			
			return;
		}
		

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String response = "";
				
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("action", "pointOut");
					jsonObject.put("actionType", "request");
					// Bank and holder name are URL-encoded as UTF-8 before going into the JSON,
					// while account and jumincode go in as typed.
					jsonObject.put("bank", URLEncoder.encode(bank, "UTF-8"));
					jsonObject.put("account", account);
					jsonObject.put("username", URLEncoder.encode(username, "UTF-8"));
					jsonObject.put("jumincode", jumincode);
					jsonObject.put("outChoco", outChoco);
					
					// The whole JSON string is encrypted with a PayloadCipher keyed by
					// AppConfig.token, then encoded, and sent as the single parameter "v".
					String payload = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(jsonObject.toString()));
					
					HttpRequest request = new HttpRequest(context);
					request.setUrl("https://app.service.example/");
					request.setCookieDomain(".service.example");
					
					request.setSecure(true);
					request.addParam("v", payload);
					
					if (imageAttached) {
						FileInputStream imageStream = new FileInputStream(imageFile);
						
						// The multipart name joins "img," and the cached file name, and the stream
						// is read from the JPEG written in loadPickedImage.
						request.addFile("img," + imageName, imageStream);
					}
					
					request.execute();
					
					response = request.getResponse();
				} 
				catch (Exception e) {
					// an empty response is reported as an error in onPostExecute
				}
				
				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);

				try {
					JSONObject jsonObject = new JSONObject(response);

					String result = jsonObject.getString("result");

					if (result.equals("success")) {
						Toast toast;
		
						if (jsonObject.has("msg")) {
							 toast = Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
						}
						else {
							 toast = Toast.makeText(context, "출금 신청이 완료되었습니다.", Toast.LENGTH_SHORT);
						}
						
						toast.show();
						
						finish();
					}
					else {
						Toast toast;
		
						if (jsonObject.has("errorMsg")) {
							 toast = Toast.makeText(context, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT);
						}
						else {
							 toast = Toast.makeText(context, "출금 신청 중 오류가 발생하였습니다. (2)", Toast.LENGTH_SHORT);
						}
						
						toast.show();
					}
				} 
				catch (Exception e) { 
					e.printStackTrace();
					Toast.makeText(context, "출금 신청 중 오류가 발생하였습니다. (1)", Toast.LENGTH_SHORT).show();
				}
				
				
				// Runs after every outcome, so the shown balance follows the server even when the
				// request failed.
				refreshBalance();
			}
		}.execute (null, null, null);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
		CommonUtils.emptyActivityHook (this);
		
        setContentView (R.layout.activity_point_out);
        
        initViews ();
	}

	/**
	 * Inner class, so it can call the activity's getPackageManager and startActivity directly, and
	 * it reads userAccount from the enclosing activity.
	 */
	class mWebInterfaceClient {
		private final Context context;
		
		public mWebInterfaceClient (Context newContext) {
			context = newContext;
		}
		
		@JavascriptInterface 
		public boolean appCheck (String packageName) {
			boolean retval = false;
			
			List<PackageInfo> packageList = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
			for (int i=0; i<packageList.size(); i++) {
				PackageInfo packageInfo = packageList.get(i);
				
				if (packageInfo.packageName.equals(packageName)) {
					retval = true;
					break;
				}
			}
			
			return retval;
		}
		
		@JavascriptInterface 
		public void appRun (String packageName) {
			// A null launch intent, for a package with no launcher entry, is skipped silently.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			
			if (intent != null) startActivity(intent);
		}
		
		@JavascriptInterface 
		public void application (String packageName) {
			if (appCheck (packageName)) {
				appRun (packageName);
			}
			else {
				Uri uri = Uri.parse("market://details?id=" + packageName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
				context.startActivity(intent);
			}
		}

		@JavascriptInterface 
		public void close () {
			((Activity)context).finish();
		}

	    @JavascriptInterface 
		public String distance (String latitude, String longitude) {
			String retval = "";

			if (userAccount.latitude > 0 && userAccount.longitude > 0) {
				Location myLocation = new Location("network");
				Location fromLocation = new Location("network");
				
				myLocation.setLatitude(userAccount.latitude);
				myLocation.setLongitude(userAccount.longitude);
				
				fromLocation.setLatitude(Double.parseDouble (latitude));
				fromLocation.setLongitude(Double.parseDouble (longitude));
			
				double value = myLocation.distanceTo(fromLocation) / 1000.0F;

				value = Math.floor (value);
				
				retval = Integer.toString ((int) value);
			}
			
			return retval;
		}
		

	    
		@JavascriptInterface 
		public String getLocation () {
			return userAccount.latitude + "|" + userAccount.longitude;
		}
		
		@JavascriptInterface 
		public void toast (String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		
		if (infoWebView != null) {
			infoWebView.setFocusable(true);
			infoWebView.removeAllViews();
			infoWebView.clearHistory();
			infoWebView.destroy();
			infoWebView = null;  
		}   
	}
	

	@Override
	protected void onResume () {
		super.onResume();
		

		refreshBalance();
	}
}
