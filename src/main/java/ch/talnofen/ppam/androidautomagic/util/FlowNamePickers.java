/*
 * Binds buttons to pickers over names held by ActionManagerService. One is a single-choice picker
 * for a flow name; the other two are multi-choice pickers for flow names and widget names. Each
 * click rebuilds the list from the service, so flows or widgets added after binding are offered
 * too.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public final class FlowNamePickers {

    public static void bindFlowNamePicker(final Activity hostActivity,
                                           final ActionManagerService actionManagerService, final EditText nameText, Button pickFlowNameButton) {
        pickFlowNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The case-insensitive TreeSet sorts names alphabetically ignoring case. Two names
                // that differ only in case collapse into whichever one the key set yields first.
                Set<String> nameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                nameSet.addAll(actionManagerService.getFlows().keySet());
                SelectionDialogs.showSingleSelectDialog(hostActivity, nameText,
                        hostActivity.getString(R.string.select_flow_name_title), new ArrayList<>(nameSet),
                        nameText.getText().toString());
            }
        });
    }

    public static void bindFlowNamesPicker(final Activity hostActivity,
                                            final ActionManagerService actionManagerService, final EditText flowNamesText, Button pickFlowNameButton) {
        pickFlowNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on every click, sorted and case-merged exactly as in bindFlowNamePicker.
                Set<String> nameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                nameSet.addAll(actionManagerService.getFlows().keySet());
                SelectionDialogs.showMultiSelectDialog(hostActivity, flowNamesText,
                        hostActivity.getString(R.string.select_flow_names_title),
                        new ArrayList<>(nameSet), null, false);
            }
        });
    }

    public static void bindWidgetNamePicker(final Activity hostActivity,
                                             final ActionManagerService actionManagerService, final EditText widgetNamesText, Button pickWidgetNameButton) {
        pickWidgetNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<String> nameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                // Widget names come from getWidgets instead of getFlows, and are sorted and merged
                // by case the same way.
                nameSet.addAll(actionManagerService.getWidgets().keySet());
                SelectionDialogs.showMultiSelectDialog(hostActivity, widgetNamesText,
                        hostActivity.getString(R.string.select_widget_names_title),
                        new ArrayList<>(nameSet), null, false);
            }
        });
    }
}
