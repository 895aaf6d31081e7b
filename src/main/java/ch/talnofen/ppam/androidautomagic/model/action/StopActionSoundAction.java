/*
 * Flow action that stops sound playback through SoundAction.stopSounds and records the playback
 * state in two flow variables before the flow continues. The position is stored only if the result
 * reports playing, and the duration only if it also reports a value of zero or more. Otherwise the
 * variable is set to null. Any exception is logged and passed to the flow as an ActionException,
 * so the flow is told the action finished either way.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StopActionSoundAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(StopActionSoundAction.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.action_stop_action_sound_default_name);
    }

    @Override
    public void execute(Flow flow,
                        FlowContext context,
                        FlowConnection connection,
                        FlowItem currentItem,
                        ExecutionContext executionContext) {
        try {
            // Passes the action manager from the execution context and null as the second
            // argument.
            SoundAction.PlaybackResult result = SoundAction.stopSounds(executionContext.getActionManager(), null);
            context.getVariables().set(Variables.PLAYBACK_POSITION, result.isPlaying() ? result.getPosition() : null);
            // A negative duration is stored as null: while playing, a duration of -1 gives null
            // and a duration of 5000 gives 5000.
            context.getVariables().set(Variables.PLAYBACK_DURATION, result.isPlaying() && result.getDuration2() >= 0 ? result.getDuration2() : null);
            flow.actionFinished(context, connection, (ActionElement) currentItem, this, null, executionContext);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not stop action sound", e);
            }
            flow.actionFinished(context, connection, (ActionElement) currentItem, this, new ActionException("Could not stop action sound", e), executionContext);
        }
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the two playback keys to the set returned by the superclass and returns that same
        // set object.
        Set<SettingKey> requiredKeys = super.getVariables();

        requiredKeys.add(Variables.PLAYBACK_POSITION);
        requiredKeys.add(Variables.PLAYBACK_DURATION);

        return requiredKeys;
    }

}
