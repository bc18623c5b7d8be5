/*
 * Pages through a list of photos passed in the intent, one zoomable image per page, with a row of
 * dots marking the current page. onCreate reads the list and an optional start index in
 * loadIntentExtras, and it builds the pager only if a list arrived. setupViews attaches
 * PhotoPagerAdapter, which creates and loads each page's view on demand, and a page listener that
 * redraws the dots through updateIndicator. Each page's image is fetched from its URL with no
 * caching, and any failed fetch closes the whole activity.
 */
package kr.co.dratavik.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.utils.CommonUtils;

import common.PhotoList;

import kr.co.dratavik.app.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoListActivity extends Activity {
	// #1. 필요한 멤버변수 선언
	// #1.1 .안드로이드
	private final Context context = this;
	// #1.1.2 위젯
	private TextView pageIndicator;
	private ViewPager viewPager;

	// #2. 멤버 변수
	// #2.1 파라미터
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.NONE_SAFE).cacheInMemory(false)
			.delayBeforeLoading(0).cacheOnDisk(false)
			.resetViewBeforeLoading(true).build();

	// #2.2 변수
	private PhotoPagerAdapter adapter;
	private PhotoList photoList;
	/**
	 * Page to open first, read from the "showing" extra; it is applied only when it is below the
	 * photo count.
	 */
	private int startIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_photo_list);

		// #1. 인텐트 관련 처리
		this.loadIntentExtras();
		// 사진 목록이 없으면 화면을 구성하지 않는다.
		if (photoList == null)
			return;
		// #2. 변수포인터, 파라미터, 어댑터 등의 초기화 작업을 수행한다.
		this.setupViews();

	}

	// #4. 초기화 관련 메소드
	private void loadIntentExtras() 
	{
		// #1. 인텐트를 가져온다.
		Intent intent = this.getIntent();

		// #1.1 Serializable로 전달해줄 경우에도 있어서..
		if (intent.hasExtra("photoList")) 
		{
			// The list may arrive as a Parcelable or as a Serializable. The Parcelable read is
			// tried first, and a wrong type only yields null or a logged exception, so the
			// Serializable read below still gets its turn.
			if (photoList == null) 
			{
				try 
				{
					photoList = (PhotoList) intent.getExtras().getParcelable(
							"photoList");

				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
			if (photoList == null) 
			{

				try 
				{
					photoList = (PhotoList) intent.getExtras()
							.getSerializable("photoList");
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}

		// If the extra is missing, startIndex stays 0; setupViews checks it against the list size.
		if (intent.hasExtra("showing"))
			startIndex = intent.getExtras().getInt("showing", 0);

		if (photoList == null) 
		{
			// Without a list the user gets a toast and the activity finishes; onCreate then
			// returns before setupViews.
			Toast.makeText(context,
					"\uc774\ubbf8\uc9c0 \uc815\ubcf4\ub97c \ubd88\ub7ec\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
					Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void setupViews() 
	{
		// #1. ImageLoader가 초기화 되어있지 않을 경우엔 먼저 초기화 한다.
		if (!imageLoader.isInited())
			CommonUtils.initImageLoader(context);

		// #2. View를 설정한다
		viewPager = (ViewPager) findViewById(R.id.photo_container_vp);
		pageIndicator = (TextView) findViewById(R.id.pager_tv);

		// #3. ViewPager의 Adaptor를 등록한다.
		adapter = new PhotoPagerAdapter(context, photoList);
		// The adapter holds the same PhotoList, so the pager's page count equals
		// photoList.getPhotoCount().
		viewPager.setAdapter(adapter);

		// #4. Page Indicator를 설정한다.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// NOP
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// NOP
			}

			@Override
			public void onPageSelected(int index) {
				// Each page change redraws the dots, using the adapter's count as the total.
				updateIndicator(index, adapter.getCount());
			}
		});
		// The dots start on page 0. If setCurrentItem below moves to another page, onPageSelected
		// fires and redraws them.
		this.updateIndicator(0, photoList.getPhotoCount());

		// Only an index strictly below the count is applied; for example, with 3 photos, showing=3
		// leaves the pager on page 0.
		if (photoList.getPhotoCount() > startIndex)
			viewPager.setCurrentItem(startIndex);
	}

	// #6. Helper Methods
	/**
	 * 현재 페이지는 ●, 나머지 페이지는 ○로 표시한다.
	 * 페이지가 하나 이하이면 비워둔다.
	 */
	private void updateIndicator(int index, int count) 
	{
		// Example: index 1 and count 3 give "○ ● ○ ", while a count of 1 or 0 leaves the text
		// empty. The second loop reuses index, so it starts just after the current page.
		String indicator = "";
		if (count > 1)
		{
			for (int i = 0; i < index; i++) 	indicator += "○ ";

			indicator += "● ";
			index++;
			for (; index < count; index++) indicator += "○ ";
		}

		pageIndicator.setText(indicator);
	}

	// #7. Inner classes
	private class PhotoPagerAdapter extends PagerAdapter {

		// #1. 멤버변수 선언
		private final PhotoList photos;
		private final Context context;

		// #2. 생성자
		public PhotoPagerAdapter(Context context, PhotoList photos)
		{
			super();
			this.context = context;
			this.photos = photos;
		}

		// #3. override
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page is a single image view added in instantiateItem, so removing that view is
			// all the cleanup needed.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return photos.getPhotoCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so a page matches its key
			// only when they are the same view.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// #1. 이미지뷰 리소스를 생성한다.
			final SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(
					context);
			// #1.1 SubsamplingScaleImageView 관련 설정을 한다.
			imageView.setMinimumDpi(80); // Set minimum scale to 80 dpi
			imageView.setDoubleTapZoomDpi(80); // Set double tap zoom level to 80 dpi
			// #2. 이미지 뷰 소스를 정한다.
			String url = photos.getPhotoUrl(position);

			// A page starts its own fetch whenever the pager creates it. A page that is destroyed
			// and created again fetches its image again, because no cache is kept.
			imageLoader.loadImage(url, displayOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							Toast.makeText(
									context,
									"\uc774\ubbf8\uc9c0\ub97c \ubd88\ub7ec\uc624\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b6\ub2c8\ub2e4. ("
											+ failReason + ")",
									Toast.LENGTH_SHORT).show();
							// This finish belongs to the outer activity, so one failed page closes
							// the whole gallery.
							finish();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							imageView.setImage(ImageSource.bitmap(loadedImage));
						}
					});
			// The view is added empty; the listener fills in the image once the fetch completes.
			container.addView(imageView);
			return imageView;
		}
	}
}
