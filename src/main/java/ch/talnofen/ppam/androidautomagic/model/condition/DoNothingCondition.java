/*
 * Condition that always passes: execute reports true at once, on the calling thread, with no
 * error, and the default name comes from a string resource.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

/**
 * Condition that always evaluates to true.
 */
public class DoNothingCondition extends SimpleNamedCondition {

    /**
     * Starts with an empty name.
     */
    public DoNothingCondition() {
        setName("");
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_do_nothing_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection input, FlowItem item, ExecutionContext executionContext) {
        // The result is reported synchronously, unlike conditions that do their work on a
        // background task.
        flow.conditionEvaluated(flowContext, input, (ConditionElement) item, this, true, null, executionContext);
    }
}
