package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.Set;

/**
 * Scans a barcode with a barcode scanner app (any app that handles the scan intent ACTION_SCAN)
 * and stores the scanned text and its format. The flow goes on once the scanner has closed: result
 * is "ok" after a scan and "cancel" otherwise.
 */
public class ScanBarcodeAction extends NamedAction {

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Request codes of the scans handed to the proxy activity.
     */
    private static int requestCounter = 3000;

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.action_scan_barcode_default_name);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // the scanner is started from the background
        return new RequiredPermissions(false, true, new Permission[0]);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final int requestCode = requestCounter++;
        ActivityResultProxyActivity.addRequest(requestCode, new ActivityResultProxyActivity.ResultCallback() {
            @Override
            public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    flowContext.getVariables().set(Variables.BARCODE_TEXT, data.getStringExtra("SCAN_RESULT"));
                    flowContext.getVariables().set(Variables.BARCODE_FORMAT, data.getStringExtra("SCAN_RESULT_FORMAT"));
                    flowContext.getVariables().set(Variables.RESULT, "ok");
                } else {
                    flowContext.getVariables().set(Variables.RESULT, "cancel");
                }
                flow.actionFinished(flowContext, connection, (ActionElement) item, ScanBarcodeAction.this, null, executionContext);
            }

            @Override
            public void onError(Exception e) {
                // no scanner app installed
                flow.actionFinished(flowContext, connection, (ActionElement) item, ScanBarcodeAction.this, e, executionContext);
            }
        }, new Intent(ACTION_SCAN), null);
        ActivityResultProxyActivity.start(executionContext.getActionManager());
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.BARCODE_TEXT);
        variables.add(Variables.BARCODE_FORMAT);
        variables.add(Variables.RESULT);
        return variables;
    }
}
