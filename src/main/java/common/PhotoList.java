package common;

/**
 * A post whose photos a photo viewer can page through.
 */
public interface PhotoList {
    String getPhotoUrl(int seq);

    int getPhotoCount();
}
