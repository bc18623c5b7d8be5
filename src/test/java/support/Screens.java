package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;

/** Screen helpers: a photo picked from the gallery, as the picker hands it back. */
public class Screens {

    /** Writes a small JPEG to the cache dir and returns its file:// Uri. */
    public static Uri jpeg(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the activity's last started picker (an ACTION_PICK chooser) with a picked photo. */
    public static void pick(Activity activity, Uri photo) {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Waits until the screen has cached the picked photo under its md5 name, as the write screens do. */
    public static void awaitCached(Activity activity, Uri photo) throws Exception {
        File cached = new File(activity.getCacheDir(), new Md5FileNameGenerator().generate(photo.toString()));
        Backend.await(() -> cached.length() > 0);
    }
}
