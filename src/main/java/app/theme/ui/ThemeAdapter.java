/*
 * Binds a ThemeList to item_theme rows, one per Theme, and reuses recycled rows through a
 * ViewHolder kept in each view's tag. getView first hides every optional part of the row. It then
 * shows the post thumbnail, photo count, theme label, reply count and author photo according to
 * each Theme's fields. Both images come from the shared Universal Image Loader instance with one
 * set of display options, and a load still pending on a recycled row is cancelled before the row
 * is bound again. Click callbacks are optional and reach only rows bound after they are set.
 */
package app.theme.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.theme.data.ThemeList;
import kr.co.dratavik.app.theme.model.Theme;
import app.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ThemeAdapter extends BaseAdapter {

    /**
     * Receives a tap on a whole row or on its theme label, together with the Theme bound to that
     * row at the time.
     */
    public interface OnThemeClickListener {
        void onThemeClick(View view, Theme theme);
    }

    private final Context context;
    /**
     * Never null after construction, because initialize replaces a null list with an empty
     * ThemeList, so getCount and getItem use it without checks.
     */
    private ThemeList themeList;
    /**
     * Read only in getView, so a change shows only on rows bound afterwards, for example after
     * notifyDataSetChanged.
     */
    private boolean showTheme = false;
    private OnThemeClickListener itemClickListener;
    private OnThemeClickListener textClickListener;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One options set serves both the post thumbnail and the author photo. The empty drawable is
     * shown while loading, for a null URI and on failure. Images are downsampled by powers of two,
     * EXIF orientation is applied, and results are cached in memory and on disk.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .considerExifParams(true)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public ThemeAdapter(Context context, ThemeList themeList) {
        this.context = context;
        this.themeList = themeList;

        // Runs in the constructor so the adapter is usable at once. It also sets up the
        // process-wide image loader if no other code has done so yet.
        initialize();
    }

    private void initialize() {
        if (themeList == null) {
            themeList = new ThemeList();
        }

        // init image loader
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }
    }

    /**
     * Returns the idx of the last Theme in list order, or 0 when the list is empty. With three
     * themes it reads the Theme at position 2.
     */
    public int getLastThemeId() {
        if (getCount() > 0) {
            Theme theme = (Theme) getItem(getCount() - 1);
            return theme.idx;
        }
        return 0;
    }

    /**
     * Returns the adapter's own list object, so edits made through it appear once
     * notifyDataSetChanged is called.
     */
    public ThemeList getThemeList() {
        return themeList;
    }

    public void setItemClickListener(OnThemeClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return themeList.size();
    }

    @Override
    public Object getItem(int position) {
        return themeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // ViewHolder stores itself in the tag. Otherwise the holder is read back from the recycled
        // row's tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_theme, null);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Theme theme = (Theme) getItem(position);

        // A recycled row may still have a thumbnail load pending for an earlier Theme. Cancelling
        // it keeps that image from landing on this row.
        if (imageLoader.getLoadingUriForView(viewHolder.photoImage) != null) {
            imageLoader.cancelDisplayTask(viewHolder.photoImage);
        }

        // Every photo part starts hidden because a recycled row keeps the visibility from its
        // previous bind.
        viewHolder.photoContainer.setVisibility(View.GONE);
        viewHolder.photoImage.setVisibility(View.GONE);
        viewHolder.photoCheckText.setVisibility(View.GONE);
        viewHolder.photoCountText.setVisibility(View.GONE);
        // photoYn "Y" with photoConfirmYn "Y" shows the container, the thumbnail and, for more
        // than one photo, the count. photoYn "Y" with any other photoConfirmYn shows only the
        // container and the check text. Any other photoYn leaves all four parts hidden. equals is
        // called on these fields, so neither may be null.
        if (theme.photoYn.equals("Y")) {
            if (theme.photoConfirmYn.equals("Y")) {
                viewHolder.photoContainer.setVisibility(View.VISIBLE);
                viewHolder.photoImage.setVisibility(View.VISIBLE);

                // Only the photo at index 0 is loaded, with "&type=thumbNail" appended. A null URL
                // skips the load.
                String photoUrl = theme.getPhotoUrl(0);
                if (photoUrl != null) {
                    imageLoader.displayImage(
                            photoUrl + "&type=thumbNail",
                            viewHolder.photoImage,
                            displayOptions);
                }

                // A single photo shows no number, while 3 photos show "3".
                if (theme.getPhotoCount() > 1) {
                    viewHolder.photoCountText.setVisibility(View.VISIBLE);
                    viewHolder.photoCountText.setText(Integer.toString(theme.getPhotoCount()));
                }
            } else {
                viewHolder.photoContainer.setVisibility(View.VISIBLE);
                viewHolder.photoCheckText.setVisibility(View.VISIBLE);
            }
        }

        if (showTheme) {
            viewHolder.themeText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.themeText.setVisibility(View.GONE);
        }

        viewHolder.themeText.setText(theme.themeName);
        // A label handler is attached only when a text listener is set. It passes the Theme
        // captured for this bind.
        if (textClickListener != null) {
            viewHolder.themeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textClickListener.onThemeClick(view, theme);
                }
            });
        }

        // Plain content is set first. The branch below replaces it with styled HTML only when
        // replyCount is positive, so rows with no replies show the raw text.
        viewHolder.contentText.setText(theme.content);
        if (theme.replyCount > 0) {
            // Content is HTML-escaped before markup is added, so user text is not read as tags.
            // "\r\n" is replaced before "\n" so a CRLF becomes one break instead of leaving a
            // stray "\r". Spaces become &nbsp; because Html.fromHtml collapses runs of spaces.
            String messageHtml = TextUtils.htmlEncode(theme.content)
                    .replace("\r\n", "<br/>")
                    .replace("\n", "<br/>")
                    .replace(" ", "&nbsp;");
            // Content "a  b" with replyCount 12 becomes "a&nbsp;&nbsp;b" plus an orange count,
            // e.g. "(12)" if formatNumber returns "12".
            messageHtml += " <font color=\"#FF6600\">(" +
                    CommonUtils.formatNumber(theme.replyCount) + ")</font>";
            Spanned spanned = Html.fromHtml(messageHtml);
            viewHolder.contentText.setText(spanned);
        }

        // extra 필드는 상대적인 시간 기록용으로 사용하며 처음 표시할 때만 설정됨
        if (theme.timeAgo == null) {
            theme.timeAgo = CommonUtils.timeAgo(
                    CommonUtils.parseDate(theme.regDate));
        }
        // The colour depends only on sex being exactly "M"; any other value gets the second
        // colour. sex must not be null.
        String colorCode = theme.sex.equals("M") ? "#1E7CC2" : "#F85084";
        // If timeAgo is "5m", nickname is "abc" and getKoreanAge returns 30, this yields "5m"
        // followed by "abc" in colour and then "30세".
        String profileText = theme.timeAgo +
                " <font color=\"" + colorCode + "\">" + theme.nickname + "</font> " +
                CommonUtils.getKoreanAge(theme.birthYear) + "세";
        // Distance is added only when both coordinates are positive. A zero or negative latitude
        // or longitude leaves it out.
        if (theme.latitude > 0 && theme.longitude > 0) {
            profileText += " " + CommonUtils.getDistanceKm(theme.latitude, theme.longitude) + "km";
        }
        viewHolder.profileText.setText(Html.fromHtml(profileText));

        // The same cancellation applies to the author photo, for the same reason as the post
        // thumbnail.
        if (imageLoader.getLoadingUriForView(viewHolder.profilePhotoImage) != null) {
            imageLoader.cancelDisplayTask(viewHolder.profilePhotoImage);
        }

        viewHolder.profilePhotoImage.setVisibility(View.GONE);
        viewHolder.profilePhotoCheckText.setVisibility(View.GONE);
        // A null author, or photoYN other than "Y", leaves both parts hidden. A photo with
        // photoConfirmYN other than "Y" shows the check text. Otherwise the thumbnail is shown.
        if (theme.author != null && theme.author.photoYN.equals("Y")) {
            if (!theme.author.photoConfirmYN.equals("Y")) {
                viewHolder.profilePhotoCheckText.setVisibility(View.VISIBLE);
            } else {
                // Kept in a final local so that the click handler added after loading opens this
                // same URL in PhotoActivity under the "url" extra.
                final String profilePhotoUrl = theme.author.getPhotoUrl();
                viewHolder.profilePhotoImage.setVisibility(View.VISIBLE);
                // The click handler that opens PhotoActivity is attached only inside the listener's
                // callback. The photo is not clickable before that callback runs.
                imageLoader.displayImage(
                        profilePhotoUrl + "&type=thumbNail",
                        viewHolder.profilePhotoImage,
                        displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                super.onLoadingComplete(imageUri, view, bitmap);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, PhotoActivity.class);
                                        intent.putExtra("url", profilePhotoUrl);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                        });
            }
        }

        // The whole row reports taps with the Theme captured for this bind, and only when an item
        // listener is set.
        if (itemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onThemeClick(view, theme);
                }
            });
        }
        return convertView;
    }

    public void setTextClickListener(OnThemeClickListener listener) {
        this.textClickListener = listener;
    }

    public void setShowTheme(boolean showTheme) {
        this.showTheme = showTheme;
    }

    /**
     * Holds a row's child views so each bind skips findViewById. There is one holder per inflated
     * row, stored in that row's tag by the constructor.
     */
    private class ViewHolder {
        public FrameLayout photoContainer;
        public ImageView photoImage;
        public TextView photoCheckText;
        public TextView photoCountText;
        public TextView themeText;
        public TextView contentText;
        public TextView profileText;
        public ImageView profilePhotoImage;
        public TextView profilePhotoCheckText;

        public ViewHolder(View view) {
            photoContainer = (FrameLayout) view.findViewById(R.id.photo_fl);
            photoImage = (ImageView) view.findViewById(R.id.photo_iv);
            photoCheckText = (TextView) view.findViewById(R.id.photo_check_tv);
            photoCountText = (TextView) view.findViewById(R.id.photo_cnt_tv);
            themeText = (TextView) view.findViewById(R.id.theme_tv);
            contentText = (TextView) view.findViewById(R.id.content_tv);
            profileText = (TextView) view.findViewById(R.id.profile_tv);
            profilePhotoImage = (ImageView) view.findViewById(R.id.profile_photo_iv);
            profilePhotoCheckText = (TextView) view.findViewById(R.id.profile_photo_check_tv);
            view.setTag(this);
        }
    }
}
