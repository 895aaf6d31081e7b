/*
 * Defines a flow condition that passes when the system AudioManager reports the microphone as
 * muted; it has no settings and reports its result from within execute.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

/**
 * Checks if the microphone is muted
 */
public class MicrophoneMuteCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context);
    }

    /**
     * The name is a fixed string resource, since the condition has no settings to show.
     */
    private String buildDefaultName(final Context context) {
        Resources resources = context.getResources();

        return resources.getString(R.string.condition_microphone_mute_default_name);
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         final FlowConnection previousFlowConnection,
                         final FlowItem nextFlowItem,
                         final ExecutionContext executionContext) {
        // The AudioManager is taken from the service provided by the execution context.
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);

        @SuppressWarnings("ConstantConditions")
        boolean microphoneMute = audioManager.isMicrophoneMute();

        // Passes the mute state straight through as the result, with no error.
        flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, this, microphoneMute, null, executionContext);
    }
}
