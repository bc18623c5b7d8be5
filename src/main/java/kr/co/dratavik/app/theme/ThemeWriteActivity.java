/*
 * Lets the user write a new theme post or edit an existing one, chosen by whether the "theme"
 * Intent extra is a Theme object or a plain theme name. onCreate calls initViews, which builds the
 * Theme, fills the text box and seeds photoItems with server path strings from photoPaths. After
 * layout, loadPhotos fixes maxPerRow and calls refreshPhotos, which rebuilds the thumbnail rows
 * from photoItems on every add or delete. Picked gallery images are copied by PhotoSaver and join
 * the list as File objects. submitTheme sends the content, the user's location and photoItems
 * through ThemePostWriteTask, then finishes with RESULT_OK; in edit mode it refetches the post and
 * returns it.
 */
package kr.co.dratavik.app.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.TaskCallback;

import config.AppConfig;

import java.io.File;
import java.util.ArrayList;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.model.Theme;

import app.photo.PhotoSaver;

import text.StringUtils;

import app.theme.ThemeFetchTask;
import app.theme.ThemePostWriteTask;

import app.utils.CommonUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

// 테마 글쓰기 액티비티
// 등록, 수정
public class ThemeWriteActivity extends Activity {

    // 뷰 선언
    private TextView titleView;
    private EditText contentEditText;
    private LinearLayout attachPhotoLayout;
    private Button confirmButton;
    private TextView noticeView;

    // 데이터 선언
    private Theme theme;
    /**
     * Mixes String server paths from photoPaths with File objects for newly picked photos;
     * refreshPhotos picks the image URL by element type, and deletion removes by equals on the
     * view tag.
     */
    private ArrayList photoItems;
    /**
     * True only when the Intent carried a Theme object; it sets the title and button texts and
     * makes submitTheme refetch the post before finishing.
     */
    private boolean editMode;

