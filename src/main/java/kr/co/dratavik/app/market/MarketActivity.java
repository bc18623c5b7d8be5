/*
 * Lists market posts in a ListView, filtered by category buttons and paged by offset. Selecting a
 * button resets offset to 0, starts a MarketListTask with the adapter's data list, category,
 * offset and the user's coordinates, and recolors the buttons. When the task finishes,
 * loadListener refreshes the adapter, scrolls to the top on a first page, advances offset to the
 * adapter's data count, and toggles the empty notice and load-more button. The write button opens
 * MarketWriteActivity with request code 10, and a "write" result reloads from offset 0.
 */
package kr.co.dratavik.app.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import config.AppConfig;

import base.BaseActivity;

import callback.TaskCallback;

import app.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;

import o5.MarketListAdapter;

import app.market.MarketListTask;

/**
 * 중고거래 마켓 화면
 */
public class MarketActivity extends BaseActivity {
	private final Context context = this;
	/**
	 * The singleton's latitude and longitude go with every list request.
	 */
	private final UserAccount userAccount = UserAccount.getInstance();

	// 데이터
	private HashMap<Button, String> categoryButtons;
	/**
	 * Starts as "all"; setupViews selects the matching button, which triggers the first load.
	 */
	private String category = "all";
	/**
	 * Start position for the next page, reset to 0 by a category change or a new post.
	 */
	private int offset = 0;

	// 뷰
	private ListView marketList;
	private TextView emptyTv;
	private Button loadMoreBtn;
	private Button writeBtn;

	// 아답타
	private MarketListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.emptyActivityHook(this);
		setContentView(R.layout.activity_market);

		setupViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10 is the request code the write button uses.
		if(requestCode == 10 && resultCode == RESULT_OK){
			String type = data.getStringExtra("type");
			// After a new post the list reloads from the first page so the post appears.
			if(type.equals("write")){
				offset = 0;
				loadItems();
			}
		}
	}

	/**
	 * 데이터 로드 콜백
	 */
	TaskCallback<MarketListTask> loadListener = new TaskCallback<MarketListTask>() {
		public void onComplete(MarketListTask task) {
			// When the task reports nothing loaded, offset and both views stay unchanged.
			if(task.isLoaded()){
				adapter.notifyDataSetChanged();
				// An offset still at 0 means a first page, so the list returns to the top.
				if(offset == 0){
					marketList.smoothScrollToPosition(0);
					marketList.setSelection(0);
				}
				// For example, if the adapter now holds 20 items, the next loadItems requests from
				// position 20.
				offset = adapter.getDataCount();

				// 결과가 없으면 출력
				if(adapter.getCount() == 0){
					// The notice is in the list header, so it appears above an empty list.
					emptyTv.setVisibility(View.VISIBLE);
				} else {
					emptyTv.setVisibility(View.GONE);
				}

				// 더보기 버튼 처리
				if(task.getCount() < AppConfig.marketListCnt){
					// A page shorter than AppConfig.marketListCnt is taken as the last, so
					// load-more is hidden.
					loadMoreBtn.setVisibility(View.GONE);
				} else {
					loadMoreBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * 카테고리 선택
	 */
	private void selectCategory(Button button){
		category = categoryButtons.get(button);
		offset = 0;

		loadItems();

		for(Button btn : categoryButtons.keySet()){
			// Buttons are compared by reference; the selected one turns pink-red and the rest dark
			// gray.
			btn.setTextColor(Color.parseColor((button == btn) ? "#FF3E70" : "#333333"));
		}
	}

	/**
	 * 게시물 불러오기
	 */
	private void loadItems(){
		// The adapter's own data list is handed to the task, and loadListener refreshes the
		// adapter when the task completes.
		new MarketListTask(context, adapter.getDataList(), category, offset, userAccount.latitude, userAccount.longitude, loadListener).execute(null, null, null);
	}

	/**
	 * 카테코리 버튼 찾기
	 */
	private Button findCategoryButton(String category){
		// A linear scan by value, since the map is keyed by Button; null when no button carries
		// the key.
		for(Map.Entry<Button, String> entry : categoryButtons.entrySet()){
			Button btn = entry.getKey();
			String label = entry.getValue();
			if(label.equals(category)){
				return btn;
			}
		}

		return null;
	}

	/**
	 * 뷰 표출
	 */
	private void setupViews(){
		// 카테고리 버튼
		mapCategoryButtons();

		// 글쓰기 버튼
		writeBtn = (Button) findViewById(R.id.write_btn);
		writeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				String category = MarketActivity.this.category;
				// "all" is swapped for "etc" so the write screen always receives a concrete
				// category.
				if(category.equals("all")) category = "etc";
				Intent intent = new Intent(context, MarketWriteActivity.class);
				intent.putExtra("category", category);
				startActivityForResult(intent, 10);
			}
		});

		// 리스트
		marketList = (ListView) findViewById(R.id.market_lv);

		// 헤더 영역
		View header = View.inflate(context, R.layout.list_header, null);
		emptyTv = (TextView) header.findViewById(R.id.noticeTv);
		emptyTv.setText("게시물이 존재하지 않습니다.");

		// 푸터 영역
		View footer = View.inflate(context, R.layout.list_footer, null);
		loadMoreBtn = (Button) footer.findViewById(R.id.footerBtn);
		loadMoreBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Uses the current category and offset, so the next page of the same category is
				// requested.
				loadItems();
			}
		});

		// 어답터 등록
		adapter = new MarketListAdapter(context, null);
		// Header and footer are added before setAdapter, which older platform versions require.
		marketList.addHeaderView(header);
		marketList.addFooterView(footer);
		marketList.setAdapter(adapter);

		// 카테고리 설정
		Button button = findCategoryButton(category);
		if(button != null){
			selectCategory(button);
		}
	}

	/**
	 * 카테고리 바인딩
	 */
	private void mapCategoryButtons(){
		categoryButtons = new HashMap<Button, String>();
		categoryButtons.put((Button) findViewById(R.id.category_all_btn), "all");
		categoryButtons.put((Button) findViewById(R.id.category_mobile_btn), "mobile");
		categoryButtons.put((Button) findViewById(R.id.category_computer_btn), "computer");
		categoryButtons.put((Button) findViewById(R.id.category_electronic_btn), "electronic");
		categoryButtons.put((Button) findViewById(R.id.category_luxury_btn), "luxury");
		categoryButtons.put((Button) findViewById(R.id.category_fashion_btn), "fashion");
		categoryButtons.put((Button) findViewById(R.id.category_coupon_btn), "coupon");
		categoryButtons.put((Button) findViewById(R.id.category_pet_btn), "pet");
		categoryButtons.put((Button) findViewById(R.id.category_living_btn), "living");
		categoryButtons.put((Button) findViewById(R.id.category_beauty_btn), "beauty");
		categoryButtons.put((Button) findViewById(R.id.category_book_btn), "book");
		categoryButtons.put((Button) findViewById(R.id.category_game_btn), "game");
		categoryButtons.put((Button) findViewById(R.id.category_etc_btn), "etc");

		// The loop variable is final so each listener passes its own button to selectCategory.
		for(final Button btn : categoryButtons.keySet()){
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectCategory(btn);
				}
			});
		}
	}
}
