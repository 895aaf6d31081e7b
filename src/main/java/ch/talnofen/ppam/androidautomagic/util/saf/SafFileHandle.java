/*
 * Wraps one Storage Access Framework document inside a granted tree as a VirtualFileHandle, and
 * answers file questions through the content resolver and DocumentsContract. Type, MIME type,
 * size, timestamp and flags are cached in fields. They are filled either by a single-document
 * query in loadAttributes or by the values listHandles reads from one children query. Getters load
 * lazily while attributesLoaded is false. delete, moveInto and every opener except openInputStream
 * clear that flag, so the next getter queries the provider again. Child handles keep their parent,
 * which moveInto needs for renames.
 */
package ch.talnofen.ppam.androidautomagic.util.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFileSystem;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFileHandle;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SafFileHandle extends VirtualFileHandle {

    private static final Logger logger = Logger.getLogger(SafFileHandle.class.getName());

    private final Context context;
    /**
     * Not final because moveInto points it at the renamed document afterwards.
     */
    private Uri uri;
    /**
     * Stays null for a handle made by the tree-root constructor, and moveInto then returns false.
     */
    private SafFileHandle parent;
    /**
     * While false, each attribute getter calls loadAttributes first. It becomes true only after a
     * successful query or in the full constructor.
     */
    private boolean attributesLoaded;
    private boolean isFile;
    private boolean isDirectory;
    private String mimeType;
    private long lastModified;
    private long size;
    /**
     * Bit mask of DocumentsContract.Document FLAG_ values. canWrite and copyDocument test bits in
     * it.
     */
    private long flags;
    /**
     * Set false only when loadAttributes finds no row; exists reports it.
     */
    private boolean valid;

    /**
     * Root handle: the uri argument must be a tree URI. It is turned into the document URI of the
     * tree's own root, so queries and toUri address a document. With loadAttributes false, the
     * query waits until the first getter.
     */
    public SafFileHandle(VirtualFileSystem fileSystem, String path, Uri uri, boolean loadAttributes) {
        super(fileSystem, path);
        try {
            this.context = fileSystem.getContext();
        } catch (IOException e) {
            throw new RuntimeException("Context not available", e);
        }
        // Example: a tree URI is resolved to that tree's root document URI. listHandles later
        // derives child URIs from this same tree.
        this.uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        if (loadAttributes) {
            loadAttributes();
        }
    }

    /**
     * Used for a freshly created document. Its attributes are unknown, so the first getter or
     * exists() queries them.
     */
    public SafFileHandle(VirtualFileSystem fileSystem, String path, SafFileHandle parent, Uri uri) {
        super(fileSystem, path);
        try {
            this.context = fileSystem.getContext();
        } catch (IOException e) {
            throw new RuntimeException("Context not available", e);
        }
        this.uri = uri;
        this.parent = parent;
        this.attributesLoaded = false;
    }

    /**
     * Used by listHandles with the values of one cursor row. It marks the handle loaded and valid,
     * so listing N children costs one query instead of N+1.
     */
    public SafFileHandle(VirtualFileSystem fileSystem, String path, SafFileHandle parent, Uri uri, boolean isFile, boolean isDirectory, String mimeType, long lastModified, long size, long flags) {
        super(fileSystem, path);
        try {
            this.context = fileSystem.getContext();
        } catch (IOException e) {
            throw new RuntimeException("Context not available", e);
        }
        this.uri = uri;
        this.parent = parent;
        this.isFile = isFile;
        this.isDirectory = isDirectory;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
        this.size = size;
        this.flags = flags;
        this.valid = true;
        this.attributesLoaded = true;
    }

    /**
     * Queries the provider for this single document and fills every cached attribute. A missing
     * row sets valid to false and then throws; exists() catches this and returns false for a
     * vanished document. The cursor is closed in every case.
     */
    private void loadAttributes() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_FLAGS,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE
                    },
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final String documentId = cursor.getString(0);
                final String displayName = cursor.getString(1);
                final String mimeTypeCursor = cursor.getString(2);
                final long flagsCursor = cursor.getLong(3);
                final long timeModifiedCursor = cursor.getLong(4);
                final long sizeCursor = cursor.getLong(5);
                // Only a non-empty, non-directory MIME type counts as a file. "text/plain" gives
                // file true and directory false, MIME_TYPE_DIR gives false and true, and a null
                // type gives false for both.
                isFile = !DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeTypeCursor) && !TextUtils.isEmpty(mimeTypeCursor);
                isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeTypeCursor);
                mimeType = mimeTypeCursor;
                lastModified = timeModifiedCursor;
                size = sizeCursor;
                flags = flagsCursor;
                valid = true;
                attributesLoaded = true;
            } else {
                // attributesLoaded stays false here, so every later getter queries again and
                // throws again, while exists() turns the throw into false.
                valid = false;
                throw new RuntimeException("Could not read attributes of file " + getPath());
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    @Override
    public Uri toUri() {
        return uri;
    }

    @Override
    public boolean exists() {
        // Once attributes are cached this returns true without asking the provider again, until an
        // operation clears the cache.
        if (!attributesLoaded) {
            try {
                loadAttributes();
            } catch (RuntimeException e) {
                return false;
            }
        }
        return valid;
    }

    @Override
    public boolean canRead() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        // Checks whether this process or its caller holds a read grant on the URI. A row with no
        // MIME type is then still treated as unreadable.
        final int checkUriPermission = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (checkUriPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !TextUtils.isEmpty(mimeType);
    }

    @Override
    public boolean canWrite() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        // After the write grant and a MIME type, any one capability is enough. Delete support, a
        // directory that allows creating children, or plain write support each pass. Example: a
        // directory with only FLAG_DIR_SUPPORTS_CREATE returns true, and a file with no flags set
        // returns false.
        final int checkUriPermission = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (checkUriPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            if ((flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
                return true;
            }
        }
        return !TextUtils.isEmpty(mimeType) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    @Override
    public boolean isFile() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        return isFile;
    }

    @Override
    public boolean isDirectory() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        return isDirectory;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public long length() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        return size;
    }

    @Override
    public long lastModified() {
        if (!attributesLoaded) {
            loadAttributes();
        }
        return lastModified;
    }

    @Override
    public boolean delete() {
        // Cleared first, so after a successful delete exists() queries again and reports false
        // once the provider has dropped the row. A FileNotFoundException from the provider also
        // yields false.
        attributesLoaded = false;
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies only between SAF handles, and only from Android N (API 24), where
     * DocumentsContract.copyDocument exists. Otherwise it returns false.
     */
    public boolean copyTo(VirtualFileHandle dest) {
        if (!(dest instanceof SafFileHandle)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        return copyDocument(dest);
    }

    private boolean copyDocument(VirtualFileHandle dest) {
        if (!attributesLoaded) {
            loadAttributes();
        }

        try {
            // The provider must advertise copy support for this document. Any exception from the
            // provider is turned into false.
            if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_COPY) == 0) {
                return false;
            }

            // DocumentsContract.copyDocument takes the target's parent document, so dest must be
            // the directory that receives the copy. A non-null URI of the new document means
            // success.
            return DocumentsContract.copyDocument(context.getContentResolver(), toUri(), dest.toUri()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean moveInto(VirtualFileHandle dest, String newName) {
        // Cleared before any check, so even a refused move leaves the next getter to query again.
        attributesLoaded = false;

        if (!(dest instanceof SafFileHandle)) {
            return false;
        }

        final SafFileHandle directorySafFileHandle = parent;
        // Only a rename in place: dest must be this handle's own parent directory, compared by
        // URI. Example: a.txt in directory D with moveInto(D, "b.txt") renames it, while
        // moveInto(E, "b.txt") returns false.
        if (directorySafFileHandle == null || !directorySafFileHandle.uri.equals(((SafFileHandle) dest).uri)) {
            return false;
        }

        // Same name as now: nothing to do, so it reports success without calling the provider.
        if (getName().equals(newName)) {
            return true;
        }

        // A child already holding the target name is deleted first so the rename can take the
        // name. The result of that delete is not checked.
        final VirtualFileHandle existingFile = dest.findChild(newName);
        if (existingFile != null && existingFile.exists()) {
            existingFile.delete();
        }

        final Uri newUri;
        try {
            // Providers may throw for unsupported renames; any exception reports failure.
            newUri = DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
        } catch (Exception e) {
            return false;
        }
        if (newUri == null) {
            // No new URI returned; look up the renamed document in the parent directory
            for (VirtualFileHandle file : directorySafFileHandle.listHandles(false)) {
                //noinspection ConstantConditions
                if (file.getName().toLowerCase().equals(newName.toLowerCase())) {
                    // The match ignores case, so the first listed child whose name equals newName
                    // in any case wins.
                    uri = file.toUri();
                    return true;
                }
            }
            return false;
        }

        // From here on every call on this handle addresses the renamed document.
        uri = newUri;
        return true;
    }

    @Override
    public VirtualFileHandle createDirectory(String name) throws IOException {
        // Creates the child under this document, so this handle must be a directory. A null result
        // becomes an IOException. The returned handle loads its attributes lazily.
        final Uri newUri = DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (newUri == null) {
            throw new IOException("Could not create directory '" + getPath() + '/' + name + '\'');
        }
        return new SafFileHandle(getFileSystem(), PathUtils.joinPaths(getPath(), name), this, newUri);
    }

    @Override
    public VirtualFileHandle createFile(String name) throws IOException {
        // The type comes from the name's extension, for example "notes.txt" gives "text/plain". An
        // unknown or missing extension falls back to application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathUtils.getExtensionWithoutDot(name));
        if (type == null) {
            type = "application/octet-stream";
        }

        final Uri newUri = DocumentsContract.createDocument(context.getContentResolver(), uri, type, name);
        if (newUri == null) {
            throw new IOException("Could not create file '" + getPath() + '/' + name + '\'');
        }
        return new SafFileHandle(getFileSystem(), PathUtils.joinPaths(getPath(), name), this, newUri);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // The resolver can return null instead of throwing, so null is turned into an IOException
        // here.
        final InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Could not read from " + getPath());
        }
        return inputStream;
    }

    @Override
    public OutputStream openOutputStream(boolean append) throws IOException {
        // Writing changes size and modification time, hence the cleared cache. "wa" appends and
        // "wt" truncates the existing content first.
        attributesLoaded = false;
        final OutputStream outputStream = getFileSystem().getContext().getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
        if (outputStream == null) {
            throw new IOException("Could not write to " + getPath());
        }
        return outputStream;
    }

    @Override
    public FileOutputStream openFileOutputStream(boolean append) throws IOException {
        attributesLoaded = false;
        final ParcelFileDescriptor descriptor = getFileSystem().getContext().getContentResolver().openFileDescriptor(uri, append ? "wa" : "wt");
        if (descriptor == null) {
            throw new IOException("Could not write to " + getPath());
        }
        // Closing the stream also closes the underlying descriptor
        return new FileOutputStream(descriptor.getFileDescriptor()) {
            @Override
            public void close() throws IOException {
                super.close();
                descriptor.close();
            }
        };
    }

    @Override
    public Pair<Closeable, FileDescriptor> openFileDescriptor(boolean append) throws IOException {
        attributesLoaded = false;
        // Same modes as openOutputStream. The caller owns the descriptor.
        final ParcelFileDescriptor descriptor = getFileSystem().getContext().getContentResolver().openFileDescriptor(uri, append ? "wa" : "wt");
        if (descriptor == null) {
            throw new IOException("Could not write to " + getPath());
        }
        // The ParcelFileDescriptor is the Closeable half. The raw FileDescriptor stays usable only
        // until the caller closes it.
        return new Pair<Closeable, FileDescriptor>(descriptor, descriptor.getFileDescriptor());
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(String mode) throws IOException {
        // The mode is passed through unchanged, and the cache is cleared even when the mode only
        // reads.
        attributesLoaded = false;
        final ParcelFileDescriptor descriptor = getFileSystem().getContext().getContentResolver().openFileDescriptor(uri, mode);
        if (descriptor == null) {
            throw new IOException("Could not write to " + getPath());
        }
        return descriptor;
    }

    /**
     * A document is moved by the source's moveInto, so a move onto this handle is not done here.
     */
    @Override
    public boolean moveFrom(VirtualFileHandle sourceHandle) {
        return false;
    }

    @Override
    public boolean setLastModified(long time) {
        // Always false: the modification time cannot be changed through this handle.
        return false;
    }

    @Override
    public List<VirtualFileHandle> listHandles(boolean sort) {
        final VirtualFileSystem fileSystem = getFileSystem();
        ContentResolver resolver = context.getContentResolver();
        // Child URIs are built from this document's ID within the same tree, so this handle must
        // be a directory document in that tree.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));

        final List<VirtualFileHandle> fileList = new ArrayList<VirtualFileHandle>();

        Cursor c = null;
        try {
            c = resolver.query(childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_FLAGS,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE
                    },
                    null,
                    null,
                    null);

            if (c != null) {
                while (c.moveToNext()) {
                    final String documentId = c.getString(0);
                    final String displayName = c.getString(1);
                    final String mimeType = c.getString(2);
                    final long flags = c.getLong(3);
                    final long timeModified = c.getLong(4);
                    final long size = c.getLong(5);

                    // Same file rule as loadAttributes: a row with no MIME type becomes neither
                    // file nor directory.
                    final boolean isDocument = !DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) && !TextUtils.isEmpty(mimeType);

                    // Each child gets this handle as its parent, which its moveInto needs, and
                    // starts with loaded attributes from this row.
                    fileList.add(new SafFileHandle(fileSystem,
                            PathUtils.joinPaths(getPath(), displayName),
                            this,
                            DocumentsContract.buildDocumentUriUsingTree(uri, documentId),
                            isDocument,
                            DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType),
                            mimeType,
                            timeModified,
                            size,
                            flags
                    ));
                }
            } else {
                // A null cursor returns the empty list at once, skipping listChildren and thus any
                // sorting.
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Could not list files for " + getPath());
                }
                return fileList;
            }
        } catch (Exception e) {
            // Any failure while querying or reading rows is only logged. Rows read before the
            // failure still reach listChildren.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "VirtualFileHandleSAF.list ", e);
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }

        // Sorting and any further handling of the gathered children are left to the file system's
        // listChildren.
        return fileSystem.listChildren(this, fileList, sort);
    }
}
