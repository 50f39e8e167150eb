/*
 * Encrypts strings with AES under a fixed built-in key and returns Base64 text; decrypt reverses
 * the steps. The Base64 output uses DEFAULT flags, so it may contain line breaks.
 */
package de.pelmelin.scanviewapp.helpers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    private static final byte[] KEY = "PLACEHOLDER_KEY_".getBytes();

    public String encrypt(final String plainValue) throws Exception {
        final byte[] rawKey = getKey(KEY);

        final byte[] result = encrypt(rawKey, plainValue);
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    public String decrypt(final String encryptedValue) throws Exception {
        final byte[] encrypted = Base64.decode(encryptedValue, Base64.DEFAULT);
        final byte[] rawKey = getKey(KEY);

        final byte[] result = decrypt(rawKey, encrypted);
        return new String(result);
    }

    /**
     * Returns the key array unchanged; the key must have a valid AES key length or cipher init
     * throws.
     */
    private byte[] getKey(final byte[] key) {
        return key;
    }

    private byte[] encrypt(final byte[] key, final String clear) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // Bare "AES" leaves the mode and padding to the provider default, so decrypt must use the
        // same transformation string to read the data back.
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        // Encodes with the platform default charset, which decrypt also uses through new String.
        return (cipher.doFinal(clear.getBytes()));
    }

    private byte[] decrypt(final byte[] key, final byte[] encrypted) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return (cipher.doFinal(encrypted));
    }
}
