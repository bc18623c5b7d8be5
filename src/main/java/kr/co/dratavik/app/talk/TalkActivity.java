/*
 * Shows the talk feed in a grid with category buttons, a "more" footer, a write button and an
 * unseal panel. selectCategory resets paging and calls loadTalks. loadTalks hides the seal panel
 * and runs a TalkListTask into the adapter's own list. loadCallback then refreshes the grid, sets
 * nextOffset from the last loaded talk, and toggles the empty notice and footer. category and
 * nextOffset are shared state between these steps, and a finished write comes back through
 * onActivityResult to reload from the first page.
 */
package kr.co.dratavik.app.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseActivity;

import callback.TaskCallback;

import config.AppConfig;

import java.util.HashMap;
import java.util.Map;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import app.talk.ui.TalkAdapter;

import app.talk.action.TalkDialogs;

import app.talk.task.TalkListTask;
import app.talk.task.UnsealTask;

import app.utils.CommonUtils;

public class TalkActivity extends BaseActivity {
    /**
     * Package-private so TalkMenuListener and MenuItemListener can reach it through their activity
     * field.
     */
    final Context context = this;
    private final UserAccount userAccount = UserAccount.getInstance();
    private LinearLayout sealLayout;
    private Button unsealButton;
    private LinearLayout talkLayout;
    private HashMap<Button, String> categoryButtons;
    /**
     * The starting category. initViews selects its button, which triggers the first load.
     */
    private String category = "all";
    private Button writeButton;
    private GridViewWithHeaderAndFooter talkGrid;
    private TextView emptyTextView;
    private Button footerButton;
    /**
     * Zero requests the first page. After each successful load it holds the adapter's last talk id
     * and is passed to the next TalkListTask.
     */
    private int nextOffset = 0;
    /**
     * Package-private so BlockResultListener can remove a talk from it.
     */
    TalkAdapter talkAdapter;

    /**
     * Each category switch goes back to one column, view type 0 and the first page before loading.
     */
    private void selectCategory(Button button) {
        category = categoryButtons.get(button);
        talkGrid.setNumColumns(1);
        talkAdapter.setViewType(0);
        nextOffset = 0;
        loadTalks();

        // Recolours every button so only the selected one is highlighted.
        for (Button b: categoryButtons.keySet())
            b.setTextColor(Color.parseColor(button == b ? "#FF3E70" : "#333333"));
    }

    private void loadTalks() {
        // Hiding the seal panel on every load is how a successful unseal reveals the list.
        sealLayout.setVisibility(View.GONE);
        talkLayout.setVisibility(View.VISIBLE);

        // The task gets the adapter's list plus category, offset and the user's stored location.
        new TalkListTask(context, talkAdapter.getTalks(), category, nextOffset, null, userAccount.latitude, userAccount.longitude, loadCallback).execute(null, null, null);
    }

    /**
     * Returns null when no button maps to the given category.
     */
    private Button findCategoryButton(String category) {
        for (Map.Entry<Button, String> entry : categoryButtons.entrySet()) {
            Button button = entry.getKey();
            String cate = entry.getValue();

            if (cate.equals(category)) {
                return button;
            }
        }
        return null;
    }

