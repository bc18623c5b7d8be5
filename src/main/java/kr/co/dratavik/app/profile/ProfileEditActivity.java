/*
 * Base screen for editing a profile, with a photo, nickname, sex, age, intro and, when joining, a
 * mobile number. onCreate reads the join flag and makes sure the shared image loader is
 * initialised. Tapping the photo view either picks an image or clears it. loadPickedPhoto decodes
 * the picked image, rotates it by its EXIF orientation and caches it as a JPEG, then stores it on
 * profile and shows it. validateProfile checks the form and fills params, and photoDeleted carries
 * a cleared photo into params as isDeletePhoto. setupPhotoView must run before a pick completes,
 * because showPhoto draws into photoView.
 */
package kr.co.dratavik.app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import kr.co.dratavik.app.R;

import profilemodel.ProfileData;

import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;

public class ProfileEditActivity extends Activity {
    /**
     * Holds this activity so the anonymous listeners, dialogs and toasts below can use it as their
     * Context.
     */
    private final Context context = this;
    /**
     * Set from the "isJoin" intent extra in onCreate. When true, validation also demands a valid
     * mobile number and params gets userMobile.
     */
    private boolean isJoin = false;
    protected ArrayAdapter<CharSequence> ageAdapter;
    /**
     * Filled only when validateProfile passes. This class never removes entries, so a key put by
     * an earlier passing call stays in the map.
     */
    protected HashMap<String, String> params = new HashMap<>();
    protected ProfileData profile;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * EXIF handling is off here because loadPickedPhoto rotates the bitmap itself. The same
     * options serve both decoding a pick and displaying the photo.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(false)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    private ImageView photoView;
    /**
     * Request code for both pick intents in setupPhotoView, and the only code onActivityResult
     * acts on.
     */
    protected static int REQUEST_PICK_IMAGE;
    /**
     * Set by the "삭제하기" dialog item and cleared when a new photo finishes loading. While true, a
     * passing validateProfile adds isDeletePhoto=true.
     */
    private boolean photoDeleted = false;

    private void readJoinExtra() {
        isJoin = getIntent().getBooleanExtra("isJoin", false);
    }

