/*
 * String helpers for slash-separated paths in which the empty string stands for the root. They
 * test whether one path contains another or is a direct child, build relative paths between a base
 * folder and a file, and split out parent, name and extension. They also abbreviate paths for
 * display, join them, and normalize them into absolute form. The relative-path and resolve methods
 * translate between '/' and the platform or VirtualFile separator.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.File;
import java.util.LinkedList;

public final class PathUtils {

  /**
   * Equal paths always count; with recursive set, a descendant must start with the base plus "/",
   * so "a/bc" is not under "a" but "a/b/c" is.
   */
  public static boolean isSameOrChildPath(boolean recursive, final String baseFolderPathString, final String pathString) {
    if (baseFolderPathString.equals(pathString)) {
      return true;
    } else if (recursive) {
      if (baseFolderPathString.length() == 0) {
        return true; // every path is a child of the root path
      } else {
        return pathString.startsWith(baseFolderPathString + "/");
      }
    } else {
      return false;
    }
  }

  public static boolean isDirectChildPath(final String baseFolderPathString, final String filePathString) {

    // For the root "", the direct children are all non-empty names without a slash, so "x" counts
    // and "x/y" does not.
    if (baseFolderPathString.length() == 0 && !filePathString.contains("/") && !baseFolderPathString.equals(filePathString)) {
      // direct child of the root path
      return true;
    }

    String fullBaseFolderPathString = baseFolderPathString + "/";
    if (filePathString.startsWith(fullBaseFolderPathString)) {
      // Searches for another slash after the "base/" prefix, and finding none means a single name
      // follows: with base "a", "a/b" gives true and "a/b/c" finds the slash at index 3 and gives
      // false.
      if (filePathString.indexOf('/', fullBaseFolderPathString.length() + 1) == -1) {
        // direct child
        return true;
      }
    }

    return false;
  }

  public static String getRelativePath(final VirtualFile baseFolder, final VirtualFile file) {
    final String filePathString = file.getPath();
    final String baseFolderPathString = baseFolder.getPath();

    // A non-empty base must prefix the file path, otherwise an IllegalArgumentException is thrown;
    // an empty base takes the whole path.
    if (baseFolderPathString.length() > 0 && !filePathString.startsWith(baseFolderPathString)) {
      throw new IllegalArgumentException("child path '" + file + "' must start with root '" + baseFolderPathString + "'");
    }

    String remotePath = filePathString.substring(baseFolderPathString.length());
    // Drops one leading separator left after cutting the prefix, then turns platform separators
    // into '/', so base "/s/d" and file "/s/d/x/y" give "x/y".
    if (remotePath.length() != 0 && remotePath.charAt(0) == File.separatorChar) {
      remotePath = remotePath.substring(1);
    }

    return remotePath.replace(File.separatorChar, '/');
  }

  public static String getRelativePathString(final String baseFolderPathString, final String filePathString) {

    if (baseFolderPathString.length() > 0 && !filePathString.startsWith(baseFolderPathString)) {
      throw new IllegalArgumentException("child path '" + filePathString + "' must start with root '" + baseFolderPathString + "'");
    }

    // Same rules as getRelativePath, applied to plain strings.
    String remotePath = filePathString.substring(baseFolderPathString.length());
    if (remotePath.length() != 0 && remotePath.charAt(0) == File.separatorChar) {
      remotePath = remotePath.substring(1);
    }

    return remotePath.replace(File.separatorChar, '/');
  }

  public static VirtualFile resolveChildPath(VirtualFile baseFolder, String relativePath) {
    // Places the relative path after the base path and one separator, with each '/' swapped for
    // VirtualFile.separator.
    return new VirtualFile(baseFolder.getPath() + VirtualFile.separator + relativePath.replace("/", VirtualFile.separator));
  }

  public static String getParentPath(final String filePathString) {
    if ("".equals(filePathString)) {
      return "";
    }

    // The text before the last slash is the parent, so "a/b/c" gives "a/b", and a name without a
    // slash has the root "" as its parent.
    final int pos = filePathString.lastIndexOf('/');

    if (pos == -1) {
      return "";
    } else {
      return filePathString.substring(0, pos);
    }
  }

  public static String getFileName(String pathString) {
    int index = pathString.lastIndexOf('/');
    if (index == -1) {
      return pathString;
    } else {
      return pathString.substring(index + 1);
    }
  }

  public static String getExtension(String filenameString) {
    int index = filenameString.lastIndexOf('.');
    if (index != -1) {
      // Uses the last dot and keeps it, so "x.tar.gz" gives ".gz"; a name with no dot gives "".
      return filenameString.substring(index);
    } else {
      return "";
    }
  }

  public static String getExtensionWithoutDot(String filenameString) {
    int index = filenameString.lastIndexOf('.');
    if (index != -1) {
      return filenameString.substring(index + 1);
    } else {
      return "";
    }
  }

  /**
   * Abbreviates a path with ellipsis at the beginning so that the resulting length is of the given length or shorter. The ellipsis is only inserted
   * at a folder separator.
   *
   * @param file      the file
   * @param maxLength the max length the resulting string is allowed to have
   * @return the abbreviated path
   */
  public static String abbreviatePath(final VirtualFile file, final int maxLength) {
    final String filePath = file.getPath();

    if (filePath.length() <= maxLength) {
      return filePath;
    }

    // Starts searching maxLength characters from the end; for "/aa/bbb/cc" with maxLength 6 the
    // search begins at index 4, finds the slash at 7 and returns ".../cc".
    final int slashPos = filePath.indexOf(VirtualFile.separator, filePath.length() - maxLength);
    if (slashPos == -1) {
      // no separator found after (length - maxLength), return the full path
      return filePath;
    }

    return "..." + filePath.substring(slashPos);
  }

  public static String joinPaths(final String first, final String second) {
    // A null or empty first part returns second unchanged; a '/' is inserted only when first does
    // not already end with one.
    if (first == null || "".equals(first)) {
      return second;
    } else if (first.endsWith("/")) {
      return first + second;
    } else {
      return first + "/" + second;
    }
  }

  public static String normalizePath(final String path) {
    String normalizedPath = path;

    if (!normalizedPath.startsWith("/")) {
      // Relative input is first joined onto the process working directory.
      String workingDirectory = new File("").getAbsolutePath();
      normalizedPath = joinPaths(workingDirectory, normalizedPath);
    }

    if (normalizedPath.contains("//")) {
      // remove duplicate slashes
      char[] chars = normalizedPath.toCharArray();
      StringBuilder sb = new StringBuilder(normalizedPath.length());
      boolean lastWasSlash = false;
      for (char ch : chars) {
        // Keeps only the first slash of each run, so "/a//b" becomes "/a/b".
        if (ch == '/' && lastWasSlash) {
          continue;
        } else {
          sb.append(ch);
          lastWasSlash = ch == '/';
        }
      }
      normalizedPath = sb.toString();
    }

    // Cuts a trailing slash so that "/a/" and "/a" normalize the same.
    if (normalizedPath.endsWith("/")) {
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
    }

    if (normalizedPath.contains("/./")) {
      // remove self references
      normalizedPath = normalizedPath.replace("/./", "/");
    }

    if (normalizedPath.endsWith("/.")) {
      // remove self references
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 2);
    }

    // Rebuilds the path from its non-empty parts, each ".." removing the part before it, so
    // "/a/b/../c" becomes "/a/c"; a ".." with nothing before it is kept.
    if (normalizedPath.contains("..")) {
      String[] parts = normalizedPath.split("/");
      StringBuilder sb = new StringBuilder(normalizedPath.length());
      LinkedList<String> components = new LinkedList<String>();
      for (String part : parts) {
        if ("".equals(part)) {
          continue;
        }

        if (part.equals("..") && !components.isEmpty()) {
          components.removeLast();
        } else {
          components.add(part);
        }
      }
      for (String component : components) {
        sb.append("/").append(component);
      }

      normalizedPath = sb.toString();
    }

    return normalizedPath;
  }
}
