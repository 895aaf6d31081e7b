/*
 * Opens the system input method picker and reports completion to the flow straight away. From
 * Android Q on it starts ShowInputMethodSelectorActivity, while on older versions it asks
 * InputMethodManager for the picker directly. The permission requirement reported by
 * getRequiredPermissions switches at the same Q threshold.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.ShowInputMethodSelectorActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

public class ShowInputMethodSelectorAction extends NamedAction {

    @Override
    public String getDefaultName(Context context) {
        return loadDefaultName(context);
    }

    private String loadDefaultName(Context context) {
        return context.getResources().getString(R.string.action_show_input_method_selector_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the picker can only be shown from a foreground activity on newer versions
            Intent intent = new Intent(actionManagerService, ShowInputMethodSelectorActivity.class);
            // The context here is the ActionManagerService, not an activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityLauncher.startActivitySafely(actionManagerService, intent);
        } else {
            InputMethodManager imm = (InputMethodManager) actionManagerService.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
        }
        // Both branches reach this line. Completion is reported with a null error right after the
        // picker is requested, without waiting for the user to choose an input method.
        flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        // The second flag is true only from Android Q, matching the branch in execute that
        // launches an activity. No individual permissions are listed, since the array is empty.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }
}
