/*
 * Shows one image, taken from the "url" extra of the launching intent, in a zoomable view.
 * onCreate inflates the layout, then loadIntentExtras reads the URL, setupImageView makes sure the
 * shared ImageLoader is initialised and configures the view, and loadImage fetches the bitmap and
 * hands it to the view. A failed fetch shows a toast with the failure reason and closes the
 * screen.
 */
package kr.co.dratavik.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.utils.CommonUtils;

import kr.co.dratavik.app.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 사진 한장을 보기 위한 액티비티
 */
public class PhotoActivity extends Activity
{
    //#1. 필요한 멤버변수 선언
    //#1.1 Artifacts 
    //#1.1.1 .안드로이드 
    private final Context context = this;
    /**
     * Process-wide loader singleton; setupImageView initialises it lazily if nothing else has done
     * so yet.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    //#1.1.2 위젯
    private SubsamplingScaleImageView imageView;
    
    //#1.2 자료 관련 객체
    private String imageUrl;

    //#1.3 .파라미터 관련
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .cacheInMemory(false)
            .delayBeforeLoading(0)
            .cacheOnDisk(false)
            .resetViewBeforeLoading(true)
            .build();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because the window cannot
        // take new features once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo);
        
        //#1. 인텐트 관련 처리
        this.loadIntentExtras();
    }

    // #4. 초기화 관련 메소드
    private void loadIntentExtras()
    {
        //#1. 인텐트를 가져온다
        Intent intent = this.getIntent();
        //#2. 이미지 URL을 가져온다.
        if (intent.hasExtra("url"))
            imageUrl = intent.getExtras().getString("url");
        
        //#3. URL이 없을 시 로드 실패
        if (imageUrl == null)
        {
            // Reached when the intent has no "url" extra or holds null under it; the user is told
            // and the activity is finished.
            Toast.makeText(context,
                    "\uc774\ubbf8\uc9c0 \uc815\ubcf4\ub97c \ubd88\ub7ec\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    Toast.LENGTH_SHORT).show();
            this.finish();
        }
        
        //#4. 이미지 뷰 세팅 후 이미지를 로드한다.
        this.setupImageView();
    }

    /**
     * The loader must be initialised before its first use. The zoom limits are fixed before the
     * load starts, so they are already in place when the bitmap arrives.
     */
    private void setupImageView()
    {        
        //#1. 이미지 로더가 초기화 되어있지 않을 경우엔 초기화 한다.
        if (!imageLoader.isInited()) CommonUtils.initImageLoader(context);
        
        //#2. View를 설정한다
        imageView = (SubsamplingScaleImageView) findViewById(R.id.photoSSIV);
     // Set minimum scale to 80 dpi
        imageView.setMinimumDpi(80);

        // Set double tap zoom level to 80 dpi
        imageView.setDoubleTapZoomDpi(80);
        //#3. 이미지를 로드한다.
        this.loadImage();
    }

    private void loadImage()
    {
        // The bitmap is fetched without memory or disk caching and with NONE_SAFE scaling, so it
        // is only downscaled when it is too large to draw. It is not displayed by the loader
        // itself; the result comes back to this listener.
        imageLoader.loadImage(imageUrl, displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Toast.makeText(
                        context,
                        "\uc774\ubbf8\uc9c0\ub97c \ubd88\ub7ec\uc624\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b6\ub2c8\ub2e4. ("
                                + failReason + ")",
                        Toast.LENGTH_SHORT).show();
                // Any load failure closes the viewer after the toast, since there is nothing left
                // to show.
                finish();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The loaded bitmap is wrapped as an image source so the subsampling view can zoom
                // and pan it.
                imageView.setImage(ImageSource.bitmap(loadedImage));
            }
        });
    }

}
