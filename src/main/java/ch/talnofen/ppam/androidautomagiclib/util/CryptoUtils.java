package ch.talnofen.ppam.androidautomagiclib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets such as passwords before they are kept in shared preferences. The key is derived
 * from a seed (the name of the preferences file), so a value can only be read back with the same
 * seed.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The size of an AES block, which is the IV length that CBC requires.
     */
    private static final int IV_LENGTH = 16;

    private CryptoUtils() {
    }

    /**
     * Returns Base64 of a random IV followed by the AES cipher text, so the same text encrypts
     * differently each time.
     */
    public static String encrypt(String seed, String cleartext) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call, which is why equal texts encrypt differently.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));

        // copyOf keeps the IV and extends the array. The cipher text is then written after it,
        // giving the layout IV (16 bytes) followed by the cipher text.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt; a value encrypted with another seed or damaged fails with an exception.
     */
    public static String decrypt(String seed, String encrypted) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is not Base64", e);
        }
        // With 16 bytes or fewer there is only the IV and no cipher text.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong seed or damaged data typically fails here with a padding error.
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String seed) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes of SHA-256 give an AES-128 key. Changing this derivation makes every
        // stored value unreadable.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
