/*
 * Shows the consult board: a list filtered by category and loaded a page at a time, which is
 * swapped for a seal panel when the account is sealed. Every load first runs IsSealedTask, and
 * only an unsealed result starts ConsultListTask, whose callback refreshes the adapter and
 * advances the shared offset used for the next page. Category buttons, the footer load-more
 * button, the unseal button and a successful return from the write screen all lead into
 * loadConsults. Category changes and new posts reset the offset to zero first, so the list
 * restarts from the top. Each row's menu offers a report dialog built from that row's fields.
 */
package kr.co.dratavik.app.consult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import config.AppConfig;

import base.BaseActivity;

import callback.TaskCallback;

import app.utils.CommonUtils;

import app.consult.task.ConsultListTask;
import app.consult.task.IsSealedTask;
import app.consult.task.UnsealTask;

import consult.adapter.ConsultAdapter;

import dialogs.ChatDialogs;

import api.ConsultApi;

import java.util.HashMap;
import java.util.Map;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.consult.model.Consult;

public class ConsultActivity extends BaseActivity {
    private final Context context = this;
    private final UserAccount userAccount = UserAccount.getInstance();
    /**
     * Current board filter, one of the strings mapped in categoryButtons. initViews may replace
     * this default based on the account's sex before the first load.
     */
    private String category = "best";
    /**
     * Number of rows already fetched for the current category. It is passed as the start position
     * of the next ConsultListTask and reset to 0 whenever the list must restart.
     */
    private int offset = 0;

    private LinearLayout sealLayout;
    private Button unsealButton;
    private LinearLayout consultLayout;
    /**
     * Maps each category button to the filter string it selects. It is read on click to get the
     * category and searched in reverse to find a button from a category.
     */
    private HashMap<Button, String> categoryButtons;
    private Button writeButton;
    private ListView consultListView;
    private ConsultAdapter consultAdapter;
    private TextView noticeText;
    private Button footerButton;

