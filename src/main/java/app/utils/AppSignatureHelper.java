/*
 * getPackageName and getPackageManager come from the wrapped context. getAppSignatureHashes reads
 * the package's signatures and hashes each one in order. A failure is logged and ends the work,
 * returning whatever was collected, possibly an empty list.
 */
package app.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The SMS Retriever app hash: for each signing certificate, SHA-256 over "<package> <certificate chars>",
 * Base64 without padding or wrapping, first 11 characters. The verification SMS ends with it.
 */
public class AppSignatureHelper extends ContextWrapper {
    private static final String TAG = "AppSignatureHelper";
    private static final int HASH_LENGTH = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public ArrayList<String> getAppSignatureHashes() {
        ArrayList<String> hashes = new ArrayList<>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // With no signatures the list stays empty.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    hashes.add(hash(packageName, signature.toCharsString()));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Unable to compute the app hash", e);
        }
        return hashes;
    }

    private static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
        // A fresh digest per call, so no state is shared between signatures.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Package name and certificate text are joined by one space and encoded as UTF-8.
        byte[] hashed = digest.digest((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, which is 43 Base64 characters without padding, so taking the
        // first 11 is always in range.
        return Base64.encodeToString(hashed, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, HASH_LENGTH);
    }
}
