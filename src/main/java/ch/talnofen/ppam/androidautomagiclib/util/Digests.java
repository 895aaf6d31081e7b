/*
 * Hashing helpers: SHA-1 over strings and byte ranges, MD5 over a VirtualFile's stream, and
 * lowercase hex encoding of digest bytes. Each call builds a fresh MessageDigest, so no digest
 * state is shared between callers.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

public final class Digests {

    private static final Logger LOG = Logger.getLogger(Digests.class.getName());

    static private final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private static final int DIGEST_LENGTH = newSha1Digest().getDigestLength();

    private Digests() {
    }

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first. Masking with 0xff turns
     * negative bytes into 0..255, so byte -1 gives "ff" and byte 10 gives "0a". The result is
     * always twice the input length.
     */
    public static String toHex(byte[] value) {
        Preconditions.requireNotNullParam(value);
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) {
            int v = b & 0xff;
            sb.append(HEX_DIGITS[v >> 4]);
            sb.append(HEX_DIGITS[v & 15]);
        }
        return sb.toString();
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked IllegalArgumentException so
     * callers need not handle it.
     */
    public static MessageDigest newSha1Digest() {
        try {
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] sha1Range(byte[] input, int offset, int length) {
        MessageDigest digest = newSha1Digest();
        digest.update(input, offset, length);
        return digest.digest();
    }

    /**
     * Streams the file in 16 KiB chunks into an MD5 digest. The stream is closed in every case,
     * and a missing MD5 provider surfaces as an IOException.
     */
    public static byte[] md5(VirtualFile fileEntry)
            throws IOException {
        InputStream inputStream = fileEntry.openInputStream();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            for (; ; ) {
                int n = inputStream.read(buffer, 0, buffer.length);
                if (n == -1) {
                    break;
                }
                digest.update(buffer, 0, n);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Could not get md5 message digest");
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset, so the same text can hash
     * differently where that charset differs.
     */
    public static byte[] sha1(String value) {
        MessageDigest digest = newSha1Digest();
        digest.update(value.getBytes());
        return digest.digest();
    }

}
