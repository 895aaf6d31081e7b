/*
 * Backs a virtual path with a java.io.File on local storage, forwarding queries, streams and file
 * creation to the File API. VirtualFileSystem builds these handles for its empty-path root and for
 * any path that falls under a local root. Each handle carries its virtual path next to the File it
 * wraps, so the children made by createDirectory, createFile and listHandles get both a joined
 * virtual path and a File under this one. Listing hands the raw children back to the file system
 * so that registered roots can replace or join them.
 */
package ch.talnofen.ppam.androidautomagiclib.util.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalFileHandle extends VirtualFileHandle {

    /**
     * The real file behind the virtual path; the constructor stores both as given, without
     * checking them against each other.
     */
    private final File file;

    public LocalFileHandle(VirtualFileSystem fileSystem, String path, File file) {
        super(fileSystem, path);
        this.file = file;
    }

    //------------------------------------------------------------------------------
    // Handles
    //------------------------------------------------------------------------------
    public Uri toUri() {
        return Uri.fromFile(file);
    }

    //------------------------------------------------------------------------------
    // Queries
    //------------------------------------------------------------------------------
    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isSymbolicLink() throws IOException {
        File temp;
        // A File with no parent, such as a bare name, is tested as is; otherwise the parent is
        // made canonical first, so only a link at the last element makes the canonical and
        // absolute forms differ. Example: with /a a link to /b, /a/f becomes /b/f for both forms
        // and is not a link, while a link at /b/f resolves elsewhere and is reported.
        if (file.getParent() == null) {
            temp = file;
        } else {
            File canon = file.getParentFile().getCanonicalFile();
            temp = new File(canon, file.getName());
        }
        return !temp.getCanonicalFile().equals(temp.getAbsoluteFile());
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    //------------------------------------------------------------------------------
    // Write operations
    //------------------------------------------------------------------------------

    @Override
    public boolean setLastModified(long i) {
        // Negative times return false here instead of reaching File.setLastModified, which throws
        // IllegalArgumentException for them.
        if (i < 0) {
            return false;
        }
        return file.setLastModified(i);
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean moveFrom(VirtualFileHandle sourceHandle) {
        return false;
    }

    public boolean moveInto(VirtualFileHandle targetParentHandle, String name) {
        boolean result;
        // Renaming works only between two local handles, moving the File to name inside the
        // target's File; any other handle type gives false.
        if (targetParentHandle instanceof LocalFileHandle) {
            result = file.renameTo(new File(((LocalFileHandle) targetParentHandle).file, name));
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public VirtualFileHandle createDirectory(String name) throws IOException {
        File newFile = new File(file, name);
        // Success is judged by existence afterwards rather than by mkdir's return value, so an
        // already existing directory also yields a handle.
        newFile.mkdir();
        if (!newFile.exists()) {
            throw new IOException("Could not create directory '" + getPath() + "/" + name + "'");
        }
        return new LocalFileHandle(getFileSystem(), PathUtils.joinPaths(getPath(), name), newFile);
    }

    @Override
    public VirtualFileHandle createFile(String name) throws IOException {
        File newFile = new File(file, name);
        // createNewFile leaves an existing file untouched, and a handle for the child is returned
        // in both cases.
        newFile.createNewFile();
        return new LocalFileHandle(getFileSystem(), PathUtils.joinPaths(getPath(), name), newFile);
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream(boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    @Override
    public FileOutputStream openFileOutputStream(boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    @Override
    public Pair<Closeable, FileDescriptor> openFileDescriptor(boolean append) throws IOException {
        // The stream is returned as the Closeable beside its descriptor; the descriptor stays
        // valid only while that stream is open, so callers close the first element when done.
        FileOutputStream fileOutputStream = new FileOutputStream(file, append);
        return new Pair<Closeable, FileDescriptor>(fileOutputStream, fileOutputStream.getFD());
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(String mode) throws FileNotFoundException {
        // The mode string is turned into ParcelFileDescriptor flags by FileUtils.parseMode.
        return ParcelFileDescriptor.open(file, FileUtils.parseMode(mode));
    }

    //------------------------------------------------------------------------------
    // Directory handling
    //------------------------------------------------------------------------------
    @Override
    public List<VirtualFileHandle> listHandles(boolean sort) {
        VirtualFileSystem fileSystem = getFileSystem();
        String basePath = getPath();
        // listFiles gives null when the File is not a listable directory, which leaves the list
        // empty.
        File[] childFiles = file.listFiles();
        List<VirtualFileHandle> checkedHandles = new ArrayList<VirtualFileHandle>();
        if (childFiles != null) {
            for (File childFile : childFiles) {
                checkedHandles.add(new LocalFileHandle(fileSystem, PathUtils.joinPaths(basePath, childFile.getName()), childFile));
            }
        }
        // The root handle wraps an empty-path File, which may list nothing; in that case the
        // well-known top-level paths below are offered instead, each only if it exists.
        if (checkedHandles.isEmpty() && "".equals(basePath)) {
            // add some known directories, but only if they exist
            addIfExists(fileSystem, checkedHandles, "/acct");
            addIfExists(fileSystem, checkedHandles, "/apex");
            addIfExists(fileSystem, checkedHandles, "/bin");
            addIfExists(fileSystem, checkedHandles, "/bionic");
            addIfExists(fileSystem, checkedHandles, "/bugreports");
            addIfExists(fileSystem, checkedHandles, "/charger");
            addIfExists(fileSystem, checkedHandles, "/config");
            addIfExists(fileSystem, checkedHandles, "/d");
            addIfExists(fileSystem, checkedHandles, "/data");
            addIfExists(fileSystem, checkedHandles, "/default.prop");
            addIfExists(fileSystem, checkedHandles, "/dev");
            addIfExists(fileSystem, checkedHandles, "/dsp");
            addIfExists(fileSystem, checkedHandles, "/etc");
            addIfExists(fileSystem, checkedHandles, "/firmware");
            addIfExists(fileSystem, checkedHandles, "/lost+found");
            addIfExists(fileSystem, checkedHandles, "/mnt");
            addIfExists(fileSystem, checkedHandles, "/odm");
            addIfExists(fileSystem, checkedHandles, "/oem");
            addIfExists(fileSystem, checkedHandles, "/proc");
            addIfExists(fileSystem, checkedHandles, "/product");
            addIfExists(fileSystem, checkedHandles, "/product_services");
            addIfExists(fileSystem, checkedHandles, "/res");
            addIfExists(fileSystem, checkedHandles, "/sbin");
            addIfExists(fileSystem, checkedHandles, "/sdcard");
            addIfExists(fileSystem, checkedHandles, "/storage");
            addIfExists(fileSystem, checkedHandles, "/sys");
            addIfExists(fileSystem, checkedHandles, "/system");
            addIfExists(fileSystem, checkedHandles, "/vendor");
        }
        // The file system merges in registered roots and, when sort is true, orders directories
        // first.
        return fileSystem.listChildren(this, checkedHandles, sort);
    }

    /**
     * The absolute path itself becomes the virtual path of the new handle.
     */
    private void addIfExists(VirtualFileSystem fileSystem, List<VirtualFileHandle> checkedHandles, String path) {
        File file = new File(path);
        if (file.exists()) checkedHandles.add(new LocalFileHandle(fileSystem, path, file));
    }

}
