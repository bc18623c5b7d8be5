package app.image.cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Base file cache for images.
 */
public abstract class FileBitmapCache implements DiskCache {

    /**
     * The default compress format used for storing images in cache.
     */
    public static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.PNG;

    protected final File cacheDir;
    protected final File fallbackCacheDir;
    protected final FileNameGenerator fileNameGenerator;

    /**
     * Passed to Bitmap.compress; the default PNG format is lossless and ignores it.
     */
    protected int quality = 100;
    protected int bufferSize = 32 * 1024; // 32 Kb
    protected Bitmap.CompressFormat compressFormat = DEFAULT_FORMAT;

    /**
     * Instantiate of {@link FileBitmapCache}.
     * Cache directories are created when a cache file is first resolved.
     *
     * @param cacheDir         Cache directory. Can't be null.
     * @param fallbackCacheDir Fallback cache directory. Will be used if cacheDir is unavaliable.
     *                         Can be null.
     * @param fileNameGenerator Name generator for cached files. Can't be null.
     */
    public FileBitmapCache(File cacheDir, File fallbackCacheDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        this.cacheDir = cacheDir;
        this.fallbackCacheDir = fallbackCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public File get(String imageUri) {
        return resolveFile(imageUri);
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        File imageFile = resolveFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                loaded = IoUtils.copyStream(imageStream, os, listener, bufferSize);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            // A false copy result or a failed rename both return false and remove the temporary
            // file.
            if (loaded && !tmpFile.renameTo(imageFile)) {
                loaded = false;
            }
            if (!loaded) {
                tmpFile.delete();
            }
        }
        return loaded;
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        File imageFile = resolveFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp" );

        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, quality, os);
        } finally {
            IoUtils.closeSilently(os);
            if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        bitmap.recycle();
        return savedSuccessfully;
    }

    protected File resolveFile(String imageUri) {
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = cacheDir;
        // Use the fallback directory only when the cache directory can't be created
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (fallbackCacheDir != null && (fallbackCacheDir.exists() || fallbackCacheDir.mkdirs())) {
                dir = fallbackCacheDir;
            }
        }
        // If neither directory is usable, the path still points into cacheDir, and opening it for
        // writing then throws.
        return new File(dir, fileName);
    }
}
