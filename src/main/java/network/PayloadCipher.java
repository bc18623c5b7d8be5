/*
 * Turns a request JSON string into text fit for a single form field. encrypt returns Base64 of a
 * fresh random IV followed by the AES-CBC ciphertext, and encode URL-escapes the result. Callers
 * chain the two as encode(new PayloadCipher(token).encrypt(json)).
 */
package network;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request cipher: the request JSON is encrypted with AES-256-CBC under the 32-character token
 * from setup, the random IV goes in front of the ciphertext, and the whole is Base64 text.
 * encode then URL-encodes that text, since it travels as the "v" request parameter.
 */
public class PayloadCipher {

    private final SecretKeySpec key;

    public PayloadCipher(String key) {
        // The key is the string's UTF-8 bytes; cipher init rejects any length other than 16, 24 or
        // 32 bytes.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Example: 20 bytes of JSON pad to 32 bytes of ciphertext, for 48 bytes in all and 64
        // Base64 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        // NO_WRAP keeps the text on one line with no newline characters; a new IV each call makes
        // equal inputs encrypt differently.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String encode(String cipherText) throws Exception {
        return URLEncoder.encode(cipherText, "UTF-8");
    }
}
