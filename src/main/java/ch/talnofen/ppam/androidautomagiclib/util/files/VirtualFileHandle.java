/*
 * Defines what a storage backend must offer for one path: queries, write operations, opening
 * streams and descriptors, and listing children. Each handle keeps the virtual path it was made
 * for and the VirtualFileSystem that made it, so subclasses can build child handles in the same
 * file system. VirtualFile calls these methods after resolving a path, and VirtualFileSystem uses
 * findChild to walk non-local roots one name at a time.
 */
package ch.talnofen.ppam.androidautomagiclib.util.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

public abstract class VirtualFileHandle {

    private static final Logger logger = Logger.getLogger(VirtualFileHandle.class.getName());

    /**
     * The virtual path as VirtualFile sees it, not necessarily a path on the device; getName takes
     * its last element.
     */
    private String path;
    private VirtualFileSystem fileSystem;

    public VirtualFileHandle(VirtualFileSystem fileSystem, String path) {
        this.fileSystem = fileSystem;
        this.path = path;
    }

    public VirtualFileSystem getFileSystem() {
        return fileSystem;
    }

    public String getName() {
        return PathUtils.getFileName(path);
    }

    public String getPath() {
        return path;
    }

    /**
     * Matches names ignoring case and returns the first hit in unsorted listing order, or null
     * when none matches; each call lists the whole directory again.
     */
    public VirtualFileHandle findChild(String name) {
        List<VirtualFileHandle> childs = listHandles(false);
        for (VirtualFileHandle child : childs) {
            if (child.getName().toLowerCase().equals(name.toLowerCase())) {
                return child;
            }
        }

        return null;
    }

    //------------------------------------------------------------------------------
    // Handles
    //------------------------------------------------------------------------------
    public abstract Uri toUri();

    //------------------------------------------------------------------------------
    // Queries
    //------------------------------------------------------------------------------
    public abstract boolean exists();
    public abstract boolean canRead();
    public abstract boolean canWrite();
    public abstract boolean isFile();
    public abstract boolean isDirectory();
    public abstract boolean isSymbolicLink() throws IOException;
    public abstract long length();
    public abstract long lastModified();

    //------------------------------------------------------------------------------
    // Write operations
    //------------------------------------------------------------------------------
    public abstract boolean setLastModified(long i);
    /**
     * These write methods report failure through their boolean result instead of throwing.
     */
    public abstract boolean delete();
    public abstract boolean moveInto(VirtualFileHandle targetParentHandle, String name);
    public abstract boolean moveFrom(VirtualFileHandle sourceHandle);

    /**
     * Both take a single name inside this handle and return a handle for the new child.
     */
    public abstract VirtualFileHandle createDirectory(String name) throws IOException;
    public abstract VirtualFileHandle createFile(String name) throws IOException;

    public abstract InputStream openInputStream() throws IOException;
    public abstract OutputStream openOutputStream(boolean append) throws IOException;
    public abstract FileOutputStream openFileOutputStream(boolean append) throws IOException;
    /**
     * The Closeable in the pair is what keeps the descriptor open.
     */
    public abstract Pair<Closeable, FileDescriptor> openFileDescriptor(boolean append) throws IOException;
    public abstract ParcelFileDescriptor openParcelFileDescriptor(String mode) throws IOException;

    //------------------------------------------------------------------------------
    // Directory handling
    //------------------------------------------------------------------------------
    public abstract List<VirtualFileHandle> listHandles(boolean sort);

    //------------------------------------------------------------------------------
    // Special Behavior
    //------------------------------------------------------------------------------
    @Override
    public String toString() {
        return "VirtualFileHandle{" +
                "path='" + path + '\'' +
                '}';
    }
}
