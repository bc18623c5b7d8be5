/*
 * Lets the user compose a consult post made of text, a choco amount from a spinner, a
 * profile-photo flag and up to five images. On start it prefills from GetLastContentTask, whose
 * server photo paths go into photoPaths. Images picked from the gallery are downscaled, rotated to
 * match EXIF, saved as JPEG in the cache directory and tracked in attachedFiles.
 * refreshAttachments redraws the thumbnail strip from both collections and pads it with empty
 * slots that open the gallery. Submitting passes both collections to WriteConsultTask and, on
 * success, returns RESULT_OK with type "write"; a WebView shows a notice page with a JavaScript
 * bridge named "android".
 */
package kr.co.dratavik.app.consult;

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
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.consult.task.GetLastContentTask;
import app.consult.task.WriteConsultTask;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import callback.TaskCallback;

import web.AppWebChromeClient;
import web.AppWebViewClient;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;

public class ConsultWriteActivity extends Activity {
    private final Context context = this;
    private final UserAccount userAccount = UserAccount.getInstance();

    private TextView titleView;
    private EditText contentEditText;
    private LinearLayout attachContainer;
    private CheckBox showProfileCheckBox;
    private Spinner chocoSpinner;
    /**
     * Holds the choco values; loadWriteInfo uses it to turn a saved value back into a spinner
     * position.
     */
    protected ArrayAdapter<Integer> spinnerAdapter;
    private Button submitButton;
    private WebView webView;
    /**
     * Server-side photo paths carried over from the previous post. Each is shown through
     * AppConfig.consultImgUrl and removed by its path.
     */
    private final ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * Newly picked images keyed by the MD5 of their source URI. Insertion order sets thumbnail
     * order, and picking the same image again replaces the file under the same key.
     */
    private LinkedHashMap<String, File> attachedFiles;
    private ImageLoader imageLoader;
    /**
     * Options for decoding picked images: exact scaling, no memory or disk cache, and no EXIF
     * handling by the loader, since rotation is applied by hand afterwards.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Wires the views, builds the choco list, loads the web notice and prepares the image loader.
     * It ends with loadWriteInfo, whose callback writes into the spinner, the text field and the
     * thumbnail container, so all of those must already exist.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();

        attachedFiles = new LinkedHashMap<String, File>();

        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentEditText = (EditText) findViewById(R.id.content_et);
        attachContainer = (LinearLayout) findViewById(R.id.attach_photo_container_ll);
        showProfileCheckBox = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
        showProfileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box is reverted with a toast unless the account already has a profile
                // photo.
                if (!userAccount.profilePhotoYN.equals("Y")) {
                    showProfileCheckBox.setChecked(false);
                    Toast.makeText(context, "프로필 사진 등록 후에 체크해주세요", Toast.LENGTH_SHORT).show();
                }
            }
        });

        List<Integer> chocoList = new ArrayList<Integer>();

        for (int i = 1; i <= 100; i++) {
            // Keeps 1 to 9, then multiples of 5 below 30, then multiples of 10 up to 100: 1..9,
            // 10, 15, 20, 25, 30, 40 … 100, 21 values in all.
            if (i < 10 || (i < 30 ? i % 5 == 0 : i % 10 == 0)) {
                chocoList.add(i);
            }
        }

        spinnerAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, chocoList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chocoSpinner = (Spinner) findViewById(R.id.choco_sp);
        chocoSpinner.setAdapter(spinnerAdapter);

        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitConsult();
            }
        });

        webView = (WebView) findViewById(R.id.write_wv);
        webView.setWebChromeClient(new AppWebChromeClient(context, null));
        webView.setWebViewClient(new AppWebViewClient(context, null));

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setDomStorageEnabled(true);

        try {
            // The bridge object is exposed to page scripts as "android". Any failure while setting
            // it up or loading the page is swallowed, so the form still works without it.
            webView.addJavascriptInterface(new mWebInterfaceClient(context), "android");
            webView.loadUrl("https://service.example//webview/writeNotice.php?type=consult");
        } catch (Exception ignored) {
        }

        imageLoader = ImageLoader.getInstance();

        // Configures the shared loader only if it has no configuration yet.
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }

        displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .delayBeforeLoading(0)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .build();

        loadWriteInfo();
    }

    private void openGallery() {
        // Picks from the shared image store; request code 0 is the one onActivityResult handles.
        Intent photoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(photoIntent, "File Chooser");
        startActivityForResult(chooserIntent, 0);
    }

    /**
     * On confirm, removes the entry from the collection that matches the thumbnail's type and then
     * rebuilds the strip.
     */
    private void confirmDeleteAttachment(final String type, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("확인")
                .setMessage("첨부된 이미지를 삭제하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type.equals("photo")) {
                            photoPaths.remove(path);
                        } else if (type.equals("attach")) {
                            attachedFiles.remove(path);
                        }

                        refreshAttachments();
                    }
                })
                .setNegativeButton("취소", null)
                .create()
                .show();
    }

    // 첨부 사진 미리보기
    private ImageView createThumbnail(final String type, final String path) {
        // Each thumbnail is 60dp square with 4dp of right padding and starts with the camera icon,
        // which stays for empty slots.
        ImageView thumbNailImage = new ImageView(context);
        thumbNailImage.setLayoutParams(new ViewGroup.LayoutParams(CommonUtils.dpToPx(context, 60), CommonUtils.dpToPx(context, 60)));
        thumbNailImage.setPadding(0, 0, CommonUtils.dpToPx(context, 4), 0);
        thumbNailImage.setImageResource(R.drawable.btn_camera_small);

        if (type.equals("photo")) {
            // Server photos load the thumbnail variant from the consult image URL, while local
            // attachments load from their cached file.
            String imagePath = AppConfig.consultImgUrl + path + "&type=thumbNail";
            imageLoader.displayImage(imagePath, thumbNailImage);
        } else if (type.equals("attach")) {
            File file = attachedFiles.get(path);
            imageLoader.displayImage(Uri.fromFile(file).toString(), thumbNailImage);
        }


        // A real path makes a tap ask to delete, while an empty slot with a null path opens the
        // gallery instead.
        if (path != null && path.length() > 0) {
            thumbNailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteAttachment(type, path);
                }
            });
        } else {
            thumbNailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
        }


        return thumbNailImage;
    }

    /**
     * Prefills the form from the last saved post when it loads. refreshAttachments runs either
     * way, so the five slots always appear.
     */
    private void loadWriteInfo() {
        GetLastContentTask task = new GetLastContentTask(context, new TaskCallback<GetLastContentTask>() {
            @Override
            public void onComplete(GetLastContentTask result) {
                if (result.isLoaded()) {
                    String content = result.getContent();

                    // Moves the spinner to the saved choco value.
                    chocoSpinner.setSelection(spinnerAdapter.getPosition(result.getChoco()));

                    if (result.getPhotoYN().equals("Y")) {
                        // The photo field is split on "|" with empty pieces dropped, so
                        // "a.jpg|b.jpg|" yields two paths.
                        for (String photoURI : result.getPhoto().split("\\|")) {
                            if (photoURI.length() > 0) {
                                photoPaths.add(photoURI);
                            }
                        }
                    }

                    // Keeps whatever text is already in the field when the saved content is empty.
                    if (content.length() > 0) {
                        contentEditText.setText(content);
                    }
                }

                refreshAttachments();
            }
        });
        task.execute(null, null, null);
    }

    private void submitConsult() {
        // Content is trimmed, so input made only of whitespace is rejected as empty.
        String content = contentEditText.getText().toString().trim();
        // Spinner items are the Integers from chocoList, so the selected item unboxes directly.
        int choco = (Integer) chocoSpinner.getSelectedItem();
        boolean showProfilePhoto = showProfileCheckBox.isChecked();

        if (content.length() < 1) {
            CommonUtils.showToast(context, "내용을 입력해주세요");
            return;
        }

        // Sends the text, choco, profile flag, both photo collections and the account's
        // coordinates in one task.
        WriteConsultTask task = new WriteConsultTask(context, content, choco, showProfilePhoto, photoPaths, attachedFiles, userAccount.latitude, userAccount.longitude, new TaskCallback<WriteConsultTask>() {
            @Override
            public void onComplete(WriteConsultTask result) {
                // If the write fails, the screen stays open and keeps the input.
                if (!result.isDone()) return;
                Intent intent = new Intent();
                // The list screen reloads only when it sees RESULT_OK together with type "write".
                intent.putExtra("type", "write");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        task.execute(null, null, null);
    }

    // 업로드 썸네일 새로고침
    private void refreshAttachments() {
        // The strip is rebuilt from scratch on every change: server photos first, then local
        // attachments, then empty slots.
        attachContainer.removeAllViews();

        // Five slots in total. For example, 2 server photos and 1 attachment leave 2 empty slots;
        // with 5 or more images nothing is padded because the count reaches zero or below.
        int allowedFileCount = 5;

        for (int i = 0; i < photoPaths.size(); i++) {
            String photoPath = photoPaths.get(i);
            attachContainer.addView(createThumbnail("photo", photoPath));
            allowedFileCount--;
        }

        Set<String> attachedFileNames = attachedFiles.keySet();

        for (String fileName : attachedFileNames) {
            attachContainer.addView(createThumbnail("attach", fileName));
            allowedFileCount--;
        }

        for (int i = 0; i < allowedFileCount; i++) {
            attachContainer.addView(createThumbnail("empty", null));
        }

        if (attachContainer.getVisibility() == View.GONE) {
            attachContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a successful gallery pick, request 0, is handled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                String imageUrl = data.getDataString();

                // The picked image is decoded to fit within 1200x1200 before it is saved.
                final ImageSize targetSize = new ImageSize(1200, 1200);

                imageLoader.loadImage(imageUrl, targetSize, displayOptions, new SimpleImageLoadingListener() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);

                        // A progress dialog that cannot be cancelled blocks input while decoding;
                        // the failed, complete and cancelled callbacks each dismiss it.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("Loading..");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUrl, view, loadedImage);
                        progressDialog.dismiss();

                        // The cache file name is the MD5 of the source URI, so picking one image
                        // twice overwrites a single file and a single map entry.
                        Md5FileNameGenerator md5 = new Md5FileNameGenerator();
                        String fileKey = md5.generate(imageUrl);

                        try {
                            File tempFile = new File(context.getCacheDir(), fileKey);

                            // Any older file with the same name is replaced.
                            if (tempFile.exists()) tempFile.delete();

                            tempFile.createNewFile();

                            // The EXIF orientation is read from the real file behind the content
                            // URI. The decoded bitmap is rotated to match and written as JPEG at
                            // quality 90.
                            String filePath = FilePathUtils.getPath(context, Uri.parse(imageUrl));
                            int exifOrientation = ImageUtils.getExifOrientation(new File(filePath));
                            Bitmap bitmap = ImageUtils.rotateBitmap(loadedImage, exifOrientation);

                            FileOutputStream out = new FileOutputStream(tempFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            // The file is registered only after it has been fully written.
                            attachedFiles.put(fileKey, tempFile);

                            refreshAttachments();
                        } catch (Exception e) {
                            // On any error the key is dropped, so the failed image is not listed.
                            attachedFiles.remove(fileKey);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);
        // The layout must exist before initViews, which looks up every view by id.
        setContentView(R.layout.activity_consult_write);

        initViews();
    }

    /**
     * Bridge methods called by the notice page's script through the "android" object.
     */
    class mWebInterfaceClient {
        private final Context context;

        public mWebInterfaceClient(Context c) {
            context = c;
        }

        /**
         * Scans every installed package for an exact package-name match.
         */
        @JavascriptInterface
        public boolean appCheck(String packagename) {
            final PackageManager packageManager = getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            boolean isInstalled = false;
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);

                if (packageInfo.packageName.equals(packagename)) {
                    isInstalled = true;
                    break;
                }
            }

            return isInstalled;
        }

        /**
         * Returns "latitude|longitude" from the shared account.
         */
        @JavascriptInterface
        public String getLocation() {
            return UserAccount.getInstance().latitude + "|" + UserAccount.getInstance().longitude;
        }

        /**
         * Returns whole kilometres from the account location to the target, rounded down, so 2,750
         * m gives "2". It returns an empty string unless both account coordinates are positive,
         * and the target strings must parse as doubles.
         */
        @JavascriptInterface
        public String distance(String targetLatitude, String targetLongitude) {
            UserAccount userAccount = UserAccount.getInstance();

            if (userAccount.latitude > 0 && UserAccount.getInstance().longitude > 0) {
                Location userLocation = new Location("network");
                Location targetLocation = new Location("network");

                userLocation.setLatitude(userAccount.latitude);
                userLocation.setLongitude(userAccount.longitude);

                targetLocation.setLatitude(Double.parseDouble(targetLatitude));
                targetLocation.setLongitude(Double.parseDouble(targetLongitude));

                int toUserDistance = (int) (Math.floor(userLocation.distanceTo(targetLocation) / 1000));

                return Integer.toString(toUserDistance);
            } else {
                return "";
            }
        }

        /**
         * Launches the package's entry activity if it has one; otherwise it does nothing.
         */
        @JavascriptInterface
        public void appRun(final String packagename) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename);
            if (intent != null) startActivity(intent);
        }

        /**
         * Opens an installed app, or else the store details page for that package.
         */
        @JavascriptInterface
        public void application(String packagename) {
            if (appCheck(packagename)) {
                appRun(packagename);
            } else {
                Uri uri = Uri.parse("market://details?id=" + packagename);
                Intent go_search = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(go_search);
            }
        }

        /**
         * Shows the page's message as a short toast.
         */
        @JavascriptInterface
        public void toast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Finishes the activity that hosts the WebView.
         */
        @JavascriptInterface
        public void close() {
            ((Activity) context).finish();
        }
    }

}
