/*
 * Defines a flow condition that reports whether mobile data is enabled by calling a method named
 * getMobileDataEnabled through reflection. The first attempt reads the ConnectivityManager's
 * private mService field and calls the method on the object it holds. If anything in that attempt
 * throws, a second attempt calls the method found on the ConnectivityManager's own class. If that
 * also throws, the flow receives false together with an ActionException wrapping the second error.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks if the mobile datanetwork is enabled.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class MobileDatanetworkEnabledCondition extends SimpleNamedCondition {

    /**
     * Used only to record, at FINE level, the exception class that made the first attempt fail.
     */
    private static final Logger logger = Logger.getLogger(MobileDatanetworkEnabledCondition.class.getName());

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(final Context context) {
        Resources resources = context.getResources();

        return resources.getString(R.string.condition_mobile_datanetwork_enabled_default_name);
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         final FlowConnection previousFlowConnection,
                         final FlowItem nextFlowItem,
                         final ExecutionContext executionContext) {
        try {
            // The ConnectivityManager is obtained from the service in the execution context.
            ConnectivityManager cm =
                    (ConnectivityManager) executionContext.getActionManager().getSystemService(Context.CONNECTIVITY_SERVICE);

            //noinspection ConstantConditions
            Field iConnectivityManagerField = Class.forName(cm.getClass().getName()).getDeclaredField("mService");
            // setAccessible is needed because mService is a private field.
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(cm);
            // The method is looked up on the runtime class of the object held in mService, not on
            // ConnectivityManager.
            Method getMobileDataEnabledMethod = ReflectionUtils.findMethodInHierarchy(iConnectivityManager.getClass(), "getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            Object mobileDataEnabled = getMobileDataEnabledMethod.invoke(iConnectivityManager);
            // Comparing with Boolean.TRUE turns a null or non-Boolean return value into false.
            boolean result = Boolean.TRUE.equals(mobileDataEnabled);

            flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, this, result, null, executionContext);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, this) + " Method 1 failed: " + e.getClass());
            }

            try {
                ConnectivityManager cm =
                        (ConnectivityManager) executionContext.getActionManager().getSystemService(Context.CONNECTIVITY_SERVICE);

                //noinspection ConstantConditions
                Method getMobileDataEnabledMethod = ReflectionUtils.findMethodInHierarchy(cm.getClass(), "getMobileDataEnabled");
                getMobileDataEnabledMethod.setAccessible(true);

                Object mobileDataEnabled = getMobileDataEnabledMethod.invoke(cm);
                boolean result = Boolean.TRUE.equals(mobileDataEnabled);

                flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, this, result, null, executionContext);
            } catch (Exception e2) {
                // Both attempts failed: the condition reports false, and the ActionException keeps
                // the second error as its cause.
                flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, this, false,
                        new ActionException("Could not check mobile datanetwork state", e2),
                        executionContext);
            }
        }
    }
}
