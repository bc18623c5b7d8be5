/*
 * Binds a ThemeReplyList to item_theme_reply rows for a reply thread. Each row's background and
 * left marker follow its depth, and depth-2 replies are prefixed with the user they answer. Every
 * notifyDataSetChanged call sorts the list in place with Collections.sort before the views
 * refresh, so positions follow the replies' natural order. fitListViewHeight builds and measures
 * every row to set a ListView's height to its full content. Each row has a menu button that
 * forwards to the OnReplyClickListener, and for replies by other users an action button that opens
 * ChatDialogs' send dialog for the author.
 */
package app.theme.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import dialogs.ChatDialogs;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.data.ThemeReplyList;
import kr.co.dratavik.app.theme.model.ThemeReply;
import app.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ThemeReplyAdapter extends BaseAdapter {

    /**
     * Receives taps on a row's menu button together with the reply bound to that row.
     */
    public interface OnReplyClickListener {
        void onReplyClick(View view, ThemeReply reply);
    }

    private final Context context;
    /**
     * Fixed at construction and may be null. Each tap checks it, so a null listener makes menu
     * taps do nothing.
     */
    private final OnReplyClickListener replyClickListener;
    /**
     * Replaced with an empty list when null, so getCount and getItem use it without checks.
     */
    private ThemeReplyList replyList;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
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

    public ThemeReplyAdapter(Context context, OnReplyClickListener listener, ThemeReplyList replyList) {
        this.context = context;
        this.replyClickListener = listener;
        this.replyList = replyList;

        // Runs in the constructor. It also sets up the shared image loader if nothing has done so
        // yet.
        initialize();
    }

    private void initialize() {
        if (replyList == null) {
            replyList = new ThemeReplyList();
        }

        // init image loader
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }
    }

    /**
     * Returns the adapter's own list. After editing it, call notifyDataSetChanged, which also
     * re-sorts it.
     */
    public ThemeReplyList getReplyList() {
        return replyList;
    }

    /**
     * Calls getView with a null convertView for every reply, so each row is freshly inflated and
     * measured against the list's current width with unbounded height. The list must already have
     * layout params. Because this runs getView, it also starts the author photo loads for every
     * row.
     */
    public void fitListViewHeight(ListView listView) {
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < getCount(); i++) {
            View listItem = getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // n rows have n - 1 dividers, so 3 rows of 100px with a 2px divider give 304. With no rows
        // the result is 0.
        layoutParams.height = totalHeight +
                (listView.getDividerHeight() * Math.max(getCount() - 1, 0));
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    @Override
    public int getCount() {
        return replyList.size();
    }

    @Override
    public Object getItem(int position) {
        return replyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when sorting or inserting reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_theme_reply, null);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ThemeReply reply = (ThemeReply) getItem(position);

        // Depth 0 rows get the light background and no left marker. Every other depth gets the
        // grey background and the marker.
        if (reply.depth == 0) {
            viewHolder.container.setBackgroundColor(Color.parseColor("#FFFFEE"));
            viewHolder.replyLeftImage.setVisibility(View.GONE);
        } else {
            viewHolder.container.setBackgroundColor(Color.parseColor("#EEEEEE"));
            viewHolder.replyLeftImage.setVisibility(View.VISIBLE);
        }

        // Both parts are reset first because recycled rows keep their old visibility.
        viewHolder.profileImage.setVisibility(View.GONE);
        viewHolder.profileCheckText.setVisibility(View.GONE);
        if (reply.author != null && reply.author.photoYN.equals("Y")) {
            if (!reply.author.photoConfirmYN.equals("Y")) {
                viewHolder.profileCheckText.setVisibility(View.VISIBLE);
            } else {
                // Captured in a final local so that the handler added after loading opens this URL
                // in PhotoActivity under the "url" extra.
                final String profilePhotoUrl = reply.author.getPhotoUrl();
                viewHolder.profileImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(
                        profilePhotoUrl + "&type=thumbNail",
                        viewHolder.profileImage,
                        displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                super.onLoadingComplete(imageUri, view, bitmap);
                                // The click is attached only once the bitmap has loaded, so a
                                // failed load leaves the photo without this handler.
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

        // Depth 0 and 1 show the content as plain text. Only depth 2 is escaped and turned into
        // HTML, with line breaks and spaces kept as in ThemeAdapter.
        CharSequence content = reply.content;
        if (reply.depth == 2) {
            String contentHtml = TextUtils.htmlEncode(reply.content)
                    .replace("\r\n", "<br/>")
                    .replace("\n", "<br/>")
                    .replace(" ", "&nbsp;");
            // A null targetUser gets a grey fixed label in place of a nickname. Otherwise the
            // target's nickname is shown in the colour chosen by whether sex is "M".
            if (reply.targetUser == null) {
                content = Html.fromHtml(
                        "<font color=\"#AAAAAA\">탈퇴회원</font> " +
                        contentHtml);
            } else {
                String colorCode = reply.targetUser.sex.equals("M") ? "#1E7CC2" : "#F85084";
                content = Html.fromHtml(
                        "<font color=\"" + colorCode + "\">" + reply.targetUser.nickname + "</font> " +
                        contentHtml);
            }
        }
        viewHolder.contentText.setText(content);

        // extra 필드는 상대적인 시간 기록용으로 사용하며 처음 표시할 때만 설정됨
        if (reply.timeAgo == null) {
            reply.timeAgo = CommonUtils.timeAgo(
                    CommonUtils.parseDate(reply.regDate));
        }
        String profileText;
        // With an author, the line holds the time, the coloured nickname, the getKoreanAge value
        // and the distance when both coordinates are positive. Without an author, it uses the
        // nickname and sex stored on the reply and ends with a grey fixed label, with no age or
        // distance.
        if (reply.author != null) {
            String colorCode = reply.author.sex.equals("M") ? "#1E7CC2" : "#F85084";
            profileText = reply.timeAgo +
                    " <font color=\"" + colorCode + "\">" + reply.author.nickname + "</font> " +
                    CommonUtils.getKoreanAge(reply.author.birthYear) + "세";
            if (reply.latitude > 0 && reply.longitude > 0) {
                profileText += " " + CommonUtils.getDistanceKm(reply.latitude, reply.longitude) + "km";
            }
        } else {
            String colorCode = reply.sex.equals("M") ? "#1E7CC2" : "#F85084";
            profileText = reply.timeAgo +
                    " <font color=\"" + colorCode + "\">" + reply.nickname + "</font>" +
                    "  <font color=\"#AAAAAA\">탈퇴회원</font>";
        }
        viewHolder.profileText.setText(Html.fromHtml(profileText));

        // Set on every bind, so a recycled row always reports the reply it currently shows.
        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (replyClickListener != null) {
                    replyClickListener.onReplyClick(view, reply);
                }
            }
        });

        // Shown only when the reply has an author and its userId differs from the id on the
        // UserAccount instance. reply.userId must not be null.
        if (reply.author != null &&
                !reply.userId.equals(UserAccount.getInstance().id)) {
            viewHolder.actionButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.actionButton.setVisibility(View.GONE);
        }
        // The author check is repeated at tap time, and the handler uses the reply captured for
        // this bind.
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reply.author == null) {
                    return;
                }
                ChatDialogs.showSendDialog(context, "theme", reply.author);
            }
        });
        return convertView;
    }

    /**
     * Any caller that changes the list and notifies gets it reordered. ThemeReply must therefore
     * be comparable for Collections.sort, and positions taken before the call may point to other
     * replies afterwards.
     */
    @Override
    public void notifyDataSetChanged() {
        Collections.sort(replyList);
        super.notifyDataSetChanged();
    }

    /**
     * Holds a row's child views so each bind skips findViewById. The constructor stores the holder
     * in the row's tag for reuse.
     */
    private class ViewHolder {
        public LinearLayout container;
        public ImageView replyLeftImage;
        public ImageView profileImage;
        public TextView profileCheckText;
        public TextView contentText;
        public TextView profileText;
        public ImageButton menuButton;
        public Button actionButton;

        public ViewHolder(View view) {
            container = (LinearLayout) view.findViewById(R.id.container_ll);
            replyLeftImage = (ImageView) view.findViewById(R.id.reply_left_iv);
            profileImage = (ImageView) view.findViewById(R.id.profile_photo_iv);
            profileCheckText = (TextView) view.findViewById(R.id.profile_photo_check_tv);
            contentText = (TextView) view.findViewById(R.id.content_tv);
            profileText = (TextView) view.findViewById(R.id.profile_tv);
            menuButton = (ImageButton) view.findViewById(R.id.menu_ib);
            actionButton = (Button) view.findViewById(R.id.action_btn);
            view.setTag(this);
        }
    }
}
