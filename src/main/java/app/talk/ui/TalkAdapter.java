/*
 * Binds a TalkList to list rows or grid cells. It loads talk photos and profile photos through the
 * Universal Image Loader and wires buttons that open photo screens, a send dialog, a link, a
 * delete dialog or an external menu listener. All rows share one layout type chosen by
 * setViewType: 0 inflates the list layout with profile photo and action buttons, and any other
 * value inflates the grid layout. Because rows are recycled, getView hides every toggled view
 * before showing what the current talk needs. Deleting one's own talk goes through TalkDialogs and
 * then removeTalk, which drops the talk by id and refreshes the list.
 */
package app.talk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.common.PhotoListActivity;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.talk.model.Talk;

import app.talk.task.DeleteTalkTask;
import app.utils.CommonUtils;
import callback.TaskCallback;
import dialogs.ChatDialogs;
import app.talk.data.TalkList;
import app.talk.action.TalkDialogs;
import text.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class TalkAdapter extends BaseAdapter {

    final Context context;
    /**
     * May be null, in which case menu clicks do nothing.
     */
    private final OnTalkMenuListener menuListener;
    private final int talkLayout = R.layout.item_talk;
    private final int gridLayout = R.layout.item_talk_grid;
    private LayoutInflater inflater;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The empty drawable shows while loading, for an empty URI and on failure. The loader applies
     * power-of-2 subsampling and EXIF orientation.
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

    /**
     * 0 for list rows and 1 for grid cells; getItemViewType reads it for every position.
     */
    private int viewType = 0;
    /**
     * Never null after init, which substitutes an empty TalkList.
     */
    private TalkList talks;

    public TalkAdapter(Context context, OnTalkMenuListener onTalkMenuListener, TalkList talks) {
        this.context = context;
        this.menuListener = onTalkMenuListener;
        this.talks = talks;
        init();
    }

    private void init() {
        if (talks == null) {
            talks = new TalkList();
        }
        // newView needs the inflater, and init runs from the constructor, so it is set before any
        // getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            CommonUtils.initImageLoader(context);
        }
    }

    /**
     * Grid cells only look up the views they show, so their holders leave profilePhotoView,
     * profilePhotoCheckView, menuButton and actionButton null. getView touches those only when the
     * type is 0.
     */
    public View newView(int viewType) {
        TalkViewHolder holder = new TalkViewHolder();
        View view;
        if (viewType == 0) {
            view = inflater.inflate(talkLayout, null);
            holder.photoFrame = (FrameLayout) view.findViewById(R.id.photo_fl);
            holder.photoView = (ImageView) view.findViewById(R.id.photo_iv);
            holder.photoCheckView = (TextView) view.findViewById(R.id.photo_check_tv);
            holder.photoCountView = (TextView) view.findViewById(R.id.photo_cnt_tv);
            holder.titleView = (TextView) view.findViewById(R.id.title_tv);
            holder.profileView = (TextView) view.findViewById(R.id.profile_tv);
            holder.profilePhotoView = (ImageView) view.findViewById(R.id.profile_photo_iv);
            holder.profilePhotoCheckView = (TextView) view.findViewById(R.id.profile_photo_check_tv);
            holder.menuButton = (ImageButton) view.findViewById(R.id.menu_ib);
            holder.actionButton = (Button) view.findViewById(R.id.action_btn);
        } else {
            view = inflater.inflate(gridLayout, null);
            holder.photoFrame = (FrameLayout) view.findViewById(R.id.photo_fl);
            holder.photoView = (ImageView) view.findViewById(R.id.photo_iv);
            holder.photoCheckView = (TextView) view.findViewById(R.id.photo_check_tv);
            holder.photoCountView = (TextView) view.findViewById(R.id.photo_cnt_tv);
            holder.titleView = (TextView) view.findViewById(R.id.title_tv);
            holder.profileView = (TextView) view.findViewById(R.id.profile_tv);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public Talk getItem(int position) {
        return talks.get(position);
    }

    /**
     * Returns the index field of the last talk, or 0 when the list is empty; talks with index 10,
     * 11 and 12 give 12.
     */
    public int getLastTalkId() {
        int lastTalkId = 0;
        if (getCount() > 0) {
            Talk talk = getItem(getCount() - 1);
            lastTalkId = talk.index;
        }
        return lastTalkId;
    }

    public TalkList getTalks() {
        return talks;
    }

    @Override
    public int getCount() {
        return talks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position gets the same value, so changing viewType switches all rows. ListView
     * recycles views per type, which keeps list and grid views apart.
     */
    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        // A non-null view was recycled from the same type, so its tag is already a TalkViewHolder
        // for the matching layout.
        if (view == null)
            view = newView(type);

        final TalkViewHolder holder = (TalkViewHolder) view.getTag();

        final Talk talk = getItem(position);
        // 기존 ImageView 에 연결된 요청 취소
        if (imageLoader.getLoadingUriForView(holder.photoView) != null)
            imageLoader.cancelDisplayTask(holder.photoView);

        // All four photo views start hidden so nothing from a recycled row's earlier talk remains;
        // the branches below reveal only what applies.
        holder.photoFrame.setVisibility(View.GONE);
        holder.photoView.setVisibility(View.GONE);
        holder.photoCheckView.setVisibility(View.GONE);
        holder.photoCountView.setVisibility(View.GONE);
        // The image shows only when photoYn and photoConfirmYn are both "Y"; with photoYn "Y" but
        // not checked, the check placeholder shows instead.
        if (talk.photoYn.equals("Y")) {
            if (talk.photoConfirmYn.equals("Y")) {
                holder.photoFrame.setVisibility(View.VISIBLE);
                holder.photoView.setVisibility(View.VISIBLE);
                String photoUrl = talk.getPhotoUrl(0);
                if (photoUrl != null) {
                    // The thumbnail parameter is appended with '&', so it joins the query string
                    // already in the photo URL.
                    imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.photoView, displayOptions);
                    holder.photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PhotoListActivity.class);
                            // The whole Talk is passed under the key photoList, not only the first
                            // URL shown here.
                            intent.putExtra("photoList", talk);
                            context.startActivity(intent);
                        }
                    });
                }
                // The count badge appears only for more than one photo, so three photos show "3"
                // and a single photo leaves it hidden.
                if (talk.getPhotoCount() > 1) {
                    holder.photoCountView.setVisibility(View.VISIBLE);
                    holder.photoCountView.setText(Integer.toString(talk.getPhotoCount()));
                }
            } else {
                holder.photoFrame.setVisibility(View.VISIBLE);
                holder.photoCheckView.setVisibility(View.VISIBLE);
            }
        } else if (talk.showProfilePhotoYn.equals("Y")) {
            // Without an own photo and with showProfilePhotoYn "Y", the author's profile photo fills
            // the photo slot under the same checked rule.
            User user = talk.user;
            if (user != null && user.photoConfirmYN.equals("Y")) {
                holder.photoFrame.setVisibility(View.VISIBLE);
                holder.photoView.setVisibility(View.VISIBLE);

                final String photoUrl = user.getPhotoUrl();
                if (photoUrl != null) {
                    // The click handler is set in this callback, which receives the loaded bitmap,
                    // so PhotoActivity opens only after the image has loaded. A recycled row's
                    // click from its earlier talk is dropped until then.
                    holder.photoView.setOnClickListener(null);
                    imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.photoView, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, PhotoActivity.class);
                                    intent.putExtra("url", photoUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    });
                }
            } else {
                holder.photoFrame.setVisibility(View.VISIBLE);
                holder.photoCheckView.setVisibility(View.VISIBLE);
            }
        }

        // 톡 글씨 관련
        holder.titleView.setText(talk.content);
        // color holds hex digits without '#'. Empty text is drawn black; otherwise a value like
        // "FF0000" is parsed as "#FF0000".
        if (StringUtils.isEmpty(talk.color)) {
            holder.titleView.setTextColor(Color.BLACK);
        } else {
            holder.titleView.setTextColor(Color.parseColor("#" + talk.color));
        }

        // 프로필 관련
        String nicknameColor = talk.sex.equals("M") ? "#1E7CC2" : "#F85084";
        String profileString = "";
        if (type == 0) {
            // The formatted date is cached in timeAgo, so it is parsed once per talk and reused
            // on later binds.
            if (talk.timeAgo == null) {
                talk.timeAgo = CommonUtils.timeAgo(CommonUtils.parseDate(talk.regDate));
            }
            // Builds HTML from timeAgo, the colored nickname and the getKoreanAge result with its
            // suffix. The nickname is HTML-escaped so markup typed into it shows as text instead
            // of breaking the font tag. String.valueOf turns a null nickname into "null".
            profileString = talk.timeAgo + " " + "<font color=\"" + nicknameColor + "\">" + TextUtils.htmlEncode(String.valueOf(talk.nickname)) + "</font>" + " " + CommonUtils.getKoreanAge(talk.birthYear) + "세";
            // Distance is added only when both coordinates are positive, so talks with a zero or
            // negative latitude or longitude get none.
            if (talk.latitude > 0 && talk.longitude > 0) {
                profileString += " " + CommonUtils.getDistanceKm(talk.latitude, talk.longitude) + "km";
            }
        } else if (type == 1) {
            // Grid cells show the same text without the elapsed time.
            profileString = "<font color=\"" + nicknameColor + "\">" + TextUtils.htmlEncode(String.valueOf(talk.nickname)) + "</font>" + " " + CommonUtils.getKoreanAge(talk.birthYear) + "세";
            if (talk.latitude > 0 && talk.longitude > 0) {
                profileString += " " + CommonUtils.getDistanceKm(talk.latitude, talk.longitude) + "km";
            }
        }
        // Html.fromHtml turns the font tags into colored spans.
        holder.profileView.setText(Html.fromHtml(profileString));

        // 섬네일
        if (type == 0) {
            // Same recycling reason as for photoView: a pending load of the previous talk's
            // profile photo must not land on this row.
            if (imageLoader.getLoadingUriForView(holder.profilePhotoView) != null) {
                imageLoader.cancelDisplayTask(holder.profilePhotoView);
            }

            holder.profilePhotoView.setVisibility(View.GONE);
            holder.profilePhotoCheckView.setVisibility(View.GONE);

            User user = talk.user;
            // photoYN on the user decides whether anything shows; photoConfirmYN chooses between
            // the image and the check placeholder.
            if (user != null && user.photoYN.equals("Y")) {
                if (talk.user.photoConfirmYN.equals("Y")) {
                    final String profilePhotoUrl = talk.user.getPhotoUrl();
                    holder.profilePhotoView.setVisibility(View.VISIBLE);
                    // As with the profile photo in the photo slot, the click that opens
                    // PhotoActivity is attached only once the bitmap has loaded.
                    imageLoader.displayImage(profilePhotoUrl + "&type=thumbNail", holder.profilePhotoView, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, PhotoActivity.class);
                                    intent.putExtra("url", profilePhotoUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    });
                } else {
                    holder.profilePhotoCheckView.setVisibility(View.VISIBLE);
                }
            }

            // Initialize
            holder.menuButton.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.GONE);

            // Notice rows get only a link button, and only when redirectUrl is non-empty. An empty
            // one returns with both buttons hidden and skips the rest of the method.
            if (talk.notice) {
                if (talk.redirectUrl.isEmpty()) {
                    return view;
                }

                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText("확인\n하기");
                holder.actionButton.setBackgroundResource(R.drawable.btn_primary_x);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW hands redirectUrl to whichever app handles that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(talk.redirectUrl));
                        context.startActivity(intent);
                    }
                });
            } else {
                // Compares the author with the signed-in account. The author gets a delete button
                // instead of the menu and message buttons.
                if (talk.userId.equals(UserAccount.getInstance().id)) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText("삭제\n하기");
                    holder.actionButton.setBackgroundResource(R.drawable.btn_negative_x);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TalkDialogs.delete(context, talk, new TaskCallback<DeleteTalkTask>() {
                                @Override
                                public void onComplete(DeleteTalkTask target) {
                                    // removeTalk runs only if the task reports a deletion, so a
                                    // failed or declined delete leaves the row in place.
                                    if (target.isDeleted()) {
                                        removeTalk(talk);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Show menu button
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menuListener != null) {
                                menuListener.onMenuClick(v, talk);
                            }
                        }
                    });

                    // Show chat button
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText("쪽지\n쓰기");
                    holder.actionButton.setBackgroundResource(R.drawable.btn_primary_x);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatDialogs.showSendDialog(context, "talk", talk.user);
                        }
                    });
                }
            }
        } else if (type == 1) {
            // Grid cells have no buttons, so the whole cell opens the send dialog for the talk's
            // user. Each bind replaces the listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatDialogs.showSendDialog(context, "talk", talk.user);
                }
            });
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return a value below this count, so viewType may only be 0 or 1.
        return 2;
    }

    public void removeTalk(Talk talk) {
        // Looks the talk up by its index field rather than by row position. A talk that is no
        // longer present changes nothing, but the list is still refreshed.
        int index = talks.indexOfId(talk.index);
        if (index != -1) {
            talks.remove(index);
        }

        notifyDataSetChanged();
    }

    /**
     * Only rows bound after this call use the new type.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Kept as each row's tag so recycled rows skip the findViewById lookups; fields absent from
     * the grid layout stay null.
     */
    class TalkViewHolder {
        FrameLayout photoFrame;
        ImageView photoView;
        TextView photoCheckView;
        TextView photoCountView;
        TextView titleView;
        TextView profileView;
        ImageView profilePhotoView;
        TextView profilePhotoCheckView;
        ImageButton menuButton;
        Button actionButton;
    }

    /**
     * Called when the menu button on another user's talk is pressed, with the clicked view and
     * that talk.
     */
    public static interface OnTalkMenuListener {
        void onMenuClick(View view, Talk talk);
    }
}
