/*
 * Runs the screen for writing a talk post, which combines typed text, an optional color, a
 * profile-photo flag, server photos from a saved draft and gallery images picked on this device.
 * On creation, initViews binds the views and starts two background tasks: one reports whether a
 * paid color is active, and the other restores the last draft and draws the first thumbnails.
 * Picked images go through loadPickedImage, which rotates them, writes them as JPEGs to the cache
 * directory and records them in attachedFiles. Every add or remove rebuilds the thumbnail strip
 * from photoPaths and attachedFiles. submitPost sends both collections to WriteTalkTask. An
 * embedded WebView shows a notice page and can call back through the "android" JavaScript bridge.
 */
package kr.co.dratavik.app.talk;

import config.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.talk.data.ColorItem;

import app.talk.ui.ColorAdapter;

import app.talk.task.ColorStatusTask;
import app.talk.task.LastContentTask;
import app.talk.task.WriteTalkTask;

import callback.TaskCallback;

import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;

import web.AppWebChromeClient;
import web.AppWebViewClient;

import text.StringUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class TalkWriteActivity extends Activity {
	
	/**
	 * Bridge whose annotated methods the WebView page can call as window.android.*; these calls
	 * can arrive on a thread other than the UI thread, and the held context is the activity
	 * itself.
	 */
	class mWebInterfaceClient {
		private final Context context;
		
		public mWebInterfaceClient(Context ctx) {
			context = ctx;
		}

		@JavascriptInterface
		public void close() {
			((Activity) context).finish();
		}
		
		@JavascriptInterface
		public void application(String PackageName) {
			// If the package is installed its launch intent is started; otherwise the store's
			// details page for that package id is opened through an ACTION_VIEW intent.
			if(appCheck(PackageName))
				appRun(PackageName);
			else
			{
				Uri uri = Uri.parse("market://details?id="+PackageName);
				
				Intent market = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(market);
			}
		}
		
		@JavascriptInterface
		public boolean appCheck(String PackageName) {
			PackageManager pm = getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			boolean isExist = false;
			// Scans the full installed-package list linearly and stops at the first exact
			// package-name match.
			for(int i=0; i<packs.size(); i++){
				if ((packs.get(i)).packageName.equals(PackageName)) {
					isExist = true;
		            break;
		        }
			}
			return isExist;
		}
		
		@JavascriptInterface
		public void appRun(String PackageName) {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(PackageName);
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void toast(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public String getLocation() {
			User account = UserAccount.getInstance();
			// Returns the stored coordinates joined by a pipe, for example "37.5|127.0", which the
			// page is expected to split itself.
			return account.latitude + "|" + account.longitude;
		}
		
		@JavascriptInterface
		public String distance(String latitude, String longitude) {
			User account = UserAccount.getInstance();
			
			// A stored latitude or longitude of zero or below counts as no known position, and the
			// page gets an empty string instead of a number.
			if(account.latitude > 0 && account.longitude > 0) {
				Location start = new Location("network");
				Location end = new Location("network");
				 
				start.setLatitude(account.latitude);
				start.setLongitude(account.longitude); 
				end.setLatitude(Double.parseDouble(latitude));
				end.setLongitude(Double.parseDouble(longitude));
				 
				float distance = start.distanceTo(end);
				// distanceTo gives metres, so the value is converted to kilometres and truncated.
				// For example, 2500 m becomes 2.5 and is returned as "2", and 900 m is returned as
				// "0".
				distance = distance / 1000.0F;

				return Integer.toString((int)Math.floor(distance));
			} else {
				return "";
			}
		}
	}
	
	private TextView titleView;
	private EditText contentEdit;
	private LinearLayout attachContainer;
	private CheckBox showProfileCheck;
	private LinearLayout talkColorLayout;
	private Spinner talkColorSpinner;
	private TextView talkColorText;
	private Button submitButton;
	
	private WebView webView;
	
	private ColorAdapter colorAdapter;
	
	/**
	 * Maps cache file names (the MD5 of the picked image URI) to the JPEGs written for them;
	 * LinkedHashMap keeps pick order, so thumbnails appear in the order images were chosen.
	 */
	private LinkedHashMap<String, File> attachedFiles;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	private final Context context = this;
	private final UserAccount userAccount = UserAccount.getInstance();
	/**
	 * Server-side photo names restored from the draft; they are sent back unchanged on submit and
	 * shown through the talk image URL.
	 */
	private final ArrayList<String> photoPaths = new ArrayList<String>();
	
	private void loadPickedImage(Intent data) {
		final String src = data.getDataString();
		
		// Decodes to a 1200x1200 target; with EXACTLY scaling and considerExifParams(false) set in
		// initViews, rotation is left to ImageUtils below.
		ImageSize thumbnailSize = new ImageSize(1200, 1200);
		imageLoader.loadImage(src, thumbnailSize, imageOptions, new SimpleImageLoadingListener() {
			ProgressDialog progressDialog;
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			};

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				progressDialog.dismiss();
			};

			@Override
			public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				progressDialog.dismiss();
				
				// The file name derives only from the URI, so picking the same image twice
				// overwrites one file and one map key instead of adding a second thumbnail.
				String filename = new Md5FileNameGenerator().generate(imageUri);
				
				try {
					File file = new File(context.getCacheDir(), filename);

					if(file.exists())
						file.delete();
					file.createNewFile();
					
					// Orientation is read from the EXIF data of the original file, found by
					// resolving the content URI to a filesystem path.
					Bitmap orientationFixed = ImageUtils.rotateBitmap(loadedImage, 
							ImageUtils.getExifOrientation(
									new File(FilePathUtils.getPath(context, Uri.parse(imageUri)))));
					
					FileOutputStream out = new FileOutputStream(file);
					orientationFixed.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					attachedFiles.put(filename, file);
					
					refreshAttachments();
				} catch (Exception e) {
					// Any failure while resolving, rotating or writing drops the entry, so no
					// thumbnail points at a half-written file.
					attachedFiles.remove(filename);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);

				progressDialog.dismiss();
			}
		});
	}
	
	// Call image select activity and set thumbnail after choose
	private void pickImage() {
		Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_PICK, uri);

		Intent chooser = Intent.createChooser(intent, "File Chooser");
		// Request code 0 is what onActivityResult checks to recognise this picker's result.
		startActivityForResult(chooser, 0);
	}
	
	// Create thumbnail view with attached image URI
	private ImageView createThumbnail(final String type, final String value) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(CommonUtils.dpToPx(context, 60), CommonUtils.dpToPx(context, 60)));
		imageView.setPadding(0, 0, CommonUtils.dpToPx(context, 4), 0);
		imageView.setImageResource(R.drawable.btn_camera_small);
		
		// "photo" loads a server thumbnail, "attach" loads the local cached JPEG, and any other
		// type keeps the camera placeholder.
		if(type.equals("photo")) {
			String url = AppConfig.talkImgUrl + value + "&type=thumbNail";
			imageLoader.displayImage(url , imageView);
		} else if(type.equals("attach")) {
			File file = attachedFiles.get(value);
			String url = Uri.fromFile(file).toString();
			imageLoader.displayImage(url, imageView);
		}
		
		// A thumbnail with a value offers removal when tapped; the valueless placeholder opens the
		// gallery picker instead.
		if(value != null && value.length() > 0) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveAttachment(type, value);
				}
			});
		} else {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickImage();
				}
			});
		}
		
		return imageView;
	}
	
	private void loadColorPermission() {
		TaskCallback<ColorStatusTask> callback = new TaskCallback<ColorStatusTask>() {
			@Override
			public void onComplete(ColorStatusTask task) {
				// The color section is forced visible only when the task succeeds, a color is held
				// and an end date is present; otherwise its visibility stays as initViews set it,
				// and the text shows the chocolate cost instead.
				if(task.isSuccess() && task.hasColor() && 
						!StringUtils.isEmpty(task.getEndDate())) {
					
					talkColorLayout.setVisibility(View.VISIBLE);
					
					talkColorText.setText("사용기간: " + CommonUtils.getTimeUntil(CommonUtils.parseDate(task.getEndDate())) + " 남음");
					
				} else {
					talkColorText.setText("색 지정시 1개월 사용권 " + AppConfig.talkColorChoco + "초코 차감");
				}
			}
		};
		
		new ColorStatusTask(context, callback).execute(null, null, null);
	}
	
	private void loadPostDraft() {
		TaskCallback<LastContentTask> callback = new TaskCallback<LastContentTask>() {
			@Override
			public void onComplete(LastContentTask task) {
				
				if(task.isSuccess()) {
					String content = task.getContent();
					String color = task.getColor();
					
					if(task.getPhotoYN().equals("Y")) {
						// The draft stores photo names joined by pipes; empty pieces are skipped,
						// so "a.jpg||b.jpg" yields two entries.
						String[] photos = task.getPhoto().split("\\|");
						
						for(int i = 0; i < photos.length; i++) {
							if(photos[i].length() > 0) {
								photoPaths.add(photos[i]);
							}
						}
					}
					
					if(content.length() > 0) {
						contentEdit.setText(content);
					}
					
					if(!StringUtils.isEmpty(color)) {
						int colorIndex = colorAdapter.getColors().indexOf(color);
						
						// A match at position 0, or no match (-1), leaves the spinner on its
						// default selection.
						if(colorIndex > 0) {
							talkColorSpinner.setSelection(colorIndex);
						}
					}
				}
				
				// Runs even when the draft load fails, so the strip always gets at least the empty
				// placeholder.
				refreshAttachments();
			}
		};
		
		new LastContentTask(context, callback).execute(null, null, null);
	}
	
	// Add or remove view cause of change attached photo 
	private void refreshAttachments() {
		attachContainer.removeAllViews();
		
		// Exactly one placeholder slot is reserved; each photo or attachment uses it up. With no
		// items one "add" tile appears, and with two items the count reaches -1 and no tile is
		// added.
		int emptyCount = 1;
		
		for(int i = 0; i < photoPaths.size(); i++) {
			ImageView thumbnail = createThumbnail("photo", photoPaths.get(i));
			attachContainer.addView(thumbnail);
			emptyCount--;
		}
		
		for(String imagePath : attachedFiles.keySet()) {
			ImageView thumbnail = createThumbnail("attach", imagePath);
			attachContainer.addView(thumbnail);
			emptyCount--;
		}
		
		for(int i = 0; i < emptyCount; i++) {
			ImageView thumbnail = createThumbnail("empty", null);
			attachContainer.addView(thumbnail);
		}
		
		if(attachContainer.getVisibility() == View.GONE) {
			attachContainer.setVisibility(View.VISIBLE);
		}
	}
	
	// Confirm dialog when selected thumbnail
	private void confirmRemoveAttachment(final String type, final String value) {
		String message = "첨부된 이미지를 삭제하시겠습니까?";
		
		new AlertDialog.Builder(context)
				.setTitle("확인")
				.setMessage(message)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(type.equals("photo")) {
							// photoPaths is a list of strings, so this removes the first entry
							// equal to the tapped name.
							photoPaths.remove(value);
						} else if(type.equals("attach")) {
							attachedFiles.remove(value);
						}
						refreshAttachments();
					}
				})
				.setNegativeButton("취소", null)
				.create()
				.show();
	}

	// Load the image picked from the gallery chooser
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 0) {
			loadPickedImage(data);
		}
	}
	
	// Submit write post
	private void submitPost() {
		String content = contentEdit.getText().toString().trim();
		
		// Content is trimmed first, so whitespace-only input counts as empty and nothing is sent.
		if(content.length() < 1) {
			CommonUtils.showToast(context, "내용을 입력해주세요");
			return;
		}
		
		String color = null;
		Object colorObj = talkColorSpinner.getSelectedItem();
		
		// The color stays null unless the spinner holds a ColorItem, which WriteTalkTask receives
		// as "no color".
		if(colorObj instanceof ColorItem) {
			color = ((ColorItem) colorObj).colorCode;
		}
		
		boolean showProfile = showProfileCheck.isChecked();
		
		TaskCallback<WriteTalkTask> callback = new TaskCallback<WriteTalkTask>() {

			@Override
			public void onComplete(WriteTalkTask task) {
				// If the write fails, the screen stays open and keeps the input.
				if(!task.isSuccess()) return;
				Intent intent = new Intent();
				intent.putExtra("type", "write");
				
				// The caller gets RESULT_OK with type "write" only after a successful write.
				setResult(RESULT_OK, intent);
				finish();
			}
			
		};
		
		new WriteTalkTask(context, content, color, showProfile, photoPaths, attachedFiles, 
				userAccount.latitude, userAccount.longitude, callback).execute(null, null, null);

	}

    @SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		// Clears the shared loader's memory cache each time this screen is built.
		ImageLoader.getInstance().clearMemoryCache();
		
		// Created before loadPostDraft runs, because its callback calls refreshAttachments, which
		// iterates this map.
		attachedFiles = new LinkedHashMap<String, File>();

		titleView = (TextView) findViewById(R.id.title_tv);
		contentEdit = (EditText) findViewById(R.id.content_et);
		attachContainer = (LinearLayout) findViewById(R.id.attach_photo_container_ll);
		showProfileCheck = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
		talkColorLayout = (LinearLayout) findViewById(R.id.talk_color_ll);
		talkColorSpinner = (Spinner) findViewById(R.id.talk_color_sp);
		talkColorText = (TextView) findViewById(R.id.talk_color_tv);
		submitButton = (Button) findViewById(R.id.submit_btn);
		webView = (WebView) findViewById(R.id.write_wv);

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		showProfileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Checking is reverted with a message unless the account already has a profile
				// photo marked "Y".
				if(!userAccount.profilePhotoYN.equals("Y")) {
					showProfileCheck.setChecked(false);
					Toast.makeText(context, "프로필 사진 등록 후에 체크해주세요", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		if(AppConfig.isShowTalkColor) {
			talkColorLayout.setVisibility(View.VISIBLE);
		} else {
			talkColorLayout.setVisibility(View.GONE);
		}
		
		colorAdapter = new ColorAdapter(context, null);
		// Applies the account's color setting to the adapter's color list before the spinner is
		// bound.
		colorAdapter.getColors().applyColorSetting(UserAccount.getInstance().colorSetting);
		talkColorSpinner.setAdapter(colorAdapter);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPost();
			}
		});


		webView.setWebChromeClient(new AppWebChromeClient(context, null));
		webView.setWebViewClient(new AppWebViewClient(context, null));

		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setDomStorageEnabled(true);

		try {
			// Registers the bridge under the name "android" before the page loads so its scripts
			// can find it; any exception here leaves the WebView without content.
			webView.addJavascriptInterface(new mWebInterfaceClient(context), "android");
			webView.loadUrl("https://app.sampletalk.example//webview/writeNotice.php?type=talk&app=sampletalk&version=21");
		} catch(Exception e) { }
		
		imageLoader = ImageLoader.getInstance();
		// The loader must be initialised before any thumbnail or picked image is loaded, which is
		// why this comes before the tasks below.
		if(!imageLoader.isInited()) {
			CommonUtils.initImageLoader(context);
		}
		
		imageOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(false)
			.delayBeforeLoading(0)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.build();

		// Both tasks finish asynchronously and only touch views bound above, so they must start
		// after those views are assigned.
		loadColorPermission();
		loadPostDraft();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.emptyActivityHook(this);
		// The layout must be set before initViews, whose findViewById calls would otherwise return
		// null.
		setContentView(R.layout.activity_talk_write);

		initViews();
	}
	
}
