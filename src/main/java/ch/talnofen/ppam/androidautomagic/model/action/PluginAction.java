/*
 * Runs an action that another installed app provides through the plugin intent protocol, which
 * uses EDIT_SETTING intents to configure and FIRE_SETTING intents to run. The editor lists the
 * plugin edit activities in a spinner and launches the chosen one with request code 9. The pending
 * configuration lives in a PluginTag stored as the configure button's tag, and readEditorView
 * copies that tag and the checkboxes and text fields into the action's fields. writeXml and
 * readXml persist the same fields, and the plugin bundle is stored both as a marshalled parcel and
 * as separately serialized data. execute hands a configured action to PluginTask, which builds and
 * sends the intents and reports completion back to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptListener;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A plugin action is implemented by another application.
 */
public class PluginAction extends Action {

    /**
     * Shared logger; the PluginTask helper classes in this package log through it as well.
     */
    static final Logger LOGGER = Logger.getLogger(PluginAction.class.getName());

    /**
     * Counter put into every completion intent action name by PluginTask.prepareIntents. It starts
     * at 1000, goes up by one per execution, and is static, so all plugin actions in the process
     * share it.
     */
    static int pluginIndex = 1000;

    /**
     * Label of the chosen plugin as the spinner shows it; createEditorView looks for the spinner
     * entry with exactly this label.
     */
    private String pluginLabel = "";
    /**
     * Package of the plugin edit activity; execution uses it to look up the plugin's fire receiver
     * and fire service.
     */
    String pluginPackage = "";
    private String pluginClass = "";
    /**
     * Text the plugin returned to describe its configuration; it goes into the default name and is
     * sent with every fire intent.
     */
    String pluginBlurb = "";
    /**
     * Configuration bundle returned by the plugin; null until the plugin is configured, or when
     * neither stored form could be read back.
     */
    Bundle pluginBundle;
    /**
     * Set only by an OK result from the plugin edit activity; execute refuses to run while this is
     * false.
     */
    private boolean configured;
    /**
     * When set, the script in extras is run at execution time and adds extras to the fire intent.
     */
    boolean passExtras;
    String extras = "";
    /**
     * One description string per variable the plugin reported, with the variable name on the first
     * line; null when the plugin reported none.
     */
    private ArrayList<String> relevantVariables;
    /**
     * When set, the flow waits for the plugin's completion signal, bounded by timeout.
     */
    boolean synchronous;
    /**
     * Duration text that is resolved against variables and parsed at execution time; the default
     * is 5000 ms in DurationFormatter's format.
     */
    String timeout = DurationFormatter.format(5000L);
    /**
     * Timeout in milliseconds that the plugin requested while it was being configured; -1 means it
     * requested none.
     */
    private int requestedTimeout = -1;

    /**
     * Plugin edit activities in the same order as the spinner entries; onActivityResult indexes
     * this list with the selected spinner position.
     */
    private ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();

    /**
     * Creates a new plugin action.
     */
    public PluginAction() {
        super();
    }