    /**
     * Decodes the picked content URI asynchronously. The listener shows a non-cancelable progress
     * dialog on start and dismisses it on failure, cancellation or completion.
     */
    protected void loadPickedPhoto(int requestCode, Intent data) {
        final String pickedPhotoUri = data.getDataString();

        // Combined with ImageScaleType.EXACTLY, the decoded bitmap is scaled to fit 1200x1200.
        final ImageSize imageSize = new ImageSize(1200, 1200);
        imageLoader.loadImage(pickedPhotoUri, imageSize, displayOptions,
                new SimpleImageLoadingListener() {
                    // One dialog per load. The null checks cover a fail or cancel callback that
                    // arrives before onLoadingStarted has created it.
                    ProgressDialog progressDialog;

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        final Md5FileNameGenerator md5Generator = new Md5FileNameGenerator();
                        String uri = imageUri;
                        // The cache name is an MD5-based name of the source URI, so picking the
                        // same image again maps to the same cache file.
                        final String fileName = md5Generator.generate(uri);
                        try {
                            final File file = new File(getCacheDir(), fileName);
                            // Removes a copy left by an earlier pick of the same image so the new
                            // JPEG replaces it.
                            if (file.exists()) file.delete();

                            file.createNewFile();

                            // Rotate the picked bitmap by the source file's orientation before caching it as JPEG
                            final File pickedPhotoFile = new File(FilePathUtils.getPath(context, Uri.parse(uri)));
                            // The orientation is read from the real file path behind the content
                            // URI, since the loader itself did not apply EXIF rotation.
                            final int orientation = ImageUtils.getExifOrientation(pickedPhotoFile);
                            final Bitmap rotatedBitmap = ImageUtils.rotateBitmap(loadedImage, orientation);

                            final FileOutputStream out = new FileOutputStream(file);
                            final boolean success = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90,  out);
                            out.close();
                            if (success) uri = Uri.fromFile(file).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Created lazily when no profile has been assigned before the first pick.
                        if (profile == null) profile = new ProfileData();

                        profile.hasPhoto = true;
                        profile.fileName = fileName;
                        profile.photoUri = uri;

                        // A new pick overrides an earlier delete request, so isDeletePhoto is not
                        // sent.
                        photoDeleted = false;

                        if (progressDialog != null) progressDialog.dismiss();

                        showPhoto();
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        // Non-cancelable, so the user cannot use the screen until one of the end
                        // callbacks dismisses it.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("사진을 불러오는 중 입니다..");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Fields are checked in order, and the first failure shows one toast and returns false. params
     * is written only when every check passes. age has no null check, so it must be non-null
     * and, once not "선택", must parse as an integer.
     */
    protected boolean validateProfile(String nickname, String sex, String age, String intro, String userMobile) {
        // Length counts UTF-16 chars, so a three-syllable Korean name has length 3 and passes,
        // while a one-letter name fails.
        if (nickname == null || nickname.equals("")) {
            Toast.makeText(context, "이름을 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nickname.length() < 2 || nickname.length() > 8) {
            Toast.makeText(context, "이름은 2~8자 이내로 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (sex == null || sex.equals("")) {
            Toast.makeText(context, "성별을 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (age.equals("선택")) {
            Toast.makeText(context, "나이를 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (intro == null || intro.equals("")) {
            Toast.makeText(context, "한줄소개를 입력해주세요.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (isJoin()) {
            if (userMobile == null || userMobile.equals("")) {
                Toast.makeText(context, "핸드폰번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                return false;
            } else if (!CommonUtils.isValidPhoneNumber(userMobile)) {
                Toast.makeText(context, "올바른 핸드폰번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Age counts the birth year as 1. For example, age 1 gives the current year, and age 2 one
        // year earlier. This birth year is what gets stored under "birthYear".
        final int birthYear = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(age) + 1;

        params.put("nickname", nickname);
        params.put("sex", sex);
        params.put("birthYear", Integer.toString(birthYear));
        params.put("intro", intro);
        // userMobile is sent only when joining, and isDeletePhoto only while a clear has not been
        // undone by a later pick.
        if (isJoin()) params.put("userMobile", userMobile);
        if (photoDeleted) params.put("isDeletePhoto", "true");

        return true;
    }

    /**
     * validateProfile reads the join state through this method, so an override changes both the
     * mobile check and whether userMobile is put.
     */
    protected boolean isJoin() {
        return isJoin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything reads isJoin().
        readJoinExtra();

        // loadImage and displayImage below need an initialised loader, so it is set up once here
        // if needed.
        if (!imageLoader.isInited())
            CommonUtils.initImageLoader(context);
    }

    /**
     * Keeps the view for showPhoto. What a tap does depends on the drawable the view currently
     * shows.
     */
    protected void setupPhotoView(final ImageView imageView) {
        photoView = imageView;
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing constant states tells whether the camera placeholder is shown. If so,
                // a tap opens the picker directly. Otherwise the user can pick again or delete.
                if (imageView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_camera).getConstantState()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_PICK_IMAGE);
                } else {
                    new AlertDialog.Builder(context).setItems(new String[]{"사진 선택하기", "삭제하기"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_PICK_IMAGE);
                            } else if (which == 1) {
                                // Deleting only flags the change and restores the placeholder.
                                // profile is left as is, and the removal reaches params through
                                // photoDeleted.
                                photoDeleted = true;
                                imageView.setImageResource(R.drawable.ic_camera);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
                }
            }
        });
    }

    protected void setupAgeSpinner(Spinner spinner) {
        // Entries come from R.array.age. validateProfile parses the chosen text as an integer
        // unless it is "선택".
        ageAdapter = ArrayAdapter.createFromResource(this, R.array.age, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(ageAdapter);
    }

    protected void showPhoto() {
        // Needs both profile and photoView set, which a completed pick after setupPhotoView
        // guarantees.
        imageLoader.displayImage(profile.photoUri, photoView, displayOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or other request codes leave the current photo untouched.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            loadPickedPhoto(requestCode, data);
        }
    }
}
