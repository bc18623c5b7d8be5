/*
 * Binds a list of User objects to people rows. The list is the caller's own reference, so items
 * the load task adds appear after notifyDataSetChanged. getView resets the recycled photo before
 * loading a thumbnail, builds the coloured HTML profile line with an optional distance, and sets
 * click handlers for each row. removeItem and setUserAccount change state and refresh the list
 * themselves; setRecentMode does not.
 */
package adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import app.utils.CommonUtils;
import dialogs.ChatDialogs;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;
import kr.co.dratavik.app.common.model.UserAccount;

/**
 * Member rows of the people tab: photo, nickname with age (and distance outside recent mode), intro
 * and a message button. Tapping a row hands it to the ItemClickListener (report/block menu).
 */
public class PeopleAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(View view, User user);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final List<User> users;
    private final LayoutInflater inflater;
    /**
     * Starts as the singleton until setUserAccount replaces it.
     */
    private UserAccount userAccount = UserAccount.getInstance();
    private boolean recentMode = false;

    private final ImageLoader imageLoader;
    /**
     * The empty drawable shows while loading, for a missing address and on failure; images are
     * downsampled by powers of two and cached in memory and on disk.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public PeopleAdapter(Context context, ItemClickListener itemClickListener, List<User> users) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        // A null list becomes an empty one, so getUsers() never returns null.
        this.users = users != null ? users : new ArrayList<User>();
        this.inflater = LayoutInflater.from(context);
        // Runs before getInstance() so the shared loader is configured first.
        CommonUtils.initImageLoader(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    /** The list this adapter owns, which the load task fills page by page. */
    public List<User> getUsers() {
        return users;
    }

    /** Recent lists are ordered by time, so their rows leave out the distance. */
    public void setRecentMode(boolean recentMode) {
        // Does not notify; takes effect as rows are next bound.
        this.recentMode = recentMode;
    }

    /** The account whose position the distances are measured from. */
    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
        notifyDataSetChanged();
    }

    /** Removes every row of that member (matched by id). */
    public void removeItem(User user) {
        // Walks backwards so a removal does not shift rows still to be checked; e.g. matches at 2
        // and 3 are both removed.
        for (int i = users.size() - 1; i >= 0; i--) {
            // Calls equals on each stored id, so stored ids must be non-null.
            if (users.get(i).id.equals(user.id)) {
                users.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_people, parent, false);
        }
        final User user = getItem(position);
        ImageView photoView = (ImageView) view.findViewById(R.id.photo_iv);
        TextView photoCheckView = (TextView) view.findViewById(R.id.photo_check_tv);

        // Cancels any load still running for a recycled view so an earlier member's photo cannot
        // arrive late.
        imageLoader.cancelDisplayTask(photoView);
        photoView.setImageResource(R.drawable.empty);
        photoCheckView.setVisibility(View.GONE);
        // Three cases: no photo leaves the placeholder, an unconfirmed photo shows the check
        // label, and a confirmed one loads the thumbnail.
        if (user.photoYN.equals("Y")) {
            if (user.photoConfirmYN.equals("Y")) {
                imageLoader.displayImage(user.getPhotoUrl() + "&type=thumbNail", photoView, displayOptions);
            } else {
                photoCheckView.setVisibility(View.VISIBLE);
            }
        }

        String color = user.sex.equals("M") ? "#1E7CC2" : "#F85084";
        // The nickname is HTML-escaped so markup in it shows as plain text; String.valueOf turns a
        // null nickname into "null".
        String profile = "<font color=\"" + color + "\">" + TextUtils.htmlEncode(String.valueOf(user.nickname)) + "</font> "
                + CommonUtils.getKoreanAge(user.birthYear) + "세";
        // Distance needs a list that is not recent, and positive latitude and longitude on both
        // sides; zero or negative coordinates count as unknown.
        if (!recentMode && userAccount.latitude > 0 && userAccount.longitude > 0 && user.latitude > 0 && user.longitude > 0) {
            profile += " " + CommonUtils.getDistanceKm(user.latitude, user.longitude) + "km";
        }
        ((TextView) view.findViewById(R.id.profile_tv)).setText(Html.fromHtml(profile));
        ((TextView) view.findViewById(R.id.intro_tv)).setText(user.intro);

        // Both listeners are replaced on each bind so a recycled row acts on its current user.
        view.findViewById(R.id.action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatDialogs.showSendDialog(context, "people", user);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, row taps do nothing.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, user);
                }
            }
        });
        return view;
    }
}
