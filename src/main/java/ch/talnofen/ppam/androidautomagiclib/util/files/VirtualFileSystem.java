/*
 * Maps virtual paths to handles through a table of registered roots keyed by path, which starts
 * out with a local root at the empty path. resolve picks the root with the longest matching path
 * prefix and either builds a local handle straight from the path or walks a non-local root child
 * by child. listChildren merges real directory entries with roots that sit directly under a
 * directory. One shared instance is used by VirtualFile, and it also holds the Android Context
 * that callers set.
 */
package ch.talnofen.ppam.androidautomagiclib.util.files;

import android.content.Context;

import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualFileSystem {

    public static final VirtualFileSystem instance = new VirtualFileSystem();

    private Context context;
    /**
     * The empty-path local root; resolve returns it for empty or all-slash paths even if
     * removeRoot has dropped its table entry.
     */
    private final LocalFileHandle rootHandle = new LocalFileHandle(this, "", new File(""));
    private Map<String, VirtualFileHandle> roots = new HashMap<String, VirtualFileHandle>();

    public VirtualFileSystem() {
        roots.put(rootHandle.getPath(), rootHandle);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Fails with IOException until setContext has supplied a non-null Context.
     */
    public Context getContext() throws IOException {
        Context result = context;
        if (result == null) {
            throw new IOException("Context not available");
        }
        return result;
    }

    public void addRoot(VirtualFileHandle handle) {
        // A root registered at an existing path replaces the previous one.
        roots.put(handle.getPath(), handle);
    }

    public void removeRoot(String rootPath) {
        roots.remove(rootPath);
    }

    public VirtualFileHandle resolve(String path) throws IOException {
        // remove trailing slash
        while (path.endsWith("/")) {
            path = path.substring(0, path.lastIndexOf('/'));
        }

        if ("".equals(path)) {
            return rootHandle;
        }

        VirtualFileHandle handle = roots.get(path);
        if (handle != null) {
            return handle;
        }

        // find longest prefix
        int currentLength = 0;
        VirtualFileHandle longestFileHandle = null;
        for (VirtualFileHandle fileHandle : roots.values()) {
            String rootPath = fileHandle.getPath();
            int rootPathLength = rootPath.length();
            // A root matches only at a name boundary: it is empty, ends in a slash, equals the
            // path, or is followed by a slash in it. Example: root /mnt/x fits /mnt/x/y but not
            // /mnt/xy, which falls back to the empty root.
            if (path.startsWith(rootPath) && (rootPathLength == 0 || rootPath.endsWith("/")
                    || path.length() == rootPathLength || path.charAt(rootPathLength) == '/')) {
                if (rootPathLength >= currentLength) {
                    longestFileHandle = fileHandle;
                    currentLength = rootPathLength;
                }
            }
        }

        if (longestFileHandle == null) {
            throw new IOException("Root not found");
        }

        // Under a local root the handle is built from the path directly, without checking that it
        // exists; other roots are walked one name at a time with case-insensitive findChild,
        // failing at the first missing element.
        if (longestFileHandle instanceof LocalFileHandle) {
            return new LocalFileHandle(this, path, new File(path));
        } else {
            String relativePath = PathUtils.getRelativePathString(longestFileHandle.getPath(), path);
            String[] pathElements = relativePath.split("/");
            VirtualFileHandle current = longestFileHandle;
            for (String pathElement : pathElements) {
                current = current.findChild(pathElement);
                if (current == null) {
                    throw new IOException("Could not resolve path " + path);
                }
            }
            return current;
        }
    }

    public List<VirtualFileHandle> listChildren(VirtualFileHandle handle, List<VirtualFileHandle> existing, boolean sort) {
        Map<String, VirtualFileHandle> childrenMap = new HashMap<String, VirtualFileHandle>();
        for (VirtualFileHandle currentChild : existing) {
            // A listed child whose path is a registered root is replaced by that root's handle, so
            // the root's own behavior is used.
            VirtualFileHandle combined = roots.get(currentChild.getPath());
            if (combined == null) {
                combined = currentChild;
            }
            childrenMap.put(currentChild.getPath(), combined);
        }
        // Roots not yet listed are added when they sit directly under this directory, so a root
        // shows up even where the underlying listing lacks it.
        for (VirtualFileHandle root : roots.values()) {
            if (!childrenMap.containsKey(root.getPath())) {
                if (PathUtils.isDirectChildPath(handle.getPath(), root.getPath())) {
                    childrenMap.put(root.getPath(), root);
                }
            }
        }
        // Keyed by path, the map drops duplicates, and the resulting order is unspecified unless
        // sort is true.
        ArrayList<VirtualFileHandle> result = new ArrayList<VirtualFileHandle>(childrenMap.values());
        if (sort) {
            Collections.sort(result, new DirectoryFirstComparator());
        }
        return result;

    }

    //============================================================================================
    // Inner Classes
    //============================================================================================

    private static final class DirectoryFirstComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((VirtualFileHandle) lhs, (VirtualFileHandle) rhs);
        }

        /**
         * Directories come before everything else; within each group, names compare ignoring case.
         */
        public int compareEntries(VirtualFileHandle file1, VirtualFileHandle file2) {
            if (file1.isDirectory() == file2.isDirectory()) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            } else {
                if (file1.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }
}
