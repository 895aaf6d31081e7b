/*
 * Gives triggers with no settings of their own XML persistence for three common fields: whether
 * the default name is used, the name, and the enabled flag. writeXml emits one element per field.
 * readXml consumes parser events up to the closing trigger tag and assigns each known element's
 * text to the matching field, in any order.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class NamedTrigger extends Trigger {

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer,
            boolean trimTexts) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser,
            ImportState importState)
            throws IOException, XmlPullParserException {
        // Tracks the current element name. It shadows the name field, hence this.name below.
        String name = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                name = parser.getName();
                break;
            case XmlPullParser.TEXT:
                String text = parser.getText();

                if (name != null) {
                    // Unknown elements are skipped. parseBoolean treats any text other than
                    // "true", in any letter case, as false.
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        this.name = text;
                    } else if ("enabled".equals(name)) {
                        this.enabled = Boolean.parseBoolean(text);
                    }
                }
                break;

            // Stops at the closing trigger tag. Clearing the name on other end tags keeps text
            // between elements from being assigned to a field.
            case XmlPullParser.END_TAG:
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                name = null;
                break;
            }
        }
    }

}
