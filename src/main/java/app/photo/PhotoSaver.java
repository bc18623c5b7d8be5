package app.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import app.task.TaskCallback;
import app.utils.CommonUtils;
import app.utils.FilePathUtils;
import app.utils.ImageUtils;
import v3.c_2;
import v3.d_2;
import app.io.e_2;

/**
 * Loads the image at uri, rotates it by the source's EXIF orientation, writes it as JPEG into the
 * cache directory and reports to the callback.
 */
public class PhotoSaver {
    private final Context context;
    private final Uri uri;
    private final TaskCallback<PhotoSaver> callback;

    private boolean saved = false;
    private ProgressDialog progressDialog;
    private File savedFile;

    private final d_2 imageLoader = d_2.l();
    private final c_2 displayOptions = new c_2.b_2()
            .y(w3.d_2.EXACTLY)
            .z(false)
            .x(0)
            .u(true)
            .v(true)
            .t();

    public PhotoSaver(Context context, Uri uri, TaskCallback<PhotoSaver> callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    public void download() {
        if(!d_2.l().o()) {
            CommonUtils.initImageLoader(context);
        }

        final e_2 imageSize = new e_2(1200, 1200);
        imageLoader.q(uri.toString(), imageSize, displayOptions, new c4.c_2() {
            @Override
            public void a(String imageUri, View view, w3.b_2 failReason) {
                super.a(imageUri, view, failReason);

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onResult(PhotoSaver.this);
            }

            @Override
            public void b(String imageUri, View oldView, Bitmap newBitmap) {
                super.b(imageUri, oldView, newBitmap);

                // Any exception leaves saved false while the callback below still runs, so callers
                // must check isSaved().
                try {
                    String fileName = new s3.b_2().a(imageUri);
                    savedFile = new File(context.getCacheDir(), fileName);
                    // An earlier file with the same name is removed so the new JPEG replaces it.
                    if(savedFile.exists()) {
                        savedFile.delete();
                    }
                    savedFile.createNewFile();

                    // Rotation happens before encoding because the written JPEG keeps no EXIF data
                    // from the source.
                    File src = new File(FilePathUtils.getPath(context, Uri.parse(imageUri)));
                    int orientation = ImageUtils.getExifOrientation(src);
                    Bitmap oriented = ImageUtils.rotateBitmap(newBitmap, orientation);

                    // Quality 90; saved turns true only when compress reports success.
                    if (oriented.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(savedFile))) {
                        saved = true;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onResult(PhotoSaver.this);
            }

            @Override
            public void c(String imageUri, View view) {
                super.c(imageUri, view);

                // Not cancelable; each of the other three overrides dismisses it when it exists.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("사진을 불러오는 중 입니다..");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void d(String imageUri, View view) {
                super.d(imageUri, view);

                if(progressDialog != null)
                    progressDialog.dismiss();

                if(callback != null)
                    callback.onResult(PhotoSaver.this);

            }
        });
    }

    /**
     * Can be non-null while isSaved() is false, because the file is created before compressing.
     */
    public File getSavedFile() {
        return savedFile;
    }

    public boolean isSaved() {
        return saved;
    }
}
