package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.FlashlightController;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Condition that is true while the flashlight reported by FlashlightController is on.
 */
public class FlashlightOnCondition extends SimpleNamedCondition {

    private static final Logger logger = Logger.getLogger(FlashlightOnCondition.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_flashlight_on_default_name);
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext context,
                         final FlowConnection connection,
                         final FlowItem item,
                         final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            // Written in doInBackground and read in done(), which runs after it; stays false if
            // the background step throws.
            boolean on = false;

            @Override
            public Void doInBackground() {
                on = FlashlightController.INSTANCE.isOn(executionContext.getActionManager());

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // get() is called only to rethrow a background failure, which is then reported
                    // as false with that cause.
                    @SuppressWarnings("UnusedDeclaration") Void result = getResult();
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, FlashlightOnCondition.this, on, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, FlashlightOnCondition.this) + " failed", t);
                    }

                    flow.conditionEvaluated(context, connection, (ConditionElement) item, FlashlightOnCondition.this, false, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public RequiredPermissions getRequiredPermissions(@SuppressWarnings("UnusedParameters") ViewGroup parent) {
        // The CAMERA permission is required to query the flashlight state.
        return new RequiredPermissions(Permission.CAMERA);
    }
}
