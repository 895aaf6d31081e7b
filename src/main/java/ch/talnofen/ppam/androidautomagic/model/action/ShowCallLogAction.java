/*
 * Opens the system call-log viewer from a flow by starting an activity for the call-log content
 * type through the action manager service, then reports either the start failure or success via
 * flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CallLog;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.logging.Level;
import java.util.logging.Logger;

import static android.os.Build.VERSION.SDK_INT;

public class ShowCallLogAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(ShowCallLogAction.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);

    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.action_show_call_log_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection fc, final FlowItem fi, final ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        // Only a MIME type is set, with no data URI, so the activity is resolved by that type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            actionManagerService.startActivity(intent);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, this), e);
            }
            flow.actionFinished(flowContext, fc, (ActionElement) fi, this, e, executionContext);
            return;
        }

        // Success is reported as soon as startActivity returns, without waiting for the viewer to
        // close.
        flow.actionFinished(flowContext, fc, (ActionElement) fi, this, null, executionContext);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup flowItemDetailsViewGroup) {
        // The second flag depends on the API level: it is true from Q (Android 10) on and false
        // below.
        return new RequiredPermissions(
                false,
                SDK_INT >= Build.VERSION_CODES.Q,
                new Permission[0]);
    }
}
