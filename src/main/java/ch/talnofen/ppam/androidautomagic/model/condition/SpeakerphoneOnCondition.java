/*
 * Defines a flow condition that is true when the system AudioManager reports the speakerphone as
 * on, checked synchronously during execution; its default name is a fixed string resource.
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

public class SpeakerphoneOnCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.condition_speakerphone_on_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // The audio service is fetched on each evaluation, so the answer reflects the state at
        // that moment; this path never reports an error.
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);

        boolean answer = audioManager.isSpeakerphoneOn();
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, answer, null, executionContext);
    }
}
