/*
 * Binds a MarketList to list rows. getView reuses or inflates an item_market row and cancels any
 * image load still pending on a recycled photo view. It then fills the photo, content, author line
 * and action button from the post at that position. getDataList returns the same list object the
 * adapter draws from. A delete removes the post from that list only after the server confirms it,
 * then notifyDataSetChanged redraws.
 */
package o5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.market.MarketDeleteTask;
import app.utils.CommonUtils;
import callback.TaskCallback;
import dialogs.ChatDialogs;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.market.model.Market;
import marketlist.MarketList;

/**
 * Market post rows: photo thumbnail, content and the author line. The member's own post gets a
 * delete button (after a confirm, through MarketDeleteTask); another's post a message button.
 */
public class MarketListAdapter extends BaseAdapter {

    private final Context context;
    private final MarketList dataList;
    private final ImageLoader imageLoader;
    /**
     * Every image state shows the empty drawable, and loaded images are cached both in memory and
     * on disk.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public MarketListAdapter(Context context, MarketList dataList) {
        this.context = context;
        // A null list is replaced by an empty one, so getCount and getItem never see null.
        this.dataList = dataList == null ? new MarketList() : dataList;
        // The shared image loader is configured here only when nothing has configured it yet.
        if (!ImageLoader.getInstance().isInited()) {
            CommonUtils.initImageLoader(context);
        }
        this.imageLoader = ImageLoader.getInstance();
    }

    public MarketList getDataList() {
        return dataList;
    }

    /** The posts held, which the next page request skips. */
    public int getDataCount() {
        return dataList.size();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Market getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift after a delete.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_market, null);
        }
        ImageView photoView = (ImageView) view.findViewById(R.id.photo_iv);
        TextView titleView = (TextView) view.findViewById(R.id.title_tv);
        TextView profileView = (TextView) view.findViewById(R.id.profile_tv);
        Button actionButton = (Button) view.findViewById(R.id.action_btn);

        final Market market = getItem(position);

        // Cancels a load still pending for a recycled row, so that an earlier post's photo cannot
        // land in this row.
        imageLoader.cancelDisplayTask(photoView);
        // A thumbnail shows only when the post has a photo, the photo is confirmed, and the field
        // names at least one file; only the first file is shown, with &type=thumbNail appended.
        if (market.photoYN.equals("Y") && market.photoConfirmYN.equals("Y") && market.getPhotoCount() > 0) {
            photoView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(market.getPhotoUrl(0) + "&type=thumbNail", photoView, displayOptions);
        } else {
            photoView.setVisibility(View.GONE);
        }

        titleView.setText(market.content);

        // "M" gets one color; every other value, including empty, gets the other.
        String nicknameColor = market.sex.equals("M") ? "#1E7CC2" : "#F85084";
        // htmlEncode escapes the nickname, so a '<' or '&' in it cannot break the font markup that
        // Html.fromHtml parses.
        String profile = CommonUtils.timeAgo(CommonUtils.parseDate(market.regDate))
                + " <font color=\"" + nicknameColor + "\">" + TextUtils.htmlEncode(market.nickname) + "</font> "
                + CommonUtils.getKoreanAge(market.birthYear) + "세";
        // Distance shows only when both coordinates are positive; a missing key's default of 0
        // hides it.
        if (market.latitude > 0 && market.longitude > 0) {
            profile += " " + CommonUtils.getDistanceKm(market.latitude, market.longitude) + "km";
        }
        profileView.setText(Html.fromHtml(profile));

        // A post counts as one's own when userId matches the signed-in account id; this check
        // comes first, so one's own post never gets the message button.
        if (market.userId.equals(UserAccount.getInstance().id)) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("삭제\n하기");
            actionButton.setBackgroundResource(R.drawable.btn_negative_x);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(market);
                }
            });
        } else if (market.user != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("쪽지\n쓰기");
            actionButton.setBackgroundResource(R.drawable.btn_primary_x);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatDialogs.showSendDialog(context, "market", market.user);
                }
            });
        } else {
            // Every branch sets the visibility, because a reused row may still carry the previous
            // post's button.
            actionButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Deletion starts only from the positive button. On completion the post leaves the list only
     * if the task reports it deleted.
     */
    private void confirmDelete(final Market market) {
        new AlertDialog.Builder(context)
                .setTitle("확인")
                .setMessage("게시물을 삭제하시겠습니까?")
                .setPositiveButton("삭제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new MarketDeleteTask(context, market.idx, new TaskCallback<MarketDeleteTask>() {
                            @Override
                            public void onComplete(MarketDeleteTask task) {
                                if (task.isDeleted()) {
                                    // Market does not override equals, so remove(Object) finds
                                    // this exact instance.
                                    dataList.remove(market);
                                    notifyDataSetChanged();
                                }
                            }
                        }).execute();
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }
}
