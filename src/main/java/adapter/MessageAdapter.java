/*
 * Backs a ListView of conversations. reload() refills the shared MessageList from ChatStore with
 * the current filter, shows or hides the empty notice, then notifies the list. getView then binds
 * each Message into a recycled row through a ViewHolder kept in the row's tag. setFilter only
 * stores the value; it takes effect at the next reload(). Item ids are room ids, so a row's id
 * follows its conversation rather than its position.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.chat.ChatStore;
import app.model.MessageList;
import app.utils.CommonUtils;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.message.MessageActivity;
import kr.co.dratavik.app.message.model.Message;

/**
 * The conversation list of the message tab: one row per conversation ChatStore keeps (unread
 * first), all of them or only friends' ("all"/"friend"). A tap opens the conversation.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Final and filled in place by loadChatList, so a reference taken from getItems() stays
     * current across reloads.
     */
    private final MessageList items = new MessageList();
    /**
     * Passed unchanged to loadChatList; here only "friend" changes anything, choosing the friend
     * wording of the empty notice.
     */
    private String filter = "all";
    private TextView headerView;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public MessageList getItems() {
        return items;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Does not reload; call reload() afterwards for the new filter to show.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The notice shown above the list while it has no rows. */
    public void setHeaderView(TextView headerView) {
        this.headerView = headerView;
    }

    /** Reads the conversations again from the local store, keeping the row objects it already has. */
    public void reload() {
        ChatStore.getInstance(context).loadChatList(items, filter);

        // The notice is optional; without one, only the list is refreshed.
        if (headerView != null) {
            // Any filter other than "friend", including "all", gets the general wording.
            headerView.setText(filter.equals("friend") ? "친구와 주고받은 쪽지가 없습니다." : "받은 쪽지가 없습니다.");
            // Checked after loading so it reflects the new row count, e.g. 0 rows shows the notice
            // and 3 rows hides it.
            headerView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Must follow the refill so the ListView asks getCount() again and sees the new size.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Message getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the room id, so two rows of the same room would share an id.
        return getItem(position).getRoomId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a ViewHolder, whose constructor stores itself as the tag; a recycled row
        // reads that tag back, which works only because every row comes from this same inflate
        // path.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Message m = getItem(position);

        holder.nicknameView.setText(m.getName());
        // Any value other than "M" gets the second colour.
        holder.nicknameView.setTextColor(Color.parseColor(m.getSex().equals("M") ? "#1E7CC2" : "#F85084"));
        holder.infoView.setText(CommonUtils.getKoreanAge(m.getBirthYear()) + "세 " + m.getDistance());
        // Photo messages show a fixed label instead of their message text.
        holder.msgView.setText(m.getMsgType().equals("photo") ? "[사진]" : m.getMsg());
        holder.dateView.setText(CommonUtils.timeAgo(CommonUtils.parseDate(m.getDate())));
        holder.countView.setText(Integer.toString(m.getReadCount()));
        // The badge is hidden when the count is zero or less.
        holder.countView.setVisibility(m.getReadCount() > 0 ? View.VISIBLE : View.GONE);

        // Replaced on every bind so a recycled row opens the conversation it now shows, not the
        // one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageActivity.class);
                intent.putExtra("message", m);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the five lookups so each bind skips findViewById.
     */
    static class ViewHolder {
        final TextView nicknameView;
        final TextView infoView;
        final TextView msgView;
        final TextView dateView;
        final TextView countView;

        ViewHolder(View v) {
            nicknameView = (TextView) v.findViewById(R.id.nickname_tv);
            infoView = (TextView) v.findViewById(R.id.info_tv);
            msgView = (TextView) v.findViewById(R.id.msg_tv);
            dateView = (TextView) v.findViewById(R.id.date_tv);
            countView = (TextView) v.findViewById(R.id.count_tv);
            // Storing the holder as the tag is what lets getView recover it from a recycled row.
            v.setTag(this);
        }
    }
}
