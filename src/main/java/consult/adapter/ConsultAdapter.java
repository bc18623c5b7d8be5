/*
 * Binds a ConsultList to item_consult rows for an Android list view: getCount and getItem read the
 * list, and getView fills a recycled or newly inflated row for one Consult. Each row shows at most
 * one photo area (the post's own photos, the author's profile photo, or a placeholder text), a
 * profile line built as HTML, and an action button. Whether the post belongs to the signed-in
 * UserAccount decides the controls: a delete button for the user's own posts, or a menu button and
 * a send-message button for other users' posts. A confirmed delete calls removeConsult, which
 * updates the shared list and refreshes the view. Image loading uses the Universal Image Loader
 * singleton, and init makes sure it is set up before any row is bound.
 */
package consult.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import api.ConsultApi;
import callback.TaskCallback;
import data.ConsultList;
import dialogs.ChatDialogs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.common.PhotoListActivity;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.consult.model.Consult;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import app.consult.task.DeletePostTask;
import app.utils.CommonUtils;

/**
 * 고민 상담 목록을 화면 항목으로 표시하는 어댑터다.
 * 사진 보기, 쪽지 쓰기, 삭제 같은 동작을 각 항목에 연결한다.
 */
public class ConsultAdapter extends BaseAdapter {
    /**
     * Replaced in init by the same singleton; if the loader was not yet set up, init sets it up
     * through CommonUtils before getView can call displayImage.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Taken from the context in init; getView uses it only when no recycled row is passed in.
     */
    private LayoutInflater inflater;

    /**
     * Never null after construction, because init swaps a null list for an empty one, so getCount
     * on an empty adapter returns 0.
     */
    private ConsultList consultList;

    /**
     * May be null; the menu click handler checks it before calling.
     */
    private final OnMenuClickListener menuClickListener;

    final Context context;

    /**
     * Shows R.drawable.empty while loading, for an empty URI and on failure, so a recycled row
     * never keeps an earlier item's picture. Images are downsampled by powers of two, cached in
     * memory and on disk, and turned according to their EXIF orientation.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .delayBeforeLoading(0)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * 한 행의 뷰 참조를 보관한다.
     */
    class ViewHolder {
        /**
         * A ViewHolder is stored as the row's tag, so a recycled row reuses these references
         * instead of calling findViewById again.
         */
        FrameLayout photoFrame;
        ImageView photoImage;
        TextView photoCheckText;
        TextView photoCountText;
        TextView titleText;
        TextView profile1Text;
        TextView profile2Text;
        TextView certText;
        ImageButton menuButton;
        Button actionButton;
        TextView chocoText;
    }

    /**
     * 항목의 메뉴 버튼이 눌렸을 때 호출된다.
     */
    public interface OnMenuClickListener {
        /**
         * anchor is the clicked menu button. This is called only for rows whose post belongs to
         * another user.
         */
        void onMenuClick(View anchor, Consult consult);
    }

    /**
     * context must not be null because init uses it right away; a null consultList is accepted and
     * becomes an empty list.
     */
    public ConsultAdapter(Context context, OnMenuClickListener listener, ConsultList consultList) {
        this.context = context;
        this.menuClickListener = listener;
        this.consultList = consultList;
        init();
    }

    private void init() {
        if (this.consultList == null) {
            this.consultList = new ConsultList();
        }
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        if (!this.imageLoader.isInited()) {
            CommonUtils.initImageLoader(this.context);
        }
    }

    /**
     * 어댑터가 표시하는 상담 목록을 반환한다.
     */
    public ConsultList getConsultList() {
        return this.consultList;
    }

    @Override
    public Consult getItem(int position) {
        // position is used directly as the list index.
        return this.consultList.get(position);
    }

