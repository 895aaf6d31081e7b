/*
 * Implements an action that starts other flows chosen by include and exclude lists of glob-style
 * flow-name patterns. On execute, a background task resolves variables in both lists, compiles
 * each item to a regex and validates the include items. Its onFinished step then hands the
 * compiled patterns to executeFlows, which runs on the thread that called onFinished. executeFlows
 * starts every matching, non-excluded, enabled flow and reports the action finished, either at
 * once or after each started run ends, and stores the number of started flows in
 * Variables.FLOW_COUNT. The rest of the class saves and loads the five settings as XML, binds them
 * to the editor view, compares them in equals and hashCode, and rewrites flow names when a flow is
 * renamed or copied.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowListener;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.FlowUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ExecuteFlowsAction extends Action implements ActionType {

    private static final Logger logger = Logger.getLogger(ExecuteFlowsAction.class.getName());
    
    /**
     * Raw list text as the user typed it; variable references are resolved only at execution time,
     * in runInBackground.
     */
    private String includeFlowNamePatternList = "";
    private String excludeFlowNamePatternList = "";
    /**
     * When false, any matching, non-excluded flow that is disabled fails the whole action before
     * any flow is started.
     */
    private boolean skipDisabledFlowsWithoutError = false;
    /**
     * Chooses between reporting the action finished right away and reporting it only after every
     * started run ends.
     */
    private boolean waitForFlowsToFinish = false;
    /**
     * Only has an effect together with waitForFlowsToFinish; onFlowDone checks both flags.
     */
    private boolean returnLocalVariablesToCallingFlow = false;
    
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, includeFlowNamePatternList);
    }

    /**
     * Takes the list text as a parameter, not the field, so the editor can preview the name from
     * unsaved text in the include field.
     */
    private String buildDefaultName(Context context, String includeFlowNamePatternList) {
        return context.getResources().getString(R.string.action_execute_flows_default_name, includeFlowNamePatternList);
    }    
    
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        
        new BackgroundTask2() {

            // Filled by runInBackground and then read by onFinished, so both steps of the task
            // share these two lists through the anonymous task's fields.
            ArrayList<Pattern> includePatterns = new ArrayList<Pattern>();
            ArrayList<Pattern> excludePatterns = new ArrayList<Pattern>();
            
            @Override
            public Object doInBackground() {
                return runInBackground();
            }
            
            public Void runInBackground() {
                // Resolves variables against the calling flow's context before parsing, so a list
                // may come from an expression such as the getFlowNamesByGroup hint.
                String includeFlowNamePatternList = VariableResolver.formatWithFlowContext(context, ExecuteFlowsAction.this.includeFlowNamePatternList);
                String excludeFlowNamePatternList = VariableResolver.formatWithFlowContext(context, ExecuteFlowsAction.this.excludeFlowNamePatternList);
                
                // The parsed include items are kept, not only the compiled patterns, because the
                // validation below receives both.
                ArrayList<String> includeFlowNamePatternItems = ListParser.parseLine(includeFlowNamePatternList);
                for (String pattern : includeFlowNamePatternItems) {
                    includePatterns.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
                }
                for (String pattern : ListParser.parseLine(excludeFlowNamePatternList)) {
                    excludePatterns.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
                }
                
                FlowUtils.validateFlowPatternsMatch(actionManager, includeFlowNamePatternItems, includePatterns);
                return null;
            }
            
            // Runs after the background step; all matching and starting of flows happens here and
            // not in the background step.
            @Override
            protected void onFinished() {
                try {
                    // Called first so that anything it throws skips executeFlows and lands in the
                    // catch below, which ends the action with that Throwable as its error.
                    getResult();
                    
                    executeFlows(flow, context, connection, (ActionElement) flowItem, executionContext,
                            actionManager, includePatterns, excludePatterns);
                } catch (Throwable t) {
                    // Any Throwable, from pattern work or from executeFlows, finishes the action
                    // with that error, so the calling flow continues along its error path instead
                    // of hanging.
                    if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " failed", t);
                    flow.actionFinished(context, connection, (ActionElement) flowItem, ExecuteFlowsAction.this, t, executionContext);
                }                    
            }
            
        }.start();
     }
    
    /**
     * Matches whole flow names against the include patterns, drops names hit by any exclude
     * pattern, and starts only enabled flows. Every path ends in exactly one actionFinished call
     * for this action: immediately on error, immediately when not waiting or when nothing matched,
     * or from the listener once the last waited-for run ends.
     */
    private void executeFlows(final Flow flow, final FlowContext context, final FlowConnection connection, 
            final ActionElement flowItem, final ExecutionContext executionContext,
            final ActionManagerService actionManager, ArrayList<Pattern> includePatterns, ArrayList<Pattern> excludePatterns) {
        Map<String, Flow> flows = actionManager.getFlows();
        // The pre-check has no break and returns on the first disabled hit. Example: include
        // Backup*, flows Backup Daily enabled and Backup Weekly disabled gives an error and
        // neither flow is started.
        if (!skipDisabledFlowsWithoutError) {
            for (Flow flowToExecute : flows.values()) {
                for (Pattern pattern : includePatterns) {
                    if (pattern.matcher(flowToExecute.getName()).matches()) {
                        if (!isExcluded(flowToExecute, excludePatterns)) {
                            if (!flowToExecute.isEnabled()) {
                                flow.actionFinished(context, connection, flowItem, 
                                        this, new ActionException(actionManager.getString(R.string.can_not_execute_flow_not_enabled_message, flowToExecute.getName())),
                                        executionContext);
                                return;
                            }
                        }
                    }
                }
            }
        }
        if (waitForFlowsToFinish) {
            // Holds the flows still running; the listeners below remove entries, and the action
            // finishes once it is empty.
            final HashSet<Flow> activeFlows = new HashSet<Flow>();
            for (Flow flowToExecute : flows.values()) {
                for (Pattern pattern : includePatterns) {
                    if (pattern.matcher(flowToExecute.getName()).matches()) {
                        if (!isExcluded(flowToExecute, excludePatterns)) {
                            if (flowToExecute.isEnabled()) {
                                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Going to execute flow '" + flowToExecute.getName() + "', includePattern '" + pattern.toString() + "' matches");
                                activeFlows.add(flowToExecute);
                            } else {
                                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Flow '" + flowToExecute.getName() + "', includePattern '" + pattern.toString() + "' matches but flow is disabled");
                            }
                            // Stops at the first include pattern that matches a non-excluded flow,
                            // so a flow matched by several include patterns is handled once. An
                            // excluded flow instead goes on to the remaining include patterns and
                            // logs again for each one that matches.
                            break;
                        } else {
                            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Not executing flow '" + flowToExecute.getName() + "', an exclude pattern matches");
                        }
                    }
                    
                }
            }
            
            if (!activeFlows.isEmpty()) {
                // Captured now because activeFlows shrinks as runs end, while FLOW_COUNT must
                // report how many were started.
                final int flowCount = activeFlows.size();
                // A Handler built with no arguments posts to the Looper of the current thread, so
                // the flows are started in a later message on that same thread, after this method
                // has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates a copy because onFlowDone removes entries from activeFlows,
                        // possibly while this loop is still starting later flows, and iterating
                        // the live set would then fail.
                        for (final Flow activeFlow : new HashSet<Flow>(activeFlows)) {
                            // A fresh Variables object per run, built from the caller's variables;
                            // its identity is what onFlowDone uses to recognise this particular
                            // run.
                            final Variables variables = new Variables(context.getVariables());
                            // The listener is registered before execute is called, so even a run
                            // that ends at once is still observed.
                            activeFlow.addFlowExecutionListener(new FlowListener() {
                                
                                @Override
                                public void onFlowStarted(Flow flow, FlowContext context, ExecutionContext executionContext) {
                                }
                                
                                @Override
                                public void onFlowCreated(Flow flow, ExecutionContext executionContext, Variables variables) {
                                }
                                
                                @Override
                                public void onFlowStopped(Flow flow, FlowContext context, ExecutionContext executionContext, boolean isRestart) {
                                    // A stopped run counts as done; its context's variables are
                                    // compared by identity with the Variables object passed to
                                    // execute.
                                    onFlowDone(flow, context.getVariables());
                                }
                                
                                @Override
                                public void onFlowDeleted(Flow flow, ExecutionContext executionContext, Variables variables) {
                                    // Deleting or changing a flow also counts as its run being
                                    // done, so the waiting action is not left pending for a flow
                                    // that no longer exists in that form.
                                    onFlowDone(flow, variables);
                                }
                                
                                @Override
                                public void onFlowChanged(Flow flow, ExecutionContext executionContext, Variables variables) {
                                    onFlowDone(flow, variables);
                                }
                                
                                @Override
                                public void onConditionFailed(Flow flow, FlowContext flowContext,
                                        FlowConnection connection, Condition2 condition,
                                        boolean state, Throwable t,
                                        ExecutionContext executionContext) {
                                }
                                
                                @Override
                                public void onConditionEvaluated(Flow flow, FlowContext flowContext,
                                        FlowConnection connection, Condition2 condition,
                                        ExecutionContext executionContext) {
                                }
                                
                                @Override
                                public void onActionFailed(Flow flow, FlowContext flowContext,
                                        FlowConnection connection, ActionConfig action,
                                        Throwable t, ExecutionContext executionContext) {
                                }
                                
                                @Override
                                public void onActionExecuted(Flow flow, FlowContext flowContext,
                                        FlowConnection connection, ActionConfig action,
                                        ExecutionContext executionContext) {
                                }
                                
                                // Handles the end of one run. It ignores events from other runs of
                                // the same flow, detaches itself, optionally copies locals back,
                                // and finishes the action when the last run is gone. Example:
                                // three flows started means FLOW_COUNT is set to 3 and the action
                                // finishes only on the third matching event.
                                private void onFlowDone(Flow finishedFlow, Variables flowVariables) {
                                    // only react to the run started by this action
                                    if (variables == flowVariables) {
                                        activeFlows.remove(finishedFlow);
                                        // Removed right away so that later runs of this flow do
                                        // not call back into a listener whose action has already
                                        // finished.
                                        finishedFlow.removeFlowExecutionListener(this);
                                        
                                        if (waitForFlowsToFinish && returnLocalVariablesToCallingFlow) {
                                            // Local variables from each run are merged into the
                                            // calling flow's variables in the order the runs end.
                                            Variables targetVariables = context.getVariables();
                                            HashMap<String, Object> localVariables = flowVariables.copyLocal();
                                            targetVariables.putAllLocal(localVariables);
                                        }
                                        
                                        if (activeFlows.isEmpty()) {
                                            // Written only after the last run ends, just before
                                            // actionFinished, so the calling flow sees the count
                                            // when it continues.
                                            context.getVariables().set(Variables.FLOW_COUNT, (long) flowCount);
                                            flow.actionFinished(context, connection, flowItem, ExecuteFlowsAction.this, null,
                                                    executionContext);
                                        } else {
                                            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Waiting for " + activeFlows.size() + " more flow to finish");
                                        }
                                    }
                                }
                                
                            });
                            // Called before each start, after the listener is in place.
                            activeFlow.checkEmergencyStop(actionManager);
                            activeFlow.execute(executionContext, false, false, variables);
                        }
                        
                    }
                    
                });
            } else {
                // Nothing matched or all matches were disabled or excluded: the count is 0 and the
                // action finishes at once, since no listener would ever end it.
                context.getVariables().set(Variables.FLOW_COUNT, (long) 0);
                flow.actionFinished(context, connection, flowItem, this, null, executionContext);
            }
        } else {
            // Fire-and-forget mode: each matching flow is posted to start later, and the action
            // finishes without waiting for any run.
            long flowCount = 0;
            for (final Flow flowToExecute : flows.values()) {
                for (Pattern pattern : includePatterns) {
                    if (pattern.matcher(flowToExecute.getName()).matches()) {
                        if (!isExcluded(flowToExecute, excludePatterns)) {
                            if (flowToExecute.isEnabled()) {
                                // Counted when the start is scheduled, not when the run ends.
                                // Example: include Backup* with skip enabled and flows Backup
                                // Daily enabled, Backup Weekly disabled gives a count of 1.
                                flowCount++;
                                
                                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " executing Flow '" + flowToExecute.getName() + "', includePattern '" + pattern.toString() + "' matches");
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The copy of the caller's variables is made when the
                                        // posted runnable runs, so it reflects the caller's values
                                        // at that moment, not at scheduling time.
                                        flowToExecute.execute(executionContext, false, false, new Variables(context.getVariables()));
                                    }
                                });
                            } else {
                                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Flow '" + flowToExecute.getName() + "', includePattern '" + pattern.toString() + "' matches but flow is disabled");
                            }
                            break;
                        } else {
                            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(flow, ExecuteFlowsAction.this) + " Not executing Flow '" + flowToExecute.getName() + "', an exclude pattern matches");
                        }
                    }
                }
            }
            
            context.getVariables().set(Variables.FLOW_COUNT, flowCount);
            // Reported before the posted runs start, because they wait behind the current message
            // on the same Looper.
            flow.actionFinished(context, connection, flowItem, this, null, executionContext);
        }
    }

    /**
     * Uses matches, so an exclude pattern must cover the whole flow name. Example: exclude Test
     * matches only a flow named exactly Test, while Test* also matches Test Run. An empty exclude
     * list excludes nothing.
     */
    private boolean isExcluded(Flow flowToExecute, ArrayList<Pattern> excludePatterns) {
        for (Pattern pattern : excludePatterns) {
            if (pattern.matcher(flowToExecute.getName()).matches()) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean editMode) throws IOException {
        // Writes one element per setting, plus the inherited useDefaultName and name; readXml
        // below recognises the same element names.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "includeFlowNamePatternList").text(includeFlowNamePatternList).endTag("", "includeFlowNamePatternList");
        xmlSerializer.startTag("", "excludeFlowNamePatternList").text(excludeFlowNamePatternList).endTag("", "excludeFlowNamePatternList");
        xmlSerializer.startTag("", "skipDisabledFlowsWithoutError").text(String.valueOf(skipDisabledFlowsWithoutError)).endTag("", "skipDisabledFlowsWithoutError");
        xmlSerializer.startTag("", "waitForFlowsToFinish").text(String.valueOf(waitForFlowsToFinish)).endTag("", "waitForFlowsToFinish");
        xmlSerializer.startTag("", "returnLocalVariablesToCallingFlow").text(String.valueOf(returnLocalVariablesToCallingFlow)).endTag("", "returnLocalVariablesToCallingFlow");
    }
    
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState importState) throws IOException,
            XmlPullParserException {
        // Holds the name of the element whose text is expected next; null means the current text
        // is ignored.
        String name = null;
        while (true) {
            int next = xmlPullParser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (next == XmlPullParser.END_TAG) {
                // Stops at the closing action element, so the loop reads only this action's
                // settings and leaves the parser positioned for the caller.
                if ("action".equals(xmlPullParser.getName())) {
                    break;
                }
                // Reset at each end tag so that whitespace text between elements is not assigned
                // to the element just closed.
                name = null;
            } else if (next == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();
                // An empty element produces no text event, so that field keeps its current value.
                // Boolean.parseBoolean gives true only for the text true, ignoring case; anything
                // else gives false. Unknown element names are skipped.
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        this.useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        this.name = text;
                    } else if ("includeFlowNamePatternList".equals(name)) {
                        this.includeFlowNamePatternList = text;
                    } else if ("excludeFlowNamePatternList".equals(name)) {
                        this.excludeFlowNamePatternList = text;
                    } else if ("skipDisabledFlowsWithoutError".equals(name)) {
                        this.skipDisabledFlowsWithoutError = Boolean.parseBoolean(text);
                    } else if ("waitForFlowsToFinish".equals(name)) {
                        this.waitForFlowsToFinish = Boolean.parseBoolean(text);
                    } else if ("returnLocalVariablesToCallingFlow".equals(name)) {
                        this.returnLocalVariablesToCallingFlow = Boolean.parseBoolean(text);
                    }
                }
            } else if (next == XmlPullParser.START_TAG) {
                name = xmlPullParser.getName();
            }
        }
    }
    
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig action) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_execute_flows, viewGroup);

        final EditText includeFlowNamePatternListEditText = (EditText) viewGroup.findViewById(R.id.include_flow_name_pattern_list_edit_text);
        Button includeFlowNamePatternListPickerButton = (Button) viewGroup.findViewById(R.id.pick_include_flow_name_button);
        EditText excludeFlowNamePatternListEditText = (EditText) viewGroup.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
        Button excludeFlowNamePatternListPickerButton = (Button) viewGroup.findViewById(R.id.pick_exclude_flow_name_button);
        final CheckBox skipDisabledFlowsWithoutErrorCheckBox = (CheckBox) viewGroup.findViewById(R.id.skip_disabled_flows_without_error_check_box);
        final CheckBox waitForFlowsToFinishCheckBox = (CheckBox) viewGroup.findViewById(R.id.wait_for_flows_to_finish_check_box);
        final CheckBox returnLocalVariablesToCallingFlowCheckBox = (CheckBox) viewGroup.findViewById(R.id.return_local_variables_to_calling_flow_check_box);

        // Editing an existing action shows its values; any other ActionConfig, for example when a
        // new action is being created, gets empty lists and cleared boxes.
        if (action instanceof ExecuteFlowsAction) {
            ExecuteFlowsAction executeFlowsAction = ((ExecuteFlowsAction) action);

            includeFlowNamePatternListEditText.setText(executeFlowsAction.includeFlowNamePatternList);
            excludeFlowNamePatternListEditText.setText(executeFlowsAction.excludeFlowNamePatternList);
            skipDisabledFlowsWithoutErrorCheckBox.setChecked(executeFlowsAction.skipDisabledFlowsWithoutError);
            waitForFlowsToFinishCheckBox.setChecked(executeFlowsAction.waitForFlowsToFinish);
            returnLocalVariablesToCallingFlowCheckBox.setChecked(executeFlowsAction.returnLocalVariablesToCallingFlow);
        } else {
            includeFlowNamePatternListEditText.setText("");
            excludeFlowNamePatternListEditText.setText("");
            skipDisabledFlowsWithoutErrorCheckBox.setChecked(false);
            waitForFlowsToFinishCheckBox.setChecked(false);
            returnLocalVariablesToCallingFlowCheckBox.setChecked(false);
        }
        
        // Called once here for the initial state, and again from the listener below on every
        // change.
        updateDependentCheckBox(waitForFlowsToFinishCheckBox, returnLocalVariablesToCallingFlowCheckBox);

        FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(),
                includeFlowNamePatternListEditText, includeFlowNamePatternListPickerButton);
        FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(),
                excludeFlowNamePatternListEditText, excludeFlowNamePatternListPickerButton);
        ScriptHelper.attach(actionActivity.getApplicationContext(), includeFlowNamePatternListEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), excludeFlowNamePatternListEditText);
        // Only the include field gets the flow validator; runInBackground also validates only the
        // include items.
        FlowUtils.attachFlowValidator(actionActivity.getActionManagerService(), includeFlowNamePatternListEditText);
        
        // Attached to both fields, but the default name is built only from the include text, so
        // edits to the exclude field recompute the same name.
        SimpleTextWatcher nameTextListener = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, includeFlowNamePatternListEditText.getText().toString()));
            }
        };
        
        waitForFlowsToFinishCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDependentCheckBox(waitForFlowsToFinishCheckBox, returnLocalVariablesToCallingFlowCheckBox);
            }
            
        });
        
        includeFlowNamePatternListEditText.addTextChangedListener(nameTextListener);
        excludeFlowNamePatternListEditText.addTextChangedListener(nameTextListener);

        // Sets the default name once for the initial text, because the watchers fire only on later
        // edits.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, includeFlowNamePatternListEditText.getText().toString()));
    }

    /**
     * The return-locals box is enabled only while the wait box is checked. Its checked state is
     * kept when disabled, and readEditorView reads it regardless; onFlowDone then ignores it
     * unless waiting is on.
     */
    private void updateDependentCheckBox(final CheckBox waitForFlowsToFinishCheckBox,
            final CheckBox returnLocalVariablesToCallingFlowCheckBox) {
        returnLocalVariablesToCallingFlowCheckBox.setEnabled(waitForFlowsToFinishCheckBox.isChecked());
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        // Reads the same view ids that createEditorView filled; the stored list text is not
        // resolved or validated here.
        includeFlowNamePatternList = ((EditText) viewGroup.findViewById(R.id.include_flow_name_pattern_list_edit_text)).getText().toString();
        excludeFlowNamePatternList = ((EditText) viewGroup.findViewById(R.id.exclude_flow_name_pattern_list_edit_text)).getText().toString();
        skipDisabledFlowsWithoutError = ((CheckBox) viewGroup.findViewById(R.id.skip_disabled_flows_without_error_check_box)).isChecked();
        waitForFlowsToFinish = ((CheckBox) viewGroup.findViewById(R.id.wait_for_flows_to_finish_check_box)).isChecked();
        returnLocalVariablesToCallingFlow = ((CheckBox) viewGroup.findViewById(R.id.return_local_variables_to_calling_flow_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Also requires the inherited fields to be equal, in addition to the five settings
        // compared below.
        if (!super.equals(o)) {
            return false;
        }

        ExecuteFlowsAction that = (ExecuteFlowsAction) o;

        if (returnLocalVariablesToCallingFlow != that.returnLocalVariablesToCallingFlow) {
            return false;
        }
        if (skipDisabledFlowsWithoutError != that.skipDisabledFlowsWithoutError) {
            return false;
        }
        if (waitForFlowsToFinish != that.waitForFlowsToFinish) {
            return false;
        }
        if (!excludeFlowNamePatternList.equals(that.excludeFlowNamePatternList)) {
            return false;
        }
        if (!includeFlowNamePatternList.equals(that.includeFlowNamePatternList)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five settings that equals compares, on top of the inherited hash, so
        // equal actions get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + includeFlowNamePatternList.hashCode();
        result = 31 * result + excludeFlowNamePatternList.hashCode();
        result = 31 * result + (skipDisabledFlowsWithoutError ? 1 : 0);
        result = 31 * result + (waitForFlowsToFinish ? 1 : 0);
        result = 31 * result + (returnLocalVariablesToCallingFlow ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Both pattern lists are searchable, so filtering by a flow name finds actions that refer
        // to it.
        return filter.matches(getName(), includeFlowNamePatternList, excludeFlowNamePatternList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> dependencies = super.getVariables();
        // Declares FLOW_COUNT as a variable this action sets, next to those from the superclass.
        dependencies.add(Variables.FLOW_COUNT);
        return dependencies;
    }
    
    @Override
    public Set<String> getVariableNames() {
        HashSet<String> hints = new HashSet<String>();
        // Offered as an input hint; it shows a variable expression that builds the flow list at
        // run time.
        hints.add("{getFlowNamesByGroup(\"Group name\"),listformat,comma}");
        return hints;
    }
    
    @Override
    public ActionType createInstance(ActionManagerService actionManager, String sourceFlowName, String targetFlowName) {
        String replacedIncludeFlowNamePatternList = FlowUtils.replaceItem(sourceFlowName, targetFlowName, includeFlowNamePatternList);
        String replacedExcludeFlowNamePatternList = FlowUtils.replaceItem(sourceFlowName, targetFlowName, excludeFlowNamePatternList);
        if (!includeFlowNamePatternList.equals(replacedIncludeFlowNamePatternList) 
                || !excludeFlowNamePatternList.equals(replacedExcludeFlowNamePatternList)) {
            ExecuteFlowsAction copy = new ExecuteFlowsAction();
            copy.includeFlowNamePatternList = replacedIncludeFlowNamePatternList;
            copy.excludeFlowNamePatternList = replacedExcludeFlowNamePatternList;
            copy.skipDisabledFlowsWithoutError = this.skipDisabledFlowsWithoutError;
            copy.waitForFlowsToFinish = this.waitForFlowsToFinish;
            copy.returnLocalVariablesToCallingFlow = this.returnLocalVariablesToCallingFlow;
            // With a default name, the copy derives its name from its own rewritten include list;
            // with a custom name, the name is copied unchanged.
            if (isUseDefaultName()) {
                copy.setUseDefaultName(true);
                copy.setName(copy.getDefaultName(actionManager));
            } else {
                copy.setUseDefaultName(false);
                copy.setName(getName());
            }
            return copy;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAvailable(ActionManagerService actionManager, String name) {
        // Reports whether a flow name is covered by the include list and not by the exclude list,
        // using the raw stored text.
        return FlowUtils.matchesFilters(name, includeFlowNamePatternList, excludeFlowNamePatternList);
    }

    @Override
    public LinkedHashSet<String> getOptions(ActionManagerService actionManager) {
        // Lists the flows that currently match the stored lists; the raw text is passed and is not
        // resolved as it is in runInBackground.
        return FlowUtils.findMatchingFlows(actionManager, includeFlowNamePatternList, excludeFlowNamePatternList);
    }
    
}
