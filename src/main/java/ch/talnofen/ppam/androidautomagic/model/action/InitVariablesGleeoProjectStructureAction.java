/*
 * Configures and runs a flow action that reads the domain, project or task names of an external
 * time tracker and stores them, sorted and without duplicates, as a list in a flow variable. The
 * fields hold the configuration: createEditorView fills an editor layout from them, readEditorView
 * copies the widgets back, and writeXml and readXml persist the same fields as flat child tags. At
 * run time execute checks the tracker's version, then a background task picks one of three lookups
 * by the selected structure type. When it finishes, the task writes the list into the flow's
 * variables and reports completion to the flow. One default-name builder serves both the saved
 * action and the live editor, fed either from the fields or from the current widget values.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Defines an action which allows retrieving various Gleeo project structure information.
 */
public class InitVariablesGleeoProjectStructureAction extends Action {

    /**
     * Used only when the background lookup or its completion fails, to record the error together
     * with the flow and action.
     */
    private static final Logger logger = Logger.getLogger(InitVariablesGleeoProjectStructureAction.class.getName());

    /**
     * Chooses which of the three variable and filter groups execute, the default name and the
     * editor use; the fields of the other groups are still kept, saved and compared, but ignored
     * at run time.
     */
    private StructureType structureType = StructureType.PROJECTS;

    /**
     * Name of the variable that receives the domain list; it may contain placeholders resolved
     * against the flow context in execute, and getVariables leaves such a name out.
     */
    private String domainsVariable = Variables.DOMAINS.getKey();

    private String projectsVariable = Variables.PROJECTS.getKey();

    /**
     * When true every project is listed and projectDomain is ignored; when false only the projects
     * of that domain are fetched.
     */
    private boolean allProjects = true;

    /**
     * Domain filter for projects, used only when allProjects is false; it is resolved against the
     * flow context just before the lookup.
     */
    private String projectDomain = "";

    private String tasksVariable = Variables.TASKS.getKey();

    /**
     * When false, tasks are restricted to taskProject within taskDomain; both values are resolved
     * separately against the flow context before the lookup.
     */
    private boolean allTasks = true;

    private String taskDomain = "";

    private String taskProject = "";

    /**
     * The editor maps spinner positions to these constants through ordinal() and
     * values()[position], and the XML form stores the constant name, so both the order and the
     * names are part of the saved and displayed contract.
     */
    private enum StructureType {
        DOMAINS,
        PROJECTS,
        TASKS
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Returns a warning disclaimer when the installed tracker fails the same minimum version
        // check used by execute and the picker buttons; returning null means no disclaimer is
        // attached.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(context, 3000)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                                  context.getString(R.string.gleeo_time_tracker_installation_too_old_action_3_required));
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultName(Context context) {
        // Passes the stored fields into the shared builder, which the editor also calls with live
        // widget values.
        return buildDefaultName(context, structureType, domainsVariable, projectsVariable, allProjects, projectDomain,
                tasksVariable, allTasks, taskDomain, taskProject);
    }

