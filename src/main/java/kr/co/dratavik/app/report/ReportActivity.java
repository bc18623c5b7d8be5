/*
 * Shows the user's report list. onCreate sets the layout, and initViews wires a title tap to close
 * the screen. It adds a header carrying an empty-list notice, attaches the adapter, then starts
 * one ReportListTask. The task is handed the adapter's own item list, and its callback refreshes
 * the list and toggles the notice.
 */
package kr.co.dratavik.app.report;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callback.TaskCallback;

import kr.co.dratavik.app.R;

import app.report.adapter.ReportListAdapter;

import reporttask.ReportListTask;

public class ReportActivity extends Activity {
    private final Context context = this;
    private TextView titleView;
    private ListView reportList;
    private ReportListAdapter reportAdapter;
    private TextView emptyView;

    private void loadReports() {
        // The task receives reportAdapter's item list, so on success the callback only needs
        // notifyDataSetChanged. On failure the list and notice stay unchanged.
        new ReportListTask(context, reportAdapter.getItems(), new TaskCallback<ReportListTask>() {
            @Override
            public void onComplete(ReportListTask task) {
                if (task.isSuccess()) {
                    reportAdapter.notifyDataSetChanged();
                    // The notice sits in a list header, so emptiness is shown by changing its
                    // visibility rather than by a ListView empty view.
                    emptyView.setVisibility(reportAdapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }).execute();
    }

    private void initViews() {
        titleView = findViewById(R.id.title_tv);
        reportList = findViewById(R.id.report_lv);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must exist before loadReports reads getItems().
        reportAdapter = new ReportListAdapter(context, null);

        View headerView = View.inflate(context, R.layout.list_header, null);
        emptyView = headerView.findViewById(R.id.noticeTv);
        emptyView.setText("신고 목록이 존재하지 않습니다.");

        // The header is added before setAdapter so it appears above the rows.
        reportList.addHeaderView(headerView);
        reportList.setAdapter(reportAdapter);

        loadReports();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        initViews();
    }
}
