/*
 * A screen lists theme posts under a horizontal strip of theme tabs and remembers the last chosen
 * tab in SharedPreferences. Startup restores that tab, draws the strip, then runs updateViewState,
 * which switches the grid between the tab adapter (three columns, when currentTheme is null) and
 * the post adapter (one column, with header and footer). Post loading is paged. pageOffset starts
 * at 0 and is then set to the last loaded post id, so the footer button fetches the next page.
 * Results from the write and view screens reload or patch the loaded list.
 */
package kr.co.dratavik.app.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.theme.ui.ThemeAdapter;
import app.theme.ui.ThemeTabAdapter;
import base.BaseActivity;
import callback.TaskCallback;
import config.AppConfig;
import kr.co.dratavik.app.R;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import kr.co.dratavik.app.theme.model.Theme;
import app.theme.ThemeListTask;
import text.StringUtils;

public class ThemeActivity extends BaseActivity {

	private final int writeRequestCode = 0;
	private final int editRequestCode = 1;
	private final int viewRequestCode = 2;

	/**
	 * This is a stored reference to the activity itself, used by inner listeners that need a
	 * Context.
	 */
	private final Context context = this;

	private HorizontalScrollView tabScrollView;
	private LinearLayout tabContainer;
	private View writeDivider;
	private Button writeButton;
	private TextView noticeText;
	private GridViewWithHeaderAndFooter themeGrid;

	private ThemeTabAdapter tabAdapter;
	private ThemeAdapter themeAdapter;

	private View headerView;
	private TextView headerNoticeText;
	private View footerView;
	private Button footerButton;

	/**
	 * When null, the grid shows the tab adapter instead of posts. Otherwise it holds the tab name
	 * whose posts are listed.
	 */
	private String currentTheme;

	/**
	 * A value of 0 requests the first page. After each successful load it holds the last theme id,
	 * which acts as the cursor for the next request.
	 */
	private int pageOffset = 0;

