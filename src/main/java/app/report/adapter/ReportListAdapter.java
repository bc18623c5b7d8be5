/*
 * Binds a ReportList to rows of a list view, one row per ReportItem. getView reuses recycled rows
 * through a holder stored as the view's tag. It then builds an HTML info block coloured by gender,
 * with a readable type label and a month-day date, and sets the content and result text directly.
 * The constructor swaps a null list for an empty one so getCount and getItem can rely on items.
 */
package app.report.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.utils.CommonUtils;

import app.report.model.ReportItem;
import app.report.model.ReportList;

import java.util.Calendar;
import java.util.Date;

import kr.co.dratavik.app.R;

public class ReportListAdapter extends BaseAdapter {
    private final Context context;
    private ReportList items;

    public ReportListAdapter(Context context, ReportList items) {
        this.context = context;
        this.items = items;

        ensureItems();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1; for example 5 March gives "3월 5일 " with a
     * trailing space.
     */
    private String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return (cal.get(Calendar.MONTH) + 1) + "월 " + (cal.get(Calendar.DAY_OF_MONTH)) + "일 ";
    }

    private void ensureItems() {
        if (items == null) {
            items = new ReportList();
        }
    }

    public ReportList getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
            viewHolder = new ReportViewHolder(convertView);
        }
        else {
            // Rows built in the branch above carry their holder as a tag, set in the
            // ReportViewHolder constructor, so a recycled row can skip findViewById.
            viewHolder = (ReportViewHolder)convertView.getTag();
        }

        ReportItem item = (ReportItem)getItem(position);

        // Orange is the fallback for any gender other than exactly "M" (blue) or "F" (pink).
        String color = "#FF6600";
        if (item.gender.equals("M") == true) {
            color = "#1E7CC2";
        }
        else if (item.gender.equals("F") == true) {
            color = "#F85084";
        }

        // Known type codes become Korean labels; an unrecognised code is shown as-is, and a null
        // type prints as "null" in the format string.
        String typeCode = item.type;
        if (typeCode != null) {
            if (typeCode.equals("profile") == true) {
                typeCode = "프로필";
            }
            else if (item.type.equals("talk") == true) {
                typeCode = "토크";
            }
            else if (item.type.equals("consult") == true) {
                typeCode = "컨설";
            }
            else if (item.type.equals("chat") == true) {
                typeCode = "쪽지";
            }
            else if (item.type.equals("randomMessage") == true) {
                typeCode = "랜덤쪽지";
            }
            else if (item.type.equals("randomChat") == true) {
                typeCode = "랜덤채팅";
            }
        }
        // <R.id.info_tv>
        String htmlInfo = String.format("<font color=\"%s\">%s</font>" +
                "<br/>%s" +
                "<br/>%s",
                color,
                item.nickname,
                typeCode,
                formatDate(CommonUtils.parseDate(item.date)));

        Spanned htmlSpannedInfo = Html.fromHtml(htmlInfo);
        viewHolder.infoView.setText(htmlSpannedInfo);
        // </R.id.info_tv>

        viewHolder.contentView.setText(item.content);
        viewHolder.resultView.setText(item.result);

        return convertView;
    }

    /**
     * Caches the three TextViews of one row and attaches itself to that row as its tag.
     */
    class ReportViewHolder {
        public TextView infoView;
        public TextView contentView;
        public TextView resultView;

        public ReportViewHolder(View v) {
            infoView = (TextView)v.findViewById(R.id.info_tv);
            contentView = (TextView)v.findViewById(R.id.content_tv);
            resultView = (TextView)v.findViewById(R.id.result_tv);

            v.setTag(this);
        }
    }
}
