package net.fenvero.patronlegacy;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request cipher: triple DES keyed from the MD5 of the passphrase, given back as Base64 text.
 * The server rebuilds the passphrase from the request headers.
 */
public class Show {

    private Cipher cipher;

    public Show() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    }

    public String encrypt(String pText, String pPassphrase) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(pPassphrase.getBytes(StandardCharsets.UTF_8));
        // The 16-byte MD5 digest fills bytes 0 to 15, and its first 8 bytes fill 16 to 23, so the
        // first and third DES keys are the same.
        byte[] key = new byte[24];
        System.arraycopy(digest, 0, key, 0, 16);
        System.arraycopy(digest, 0, key, 16, 8);

        // Each call re-initialises the one shared cipher, so calls must not overlap.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return Base64.encodeToString(cipher.doFinal(pText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
