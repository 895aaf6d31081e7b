/*
 * Stores an action's naming state, the useDefaultName flag and the name, as two child elements.
 * writeXml emits them, and readXml restores them by reading pull-parser events until the enclosing
 * action element closes. Both methods are final, so subclasses keep this XML form.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class NamedAction extends Action {

    @Override
    public final void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean embedded) throws IOException {
        // String.valueOf writes "true" or "false"; readXml reads it back with
        // Boolean.parseBoolean, which turns any other text into false.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(this.name).endTag("", "name");
    }

    @Override
    public final void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element opened most recently and is cleared at every end tag, so whitespace
        // text between elements is never stored in a field.
        String startTag = null;

        while (true) {
            int type = parser.next();

            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (type == XmlPullParser.START_TAG) {
                startTag = parser.getName();
            } else if (type == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (startTag != null) {
                    if ("useDefaultName".equals(startTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(startTag)) {
                        this.name = text;
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // Unknown child elements are skipped, and an empty element gives no TEXT event, so
                // its field keeps its old value; for example, <name>Foo</name> sets name to "Foo".
                if ("action".equals(parser.getName())) {
                    break;
                }
                startTag = null;
            }
        }
    }

}
