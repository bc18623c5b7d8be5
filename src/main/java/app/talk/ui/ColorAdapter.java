/*
 * Backs a list or spinner of talk colors, drawing each ColorItem as a row tinted with its hex
 * color and labelled with its name. The constructor replaces a null ColorList with defaults, so
 * every other method can rely on a non-null list. Dropdown rows reuse getView and then hide the
 * arrow.
 */
package app.talk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.talk.data.ColorItem;
import app.talk.data.ColorList;
import kr.co.dratavik.app.R;
import text.StringUtils;

/**
 * Talk 색상 Adapter
 */
public class ColorAdapter extends BaseAdapter {

    private final Context context;
    private ColorList colors;

    public ColorAdapter(Context context, ColorList colors) {
        this.context = context;
        this.colors = colors;
        ensureColors();
    }

    private void ensureColors() {
        if (colors == null) {
            colors = new ColorList();
            colors.loadDefaults();
        }
    }

    public ColorList getColors() {
        return colors;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's getDropDownView delegates to getView, so the view already carries a
        // ColorViewHolder tag.
        View view = super.getDropDownView(position, convertView, parent);
        ColorViewHolder holder = (ColorViewHolder) view.getTag();
        holder.arrowText.setVisibility(View.GONE);
        return view;
    }

    @Override
    public Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ColorViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_talk_color, null);
            holder = new ColorViewHolder(view);
        } else {
            holder = (ColorViewHolder) view.getTag();
        }

        ColorItem item = (ColorItem) getItem(position);
        // hexColor is hex digits without '#', and an empty value falls back to black; for example
        // "FF0000" becomes "#FF0000". Color.parseColor throws IllegalArgumentException on a value
        // it cannot parse.
        String rgb = !StringUtils.isEmpty(item.hexColor) ? item.hexColor : "000000";
        holder.container.setBackgroundColor(Color.parseColor("#" + rgb));
        holder.colorText.setText("토크색: " + item.name);

        // A recycled view may come from the dropdown, where the arrow was hidden, so it is shown
        // again on every bind.
        holder.arrowText.setVisibility(View.VISIBLE);
        return view;
    }

    private class ColorViewHolder {
        public LinearLayout container;
        public TextView colorText;
        public TextView arrowText;

        public ColorViewHolder(View view) {
            this.container = (LinearLayout) view.findViewById(R.id.container_ll);
            this.colorText = (TextView) view.findViewById(R.id.color_tv);
            this.arrowText = (TextView) view.findViewById(R.id.arrow_tv);
            // The holder stores itself as the view's tag, which is how getView and getDropDownView
            // find it on recycled views.
            view.setTag(this);
        }
    }

}
