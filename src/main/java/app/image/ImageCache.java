/*
 * Defines a URL-keyed bitmap cache with get, put, remove, key listing and clearing.
 */
package app.image;

import android.graphics.Bitmap;

import java.util.Collection;

public interface ImageCache {

    Bitmap get(String url);

    boolean put(String url, Bitmap bitmap);
    
    /* Returns all cached url keys */
    Collection<String> keys();
    
    void clear();

    Bitmap remove(String url);
    
}
