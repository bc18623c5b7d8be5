/*
 * Shows one conversation as a chat log. setChatIdx picks it and loads it, and each
 * setRefreshing(false) from the screen's tick loads it again, replacing the whole MessageList with
 * what ChatStore returns. reload() marks the conversation read on the first load, or when new rows
 * end with the other member's message. It then notifies the list and scrolls to the bottom when
 * rows were added. getItemViewType sorts rows into five layouts so the ListView recycles only
 * matching ones.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.chat.ChatStore;
import app.model.MessageList;
import app.utils.CommonUtils;
import config.AppConfig;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.PhotoActivity;
import kr.co.dratavik.app.message.model.Message;

/**
 * The messages of one conversation as ChatStore keeps them, with a date row where the day changes.
 * View types: 0 date, 1 my text, 2 my photo, 3 other's text, 4 other's photo. Photo rows hold the
 * server's photo name; a tap opens it in the photo viewer.
 */
public class MessageListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Not final: each reload swaps in a new list rather than filling this one.
     */
    private MessageList items = new MessageList();
    /**
     * While negative, reload() shows an empty list and never touches ChatStore.
     */
    private int chatIdx = -1;
    private ListView listView;
    private String userPhotoUrl;
    /**
     * Default "N" hides the other member's thumbnail.
     */
    private String displayMode = "N";
    private String lastNote = "";

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    /** The conversation (chat index) to show; -1 while it has none yet. Shows it and marks it read. */
    public void setChatIdx(int chatIdx) {
        this.chatIdx = chatIdx;
        reload(true);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /** The other member's profile photo, or null when there is none. */
    public void setUserPhotoUrl(String userPhotoUrl) {
        this.userPhotoUrl = userPhotoUrl;
    }

    /** "Y" shows the other member's photo beside their messages. */
    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public void setLastNote(String lastNote) {
        this.lastNote = lastNote;
    }

    /** The screen's refresh tick ends each round with false: the rows are read again from the store. */
    public void setRefreshing(boolean refreshing) {
        // A true value is ignored; only the end of a round reloads.
        if (!refreshing) {
            reload(false);
        }
    }

    private void reload(boolean markRead) {
        // Taken before the swap so the new size can be compared with the old one.
        int before = items.size();
        if (chatIdx < 0) {
            items = new MessageList();
        } else {
            items = ChatStore.getInstance(context).getChatMessages(chatIdx, true);
        }
        // True only when the list grew and its last row is the other member's; e.g. 10 rows
        // growing to 12 with the last from them marks read, while growing with your own message
        // does not.
        boolean received = items.size() > before && items.get(items.size() - 1).getType() == Message.typeOther;
        // markRead is true only from setChatIdx, so the first load always marks read.
        if (chatIdx >= 0 && (markRead || received)) {
            ChatStore.getInstance(context).markRead(chatIdx, false);
        }
        notifyDataSetChanged();
        // Scrolls only on growth, so a refresh that brings nothing new leaves the reading position
        // alone; growth also guarantees the list is not empty.
        if (listView != null && items.size() > before) {
            listView.setSelection(getCount() - 1);
        }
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
        // Position ids change whenever rows are inserted above.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the five values getItemViewType returns (0 to 4), or recycling could hand a
        // row the wrong layout.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        Message m = getItem(position);
        if (m.getType() == Message.typeNone) {
            return 0;
        }
        int photo = m.getMsgType().equals("photo") ? 1 : 0;
        // Text adds 0, photo adds 1; e.g. my photo is 1+1=2 and the other's text is 3+0=3. Any
        // type other than typeMine counts as the other member's.
        return (m.getType() == Message.typeMine ? 1 : 3) + photo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        Message m = getItem(position);

        // Date rows only get the day text; they never have the message, photo or time views.
        if (type == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_date, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.date_tv)).setText(CommonUtils.formatKoreanDate(CommonUtils.parseDate(m.getDate())));
            return convertView;
        }

        if (convertView == null) {
            // Types 1 and 2 use the mine layout, 3 and 4 the other layout; a recycled view always
            // has the same type, so it already has the right layout.
            convertView = LayoutInflater.from(context).inflate(type <= 2 ? R.layout.item_chat_mine : R.layout.item_chat_other, parent, false);
        }
        // The time label below takes the characters at index 11 to 15 of the date, and stays blank
        // when the date is shorter than 16 characters.
        TextView msgView = (TextView) convertView.findViewById(R.id.msg_tv);
        ImageView photoView = (ImageView) convertView.findViewById(R.id.photo_iv);
        ((TextView) convertView.findViewById(R.id.time_tv)).setText(m.getDate().length() >= 16 ? m.getDate().substring(11, 16) : "");

        // For photo rows the message text is a photo name, appended to chatImgUrl to form the
        // image address.
        if (type == 2 || type == 4) {
            final String url = AppConfig.chatImgUrl + m.getMsg();
            // Both views are set each time because a recycled row may carry the opposite state.
            msgView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(url, photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, PhotoActivity.class).putExtra("url", url));
                }
            });
        } else {
            photoView.setVisibility(View.GONE);
            msgView.setVisibility(View.VISIBLE);
            msgView.setText(m.getMsg());
        }

        // Only the other member's rows (types 3 and 4) have a thumbnail.
        if (type >= 3) {
            ImageView thumbView = (ImageView) convertView.findViewById(R.id.thumb_iv);
            thumbView.setVisibility("Y".equals(displayMode) ? View.VISIBLE : View.GONE);
            if ("Y".equals(displayMode) && userPhotoUrl != null) {
                ImageLoader.getInstance().displayImage(userPhotoUrl, thumbView);
            } else {
                // Resets the placeholder so a recycled row does not keep an earlier member's
                // image.
                thumbView.setImageResource(R.drawable.empty);
            }
        }
        return convertView;
    }
}
