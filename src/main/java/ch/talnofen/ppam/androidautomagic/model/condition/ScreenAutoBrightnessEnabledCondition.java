/*
 * Tests whether screen brightness is in automatic mode by reading the system
 * SCREEN_BRIGHTNESS_MODE setting in a background task. doInBackground only reads the setting, and
 * onFinished turns the value into true or false or reports a caught failure to the flow. There are
 * no settings beyond those of SimpleNamedCondition.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenAutoBrightnessEnabledCondition extends SimpleNamedCondition {

    private static final Logger LOGGER = Logger.getLogger(ScreenAutoBrightnessEnabledCondition.class.getName());

    /**
     * Constructs a new condition.
     */
    public ScreenAutoBrightnessEnabledCondition() {
        // nothing to do
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_screen_auto_brightness_enabled_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        new BackgroundTask2<Integer>() {
            @Override
            public Integer doInBackground() {
                // Falls back to 0, the manual mode, when the setting is absent, so a missing value
                // reads as not automatic.
                return Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result is rejected before it is unboxed into an int, and anything
                    // thrown here, including through getResult, lands in the catch below.
                    int brightnessMode = Preconditions.requireNonNull(getResult());

                    // 1 is the platform's automatic-mode value; for example, a stored 0 gives
                    // false.
                    boolean result = brightnessMode == 1;
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, ScreenAutoBrightnessEnabledCondition.this, result, null, executionContext);
                } catch (Throwable t) {
                    // Failures are logged and still reported, as false together with the
                    // Throwable, so the flow proceeds.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, ScreenAutoBrightnessEnabledCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, ScreenAutoBrightnessEnabledCondition.this, false, t, executionContext);
                }
            }
        }.start();
    }
}
