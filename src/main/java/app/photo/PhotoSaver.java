/*
 * Loads the image at the given Uri through the shared Universal Image Loader singleton, writes it
 * as a JPEG into the app cache directory and reports back through the TaskCallback. download()
 * starts the load. The listener shows a blocking progress dialog when loading starts. On
 * completion, failure or cancellation it dismisses the dialog and calls onComplete with this
 * saver. The listener is what sets savedFile and saved, so getSavedFile() and isSaved() only mean
 * something once the callback has fired.
 */
package app.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import callback.TaskCallback;
import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class PhotoSaver {
    private final Context context;
    private final Uri uri;
    private final TaskCallback<PhotoSaver> callback;

    /**
     * Becomes true only when the bitmap compressed into savedFile successfully. Failure and
     * cancellation leave it false.
     */
    private boolean saved = false;
    private ProgressDialog progressDialog;
    /**
     * Can be non-null while saved is false, because the file is created before compression is
     * tried, so callers should check isSaved() first.
     */
    private File savedFile;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * EXIF orientation is off here because onLoadingComplete reads it from the source file and
     * applies it itself.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(false)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public PhotoSaver(Context context, Uri uri, TaskCallback<PhotoSaver> callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    public void download() {
        // The loader must be configured before loadImage, so it is initialized here if no one has
        // done it yet.
        if(!ImageLoader.getInstance().isInited()) {
            CommonUtils.initImageLoader(context);
        }

        // Target size handed to the loader; with ImageScaleType.EXACTLY the decoded bitmap is
        // scaled down toward 1200 by 1200 pixels.
        final ImageSize imageSize = new ImageSize(1200, 1200);
        imageLoader.loadImage(uri.toString(), imageSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onComplete(PhotoSaver.this);
            }

            @Override
            public void onLoadingComplete(String imageUri, View oldView, Bitmap newBitmap) {
                super.onLoadingComplete(imageUri, oldView, newBitmap);

                try {
                    // The MD5-based name depends only on the URI, so saving the same image again
                    // reuses the same cache file, which is deleted and recreated first.
                    String fileName = new Md5FileNameGenerator().generate(imageUri);
                    savedFile = new File(context.getCacheDir(), fileName);
                    if(savedFile.exists()) {
                        savedFile.delete();
                    }
                    savedFile.createNewFile();

                    // The loaded bitmap carries no EXIF data, so orientation is read from the
                    // original file resolved from the URI, and the rotated bitmap is what gets
                    // written.
                    File src = new File(FilePathUtils.getPath(context, Uri.parse(imageUri)));
                    int orientation = ImageUtils.getExifOrientation(src);
                    Bitmap oriented = ImageUtils.rotateBitmap(newBitmap, orientation);

                    FileOutputStream out = new FileOutputStream(savedFile);
                    if (oriented.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        saved = true;
                    }
                    out.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onComplete(PhotoSaver.this);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);

                // The user cannot cancel the dialog, so it stays until one of the three terminal
                // callbacks dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("사진을 불러오는 중 입니다..");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onComplete(PhotoSaver.this);

            }
        });
    }

    public File getSavedFile() {
        return savedFile;
    }

    public boolean isSaved() {
        return saved;
    }
}
