/*
 * Defines an automation action that writes a chosen set of flows and widgets to an XML file, and
 * that also edits, saves and renames its own settings. At run time execute resolves variables in
 * the four name pattern lists, then exportToFile turns each list into compiled patterns and picks
 * every flow and widget whose name fully matches an include pattern and no exclude pattern. A
 * second background task resolves the path and passes both sets to FlowDataXml.exportFlows. On
 * every path the outcome goes back to the flow through actionFinished, and on success the written
 * path is stored in the EXPORT_PATH variable. The editor view, readEditorView, writeXml and
 * readXml move the same five string fields between the screen, the object and XML, while
 * createInstance and create rebuild the action when a referenced flow or widget is renamed.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ActionDefinition;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.FlowUtils;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WidgetPatternChecker;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * All five settings start as "" rather than null, and equals, hashCode, createInstance and create
 * call methods on them directly, so they must stay non-null.
 */
public class ExportFlowsAction extends Action implements ActionDefinition, ActionType {

    private static final Logger logger = Logger.getLogger(ExportFlowsAction.class.getName());

    /**
     * Raw include list for flow names, stored with any variables unexpanded; expansion happens
     * only when the action runs.
     */
    private String includeFlowNamePatternList = "";

    /**
     * Only flows that already match an include pattern are checked against this list, and any hit
     * drops the flow.
     */
    private String excludeFlowNamePatternList = "";

    private String includeWidgetNamePatternList = "";

    private String excludeWidgetNamePatternList = "";

    /**
     * Target file as typed; after variable expansion, a value not starting with the separator is
     * taken relative to external storage.
     */
    private String path = "";

    @Override
    public String getDefaultName(Context context) {
        // The default name is built from the include flow list, the include widget list and the
        // path; neither exclude list is part of it.
        return buildDefaultName(context, includeFlowNamePatternList, includeWidgetNamePatternList, path);
    }    
    
    /**
     * The editor passes the live text of its fields here, so the suggested name follows edits
     * before they are saved into the fields.
     */
    private String buildDefaultName(Context context, String flowNamePattern, String widgetNamePattern, String newPath) {
        return context.getResources().getString(R.string.action_export_flows_widgets_default_name, flowNamePattern, widgetNamePattern, newPath);
    }

    public void setIncludeFlowNamePatternList(String includeFlowNamePatternList) {
        this.includeFlowNamePatternList = includeFlowNamePatternList;
    }

