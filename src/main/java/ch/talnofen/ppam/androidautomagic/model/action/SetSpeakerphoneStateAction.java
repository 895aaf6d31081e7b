/*
 * Turns the phone's speakerphone on or off as a flow action. It reuses the boolean-state handling
 * of its superclass and supplies only the labels and the execution step.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

public class SetSpeakerphoneStateAction extends SetBooleanStateAction {
    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_speakerphone_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_speakerphone_label);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection lastConnection, FlowItem nextFlowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enabled);

        flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, this, null, executionContext);
    }
}
