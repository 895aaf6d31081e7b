/*
 * Defines a flow action that hangs up the current phone call. On API 28 and above it calls
 * TelecomManager.endCall; below that it reaches the internal ITelephony endCall through
 * reflection. If that reflective call fails with a SecurityException and root is enabled, it
 * retries through a su "service call phone" command. Every outcome is reported through
 * flow.actionFinished, with an ActionException on failure, and createDefaultSettings and
 * getRequiredPermissions follow the same API split.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Marks the action as unofficially supported up to API 27, the range served by the reflection
 * path.
 */
@SupportHint(toAPI = 27, value = SupportHintType.UNOFFICIAL)
public class EndCallAction extends NamedAction {
  private static final Logger logger = Logger.getLogger(EndCallAction.class.getName());

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    // A warning is shown only before API 28 when the reflection probe finds no endCall; from API
    // 28 the public Telecom call is used, so null means no disclaimer.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
        !ReflectionUtils.isTelephonyMethodAvailable(context, "endCall")) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                            context.getResources().getString(R.string.action_not_supported_on_this_device));
    } else {
      return null;
    }
  }

  @Override
  public String getDefaultName(Context context) {
    return getDefaultNameText(context);
  }

  private String getDefaultNameText(Context context) {
    return context.getResources().getString(R.string.action_end_call_default_name);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void execute(Flow flow,
                      FlowContext flowContext,
                      FlowConnection flowConnection,
                      FlowItem flowItem,
                      ExecutionContext executionContext) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        endCallWithTelecom(flow, flowContext, flowConnection, flowItem, executionContext);

      } else {
        TelephonyManager telephonyManager = (TelephonyManager) executionContext.getActionManager()
                                                                               .getSystemService(Context.TELEPHONY_SERVICE);

        // the internal ITelephony interface is reached via reflection
        Method getITelephonyMethod = ReflectionUtils.findDeclaredMethod(telephonyManager.getClass(), "getITelephony");
        // getITelephony is not public, so access has to be forced before it can be invoked.
        getITelephonyMethod.setAccessible(true);
        Object iTelephony = getITelephonyMethod.invoke(telephonyManager);

        // Searched through the class hierarchy, since the concrete class of the returned object
        // may declare endCall on a supertype.
        Method endCallMethod = ReflectionUtils.findMethodInHierarchy(iTelephony.getClass(), "endCall");
        // The returned value is only logged at FINE; it is not checked, so a false result still
        // counts as success.
        Object result = endCallMethod.invoke(iTelephony);

        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(flow, this) + " endCall returned " + result);
        }
      }
    } catch (Exception e) {
      // The root fallback applies only when the reflective endCall itself threw a
      // SecurityException (wrapped in InvocationTargetException) and root is enabled. Exceptions
      // from the Telecom path are not wrapped this way, so they go straight to the generic
      // failure.
      if ((e instanceof InvocationTargetException) && (e.getCause() instanceof SecurityException) && RootUtils.isRootEnabled(flowContext.getService())) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "No permission to end the call, trying to use root privileges to end the call.");
        }

        try {
          // Looks up the binder transaction code of ITelephony.endCall, which becomes the argument
          // of the service call command.
          int serviceNumber = RootUtils.getTransactionCode(flowContext.getService(), "com.android.internal.telephony.ITelephony", "endCall");

          RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + serviceNumber, String.valueOf(serviceNumber));
          
          // A successful root attempt finishes the action cleanly; if the root attempt fails, that
          // failure is only logged and the original exception e is reported below.
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
          return;
        } catch (Exception e1) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Could not endCall using root privileges.", e1);
          }
        }
      }
      flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException("Could not end call", e), executionContext);
      return;
    }

    // Reached only when neither branch threw an exception.
    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
  }

  private void endCallWithTelecom(Flow flow,
                                  FlowContext flowContext,
                                  FlowConnection flowConnection,
                                  FlowItem flowItem,
                                  ExecutionContext executionContext) {
    TelecomManager telecomManager = (TelecomManager) executionContext.getActionManager()
                                                                      .getSystemService(Context.TELECOM_SERVICE);

    telecomManager.endCall();
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup settingsRoot) {
    // Every API level from 26 upward asks for ANSWER_PHONE_CALLS, while older levels need no
    // runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return new RequiredPermissions(Permission.ANSWER_PHONE_CALLS);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return new RequiredPermissions(Permission.ANSWER_PHONE_CALLS);
    } else {
      return EMPTY_RESULT;
    }
  }
}
