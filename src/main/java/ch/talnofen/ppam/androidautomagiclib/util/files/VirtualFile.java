/*
 * Represents a file by its normalized path string and reaches storage through VirtualFileSystem,
 * which turns the path into a VirtualFileHandle the first time an operation needs it; that handle
 * is then cached. Query methods turn resolution failures into false or 0, while write and stream
 * methods pass IOException on. Creation goes through a parent: a missing file or directory is made
 * by resolving the parent and asking its handle for a named child, and the returned object carries
 * the new handle. Instances order by plain string comparison of their paths.
 */
package ch.talnofen.ppam.androidautomagiclib.util.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ALL")
public class VirtualFile implements Comparable {

    public static String separator = File.separator;

    /** Start of an absolute path; other paths are taken relative to external storage. */
    public static final String ABSOLUTE_PATH_PREFIX = "/";

    /**
     * Defaults to the shared instance and no constructor replaces it, so every VirtualFile
     * resolves against that one file system.
     */
    private VirtualFileSystem fileSystem = VirtualFileSystem.instance;
    private String path;
    /**
     * Null until resolveHandle succeeds, unless a constructor receives one; once set it is never
     * cleared for this object.
     */
    private VirtualFileHandle handle;

    @SuppressWarnings({"unchecked"})
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a VirtualFile fails the cast with ClassCastException.
        return compareWith((VirtualFile) o);
    }

    public static VirtualFile fromFile(File f) {
        // Null maps to null; otherwise the file's absolute path is used.
        if (f == null) {
            return null;
        }
        return new VirtualFile(f);
    }

    //------------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------------
    public VirtualFile(String path) {
        // Every constructor stores the path through PathUtils.normalizePath, so getPath,
        // getNormalizedPath and getPathString all return the same value.
        this.path = PathUtils.normalizePath(path);
    }

    public VirtualFile(VirtualFile parent, String name) {
        this.path = PathUtils.normalizePath(PathUtils.joinPaths(parent.getPath(), name));
    }

    public VirtualFile(File parent, String name) {
        this.path = PathUtils.normalizePath(PathUtils.joinPaths(parent.getAbsolutePath(), name));
    }

    public VirtualFile(File source) {
        path = PathUtils.normalizePath(source.getAbsolutePath());
    }

    public VirtualFile(String path, VirtualFileHandle handle) {
        this.path = PathUtils.normalizePath(path);
        // The handle is taken as given and never resolved again, so it must belong to the same
        // path.
        this.handle = handle;
    }

    //------------------------------------------------------------------------------
    // Handles
    //------------------------------------------------------------------------------
    @Deprecated
    public File toFile() {
        // Builds a local File straight from the virtual path, bypassing any non-local root the
        // path may fall under.
        return new File(path);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return PathUtils.getFileName(path);
    }

    public String getNormalizedPath() {
        return path;
    }

    public String getPathString() {
        return path;
    }

    public VirtualFile getParent() {
        // The empty path is the root and has no parent; callers such as mkdirs and createFile
        // treat null as the top having been reached.
        if ("".equals(path)) {
            return null;
        }
        return new VirtualFile(PathUtils.getParentPath(path));
    }

    public Uri resolveUri() throws IOException {
        return resolveHandle().toUri();
    }

    public Uri toUri() {
        // When resolution fails the path is still turned into a file URI, so this never throws,
        // unlike resolveUri.
        try {
            return resolveHandle().toUri();
        } catch (IOException e) {
            return Uri.fromFile(toFile());
        }
    }

    public Uri toFileUri() {
        return Uri.fromFile(toFile());
    }

    protected VirtualFileHandle resolveHandle() throws IOException {
        // A failure leaves handle null, so a later call tries again; any exception from the file
        // system is wrapped into an IOException carrying the path.
        if (handle == null) {
            try {
                handle = fileSystem.resolve(path);
            } catch (Exception e) {
                throw new IOException("Could not resolve file with path " + path, e);
            }
        }
        return handle;
    }

    //------------------------------------------------------------------------------
    // Queries
    //------------------------------------------------------------------------------
    public boolean exists() {
        // A path that cannot be resolved reads as not existing; the queries below likewise report
        // false or 0 on failure.
        try {
            return resolveHandle().exists();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean canRead() {
        try {
            return resolveHandle().canRead();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean canWrite() {
        try {
            return resolveHandle().canWrite();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isFile() {
        try {
            return resolveHandle().isFile();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isSymbolicLink() {
        try {
            return resolveHandle().isSymbolicLink();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isDirectory() {
        try {
            return resolveHandle().isDirectory();
        } catch (IOException e) {
            return false;
        }
    }

    public long length() {
        try {
            return resolveHandle().length();
        } catch (IOException e) {
            return 0;
        }
    }

    public long lastModified() {
        try {
            return resolveHandle().lastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    //------------------------------------------------------------------------------
    // Write operations
    //------------------------------------------------------------------------------
    public boolean setLastModified(long i) {
        try {
            return resolveHandle().setLastModified(i);
        } catch (IOException e) {
            return false;
        }
    }

    public VirtualFile mkdir() throws IOException {
        // An existing directory is returned unchanged; otherwise the parent creates the child,
        // which throws IOException if the name is taken by a regular file or the parent cannot be
        // resolved.
        if (exists() && isDirectory()) {
            return this;
        } else {
            VirtualFile parent = getParent();
            if (parent == null) {
                throw new IOException("Could not create a root directory");
            }
            return parent.childDirectory(getName());
        }
    }

    public VirtualFile mkdirs() throws IOException {
        if (exists() && isDirectory()) {
            return this;
        } else if (!exists() || isDirectory()) {
            ArrayList<VirtualFile> toBeCreated = new ArrayList<VirtualFile>();
            VirtualFile toCheck = this;
            // Walks up to the first existing ancestor or the root, inserting at the front so
            // creation runs top down. Example: for /a/b/c with only /a present, the list becomes
            // /a/b then /a/b/c, and each mkdir finds its parent already made.
            while (!toCheck.exists()) {
                toBeCreated.add(0, toCheck);
                toCheck = toCheck.getParent();
                if (toCheck == null) {
                    break;
                }
            }
            for (VirtualFile creationNeeded : toBeCreated) {
                creationNeeded.mkdir();
            }
        } else {
            throw new IOException("File " + path + " already exists but is not a directory.");
        }
        return this;
    }

    public void delete() throws IOException {
        // Delegates to the resolved handle; an unresolvable path throws IOException.
        resolveHandle().delete();
    }

    public boolean moveFrom(VirtualFile source) throws IOException {
        // A missing source gives false before either handle is used; otherwise this file's handle
        // decides how to take the source in.
        if (!source.exists()) {
            return false;
        }
        return resolveHandle().moveFrom(source.resolveHandle());
    }

    public boolean moveTo(VirtualFile target) throws IOException {
        // The target's parent must exist, and a target with no parent fails; the move then runs
        // through this file's handle with the target's last name element.
        VirtualFile targetParent = target.getParent();
        if (targetParent == null) {
            return false;
        }
        if (!targetParent.exists()) {
            return false;
        }
        return resolveHandle().moveInto(targetParent.resolveHandle(), target.getName());
    }

    public VirtualFile childDirectory(String name) throws IOException {
        // Existence is checked through a fresh VirtualFile so the child path is resolved on its
        // own; only when it is missing does this directory's handle create it, and the result
        // reuses the new handle instead of resolving again.
        VirtualFile existingFile = new VirtualFile(this, name);
        if (existingFile.exists()) {
            if (existingFile.isDirectory()) {
                return existingFile;
            } else {
                throw new IOException("File " + name + " exists but is not a directory.");
            }
        } else {
            VirtualFileHandle handle = resolveHandle();
            VirtualFileHandle newHandle = handle.createDirectory(name);
            return new VirtualFile(newHandle.getPath(), newHandle);
        }
    }

    public VirtualFile childFile(String name) throws IOException {
        // Same flow as childDirectory, except that an existing directory under the name raises
        // IOException.
        VirtualFile existingFile = new VirtualFile(this, name);
        if (existingFile.exists()) {
            if (existingFile.isFile()) {
                return existingFile;
            } else {
                throw new IOException("File " + name + " exists but is not a regular file.");
            }
        } else {
            VirtualFileHandle handle = resolveHandle();
            VirtualFileHandle newHandle = handle.createFile(name);
            return new VirtualFile(newHandle.getPath(), newHandle);
        }
    }

    public VirtualFile createTempFile(String prefix, String suffix) throws IOException {
        // This path must exist and be a directory before any name is tried.
        VirtualFileHandle handle = resolveHandle();
        if (!handle.exists()) {
            throw new IOException("Directory " + path + " has to exist to create a temporary file");
        }
        if (!handle.isDirectory()) {
            throw new IOException("Can not create temporary in file " + path);
        }

        // The first try is prefix, current milliseconds and suffix; each clash puts a Math.random
        // string between the time and the suffix and reads the time again. Example: prefix tmp and
        // suffix .dat give tmp<millis>.dat, then tmp<millis> plus a random fraction and .dat on a
        // clash.
        String random = "";
        while (true) {
            VirtualFile tempFile = new VirtualFile(this, prefix + System.currentTimeMillis() + random + suffix);
            if (!tempFile.exists()) {
                return tempFile.createFile();
            }
            random = "" + Math.random();
        }
    }

    public VirtualFile createFile() throws IOException {
        // Creation runs through the parent's handle, so the root path or an unresolvable parent
        // gives IOException.
        VirtualFile parent = getParent();
        if (parent == null) {
            throw new IOException("Could not create file " + path);
        }
        VirtualFileHandle parentHandle = parent.resolveHandle();
        VirtualFileHandle newHandle = parentHandle.createFile(getName());
        return new VirtualFile(newHandle.getPath(), newHandle);
    }

    public InputStream openInputStream() throws IOException {
        return resolveHandle().openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    public OutputStream openOutputStream(boolean append) throws IOException {
        // An existing file is opened through its own handle; a missing one is first created in its
        // parent and then opened through the handle createFile returned.
        if (exists()) {
            return resolveHandle().openOutputStream(append);
        } else {
            VirtualFile parent = getParent();
            if (parent == null) {
                throw new IOException("Could not create a root directory");
            }
            VirtualFileHandle handle = parent.resolveHandle();
            VirtualFileHandle newHandle = handle.createFile(getName());
            return newHandle.openOutputStream(append);
        }
    }

    public FileOutputStream openFileOutputStream() throws IOException {
        return openFileOutputStream(false);
    }

    public FileOutputStream openFileOutputStream(boolean append) throws IOException {
        // Same exist-or-create flow as openOutputStream, returning the concrete FileOutputStream.
        if (exists()) {
            return resolveHandle().openFileOutputStream(append);
        } else {
            VirtualFile parent = getParent();
            if (parent == null) {
                throw new IOException("Could not create a root directory");
            }
            VirtualFileHandle handle = parent.resolveHandle();
            VirtualFileHandle newHandle = handle.createFile(getName());
            return newHandle.openFileOutputStream(append);
        }
    }

    public Pair<Closeable, FileDescriptor> openFileDescriptor(boolean append) throws IOException {
        // Same exist-or-create flow; the Closeable in the pair must be closed to release the
        // descriptor.
        if (exists()) {
            return resolveHandle().openFileDescriptor(append);
        } else {
            VirtualFile parent = getParent();
            if (parent == null) {
                throw new IOException("Could not create a root directory");
            }
            VirtualFileHandle handle = parent.resolveHandle();
            VirtualFileHandle newHandle = handle.createFile(getName());
            return newHandle.openFileDescriptor(append);
        }
    }

    public ParcelFileDescriptor openParcelFileDescriptor(String mode) throws IOException {
        // Same exist-or-create flow, with the mode string passed on unchanged.
        if (exists()) {
            return resolveHandle().openParcelFileDescriptor(mode);
        } else {
            VirtualFile parent = getParent();
            if (parent == null) {
                throw new IOException("Could not create a root directory");
            }
            VirtualFileHandle handle = parent.resolveHandle();
            VirtualFileHandle newHandle = handle.createFile(getName());
            return newHandle.openParcelFileDescriptor(mode);
        }
    }

    //------------------------------------------------------------------------------
    // Directory handling
    //------------------------------------------------------------------------------
    public List<VirtualFile> listFiles() {
        try {
            // Children come back sorted directories first, then by name ignoring case, each
            // already carrying its handle; a resolution failure gives null rather than an empty
            // list.
            List<VirtualFileHandle> files = resolveHandle().listHandles(true);
            ArrayList<VirtualFile> virtualFiles = new ArrayList<VirtualFile>();
            for (VirtualFileHandle file : files) {
                virtualFiles.add(new VirtualFile(file.getPath(), file));
            }
            return virtualFiles;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Rejected children are removed in place from the fresh list; a null listing or any exception,
     * including one thrown by the filter, gives null.
     */
    public List<VirtualFile> listFiltered(VirtualFileFilter filter) {
        try {
            List<VirtualFile> files = listFiles();
            if (files != null) {
                Iterator<VirtualFile> iterator = files.iterator();
                while (iterator.hasNext()) {
                    VirtualFile child = iterator.next();
                    if (!filter.accept(child)) {
                        iterator.remove();
                    }
                }
                return files;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    //------------------------------------------------------------------------------
    // Conversion
    //------------------------------------------------------------------------------
    public VirtualFile asFile() {
        // Returns this same object, not a copy.
        return this;
    }

    //------------------------------------------------------------------------------
    // Special Behavior
    //------------------------------------------------------------------------------
    public int compareWith(VirtualFile sourceFile) {
        // Plain case-sensitive String order of the normalized paths, so /B sorts before /a.
        return path.compareTo(sourceFile.path);
    }

    @Override
    public String toString() {
        return path;
    }
}
