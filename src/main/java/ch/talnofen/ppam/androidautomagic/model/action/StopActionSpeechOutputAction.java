/*
 * Flow action that calls SpeechOutputAction.onTtsCheckResult with a null intent and then reports
 * completion to the flow. If that call throws, the exception is logged at SEVERE and passed to the
 * flow as an ActionException instead, so the flow step finishes either way.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eine Aktion, welche die laufende Sprachausgabe stoppt
 */
public class StopActionSpeechOutputAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(StopActionSpeechOutputAction.class.getName());

    @Override
    public String getDefaultName(Context context) {
        // Only forwards to resolveDefaultName, which reads the localized name from resources.
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.action_stop_action_speech_output_default_name);
    }

    @Override
    public void execute(Flow flow,
                        FlowContext context,
                        FlowConnection connection,
                        FlowItem currentItem,
                        ExecutionContext executionContext) {
        try {
            // The check intent stays null, so onTtsCheckResult receives no intent data here.
            Intent checkIntent = null;
            SpeechOutputAction.onTtsCheckResult(checkIntent);

            // Reached only if onTtsCheckResult returns normally; a null error marks success.
            flow.actionFinished(context, connection, (ActionElement) currentItem, this, null, executionContext);
        } catch (Exception e) {
            // The level is checked first so the message string is built only when SEVERE logging
            // is on.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not stop action speech output", e);
            }

            flow.actionFinished(context, connection, (ActionElement) currentItem, this, new ActionException("Could not stop action speech output", e), executionContext);
        }
    }
}
