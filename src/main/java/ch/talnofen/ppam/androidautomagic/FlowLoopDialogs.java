/*
 * Adds ready-made loop structures to a flow being edited. Each entry point first shows a dialog:
 * addForEachLoop asks for a list expression and addCountLoop asks for a count. On OK it creates
 * condition and action elements, wires them with FlowConnections below the selected container,
 * places them around the click point and selects them. The shared helpers register the underlying
 * actions and conditions with ActionManagerService. They reuse an entry that already has the same
 * name, or, for scripts and expressions, only one whose text also matches; otherwise they try
 * numbered names. The loop counters live in the generated script text as index or step variables,
 * not in Java fields.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.model.action.VibrateAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.ExpressionCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.InsertDialogs;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Holds only static methods and no fields; the dialog listeners keep what they need in captured
 * final locals.
 */
class FlowLoopDialogs {

    /**
     * isTrue picks the TRUE or FALSE edge when the selected container is a condition. isForEach
     * chooses between one self-contained condition that walks the list and an explicit chain of
     * separate init, test, assign, show and increment steps.
     */
    public static void addForEachLoop(final ActionManagerService amService,
                                      final FlowActivity flowActivity,
                                      final FlowEditView flowEditView,
                                      final Flow flow,
                                      final float clickX,
                                      final float clickY,
                                      final boolean isTrue,
                                      final boolean isForEach) {
        final FlowItem parentFlowItem = flowEditView.getSelectedFlowContainer();
        // Without a selected container there is nothing to attach the loop to, so no dialog is
        // shown and the flow stays unchanged.
        if (parentFlowItem == null) {
            return;
        }

        // Candidate variables are the set from InsertDialogs.getRequirements(true) plus the global
        // variable types; being a HashSet, a key present in both counts once.
        final HashSet<SettingKey> variables = InsertDialogs.getRequirements(true);
        variables.addAll(amService.getGlobalVariables().getTypes());

        AlertDialog.Builder linksDialog = new AlertDialog.Builder(flowActivity);
        linksDialog.setTitle(R.string.select_variable);

        final LayoutInflater li = (LayoutInflater) flowActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = li.inflate(R.layout.simple_labeled_edit_completion_dialog, null);

        TextView labelTextView = view.findViewById(R.id.label_text_view);
        labelTextView.setText(flowEditView.getResources().getString(R.string.list_variable));

        final EditText editText = view.findViewById(R.id.edit_text);
        editText.requestFocus();
        editText.setText("");

        final Button pickerButton = view.findViewById(R.id.picker_button);

        editText.setText("");
        // Prefills the first LIST-typed variable that does not start with global_. HashSet
        // iteration order is unspecified, so with several candidates which one wins is not
        // defined; with none the field stays empty.
        for (final SettingKey key : variables) {
            if (key.getType() == SettingKey.ValueType.LIST && !key.getKey().startsWith("global_")) {
                editText.setText(key.getKey());
                break;
            }
        }

        // The picker offers list variables by name and each map as two expressions, getMapKeys(m)
        // and getMapValues(m), so a map can be iterated through either view; the HashSet drops
        // repeated names before the list is built.
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashSet<String> variablesNames = new HashSet<>();

                for (SettingKey key : variables) {
                    if (key.getType() == SettingKey.ValueType.LIST) {
                        variablesNames.add(key.getKey());
                    } else if (key.getType() == SettingKey.ValueType.MAP) {
                        variablesNames.add("getMapKeys(" + key.getKey() + ")");
                        variablesNames.add("getMapValues(" + key.getKey() + ")");
                    }
                }

                SelectionDialogs.showSingleSelectDialog(flowActivity, editText,
                        flowActivity.getString(R.string.select_variable),
                        new ArrayList<>(variablesNames), editText.getText().toString());
            }
        });

        linksDialog.setView(view);
        linksDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Trimmed input; an empty field falls back to value_list, which the rules below
                // turn into the loop variable value.
                String listName = editText.getText().toString().trim();

                if ("".equals(listName)) {
                    listName = "value_list";
                }

                // The loop variable name comes from the list text, applying later rules over
                // earlier ones: names gives name (drop the trailing s), items_list gives items,
                // getMapKeys(m) gives key, getMapValues(m) gives value, and global_items gives
                // global_item and then item.
                String variableName;
                if (listName.endsWith("s")) {
                    variableName = listName.substring(0, listName.length() - 1);
                } else {
                    variableName = "value";
                }
                // Checked after the s rule so it overrides it; value_list does not end in s, first
                // gets value, and this rule also yields value.
                if (listName.endsWith("_list")) {
                    variableName = listName.substring(0, listName.length() - 5);
                }
                if (listName.startsWith("getMapKeys(")) {
                    variableName = "key";
                }
                if (listName.startsWith("getMapValues(")) {
                    variableName = "value";
                }
                // Without this, a list called value would produce value = value[index],
                // overwriting the list with its first element; v keeps the two apart.
                if (listName.equals("value")) {
                    variableName = "v";
                }
                // Strips the 7-character global_ prefix so that, for example, global_x_list yields
                // x rather than a name that looks global.
                if (variableName.startsWith("global_")) {
                    variableName = variableName.substring(7);
                }

                if (isForEach) {
                    // The single condition both tests and advances. A null index is treated as 0;
                    // while index is below the length it copies list[index] into the loop
                    // variable, increments and returns true. At the end it sets index back to null
                    // and returns false, so entering the loop again starts from 0. Passing a
                    // description names the condition after the localized text instead of its
                    // default name.
                    ExpressionCondition expressionCondition = getOrCreateExpressionCondition(amService,
                            "if (index == null) index = 0;\n"
                                    + "\n"
                                    + "if (index < length(" + listName + "))\n"
                                    + "{\n"
                                    + "  " + variableName + " = " + listName + "[index];\n"
                                    + "  index = index + 1;\n"
                                    + "  return true;\n"
                                    + "}\n"
                                    + "else\n"
                                    + "{\n"
                                    + "  index = null;\n"
                                    + "  return false;\n"
                                    + "}",
                            flowActivity.getString(R.string.expression_for_each_in_list, variableName, listName));

                    ConditionElement conditionElement = new ConditionElement(flow, expressionCondition);
                    final RectF expressionConditionElementBounds = conditionElement.getBounds();
                    // offsetTo moves the top-left corner, so subtracting half the width and height
                    // centres the element on the click point.
                    expressionConditionElementBounds.offsetTo(
                            clickX - expressionConditionElementBounds.width() / 2.0f,
                            clickY - expressionConditionElementBounds.height() / 2.0f);

                    // A condition parent needs a TRUE or FALSE edge, chosen by isTrue; any other
                    // container uses a NORMAL edge, each going from the parent's south side to the
                    // new element's north side.
                    if (parentFlowItem instanceof ConditionElement) {
                        flow.addConnection(
                                parentFlowItem,
                                new FlowConnection(conditionElement, isTrue ? ConnectionType.TRUE : ConnectionType.FALSE, Side.SOUTH, Side.NORTH));
                    } else {
                        flow.addConnection(
                                parentFlowItem,
                                new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
                    }

                    // The body shows the text {variableName}, the loop variable name wrapped in
                    // braces.
                    NotificationScreenAction notificationScreenAction = new NotificationScreenAction(
                            "{" + variableName + "}");

                    // findOrAddAction may return an existing action with the same default name, so
                    // several loops can share one action config.
                    ActionElement actionElement = new ActionElement(flow, findOrAddAction(amService, notificationScreenAction));
                    final RectF actionElementBounds = actionElement.getBounds();
                    // The body sits 175 to the left of and 70 below the condition centre, leaving
                    // room for the return edge on the west side.
                    actionElementBounds.offsetTo(
                            clickX - actionElementBounds.width() / 2.0f - 175.0f,
                            clickY - actionElementBounds.height() / 2.0f + 70.0f);
                    // TRUE enters the body and the NORMAL edge from the body's north side back to
                    // the condition's west side closes the loop, so the condition runs again after
                    // each item.
                    flow.addConnection(
                            conditionElement,
                            new FlowConnection(actionElement, ConnectionType.TRUE, Side.SOUTH, Side.EAST));

                    flow.addConnection(
                            actionElement,
                            new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.NORTH, Side.WEST));

                    // The FALSE edge leads 210 below the condition to a loop-ended notification,
                    // which is where the flow continues after the last item.
                    final ActionElement notificationActionElement = new ActionElement(flow, findOrAddAction(amService,
                            new NotificationScreenAction(flowActivity.getString(R.string.notification_loop_ended))));
                    final RectF notificationActionElementBounds = notificationActionElement.getBounds();
                    notificationActionElementBounds.offsetTo(
                            clickX - notificationActionElementBounds.width() / 2.0f,
                            clickY - notificationActionElementBounds.height() / 2.0f + 210.0f);

                    flow.addConnection(
                            conditionElement,
                            new FlowConnection(notificationActionElement, ConnectionType.FALSE, Side.SOUTH, Side.NORTH));

                    // The flow is notified of the structural change before the new elements are
                    // selected and the view is redrawn.
                    flow.notifyFlowChanged();
                    flow.setSelection(Arrays.asList(
                            (FlowElement) conditionElement,
                            actionElement,
                            notificationActionElement));
                    flowEditView.refresh();
                } else {
                    // The explicit variant stacks its elements 175 apart on the vertical axis (0,
                    // 175, 350, 525, 700) in this order: init, test, assign, show, increment.
                    ScriptAction initializeScriptAction = getOrCreateScriptAction(amService,
                            "index = 0;",
                            null);
                    ActionElement initializeActionElement = new ActionElement(flow, initializeScriptAction);
                    final RectF initializeActionElementBounds = initializeActionElement.getBounds();
                    initializeActionElementBounds.offsetTo(
                            clickX - initializeActionElementBounds.width() / 2.0f,
                            clickY - initializeActionElementBounds.height() / 2.0f);

                    if (parentFlowItem instanceof ConditionElement) {
                        flow.addConnection(
                                parentFlowItem,
                                new FlowConnection(initializeActionElement, isTrue ? ConnectionType.TRUE : ConnectionType.FALSE, Side.SOUTH, Side.NORTH));
                    } else {
                        flow.addConnection(
                                parentFlowItem,
                                new FlowConnection(initializeActionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
                    }

                    // The test is only the comparison; the index is set to 0 by the init action
                    // and raised by the increment action, not inside the condition.
                    ExpressionCondition expressionCondition = getOrCreateExpressionCondition(amService,
                            "index < length(" + listName + ");",
                            null);
                    ConditionElement conditionElement = new ConditionElement(flow, expressionCondition);
                    final RectF conditionElementBounds = conditionElement.getBounds();
                    conditionElementBounds.offsetTo(
                            clickX - conditionElementBounds.width() / 2.0f,
                            clickY - conditionElementBounds.height() / 2.0f + 175.0f);

                    flow.addConnection(
                            initializeActionElement,
                            new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));

                    // The element is read before it is shown, so the notification below sees the
                    // current item.
                    ScriptAction scriptAction = getOrCreateScriptAction(amService,
                            variableName + " = " + listName + "[index];",
                            null);

                    ActionElement actionElement = new ActionElement(flow, scriptAction);
                    final RectF actionElementBounds = actionElement.getBounds();
                    actionElementBounds.offsetTo(
                            clickX - actionElementBounds.width() / 2.0f,
                            clickY - actionElementBounds.height() / 2.0f + 350.0f);

                    flow.addConnection(
                            conditionElement,
                            new FlowConnection(actionElement, ConnectionType.TRUE, Side.SOUTH, Side.NORTH));

                    NotificationScreenAction notificationScreenAction = new NotificationScreenAction(
                            "{" + variableName + "}");
                    ActionElement notificationActionElement = new ActionElement(flow, findOrAddAction(amService, notificationScreenAction));
                    final RectF notificationActionElementBounds = notificationActionElement.getBounds();
                    notificationActionElementBounds.offsetTo(
                            clickX - notificationActionElementBounds.width() / 2.0f,
                            clickY - notificationActionElementBounds.height() / 2.0f + 525.0f);

                    flow.addConnection(
                            actionElement,
                            new FlowConnection(notificationActionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));

                    ScriptAction incrementIndexScriptAction = getOrCreateScriptAction(amService,
                            "index = index + 1;",
                            null);
                    ActionElement incrementIndexActionElement = new ActionElement(flow, incrementIndexScriptAction);
                    final RectF incrementIndexActionElementBounds = incrementIndexActionElement.getBounds();
                    incrementIndexActionElementBounds.offsetTo(
                            clickX - incrementIndexActionElementBounds.width() / 2.0f,
                            clickY - incrementIndexActionElementBounds.height() / 2.0f + 700.0f);

                    flow.addConnection(
                            notificationActionElement,
                            new FlowConnection(incrementIndexActionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));

                    // The WEST-to-WEST edge returns from the increment to the test along the left
                    // side, after the show step, forming the loop back to the test.
                    flow.addConnection(
                            incrementIndexActionElement,
                            new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.WEST, Side.WEST));

                    final ActionElement notificationActionElement2 = new ActionElement(flow, findOrAddAction(amService, new NotificationScreenAction(flowActivity.getString(R.string.notification_loop_ended))));
                    final RectF notificationActionElementBounds2 = notificationActionElement2.getBounds();
                    // The loop-ended notification sits 210 right of the test and level with it,
                    // reached through the condition's east side on FALSE.
                    notificationActionElementBounds2.offsetTo(
                            clickX - notificationActionElementBounds2.width() / 2.0f + 210.0f,
                            clickY - notificationActionElementBounds2.height() / 2.0f + 175.0f);

                    flow.addConnection(
                            conditionElement,
                            new FlowConnection(notificationActionElement2, ConnectionType.FALSE, Side.EAST, Side.WEST));

                    flow.notifyFlowChanged();
                    // All the elements created by this branch are selected together, so the user
                    // can move the loop as one block.
                    flow.setSelection(Arrays.asList(
                            (FlowElement) conditionElement,
                            initializeActionElement,
                            conditionElement,
                            actionElement,
                            notificationActionElement,
                            incrementIndexActionElement,
                            notificationActionElement2));
                    flowEditView.refresh();
                }
                // Runs after either branch, following the same label used by the cancel paths.
                LogRouter.logIfChanged("add object");
            }
        });
        // Cancel and dismiss do not touch the flow but make the same logIfChanged call as OK.
        linksDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                LogRouter.logIfChanged("add object");
            }
        });
        linksDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogRouter.logIfChanged("add object");
            }
        });

        final AlertDialog alertDialog = linksDialog.create();
        // The window passes through Preconditions.requireNonNull before the soft input mode is
        // set, so the keyboard is shown together with the focused edit field.
        Preconditions.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    /**
     * Same dialog and attachment rules as addForEachLoop, but the loop body runs a fixed number of
     * times.
     */
    public static void addCountLoop(final ActionManagerService amService,
                                    final FlowActivity flowActivity,
                                    final FlowEditView flowEditView,
                                    final Flow flow,
                                    final float clickX,
                                    final float clickY,
                                    final boolean isTrue) {
        final FlowItem parentFlowItem = flowEditView.getSelectedFlowContainer();
        if (parentFlowItem == null) {
            return;
        }

        // The candidate set is built the same way as in addForEachLoop, once per call, and the
        // picker reads it later.
        final HashSet<SettingKey> variables = InsertDialogs.getRequirements(true);

        variables.addAll(amService.getGlobalVariables().getTypes());

        AlertDialog.Builder linksDialog = new AlertDialog.Builder(flowActivity);
        linksDialog.setTitle(R.string.select_count);

        final LayoutInflater li = (LayoutInflater) flowActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = li.inflate(R.layout.simple_labeled_edit_completion_dialog, null);

        TextView labelTextView = view.findViewById(R.id.label_text_view);
        labelTextView.setText(flowEditView.getResources().getString(R.string.count));

        final EditText editText = view.findViewById(R.id.edit_text);
        editText.requestFocus();
        // Starts with the literal 3, so pressing OK at once creates a loop that runs three times.
        editText.setText("3");

        final Button pickerButton = view.findViewById(R.id.picker_button);

        // Numeric and string variables are offered by name; lists and maps are offered as
        // length(name), so the count can follow a collection's size.
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashSet<String> variablesNames = new HashSet<>();

                for (SettingKey key : variables) {
                    if (key.getType() == SettingKey.ValueType.INTEGER || key.getType() == SettingKey.ValueType.FLOAT || key.getType() == SettingKey.ValueType.STRING) {
                        variablesNames.add(key.getKey());
                    }
                    if (key.getType() == SettingKey.ValueType.LIST || key.getType() == SettingKey.ValueType.MAP) {
                        variablesNames.add("length(" + key.getKey() + ")");
                    }
                }

                SelectionDialogs.showSingleSelectDialog(flowActivity, editText,
                        flowActivity.getString(R.string.select_variable),
                        new ArrayList<>(variablesNames), editText.getText().toString());
            }
        });

        linksDialog.setView(view);
        linksDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The text goes into the expression exactly as typed, so it may be a number, a
                // variable or a length(...) call.
                String countExpression = editText.getText().toString().trim();

                // Traced with count 3: step starts null and becomes 0, then the test passes at 0,
                // 1 and 2, raising step to 1, 2 and 3. At 3 the test fails, step is reset to null
                // and false is returned, so the loop can run again later.
                ExpressionCondition expressionCondition = getOrCreateExpressionCondition(amService,
                        "if (step == null) step = 0;\n\n" +
                                "if (step < " + countExpression + ")\n" +
                                "{\n" +
                                "  step = step + 1;\n" +
                                "  return true;\n" +
                                "}\n" +
                                "else\n" +
                                "{ \n" +
                                "  step = null;\n" +
                                "  return false;\n" +
                                "}",
                        flowActivity.getString(R.string.expression_execute_n_times, countExpression));

                ConditionElement conditionElement = new ConditionElement(flow, expressionCondition);
                final RectF expressionConditionElementBounds = conditionElement.getBounds();
                expressionConditionElementBounds.offsetTo(
                        clickX - expressionConditionElementBounds.width() / 2.0f,
                        clickY - expressionConditionElementBounds.height() / 2.0f);

                if (parentFlowItem instanceof ConditionElement) {
                    flow.addConnection(
                            parentFlowItem,
                            new FlowConnection(conditionElement, isTrue ? ConnectionType.TRUE : ConnectionType.FALSE, Side.SOUTH, Side.NORTH));
                } else {
                    flow.addConnection(
                            parentFlowItem,
                            new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
                }

                // The body is a default vibrate action, laid out and wired like the for-each body:
                // TRUE leads into it and it returns to the condition's west side.
                VibrateAction vibrateAction = VibrateAction.createDefault();

                ActionElement actionElement = new ActionElement(flow, findOrAddAction(amService, vibrateAction));
                final RectF actionElementBounds = actionElement.getBounds();
                actionElementBounds.offsetTo(
                        clickX - actionElementBounds.width() / 2.0f - 175.0f,
                        clickY - actionElementBounds.height() / 2.0f + 70.0f);
                flow.addConnection(
                        conditionElement,
                        new FlowConnection(actionElement, ConnectionType.TRUE, Side.SOUTH, Side.EAST));

                flow.addConnection(
                        actionElement,
                        new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.NORTH, Side.WEST));

                // On FALSE the flow continues to the shared loop-ended notification, 210 below the
                // condition.
                final ActionElement notificationActionElement2 = new ActionElement(flow, findOrAddAction(amService, new NotificationScreenAction(flowActivity.getString(R.string.notification_loop_ended))));
                final RectF notificationActionElementBounds2 = notificationActionElement2.getBounds();
                notificationActionElementBounds2.offsetTo(
                        clickX - notificationActionElementBounds2.width() / 2.0f,
                        clickY - notificationActionElementBounds2.height() / 2.0f + 210.0f);

                flow.addConnection(
                        conditionElement,
                        new FlowConnection(notificationActionElement2, ConnectionType.FALSE, Side.SOUTH, Side.NORTH));

                flow.notifyFlowChanged();
                flow.setSelection(Arrays.asList(
                        (FlowElement) conditionElement,
                        actionElement,
                        notificationActionElement2));
                flowEditView.refresh();
                LogRouter.logIfChanged("add object");
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                LogRouter.logIfChanged("add object");
            }
        });
        linksDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogRouter.logIfChanged("add object");
            }
        });

        final AlertDialog alertDialog = linksDialog.create();
        Preconditions.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    /**
     * The action's name is set to its default name and looked up. Any action already registered
     * under that name is returned as is, without comparing type or content, and the new action is
     * added only when the name is free.
     */
    private static ActionConfig findOrAddAction(final ActionManagerService amService,
                                                ActionConfig action) {
        action.setName(action.getDefaultName(amService));
        final ActionConfig existingAction = amService.getAction(action.getName());
        if (existingAction == null) {
            amService.addAction(action);
            return action;
        } else {
            return existingAction;
        }
    }

    /**
     * Returns a registered ScriptAction whose script equals the one given. A description, if
     * present, becomes a fixed name and turns off the default name; otherwise the default name is
     * used. If the name belongs to a different action or script, the method tries numbered names.
     */
    private static ScriptAction getOrCreateScriptAction(final ActionManagerService amService,
                                                        final String script,
                                                        final String description) {
        final ScriptAction scriptAction = new ScriptAction(script);

        String baseName;
        if (description != null) {
            baseName = description;
        } else {
            baseName = scriptAction.getDefaultName(amService);
        }

        scriptAction.setName(baseName);
        if (description != null) {
            scriptAction.setUseDefaultName(false);
        }

        // A same-named action is reused only when it is a ScriptAction with an identical script;
        // otherwise control falls through to the numbered names.
        final ActionConfig existingAction = amService.getAction(scriptAction.getName());
        if (existingAction == null) {
            amService.addAction(scriptAction);
            return scriptAction;
        } else if (existingAction instanceof ScriptAction) {
            ScriptAction existingScriptAction = (ScriptAction) existingAction;
            if (existingScriptAction.getScript().equals(script)) {
                return existingScriptAction;
            }
        }

        // name taken by a different action: try numbered names
        for (int i = 2; i < 1000; i++) {
            // For example, a base name X held by a different script leads to X 2, then X 3, and so
            // on. The first free name is registered, or the first one holding the same script is
            // reused. Numbered names never equal the default, so the default name is turned off.
            scriptAction.setName(baseName + " " + i);
            scriptAction.setUseDefaultName(false);

            final ActionConfig existingAction2 = amService.getAction(scriptAction.getName());
            if (existingAction2 == null) {
                amService.addAction(scriptAction);
                return scriptAction;
            } else if (existingAction2 instanceof ScriptAction) {
                ScriptAction existingScriptAction = (ScriptAction) existingAction2;
                if (existingScriptAction.getScript().equals(script)) {
                    return existingScriptAction;
                }
            }
        }
        // Reached only after the numbers 2 to 999 are all held by non-matching entries.
        throw new ActionException("Could not create script action with script: " + script);
    }

    /**
     * Mirrors getOrCreateScriptAction for conditions. It looks names up with getCondition and
     * treats a same-named ExpressionCondition as a match only when its expression text equals the
     * script.
     */
    private static ExpressionCondition getOrCreateExpressionCondition(final ActionManagerService amService,
                                                                      final String script,
                                                                      final String description) {
        final ExpressionCondition expressionCondition = new ExpressionCondition(script);

        String baseName;
        if (description != null) {
            baseName = description;
        } else {
            baseName = expressionCondition.getDefaultName(amService);
        }

        expressionCondition.setName(baseName);
        if (description != null) {
            expressionCondition.setUseDefaultName(false);
        }

        // Reuse lets repeated inserts of the same loop share one condition instead of piling up
        // copies.
        final Condition2 existingCondition = amService.getCondition(expressionCondition.getName());
        if (existingCondition == null) {
            amService.addCondition(expressionCondition);
            return expressionCondition;
        } else if (existingCondition instanceof ExpressionCondition) {
            ExpressionCondition existingExpressionCondition = (ExpressionCondition) existingCondition;
            if (existingExpressionCondition.getExpression().equals(script)) {
                return existingExpressionCondition;
            }
        }

        // name taken by a different condition: try numbered names
        for (int i = 2; i < 1000; i++) {
            // The suffix scheme is the same as for script actions; the first free name or the
            // first matching expression ends the search.
            expressionCondition.setName(baseName + " " + i);
            expressionCondition.setUseDefaultName(false);

            final Condition2 existingCondition2 = amService.getCondition(expressionCondition.getName());
            if (existingCondition2 == null) {
                amService.addCondition(expressionCondition);
                return expressionCondition;
            } else if (existingCondition2 instanceof ExpressionCondition) {
                ExpressionCondition existingExpressionCondition = (ExpressionCondition) existingCondition2;
                if (existingExpressionCondition.getExpression().equals(script)) {
                    return existingExpressionCondition;
                }
            }
        }
        // Thrown once every name from the base name up to base 999 is held by a non-matching
        // condition.
        throw new ActionException("Could not create expression condition with script: " + script);
    }
}
