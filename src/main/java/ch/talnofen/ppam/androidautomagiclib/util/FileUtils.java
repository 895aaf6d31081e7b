/*
 * Static helpers for closing resources, for creating, copying, deleting, sizing and listing
 * VirtualFile trees, and for moving data between streams in 8192-byte chunks. The recursive walks
 * (copyWithListener, deleteTreeCancellable, calculateSize) poll a Condition before each entry and
 * stop as soon as it is met, leaving the work partly done. Copies report to a CopyListener through
 * copyWithProgress, which skips repeated percentages. Write paths close streams explicitly so
 * close errors propagate, then close them quietly again in finally for the failure case.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.ParcelFileDescriptor;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

public final class FileUtils {

	private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

	private FileUtils() {
	}

	public static void close(Closeable closeable) throws IOException {
		if (closeable != null) {
			closeable.close();
		}
	}

	/**
	 * Null is accepted; an IOException from close is logged at SEVERE and swallowed, so a call in
	 * a finally block does not replace an earlier exception.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Could not close closeable", ioe);
			}
			// ignore
		}
	}

	public static void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
		try {
			if (parcelFileDescriptor != null) {
				parcelFileDescriptor.close();
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Could not close closeable", ioe);
			}
			// ignore
		}
	}

	public static void closeQuietly(ZipFile zipFile) {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Could not close closeable", ioe);
			}
			// ignore
		}
	}

	public static void mkdirs(VirtualFile path) throws IOException {
		// An existing directory is left alone; otherwise mkdirs runs, including when a plain file
		// already sits at the path.
		if (path.exists() && path.isDirectory()) {
			return;
		}

		path.mkdirs();
	}

	public static void mkdir(VirtualFile path) throws IOException {
		if (path.exists() && path.isDirectory()) {
			return;
		}

		path.mkdir();
	}

	public static void delete(VirtualFile path) throws IOException {
		path.delete();
	}

	public static void copy(VirtualFile source, VirtualFile destination) throws IOException {
		// Copies with Condition.NEVER and a listener that ignores both callbacks.
		copyWithListener(source, destination, Condition.NEVER, new CopyListener() {
			@Override
			public void onFileStart(VirtualFile fileEntry) {
			}

			@Override
			public void onProgress(VirtualFile fileEntry, int progressInPercent) {
			}
		});
	}

	public static void copyWithListener(VirtualFile source, VirtualFile destination, Condition condition, CopyListener listener)
			throws IOException {
		// Checked before any work, so a met condition leaves the destination untouched for this
		// entry.
		if (condition.isMet()) {
			return;
		}

		if (source.isDirectory()) {
			// Only the destination directory itself is created with mkdir, so its parent is
			// expected to exist.
			if (!destination.exists()) {
				mkdir(destination);
			}

			List<VirtualFile> children = source.listFiles();
			if (children != null) {
				for (VirtualFile child : children) {
					if (condition.isMet()) {
						return;
					}
					// onFileStart fires for each child, files and subdirectories alike, but never
					// for the top-level source.
					listener.onFileStart(child);
					copyWithListener(child, new VirtualFile(destination, child.getName()), condition, listener);
				}
			}
		} else {
			VirtualFile destinationParent = destination.getParent();
			// When source and destination share a name, the destination's parent is asked to move
			// the source in; if it reports success, the source is not streamed.
			if (source.getName().equals(destination.getName()) && destinationParent != null && destinationParent.moveFrom(source)) {
				// renaming was successful
				return;
			}
			InputStream is = source.openInputStream();
			try {
				OutputStream os = destination.openOutputStream(false);
				try {
					// The output is closed with close, not closeQuietly, so a failing close
					// propagates and skips setLastModified.
					copyWithProgress(is, os, source, source.length(), condition, listener);
				} finally {
					close(os);
				}
				destination.setLastModified(source.lastModified());
			} finally {
				closeQuietly(is);
			}
		}
	}

	public static void deleteTree(VirtualFile directory) throws IOException {
		deleteTreeCancellable(directory, Condition.NEVER);
	}

	public static void deleteTreeCancellable(VirtualFile directory, Condition condition) throws IOException {
		if (condition.isMet()) {
			return;
		}

		// Children are deleted before their directory; a met condition returns early, leaving the
		// directory and any remaining children in place.
		if (directory.isDirectory()) {
			List<VirtualFile> children = directory.listFiles();
			if (children != null) {
				for (VirtualFile child : children) {
					if (condition.isMet()) {
						return;
					}
					deleteTreeCancellable(child, condition);
				}
			}
		}

		directory.delete();
	}

	/**
	 * Sums the lengths of non-symlink files directly under rootPath, and recurses into non-symlink
	 * directories only when calculateDirSize is true. A met condition makes the current call
	 * return 0, and a rootPath whose listing is null contributes 0.
	 */
	public static long calculateSize(VirtualFile rootPath, boolean calculateDirSize, Condition condition) {
		if (condition.isMet()) {
			return 0;
		}

		long sizeSum = 0;

		List<VirtualFile> children = rootPath.listFiles();
		if (children != null) {
			for (VirtualFile child : children) {
				if (condition.isMet()) {
					return 0;
				}

				long size;
				// Symbolic links are skipped whether they point at files or directories, so linked
				// trees are neither counted nor followed.
				if (child.isFile() && !isSymlink(child)) {
					size = child.length();
				} else if (child.isDirectory() && calculateDirSize && !isSymlink(child)) {
					size = calculateSize(child, true, condition);
				} else {
					continue;
				}

				sizeSum += size;
			}
		}

		return sizeSum;
	}

	public static boolean isSymlink(VirtualFile file) {
		return file.isSymbolicLink();
	}

	public static void renameOrThrow(VirtualFile source, VirtualFile destination) throws IOException {
		boolean success = source.moveTo(destination);
		if (!success) {
			throw new IOException("Could not rename file " + source.getPath() + " to " + destination.getPath());
		}
	}

	public static String readString(VirtualFile path, String encoding) throws IOException {
		Preconditions.requireNotNullParam(encoding);

		// A missing file yields null, not an empty string; an empty existing file yields "".
		if (!path.exists()) {
			return null;
		}

		Reader r = null;
		try {
			r = new InputStreamReader(path.openInputStream(), encoding);
			char[] buf = new char[8192];
			StringBuilder builder = new StringBuilder(100);
			int len;
			while ((len = r.read(buf)) != -1) {
				builder.append(buf, 0, len);
			}
			return builder.toString();
		} finally {
			closeQuietly(r);
		}
	}

	public static String readString(InputStream inputStream, boolean closeStream, String encoding)
			throws IOException {
		Preconditions.requireAllNonNull(inputStream, encoding);

		try {
			Reader r = new InputStreamReader(inputStream, encoding);
			char[] buf = new char[8192];
			StringBuilder builder = new StringBuilder(100);
			int len;
			while ((len = r.read(buf)) != -1) {
				builder.append(buf, 0, len);
			}
			return builder.toString();
		} finally {
			// Only the raw stream is closed, and only when closeStream is true; the reader is
			// never closed, so with closeStream false the caller's stream stays open.
			if (closeStream) {
				closeQuietly(inputStream);
			}
		}
	}

	public static void writeString(VirtualFile path, String content, boolean append, String encoding) throws IOException {
		Preconditions.requireAllNonNull(path, content, encoding);

		FileOutputStream fos = path.openFileOutputStream(append);
		Writer writer = new OutputStreamWriter(fos, encoding);

		try {
			writer.write(content);
			// The flush pushes the encoded chars into fos before syncFile forces them to disk; the
			// explicit close then lets close errors surface, while the finally block covers the
			// failure path.
			writer.flush();
			syncFile(path.getName(), fos);
			writer.close();
		} finally {
			closeQuietly(writer);
		}
	}

	public static void writeStreamToFile(InputStream inputStream, VirtualFile toFile) throws IOException {
		// Content is copied in 8192-byte chunks; inputStream is left open for the caller, while os
		// is closed explicitly and again quietly on failure.
		FileOutputStream os = toFile.openFileOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int byteNumber;
			while ((byteNumber = inputStream.read(buffer)) != -1) {
				os.write(buffer, 0, byteNumber);
			}
			os.close();
		} finally {
			closeQuietly(os);
		}
	}

	public static byte[] readBytes(InputStream is) throws IOException {
		// The input stream is always closed, even when reading fails.
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int num;
			while ((num = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, num);
			}
			return outputStream.toByteArray();
		} finally {
			closeQuietly(is);
		}
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Neither stream is flushed or closed here.
		byte[] buffer = new byte[8192];
		int num;
		while ((num = is.read(buffer)) != -1) {
			os.write(buffer, 0, num);
		}
	}

	public static void copyCancellable(InputStream is, OutputStream os, Condition condition) throws IOException {
		byte[] buffer = new byte[8192];
		int num;
		while ((num = is.read(buffer)) != -1) {
			os.write(buffer, 0, num);
			// The condition is checked after each write, so once data arrives at least one chunk
			// is written, and a cancelled copy leaves a partial output.
			if (condition.isMet()) {
				return;
			}
		}
	}

    public static void copyLimited(InputStream is, OutputStream os, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long size = 0;
        int num;
        while ((num = is.read(buffer)) != -1) {
            os.write(buffer, 0, num);
            size += num;
            // The limit is checked after writing, so the overflowing chunk is already in os.
            // Example: with length 10000 and full 8192-byte reads, the second read brings size to
            // 16384 and throws.
            if (size > length) {
                throw new IOException("File too large (>" + length + " bytes)");
            }
        }
    }

	public static void copyWithProgress(InputStream is, OutputStream os, VirtualFile fileEntry, final long length,
			Condition condition, CopyListener copyListener) throws IOException {
		byte[] buffer = new byte[8192];
		int num;
		long size = 0;
		int progress = 0;

		while ((num = is.read(buffer)) != -1) {
			os.write(buffer, 0, num);
			size += num;

			// A zero length is swapped for Long.MAX_VALUE, so an empty or unknown total is never
			// passed to percent as zero.
			long l = length;
			if (l == 0) {
				l = Long.MAX_VALUE;
			}

			int calculatedProgress = PercentCalculator.percent(size, l);
			// Only positive percentages that differ from the last reported one reach the listener,
			// so several chunks within the same percent make one call.
			if ((calculatedProgress > 0) && (calculatedProgress != progress)) {
				copyListener.onProgress(fileEntry, calculatedProgress);
				progress = calculatedProgress;
			}

			if (condition.isMet()) {
				return;
			}
		}
	}

	public static long copyRange(
			InputStream is,
			OutputStream os,
			VirtualFile fileEntry,
			final long length,
			long fileOffset,
			long maxBlockLength,
			Condition condition,
			CopyListener copyListener) throws IOException {
		byte[] buffer = new byte[8192];
		// size starts at fileOffset, so progress and maxBlockLength are measured against the
		// absolute file position, and the return value is the new position.
		long size = fileOffset;
		int num;
		int progress = 0;

		while ((num = is.read(buffer)) != -1) {
			os.write(buffer, 0, num);
			size += num;

			long l = length;
			if (l == 0) {
				l = Long.MAX_VALUE;
			}

			int calculatedProgress = PercentCalculator.percent(size, l);
			if ((calculatedProgress > 0) && (calculatedProgress != progress)) {
				copyListener.onProgress(fileEntry, calculatedProgress);
				progress = calculatedProgress;
			}

			if (condition.isMet()) {
				return size;
			}

			// Write only until maximum size is reached
			if (size >= maxBlockLength) {
				// The copy stops on chunk boundaries, so it can overshoot: fileOffset 1000,
				// maxBlockLength 9000 and a full 8192-byte read give 9192, returned at once.
				return size;
			}
		}
		return size;
	}

	/** 
	 * @param pathWithWildcards path name with wildcards 
	 * @return list of file paths or directory paths
	 */
	public static ArrayList<VirtualFile> listFiles(String pathWithWildcards) {
		String searchPath = pathWithWildcards;
		if (searchPath.endsWith("/")) {
			searchPath = searchPath + "*";
		}

		if (GlobUtils.containsWildcard(searchPath)) {
			ArrayList<VirtualFile> pathList = new ArrayList<>();

			String dir = PathUtils.getParentPath(searchPath);
			// Only the last path segment is treated as a glob; the parent part is listed
			// literally, and each child name is matched against the derived regex.
			String pattern = GlobUtils.globToRegex(PathUtils.getFileName(searchPath));

			VirtualFile dirAsFile = new VirtualFile(dir);
			List<VirtualFile> children = dirAsFile.listFiles();
			if (children != null) {
				for (VirtualFile child : children) {
					String name = child.getName();
					if (name.matches(pattern)) {
						pathList.add(child);
					}
				}
			}

			return pathList;
		} else {
			// Without wildcards, the path is returned as a one-entry list without checking that it
			// exists.
			return new ArrayList<>(Arrays.asList(new VirtualFile(searchPath)));
		}
	}

	public static void syncFile(String logPath, OutputStream outputStream) {

		// Only a FileOutputStream is synced; other streams are ignored, and any sync failure is
		// logged at FINE and swallowed. logPath is used only in that message.
		if (outputStream instanceof FileOutputStream) {
			FileOutputStream fos = (FileOutputStream) outputStream;
			try {
				FileDescriptor fd = fos.getFD();
				if (fd.valid()) {
					fd.sync();
				}
			} catch (Exception ex) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Could not sync file " + logPath, ex);
				}
			}
		}
	}

    /**
     * Maps mode strings to ParcelFileDescriptor flags: "w" and "wt" truncate, "wa" appends, "rw"
     * creates without truncating, and "rwt" truncates. Any other value, including null, throws
     * IllegalArgumentException.
     */
    public static int parseMode(String mode) {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Bad mode '" + mode + "'");
        }
    }
}
