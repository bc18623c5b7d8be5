/*
 * Mutable holder with no logic; hasPhoto starts false while fileName and photoUri start null until
 * set.
 */
package profilemodel;

/**
 * The profile photo picked on the profile screen: photoUri is the file: URI of the saved copy,
 * fileName the name it is uploaded under.
 */
public class ProfileData {
    public boolean hasPhoto = false;
    public String fileName;
    public String photoUri;
}
