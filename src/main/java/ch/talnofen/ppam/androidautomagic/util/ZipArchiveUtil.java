/*
 * Packs VirtualFile directory trees into a ZipOutputStream and unpacks archives into a directory.
 * Both report each file and its progress to a CopyListener, and both check a Condition for
 * cancellation after each chunk or child. Packing walks directories recursively and names each
 * entry by its path relative to the root. Unpacking works on a local temporary copy of the archive
 * and skips entries whose names are absolute or contain '..' segments.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;

import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PercentCalculator;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipArchiveUtil {

    /**
     * Adds a directory entry whose name ends in a slash, then recurses depth-first through the
     * children. Cancellation is checked before starting and after each child, so a cancelled walk
     * adds no further entries.
     */
    public static void addDirectoryToZip(VirtualFile root, VirtualFile directory, ZipOutputStream out, Condition cancelCondition, CopyListener copyListener) throws IOException {
        if (cancelCondition.isMet()) {
            return;
        }
        String relativePath = PathUtils.getRelativePath(root, directory);
        //noinspection StringConcatenation,HardCodedStringLiteral
        ZipEntry entry = new ZipEntry(relativePath + '/');
        entry.setTime(directory.lastModified());
        out.putNextEntry(entry);

        List<VirtualFile> children = directory.listFiles();
        // A null listing is treated like an empty directory, and only the directory entry is
        // written.
        if (children != null) {
            for (VirtualFile child : children) {
                VirtualFile theFile = new VirtualFile(directory, child.getName());
                if (theFile.isDirectory()) {
                    addDirectoryToZip(root, theFile, out, cancelCondition, copyListener);
                } else {
                    writeFileToZip(root, theFile, out, cancelCondition, copyListener);
                }
                if (cancelCondition.isMet()) {
                    break;
                }
            }
        }
    }

    /**
     * Reports the file start, copies the file in chunks of at most 8192 bytes, and reports
     * progress only when the percentage is above zero and has changed. Example: a 20000-byte file
     * read in full buffers is written as 8192, 8192 and 3616 bytes, with writtenLength at 8192,
     * 16384 and 20000.
     */
    public static void writeFileToZip(VirtualFile root, VirtualFile theFile, ZipOutputStream out, Condition cancelCondition, CopyListener copyListener) throws IOException {
        copyListener.onFileStart(theFile);
        long totalLength = theFile.length();
        InputStream in = null;
        try {
            in = theFile.openInputStream();
            String relativePath = PathUtils.getRelativePath(root, theFile);
            ZipEntry entry = new ZipEntry(relativePath);
            // The entry size is set up front from the file's length, before any bytes are written.
            entry.setSize(totalLength);
            entry.setTime(theFile.lastModified());
            out.putNextEntry(entry);
            byte[] bytes = new byte[8192];
            int length;
            long writtenLength = 0;
            int lastPercent = 0;
            int percent;
            while ((length = in.read(bytes)) != -1) {
                out.write(bytes, 0, length);
                writtenLength += length;
                percent = PercentCalculator.percent(writtenLength, totalLength);
                if (percent > 0 && percent != lastPercent) {
                    copyListener.onProgress(theFile, percent);
                    lastPercent = percent;
                }
                if (cancelCondition.isMet()) {
                    // a cancelled entry is left open
                    return;
                }
            }
        } finally {
            // The input stream is closed even on cancellation or an exception, while closeEntry
            // below runs only after a complete copy.
            FileUtils.close(in);
        }
        out.closeEntry();
    }

    /**
     * Copies the archive to temp.zip in the app's files directory, opens it as a ZipFile and
     * writes each accepted entry under rootFileEntry. The outer finally closes the archive and
     * deletes the temporary file on every exit, including cancellation and errors.
     */
    public static void extractZip(Context context, VirtualFile zipFileEntry, VirtualFile rootFileEntry, Condition cancelCondition, CopyListener copyListener) throws IOException {
        // the archive is read from a local copy
        File tempDeleteMeFile = new File(context.getFilesDir(), "temp.zip");
        if (zipFileEntry.exists()) {
            FileUtils.copy(zipFileEntry, new VirtualFile(tempDeleteMeFile));
        }

        ZipFile zipFile = new ZipFile(tempDeleteMeFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName();
                // Entries rejected by isWithinRoot are skipped without telling the listener.
                if (!isWithinRoot(path)) {
                    continue;
                }
                VirtualFile newFileEntry = new VirtualFile(rootFileEntry, path);
                VirtualFile parentEntry = newFileEntry.getParent();
                // An entry whose target has no parent is skipped. Otherwise the parent directories
                // are created first, because a file entry can come before its directory entry or
                // without one.
                if (parentEntry != null) {
                    copyListener.onFileStart(newFileEntry);
                    FileUtils.mkdirs(parentEntry);
                    if (!entry.isDirectory()) {
                        long entrySize = entry.getSize();
                        // An unknown size (-1) is replaced by Integer.MAX_VALUE, so the progress
                        // calculation gets a positive total.
                        if (entrySize == -1) {
                            entrySize = Integer.MAX_VALUE;
                        }
                        InputStream in = new BufferedInputStream(zipFile.getInputStream(entry), 8192);
                        byte[] bytes = new byte[8192];
                        BufferedOutputStream out = null;
                        try {
                            out = new BufferedOutputStream(newFileEntry.openOutputStream(false), 8192);
                            int count;
                            long writtenLength = 0;
                            int lastPercent = 0;
                            while ((count = in.read(bytes)) != -1) {
                                out.write(bytes, 0, count);
                                writtenLength += count;
                                int percent = PercentCalculator.percent(writtenLength, entrySize);
                                if (percent > 0 && percent != lastPercent) {
                                    copyListener.onProgress(newFileEntry, percent);
                                    lastPercent = percent;
                                }
                                if (cancelCondition.isMet()) {
                                    // Cancelling leaves the partly written file in place; the
                                    // finally blocks still close both streams and the archive, and
                                    // delete the temporary copy.
                                    return;
                                }
                            }
                            // Closing explicitly on success lets a failed flush surface as an
                            // IOException. The quiet closes in finally matter only on paths that
                            // left early.
                            out.close();
                        } finally {
                            FileUtils.closeQuietly(out);
                            FileUtils.closeQuietly(in);
                        }
                    } else {
                        FileUtils.mkdirs(newFileEntry);
                    }
                }
            }
        } finally {
            FileUtils.close(zipFile);
            //noinspection ResultOfMethodCallIgnored
            tempDeleteMeFile.delete();
        }
    }

    /**
     * Rejects names that start with a slash, or that contain a segment exactly equal to "..", once
     * backslashes are turned into slashes. Examples: "a/b.txt" passes, "/x" and "a\..\b" fail, and
     * "..a/b" passes because only whole segments count.
     */
    private static boolean isWithinRoot(String path) {
        String normalized = path.replace('\\', '/');
        if (normalized.startsWith("/")) {
            return false;
        }
        for (String segment : normalized.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