    /**
     * Chooses one of five string resources by structure type and, for projects and tasks, by the
     * matching all/specific flag; any type other than DOMAINS or PROJECTS falls into the tasks
     * branch. For example TASKS with allTasks false, tasksVariable "t", taskDomain "Work" and
     * taskProject "Site" formats the specific-tasks resource with "t" and "Work/Site".
     */
    private String buildDefaultName(Context context,
                                    StructureType structureType,
                                    String domainsVariable,
                                    String projectsVariable,
                                    boolean allProjects,
                                    String projectDomain,
                                    String tasksVariable,
                                    boolean allTasks,
                                    String taskDomain,
                                    String taskProject) {
        Resources resources = context.getResources();

        if (structureType == StructureType.DOMAINS) {
            return resources.getString(R.string.action_init_variables_gleeo_project_structure_domains_default_name, domainsVariable);
        } else if (structureType == StructureType.PROJECTS) {
            if (allProjects) {
                return resources.getString(R.string.action_init_variables_gleeo_project_structure_projects_all_default_name, projectsVariable);
            } else {
                return resources.getString(R.string.action_init_variables_gleeo_project_structure_projects_specific_default_name, projectsVariable, projectDomain);
            }
        } else {
            if (allTasks) {
                return resources.getString(R.string.action_init_variables_gleeo_project_structure_tasks_all_default_name, tasksVariable);
            } else {
                // Domain and project are joined with a slash into a single format argument, so the
                // resource takes two arguments here just like the specific-projects case.
                return resources.getString(R.string.action_init_variables_gleeo_project_structure_tasks_specific_default_name, tasksVariable, taskDomain + "/" + taskProject);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final Flow aFlow,
                        final FlowContext aContext,
                        final FlowConnection aConnection,
                        final FlowItem aSource,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // The version check runs before any work is started, so a missing or old tracker never
        // reaches the background lookup.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 3000)) {
            // Besides showing the notification, the flow is still told the action finished,
            // carrying an ActionError, so it receives a completion with an error rather than none.
            service.showErrorNotification(service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_time_tracker_installation_too_old_action_3_required),
                    aFlow, -2);

            aFlow.actionFinished(aContext, aConnection, (ActionElement) aSource, this,
                    new ActionError("Gleeo Time Tracker missing or too old"), executionContext);

            return;
        }

        // doInBackground performs the lookup and onFinished consumes it; the anonymous task keeps
        // the outcome in its own fields, variableName and items, which loadItems fills and
        // onFinished reads.
        new BackgroundTask2() {

            private String variableName;

            private ArrayList<String> items;

            @Override
            public Object doInBackground() {
                return loadItems();
            }

            // Resolves the target variable name first, then fetches the names, passes them through
            // a TreeSet to drop duplicates and sort them in natural String order, and copies them
            // into an ArrayList; for example [b, a, b] becomes [a, b]. It returns null because the
            // real result lives in the fields.
            public Void loadItems() {
                switch (structureType) {
                    case DOMAINS:
                        variableName = VariableResolver.formatWithFlowContext(aContext, domainsVariable);
                        items = new ArrayList<String>(new TreeSet<String>(FilterEditorHelper.getAllDomains(service)));
                        break;
                    case PROJECTS:
                        variableName = VariableResolver.formatWithFlowContext(aContext, projectsVariable);
                        if (allProjects) {
                            items = new ArrayList<String>(new TreeSet<String>(FilterEditorHelper.getAllProjects(service)));
                        } else {
                            // The domain filter is resolved against the flow context here at run
                            // time, so the configured value may hold placeholders.
                            items = new ArrayList<String>(new TreeSet<String>(FilterEditorHelper.getProjectsOfDomain(service, VariableResolver.formatWithFlowContext(aContext, projectDomain))));
                        }
                        break;
                    case TASKS:
                        variableName = VariableResolver.formatWithFlowContext(aContext, tasksVariable);
                        if (allTasks) {
                            items = new ArrayList<String>(new TreeSet<String>(FilterEditorHelper.getAllTasks(service)));
                        } else {
                            // Domain and project are resolved independently, so each may use its
                            // own placeholders.
                            items = new ArrayList<String>(new TreeSet<String>(FilterEditorHelper.getTasksOfProject(service, VariableResolver.formatWithFlowContext(aContext, taskDomain), VariableResolver.formatWithFlowContext(aContext, taskProject))));
                        }
                        break;
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first inside the try, so any exception it throws skips the variable
                    // assignment and is handled by the catch below.
                    getResult();

                    // Stores the list under the name resolved in the background step; in the
                    // failure path nothing is written.
                    aContext.getVariables().set(variableName, items);

                    aFlow.actionFinished(aContext, aConnection, (ActionElement) aSource, InitVariablesGleeoProjectStructureAction.this, null, executionContext);
                } catch (Throwable e) {
                    // The level check avoids formatting the log prefix when SEVERE is not logged.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(aFlow, InitVariablesGleeoProjectStructureAction.this) + " Could not get structure from Gleeo", e);
                    }

                    // The caught throwable is handed to actionFinished as the action's error
                    // instead of being rethrown.
                    aFlow.actionFinished(aContext, aConnection, (ActionElement) aSource, InitVariablesGleeoProjectStructureAction.this, e, executionContext);
                }

            }
            
        }.start();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer aSerializer, boolean aForExport) throws IOException {
        // Writes every field as a child tag regardless of structure type, so switching type later
        // keeps the other groups' settings; each tag name here must match one that readXml checks,
        // and the variable fields use the variableDomains, variableProjects and variableTasks
        // names.
        aSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        aSerializer.startTag("", "name").text(name).endTag("", "name");

        // The constant name is written so readXml can turn it back with valueOf.
        aSerializer.startTag("", "structureType").text(structureType.name()).endTag("", "structureType");

        aSerializer.startTag("", "variableDomains").text(domainsVariable).endTag("", "variableDomains");

        aSerializer.startTag("", "variableProjects").text(projectsVariable).endTag("", "variableProjects");
        aSerializer.startTag("", "allProjects").text(String.valueOf(allProjects)).endTag("", "allProjects");
        aSerializer.startTag("", "projectDomain").text(projectDomain).endTag("", "projectDomain");

        aSerializer.startTag("", "variableTasks").text(tasksVariable).endTag("", "variableTasks");
        aSerializer.startTag("", "allTasks").text(String.valueOf(allTasks)).endTag("", "allTasks");
        aSerializer.startTag("", "taskDomain").text(taskDomain).endTag("", "taskDomain");
        aSerializer.startTag("", "taskProject").text(taskProject).endTag("", "taskProject");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser aSerializer, ImportState aImportState) throws IOException, XmlPullParserException {
        // Reads events until the closing action tag or the document end. tagName remembers the
        // latest start tag and is cleared at every end tag, so whitespace text between tags is
        // ignored. An empty element produces no TEXT event, leaving that field at its current
        // value, and unknown tags are skipped.
        String tagName = null;
        while (true) {
            int eventType = aSerializer.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }

            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Stops at the end of the enclosing action element, leaving the rest of the
                    // document to the caller.
                    if ("action".equals(aSerializer.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.START_TAG:
                    tagName = aSerializer.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = aSerializer.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case
                            // and false for anything else.
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tagName)) {
                            name = value;
                        } else if ("structureType".equals(tagName)) {
                            // The text must be an exact constant name; valueOf throws
                            // IllegalArgumentException for any other value, and that exception
                            // leaves readXml.
                            structureType = StructureType.valueOf(value);
                        } else if ("variableDomains".equals(tagName)) {
                            domainsVariable = value;
                        } else if ("variableProjects".equals(tagName)) {
                            projectsVariable = value;
                        } else if ("allProjects".equals(tagName)) {
                            allProjects = Boolean.parseBoolean(value);
                        } else if ("projectDomain".equals(tagName)) {
                            projectDomain = value;
                        } else if ("variableTasks".equals(tagName)) {
                            tasksVariable = value;
                        } else if ("allTasks".equals(tagName)) {
                            allTasks = Boolean.parseBoolean(value);
                        } else if ("taskDomain".equals(tagName)) {
                            taskDomain = value;
                        } else if ("taskProject".equals(tagName)) {
                            taskProject = value;
                        }

                    }
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup aGroup, ActionConfig aConfig) {
        // Inflating into aGroup attaches the layout there, which is why every widget below is
        // looked up on aGroup.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_init_variables_gleeo_project_structure, aGroup);

        final Spinner structureTypeSpinner = (Spinner) aGroup.findViewById(R.id.gleeo_structure_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, structureTypeSpinner, "GleeoStructureType.", StructureType.class);

        final LinearLayout domainsLayout = (LinearLayout) aGroup.findViewById(R.id.domains_linear_layout);
        final EditText domainsEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_domains_edit_text);
        final LinearLayout projectsLayout = (LinearLayout) aGroup.findViewById(R.id.projects_linear_layout);
        final EditText projectsEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_projects_edit_text);
        final RadioButton allProjectsRadioButton = (RadioButton) aGroup.findViewById(R.id.all_projects_radio_button);
        final RadioButton domainSpecificProjectsRadioButton = (RadioButton) aGroup.findViewById(R.id.domain_specific_projects_radio_button);
        final LinearLayout domainSpecificProjectsLayout = (LinearLayout) aGroup.findViewById(R.id.domain_specific_projects_linear_layout);
        final EditText projectDomainNameEditText = (EditText) aGroup.findViewById(R.id.project_domain_name_edit_text);
        final Button projectDomainNameButton = (Button) aGroup.findViewById(R.id.project_domain_name_button);
        final LinearLayout tasksLayout = (LinearLayout) aGroup.findViewById(R.id.tasks_linear_layout);
        final EditText tasksEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_tasks_edit_text);
        final RadioButton allTasksRadioButton = (RadioButton) aGroup.findViewById(R.id.all_tasks_radio_button);
        final RadioButton projectSpecificTasksRadioButton = (RadioButton) aGroup.findViewById(R.id.project_specific_tasks_radio_button);
        final LinearLayout projectSpecificTasksLayout = (LinearLayout) aGroup.findViewById(R.id.project_specific_tasks_linear_layout);
        final EditText taskDomainNameEditText = (EditText) aGroup.findViewById(R.id.task_domain_name_edit_text);
        final Button taskDomainNameButton = (Button) aGroup.findViewById(R.id.task_domain_name_button);
        final EditText taskProjectNameEditText = (EditText) aGroup.findViewById(R.id.task_project_name_edit_text);
        final Button taskProjectNameButton = (Button) aGroup.findViewById(R.id.task_project_name_button);

        // An existing configuration of this type seeds every widget. Otherwise only the spinner
        // and the three variable fields get defaults, while the radio buttons and the filter
        // fields keep whatever the layout declares.
        if (aConfig instanceof InitVariablesGleeoProjectStructureAction) {
            InitVariablesGleeoProjectStructureAction action = (InitVariablesGleeoProjectStructureAction) aConfig;

            // The ordinal is used as the spinner position, matching the values()[position] lookups
            // used when the editor is read back.
            structureTypeSpinner.setSelection(action.structureType.ordinal());
            domainsEditTextView.setText(action.domainsVariable);
            projectsEditTextView.setText(action.projectsVariable);
            if (action.allProjects) {
                allProjectsRadioButton.setChecked(true);
            } else {
                domainSpecificProjectsRadioButton.setChecked(true);
            }
            projectDomainNameEditText.setText(action.projectDomain);
            tasksEditTextView.setText(action.tasksVariable);
            if (action.allTasks) {
                allTasksRadioButton.setChecked(true);
            } else {
                projectSpecificTasksRadioButton.setChecked(true);
            }
            taskDomainNameEditText.setText(action.taskDomain);
            taskProjectNameEditText.setText(action.taskProject);
        } else {
            structureTypeSpinner.setSelection(StructureType.PROJECTS.ordinal());
            domainsEditTextView.setText(Variables.DOMAINS.getKey());
            projectsEditTextView.setText(Variables.PROJECTS.getKey());
            tasksEditTextView.setText(Variables.TASKS.getKey());
        }

        // ScriptHelper is attached to all six free-text fields: the three variable names and the
        // three filter values.
        ScriptHelper.attach(activity, domainsEditTextView);
        ScriptHelper.attach(activity, projectsEditTextView);
        ScriptHelper.attach(activity, tasksEditTextView);
        ScriptHelper.attach(activity, projectDomainNameEditText);
        ScriptHelper.attach(activity, taskDomainNameEditText);
        ScriptHelper.attach(activity, taskProjectNameEditText);

        // Visibility is set once before any listener is registered, so the first layout already
        // matches the loaded configuration.
        updateVisibility(structureTypeSpinner, domainsLayout, projectsLayout, allProjectsRadioButton, domainSpecificProjectsLayout,
                tasksLayout, allTasksRadioButton, projectSpecificTasksLayout);

        // A spinner change both toggles the sections and recomputes the default name. Android also
        // delivers an initial selection callback after layout, which only repeats the same
        // computation.
        structureTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aI, long aL) {
                updateVisibility(structureTypeSpinner, domainsLayout, projectsLayout, allProjectsRadioButton, domainSpecificProjectsLayout,
                        tasksLayout, allTasksRadioButton, projectSpecificTasksLayout);

                // Variable names go through EditTextValidator.validateVariableName, while the
                // domain and project filters are passed as raw text.
                String defaultName = buildDefaultName(activity,
                        StructureType.values()[structureTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(domainsEditTextView, true),
                        EditTextValidator.validateVariableName(projectsEditTextView, true),
                        allProjectsRadioButton.isChecked(),
                        projectDomainNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(tasksEditTextView, true),
                        allTasksRadioButton.isChecked(),
                        taskDomainNameEditText.getText().toString(),
                        taskProjectNameEditText.getText().toString());
                activity.setDefaultName(defaultName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> aAdapterView) {

            }
        });

        // One watcher is shared by all six text fields; text edits cannot change which sections
        // show, so it only recomputes the default name.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String defaultName = buildDefaultName(activity,
                        StructureType.values()[structureTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(domainsEditTextView, true),
                        EditTextValidator.validateVariableName(projectsEditTextView, true),
                        allProjectsRadioButton.isChecked(),
                        projectDomainNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(tasksEditTextView, true),
                        allTasksRadioButton.isChecked(),
                        taskDomainNameEditText.getText().toString(),
                        taskProjectNameEditText.getText().toString());
                activity.setDefaultName(defaultName);
            }
        };

        // Shared by both 'all' radio buttons; it also reruns updateVisibility because those flags
        // decide whether the filter subsections are shown.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(structureTypeSpinner, domainsLayout, projectsLayout, allProjectsRadioButton, domainSpecificProjectsLayout,
                        tasksLayout, allTasksRadioButton, projectSpecificTasksLayout);

                String defaultName = buildDefaultName(activity,
                        StructureType.values()[structureTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(domainsEditTextView, true),
                        EditTextValidator.validateVariableName(projectsEditTextView, true),
                        allProjectsRadioButton.isChecked(),
                        projectDomainNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(tasksEditTextView, true),
                        allTasksRadioButton.isChecked(),
                        taskDomainNameEditText.getText().toString(),
                        taskProjectNameEditText.getText().toString());
                activity.setDefaultName(defaultName);
            }
        };

        // Only the 'all' buttons get a listener; their checked state is exactly what
        // updateVisibility, buildDefaultName and readEditorView read.
        allProjectsRadioButton.setOnCheckedChangeListener(checkedChangeListener);
        allTasksRadioButton.setOnCheckedChangeListener(checkedChangeListener);

        domainsEditTextView.addTextChangedListener(textWatcher);
        projectsEditTextView.addTextChangedListener(textWatcher);
        projectDomainNameEditText.addTextChangedListener(textWatcher);
        tasksEditTextView.addTextChangedListener(textWatcher);
        taskDomainNameEditText.addTextChangedListener(textWatcher);
        taskProjectNameEditText.addTextChangedListener(textWatcher);

        // Each picker button repeats the version check and silently does nothing when it fails.
        projectDomainNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    return;
                }

                FilterEditorHelper.showDomainPicker(activity, projectDomainNameEditText, true);
            }
        });

        taskDomainNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    return;
                }

                FilterEditorHelper.showDomainPicker(activity, taskDomainNameEditText, true);
            }
        });

        taskProjectNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    return;
                }

                // The project picker is limited by whatever text is in the task domain field at
                // click time, taken as is without placeholder resolution.
                FilterEditorHelper.showProjectPicker(activity, taskProjectNameEditText, taskDomainNameEditText.getText().toString());
            }
        });

        // Computes the name once after setup, so the editor shows it even before any listener
        // fires.
        String defaultName = buildDefaultName(activity,
                StructureType.values()[structureTypeSpinner.getSelectedItemPosition()],
                EditTextValidator.validateVariableName(domainsEditTextView, true),
                EditTextValidator.validateVariableName(projectsEditTextView, true),
                allProjectsRadioButton.isChecked(),
                projectDomainNameEditText.getText().toString(),
                EditTextValidator.validateVariableName(tasksEditTextView, true),
                allTasksRadioButton.isChecked(),
                taskDomainNameEditText.getText().toString(),
                taskProjectNameEditText.getText().toString());
        activity.setDefaultName(defaultName);
    }

    /**
     * Shows exactly one of the three sections for the selected type, and inside the projects or
     * tasks section shows the filter subsection only while the 'all' option is unchecked. The
     * subsection of a hidden section keeps its earlier visibility until its type is selected
     * again.
     */
    private void updateVisibility(Spinner structureTypeSpinner, LinearLayout domainsLayout, LinearLayout projectsLayout,
                                  RadioButton allProjectsRadioButton, LinearLayout domainSpecificProjectsLayout,
                                  LinearLayout tasksLayout, RadioButton allTasksRadioButton, LinearLayout projectSpecificTasksLayout) {
        StructureType structureType = StructureType.values()[structureTypeSpinner.getSelectedItemPosition()];

        switch (structureType) {
            case DOMAINS:
                domainsLayout.setVisibility(View.VISIBLE);
                projectsLayout.setVisibility(View.GONE);
                tasksLayout.setVisibility(View.GONE);
                break;
            case PROJECTS:
                domainsLayout.setVisibility(View.GONE);
                projectsLayout.setVisibility(View.VISIBLE);
                tasksLayout.setVisibility(View.GONE);

                if (allProjectsRadioButton.isChecked()) {
                    domainSpecificProjectsLayout.setVisibility(View.GONE);
                } else {
                    domainSpecificProjectsLayout.setVisibility(View.VISIBLE);
                }
                break;
            case TASKS:
                domainsLayout.setVisibility(View.GONE);
                projectsLayout.setVisibility(View.GONE);
                tasksLayout.setVisibility(View.VISIBLE);

                if (allTasksRadioButton.isChecked()) {
                    projectSpecificTasksLayout.setVisibility(View.GONE);
                } else {
                    projectSpecificTasksLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readEditorView(ViewGroup aGroup) {
        // Looks up the same widgets createEditorView prepared and copies their text into the
        // fields with no validation or placeholder resolution; resolution happens later in
        // execute.
        final Spinner structureTypeSpinner = (Spinner) aGroup.findViewById(R.id.gleeo_structure_type_spinner);
        final EditText domainsEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_domains_edit_text);
        final EditText projectsEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_projects_edit_text);
        final RadioButton allProjectsRadioButton = (RadioButton) aGroup.findViewById(R.id.all_projects_radio_button);
        final EditText projectDomainNameEditText = (EditText) aGroup.findViewById(R.id.project_domain_name_edit_text);
        final EditText tasksEditTextView = (EditText) aGroup.findViewById(R.id.variable_gleeo_tasks_edit_text);
        final RadioButton allTasksRadioButton = (RadioButton) aGroup.findViewById(R.id.all_tasks_radio_button);
        final EditText taskDomainNameEditText = (EditText) aGroup.findViewById(R.id.task_domain_name_edit_text);
        final EditText taskProjectNameEditText = (EditText) aGroup.findViewById(R.id.task_project_name_edit_text);

        structureType = StructureType.values()[structureTypeSpinner.getSelectedItemPosition()];
        domainsVariable = domainsEditTextView.getText().toString();
        projectsVariable = projectsEditTextView.getText().toString();
        // Only the 'all' button is read, so the sibling button's state is implied by this one
        // being unchecked.
        allProjects = allProjectsRadioButton.isChecked();
        projectDomain = projectDomainNameEditText.getText().toString();
        tasksVariable = tasksEditTextView.getText().toString();
        allTasks = allTasksRadioButton.isChecked();
        taskDomain = taskDomainNameEditText.getText().toString();
        taskProject = taskProjectNameEditText.getText().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Compares the superclass state and then every configuration field, including those of
        // inactive structure types, so two actions that differ only in an unused group are not
        // equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesGleeoProjectStructureAction that = (InitVariablesGleeoProjectStructureAction) o;

        if (allProjects != that.allProjects) return false;
        if (allTasks != that.allTasks) return false;
        if (structureType != that.structureType) return false;
        if (!domainsVariable.equals(that.domainsVariable)) return false;
        if (!projectsVariable.equals(that.projectsVariable)) return false;
        if (!projectDomain.equals(that.projectDomain)) return false;
        if (!tasksVariable.equals(that.tasksVariable)) return false;
        if (!taskDomain.equals(that.taskDomain)) return false;
        return taskProject.equals(that.taskProject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Chains the same fields equals compares with the usual multiply-by-31 step, mapping
        // booleans to 1 or 0, so equal actions always produce equal hashes.
        result = 31 * result + structureType.hashCode();
        result = 31 * result + domainsVariable.hashCode();
        result = 31 * result + projectsVariable.hashCode();
        result = 31 * result + (allProjects ? 1 : 0);
        result = 31 * result + projectDomain.hashCode();
        result = 31 * result + tasksVariable.hashCode();
        result = 31 * result + (allTasks ? 1 : 0);
        result = 31 * result + taskDomain.hashCode();
        result = 31 * result + taskProject.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesFilter(StringMatcher aStringMatcher) {
        // Matches against the name and all six text settings, including those the current
        // structure type ignores.
        return aStringMatcher.matches(getName(), domainsVariable, projectsVariable, projectDomain, tasksVariable, taskDomain, taskProject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SettingKey> getVariables() {
        // Adds the three output variable names as list-typed keys to the superclass's set,
        // whatever the selected type. A name containing a placeholder is skipped because its real
        // name is only known once execute resolves it.
        Set<SettingKey> keys = super.getVariables();
        if (!VariableResolver.containsPlaceholder(domainsVariable)) {
            keys.add(new SettingKey(domainsVariable, SettingKey.ValueType.LIST));
        }
        if (!VariableResolver.containsPlaceholder(projectsVariable)) {
            keys.add(new SettingKey(projectsVariable, SettingKey.ValueType.LIST));
        }
        if (!VariableResolver.containsPlaceholder(tasksVariable)) {
            keys.add(new SettingKey(tasksVariable, SettingKey.ValueType.LIST));
        }
        return keys;
    }

}