    /**
     * Returns an informational disclaimer when no installed app offers a plugin edit activity, and
     * null otherwise.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        List<ResolveInfo> resolveInfoList = TaskerUtils.getEditSettingActivities(context);
        if (resolveInfoList.isEmpty()) {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.no_plugins_found));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, pluginLabel, pluginBlurb);
    }

    /**
     * Takes the label and blurb as parameters so the editor can build the name from unsaved tag
     * values instead of the fields.
     */
    private String buildDefaultName(Context context, String pluginLabel, String pluginBlurb) {
        return context.getResources().getString(R.string.action_local_plugin_default_name, pluginLabel, pluginBlurb);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem element, ExecutionContext executionContext) {
        // An unconfigured action ends the flow step at once with an error and sends nothing.
        if (!configured) {
            flow.actionFinished(
                    flowContext, 
                    connection, 
                    (ActionElement) element, 
                    this, 
                    new ActionException(executionContext.getActionManager().getString(R.string.plugin_must_be_configured_first)), 
                    executionContext);
            return;
        }
        
        // The flow step does not end here; PluginTask or one of its callbacks later calls
        // actionFinished.
        new PluginTask(this, flowContext, flow, executionContext, connection, element).start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer,
            boolean forSharing) throws IOException {
        // Each field is written as a text element whose tag name readXml matches.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "pluginLabel").text(pluginLabel).endTag("", "pluginLabel");
        serializer.startTag("", "pluginBlurb").text(pluginBlurb).endTag("", "pluginBlurb");
        serializer.startTag("", "pluginPackage").text(pluginPackage).endTag("", "pluginPackage");
        serializer.startTag("", "pluginClass").text(pluginClass).endTag("", "pluginClass");

        // The bundle is written in two forms; readXml uses pluginBundleData only when the parcel
        // form gives no bundle.
        if (pluginBundle != null) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeValue(pluginBundle);
                String encodedParcel = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
                serializer.startTag("", "pluginBundle").text(encodedParcel)
                    .endTag("", "pluginBundle");
            } catch (Exception ex) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Can not persist pluginBundle");
                }
            } finally {
                // Recycling in finally returns the parcel to the pool even when marshalling
                // failed.
                parcel.recycle();
            }
            try {
                String encodedDataBundle = Base64.encodeToString(TaskerUtils.serializeBundle(pluginBundle), Base64.DEFAULT);
                serializer.startTag("", "pluginBundleData").text(encodedDataBundle)
                        .endTag("", "pluginBundleData");
            } catch (Exception ex) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Can not persist pluginBundleData");
                }
            }
        }

        serializer.startTag("", "configured").text(String.valueOf(configured)).endTag("", "configured");
        serializer.startTag("", "passExtras").text(String.valueOf(passExtras)).endTag("", "passExtras");
        serializer.startTag("", "extras").text(extras).endTag("", "extras");
        // Written only when the plugin reported variables, so a null list is still null after
        // reading it back.
        if (relevantVariables != null) {
            serializer.startTag("", "relevantVariables").text(ListParser.joinFieldsRaw(relevantVariables))
                    .endTag("", "relevantVariables");
        }
        serializer.startTag("", "synchronous").text(String.valueOf(synchronous)).endTag("", "synchronous");
        serializer.startTag("", "timeout").text(timeout).endTag("", "timeout");
        serializer.startTag("", "pluginRequestedTimeout").text(String.valueOf(requestedTimeout)).endTag("", "pluginRequestedTimeout");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the enclosing element so that each TEXT event is stored in the field that
        // element names.
        String currentTagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the end tag of the enclosing action element; reaching the end of
                    // the document also returns.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name on every end tag makes whitespace text between elements
                    // ignored.
                    currentTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    // An element with no text produces no TEXT event, so its field keeps its
                    // current value.
                    String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("pluginLabel".equals(currentTagName)) {
                            pluginLabel = text;
                        } else if ("pluginBlurb".equals(currentTagName)) {
                            pluginBlurb = text;
                        } else if ("pluginPackage".equals(currentTagName)) {
                            pluginPackage = text;
                        } else if ("pluginClass".equals(currentTagName)) {
                            pluginClass = text;
                        } else if ("pluginBundle".equals(currentTagName)) {
                            byte[] encodedParcel = Base64.decode(text, Base64.DEFAULT);

                            Parcel parcel = Parcel.obtain();
                            try {
                                parcel.unmarshall(encodedParcel, 0, encodedParcel.length);
                                // Rewinds to the start after unmarshall so that readValue reads
                                // the data that was just loaded.
                                parcel.setDataPosition(0);
                                pluginBundle = (Bundle) parcel.readValue(PluginAction.class.getClassLoader());
                                if (pluginBundle != null) {
                                    // copying the extras unparcels the bundle, so unreadable content fails here
                                    Intent editIntent = new Intent();
                                    editIntent.putExtras(pluginBundle);
                                }
                            } catch (Exception ex) {
                                if (LOGGER.isLoggable(Level.SEVERE)) {
                                    LOGGER.log(Level.SEVERE, "Could not read pluginBundle", ex);
                                }
                                // On failure the bundle is cleared and the import depth goes up; a
                                // later successful pluginBundleData read brings it back down.
                                pluginBundle = null;
                                importState.incrementDepth();
                            } finally {
                                parcel.recycle();
                            }
                        } else if ("pluginBundleData".equals(currentTagName)) {
                            // This fallback relies on pluginBundle being read first, and writeXml
                            // writes that element before pluginBundleData.
                            if (pluginBundle == null) {
                                byte[] encodedDataBundle = Base64.decode(text, Base64.DEFAULT);
                                try {
                                    pluginBundle = TaskerUtils.deserializeBundle(encodedDataBundle);
                                    importState.decrementDepth();
                                } catch (Exception ex) {
                                    if (LOGGER.isLoggable(Level.SEVERE)) {
                                        LOGGER.log(Level.SEVERE, "Could not read pluginBundleData", ex);
                                    }
                                }
                            }
                        } else if ("configured".equals(currentTagName)) {
                            configured = Boolean.parseBoolean(text);
                        } else if ("passExtras".equals(currentTagName)) {
                            passExtras = Boolean.parseBoolean(text);
                        } else if ("extras".equals(currentTagName)) {
                            extras = text;
                        } else if ("relevantVariables".equals(currentTagName)) {
                            try {
                                // If parsing fails, relevantVariables keeps its previous value.
                                relevantVariables = ListParser.parseLine(text);
                            } catch (Exception ex) {
                                if (LOGGER.isLoggable(Level.SEVERE)) {
                                    LOGGER.log(Level.SEVERE, "Could not read relevant variables", ex);
                                }
                            }
                        } else if ("synchronous".equals(currentTagName)) {
                            synchronous = Boolean.parseBoolean(text);
                        } else if ("timeout".equals(currentTagName)) {
                            timeout = text;
                        } else if ("pluginRequestedTimeout".equals(currentTagName)) {
                            // Text that cannot be parsed yields 1000, not the field's initial -1.
                            requestedTimeout = EditTextValidator.parseIntOrDefault(text, 1000);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into parent, and all later view lookups search parent.
        inflater.inflate(R.layout.action_plugin, parent);
        
        final Spinner pluginSpinner = (Spinner) parent.findViewById(R.id.plugin_spinner);
        final Button configureButton = (Button) parent.findViewById(R.id.configure_button);
        final CheckBox passExtrasCheckBox = (CheckBox) parent.findViewById(R.id.pass_extras_check_box);
        final LinearLayout intentExtrasLinearLayout = (LinearLayout) parent.findViewById(R.id.intent_extras_linear_layout);
        final TextView intentExtrasTextView = (TextView) parent.findViewById(R.id.intent_extras_text_view);
        final EditText extrasEditText = (EditText) parent.findViewById(R.id.intent_extras_edit_text);
        final TextView errorTextView = (TextView) parent.findViewById(R.id.error_text);
        final CheckBox synchronousCheckBox = (CheckBox) parent.findViewById(R.id.synchronous_check_box);
        final EditText timeoutEditText = (EditText) parent.findViewById(R.id.timeout_edit_text);
        final TextView helpTextView = (TextView) parent.findViewById(R.id.plugin_provided_variables_text_view);
        final PackageManager packageManager = activity.getPackageManager();

        // The plugin list is resolved once per editor, and the spinner, titles and resolveInfos
        // all share its order.
        final List<ResolveInfo> resolveInfoList = TaskerUtils.getEditSettingActivities(activity);
        resolveInfos = new ArrayList<>(resolveInfoList);

        ArrayList<String> titles = new ArrayList<>();
        for (ResolveInfo resolveInfo: resolveInfoList) {
            titles.add(String.valueOf(resolveInfo.loadLabel(packageManager)));
        }

        TaskerUtils.ResolveInfoAdapter adapter = new TaskerUtils.ResolveInfoAdapter(activity, android.R.layout.simple_spinner_item, resolveInfoList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pluginSpinner.setAdapter(adapter);

        // When an existing plugin action is being edited, its settings fill the tag and the
        // widgets.
        if (config instanceof PluginAction) {
            PluginAction pluginAction = (PluginAction) config;

            // The tag holds the whole pending plugin configuration; the listeners replace it and
            // readEditorView copies it back into the fields.
            configureButton.setTag(
                    new TaskerUtils.PluginTag(
                            pluginAction.pluginLabel,
                            pluginAction.pluginBlurb,
                            pluginAction.pluginPackage,
                            pluginAction.pluginClass,
                            pluginAction.pluginBundle,
                            pluginAction.requestedTimeout,
                            pluginAction.relevantVariables,
                            pluginAction.configured)
            );

            // Example: a saved label found at index 2 selects entry 2. A label that is no longer
            // installed gives -1 and selects entry 0, whose different label then makes the
            // selection listener reset the tag to unconfigured.
            int pluginIndex = titles.indexOf(pluginAction.pluginLabel);
            pluginSpinner.setSelection(pluginIndex == -1 ? 0 : pluginIndex);
            passExtrasCheckBox.setChecked(pluginAction.passExtras);
            extrasEditText.setText(pluginAction.extras);
            synchronousCheckBox.setChecked(pluginAction.synchronous);
            timeoutEditText.setText(pluginAction.timeout);
            TaskerUtils.showHelpText(configureButton, helpTextView);
        } else {
            // For a new action the tag name is empty, so the first selection event sees a
            // different label and fills the tag from the selected plugin.
            configureButton.setTag(
                    new TaskerUtils.PluginTag(
                            "",
                            "",
                            "",
                            "",
                            null, -1,
                            null,
                            false)
            );

            pluginSpinner.setSelection(0);
            timeoutEditText.setText(DurationFormatter.format(5000L));
            TaskerUtils.showHelpText(configureButton, helpTextView);
        }

        // With no plugins installed, the spinner and configure button are disabled, because no
        // position could index the list.
        if (titles.isEmpty()) {
            pluginSpinner.setEnabled(false);
            configureButton.setEnabled(false);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ScriptHelper.applyEditorPreferences(extrasEditText, sharedPreferences);

        // Final alias so the anonymous listeners below can reach the list.
        final List<ResolveInfo> infoList = resolveInfoList;
        // Request code 11 is passed here, and onActivityResult puts the "text" result extra for
        // request 11 into the extras field.
        ScriptHelper.setupScriptEditor(activity, intentExtrasTextView, passExtrasCheckBox, extrasEditText, 11, true, false, false, true);
        final LinearLayout finalIntentExtrasLinearLayout = intentExtrasLinearLayout;
        // Applies the restored checkbox states before any listener is attached.
        updateExtrasState(passExtrasCheckBox, finalIntentExtrasLinearLayout, synchronousCheckBox, timeoutEditText);
        
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pluginSpinner.getSelectedItemPosition();
                // Nothing happens when the spinner has no selection.
                if (position != AdapterView.INVALID_POSITION) {
                    ResolveInfo activityInfo = infoList.get(position);
                    // Explicit EDIT_SETTING intent aimed at the selected plugin's activity.
                    Intent editIntent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
                    ActivityInfo info = Preconditions.requireNonNull(activityInfo.activityInfo);
                    editIntent.setClassName(info.packageName, info.name);

                    TaskerUtils.PluginTag configurePluginTag = (TaskerUtils.PluginTag) configureButton.getTag();

                    // Sends the current blurb and bundle so the plugin can show the existing
                    // configuration; the bundle is left out while none exists.
                    editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", configurePluginTag.title);
                    editIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xfe);
                    TaskerUtils.putRelevantVariables(editIntent);
                    if (configurePluginTag.extras != null) {
                        editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", configurePluginTag.extras);
                    }
                    editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Automagic");

                    // Request code 9 is the one onActivityResult handles for configuration
                    // results.
                    ActivityLauncher.startActivityForResultSafely(activity, editIntent, 9);
                }
            }
        });
        final TextView finalHelpTextView = helpTextView;
        pluginSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        TaskerUtils.PluginTag pluginTag = (TaskerUtils.PluginTag) configureButton.getTag();

                        final int position = pluginSpinner.getSelectedItemPosition();
                        final ResolveInfo item = infoList.get(position);
                        String name = String.valueOf(item.loadLabel(packageManager));
                        // Only a change of plugin label resets the tag: the extras script is
                        // cleared and the new plugin gets an unconfigured tag, while reselecting
                        // the same label keeps the configuration.
                        if (!name.equals(pluginTag == null ? "" : pluginTag.name)) {
                            TaskerUtils.showBundleAsCode(extrasEditText, null);

                            ActivityInfo info = Preconditions.requireNonNull(item.activityInfo);
                            configureButton.setTag(
                                    new TaskerUtils.PluginTag(
                                            name, "",
                                            info.packageName,
                                            Preconditions.requireNonNull(info.name),
                                            null, -1, null, false));
                            TaskerUtils.showHelpText(configureButton, finalHelpTextView);
                            // The default name now uses the new label and an empty blurb.
                            activity.setDefaultName(buildDefaultName(activity, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }
        );

        passExtrasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the box fills the editor with code generated from the current bundle;
                // unchecking only hides the section.
                if (b) {
                    TaskerUtils.PluginTag pluginTag = (TaskerUtils.PluginTag) configureButton.getTag();
                    TaskerUtils.showBundleAsCode(extrasEditText, pluginTag.extras);
                }
                updateExtrasState(passExtrasCheckBox, finalIntentExtrasLinearLayout, synchronousCheckBox, timeoutEditText);
            }
        });

        final TextView finalErrorTextView = errorTextView;
        // The syntax check parses the extras script with intent extra functions bound to a
        // throwaway Intent.
        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(),
                new IntentExtraFunctions(new BuiltinFunctions(), new Intent()),
                extrasEditText, true,
                new ScriptListener() {
                    @Override
                    public void onParsed(ParseResult<Node2> parseResult) {
                        ArrayList<TreeBuilder.Diagnostic> diagnostics = parseResult.getDiagnostics();
                        // Diagnostics are shown only for a non-blank script; a blank field always
                        // hides the error text.
                        if (!diagnostics.isEmpty() && !"".equals(extrasEditText.getText().toString().trim())) {
                            finalErrorTextView.setText(diagnostics.toString());
                            finalErrorTextView.setVisibility(View.VISIBLE);
                        } else {
                            finalErrorTextView.setText("");
                            finalErrorTextView.setVisibility(View.GONE);
                        }
                    }
                });

        ScriptHelper.attach(activity, timeoutEditText);

        synchronousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateExtrasState(passExtrasCheckBox, finalIntentExtrasLinearLayout, synchronousCheckBox, timeoutEditText);
            }
        });

        // Sets the initial default name from the tag set above.
        activity.setDefaultName(buildDefaultName(activity, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title));
    }

    /**
     * Shows the extras section only while pass extras is checked and enables the timeout only
     * while synchronous is checked; called at setup and by both checkbox listeners.
     */
    private void updateExtrasState(CheckBox passExtrasCheckBox, LinearLayout intentExtrasLinearLayout,
                                   CheckBox synchronousCheckBox, EditText timeoutEditText) {
        intentExtrasLinearLayout.setVisibility(passExtrasCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        timeoutEditText.setEnabled(synchronousCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // Request 9 is the EDIT_SETTING launch; a cancelled result changes nothing and leaves the
        // tag as it was.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A missing blurb becomes an empty string.
                String configuredPluginBlurb = Preconditions.firstNonNull(data.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"), "");
                Bundle configuredPluginBundle = data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Configure result: " + data
                            + ", bundle: " + ObjectDumper.describeBundle(data.getExtras()));
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Plugin blurb: " + configuredPluginBlurb
                            + ", bundle: " + ObjectDumper.describeBundle(configuredPluginBundle));
                }

                // The array is copied into a list; it stays null when the plugin sent no
                // variables.
                final String[] stringArrayExtra = data.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
                ArrayList<String> relevantVariables2 = null;
                if (stringArrayExtra != null) {
                    relevantVariables2 = new ArrayList<>(Arrays.asList(stringArrayExtra));
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Plugin relevant variables: " + relevantVariables2);
                    }
                }

                Bundle extras = data.getExtras();
                // Synchronous is checked exactly when the key is present, and the timeout text is
                // replaced only for values other than -1. Example: a returned 30000 checks the box
                // and sets the text to format(30000); without the key the box is unchecked and the
                // text is kept.
                boolean hasRequestedTimeout = extras != null && extras.containsKey("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT");
                int requestedTimeout2 = data.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", -1);

                Spinner pluginSpinner = (Spinner) parent.findViewById(R.id.plugin_spinner);
                final Button configureButton = (Button) parent.findViewById(R.id.configure_button);
                CheckBox passExtrasCheckBox = (CheckBox) parent.findViewById(R.id.pass_extras_check_box);
                final EditText extrasEditText = (EditText) parent.findViewById(R.id.intent_extras_edit_text);
                CheckBox synchronousCheckBox = (CheckBox) parent.findViewById(R.id.synchronous_check_box);
                EditText timeoutEditText = (EditText) parent.findViewById(R.id.timeout_edit_text);
                final TextView helpTextView = (TextView) parent.findViewById(R.id.plugin_provided_variables_text_view);

                synchronousCheckBox.setChecked(hasRequestedTimeout);
                if (requestedTimeout2 != -1) {
                    timeoutEditText.setText(DurationFormatter.format(requestedTimeout2));
                }

                int position = pluginSpinner.getSelectedItemPosition();
                // The position indexes resolveInfos, which createEditorView filled in spinner
                // order.
                ResolveInfo activityInfo = resolveInfos.get(position);

                ActivityInfo info = Preconditions.requireNonNull(activityInfo.activityInfo);
                // The new tag is marked configured and replaces the earlier one entirely,
                // including its bundle, requested timeout and variables.
                configureButton.setTag(
                        new TaskerUtils.PluginTag(
                                String.valueOf(activityInfo.loadLabel(activity.getPackageManager())),
                                configuredPluginBlurb,
                                info.packageName,
                                Preconditions.requireNonNull(info.name),
                                configuredPluginBundle, requestedTimeout2, relevantVariables2, true)
                );
                TaskerUtils.showHelpText(configureButton, helpTextView);

                activity.setDefaultName(buildDefaultName(activity, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title));

                // The old script is copied to the clipboard before code for the new bundle
                // overwrites it; a clipboard failure is only logged and the overwrite still
                // happens.
                if (passExtrasCheckBox.isChecked()) {
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(extrasEditText.getText());

                        Toast.makeText(activity, activity.getString(R.string.old_script_copied_to_clipboard), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, "Could not copy text to clipboard", ex);
                        }
                    }

                    TaskerUtils.showBundleAsCode(extrasEditText, configuredPluginBundle);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            if (data != null) {
                EditText extraEditText = (EditText) parent.findViewById(R.id.intent_extras_edit_text);
                String scriptResult = data.getStringExtra("text");
                extraEditText.setText(scriptResult);
            }
        }
    }

    @Override
    public void createEditor(ActionActivity activity, LinearLayout parent) {
        // Empties the cached plugin list; createEditorView fills it again.
        resolveInfos.clear();
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // The tag's field names differ from the action's: name is the label, title the blurb,
        // message the package, url the class, extras the bundle, type the requested timeout,
        // helpLines the variables and enabled the configured flag.
        TaskerUtils.PluginTag pluginTag = (TaskerUtils.PluginTag) ((Button) parent.findViewById(R.id.configure_button)).getTag();
        pluginLabel = pluginTag.name;
        pluginBlurb = pluginTag.title;
        pluginPackage = pluginTag.message;
        pluginClass = pluginTag.url;
        pluginBundle = pluginTag.extras;
        requestedTimeout = pluginTag.type;
        relevantVariables = pluginTag.helpLines;
        configured = pluginTag.enabled;
        passExtras = ((CheckBox) parent.findViewById(R.id.pass_extras_check_box)).isChecked();
        // The script text is stored even when pass extras is off; execution runs it only when
        // passExtras is set.
        extras = ((EditText) parent.findViewById(R.id.intent_extras_edit_text)).getText().toString();

        synchronous = ((CheckBox) parent.findViewById(R.id.synchronous_check_box)).isChecked();
        timeout = ((EditText) parent.findViewById(R.id.timeout_edit_text)).getText().toString();
    }

    /**
     * Compares the superclass state and the same fields that hashCode uses; the resolveInfos
     * editor cache is not part of either.
     */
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

        PluginAction that = (PluginAction) o;

        if (configured != that.configured) { return false; }
        if (passExtras != that.passExtras) { return false; }
        if (requestedTimeout != that.requestedTimeout) { return false; }
        if (synchronous != that.synchronous) { return false; }
        if (!extras.equals(that.extras)) { return false; }
        if (!pluginBlurb.equals(that.pluginBlurb)) { return false; }
        // Null-aware comparison: two null bundles are equal.
        if (pluginBundle != null ? !pluginBundle.equals(that.pluginBundle) : that.pluginBundle != null) {
            return false;
        }
        if (!pluginClass.equals(that.pluginClass)) { return false; }
        if (!pluginLabel.equals(that.pluginLabel)) { return false; }
        if (!pluginPackage.equals(that.pluginPackage)) { return false; }
        if (relevantVariables != null ? !relevantVariables.equals(that.relevantVariables) : that.relevantVariables != null) {
            return false;
        }
        if (!timeout.equals(that.timeout)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + pluginLabel.hashCode();
        result = 31 * result + pluginBlurb.hashCode();
        result = 31 * result + pluginPackage.hashCode();
        result = 31 * result + pluginClass.hashCode();
        result = 31 * result + (pluginBundle != null ? pluginBundle.hashCode() : 0);
        result = 31 * result + (configured ? 1 : 0);
        result = 31 * result + (passExtras ? 1 : 0);
        result = 31 * result + extras.hashCode();
        result = 31 * result + (relevantVariables != null ? relevantVariables.hashCode() : 0);
        result = 31 * result + (synchronous ? 1 : 0);
        result = 31 * result + timeout.hashCode();
        result = 31 * result + requestedTimeout;
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // The filter is matched against the name, the extras script and the timeout text.
        return filter.matches(getName(), extras, timeout);
    }

    /**
     * Adds one key per reported plugin variable, named by the first line of its description.
     * Example: "%temp()\nTemperature" gives the list key temp, and "%status" gives the object key
     * status.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        if (relevantVariables != null) {
            for (String relevantVariable: relevantVariables) {
                if (relevantVariable != null) {
                    String[] split = relevantVariable.split("\\n");
                    if (split.length > 0) {
                        String name = split[0];
                        // A leading percent sign is dropped from the name.
                        if (name.startsWith("%")) {
                            name = name.substring(1);
                        }
                        boolean list = false;
                        // A trailing "()" marks a list variable and is stripped from the name.
                        if (name.endsWith("()")) {
                            name = name.substring(0, name.length() - 2);
                            list = true;

                        }
                        variables.add(new SettingKey(name, list ? SettingKey.ValueType.LIST : SettingKey.ValueType.OBJECT));
                    }
                }
            }
        }
        return variables;
    }
}
