/*
 * Tests image helpers under Robolectric. ImageSizeUtils picks decode sample sizes and scales for a
 * target and scale type, capped by a texture limit. FileBitmapCache saves streams and bitmaps
 * under names from Md5FileNameGenerator, drops copies a listener stops, and falls back to a second
 * directory. ContentLengthInputStream reports a fixed length, which becomes the total in save's
 * progress callbacks. Each cache test uses its own directory under the app cache.
 */
package lib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.image.cache.FileBitmapCache;
import app.io.ContentLengthInputStream;
import e4.ImageSizeUtils;

/** Image fragments: decode sizing (e4), the disk cache and the fixed-length stream. */
@RunWith(RobolectricTestRunner.class)
public class ImageFragmentsTest {

    /**
     * The anonymous subclass supplies getDirectory, a remove that deletes the resolved file, and
     * no-op close and clear; the tests need nothing more.
     */
    static FileBitmapCache cache(File dir, File fallback) {
        return new FileBitmapCache(dir, fallback, new Md5FileNameGenerator()) {
            @Override
            public File getDirectory() {
                return cacheDir;
            }

            @Override
            public boolean remove(String imageUri) {
                return resolveFile(imageUri).delete();
            }

            @Override
            public void close() {
            }

            @Override
            public void clear() {
            }
        };
    }

    /**
     * A separate name per test keeps their files apart inside the app's cache directory.
     */
    static File dir(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void decodeSampleSizeAndScale() {
        ImageSize src = new ImageSize(4000, 3000);
        ImageSize target = new ImageSize(1000, 1000);
        assertEquals(2, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.FIT_INSIDE, true));
        // With power-of-two sampling off, FIT_INSIDE takes the larger ratio (4000/1000 = 4) and
        // CROP the smaller (3000/1000 = 3).
        assertEquals(4, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.FIT_INSIDE, false));
        assertEquals(3, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.CROP, false));
        assertEquals(2, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.CROP, true));
        // 1000 / 4000 = 0.25: the tighter dimension sets the scale.
        assertEquals(0.25f, ImageSizeUtils.computeImageScale(src, target, ViewScaleType.FIT_INSIDE, false), 0f);
        // A source already inside the target is never scaled up, so the scale stays 1.
        assertEquals(1f, ImageSizeUtils.computeImageScale(new ImageSize(500, 500), target, ViewScaleType.FIT_INSIDE, false), 0f);
        // the GL texture limit is floored at 2048
        assertEquals(3, ImageSizeUtils.computeMinImageSampleSize(new ImageSize(5000, 100)));
        ImageSize wide = new ImageSize(5000, 1000);
        // Even with the target equal to the source, the texture limit forces 3, and power-of-two
        // sampling turns that into 4.
        assertEquals(3, ImageSizeUtils.computeImageSampleSize(wide, wide, ViewScaleType.FIT_INSIDE, false));
        assertEquals(4, ImageSizeUtils.computeImageSampleSize(wide, wide, ViewScaleType.FIT_INSIDE, true));
        // The aware reports width 0, so the 800 maximum fills in the width while its height 500 is
        // kept.
        ImageSize size = ImageSizeUtils.defineTargetSizeForView(new NonViewAware(new ImageSize(0, 500), ViewScaleType.CROP), new ImageSize(800, 800));
        assertEquals(800, size.getWidth());
        assertEquals(500, size.getHeight());
    }

    @Test
    public void diskCacheSavesStreamAndBitmapThenGetsThem() throws IOException {
        FileBitmapCache cache = cache(dir("images"), null);
        byte[] data = new byte[70000];
        // Each byte gets a distinct pattern, so a wrongly ordered or cut copy fails the byte
        // comparison.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertTrue(cache.save("http://host/a.jpg", new ByteArrayInputStream(data), null));
        File saved = cache.get("http://host/a.jpg");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // Files are named by the MD5 generator applied to the URI, not by the URI itself.
        assertEquals(new Md5FileNameGenerator().generate("http://host/a.jpg"), saved.getName());

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(cache.save("http://host/b.png", bitmap));
        assertTrue(cache.get("http://host/b.png").length() > 0);
        // Saving a bitmap recycles it, so callers cannot draw it afterwards.
        assertTrue(bitmap.isRecycled());
        assertEquals(2, saved.getParentFile().list().length);
    }

    @Test
    public void diskCacheDropsAStoppedCopyAndFallsBackWhenDirCannotBeMade() throws IOException {
        FileBitmapCache cache = cache(dir("stopped"), null);
        // A listener that returns false stops the copy: save returns false and the partial file is
        // removed, leaving the directory empty.
        assertFalse(cache.save("u", new ByteArrayInputStream(new byte[100]), (current, total) -> false));
        assertFalse(cache.get("u").exists());
        assertEquals(0, cache.get("u").getParentFile().list().length);

        File blocker = dir("blocker");
        // A regular file named "blocker" makes "blocker/sub" impossible to create, which sends the
        // cache to its fallback directory.
        assertTrue(blocker.createNewFile());
        FileBitmapCache fallback = cache(new File(blocker, "sub"), dir("fallback"));
        assertTrue(fallback.save("v", new ByteArrayInputStream(new byte[10]), null));
        assertEquals(dir("fallback"), fallback.get("v").getParentFile());
    }

    @Test
    public void limitedStreamReportsItsLengthAsTheCopyTotal() throws IOException {
        byte[] data = new byte[40000];
        ContentLengthInputStream in = new ContentLengthInputStream(new ByteArrayInputStream(data), data.length);
        in.read(new byte[100]);
        // available() keeps reporting the declared 40000 even after 100 bytes have been read.
        assertEquals(data.length, in.available());
        List<int[]> progress = new ArrayList<>();
        in = new ContentLengthInputStream(new ByteArrayInputStream(data), data.length);
        assertTrue(cache(dir("progress"), null).save("w", in, (current, total) -> progress.add(new int[] {current, total})));
        int[] last = progress.get(progress.size() - 1);
        // Both the first and the last callback carry the stream's declared length as the total,
        // and the copy ends at 40000 of 40000.
        assertArrayEquals(new int[] {data.length, data.length}, last);
        assertEquals(data.length, progress.get(0)[1]);
    }
}
