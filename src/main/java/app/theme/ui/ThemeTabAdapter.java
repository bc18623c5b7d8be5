/*
 * Shows a list of tab name strings, one item_theme_tab row each, and reuses rows through a
 * ViewHolder stored in the view tag. Row taps are reported with the tab string to an optional
 * listener.
 */
package app.theme.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.dratavik.app.R;

public class ThemeTabAdapter extends BaseAdapter {

    public interface OnTabClickListener {
        void onTabClick(View view, String tab);
    }

    private final Context context;
    /**
     * Never null after construction. getTabs returns this same list, so edits to it appear once
     * the adapter is notified.
     */
    private ArrayList<String> tabs;
    private OnTabClickListener tabClickListener;

    public ThemeTabAdapter(Context context, ArrayList<String> tabs) {
        this.context = context;
        this.tabs = tabs;

        initialize();
    }

    private void initialize() {
        if (tabs == null) {
            tabs = new ArrayList<String>();
        }
    }

    public ArrayList<String> getTabs() {
        return tabs;
    }

    public void setTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when tabs are inserted or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_theme_tab, null);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final String tab = (String) getItem(position);

        viewHolder.nameText.setText(tab);

        // A row gets a tap handler only if a listener was set before the row was bound. The
        // handler passes the tab string captured for this bind.
        if (tabClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tabClickListener.onTabClick(view, tab);
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView nameText;

        /**
         * Finds the name view once and stores the holder in the row's tag, so recycled rows skip
         * the lookup.
         */
        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.name_tv);
            view.setTag(this);
        }
    }
}
