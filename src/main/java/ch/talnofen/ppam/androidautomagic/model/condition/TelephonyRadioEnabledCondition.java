/*
 * Defines a flow condition that reports whether the phone's radio is on by reaching the
 * TelephonyManager's internal telephony service through reflection. execute tries the no-argument
 * isRadioOn first and falls back to a variant that takes a package name. getWarning checks the
 * same two signatures and warns when neither exists. Any failure along the way yields a false
 * result carrying an ActionException.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.lang.reflect.Method;

@SupportHint(SupportHintType.UNOFFICIAL)
@SuppressWarnings("CloneableClassWithoutClone")
public class TelephonyRadioEnabledCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    @Override
    public Disclaimer getWarning(Context context) {
        // Null means no warning; either isRadioOn signature being available is enough.
        if (ReflectionUtils.isTelephonyMethodAvailable(context, "isRadioOn") ||
            ReflectionUtils.isTelephonyMethodAvailable(context, "isRadioOn", String.class)) {
            return null;
        }
        return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.condition_not_supported_on_this_device));
    }

    private String buildDefaultName(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.condition_telephony_radio_enabled_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) executionContext.getActionManager().getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is searched across the class hierarchy and made accessible so it can
            // be invoked on the concrete manager class even when it is not public.
            Method getITelephony = ReflectionUtils.findMethodInHierarchy(telephonyManager.getClass(), "getITelephony");
            getITelephony.setAccessible(true);
            Object telephonyService = getITelephony.invoke(telephonyManager);

            try {
                Method isRadioOn = ReflectionUtils.findPublicMethod(telephonyService.getClass(), "isRadioOn");
                Object result = isRadioOn.invoke(telephonyService);
                // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
                // throwing.
                boolean answer = Boolean.TRUE.equals(result);
                flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, answer, null, executionContext);
            } catch (NoSuchMethodException ignored) {
                // fall back to the variant that takes the calling package name
                Method isRadioOn = ReflectionUtils.findPublicMethod(telephonyService.getClass(), "isRadioOn", String.class);
                // This variant is given the app's package name as its argument.
                Object result = isRadioOn.invoke(telephonyService, "ch.talnofen.ppam.androidautomagic");
                boolean answer = Boolean.TRUE.equals(result);
                flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, answer, null, executionContext);
            }
        } catch (Exception e) {
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, false,
                    new ActionException("Could not check telephony radio state", e), executionContext);
        }
    }
}
