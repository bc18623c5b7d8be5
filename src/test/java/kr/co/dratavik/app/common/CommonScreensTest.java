/*
 * Runs PhotoActivity, PhotoListActivity and UploaderActivity against a BackendServer, logged in as
 * "viewer". The images are real JPEGs made with ImageIO and stored on the server, so the viewers
 * load them through their normal URLs and the uploader's stored bytes can be compared. Loading and
 * uploading run in the background, so each check waits with Backend.await for a visible outcome.
 */
package kr.co.dratavik.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import backend.BackendServer;
import config.AppConfig;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.talk.model.Talk;
import support.Backend;

/** The photo viewers and the uploader against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.login(Robolectric.buildActivity(Activity.class).setup().get(), server, "device-photo", "viewer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Encodes a blank 40×30 RGB image as JPEG and stores it under the given name. It returns the
     * name the server stored it under, which is what screens and Talk rows refer to.
     */
    private String served(String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return server.storeFile(jpeg.toByteArray(), name);
    }

    @Test
    public void photoShown() throws Exception {
        // The url extra is the full image address: talkImgUrl plus the stored name.
        Intent intent = new Intent().putExtra("url", AppConfig.talkImgUrl + served("one.jpg"));
        PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        SubsamplingScaleImageView view = screen.findViewById(R.id.photoSSIV);
        // Waits until the image has been decoded into the view; the screen must still be open
        // afterwards.
        Backend.await(view::hasImage);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void photoListShownFromTheChosenPage() throws Exception {
        // Talk is built from a photo field holding three stored names separated by '|', which
        // gives three pages.
        Talk talk = new Talk(new JSONObject().put("photo", served("a.jpg") + "|" + served("b.jpg") + "|" + served("c.jpg")));
        // showing picks the starting page, and 1 is the middle of three.
        Intent intent = new Intent().putExtra("photoList", talk).putExtra("showing", 1);
        PhotoListActivity screen = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().visible().get();
        ViewPager pager = screen.findViewById(R.id.photo_container_vp);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The indicator draws one mark and a space per page, filled at the current page, so page 1
        // of 3 gives "○ ● ○ ".
        assertEquals("○ ● ○ ", ((TextView) screen.findViewById(R.id.pager_tv)).getText().toString());
        // Waits until at least one page has loaded its image before the pager is moved.
        Backend.await(() -> pager.getChildCount() > 0 && ((SubsamplingScaleImageView) pager.getChildAt(0)).hasImage());

        pager.setCurrentItem(2);
        assertEquals("○ ○ ● ", ((TextView) screen.findViewById(R.id.pager_tv)).getText().toString());
    }

    @Test
    public void imageUploadedAndStoredNameReturned() throws Exception {
        UploaderActivity screen = Robolectric.buildActivity(UploaderActivity.class).setup().get();
        File picked = new File(screen.getCacheDir(), "gallery.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The uploader opens a picker when it starts. That Intent is fed back as the answered
        // request, carrying the picked file's Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String name = shadowOf(screen).getResultIntent().getStringExtra("imageName");
        // The stored name keeps the picked file's name at its end, and the uploaded bytes match
        // the file's length.
        assertTrue(name, name.endsWith("gallery.jpg"));
        assertEquals(picked.length(), server.uploads.get(name).length);
    }
}
