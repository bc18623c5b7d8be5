/*
 * Shows one theme post with its author line, photos, counts and replies, and lets the user react
 * to it, reply, edit, delete, report or block its author. The post comes either ready-made from
 * the launching intent or as an id to fetch, and is held in the shared theme field that every
 * handler reads. loadContent renders it and then starts the view-count and reply-list tasks, whose
 * callbacks write fresh numbers back into theme and redraw through updateCounts. Every way of
 * leaving goes through finish(), which returns the current theme and a deleted flag to the caller.
 */
package kr.co.dratavik.app.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.theme.ui.ThemeReplyAdapter;
import callback.TaskCallback;
import config.AppConfig;
import dialogs.ChatDialogs;
import app.chat.FriendManager;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.common.PhotoListActivity;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.model.Theme;
import kr.co.dratavik.app.theme.model.ThemeReply;
import reply.ui.ReplyDialogs;
import app.theme.ThemeFetchTask;
import app.theme.ThemePostDeleteTask;
import app.theme.ThemeReplyDeleteTask;
import app.theme.ThemeReplyListTask;
import app.theme.ThemeReplyWriteTask;
import app.theme.ThemeTagUpdateTask;
import app.theme.ThemeViewTask;
import app.utils.CommonUtils;

public class ThemeViewActivity extends Activity {

    /**
     * openEditor starts the editor with this code, and only that result triggers a refetch.
     */
    private final int editRequestCode = 1;
    /**
     * Kept as a Context so dialogs, tasks and intents can be built inside anonymous listeners; it
     * is always this activity, which is why the reply menu can cast it back to Activity.
     */
    private Context context = this;
    /**
     * Set only after a successful post delete or a completed block, and sent back as "isDelete" so
     * the caller can drop the post from its list.
     */
    private boolean deleted = false;

    /**
     * Null until the intent or a fetch supplies it; most handlers return early on null, but
     * bindTheme, updateCounts and the photo loaders expect it set.
     */
    private Theme theme;
    private final UserAccount userAccount = UserAccount.getInstance();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by the profile thumbnail and the post photos: images are cached in memory only, never
     * on disk, and downscaled by powers of two to limit bitmap size.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .considerExifParams(false)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .build();

    private ThemeReplyAdapter replyAdapter;

    private TextView titleView;
    private ImageButton menuButton;
    private FrameLayout profilePhotoFrame;
    private ImageView profilePhotoView;
    private TextView profilePhotoConfirmView;
    private TextView profileView;
    public ImageView viewIcon;
    public TextView viewCountView;
    public ImageView likeIcon;
    public TextView likeCountView;
    public ImageView hateIcon;
    public TextView hateCountView;
    public ImageView replyCountIcon;
    public TextView replyCountView;
    private Button actionButton;
    private LinearLayout photoContainer;
    private TextView contentView;
    private ListView replyListView;
    private LinearLayout likeButtonLayout;
    private ImageView likeButtonIcon;
    private TextView likeButtonText;
    private LinearLayout hateButtonLayout;
    private ImageView hateButtonIcon;
    private TextView hateButtonText;
    private Button replyButton;

