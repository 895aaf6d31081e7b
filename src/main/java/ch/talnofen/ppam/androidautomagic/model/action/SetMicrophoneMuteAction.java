package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

/**
 * Mutes or unmutes the microphone through the audio manager.
 */
public class SetMicrophoneMuteAction extends SetBooleanStateAction {

    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_microphone_mute_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.mute_microphone_label);
    }

    /**
     * This runs synchronously on the caller's thread. Any exception, including one from a null
     * AudioManager, is reported to the flow as the failure.
     */
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);
            // Here enabled means muted: true turns the microphone off.
            audioManager.setMicrophoneMute(enabled);
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
        } catch (Exception e) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, e, executionContext);
        }
    }
}
