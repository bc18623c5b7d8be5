/*
 * Runs the screen for writing a market post: the user picks one category button, types text, may
 * attach one photo, and submits through MarketWriteTask. onCreate reads a category from the
 * launching intent before initViews, so the matching button is highlighted and
 * MarketLastContentTask prefills the text box for that category. A picked image comes back through
 * onActivityResult. It is loaded at a bounded size, rotated, re-encoded as JPEG into the cache
 * directory and kept as the only entry of attachedFiles, which the write task receives. A WebView
 * on the same screen loads a page and exposes mWebInterfaceClient to its script under the name
 * "android".
 */
package kr.co.dratavik.app.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.market.MarketLastContentTask;
import app.market.MarketWriteTask;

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

public class MarketWriteActivity extends Activity {

    /**
     * Keeps a reference to the activity so anonymous listeners and the inner class can reach it
     * where "this" would mean the listener.
     */
    private final Context context = this;

    /**
     * The account's latitude and longitude are read at submit time and sent with the post.
     */
    private final UserAccount userAccount = UserAccount.getInstance();

    private TextView titleView;

    /**
     * Maps each category button to the category key it stands for; HashMap iteration order is not
     * the layout order, but selectCategory and findCategoryButton don't depend on order.
     */
    private HashMap<Button, String> categoryButtons;

    private EditText contentEditText;

    private ImageView attachPhotoView;

    private Button submitButton;

    private WebView writeWebView;

    /**
     * Stays "etc" unless the launching intent carries a "category" extra; an extra that matches no
     * button is still sent, just with no button highlighted.
     */
    private String category = "etc";

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    /**
     * Keyed by the MD5-based cache file name; cacheSelectedImage clears it before adding, so it
     * holds zero or one file when handed to MarketWriteTask.
     */
    private LinkedHashMap<String, File> attachedFiles;

    private void cacheSelectedImage(Intent data) {
        String uri = data.getDataString();

        // Bounds decoding to about 1200 by 1200 so a full-resolution camera photo isn't kept in
        // memory.
        ImageSize imageSize = new ImageSize(1200, 1200);

        imageLoader.loadImage(uri, imageSize, displayOptions, new SimpleImageLoadingListener() {
            // Created in onLoadingStarted and dismissed in each ending callback; it is not
            // cancelable, so the user waits until decoding ends.
            ProgressDialog progressDialog;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);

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
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                progressDialog.dismiss();

                // Hashing the URI gives a stable name, so picking the same image again reuses the
                // same cache file; the delete and createNewFile start it empty.
                String fileName = new Md5FileNameGenerator().generate(imageUri);
                try {
                    File destinationFile = new File(context.getCacheDir(), fileName);
                    if (destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    destinationFile.createNewFile();

                    // The orientation is read from the file path resolved from the content URI,
                    // because displayOptions sets considerExifParams(false) and the loader won't
                    // rotate the bitmap itself.
                    int exifOrientation = ImageUtils.getExifOrientation(new File(FilePathUtils.getPath(context, Uri.parse(imageUri))));
                    Bitmap bitmap = ImageUtils.rotateBitmap(loadedImage, exifOrientation);

                    FileOutputStream out = new FileOutputStream(destinationFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();

                    // Clearing first means only the most recently picked photo is attached.
                    attachedFiles.clear();
                    attachedFiles.put(fileName, destinationFile);

                    // The preview is loaded again from the picked URI, not from the re-encoded
                    // cache file.
                    imageLoader.displayImage(imageUri, attachPhotoView, displayOptions);
                } catch (Exception e) {
                    // No entry is kept for this name after a failure; if the failure happened
                    // before clear, an earlier attachment stays in place.
                    attachedFiles.remove(fileName);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);

                progressDialog.dismiss();
            }
        });
    }

    private void selectCategory(Button btnCategory) {
        category = categoryButtons.get(btnCategory);

        for (Button button : categoryButtons.keySet()) {
            // Compares by reference, so exactly the tapped button turns highlighted and all others
            // go back to the default colour.
            button.setTextColor(Color.parseColor(btnCategory == button ? "#FF3E70" : "#333333"));
        }
    }