    /**
     * Overridden so every exit, whether the title tap, back navigation, a failed load, a block or
     * a delete, returns RESULT_OK with the post and the delete flag. If loading failed, the
     * "theme" extra is null.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("theme", theme);
        intent.putExtra("isDelete", deleted);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // theme is not null here, because openEditor is the only sender of this code and returns
        // early on a null theme.
        if (requestCode == editRequestCode && resultCode == RESULT_OK) {
            loadThemeById(theme.idx);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_view);

        // bindViews also reads the launch intent and starts loading, so the views must be bound
        // before any load callback touches them.
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_tv);
        menuButton = (ImageButton) findViewById(R.id.menu_ib);
        profilePhotoFrame = (FrameLayout) findViewById(R.id.profile_photo_fl);
        profilePhotoView = (ImageView) findViewById(R.id.profile_photo_iv);
        profilePhotoConfirmView = (TextView) findViewById(R.id.profile_photo_confirm_tv);
        profileView = (TextView) findViewById(R.id.profile_tv);
        viewIcon = (ImageView) findViewById(R.id.view_iv);
        viewCountView = (TextView) findViewById(R.id.view_cnt_tv);
        likeIcon = (ImageView) findViewById(R.id.like_iv);
        likeCountView = (TextView) findViewById(R.id.like_cnt_tv);
        hateIcon = (ImageView) findViewById(R.id.hate_iv);
        hateCountView = (TextView) findViewById(R.id.hate_cnt_tv);
        replyCountIcon = (ImageView) findViewById(R.id.reply_cnt_iv);
        replyCountView = (TextView) findViewById(R.id.reply_cnt_tv);
        actionButton = (Button) findViewById(R.id.action_btn);
        photoContainer = (LinearLayout) findViewById(R.id.photo_container_ll);
        contentView = (TextView) findViewById(R.id.content_tv);
        replyListView = (ListView) findViewById(R.id.theme_reply_lv);
        likeButtonLayout = (LinearLayout) findViewById(R.id.like_btn_ll);
        likeButtonIcon = (ImageView) findViewById(R.id.like_btn_iv);
        likeButtonText = (TextView) findViewById(R.id.like_btn_tv);
        hateButtonLayout = (LinearLayout) findViewById(R.id.hate_btn_ll);
        hateButtonIcon = (ImageView) findViewById(R.id.hate_btn_iv);
        hateButtonText = (TextView) findViewById(R.id.hate_btn_tv);
        replyButton = (Button) findViewById(R.id.reply_btn);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemeMenu(v);
            }
        });

        // The reply list starts empty; reloadReplies fills the adapter's own list and notifies it.
        replyAdapter = new ThemeReplyAdapter(context, replyMenuListener, null);
        replyListView.setAdapter(replyAdapter);

        likeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });

        hateButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHate();
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeReply(null, false);
            }
        });

        // A parcelled post is shown at once without a fetch, while an "idx" alone needs a network
        // fetch first. With neither extra nothing loads and theme stays null.
        Intent intent = getIntent();
        if (intent.hasExtra("theme")) {
            theme = intent.getParcelableExtra("theme");
            loadContent();
        } else if (intent.hasExtra("idx")) {
            loadThemeById(intent.getIntExtra("idx", -1));
        }
    }

    /**
     * Used both for the first load and for a refetch after a successful edit.
     */
    private void loadThemeById(int idx) {
        new ThemeFetchTask(context, idx, new TaskCallback<ThemeFetchTask>() {
            @Override
            public void onComplete(ThemeFetchTask task) {
                // On a failed fetch the previous theme is kept. On first load that is null, so
                // loadContent shows the error and closes; on a refetch the old post is simply
                // drawn again.
                if (task.isLoaded()) {
                    theme = task.getTheme();
                }

                loadContent();
            }
        }).execute();
    }

    /**
     * Single guard for a missing post, so bindTheme, loadViewCount and reloadReplies can assume
     * theme is set.
     */
    private void loadContent() {
        if (theme == null) {
            Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        // Order matters: bindTheme draws the cached counts first, then the two tasks overwrite
        // viewCount and replyCount and redraw through updateCounts when they complete.
        bindTheme();
        loadViewCount();
        reloadReplies();
    }

    /**
     * The loader is set up here, before loadProfilePhoto and loadPhotos issue their first
     * displayImage calls.
     */
    private void prepareContent() {
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }

        loadProfilePhoto();
        loadPhotos();
    }

