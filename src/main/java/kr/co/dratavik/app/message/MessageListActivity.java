/*
 * Shows the message list and keeps it current by polling. A Handler reposts message 0 to itself,
 * and once initViews has given it the adapter it reloads the MessageAdapter every 3 seconds.
 * onResume starts this loop and onPause removes the pending message, so polling runs only while
 * the screen is in the foreground. The delete-all and mark-all-read buttons confirm in a dialog,
 * call ChatStore on a background thread, toast the returned ApiResult message, then restart a
 * running poll so the change shows at once. The friend toggle switches the adapter filter between
 * "all" and "friend" and reloads.
 */
package kr.co.dratavik.app.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import app.utils.CommonUtils;

import app.chat.ChatStore;

import kr.co.dratavik.app.R;

import adapter.MessageAdapter;

import app.model.ApiResult;

public class MessageListActivity extends BaseActivity {
    /**
     * Keeps the activity as a Context for the anonymous listeners and tasks below, where a plain
     * this would refer to the inner object.
     */
    private Context context = this;

    /**
     * Static so the handler holds no implicit reference to the activity; it knows only the adapter
     * passed to setAdapter. Each handled message schedules the next one, so the loop keeps running
     * until message 0 is removed.
     */
    private static class RefreshHandler extends Handler {
        private MessageAdapter adapter;

        public void setAdapter(MessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            // Normal gap of 3000 ms between reloads.
            long delayMillis = 3000;

            if(adapter == null) {
                // Before initViews has supplied the adapter, a tick only reschedules itself after
                // 500 ms, so the first real reload follows soon after setup.
                delayMillis = 500;
            } else {
                adapter.reload();
            }

            // Reposting the same what=0 keeps the loop alive; removeMessages(0) is the only way
            // shown to stop it.
            sendEmptyMessageDelayed(0, delayMillis);
        }
    }

    private ChatStore chatStore;

    /**
     * Created by the field initializer so it exists before onCreate and onResume can post to it.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();

    private MessageAdapter adapter;

    private ListView chatListView;
    private LinearLayout headerView;
    private TextView noticeView;

    private Button deleteAllButton;
    private Button confirmAllButton;
    private Button friendToggleButton;

    /**
     * Must run after setContentView, because every findViewById here searches the inflated
     * activity layout. chatStore is assigned last, but the button handlers read it only on a
     * click, after this method has returned.
     */
    private void initViews() {
        deleteAllButton = findViewById(R.id.deleteAllBtn);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("전체삭제")
                        .setMessage("모든 쪽지를 삭제하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The store call runs in doInBackground, off the main thread;
                                // onPostExecute runs back on the UI thread, where the toast and
                                // the handler calls are allowed.
                                new AsyncTask<Void, Void, ApiResult>() {
                                    @Override
                                    protected ApiResult doInBackground(Void... params) {
                                        return chatStore.deleteAllChats();
                                    }

                                    @Override
                                    protected void onPostExecute(ApiResult result) {
                                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();

                                        // Only a running poll, none after onPause, is restarted.
                                        if(refreshHandler.hasMessages(0)) {
                                            // Dropping the pending delayed tick and sending one
                                            // now forces an immediate reload, after which the loop
                                            // goes on at the normal 3-second gap.
                                            refreshHandler.removeMessages(0);
                                            refreshHandler.sendEmptyMessage(0);
                                        }
                                    }
                                }.execute(null, null, null);
                            }
                        })
                        .setNegativeButton("취소", null)
                        .create()
                        .show();
            }
        });

        confirmAllButton = findViewById(R.id.confirmAllBtn);
        confirmAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("전체읽음")
                        .setMessage("모든 쪽지를 읽음처리 하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same flow as delete-all, with markAllRead as the background
                                // call.
                                new AsyncTask<Void, Void, ApiResult>() {
                                    @Override
                                    protected ApiResult doInBackground(Void... params) {
                                        return chatStore.markAllRead();
                                    }

                                    @Override
                                    protected void onPostExecute(ApiResult result) {
                                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();

                                        // Only a running poll, none after onPause, is restarted.
                                        if(refreshHandler.hasMessages(0)) {
                                            refreshHandler.removeMessages(0);
                                            refreshHandler.sendEmptyMessage(0);
                                        }
                                    }
                                }.execute(null, null, null);
                            }
                        })
                        .setNegativeButton("취소", null)
                        .create()
                        .show();
            }
        });

        friendToggleButton = findViewById(R.id.friendToggleBtn);
        friendToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until initViews has created the adapter.
                if(adapter != null) {
                    if(null != adapter.getItems()) {
                        // Emptying the rows first clears the list right away, so entries from the
                        // old filter do not stay visible while the reload runs.
                        adapter.getItems().clear();
                        adapter.notifyDataSetChanged();
                    }

                    // The filter alternates between two values: "all" becomes "friend" with the
                    // highlight text colour, and any other value goes back to "all" with the dark
                    // default colour.
                    if(adapter.getFilter().equals("all")) {
                        friendToggleButton.setTextColor(Color.parseColor("#FF3E70"));
                        adapter.setFilter("friend");
                    } else {
                        friendToggleButton.setTextColor(Color.parseColor("#333333"));
                        adapter.setFilter("all");
                    }

                    adapter.reload();
                }
            }
        });

        chatListView = (ListView) findViewById(R.id.chatListLv);

        // The header is inflated without a parent so that the ListView can take it. Its notice
        // TextView is handed to the adapter, which can then write to it.
        headerView = (LinearLayout) View.inflate(context, R.layout.list_header, null);
        noticeView = headerView.findViewById(R.id.noticeTv);

        chatListView.addHeaderView(headerView);

        adapter = new MessageAdapter(context);
        adapter.setHeaderView(noticeView);
        chatListView.setAdapter(adapter);
        // From here on, polling ticks reload this adapter instead of only rescheduling.
        refreshHandler.setAdapter(adapter);

        chatStore = ChatStore.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);

        setContentView(R.layout.activity_message_list);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling loop while the activity is not in the foreground.
        refreshHandler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts polling at once; the first tick reloads immediately because the adapter was set
        // in onCreate.
        refreshHandler.sendEmptyMessage(0);
    }
}
