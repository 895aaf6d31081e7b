/*
 * Base for conditions whose only stored settings are name and useDefaultName. Both XML methods are
 * final, so every subclass uses the same two-element format and needs to supply only its
 * evaluation and view logic.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SimpleNamedCondition extends Condition {

    public SimpleNamedCondition() {
    }

    @Override
    public final void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer,
                               boolean onlyMetaDataAndSettings) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
    }

    /**
     * Reads until the closing condition tag or the end of the document. currentName is cleared at
     * each end tag, so whitespace between elements is ignored. Elements other than the two known
     * ones are skipped.
     */
    @Override
    public final void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (currentName != null) {
                    if ("useDefaultName".equals(currentName)) {
                        // Any text other than "true", in any letter case, gives false.
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentName)) {
                        name = value;
                    }
                }
            }
        }
    }
}