	/**
	 * The selected tab uses a different layout. Clicking a tab selects its name.
	 */
	private View createTabView(final String name, boolean isSelected) {
		View tabView = View.inflate(context, isSelected ? R.layout.item_theme_tab_small_on : R.layout.item_theme_tab_small, null);
		TextView nameView = (TextView) tabView.findViewById(R.id.name_tv);
		nameView.setText(name);
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTheme(name);
			}
		});
		return tabView;
	}

	private void loadThemes() {
		// The task is handed the adapter's own list, so the loaded posts land directly in what the
		// grid displays.
		ThemeListTask task = new ThemeListTask(context, themeAdapter.getThemeList(), currentTheme, pageOffset, new TaskCallback<ThemeListTask>() {
			@Override
			public void onComplete(ThemeListTask task) {
				if (task.isLoaded()) {
					// Theme names are shown on items only in the aggregate tabs ("전체", "인기",
					// "MY"), where posts from several themes mix.
					themeAdapter.setShowTheme((currentTheme.equals("전체") || currentTheme.equals("인기") || currentTheme.equals("MY")) ? true : false);
					themeAdapter.notifyDataSetChanged();

					// A first-page load jumps to the top. setSelection is posted so it runs after
					// the new data has been laid out.
					if (pageOffset == 0) {
						themeGrid.smoothScrollToPosition(0);
						themeGrid.post(new Runnable() {
							@Override
							public void run() {
								themeGrid.setSelection(0);
							}
						});
					}

					// 페이지 오프셋 갱신
					pageOffset = themeAdapter.getLastThemeId();
				}

				// The header message distinguishes an empty result from a failed load. It stays
				// hidden once any post is present, even if a later page fails.
				if (themeAdapter.getCount() == 0) {
					headerNoticeText.setText(task.isLoaded() ? "게시물이 존재하지 않습니다." : "일시적으로 서버 접속이 원활하지 않습니다.\n잠시 후에 이용하여 주십시오.");
					headerNoticeText.setVisibility(View.VISIBLE);
				} else {
					headerNoticeText.setVisibility(View.GONE);
				}

				// A page shorter than themeListCnt is the last one, so the "more" footer button is
				// hidden.
				if (task.getCount() < AppConfig.themeListCnt) {
					footerButton.setVisibility(View.GONE);
				} else {
					footerButton.setVisibility(View.VISIBLE);
				}
			}
		});
		task.execute();
	}

	/**
	 * The order matters. The tab list must be filled before restoreLatestTheme checks it, and
	 * refreshTabs and updateViewState need currentTheme set.
	 */
	private void initViews() {
		tabScrollView = (HorizontalScrollView) findViewById(R.id.tab_hsv);
		tabContainer = (LinearLayout) findViewById(R.id.tab_container_ll);

		writeDivider = findViewById(R.id.write_divider);
		writeButton = (Button) findViewById(R.id.write_btn);
		noticeText = (TextView) findViewById(R.id.notice_tv);

		themeGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.theme_gv);

		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ThemeWriteActivity.class);
				intent.putExtra("theme", currentTheme);
				startActivityForResult(intent, writeRequestCode);
			}
		});

		headerView = View.inflate(context, R.layout.list_header, null);
		headerNoticeText = (TextView) headerView.findViewById(R.id.noticeTv);
		headerNoticeText.setText("게시물이 존재하지 않습니다.");

		footerView = View.inflate(context, R.layout.list_footer, null);
		footerButton = (Button) footerView.findViewById(R.id.footerBtn);
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadThemes();
			}
		});

		tabAdapter = new ThemeTabAdapter(context, null);
		tabAdapter.setTabClickListener(new ThemeTabAdapter.OnTabClickListener() {
			@Override
			public void onTabClick(View v, String tabName) {
				selectTheme(tabName);
			}
		});
		tabAdapter.getTabs().add("전체");
		tabAdapter.getTabs().add("인기");
		tabAdapter.getTabs().addAll(AppConfig.themes);
		tabAdapter.notifyDataSetChanged();

		themeAdapter = new ThemeAdapter(context, null);
		themeAdapter.setItemClickListener(new ThemeAdapter.OnThemeClickListener() {
			@Override
			public void onThemeClick(View v, Theme theme) {
				Intent intent = new Intent(context, ThemeViewActivity.class);
				intent.putExtra("theme", theme);
				startActivityForResult(intent, viewRequestCode);
			}
		});
		themeAdapter.setTextClickListener(new ThemeAdapter.OnThemeClickListener() {
			@Override
			public void onThemeClick(View v, Theme theme) {
				if (theme == null || StringUtils.isEmpty(theme.themeName)) return;
				selectTheme(theme.themeName);
			}
		});

		restoreLatestTheme();
		refreshTabs();
		updateViewState();
	}

	private void refreshTabs() {
		tabContainer.removeAllViews();

		// This stays -1 when no tab matches currentTheme, and in that case no scrolling happens.
		int position = -1;
		for (String tab : tabAdapter.getTabs()) {
			boolean isSelected = (currentTheme != null && currentTheme.equals(tab)) ? true : false;

			View tabView = createTabView(tab, isSelected);
			tabContainer.addView(tabView);

			if (isSelected) {
				position = tabContainer.getChildCount() - 1;
			}
		}

		if (position != -1) {
			final int targetIndex = position;
			// Posted because child widths are known only after layout. The scroll centres the
			// selected tab. For example, widths 100, 120 and 80 with target 2 give 100+120+40=260,
			// and a 300-wide scroll view then scrolls to 260-150=110.
			tabScrollView.post(new Runnable() {
				@Override
				public void run() {
					int tabPos = 0;
					for (int i = 0; i <= targetIndex; i++) {
						tabPos += (i == targetIndex) ? (tabContainer.getChildAt(i).getWidth() / 2) : tabContainer.getChildAt(i).getWidth();
					}
					tabPos -= tabScrollView.getWidth() / 2;
					tabScrollView.scrollTo(tabPos, 0);
				}
			});
		}
	}

	/**
	 * A stored theme is restored only if it is still among the tabs. Otherwise, or when nothing is
	 * stored, "전체" is used, so currentTheme is never null after this.
	 */
	private void restoreLatestTheme() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if (prefs.contains("LATEST_THEME")) {
			String latestTheme = prefs.getString("LATEST_THEME", null);
			if (latestTheme != null && tabAdapter.getTabs().contains(latestTheme)) {
				currentTheme = latestTheme;
			}
		}
		if (currentTheme == null) {
			currentTheme = "전체";
		}
	}

	/**
	 * commit writes the preference synchronously before the tabs and grid are rebuilt for the new
	 * theme.
	 */
	private void selectTheme(String theme) {
		currentTheme = theme;

		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LATEST_THEME", currentTheme);
		editor.commit();

		refreshTabs();
		updateViewState();
	}

	private void updateViewState() {
		// 탭 갱신
		if (currentTheme == null) {
			writeDivider.setVisibility(View.GONE);
			writeButton.setVisibility(View.GONE);
			noticeText.setVisibility(View.VISIBLE);

			// 헤더 제거
			if (themeGrid.getHeaderViewCount() > 0) {
				themeGrid.removeHeaderView(headerView);
			}

			// 푸터 제거
			if (themeGrid.getFooterViewCount() > 0) {
				themeGrid.removeFooterView(footerView);
			}

			// 어댑터 연결
			ListAdapter adapter = themeGrid.getAdapter();
			if (adapter != tabAdapter) {
				themeGrid.setAdapter(tabAdapter);
			}

			// columns 갱신
			if (themeGrid.getNumColumns() != 3) {
				themeGrid.setNumColumns(3);
			}
		}
		// 게시글 갱신
		else {
			// Writing is offered only inside a concrete theme, never in the aggregate tabs.
			if (currentTheme.equals("전체") || currentTheme.equals("인기") || currentTheme.equals("MY")) {
				writeDivider.setVisibility(View.GONE);
				writeButton.setVisibility(View.GONE);
			} else {
				writeDivider.setVisibility(View.VISIBLE);
				writeButton.setVisibility(View.VISIBLE);
			}
			noticeText.setVisibility(View.GONE);

			// The current adapter is detached first so the header and footer are added while no
			// adapter is set, and then themeAdapter is attached.
			if (themeGrid.getAdapter() != themeAdapter) {
				themeGrid.setAdapter(null);
			}

			// 헤더 추가
			if (themeGrid.getHeaderViewCount() == 0) {
				themeGrid.addHeaderView(headerView);
			}

			// 푸터 추가
			if (themeGrid.getFooterViewCount() == 0) {
				themeGrid.addFooterView(footerView);
			}

			// 어댑터 연결
			ListAdapter adapter = themeGrid.getAdapter();
			if (adapter != themeAdapter) {
				themeGrid.setAdapter(themeAdapter);
			}

			// columns 갱신
			if (themeGrid.getNumColumns() != 1) {
				themeGrid.setNumColumns(1);
			}

			// 게시물 로딩
			pageOffset = 0;
			loadThemes();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == writeRequestCode) {
			// 게시물 작성완료
			if (resultCode == RESULT_OK) {
				pageOffset = 0;
				loadThemes();
			}
		} else if (requestCode == editRequestCode || requestCode == viewRequestCode) {
			// 게시물 수정/삭제
			if (resultCode == RESULT_OK) {
				boolean isDelete = false;

				// A delete flag is read only from a RESULT_OK return. Without it, the returned
				// theme replaces the old entry.
				if (data.hasExtra("isDelete") && data.getBooleanExtra("isDelete", false)) {
					isDelete = true;
				}

				if (data.hasExtra("theme")) {
					Theme theme = data.getParcelableExtra("theme");
					// findPosition returns -1 when the post is not in the loaded pages, and then
					// the list is left unchanged.
					int position = themeAdapter.getThemeList().findPosition(theme.idx);
					if (position != -1) {
						if (isDelete) {
							themeAdapter.getThemeList().remove(position);
						} else {
							themeAdapter.getThemeList().set(position, theme);
						}
						themeAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);

		initViews();
	}

}
