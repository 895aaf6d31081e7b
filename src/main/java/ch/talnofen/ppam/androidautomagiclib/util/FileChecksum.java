/*
 * Computes a SHA-1 over a URL's UTF-8 bytes followed by a file's content, returns it in hex, and
 * compares it to an expected value. Because the URL is part of the digest, the same file gives
 * different checksums for different URLs.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileChecksum {

    private static final Logger logger = Logger.getLogger(FileChecksum.class.getName());

    private FileChecksum() {
    }

    public static boolean verifyChecksum(VirtualFile fileEntry, String url, String actualSha1)
            throws IOException {
        // The comparison is an exact, case-sensitive string match against the hex produced by
        // computeChecksum.
        String checksum = FileChecksum.computeChecksum(fileEntry, url);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "ah: " + checksum);
        }

        return checksum.equals(actualSha1);
    }

    public static String computeChecksum(VirtualFile fileEntry, String url) throws IOException {
        MessageDigest sha1Digest = Digests.newSha1Digest();
        // The URL goes into the digest before any file bytes; swapping the order changes the
        // result.
        sha1Digest.update(url.getBytes("UTF-8"));

        InputStream is = null;

        try {
            is = fileEntry.openInputStream();

            byte[] buffer = new byte[8192];
            int byteNum;
            while ((byteNum = is.read(buffer)) != -1) {
                sha1Digest.update(buffer, 0, byteNum);
            }
        } finally {
            FileUtils.closeQuietly(is);
        }

        return Digests.toHex(sha1Digest.digest());
    }
}