    private void initViews() {
        sealLayout = findViewById(R.id.seal_ll);
        unsealButton = findViewById(R.id.unseal_btn);
        unsealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkDialogs.unseal(context, new TaskCallback<UnsealTask>() {
                    @Override
                    public void onComplete(UnsealTask task) {
                        if(task.isSuccess()){
                            loadTalks();
                        }
                    }
                });
            }
        });

        talkLayout = findViewById(R.id.talk_ll);
        setupCategoryButtons();

        writeButton = findViewById(R.id.write_btn);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TalkWriteActivity.class);
                // Request code 10 is the one onActivityResult checks for a finished write.
                startActivityForResult(intent, 10);
            }
        });

        talkGrid = findViewById(R.id.talk_gv);

        View emptyView = View.inflate(context, R.layout.list_header, null);
        emptyTextView = emptyView.findViewById(R.id.noticeTv);
        emptyTextView.setText("토크가 존재하지 않습니다.");

        View footerView = View.inflate(context, R.layout.list_footer, null);
        footerButton = footerView.findViewById(R.id.footerBtn);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the next page using the nextOffset left by the previous callback.
                loadTalks();
            }
        });

        talkAdapter = new TalkAdapter(context, menuListener, null);

        // The empty notice lives in a header and the "more" button in a footer, both added before
        // setAdapter.
        talkGrid.addHeaderView(emptyView);
        talkGrid.addFooterView(footerView);
        talkGrid.setAdapter(talkAdapter);

        // Performs the initial load for the default category, since selectCategory calls
        // loadTalks.
        final Button currentCategoryButton = findCategoryButton(category);
        if (currentCategoryButton != null) {
            selectCategory(currentCategoryButton);
        }
    }

    private void setupCategoryButtons() {
        // The map is keyed by button, so iteration order is unspecified. It is only used for
        // lookup, wiring and recolouring.
        categoryButtons = new HashMap<>();
        categoryButtons.put((Button) findViewById(R.id.category_all_btn), "all");
        categoryButtons.put((Button) findViewById(R.id.category_color_btn), "color");
        categoryButtons.put((Button) findViewById(R.id.category_photo_btn), "photo");
        categoryButtons.put((Button) findViewById(R.id.category_area_btn), "area");
        categoryButtons.put((Button) findViewById(R.id.category_town_btn), "town");
        categoryButtons.put((Button) findViewById(R.id.category_near_btn), "near");
        categoryButtons.put((Button) findViewById(R.id.category_my_btn), "my");

        for (final Button categoryButton : categoryButtons.keySet()) {
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(categoryButton);
                }
            });
        }
    }

    /**
     * Handles every load result. On success it refreshes the grid and moves nextOffset. The notice
     * text tells an empty result from a failed request. For example, with a page size of 20, a
     * page of 15 hides the "more" footer.
     */
    TaskCallback<TalkListTask> loadCallback = new TaskCallback<TalkListTask>() {
        @Override
        public void onComplete(TalkListTask task) {
            if (task.isSuccess()) {
                talkAdapter.notifyDataSetChanged();

                // Only a first-page load scrolls back to the top. setSelection is posted so it
                // runs after the queued layout of the new data.
                if (nextOffset == 0) {
                    talkGrid.smoothScrollToPosition(0);
                    talkGrid.post(new Runnable() {
                        @Override
                        public void run() {
                            talkGrid.setSelection(0);
                        }
                    });
                }
                // For example, if the last loaded talk has id 812, the next footer tap requests
                // with offset 812.
                nextOffset = talkAdapter.getLastTalkId();
            }

            if (talkAdapter.getCount() == 0) {
                emptyTextView.setText(task.isSuccess() ? "토크가 존재하지 않습니다." : "일시적으로 서버 접속이 원활하지 않습니다.\n잠시 후에 이용하여 주십시오.");
                emptyTextView.setVisibility(View.VISIBLE);
            } else
                emptyTextView.setVisibility(View.GONE);

            // Hide the "more" footer once a page comes back smaller than the page size
            if (task.getCount() < AppConfig.talkListCnt)
                footerButton.setVisibility(View.GONE);
            else
                footerButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                // Reloads from the first page only when the write screen reports type "write".
                // data and its "type" extra are read without null checks.
                if (data.getStringExtra("type").equals("write")) {
                    nextOffset = 0;
                    loadTalks();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.emptyActivityHook(this);

        setContentView(R.layout.activity_talk);
        initViews();
    }

    /**
     * Built when the activity is constructed, so it already exists when initViews passes it to
     * TalkAdapter.
     */
    private final TalkAdapter.OnTalkMenuListener menuListener = new TalkMenuListener(this);
}
