/*
 * Re-registers the app's MediaButtonReceiver with the AudioManager, but only while
 * MediaButtonEventTrigger reports more than zero active registrations; otherwise it logs and does
 * nothing. It runs synchronously on the calling thread and reports completion to the flow with a
 * null error in both branches.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.MediaButtonReceiver;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.trigger.MediaButtonEventTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReregisterMediaButtonReceiverAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(ReregisterMediaButtonReceiverAction.class.getName());

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(final Context context) {
        return context.getResources().getString(R.string.action_reregister_media_button_receiver_default_name);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // A count of zero or below is treated as no Media Button trigger in use, which the log
        // message below describes.
        int activeRegistrations = MediaButtonEventTrigger.getActiveRegistrations();
        if (activeRegistrations > 0) {
            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            // The ComponentName pairs the service's package with the receiver class, so the
            // registration always points back at this app's receiver.
            audioManager.registerMediaButtonEventReceiver(new ComponentName(service, MediaButtonReceiver.class));
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " No trigger 'Media Button' is used in an enabled flow, ignoring request.");
            }
        }

        // This is reached only if the code above did not throw. An exception from the AudioManager
        // call propagates to the caller instead of being passed to actionFinished.
        flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
    }
}
