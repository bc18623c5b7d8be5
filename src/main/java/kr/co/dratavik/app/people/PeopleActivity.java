/*
 * Shows a paged list of other users filtered by six category buttons, each mapped to a type string
 * that the load task receives. setupViews builds the buttons, the empty notice header and the
 * "more" footer, then restores the saved type and selects it, which starts the first load. Each
 * load runs PeopleLoadTask and reports to loadCallback, which refreshes the adapter, records the
 * row count for the next page and toggles the notice and footer. Tapping a row hands off to
 * ItemMenuListener.
 */
package kr.co.dratavik.app.people;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import config.AppConfig;

import base.BaseActivity;

import callback.TaskCallback;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;

import app.utils.CommonUtils;

import adapter.PeopleAdapter;

import loader.PeopleLoadTask;

import java.util.HashMap;
import java.util.Map;

public class PeopleActivity extends BaseActivity {
	final Context context = this;
	PeopleAdapter adapter;
	private final UserAccount userAccount = UserAccount.getInstance();
	private HashMap<Button, String> categoryButtons;
	private String peopleType = "all";
	private ListView listView;
	private TextView noticeView;
	private Button footerButton;
	/**
	 * Rows shown after the last successful load, passed to the load task with each request. Zero
	 * marks a fresh category and makes the callback scroll to the top.
	 */
	private int itemCount = 0;

	TaskCallback<PeopleLoadTask> loadCallback = new TaskCallback<PeopleLoadTask>() {
		@Override
		public void onComplete(PeopleLoadTask task) {
			// A failed load changes nothing, leaving the list, notice and footer as they were.
			if (task.isSuccess()) {
				adapter.notifyDataSetChanged();
				if (itemCount == 0) {
					listView.smoothScrollToPosition(0);
					listView.setSelection(0);
				}
				itemCount = adapter.getCount();
				if (adapter.getCount() == 0) {
					noticeView.setVisibility(View.VISIBLE);
				} else {
					noticeView.setVisibility(View.GONE);
				}

				// A page shorter than peopleListCnt means the server has no more rows, so the "more"
				// footer is hidden. If peopleListCnt were 20 and 12 came back, the footer would hide.
				if (task.getResultCount() < AppConfig.peopleListCnt) {
					footerButton.setVisibility(View.GONE);
				} else {
					footerButton.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private final PeopleAdapter.ItemClickListener itemClickListener = new ItemMenuListener(this);

	/**
	 * Saves the chosen type under PEOPLE_TYPE so the next launch restores it. It then reloads from
	 * the first row and colors only the chosen button pink, the rest gray.
	 */
	private void selectCategory(Button categoryButton) {
		peopleType = categoryButtons.get(categoryButton);
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("PEOPLE_TYPE", peopleType).commit();
		itemCount = 0;
		loadPeople();

		for (Button catButton : categoryButtons.keySet()) {
			String textColor = (categoryButton == catButton) ? "#FF3E70" : "#333333";
			catButton.setTextColor(Color.parseColor(textColor));
		}
	}

	private void loadPeople() {
		// Recent categories such as "recentF" switch the adapter into recent mode, and any other
		// type turns it off.
		adapter.setRecentMode(peopleType.equals("recentM") || peopleType.equals("recentF"));
		// The task gets the adapter's own user list together with the current type, row count and
		// the account's coordinates.
		new PeopleLoadTask(context, adapter.getUsers(), peopleType, itemCount, userAccount.latitude, userAccount.longitude, loadCallback).execute(null, null, null);
	}

	/**
	 * Returns the button mapped to the given type, or null when no button has it, as with the
	 * initial "all".
	 */
	private Button findCategoryButton(String peopleType) {
		Button matchButton = null;
		for (Map.Entry<Button, String> entry : categoryButtons.entrySet()) {
			Button button = entry.getKey();
			String type = entry.getValue();
			if (type.equals(peopleType)) {
				matchButton = button;
				break;
			}
		}
		return matchButton;
	}

	private void setupViews() {
		setupCategoryButtons();

		listView = (ListView) findViewById(R.id.people_lv);
		final View header = View.inflate(context, R.layout.list_header, null);
		noticeView = (TextView) header.findViewById(R.id.noticeTv);
		noticeView.setText("해당 조건의 회원이 존재하지 않습니다.");

		final View footer = View.inflate(context, R.layout.list_footer, null);
		footerButton = (Button) footer.findViewById(R.id.footerBtn);
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads with the current itemCount, so each tap asks for the rows after those
				// already shown.
				loadPeople();
			}
		});

		adapter = new PeopleAdapter(context, itemClickListener, null);
		listView.addHeaderView(header);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);

		// Restores the saved type. With none saved it stays "all", which matches no button.
		peopleType = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("PEOPLE_TYPE", peopleType);

		if (findCategoryButton(peopleType) == null) {
			// Unknown types fall back to nearby users of the other sex: sex "F" gives "nearM", and
			// any other value gives "nearF".
			peopleType = userAccount.sex.equals("F") ? "nearM" : "nearF";
		}
		Button typeButton = findCategoryButton(peopleType);
		if (typeButton != null) {
			selectCategory(typeButton);
		}
	}

	private void setupCategoryButtons() {
		categoryButtons = new HashMap<Button, String>();

		final Button nearFemaleButton = (Button) findViewById(R.id.category_nearF_btn);
		final Button nearMaleButton = (Button) findViewById(R.id.category_nearM_btn);
		final Button recentFemaleButton = (Button) findViewById(R.id.category_recentF_btn);
		final Button recentMaleButton = (Button) findViewById(R.id.category_recentM_btn);
		final Button photoFemaleButton = (Button) findViewById(R.id.category_photoF_btn);
		final Button photoMaleButton = (Button) findViewById(R.id.category_photoM_btn);

		categoryButtons.put(nearFemaleButton, "nearF");
		categoryButtons.put(nearMaleButton, "nearM");

		categoryButtons.put(recentFemaleButton, "recentF"); // 최근 접속 여성 회원
		categoryButtons.put(recentMaleButton, "recentM"); // 최근 접속 남성 회원

		categoryButtons.put(photoFemaleButton, "photoF"); // 사진 여성 회원
		categoryButtons.put(photoMaleButton, "photoM"); // 사진 남성 회원

		// Each button reselects its own category, so tapping the current one reloads it from the
		// start.
		for (final Button categoryButton : categoryButtons.keySet()) {
			categoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCategory(categoryButton);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.emptyActivityHook(this);

		setContentView(R.layout.activity_people);

		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the adapter's account on each resume, once setupViews has created it.
		if (adapter != null) adapter.setUserAccount(UserAccount.getInstance());
	}
}