    public void setIncludeWidgetNamePatternList(String includeWidgetNamePatternList) {
        this.includeWidgetNamePatternList = includeWidgetNamePatternList;
    }
    
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns before the export is done; completion is reported later through flow.actionFinished
     * from one of the task callbacks below.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The resolved strings are fields of this task object, so onFinished can read what
        // doInBackground produced without touching the action's own stored settings.
        new BackgroundTask2<Void>() {

            private String resolvedIncludeFlowNamePatternList;
            private String resolvedExcludeFlowNamePatternList;
            private String resolvedIncludeWidgetNamePatternList;
            private String resolvedExcludeWidgetNamePatternList;

            @Override
            public Void doInBackground() {
                // Each raw list is expanded against the flow context, so a placeholder such as the
                // one offered by getVariableNames is replaced by its current value before any
                // parsing.
                resolvedIncludeFlowNamePatternList = VariableResolver.formatWithFlowContext(flowContext, includeFlowNamePatternList);
                resolvedExcludeFlowNamePatternList = VariableResolver.formatWithFlowContext(flowContext, excludeFlowNamePatternList);
                resolvedIncludeWidgetNamePatternList = VariableResolver.formatWithFlowContext(flowContext, includeWidgetNamePatternList);
                resolvedExcludeWidgetNamePatternList = VariableResolver.formatWithFlowContext(flowContext, excludeWidgetNamePatternList);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before exporting so that any exception getResult raises lands in the
                    // catch below and ends the action with that error.
                    getResult();
                    // The cast of flowItem to ActionElement is inside the try, so a failed cast is
                    // also caught and reported below.
                    exportToFile(flow, flowContext, flowConnection, (ActionElement) flowItem, executionContext, actionManagerService,
                            resolvedIncludeFlowNamePatternList, resolvedExcludeFlowNamePatternList, 
                            resolvedIncludeWidgetNamePatternList, resolvedExcludeWidgetNamePatternList);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ExportFlowsAction.this) + " failed", e);
                    }
                    // Reports the error to the flow as this action's result, so a failure before
                    // export still finishes the action.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ExportFlowsAction.this, e, executionContext);
                }
            }
        }.start();
    }

    private void exportToFile(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                              final ActionElement flowItem, final ExecutionContext executionContext, final ActionManagerService actionManagerService,
                              String includeFlowNamePatternList, String excludeFlowNamePatternList,
                              String includeWidgetNamePatternList, String excludeWidgetNamePatternList) {
        
        // The list is split into single entries, and each entry is converted by globToRegex and
        // compiled once here rather than per flow.
        final ArrayList<String> includedFlowNames = ListParser.parseLine(includeFlowNamePatternList);
        final ArrayList<Pattern> includedFlowNamePatterns = new ArrayList<Pattern>();
        for (String includedFlowName : includedFlowNames) {
            // An entry whose converted form is not a valid regex makes Pattern.compile throw; that
            // propagates out of exportToFile into the catch in execute's onFinished.
            includedFlowNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(includedFlowName)));
        }
        
        final ArrayList<String> excludedFlowNames = ListParser.parseLine(excludeFlowNamePatternList);
        final ArrayList<Pattern> excludedFlowNamePatterns = new ArrayList<Pattern>();
        for (String excludedFlowName : excludedFlowNames) {
            excludedFlowNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(excludedFlowName)));
        }
        
        // A HashSet, so a flow whose name matches two include patterns is reached twice by the
        // inner loop but stored once; the set keeps no ordering.
        final HashSet<Flow> flows = new HashSet<Flow>();
        for (Flow currentFlow : actionManagerService.getFlows().values()) {
            // With an empty include list the inner loop never runs, so no flow is chosen, whatever
            // the exclude list holds.
            for (Pattern includedFlowNamePattern : includedFlowNamePatterns) {
                // matches() requires the whole name to match, not just a part of it.
                if (includedFlowNamePattern.matcher(currentFlow.getName())
                        .matches()) {

                    // Exclusion wins: a flow matching both an include and an exclude pattern is
                    // left out.
                    if (matchesAnyFlowPattern(currentFlow, excludedFlowNamePatterns)) {
                        if (logger.isLoggable(Level.FINE)) {
                            // Here this is the action itself, since exportToFile does not run
                            // inside the anonymous task.
                            logger.log(Level.FINE, LogFormatter.format(flow, this) +
                                            " Not adding flow '" + currentFlow.getName() + "' to export list, an exclude pattern matches");
                        }
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, this) +
                                            " Adding flow '" + currentFlow.getName() + "' to export list, includePattern '" + includedFlowNamePattern.toString() + "' matches");
                        }
                        flows.add(currentFlow);
                    }
                }
            }
        }

        // Widgets go through the same steps as flows: split, convert, compile, then
        // include-then-exclude matching by full name.
        final ArrayList<String> includedWidgetNames = ListParser.parseLine(includeWidgetNamePatternList);
        final ArrayList<Pattern> includedWidgetNamePatterns = new ArrayList<Pattern>();
        for (String includedWidgetName : includedWidgetNames) {
            includedWidgetNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(includedWidgetName)));
        }

        final ArrayList<String> excludedWidgetNames = ListParser.parseLine(excludeWidgetNamePatternList);
        final ArrayList<Pattern> excludedWidgetNamePatterns = new ArrayList<Pattern>();
        for (String excludedWidgetName : excludedWidgetNames) {
            excludedWidgetNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(excludedWidgetName)));
        }

        // Deduplicates widgets reached by more than one include pattern, as the flow set does.
        final HashSet<Widget> widgets = new HashSet<Widget>();
        for (Widget currentWidget : actionManagerService.getWidgets().values()) {
            for (Pattern includedWidgetNamePattern : includedWidgetNamePatterns) {
                if (includedWidgetNamePattern.matcher(currentWidget.getName())
                        .matches()) {

                    if (matchesAnyWidgetPattern(currentWidget, excludedWidgetNamePatterns)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, this) +
                                    " Not adding widget '" + currentWidget.getName() + "' to export list, an exclude pattern matches");
                        }
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, this) +
                                    " Adding widget '" + currentWidget.getName() + "' to export list, includePattern '" + includedWidgetNamePattern.toString() + "' matches");
                        }
                        widgets.add(currentWidget);
                    }
                }
            }
        }

        // Runs after both sets are built but before any file work, so if a check throws, the
        // action ends with that exception and no file is created or overwritten.
        try {
            FlowUtils.validateFlowPatternsMatch(actionManagerService, includedFlowNames, includedFlowNamePatterns);
            WidgetPatternChecker.checkPatternsMatch(actionManagerService, includedWidgetNames, includedWidgetNamePatterns);
        } catch (Exception e) {
            flow.actionFinished(flowContext, flowConnection, flowItem, this, e, executionContext);
            // Without this return the write task would still start after the failure was already
            // reported to the flow.
            return;
        }

        // The task's result is the file that was written; the flow and widget sets are captured as
        // final locals.
        new BackgroundTask2<VirtualFile>() {
            @Override
            public VirtualFile doInBackground() throws IOException {
                // The path is expanded here, at write time, and not in the first task together
                // with the pattern lists.
                String resolvedPath = VariableResolver.formatWithFlowContext(flowContext, path);

                // Needs both available external storage and the storage permission; if either is
                // missing the else branch throws.
                if (ActionManagerService.isExternalStorageAvailable() && PermissionUtils.hasStoragePermission(actionManagerService)) {

                    final VirtualFile file;
                    // For example, "backup/flows.xml" becomes that name under the external storage
                    // directory, while "/sdcard/x.xml" is used exactly as given.
                    if (!resolvedPath.startsWith(VirtualFile.separator)) {
                        file = new VirtualFile(Environment
                                .getExternalStorageDirectory(), resolvedPath);
                    } else {
                        file = new VirtualFile(resolvedPath);
                    }

                    final VirtualFile dir = file.getParent();
                    // Missing parent directories are created first; a file with no parent skips
                    // this step.
                    if (dir != null && !dir.exists()) {
                        FileUtils.mkdirs(dir);
                    }

                    // Opened before the try, so if opening fails there is no stream to close.
                    final OutputStream outputStream = file.openOutputStream(false);
                    try {

                        FlowDataXml.exportFlows(actionManagerService, outputStream, flows, widgets);
                        // Closing inside the try lets a failure on close reach the task as an
                        // IOException, while the finally block still releases the stream when
                        // exportFlows throws.
                        outputStream.close();

                    } finally {
                        FileUtils.closeQuietly(outputStream);
                    }

                    // This file is what getResult returns in onFinished.
                    return file;

                } else {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ExportFlowsAction.this) +  " Can not export flows/widgets. External memory is not available.");
                    }

                    // Thrown instead of returning a file, so the task ends without writing
                    // anything.
                    throw new ActionException("Can not export flows/widgets. External memory is not available.");
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult sits inside the try so that an exception from the write step, or
                    // the missing-storage ActionException, is handled by the catch below.
                    VirtualFile newFile = getResult();
                    // EXPORT_PATH is set only when a file came back, before the flow is told the
                    // action finished.
                    if (newFile != null) {
                        flowContext.getVariables().set(
                                Variables.EXPORT_PATH, newFile.getPath());
                    }

                    // Passes null in the error position, in contrast to the catch branch, which
                    // passes the exception.
                    flow.actionFinished(flowContext, flowConnection, flowItem,
                            ExportFlowsAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ExportFlowsAction.this) + " Could not export flows", e);
                    }
                    flow.actionFinished(flowContext, flowConnection, flowItem,
                            ExportFlowsAction.this, e, executionContext);
                }
            }

        }.start();
    }

    /**
     * Returns true on the first full-name match and stops; an empty pattern list gives false, so
     * an empty exclude list removes nothing.
     */
    private boolean matchesAnyFlowPattern(Flow flow, ArrayList<Pattern> flowPatterns) {
        boolean matchesPattern = false;

        for (Pattern excludeFlowNamePattern : flowPatterns) {
            if (excludeFlowNamePattern.matcher(flow.getName()).matches()) {
                matchesPattern = true;
                break;
            }
        }
        return matchesPattern;
    }

    /**
     * Same rule as matchesAnyFlowPattern, applied to a widget name.
     */
    private boolean matchesAnyWidgetPattern(Widget widget, ArrayList<Pattern> widgetPatterns) {
        boolean matchesPattern = false;

        for (Pattern widgetPattern : widgetPatterns) {
            if (widgetPattern.matcher(widget.getName()).matches()) {
                matchesPattern = true;
                break;
            }
        }
        return matchesPattern;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean persistTemporaryData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "includeFlowNamePatternList").text(includeFlowNamePatternList).endTag("", "includeFlowNamePatternList");
        serializer.startTag("", "excludeFlowNamePatternList").text(excludeFlowNamePatternList).endTag("", "excludeFlowNamePatternList");
        serializer.startTag("", "includeWidgetNamePatternList").text(includeWidgetNamePatternList).endTag("", "includeWidgetNamePatternList");
        serializer.startTag("", "excludeWidgetNamePatternList").text(excludeWidgetNamePatternList).endTag("", "excludeWidgetNamePatternList");
        serializer.startTag("", "path").text(path).endTag("", "path");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Name of the element whose text is being read, or null between elements.
        String currentTag = null;

        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();

                    // Whitespace between elements arrives after an END_TAG has reset currentTag to
                    // null, so it is not stored in any field.
                    if (currentTag != null) {
                        // An empty element yields no TEXT event, so its field keeps the value it
                        // had before, "" for a new instance.
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("includeFlowNamePatternList".equals(currentTag)) {
                            includeFlowNamePatternList = text;
                        } else if ("excludeFlowNamePatternList".equals(currentTag)) {
                            excludeFlowNamePatternList = text;
                        } else if ("includeWidgetNamePatternList".equals(currentTag)) {
                            includeWidgetNamePatternList = text;
                        } else if ("excludeWidgetNamePatternList".equals(currentTag)) {
                            excludeWidgetNamePatternList = text;
                        } else if ("path".equals(currentTag)) {
                            path = text;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Stops at the closing action element, consuming input up to and including
                    // that tag and no further.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Reset so that text after this end tag is not stored in the field just
                    // closed.
                    currentTag = null;
                    break;
                }
                // Ends the loop on truncated input that never closes the action element.
                case XmlPullParser.END_DOCUMENT: {
                    return;
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
        ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.action_export_flows_widgets, parent);

        final EditText includeFlowNamePatternListEditText = (EditText) parent.findViewById(R.id.include_flow_name_pattern_list_edit_text);
        final Button pickIncludeFlowNameButton = (Button) parent
                .findViewById(R.id.pick_include_flow_name_button);
        final EditText excludeFlowNamePatternListEditText = (EditText) parent.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
        final Button pickExcludeFlowNameButton = (Button) parent
                .findViewById(R.id.pick_exclude_flow_name_button);

        final EditText includeWidgetNamePatternListEditText = (EditText) parent.findViewById(R.id.include_widget_name_pattern_list_edit_text);
        final Button pickIncludeWidgetNameButton = (Button) parent
                .findViewById(R.id.pick_include_widget_name_button);
        final EditText excludeWidgetNamePatternListEditText = (EditText) parent.findViewById(R.id.exclude_widget_name_pattern_list_edit_text);
        final Button pickExcludeWidgetNameButton = (Button) parent
                .findViewById(R.id.pick_exclude_widget_name_button);

        final EditText filePathEditText = (EditText) parent
                .findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) parent
                .findViewById(R.id.file_picker_button);

        // An existing ExportFlowsAction config fills the fields; any other config, or none, gets
        // empty lists and a default file under external storage.
        if (config instanceof ExportFlowsAction) {
            ExportFlowsAction cfg = (ExportFlowsAction) config;

            includeFlowNamePatternListEditText.setText(cfg.includeFlowNamePatternList);
            excludeFlowNamePatternListEditText.setText(cfg.excludeFlowNamePatternList);
            includeWidgetNamePatternListEditText.setText(cfg.includeWidgetNamePatternList);
            excludeWidgetNamePatternListEditText.setText(cfg.excludeWidgetNamePatternList);
            filePathEditText.setText(cfg.path);
        } else {
            includeFlowNamePatternListEditText.setText("");
            excludeFlowNamePatternListEditText.setText("");
            includeWidgetNamePatternListEditText.setText("");
            excludeWidgetNamePatternListEditText.setText("");
            // The default path is absolute, so at run time it bypasses the relative-to-storage
            // branch.
            filePathEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/flows_widgets.xml");
        }

        // Each pattern field is paired with its own pick button; flow fields use the flow name
        // picker and widget fields use the widget name picker.
        FlowNamePickers.bindFlowNamesPicker(activity, activity.getActionManagerService(), includeFlowNamePatternListEditText, pickIncludeFlowNameButton);
        FlowNamePickers.bindFlowNamesPicker(activity, activity.getActionManagerService(), excludeFlowNamePatternListEditText, pickExcludeFlowNameButton);
        FlowNamePickers.bindWidgetNamePicker(activity, activity.getActionManagerService(), includeWidgetNamePatternListEditText, pickIncludeWidgetNameButton);
        FlowNamePickers.bindWidgetNamePicker(activity, activity.getActionManagerService(), excludeWidgetNamePatternListEditText, pickExcludeWidgetNameButton);

        ScriptHelper.attach(activity.getApplicationContext(), includeFlowNamePatternListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), excludeFlowNamePatternListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), includeWidgetNamePatternListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), excludeWidgetNamePatternListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's reply comes back through onActivityResult under the request code
                // passed below.
                Intent intent = new Intent(activity, FilePickerActivity.class);

                String initialFileName = filePathEditText.getText().toString();
                // The current text is passed as the starting selection only when it is not blank
                // after trimming.
                if (!"".equals(initialFileName.trim())) {
                    intent.putExtra("selectedFile", initialFileName);
                }
                // 9 is the request code handled in onActivityResult
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Name checks are attached to the two include fields.
        FlowUtils.attachFlowValidator(activity.getActionManagerService(),
                includeFlowNamePatternListEditText);

        WidgetPatternChecker.addPatternValidation(activity.getActionManagerService(), includeWidgetNamePatternListEditText);

        // One watcher is shared by all five fields, and each change recomputes the suggested name
        // from the current field text.
        final SimpleTextWatcher namePatternListTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, includeFlowNamePatternListEditText.getText().toString(),
                        includeWidgetNamePatternListEditText.getText().toString(),
                        filePathEditText.getText().toString()));
            }
        };

        // A separate watcher checks the path text on every change.
        filePathEditText
                .addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        DialogUtils.validateFilePath(filePathEditText);
                    }
                });

        includeFlowNamePatternListEditText.addTextChangedListener(namePatternListTextWatcher);
        excludeFlowNamePatternListEditText.addTextChangedListener(namePatternListTextWatcher);
        includeWidgetNamePatternListEditText.addTextChangedListener(namePatternListTextWatcher);
        excludeWidgetNamePatternListEditText.addTextChangedListener(namePatternListTextWatcher);
        filePathEditText.addTextChangedListener(namePatternListTextWatcher);

        // Sets the suggested name once now, so it is right before the user edits anything.
        activity.setDefaultName(buildDefaultName(activity, includeFlowNamePatternListEditText.getText().toString(),
                includeWidgetNamePatternListEditText.getText().toString(),
                filePathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup view, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    if (data != null) {
                        String fileName = data.getStringExtra("selectedFile");
                        if (fileName != null) {
                            final EditText filePathEditText = (EditText) view
                                    .findViewById(R.id.file_path_edit_text);
                            filePathEditText.setText(fileName);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        final EditText includeFlowNamePatternListEditText = (EditText) parent.findViewById(R.id.include_flow_name_pattern_list_edit_text);
        final EditText excludeFlowNamePatternListEditText = (EditText) parent.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
        final EditText includeWidgetNamePatternListEditText = (EditText) parent.findViewById(R.id.include_widget_name_pattern_list_edit_text);
        final EditText excludeWidgetNamePatternListEditText = (EditText) parent.findViewById(R.id.exclude_widget_name_pattern_list_edit_text);
        final EditText filePathEditText = (EditText) parent
                .findViewById(R.id.file_path_edit_text);

        includeFlowNamePatternList = includeFlowNamePatternListEditText.getText().toString();
        excludeFlowNamePatternList = excludeFlowNamePatternListEditText.getText().toString();
        includeWidgetNamePatternList = includeWidgetNamePatternListEditText.getText().toString();
        excludeWidgetNamePatternList = excludeWidgetNamePatternListEditText.getText().toString();
        path = filePathEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ExportFlowsAction that = (ExportFlowsAction) o;

        if (!excludeFlowNamePatternList.equals(that.excludeFlowNamePatternList)) {
            return false;
        }
        if (!excludeWidgetNamePatternList.equals(that.excludeWidgetNamePatternList)) {
            return false;
        }
        if (!includeFlowNamePatternList.equals(that.includeFlowNamePatternList)) {
            return false;
        }
        if (!includeWidgetNamePatternList.equals(that.includeWidgetNamePatternList)) {
            return false;
        }
        if (!path.equals(that.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + includeFlowNamePatternList.hashCode();
        result = 31 * result + excludeFlowNamePatternList.hashCode();
        result = 31 * result + includeWidgetNamePatternList.hashCode();
        result = 31 * result + excludeWidgetNamePatternList.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), includeFlowNamePatternList, excludeFlowNamePatternList,
                includeWidgetNamePatternList, excludeWidgetNamePatternList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requiredCapabilities = super.getVariables();
        requiredCapabilities.add(Variables.EXPORT_PATH);
        return requiredCapabilities;
    }

    @Override
    public Set<String> getVariableNames() {
        final Set<String> variables = new HashSet<String>();
        variables.add("{getFlowNamesByGroup(\"Group name\"),listformat,comma}");
        return variables;
    }

    // ------------------------------------------------------------------------------------------
    // ActionType implementation
    // ------------------------------------------------------------------------------------------

    @Override
    public ActionType createInstance(ActionManagerService actionManagerService, String oldFlowName, String newFlowName) {

        // Applies the flow rename to both flow lists; the widget lists and the path are copied
        // unchanged.
        String newIncludeFlowNamePatternList = FlowUtils.replaceItem(oldFlowName, newFlowName, this.includeFlowNamePatternList);
        String newExcludeFlowNamePatternList = FlowUtils.replaceItem(oldFlowName, newFlowName, this.excludeFlowNamePatternList);

        // null means the rename leaves this action as it is, since neither flow list changed.
        if ((this.includeFlowNamePatternList.equals(newIncludeFlowNamePatternList)) &&
                (this.excludeFlowNamePatternList.equals(newExcludeFlowNamePatternList))) {
            return null;
        }

        ExportFlowsAction newAction = new ExportFlowsAction();

        newAction.includeFlowNamePatternList = newIncludeFlowNamePatternList;
        newAction.excludeFlowNamePatternList = newExcludeFlowNamePatternList;
        newAction.includeWidgetNamePatternList = this.includeWidgetNamePatternList;
        newAction.excludeWidgetNamePatternList = this.excludeWidgetNamePatternList;

        newAction.path = this.path;

        // With a default name, the name is recomputed from the new lists; otherwise the custom
        // name is kept.
        if (isUseDefaultName()) {
            newAction.setUseDefaultName(true);
            newAction.setName(newAction.getDefaultName(actionManagerService));
        } else {
            newAction.setUseDefaultName(false);
            newAction.setName(this.getName());
        }

        return newAction;
    }

    @Override
    public LinkedHashSet<String> getOptions(ActionManagerService actionManagerService) {
        // Delegates to FlowUtils with the raw, unexpanded flow lists.
        return FlowUtils.findMatchingFlows(actionManagerService, includeFlowNamePatternList, excludeFlowNamePatternList);
    }


    @Override
    public boolean isAvailable(ActionManagerService actionManagerService, String flowName) {
        // Tests a single flow name against the raw include and exclude flow lists.
        return FlowUtils.matchesFilters(flowName, includeFlowNamePatternList,
                excludeFlowNamePatternList);
    }

    // ------------------------------------------------------------------------------------------
    // ActionDefinition implementation
    // ------------------------------------------------------------------------------------------

    @Override
    public ActionDefinition create(ActionManagerService actionManagerService, String oldWidgetName, String newWidgetName) {

        // Widget counterpart of createInstance: only the widget lists take the rename, and null is
        // returned when neither changes.
        String newIncludeWidgetNamePatternList = FlowUtils.replaceItem(oldWidgetName, newWidgetName, this.includeWidgetNamePatternList);
        String newExcludeWidgetNamePatternList = FlowUtils.replaceItem(oldWidgetName, newWidgetName, this.excludeWidgetNamePatternList);

        if ((this.includeWidgetNamePatternList.equals(newIncludeWidgetNamePatternList)) &&
                (this.excludeWidgetNamePatternList.equals(newExcludeWidgetNamePatternList))) {
            return null;
        }

        ExportFlowsAction newAction = new ExportFlowsAction();
        newAction.includeWidgetNamePatternList = newIncludeWidgetNamePatternList;
        newAction.excludeWidgetNamePatternList = newExcludeWidgetNamePatternList;
        newAction.includeFlowNamePatternList = this.includeFlowNamePatternList;
        newAction.excludeFlowNamePatternList = this.excludeFlowNamePatternList;
        newAction.path = this.path;

        // Keeps naming consistent with createInstance: recomputed when using the default name,
        // kept otherwise.
        if (isUseDefaultName()) {
            newAction.setUseDefaultName(true);
            newAction.setName(newAction.getDefaultName(actionManagerService));
        } else {
            newAction.setUseDefaultName(false);
            newAction.setName(this.getName());
        }

        return newAction;
    }

    @Override
    public boolean isSupported(ActionManagerService actionManagerService, String widgetName) {
        // Tests a single widget name against the raw widget lists.
        return FlowUtils.matchesFilters(widgetName, includeWidgetNamePatternList, excludeWidgetNamePatternList);
    }
}
