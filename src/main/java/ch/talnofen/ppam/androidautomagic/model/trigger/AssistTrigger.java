/*
 * Runs the trigger's flows when the service passes it an intent whose action is the assist trigger
 * action. register and unregister add and remove this instance as a trigger listener on the
 * service. handleIntent returns true only when the trigger is enabled and the intent matched, so
 * the flows ran. The trigger has no settings of its own, so its XML holds only the shared name and
 * enabled fields. checkCompatibility warns on versions before API 16.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Carries the UNOFFICIAL support hint.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class AssistTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(AssistTrigger.class.getName());

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Below API 16 a warning disclaimer is returned; null means there is nothing to warn
        // about.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version,
                    "4.1 (Jelly Bean, API 16)"));
        }

        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_assist_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Always reports success; the version is checked only in checkCompatibility, not here.
        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        String intentAction = intent.getAction();
        // The action is checked before the enabled state, so an unrelated intent returns false
        // without any logging.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ASSIST".equals(intentAction)) {

            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this)
                            + " not enabled -> not processing");
                }
                // A matching intent on a disabled trigger also returns false, the same result as a
                // non-matching one.
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this)
                        + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            // This trigger sets no variables of its own on the per-run set built from the globals.
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            executeFlows(executionContext, this, variables);

            // Returning true tells the caller that this trigger handled the intent.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        // Returns EMPTY_STRINGS; the trigger's own action check is done in handleIntent.
        return EMPTY_STRINGS;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean mayReferenceFiles)
            throws IOException {
        // Only the shared fields are written; readXml reads the same three tags.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Remembers the last start tag so the next text event updates the matching field.
        String currentTagName = null;
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the tag name here makes whitespace text between elements be
                    // ignored.
                    currentTagName = null;
                    String endTagName = parser.getName();
                    // Returns at the closing trigger tag or at the end of the document; text
                    // inside unknown tags is ignored.
                    if ("trigger".equals(endTagName)) {
                        return;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String valueAsString = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(valueAsString);
                        } else if ("name".equals(currentTagName)) {
                            name = valueAsString;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(valueAsString);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
