/*
 * Reports whether music is currently playing as the condition's result. execute reaches the audio
 * service through the action manager held by the execution context and passes the answer straight
 * to the flow's conditionEvaluated callback, and getDefaultName supplies the localized label used
 * when the user keeps the default name.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

public class MusicActiveCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_music_active_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection,
                         FlowItem callingFlowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        // The service is looked up through the action manager rather than a caller-supplied
        // context, so execute needs nothing beyond the execution context.
        AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);
        boolean active = audioManager.isMusicActive();

        // The null argument marks a normal evaluation with no error attached.
        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, active, null, executionContext);
    }
}
