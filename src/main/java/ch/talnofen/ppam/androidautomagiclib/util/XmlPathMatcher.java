package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.List;

/**
 * Compares the path of open XML tags with an expected path.
 */
public final class XmlPathMatcher {

    private XmlPathMatcher() {
    }

    /**
     * True when the open tags, from the root, are exactly the expected names.
     */
    public static boolean matches(String[] expectedPath, List<String> currentPath) {
        // Different lengths never match, so a prefix or a deeper path gives false; names are
        // compared case-sensitively.
        if (expectedPath.length != currentPath.size()) {
            return false;
        }
        for (int i = 0; i < expectedPath.length; i++) {
            if (!expectedPath[i].equals(currentPath.get(i))) {
                return false;
            }
        }
        return true;
    }
}