    /**
     * Returns the first button whose key equals the given category, or null when none does, such
     * as for an unknown intent extra.
     */
    private Button findCategoryButton(String findCategory) {
        for (Map.Entry<Button, String> categoryEntry : categoryButtons.entrySet()) {
            Button button = categoryEntry.getKey();
            String category = categoryEntry.getValue();

            if (category.equals(findCategory)) {
                return button;
            }
        }

        return null;
    }

    private void readCategoryExtra() {
        Intent intent = getIntent();

        // Must run before initViews, which uses category for the initial highlight and the prefill
        // request.
        if (intent.hasExtra("category")) {
            category = intent.getExtras().getString("category");
        }
    }

    private void loadSuggestedContent() {
        // Uses the category at call time; picking another category later does not reload the
        // suggestion.
        MarketLastContentTask lastContentTask = new MarketLastContentTask(context, category, new TaskCallback<MarketLastContentTask>() {
            @Override
            public void onComplete(MarketLastContentTask result) {
                if (result.isLoaded()) {
                    String content = result.getContent();
                    // An empty result leaves the box untouched; a non-empty one replaces whatever
                    // is already in it.
                    if (content.length() > 0) {
                        contentEditText.setText(content);
                    }
                }
            }
        });
        lastContentTask.execute(null, null, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        initCategoryButtons();

        ImageLoader.getInstance().clearMemoryCache();

        // Created before any picker result can arrive, since cacheSelectedImage writes into it.
        attachedFiles = new LinkedHashMap<>();

        titleView = (TextView) findViewById(R.id.title_tv);
        // Tapping the title closes the screen without setting a result.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentEditText = (EditText) findViewById(R.id.content_et);

        attachPhotoView = (ImageView) findViewById(R.id.attach_photo_iv);
        attachPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

        writeWebView = (WebView) findViewById(R.id.write_wv);
        writeWebView.setWebChromeClient(new AppWebChromeClient(context, null));
        writeWebView.setWebViewClient(new AppWebViewClient(context, null));

        WebSettings webSettings = writeWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        //웹뷰의 DOM storage api 활성화
        webSettings.setDomStorageEnabled(true);

        // Any exception from registering the bridge or starting the load is dropped, and the rest
        // of the screen still initialises.
        try {
            writeWebView.addJavascriptInterface(new mWebInterfaceClient(context), "android");

            writeWebView.loadUrl("https://app.example//webview/writeNotice.php?type=market");
        } catch (Exception e) { }

        // cacheSelectedImage relies on this loader, so it is initialised here if nothing earlier
        // has done it.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }

        // With memory and disk caching off, each pick decodes from the source again, and rotation
        // is left to the manual EXIF step.
        displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .delayBeforeLoading(0)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .build();

        Button selectedCategory = findCategoryButton(category);
        if (selectedCategory != null) {
            selectCategory(selectedCategory);
        }

        loadSuggestedContent();
    }

    private void initCategoryButtons() {
        categoryButtons = new HashMap<>();

        // Each value is the category key sent with the post and matched against the intent extra.
        categoryButtons.put((Button) findViewById(R.id.category_mobile_btn), "mobile");
        categoryButtons.put((Button) findViewById(R.id.category_computer_btn), "computer");
        categoryButtons.put((Button) findViewById(R.id.category_electronic_btn), "electronic");
        categoryButtons.put((Button) findViewById(R.id.category_luxury_btn), "luxury");
        categoryButtons.put((Button) findViewById(R.id.category_fashion_btn), "fashion");
        categoryButtons.put((Button) findViewById(R.id.category_coupon_btn), "coupon");
        categoryButtons.put((Button) findViewById(R.id.category_pet_btn), "pet");
        categoryButtons.put((Button) findViewById(R.id.category_living_btn), "living");
        categoryButtons.put((Button) findViewById(R.id.category_beauty_btn), "beauty");
        categoryButtons.put((Button) findViewById(R.id.category_book_btn), "book");
        categoryButtons.put((Button) findViewById(R.id.category_game_btn), "game");
        categoryButtons.put((Button) findViewById(R.id.category_etc_btn), "etc");

        // Each listener captures its own final button, so selectCategory gets the exact instance
        // used as the map key.
        for (final Button button : categoryButtons.keySet()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(button);
                }
            });
        }
    }

    private void openImagePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooser = Intent.createChooser(photoPickerIntent, "File Chooser");

        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(chooser, 0);
    }

    private void submitPost() {
        // Trimming makes whitespace-only input count as empty and get rejected.
        String content = contentEditText.getText().toString().trim();

        if (content.length() < 1) {
            CommonUtils.showToast(context, "내용을 입력해주세요");
            return;
        }

        // Sends the current category, the trimmed text, the attachment map (possibly empty) and
        // the account coordinates.
        MarketWriteTask marketWriteTask = new MarketWriteTask(context, category, content, attachedFiles, userAccount.latitude, userAccount.longitude, new TaskCallback<MarketWriteTask>() {
            @Override
            public void onComplete(MarketWriteTask result) {
                // If the write fails, the screen stays open and keeps the input.
                if (!result.isUploaded()) return;
                // The launching screen receives RESULT_OK with "type" set to "write" to tell that
                // a post was created.
                Intent data = new Intent();
                data.putExtra("type", "write");

                setResult(RESULT_OK, data);
                finish();
            }
        });
        marketWriteTask.execute(null, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if(resultCode == RESULT_OK) {
            if (requestCode == 0) {
                cacheSelectedImage(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);

        setContentView(R.layout.activity_market_write);

        readCategoryExtra();
        initViews();
    }

    class mWebInterfaceClient {

        private final Context context;

        public mWebInterfaceClient(Context ctx) {
            context = ctx;
        }

        @JavascriptInterface
        public void application(String pack) {
            // Launches the package when it is installed; otherwise opens its store details page
            // through a market: URI.
            if (appCheck(pack))
                appRun(pack);
            else {
                Uri uri = Uri.parse("market://details?id=" + pack); // 아직 앱이 설치 되지 않았다면
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public boolean appCheck(String packageName) {
            // Scans every installed package and compares names one by one.
            List<PackageInfo> packs = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);

            for (int i = 0; i < packs.size(); i++) {
                PackageInfo packageInfo = packs.get(i);

                if (packageInfo.packageName.equals(packageName))
                    return true;
            }

            return false;
        }

        @JavascriptInterface
        public void appRun(String packageName) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // The intent is null when the package has no launchable activity, and then nothing
            // starts.
            if (intent != null) startActivity(intent);
        }

        @JavascriptInterface
        public String getLocation() {
            // Joins the coordinates with "|", e.g. 37.5 and 127.0 give "37.5|127.0".
            return UserAccount.getInstance().latitude + "|" + UserAccount.getInstance().longitude;
        }

        @JavascriptInterface
        public String distance(String latitude, String longitude) {

            User user = UserAccount.getInstance();
            // Returns an empty string unless both stored coordinates are above zero, e.g. while
            // they are still 0.
            if(user.latitude > 0 && user.longitude > 0) {
                Location locationA = new Location("network");
                Location locationB = new Location("network");

                locationA.setLatitude(user.latitude);
                locationA.setLongitude(user.longitude);
                locationB.setLatitude(Double.parseDouble(latitude));
                locationB.setLongitude(Double.parseDouble(longitude));

                // distanceTo gives metres; dividing by 1000 and flooring yields whole kilometres,
                // e.g. 2750 m becomes 2.75 and then "2".
                float distance = locationA.distanceTo(locationB);

                distance /= 1000;

                return Integer.toString((int)Math.floor(distance));

            } else {
                return "";
            }

        }

        @JavascriptInterface
        public void toast(String message){
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void close(){
            // Casts to Activity, which holds here because the bridge is built with this activity
            // as its context.
            Activity activity = (Activity)context;
            activity.finish();
        }
    }
}
