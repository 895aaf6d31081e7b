package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.SoundAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

import java.util.Set;

/**
 * Condition that is true while a sound started by a sound action is playing; its position and
 * duration go to the playback variables, or null when nothing plays.
 */
public class ActionSoundPlayingCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_action_sound_playing_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // Read once, so the playing flag, position and duration all come from the same status.
        SoundAction.PlaybackResult playback = SoundAction.getPlaybackStatus();
        boolean result = playback.isPlaying();
        flowContext.getVariables().set(Variables.PLAYBACK_POSITION, result ? playback.getPosition() : null);
        // A negative duration means it is unknown and is stored as null, e.g. -1 gives null.
        flowContext.getVariables().set(Variables.PLAYBACK_DURATION, result && playback.getDuration2() >= 0 ? playback.getDuration2() : null);
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds to the set from super, so the two playback variables are listed along with the
        // inherited ones.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.PLAYBACK_POSITION);
        variables.add(Variables.PLAYBACK_DURATION);
        return variables;
    }
}