    /**
     * Request code for the gallery chooser started by the add button; both onActivityResult and
     * the PhotoSaver callback check it.
     */
    private final int pickRequestCode = 0;
    private final Context context = this;
    private final UserAccount userAccount = UserAccount.getInstance();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * EXACTLY scales each thumbnail down to its target view size, and memory plus disk caching let
     * the full redraws in refreshPhotos reuse images already loaded.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(false)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    /**
     * Thumbnails per row, -1 until the posted Runnable in loadPhotos measures attachPhotoLayout;
     * getCurrentRow compares the last row's child count against it.
     */
    private int maxPerRow = -1;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only a successful pick is handled; a cancelled chooser leaves photoItems unchanged.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            addPickedPhoto(requestCode, data);
        }
    }

    // 사진 설정
    private void addPickedPhoto(final int requestCode, Intent data) {
        // PhotoSaver copies the picked content Uri to a local file and reports through the
        // callback; the file is appended and the grid rebuilt only if it was saved and exists, so
        // a failed save adds nothing.
        new PhotoSaver(context, data.getData(), new TaskCallback<PhotoSaver>() {
            @Override
            public void onComplete(PhotoSaver task) {
                if (task.isSaved() && requestCode == pickRequestCode && task.getSavedFile() != null && task.getSavedFile().exists()) {
                    photoItems.add(task.getSavedFile());
                    refreshPhotos();
                }
            }
        }).download();
    }

    // 글 등록
    private void submitTheme() {
        String contentStr = contentEditText.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty and stops the submit
        // with a toast.
        if (contentStr.length() == 0) {
            Toast.makeText(context, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            theme.content = contentEditText.getText().toString().trim();
            // Location comes from the UserAccount singleton at submit time and overwrites whatever
            // the edited post held.
            theme.latitude = userAccount.latitude;
            theme.longitude = userAccount.longitude;

            // The task gets the whole photoItems list, Strings and Files mixed; if isUploaded is
            // false the callback does nothing and the screen stays open.
            new ThemePostWriteTask(context, theme, photoItems, new TaskCallback<ThemePostWriteTask>() {
                @Override
                public void onComplete(ThemePostWriteTask task) {
                    if (task.isUploaded()) {
                        if (editMode) {
                            // After an edit the post is reloaded by idx so the caller receives the
                            // server's version; if that load fails, the locally edited theme is
                            // returned instead.
                            new ThemeFetchTask(context, theme.idx, new TaskCallback<ThemeFetchTask>() {
                                @Override
                                public void onComplete(ThemeFetchTask task) {
                                    if (task.isLoaded()) {
                                        theme = task.getTheme();
                                    }

                                    Intent intent = new Intent();
                                    intent.putExtra("theme", theme);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }).execute();
                        } else {
                            // A new post returns RESULT_OK with no data.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }).execute();
        }
    }

    // 사진첨부 블럭 가져오기
    private LinearLayout getCurrentRow() {
        LinearLayout current;
        // A new row starts when there is none yet or the last row already holds maxPerRow
        // children. Example: with maxPerRow 4 and four views in the last row, the fifth view goes
        // into a new row with a 4dp top margin; the first row gets no margin.
        if (attachPhotoLayout.getChildCount() == 0 || ((ViewGroup) attachPhotoLayout.getChildAt(attachPhotoLayout.getChildCount() - 1)).getChildCount() >= maxPerRow) {
            current = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (attachPhotoLayout.getChildCount() != 0) {
                lp.topMargin = CommonUtils.dpToPx(context, 4);
            }
            current.setLayoutParams(lp);
            attachPhotoLayout.addView(current);
        } else {
            current = (LinearLayout) attachPhotoLayout.getChildAt(attachPhotoLayout.getChildCount() - 1);
        }
        return current;
    }

    // 뷰 설정
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        // Drops memory-cached bitmaps before this screen loads its own thumbnails.
        ImageLoader.getInstance().clearMemoryCache();

        // 뷰 연결
        titleView = (TextView) findViewById(R.id.title_tv);
        contentEditText = (EditText) findViewById(R.id.content_et);
        attachPhotoLayout = (LinearLayout) findViewById(R.id.attach_photo_ll);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        noticeView = (TextView) findViewById(R.id.notice_tv);

        // FLAG 설정
        if (getIntent().hasExtra("theme")) {
            Object themeExtra = getIntent().getExtras().get("theme");
            if (themeExtra instanceof Theme) {
                editMode = true;
                theme = (Theme) themeExtra;
            } else {
                theme = new Theme();
                theme.themeName = (String) themeExtra;
            }
        }

        // 데이터 설정
        if (editMode) {
            titleView.setText(theme.themeName + " 테마수정");
            confirmButton.setText("수정하기");
        } else {
            titleView.setText(theme.themeName + " 테마쓰기");
            confirmButton.setText("등록하기");
        }

        // Tapping the title closes the screen without submitting.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        blockScrollOnTouch(contentEditText);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTheme();
            }
        });

        // The notice text is HTML from AppConfig and the view is hidden when it is empty.
        if (StringUtils.isEmpty(AppConfig.themeWriteNotice)) {
            noticeView.setVisibility(View.GONE);
        } else {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setText(Html.fromHtml(AppConfig.themeWriteNotice));
        }

        // The list must exist before loadPhotos appends server paths to it.
        photoItems = new ArrayList();
        loadPhotos();
        showContent();
    }

    // 사진 로딩
    private void loadPhotos() {
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }

        // photoPaths joins paths with '|', and split takes a regex, so the bar is escaped.
        // Example: "a.jpg|b.jpg" adds two String items.
        if (theme.photoYn.equals("Y")) {
            String[] pathsArr = theme.photoPaths.split("\\|");

            for (int i = 0; i < pathsArr.length; i++) {
                photoItems.add(pathsArr[i]);
            }
        }

        // The layout has no width before it is measured, so the row capacity is computed in a
        // posted Runnable. Example: a 300px-wide layout where dpToPx(52) is 104 gives 300 / 104 =
        // 2, raised to the minimum of 4.
        attachPhotoLayout.post(new Runnable() {
            @Override
            public void run() {
                maxPerRow = attachPhotoLayout.getWidth() / CommonUtils.dpToPx(context, 52);
                if(maxPerRow < 4) {
                    maxPerRow = 4;
                }
                refreshPhotos();
            }
        });
    }

    // 컨텐츠 설정
    private void showContent() {
        contentEditText.setText(theme.content);
    }

    // 포커스된 입력창의 터치를 부모 뷰가 가로채지 못하게 함
    private void blockScrollOnTouch(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the box is focused, the parent is asked not to intercept, so drags move
                // the text instead of the parent; an ACTION_SCROLL event hands interception back
                // and is consumed. Returning false otherwise lets the EditText handle the touch
                // normally.
                if (editText.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    int action = event.getAction();
                    if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // 사진 목록 뷰 생성
    private void refreshPhotos() {
        // The grid is rebuilt from scratch on each call, so what is shown always follows
        // photoItems.
        attachPhotoLayout.removeAllViews();

        for (int seq = 0; seq < photoItems.size(); seq++) {
            Object target = photoItems.get(seq);
            String photoUrl = "";
            // Files load from a file Uri, Strings go to the thumbnail address built from
            // AppConfig.themeImgUrl, and a null item gets an empty URL.
            if (target == null) {
                photoUrl = "";
            } else if (target instanceof File) {
                photoUrl = Uri.fromFile((File) target).toString();
            } else {
                photoUrl = AppConfig.themeImgUrl + target + "&type=thumbNail";
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 48), CommonUtils.dpToPx(context, 48));
            lp.rightMargin = CommonUtils.dpToPx(context, 4);

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The tag is the same object held in photoItems so the delete dialog can remove it by
            // equals; with duplicate path strings, remove drops the first match.
            imageView.setTag(target);
            getCurrentRow().addView(imageView);

            imageLoader.displayImage(photoUrl, imageView, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String photoUrl, final View view, Bitmap loadedImage) {
                    super.onLoadingComplete(photoUrl, view, loadedImage);
                    // The delete handler is attached only after the image finishes loading, so a
                    // thumbnail that fails to load has no delete action.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(context)
                                    .setTitle("확인")
                                    .setMessage("선택한 이미지를 삭제하시겠습니까?")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (view.getTag() != null) {
                                                photoItems.remove(view.getTag());
                                            }
                                            refreshPhotos();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create()
                                    .show();
                        }
                    });
                }
            });
        }

        // 포토 추가하기 버튼
        if (photoItems.size() < 10) {
            // Shown only while fewer than 10 photos are attached; it takes the next slot in the
            // current row, possibly starting a new one.
            Button addButton = new Button(context);
            addButton.setPadding(0, 0, 0, 0);
            addButton.setBackgroundColor(Color.parseColor("#AAAAAA"));
            addButton.setText("사진\n첨부");
            addButton.setTextColor(Color.WHITE);
            addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addButton.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 48), CommonUtils.dpToPx(context, 48)));
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_PICK on external images, wrapped in a chooser; the result comes back
                    // to onActivityResult under pickRequestCode.
                    Intent target = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent intent = Intent.createChooser(target, "File Chooser");
                    startActivityForResult(intent, pickRequestCode);
                }
            });
            getCurrentRow().addView(addButton);
        }
    }

    // 화면 생성하기
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);
        setContentView(R.layout.activity_theme_write);
        initViews();
    }
}
