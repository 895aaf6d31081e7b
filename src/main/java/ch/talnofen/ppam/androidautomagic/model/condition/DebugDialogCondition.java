/*
 * Condition whose result comes from a debug screen. execute queues a request with DebugActivity
 * holding the flow, context, connection, element and this condition. It then asks DebugActivity to
 * show the next request through the action manager, and reports nothing itself. There are no
 * settings of its own, so only the name and useDefaultName flag are written and read. The
 * inherited createView supplies the fixed localized default name.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.DebugActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DebugDialogCondition extends Condition {

    public DebugDialogCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildSummary(context);
    }

    /**
     * Depends on no setting, so every instance gets the same default name.
     */
    private String buildSummary(Context context) {
        return context.getResources().getString(R.string.condition_debug_dialog_default_name);
    }

    /**
     * Unlike the other conditions, there is no background step here. The flow item must be a
     * ConditionElement, or the cast throws ClassCastException.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext context) {
        DebugActivity.addRequest(flow, flowContext, flowConnection, this, (ConditionElement) flowItem, context);
        DebugActivity.showNext(context.getActionManager());
    }

    /**
     * Only the two base fields exist to save.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean smartExport) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
    }

    /**
     * Stops at the closing condition tag or at the end of the document. TEXT is applied only for
     * the useDefaultName and name tags; any other tag is skipped.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    String endTagName = xmlPullParser.getName();
                    if ("condition".equals(endTagName)) {
                        return;
                    }
                    // Cleared on each child closing tag so that whitespace after it is ignored.
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        }
                    }
                    break;
            }
        }
    }
}