    /**
     * 같은 idx의 상담을 목록에서 제거하고 화면을 갱신한다.
     */
    public void removeConsult(Consult consult) {
        // The lookup is by consult.idx rather than by object identity, so a different Consult
        // object with the same idx still removes the row. If no match is found, nothing is
        // removed, but the view is refreshed anyway.
        int index = this.consultList.indexOf(consult.idx);
        if (index != -1) {
            this.consultList.remove(index);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.consultList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a removal and are not stable.
        return position;
    }

    /**
     * 상담 항목 한 행을 구성한다.
     * 자신의 글이면 삭제 버튼을, 아니면 메뉴와 쪽지 쓰기 버튼을 표시한다.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // attachToRoot is false because the AdapterView adds the row itself.
            convertView = this.inflater.inflate(R.layout.item_consult, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photoFrame = (FrameLayout) convertView.findViewById(R.id.photo_fl);
            viewHolder.photoImage = (ImageView) convertView.findViewById(R.id.photo_iv);
            viewHolder.photoCheckText = (TextView) convertView.findViewById(R.id.photo_check_tv);
            viewHolder.photoCountText = (TextView) convertView.findViewById(R.id.photo_cnt_tv);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_tv);
            viewHolder.profile1Text = (TextView) convertView.findViewById(R.id.profile1_tv);
            viewHolder.profile2Text = (TextView) convertView.findViewById(R.id.profile2_tv);
            viewHolder.certText = (TextView) convertView.findViewById(R.id.cert_tv);
            viewHolder.menuButton = (ImageButton) convertView.findViewById(R.id.menu_ib);
            viewHolder.actionButton = (Button) convertView.findViewById(R.id.action_btn);
            viewHolder.chocoText = (TextView) convertView.findViewById(R.id.choco_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Consult consult = getItem(position);
        // A recycled ImageView may still have a load running for its earlier item; cancelling it
        // keeps that image from landing in this row.
        if (this.imageLoader.getLoadingUriForView(viewHolder.photoImage) != null) {
            this.imageLoader.cancelDisplayTask(viewHolder.photoImage);
        }
        // All photo views are hidden first because the row may be recycled; each branch below
        // shows only the views it needs. If neither photoYN nor showProfilePhotoYN is "Y", the
        // whole photo area stays hidden.
        viewHolder.photoFrame.setVisibility(View.GONE);
        viewHolder.photoImage.setVisibility(View.GONE);
        viewHolder.photoCheckText.setVisibility(View.GONE);
        viewHolder.photoCountText.setVisibility(View.GONE);
        // Post photos take priority over the profile photo. A confirmed photo shows a thumbnail,
        // and an unconfirmed one shows only the check text.
        if (consult.photoYN.equals("Y")) {
            if (consult.photoConfirmYN.equals("Y")) {
                viewHolder.photoFrame.setVisibility(View.VISIBLE);
                viewHolder.photoImage.setVisibility(View.VISIBLE);
                final String url = consult.getPhotoUrl(0);
                if (url != null) {
                    // The thumbnail is requested by adding a type parameter to the first photo's
                    // URL.
                    this.imageLoader.displayImage(url + "&type=thumbNail", viewHolder.photoImage, this.displayOptions);
                    viewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole Consult is passed as the "photoList" extra, so the photo
                            // list screen can show every photo of the post.
                            Intent intent = new Intent(ConsultAdapter.this.context, PhotoListActivity.class);
                            intent.putExtra("photoList", consult);
                            ConsultAdapter.this.context.startActivity(intent);
                        }
                    });
                }
                // The count badge appears only for two or more photos, for example 3 photos shows
                // "3"; a single photo shows no badge.
                if (consult.getPhotoCount() > 1) {
                    viewHolder.photoCountText.setVisibility(View.VISIBLE);
                    viewHolder.photoCountText.setText(Integer.toString(consult.getPhotoCount()));
                }
            } else {
                viewHolder.photoFrame.setVisibility(View.VISIBLE);
                viewHolder.photoCheckText.setVisibility(View.VISIBLE);
            }
        } else if (consult.showProfilePhotoYN.equals("Y")) {
            // Reached only when the post has no photos. The profile photo is shown only when the
            // author exists and has a confirmed profile photo.
            User user = consult.user;
            if (user != null && user.photoConfirmYN.equals("Y")) {
                viewHolder.photoFrame.setVisibility(View.VISIBLE);
                viewHolder.photoImage.setVisibility(View.VISIBLE);
                final String profilePhotoUrl = consult.user.getPhotoUrl();
                if (profilePhotoUrl != null) {
                    // A recycled row's click from its earlier item is dropped until this load completes.
                    viewHolder.photoImage.setOnClickListener(null);
                    this.imageLoader.displayImage(profilePhotoUrl + "&type=thumbNail",
                            viewHolder.photoImage,
                            this.displayOptions,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // The click is set on the view the loader passes back after a
                                    // successful load. It opens PhotoActivity with the URL without
                                    // the thumbnail parameter.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(ConsultAdapter.this.context, PhotoActivity.class);
                                            intent.putExtra("url", profilePhotoUrl);
                                            ConsultAdapter.this.context.startActivity(intent);
                                        }
                                    });
                                }
                            });
                }
            } else {
                // Reached when there is no author or the profile photo is not confirmed; only the
                // placeholder text is shown.
                viewHolder.photoFrame.setVisibility(View.VISIBLE);
                viewHolder.photoCheckText.setVisibility(View.VISIBLE);
            }
        }
        viewHolder.titleText.setText(consult.content);
        String profile1ColorCode;
        // Only "M" selects the male style; any other value selects the female style for both the
        // badge and the nickname colour.
        if (consult.sex.equals("M")) {
            viewHolder.certText.setBackgroundResource(R.drawable.box_male_default);
            viewHolder.certText.setTextColor(Color.parseColor("#1E7AC3"));
            profile1ColorCode = "#1E7CC2";
        } else {
            viewHolder.certText.setBackgroundResource(R.drawable.box_female_default);
            viewHolder.certText.setTextColor(Color.parseColor("#FF42B3"));
            profile1ColorCode = "#F85084";
        }
        // Built as HTML: the relative post time followed by the nickname in a coloured font tag.
        // The nickname is HTML-encoded so markup in it shows as plain text, and String.valueOf
        // turns a null nickname into "null".
        String profile1 =
                CommonUtils.timeAgo(CommonUtils.parseDate(consult.regDate)) + " <font color=\"" + profile1ColorCode + "\">" + TextUtils.htmlEncode(String.valueOf(consult.nickname)) + "</font>";
        // Age in Korean counting with the 세 suffix. Distance is added only when both coordinates
        // are positive, for example 37.5 and 127.0 give "<age>세 <n>km". A zero or negative
        // coordinate leaves out the distance.
        String profile2 = CommonUtils.getKoreanAge(consult.birthYear) + "세";
        if (consult.latitude > 0.0 && consult.longitude > 0.0) {
            profile2 =
                    profile2 + " " + CommonUtils.getDistanceKm(consult.latitude, consult.longitude) + "km";
        }
        viewHolder.profile1Text.setText(Html.fromHtml(profile1));
        viewHolder.profile2Text.setText(Html.fromHtml(profile2));
        // The badge colours were set above for every row; this line only decides whether the badge
        // is visible.
        if (consult.certYN.equals("Y")) {
            viewHolder.certText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.certText.setVisibility(View.GONE);
        }
        // Hidden by default so a recycled row from another user's post does not keep its menu on
        // the user's own post.
        viewHolder.menuButton.setVisibility(View.GONE);
        // Ownership compares the post's userId with the signed-in UserAccount id.
        if (consult.userId.equals(UserAccount.getInstance().id)) {
            viewHolder.actionButton.setText("삭제\n하기");
            viewHolder.actionButton.setBackgroundResource(R.drawable.btn_negative_x);
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes through ConsultApi. The row is removed only when the task
                    // reports that the post was deleted; otherwise the list stays as it is.
                    ConsultApi.deletePost(ConsultAdapter.this.context, consult, new TaskCallback<DeletePostTask>() {
                        @Override
                        public void onComplete(DeletePostTask task) {
                            if (task.isDeleted()) {
                                ConsultAdapter.this.removeConsult(consult);
                            }
                        }
                    });
                }
            });
        } else {
            // For other users' posts the same button sends a message instead, and the menu button
            // is shown.
            viewHolder.menuButton.setVisibility(View.VISIBLE);
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConsultAdapter.this.menuClickListener != null) {
                        ConsultAdapter.this.menuClickListener.onMenuClick(v, consult);
                    }
                }
            });
            viewHolder.actionButton.setText("쪽지\n쓰기");
            viewHolder.actionButton.setBackgroundResource(R.drawable.btn_primary_x);
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the send dialog with the "consult" type, aimed at the post's author,
                    // with the post attached.
                    ChatDialogs.showSendDialogWithTarget(ConsultAdapter.this.context, "consult",
                            consult.user, consult);
                }
            });
        }
        // Shows the post's choco value with the 초코 suffix.
        viewHolder.chocoText.setText(consult.choco + "초코");
        return convertView;
    }

}
