package common;

/**
 * A post's photos as the photo pager shows them: the full image URL of each photo in turn.
 */
public interface PhotoList {

    /** The URL of photo index, or null when there is none. */
    String getPhotoUrl(int index);

    int getPhotoCount();
}