    /**
     * Rebuilds the whole header and body from theme, so a refetch after editing redraws
     * everything.
     */
    private void bindTheme() {
        prepareContent();
        updateCounts();

        titleView.setText(theme.themeName + " 테마보기");
        // timeAgo is computed once from regDate and stored on the post, so a redraw reuses the
        // same text.
        if (theme.timeAgo == null) {
            theme.timeAgo = CommonUtils.timeAgo(CommonUtils.parseDate(theme.regDate));
        }

        // The sex value "M" selects one colour and any other value the other. sex, nickname,
        // regDate and birthYear are assumed non-null.
        String profileHtml = "<font color=\"" + (theme.sex.equals("M") ? "#1E7CC2" : "#F85084") + "\">" + theme.nickname + "</font> " +
                theme.timeAgo + " " + CommonUtils.getKoreanAge(theme.birthYear) + "세";

        // Distance is appended only when both coordinates are strictly positive, so zero, or a
        // negative latitude or longitude, is treated as no location. For example, 37.5 and 127.0
        // add " <n>km", while 0.0 and 127.0 add nothing.
        if (theme.latitude > 0 && theme.longitude > 0) {
            profileHtml += " " + CommonUtils.getDistanceKm(theme.latitude, theme.longitude) + "km";
        }

        profileView.setText(Html.fromHtml(profileHtml));
        contentView.setText(theme.content);

        // The author gets an edit button; anyone else gets a message button that opens the send
        // dialog to the author.
        if (theme.userId.equals(userAccount.id)) {
            actionButton.setText("수정\n하기");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor();
                }
            });
        } else {
            actionButton.setText("쪽지\n쓰기");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTheme();
                }
            });
        }
    }

    private void toggleLike() {
        if (theme == null) {
            return;
        }

        // The request path follows the current flag: a liked post sends "unlike" and any other
        // sends "like". The server reply then decides the new state.
        requestReaction(theme.isLiked ? "unlike" : "like");
    }

    private void toggleHate() {
        if (theme == null) {
            return;
        }

        requestReaction(theme.isHated ? "unhate" : "hate");
    }

    /**
     * Like and hate share this task; only the path string differs.
     */
    private void requestReaction(String path) {
        if (theme == null) {
            return;
        }

        new ThemeTagUpdateTask(context, path, theme.idx, new TaskCallback<ThemeTagUpdateTask>() {
            @Override
            public void onComplete(ThemeTagUpdateTask task) {
                if (task.isSucceeded()) {
                    // -1 means the server sent no count, so the cached value stays. For example,
                    // unliking a post with likeCount 3 that comes back as 2 stores 2, and a -1
                    // keeps 3.
                    if (task.getLikeCount() != -1) {
                        theme.likeCount = task.getLikeCount();
                    }

                    if (task.getHateCount() != -1) {
                        theme.hateCount = task.getHateCount();
                    }

                    // Both flags are always replaced on success, so liking can also clear an
                    // earlier hate if the server reports that.
                    theme.isLiked = task.isLiked();
                    theme.isHated = task.isHated();

                    updateCounts();
                }
            }
        }).execute();
    }

    /**
     * Despite its name, this opens the message-send dialog to the post's author, and does nothing
     * when the author object is missing.
     */
    private void shareTheme() {
        if (theme == null || theme.author == null) {
            return;
        }

        ChatDialogs.showSendDialog(context, "theme", theme.author);
    }

    /**
     * Each stat pair, an icon plus a number, is hidden when its count is zero or below. A liked
     * post with likeCount 0 therefore shows no like stat, although the like button below still
     * shows its "on" icon.
     */
    private void updateCounts() {
        if (theme.viewCount > 0) {
            viewIcon.setVisibility(View.VISIBLE);
            viewCountView.setVisibility(View.VISIBLE);
            viewCountView.setText(CommonUtils.formatNumber(theme.viewCount));
        } else {
            viewIcon.setVisibility(View.GONE);
            viewCountView.setVisibility(View.GONE);
        }

        if (theme.likeCount > 0) {
            likeIcon.setVisibility(View.VISIBLE);
            likeCountView.setVisibility(View.VISIBLE);
            // The stat icons use the "_full" images for the user's own reaction, while the buttons
            // at the end use the "_on" images.
            likeIcon.setImageResource(theme.isLiked ? R.drawable.ic_like_full : R.drawable.ic_like);
            likeCountView.setText(CommonUtils.formatNumber(theme.likeCount));
        } else {
            likeIcon.setVisibility(View.GONE);
            likeCountView.setVisibility(View.GONE);
        }

        if (theme.hateCount > 0) {
            hateIcon.setVisibility(View.VISIBLE);
            hateCountView.setVisibility(View.VISIBLE);
            hateIcon.setImageResource(theme.isHated ? R.drawable.ic_hate_full : R.drawable.ic_hate);
            hateCountView.setText(CommonUtils.formatNumber(theme.hateCount));
        } else {
            hateIcon.setVisibility(View.GONE);
            hateCountView.setVisibility(View.GONE);
        }

        if (theme.replyCount > 0) {
            replyCountIcon.setVisibility(View.VISIBLE);
            replyCountView.setVisibility(View.VISIBLE);
            replyCountView.setText(CommonUtils.formatNumber(theme.replyCount));
        } else {
            replyCountIcon.setVisibility(View.GONE);
            replyCountView.setVisibility(View.GONE);
        }

        likeButtonIcon.setImageResource(theme.isLiked ? R.drawable.ic_like_on : R.drawable.ic_like);
        hateButtonIcon.setImageResource(theme.isHated ? R.drawable.ic_hate_on : R.drawable.ic_hate);
    }

    /**
     * Called after load, after a reply is written and after one is deleted. replyCount comes from
     * the task, so the header count follows the server and not the visible rows.
     */
    private void reloadReplies() {
        new ThemeReplyListTask(context, theme.idx, replyAdapter.getReplyList(), new TaskCallback<ThemeReplyListTask>() {
            @Override
            public void onComplete(ThemeReplyListTask result) {
                if (result.isLoaded()) {
                    replyAdapter.notifyDataSetChanged();
                    // This runs after notifyDataSetChanged so the list view is sized to the
                    // updated rows.
                    replyAdapter.fitListViewHeight(replyListView);

                    theme.replyCount = result.getCount();
                    updateCounts();
                }
            }
        }).execute();
    }

    /**
     * Records a view of the post; the callback redraws only when the task reports the view as
     * recorded.
     */
    private void loadViewCount() {
        if (theme == null) {
            return;
        }

        new ThemeViewTask(context, theme.idx, new TaskCallback<ThemeViewTask>() {
            @Override
            public void onComplete(ThemeViewTask task) {
                if (task.isViewed()) {
                    // A negative count from the task is ignored and the cached viewCount stays.
                    if (task.getViewCount() >= 0) {
                        theme.viewCount = task.getViewCount();
                    }

                    updateCounts();
                }
            }
        }).execute();
    }

    /**
     * There are three states. With no author or no photo the frame is hidden. With a photo not yet
     * confirmed, only the confirm notice shows. With a confirmed photo, the thumbnail is loaded.
     */
    private void loadProfilePhoto() {
        if (theme.author != null && theme.author.photoYN.equals("Y")) {
            profilePhotoFrame.setVisibility(View.VISIBLE);
            if (theme.author.photoConfirmYN.equals("Y")) {
                profilePhotoConfirmView.setVisibility(View.GONE);
                profilePhotoView.setVisibility(View.VISIBLE);

                final String url = theme.author.getPhotoUrl();
                // "&type=thumbNail" is added to the thumbnail request only, and the tap opens the
                // full URL. The click listener is set after loading finishes, so tapping a
                // thumbnail that is still loading does nothing.
                imageLoader.displayImage(url + "&type=thumbNail", profilePhotoView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, PhotoActivity.class);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }
                        });
                    }
                });
            } else {
                profilePhotoConfirmView.setVisibility(View.VISIBLE);
                profilePhotoView.setVisibility(View.GONE);
            }
        } else {
            profilePhotoFrame.setVisibility(View.GONE);
        }
    }

    /**
     * The container is cleared first so a redraw after editing does not stack a second copy of the
     * photos.
     */
    private void loadPhotos() {
        photoContainer.removeAllViews();
        if (theme.photoYn.equals("Y") && theme.photoConfirmYn.equals("Y")) {
            // photoPaths is a list of names separated by '|', escaped because split takes a regex.
            // For example, "a.jpg|b.jpg" yields two image views.
            String[] photos = theme.photoPaths.split("\\|");
            for (int i = 0; i < photos.length; i++) {
                final int index = i;
                String path = photos[i];

                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Every photo but the last gets a 2dp bottom gap. With three photos, the first two
                // get the gap and the third does not.
                if (i < photos.length - 1) {
                    imageViewParams.bottomMargin = CommonUtils.dpToPx(context, 2);
                }

                imageView.setLayoutParams(imageViewParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                photoContainer.addView(imageView);

                imageLoader.displayImage(AppConfig.themeImgUrl + path, imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // The tap opens the photo list on the whole post, starting at this photo's
                        // position; index is copied to a final local so the listener can capture
                        // it.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, PhotoListActivity.class);
                                intent.putExtra("photoList", theme);
                                intent.putExtra("showing", index);
                                startActivity(intent);
                            }
                        });

                        updatePhotoVisibility();
                    }
                });
            }
        }

        // Views are added synchronously in the loop, so this call already shows the container
        // whenever at least one photo view was added. It stays hidden when the post has no
        // confirmed photos.
        updatePhotoVisibility();
    }

    private void updatePhotoVisibility() {
        photoContainer.setVisibility(photoContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * reply is null for a new top-level reply, or the target reply for a nested reply or an edit;
     * isModify chooses between editing and replying.
     */
    private void writeReply(final ThemeReply reply, boolean isModify) {
        ReplyDialogs.showWriteDialog(context, theme, reply, isModify, new TaskCallback<ThemeReplyWriteTask>() {
            @Override
            public void onComplete(ThemeReplyWriteTask task) {
                // Result 1 reloads the list and result 2 opens the charge dialog. Any other code
                // leaves the screen unchanged.
                if (task.getResultCode() == 1) {
                    reloadReplies();
                } else if (task.getResultCode() == 2) {
                    ReplyDialogs.showChargeDialog(context);
                }
            }
        });
    }

    /**
     * Builds a fresh popup for each tap on a reply, choosing its items by whether the current user
     * wrote that reply.
     */
    private final ThemeReplyAdapter.OnReplyClickListener replyMenuListener = new ThemeReplyAdapter.OnReplyClickListener() {
        @Override
        public void onReplyClick(View v, final ThemeReply reply) {
            PopupMenu popupMenu = new PopupMenu(context, v);

            ((Activity) context).getMenuInflater().inflate(R.menu.menu_theme_reply, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_write) {
                        writeReply(reply, false);
                    } else if (item.getItemId() == R.id.menu_modify) {
                        writeReply(reply, true);
                    } else if (item.getItemId() == R.id.menu_delete) {
                        deleteReply(reply);
                    } else if (item.getItemId() == R.id.menu_report) {
                        reportReply(reply);
                    }

                    // Returning false still runs the chosen action, because it is dispatched above
                    // before the return.
                    return false;
                }
            });

            User user = UserAccount.getInstance();

            // 답글쓰기는 항상 표시하고, 수정/삭제는 작성자에게만, 신고는 다른 사용자의 답글에만 표시함
            if (reply == null || !reply.userId.equals(user.id)) {
                popupMenu.getMenu().findItem(R.id.menu_write).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_modify).setVisible(false);
                popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(false);
                // Report is hidden when the reply has no user object, because reportReply reads
                // reply.author.
                popupMenu.getMenu().findItem(R.id.menu_report).setVisible(reply != null && reply.author != null);
            } else {
                popupMenu.getMenu().findItem(R.id.menu_write).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_modify).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_report).setVisible(false);
            }

            popupMenu.show();
        }
    };

    private void reportReply(ThemeReply reply) {
        // Builds a plain-text author line for the report: time, nickname, age, and distance only
        // when both reply coordinates are positive. This needs reply.author, which the menu checks
        // before showing Report.
        String profileHtml = reply.timeAgo + " " + reply.author.nickname + " " + CommonUtils.getKoreanAge(reply.author.birthYear) + "세";
        if (reply.latitude > 0.0 && reply.longitude > 0.0) {
            profileHtml += " " + CommonUtils.getDistanceKm(reply.latitude, reply.longitude) + "km";
        }

        // The report is tagged "#<parentIdx>_<idx>"; for example, parent 12 and reply 34 give
        // "#12_34".
        String extra = "#" + reply.parentIdx + "_" + reply.idx + "\n";
        extra += "내용: " + reply.content + "\n";
        extra += "작성자: " + profileHtml + "\n";

        ChatDialogs.showReportDialogWithTarget(context, "themeReply", reply.author, extra, reply);
    }

    /**
     * Unlike reportReply, this takes the body and author line from the text views as drawn, so the
     * profile HTML arrives as plain text.
     */
    private void reportTheme() {
        if (theme == null || theme.author == null) {
            return;
        }

        String extra = "#" + theme.idx + "\n";
        // Any photoYn other than "N" adds the photo marker, even if the photos were never
        // confirmed and so never shown.
        if (!theme.photoYn.equals("N")) {
            extra += "[사진]\n";
        }

        extra += "내용: " + contentView.getText().toString() + "\n";
        extra += "작성자: " + profileView.getText().toString() + "\n";

        ChatDialogs.showReportDialogWithTarget(context, "theme", theme.author, extra, theme);
    }

    private void blockUser() {
        if (theme == null) {
            return;
        }

        // The callback marks the post as deleted and closes without checking the task result, so
        // the caller drops the post whenever the block dialog completes.
        FriendManager.showBlockDialog(context, theme.userId, new TaskCallback<FriendManager.BlockTask>() {
            @Override
            public void onComplete(FriendManager.BlockTask task) {
                deleted = true;
                finish();
            }
        });
    }

    private void confirmDelete() {
        if (theme == null) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("삭제하기")
                .setMessage("게시물을 삭제하시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity closes, and reports the delete, only when the task confirms
                        // it; on failure the screen stays open.
                        new ThemePostDeleteTask(context, theme.idx, new TaskCallback<ThemePostDeleteTask>() {
                            @Override
                            public void onComplete(ThemePostDeleteTask task) {
                                if (task.isDeleted()) {
                                    deleted = true;
                                    finish();
                                }
                            }
                        }).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Shared by every menu built in showThemeMenu; each action it starts checks for a null theme
     * itself.
     */
    PopupMenu.OnMenuItemClickListener viewMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_modify) {
                openEditor();
            } else if (item.getItemId() == R.id.menu_delete) {
                confirmDelete();
            } else if (item.getItemId() == R.id.menu_report) {
                reportTheme();
            } else if (item.getItemId() == R.id.menu_block) {
                blockUser();
            }

            return false;
        }
    };

    private void showThemeMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(context, v);

        getMenuInflater().inflate(R.menu.menu_theme_view, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(viewMenuListener);

        // The author sees edit and delete; everyone else, including the case where no post has
        // loaded, sees report and block.
        if (theme != null && theme.userId.equals(userAccount.id)) {
            popupMenu.getMenu().findItem(R.id.menu_modify).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_report).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_block).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.menu_modify).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_report).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_block).setVisible(true);
        }

        popupMenu.show();
    }

    private void openEditor() {
        if (theme == null) {
            return;
        }

        // The result comes back in onActivityResult, which refetches the post by id so edited text
        // and photos are redrawn.
        Intent intent = new Intent(context, ThemeWriteActivity.class);
        intent.putExtra("theme", theme);
        startActivityForResult(intent, editRequestCode);
    }

    private void deleteReply(final ThemeReply reply) {
        ReplyDialogs.showDeleteDialog(context, reply, new TaskCallback<ThemeReplyDeleteTask>() {
            @Override
            public void onComplete(ThemeReplyDeleteTask task) {
                // A failed delete leaves the list as it is; a successful one refetches it together
                // with the server's reply count.
                if (task.isDeleted()) {
                    reloadReplies();
                }
            }
        });
    }

}
