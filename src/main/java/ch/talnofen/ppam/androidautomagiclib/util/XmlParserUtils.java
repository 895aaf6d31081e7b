package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for pull parsing.
 */
public final class XmlParserUtils {

    private XmlParserUtils() {
    }

    /**
     * Skips the element the parser stands in, with all its children, up to and including its end
     * tag named tagName.
     */
    public static void skipElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // Depth 1 is the element being skipped; each child start adds one and each end tag removes
        // one. Reaching the document end returns silently.
        int depth = 1;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
                if (depth == 0 && tagName.equals(parser.getName())) {
                    return;
                }
            }
        }
    }
}