    TaskCallback<ConsultListTask> loadCallback = new TaskCallback<ConsultListTask>() {
        @Override
        public void onComplete(ConsultListTask consultListTask) {
            // Nothing in the view changes unless the task reports done.
            if (consultListTask.isDone()) {
                consultAdapter.notifyDataSetChanged();

                // On a first page the offset is still 0, so the list jumps back to the top and a
                // new category or new post is visible.
                if (offset == 0) {
                    consultListView.smoothScrollToPosition(0);
                    consultListView.setSelection(0);
                }

                // Advances by the rows actually returned. For example, offset 0 and a page of 12
                // rows means the next footer click requests from position 12.
                offset += consultListTask.getCount();

                // The notice sits in the list header, so an empty adapter shows the no-posts
                // message instead of a blank list.
                if (consultAdapter.getCount() == 0) {
                    noticeText.setVisibility(View.VISIBLE);
                } else {
                    noticeText.setVisibility(View.GONE);
                }

                // A page shorter than AppConfig.consultListCnt means the end was reached, so the
                // load-more footer is hidden. A full page keeps it visible because more rows may
                // follow.
                if (consultListTask.getCount() < AppConfig.consultListCnt) {
                    footerButton.setVisibility(View.GONE);
                } else {
                    footerButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private final ConsultAdapter.OnMenuClickListener itemClickListener = new ConsultAdapter.OnMenuClickListener() {
        @Override
        public void onMenuClick(View v, final Consult item) {
            // Builds a popup anchored on the tapped row view; only the report item has an action.
            PopupMenu popup = new PopupMenu(context, v);
            MenuInflater inflater = ((Activity) context).getMenuInflater();
            inflater.inflate(R.menu.menu_consult, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.menu_report) {
                        // The report line holds the relative post time, the nickname and the
                        // Korean age. Distance is appended only when both coordinates are
                        // positive, which is how the code recognizes a known location.
                        String userInfo = CommonUtils.timeAgo(CommonUtils.parseDate(item.regDate)) + " " + item.nickname + " " + CommonUtils.getKoreanAge(item.birthYear) + "세";
                        if (item.latitude > 0 && item.longitude > 0) {
                            userInfo += " " + CommonUtils.getDistanceKm(item.latitude, item.longitude) + "km";
                        }
                        String summary = "#" + item.idx + "\n";

                        // Any photo flag other than "N" adds a photo marker to the summary.
                        if (!item.photoYN.equals("N")) {
                            summary += "[사진]" + "\n";
                        }

                        summary += "내용: " + item.content + "\n";
                        summary += "작성자: " + userInfo + "\n";

                        ChatDialogs.showReportDialogWithTarget(context, "consult", item.user, summary, item);
                    }
                    // Returns false, so the click is reported as not consumed.
                    return false;
                }
            });

            popup.show();
        }
    };

    /**
     * Switches the filter, restarts paging at zero and reloads, then colors the chosen button pink
     * and all others dark gray. The highlight is applied at once, before the asynchronous load
     * finishes.
     */
    private void selectCategory(Button button) {
        category = categoryButtons.get(button);
        offset = 0;
        loadConsults();

        for (Button buttonItem : categoryButtons.keySet()) {

            buttonItem.setTextColor(Color.parseColor(button == buttonItem ? "#FF3E70" : "#333333"));
        }
    }

    /**
     * Every load checks the seal first; when sealed, the list layout is hidden and no list request
     * is made. Otherwise ConsultListTask fills the adapter's own list for the current category and
     * offset, and loadCallback updates the view.
     */
    private void loadConsults() {
        IsSealedTask isSealedTask = new IsSealedTask(context, new TaskCallback<IsSealedTask>() {
            @Override
            public void onComplete(IsSealedTask sealedTask) {
                if (sealedTask.isSealed()) {
                    sealLayout.setVisibility(View.VISIBLE);
                    consultLayout.setVisibility(View.GONE);
                } else {
                    sealLayout.setVisibility(View.GONE);
                    consultLayout.setVisibility(View.VISIBLE);
                    // category and offset are read when the seal check completes, not when
                    // loadConsults was called.
                    ConsultListTask task = new ConsultListTask(context, consultAdapter.getConsultList(), category, offset, loadCallback);
                    task.execute(null, null, null);
                }
            }
        });

        isSealedTask.execute(null, null, null);
    }

    /**
     * Reverse lookup in categoryButtons. It returns null when no button maps to the category, and
     * if several did, the last one iterated would win.
     */
    private Button findCategoryButton(String category) {
        Button button = null;

        for (Map.Entry<Button, String> entry : categoryButtons.entrySet()) {
            Button tempButton = entry.getKey();
            String tempCategory = entry.getValue();

            if (tempCategory.equals(category)) {
                button = tempButton;
            }
        }

        return button;
    }

    private void initViews() {
        sealLayout = (LinearLayout) findViewById(R.id.seal_ll);
        unsealButton = (Button) findViewById(R.id.unseal_btn);
        unsealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsultApi.unseal(context, new TaskCallback<UnsealTask>() {
                    @Override
                    public void onComplete(UnsealTask unsealTask) {
                        // The list is reloaded only when unsealing succeeds; otherwise the seal
                        // panel stays.
                        if (unsealTask.isDone()) {
                            loadConsults();
                        }
                    }
                });
            }
        });

        consultLayout = (LinearLayout) findViewById(R.id.consult_ll);

        initCategoryButtons();

        writeButton = (Button) findViewById(R.id.write_btn);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConsultWriteActivity.class);
                // Request code 10 is what onActivityResult matches to detect a finished write.
                startActivityForResult(intent, 10);
            }
        });

        consultListView = (ListView) findViewById(R.id.consult_lv);

        // The header carries the empty-list notice, and the footer carries the load-more button,
        // which fetches the next page at the current offset.
        View headerView = View.inflate(context, R.layout.list_header, null);
        noticeText = (TextView) headerView.findViewById(R.id.noticeTv);
        noticeText.setText("게시물이 존재하지 않습니다.");

        View footerView = View.inflate(context, R.layout.list_footer, null);
        footerButton = (Button) footerView.findViewById(R.id.footerBtn);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadConsults();
            }
        });

        consultAdapter = new ConsultAdapter(context, itemClickListener, null);
        consultListView.addHeaderView(headerView);
        consultListView.addFooterView(footerView);
        consultListView.setAdapter(consultAdapter);

        // Opens the opposite sex's board by default: "M" selects "F" and "F" selects "M". Any
        // other value keeps "best".
        if (userAccount.sex.equals("M")) {
            category = "F";
        } else if (userAccount.sex.equals("F")) {
            category = "M";
        }

        // The first load happens here through selectCategory. If no button matched, nothing loads
        // until a button is pressed.
        Button button = findCategoryButton(category);
        if (button != null) {
            selectCategory(button);
        }
    }

    /**
     * selectCategory and findCategoryButton both depend on this map, so initViews builds it before
     * applying the default category.
     */
    private void initCategoryButtons() {
        categoryButtons = new HashMap<Button, String>();
        categoryButtons.put((Button) findViewById(R.id.category_best_btn), "best");
        categoryButtons.put((Button) findViewById(R.id.category_F_btn), "F");
        categoryButtons.put((Button) findViewById(R.id.category_M_btn), "M");
        categoryButtons.put((Button) findViewById(R.id.category_my_btn), "my");

        for (final Button button : categoryButtons.keySet()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(button);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a write screen that returned RESULT_OK with type "write" restarts the list from the
        // top; other results leave the current paging state.
        if (requestCode == 10 && resultCode == RESULT_OK && data.getStringExtra("type").equals("write")) {
            offset = 0;
            loadConsults();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);
        // The layout must exist before initViews, which looks up every view by id.
        setContentView(R.layout.activity_consult);

        initViews();
    }
}
