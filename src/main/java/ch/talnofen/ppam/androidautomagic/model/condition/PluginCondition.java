/*
 * Wires an installed third-party plugin in as a flow condition: the user picks a plugin and has it
 * configure itself, and at run time the plugin is queried and its answer decides the condition.
 * createView, onActivityResult and readFromView share one PluginTag on the configure button as the
 * working copy of the settings. Only readFromView copies that tag into the fields. execute builds
 * the query intent in the background, sends it to the plugin's service or broadcast receiver, and
 * reports through flow.conditionEvaluated. writeXml and readXml keep the fields on disk, with the
 * bundle stored in two encodings so that either one can restore it.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils.PluginTag;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils.ResolveInfoAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dinglisch.android.tasker.PluginResultReceiver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PluginCondition extends Condition {

    private static final Logger logger = Logger.getLogger(PluginCondition.class.getName());

    /**
     * Display label of the chosen plugin, taken from its edit activity. createView also looks it
     * up among the spinner labels to reselect the plugin.
     */
    private String pluginLabel = "";

    /**
     * Package of the chosen plugin; execute uses it to find the service or receiver that answers
     * the query.
     */
    private String pluginPackage = "";

    private String pluginClass = "";

    /**
     * Short description the plugin returned from its edit screen. It is sent back on every query
     * and used in the default name.
     */
    private String pluginBlurb = "";

    /**
     * Configuration the plugin returned from its edit screen, or null before the first
     * configuration. Its extras are the base of every query intent.
     */
    private Bundle pluginBundle;

    /**
     * Becomes true only after the plugin's edit screen returns RESULT_OK; until then execute fails
     * the condition without contacting the plugin.
     */
    private boolean configured = false;

    /**
     * When set, the script in extras runs before each query and can add to the extras sent to the
     * plugin.
     */
    private boolean passExtras = false;

    private String extras = "";

    /**
     * Edit activities in the same order as the spinner, filled by createView. onActivityResult
     * indexes it with the spinner position, so both must come from the same list.
     */
    private ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();

    /**
     * Variable descriptors the plugin declared, one string per variable; null when the plugin
     * declared none. getVariables turns them into setting keys.
     */
    private ArrayList<String> relevantVariables = null;

    /**
     * Returns an informational disclaimer only when no plugin edit activity is installed;
     * otherwise returns null, meaning no warning.
     */
    @Override
    public Disclaimer getWarning(Context context) {
        List<ResolveInfo> editConditionActivities = TaskerUtils.getEditConditionActivities(context);

        if (editConditionActivities.isEmpty()) {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.no_plugins_found));
        }

        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, pluginLabel, pluginBlurb);
    }

    /**
     * Takes label and blurb as parameters, not the fields, so the editor can build a name from
     * unsaved PluginTag values.
     */
    private String buildDefaultName(Context context, String pluginLabel, String pluginBlurb) {
        return context.getResources().getString(R.string.condition_local_plugin_default_name, pluginLabel,
                pluginBlurb);
    }

    /**
     * Reports the result asynchronously. Each path ends in a flow.conditionEvaluated call, either
     * directly or from the plugin's reply callback. A missing configuration, a missing plugin or
     * any failure counts as false, with an error attached.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {
        // Fails fast on the calling thread, so no background task or intent is created for a
        // condition the user never configured.
        if (!configured) {
            flow.conditionEvaluated(context, connection, (ConditionElement) item, this, false,
                    new ActionException(executionContext.getActionManager().getString(
                            R.string.plugin_must_be_configured_first)), executionContext);
            return;
        }

        // The lookups and the script run in doInBackground. Their results go to onFinished only
        // through the two intent fields below, and at most one of them is set.
        new BackgroundTask2() {

            private Intent activityIntent;

            private Intent serviceIntent;

            @Override
            public Object doInBackground() {
                // Scratch intent that only collects extras: first a copy of the stored bundle,
                // then whatever the script adds.
                Intent pluginIntent = new Intent();

                if (pluginBundle != null) {
                    pluginIntent.putExtras(pluginBundle);
                }

                // A blank or whitespace-only script is skipped entirely. Example: extras "  "
                // trims to "", so no parser is created.
                if (passExtras && !"".equals(extras.trim())) {
                    ScriptParser parser = new ScriptParser();
                    parser.setInput(new TokenStream(new CharStream(new StringReader(extras))));

                    ParseResult<Node2> parseResult = parser.parse();
                    // A script with parse errors is skipped silently and the query goes ahead with
                    // only the stored bundle.
                    if (parseResult.getErrors().isEmpty()) {
                        // The acquire/release pair encloses the interpreter run; release sits in
                        // finally so it also runs when the script throws.
                        Values.acquire(PluginCondition.this.getName());
                        try {
                            Interpreter interpreter = new Interpreter(new FlowElementHolder(flow, PluginCondition.this),
                                    executionContext, context.getVariables(),
                                    new IntentExtraFunctions(new BuiltinFunctions(), pluginIntent));

                            // The interpreter was given pluginIntent through its function set. The
                            // extras are read only after this call, so anything the script changes
                            // there reaches the plugin.
                            parseResult.getRoot().accept(interpreter);
                        } finally {
                            Values.release();
                        }
                    }
                }

                // The receiver lookup always runs. The service lookup depends on the preference
                // below, and the service wins when both are found.
                ResolveInfo conditionReceiverInfo = TaskerUtils
                        .findQueryConditionReceiver(executionContext.getActionManager(), pluginPackage);
                ResolveInfo oldConditionServiceInfo;
                // With the workaround preference enabled, the service lookup is skipped, so a
                // plugin that offers both is always queried by ordered broadcast.
                if (!PreferenceManager.getDefaultSharedPreferences(executionContext.getActionManager())
                        .getBoolean("disable_service_communication_for_plugins_workaround", false)) {
                    oldConditionServiceInfo = TaskerUtils
                            .findQueryConditionService(executionContext.getActionManager(), pluginPackage);
                } else {
                    oldConditionServiceInfo = null;
                }

                if (oldConditionServiceInfo != null && oldConditionServiceInfo.serviceInfo != null) {
                    serviceIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
                    serviceIntent.setClassName(oldConditionServiceInfo.serviceInfo.packageName,
                            oldConditionServiceInfo.serviceInfo.name);
                    // The extras go in twice, spread at top level and again under the BUNDLE key.
                    // When there are none, bundle is null and the BUNDLE extra is null too.
                    Bundle bundle = pluginIntent.getExtras();
                    if (bundle != null) {
                        serviceIntent.putExtras(bundle);
                    }
                    serviceIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
                    serviceIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
                    serviceIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                } else if (conditionReceiverInfo != null && conditionReceiverInfo.activityInfo != null) {
                    activityIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
                    activityIntent.setClassName(conditionReceiverInfo.activityInfo.packageName,
                            conditionReceiverInfo.activityInfo.name);
                    Bundle bundle = pluginIntent.getExtras();
                    if (bundle != null) {
                        activityIntent.putExtras(bundle);
                    }
                    activityIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
                    activityIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
                    activityIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first inside the try, so any Throwable from the background step is
                    // caught by the handler below and reported as a false result with that error,
                    // like a send failure.
                    getResult();

                    if (serviceIntent != null) {
                        // Service path: the reply arrives through a result receiver on the
                        // application handler, not as a return value.
                        PluginResultReceiver resultReceiver = new PluginResultReceiver(
                                AutomagicApplication.handler, new net.dinglisch.android.tasker.a() {
                            @Override
                            public void a(int resultCode, Bundle resultExtras) {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, PluginCondition.this)
                                            + " Plugin returned " + TaskerUtils.describeState(resultCode));
                                }

                                // The plugin's result extras are copied into the flow variables
                                // before the condition is reported, so the following elements can
                                // already read them.
                                TaskerUtils.addTaskerVariables(context.getVariables(), resultExtras);

                                // The condition holds only when the plugin's result code equals
                                // 16; any other code gives false without an error.
                                flow.conditionEvaluated(context, connection, (ConditionElement) item, PluginCondition.this,
                                        resultCode == 16, null,
                                        executionContext);
                            }
                        });
                        serviceIntent.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", resultReceiver);
                        TaskerUtils.sendIntent(executionContext.getActionManager(), serviceIntent);
                    } else if (activityIntent != null) {
                        // Ordered broadcast with no permission, the given result receiver, no
                        // scheduler and an initial result code of 18. If no receiver sets a code,
                        // 18 comes back, and 18 != 16, so the condition is false.
                        executionContext.getActionManager().sendOrderedBroadcast(activityIntent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context broadcastReceiverContext, Intent intent) {
                                final int resultCode = getResultCode();
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, PluginCondition.this) + " Plugin returned "
                                            + TaskerUtils.describeState(resultCode));
                                }

                                // getResultExtras(false) does not create an empty bundle; the
                                // result extras are passed on exactly as the plugin left them,
                                // possibly null.
                                TaskerUtils.addTaskerVariables(context.getVariables(), getResultExtras(false));

                                flow.conditionEvaluated(context, connection, (ConditionElement) item,
                                        PluginCondition.this,
                                        resultCode == 16, null,
                                        executionContext);
                            }
                        }, null, 18, null, null);
                    } else {
                        // Neither a service nor a receiver was found for pluginPackage, for
                        // example after the plugin was uninstalled, so the condition fails with an
                        // explanatory error.
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, PluginCondition.this, false,
                                new ActionException("Could not find plugin condition receiver in " + pluginPackage),
                                executionContext);
                    }
                } catch (Throwable t) {
                    // Any failure while sending, including one surfaced by getResult, still
                    // produces a false evaluation, so the flow never waits on a query that was
                    // never sent.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, PluginCondition.this) + " Could not send broadcast", t);
                    }
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, PluginCondition.this, false, t,
                            executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes child elements in a fixed order. pluginBundle must come before pluginBundleData
     * because readXml uses the second only when the first left the bundle null.
     */
    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer xmlSerializer, boolean isExport)
            throws IOException {

        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        xmlSerializer.startTag("", "name").text(name).endTag("", "name");

        xmlSerializer.startTag("", "pluginLabel").text(pluginLabel).endTag("", "pluginLabel");
        xmlSerializer.startTag("", "pluginBlurb").text(pluginBlurb).endTag("", "pluginBlurb");
        xmlSerializer.startTag("", "pluginPackage").text(pluginPackage).endTag("", "pluginPackage");
        xmlSerializer.startTag("", "pluginClass").text(pluginClass).endTag("", "pluginClass");
        // With no bundle, neither bundle element is written, and readXml leaves pluginBundle null.
        if (pluginBundle != null) {
            // First encoding: the bundle is marshalled as a Parcel and Base64-encoded. The parcel
            // is recycled in finally even when marshalling fails.
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeValue(pluginBundle);
                String pluginPluginBundleBase64 = Base64.encodeToString(parcel.marshall(), 0);
                xmlSerializer.startTag("", "pluginBundle").text(pluginPluginBundleBase64).endTag("", "pluginBundle");
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Can not persist pluginBundle");
                }
            } finally {
                parcel.recycle();
            }

            // Second encoding, via TaskerUtils.serializeBundle. It has its own try, so a failure
            // in one encoding does not stop the other from being written.
            try {
                byte[] bytes = TaskerUtils.serializeBundle(pluginBundle);
                String pluginPluginBundleBase64Data = Base64.encodeToString(bytes, 0);
                xmlSerializer.startTag("", "pluginBundleData").text(pluginPluginBundleBase64Data)
                        .endTag("", "pluginBundleData");
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Can not persist pluginBundleData");
                }
            }
        }

        xmlSerializer.startTag("", "configured").text(String.valueOf(configured)).endTag("", "configured");

        xmlSerializer.startTag("", "passExtras").text(String.valueOf(passExtras)).endTag("", "passExtras");
        xmlSerializer.startTag("", "extras").text(extras).endTag("", "extras");

        // A null list writes no element, so after a round trip relevantVariables stays null
        // instead of becoming empty.
        if (relevantVariables != null) {
            xmlSerializer.startTag("", "relevantVariables").text(ListParser.joinFields(relevantVariables))
                    .endTag("", "relevantVariables");
        }
    }

    /**
     * A small state machine: START_TAG remembers the element name, TEXT assigns that element's
     * text to the matching field, END_TAG forgets it. Reading stops at the closing condition tag
     * or the end of the document. An empty element produces no TEXT event, so its field keeps its
     * current value.
     */
    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser xmlPullParser, ImportState importState)
            throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // Clearing the name here means whitespace between elements is ignored instead
                    // of being written into the element that just closed.
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = xmlPullParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("pluginLabel".equals(tagName)) {
                            pluginLabel = text;
                        } else if ("pluginBlurb".equals(tagName)) {
                            pluginBlurb = text;
                        } else if ("pluginPackage".equals(tagName)) {
                            pluginPackage = text;
                        } else if ("pluginClass".equals(tagName)) {
                            pluginClass = text;
                        } else if ("pluginBundle".equals(tagName)) {
                            // Decodes the Parcel form with this class's class loader. On success
                            // the bundle is set, and the pluginBundleData element that follows is
                            // then ignored.
                            byte[] bytes = Base64.decode(text, 0);
                            Parcel parcel = Parcel.obtain();
                            try {
                                parcel.unmarshall(bytes, 0, bytes.length);
                                // unmarshall leaves the position at the end of the data, so it is
                                // reset to 0 before readValue.
                                parcel.setDataPosition(0);
                                pluginBundle = (Bundle) parcel.readValue(PluginCondition.class.getClassLoader());
                                if (pluginBundle != null) {
                                    Intent pluginIntent = new Intent();
                                    pluginIntent.putExtras(pluginBundle);
                                }
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not read pluginBundle", e);
                                }
                                // A failed Parcel read leaves pluginBundle null so the
                                // pluginBundleData branch below takes over. The import state's
                                // depth is incremented here and decremented there only when that
                                // fallback succeeds.
                                pluginBundle = null;
                                importState.incrementDepth();
                            } finally {
                                parcel.recycle();
                            }
                        } else if ("pluginBundleData".equals(tagName)) {
                            // only used when the parcel form was missing or could not be read
                            if (pluginBundle == null) {
                                // Fallback decode through TaskerUtils.deserializeBundle. If it
                                // fails too, the error is logged and pluginBundle stays null.
                                byte[] bytes = Base64.decode(text, 0);
                                try {
                                    pluginBundle = TaskerUtils.deserializeBundle(bytes);
                                    importState.decrementDepth();
                                } catch (Exception e) {
                                    if (logger.isLoggable(Level.SEVERE)) {
                                        logger.log(Level.SEVERE, "Could not read pluginBundleData", e);
                                    }
                                }
                            }
                        } else if ("configured".equals(tagName)) {
                            configured = Boolean.parseBoolean(text);
                        } else if ("passExtras".equals(tagName)) {
                            passExtras = Boolean.parseBoolean(text);
                        } else if ("extras".equals(tagName)) {
                            extras = text;
                        } else if ("relevantVariables".equals(tagName)) {
                            // A malformed list is logged and leaves relevantVariables unchanged
                            // instead of aborting the whole import.
                            try {
                                relevantVariables = ListParser.parseLine(text);
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not read relevant variables", e);
                                }
                            }
                        }
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Builds the editor, with the button's PluginTag as the working copy of all plugin settings.
     * The tag starts from the given condition when it is a PluginCondition, or empty otherwise.
     * The configure button, the spinner and onActivityResult then replace it, and readFromView
     * copies it back.
     */
    @Override
    public void createView(final ConditionActivity activity, ViewGroup parent, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_plugin, parent);

        Spinner spinner = parent.findViewById(R.id.plugin_spinner);
        final Button configureButton = parent.findViewById(R.id.configure_button);
        final CheckBox passExtrasCheckBox = parent.findViewById(R.id.pass_extras_check_box);
        final LinearLayout extrasLinearLayout = parent.findViewById(R.id.intent_extras_linear_layout);
        final TextView extrasTextView = parent.findViewById(R.id.intent_extras_text_view);
        final EditText extrasEditText = parent.findViewById(R.id.intent_extras_edit_text);
        final TextView errorTextView = parent.findViewById(R.id.error_text);
        final TextView providedVariablesTextView = parent.findViewById(R.id.plugin_provided_variables_text_view);

        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> infoList = TaskerUtils.getEditConditionActivities(activity);
        // A copy is kept in resolveInfos so that onActivityResult, which receives no list, can map
        // the spinner position back to an activity.
        resolveInfos = new ArrayList<>(infoList);

        // labels runs parallel to infoList and the spinner, so a label's index is also its spinner
        // position.
        final List<String> labels = new ArrayList<>();
        for (ResolveInfo resolveInfo : infoList) {
            labels.add(String.valueOf(resolveInfo.loadLabel(packageManager)));
        }

        ResolveInfoAdapter dataAdapter = new ResolveInfoAdapter(activity, android.R.layout.simple_spinner_item,
                infoList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        if (condition instanceof PluginCondition) {
            PluginCondition pluginCondition = (PluginCondition) condition;

            configureButton.setTag(new PluginTag(pluginCondition.pluginLabel, pluginCondition.pluginBlurb,
                    pluginCondition.pluginPackage, pluginCondition.pluginClass, pluginCondition.pluginBundle,
                    -1, pluginCondition.relevantVariables, pluginCondition.configured));
            // Reselects the stored plugin by label. Example: with labels [A, B, C] and stored
            // label "B", index 1 is selected. If the label is missing, say after an uninstall,
            // index 0 is chosen instead. Since A differs from the tag's name, onItemSelected then
            // resets the tag and configured becomes false.
            int pluginIndex = labels.indexOf(pluginCondition.pluginLabel);
            spinner.setSelection(pluginIndex == -1 ? 0 : pluginIndex);

            passExtrasCheckBox.setChecked(pluginCondition.passExtras);
            extrasEditText.setText(pluginCondition.extras);

            TaskerUtils.showHelpText(configureButton, providedVariablesTextView);
        } else {
            // Empty tag for a new condition: no bundle and configured false, so the user has to
            // run the plugin's edit screen before the condition can succeed.
            configureButton.setTag(new PluginTag("", "", "", "", null, -1, null, false));
            spinner.setSelection(0);

            TaskerUtils.showHelpText(configureButton, providedVariablesTextView);
        }

        // With no plugins installed, both controls are disabled, so the listeners below never see
        // an empty infoList.
        if (labels.isEmpty()) {
            spinner.setEnabled(false);
            configureButton.setEnabled(false);
        }

        ScriptHelper.applyEditorPreferences(extrasEditText, PreferenceManager.getDefaultSharedPreferences(activity));
        // onActivityResult treats a result with request code 11 as new text for this extras
        // editor.
        ScriptHelper.setupScriptEditor(activity, extrasTextView, passExtrasCheckBox, extrasEditText, 11, true, false, false,
                true);
        updateExtrasVisibility(passExtrasCheckBox, extrasLinearLayout);

        // Opens the selected plugin's edit activity, passing the current blurb and bundle so the
        // plugin can show the existing configuration. The result arrives in onActivityResult with
        // request code 9.
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position -1 means nothing is selected, so there is no activity to open.
                int selectedItemPosition = spinner.getSelectedItemPosition();
                if (selectedItemPosition == -1) {
                    return;
                }

                ResolveInfo info = infoList.get(selectedItemPosition);

                Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION");

                ActivityInfo activityInfo = Preconditions.requireNonNull(info.activityInfo);
                intent.setClassName(activityInfo.packageName, activityInfo.name);

                // The tag, not the fields, supplies blurb and bundle, so edits made earlier in
                // this session are passed on, even before they are saved.
                PluginTag pluginTag = (PluginTag) configureButton.getTag();
                intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginTag.title);
                intent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);

                TaskerUtils.putRelevantVariables(intent);
                if (pluginTag.extras != null) {
                    intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginTag.extras);
                }
                intent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Automagic");

                // The request code must stay 9, the value onActivityResult checks before it
                // accepts the plugin's configuration.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PluginTag pluginTag = (PluginTag) configureButton.getTag();
                int index = spinner.getSelectedItemPosition();
                ResolveInfo selectedItem = infoList.get(index);
                String label = String.valueOf(selectedItem.loadLabel(packageManager));
                // Only a real change of plugin resets the settings. The initial setSelection in
                // createView selects the stored plugin's own label, and that match keeps its
                // configured tag and bundle.
                if (!label.equals(pluginTag == null ? "" : pluginTag.name)) {
                    // A new plugin cannot use the previous plugin's bundle, so the extras shown as
                    // code are cleared and the tag starts unconfigured with a null bundle.
                    TaskerUtils.showBundleAsCode(extrasEditText, null);
                    ActivityInfo activityInfo = Preconditions.requireNonNull(selectedItem.activityInfo);
                    configureButton.setTag(new PluginTag(label, "",
                            activityInfo.packageName,
                            Preconditions.requireNonNull(activityInfo.name),
                            null, -1, null, false));
                    TaskerUtils.showHelpText(configureButton, providedVariablesTextView);

                    activity.setDefaultName(buildDefaultName(activity,
                            ((PluginTag) configureButton.getTag()).name,
                            ((PluginTag) configureButton.getTag()).title));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Turning pass-extras on fills the editor with the current bundle shown as code, as a
        // starting script. Turning it off only hides the editor and leaves its text alone.
        passExtrasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    TaskerUtils.showBundleAsCode(extrasEditText,
                            ((PluginTag) configureButton.getTag()).extras);
                }
                updateExtrasVisibility(passExtrasCheckBox, extrasLinearLayout);
            }
        });

        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(),
                new IntentExtraFunctions(new BuiltinFunctions(), new Intent()), extrasEditText, true,
                new ScriptListener() {
                    @Override
                    public void onParsed(ParseResult<Node2> parseResult) {
                        List<Diagnostic> diagnosticList = parseResult.getDiagnostics();
                        // Diagnostics are shown only for a non-blank script. An empty editor
                        // always hides the error text, matching execute, which skips blank
                        // scripts.
                        if (!diagnosticList.isEmpty() && !"".equals(extrasEditText.getText().toString().trim())) {
                            errorTextView.setText(diagnosticList.toString());
                            errorTextView.setVisibility(View.VISIBLE);
                        } else {
                            errorTextView.setText("");
                            errorTextView.setVisibility(View.GONE);
                        }
                    }
                });

        // Sets the editor's default name from the tag as it stands now, whether it was filled from
        // the condition or left empty.
        activity.setDefaultName(buildDefaultName(activity, ((PluginTag) configureButton.getTag()).name,
                ((PluginTag) configureButton.getTag()).title));
    }

    private void updateExtrasVisibility(CheckBox passExtrasCheckBox, LinearLayout extrasLayout) {
        extrasLayout.setVisibility(passExtrasCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Request code 9 carries the plugin's configuration result, and request code 11 carries
     * replacement text for the extras editor. Other codes, a cancelled result or missing data
     * leave the editor unchanged.
     */
    @Override
    public void onActivityResult(ConditionActivity activity, ViewGroup layout, int requestCode, int resultCode,
                                     Intent data) {
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            // A plugin that returns no blurb gets "" instead of null, so the default name and
            // later equals/hashCode calls never see a null blurb.
            String blurb = Preconditions.firstNonNull(data.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"), "");
            Bundle pluginBundle = data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Configure result: " + data + ", bundle: " + ObjectDumper.describeBundle(data.getExtras()));
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Plugin blurb: " + blurb + ", bundle: " + ObjectDumper.describeBundle(pluginBundle));
            }

            // Stays null when the plugin sends no variable array, so getVariables and writeXml
            // then skip it.
            ArrayList<String> relevantVariables = null;
            String[] relevantVariablesArray = data
                    .getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
            if (relevantVariablesArray != null) {
                relevantVariables = new ArrayList<>(Arrays.asList(relevantVariablesArray));
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Plugin relevant variables: " + relevantVariables);
                }
            }

            Spinner spinner = layout.findViewById(R.id.plugin_spinner);
            Button configureButton = layout.findViewById(R.id.configure_button);
            CheckBox passExtrasCheckBox = layout.findViewById(R.id.pass_extras_check_box);
            EditText intentExtrasEditText = layout.findViewById(R.id.intent_extras_edit_text);
            TextView providedVariablesTextView = layout.findViewById(R.id.plugin_provided_variables_text_view);

            int selectedItemPosition = spinner.getSelectedItemPosition();
            // Relies on resolveInfos having been filled by createView in the same order as the
            // spinner's items.
            ResolveInfo resolveInfo = resolveInfos.get(selectedItemPosition);
            ActivityInfo activityInfo = Preconditions.requireNonNull(resolveInfo.activityInfo);
            // A fresh tag marked configured. The label is reloaded from the selected activity, not
            // taken from the old tag, and the plugin's new bundle and variables replace the old
            // ones.
            configureButton.setTag(new PluginTag(
                    String.valueOf(resolveInfo.loadLabel(activity.getPackageManager())), blurb,
                    activityInfo.packageName,
                    Preconditions.requireNonNull(activityInfo.name),
                    pluginBundle, -1, relevantVariables, true));

            TaskerUtils.showHelpText(configureButton, providedVariablesTextView);

            activity.setDefaultName(buildDefaultName(activity,
                    ((PluginTag) configureButton.getTag()).name,
                    ((PluginTag) configureButton.getTag()).title));

            // The new bundle is about to overwrite the script editor, so the user's previous
            // script is first copied to the clipboard with a toast saying so. A clipboard failure
            // is only logged and the overwrite still happens.
            if (passExtrasCheckBox.isChecked()) {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(intentExtrasEditText.getText());
                    Toast.makeText(activity, activity.getString(R.string.old_script_copied_to_clipboard),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not copy text to clipboard", e);
                    }
                }

                TaskerUtils.showBundleAsCode(intentExtrasEditText, pluginBundle);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 11 && data != null) {
            // Replaces the whole script with the text returned under the "text" extra.
            EditText intentExtrasEditText = layout.findViewById(R.id.intent_extras_edit_text);
            intentExtrasEditText.setText(data.getStringExtra("text"));
        }
    }

    /**
     * Empties the list filled by createView, so it no longer matches any spinner.
     */
    @Override
    public void addView(ConditionActivity activity, LinearLayout layout) {
        resolveInfos.clear();
    }

    /**
     * The only place editor state reaches the fields. Plugin settings come from the tag (name,
     * title, message, url, extras, helpLines, enabled), and the pass-extras flag and script come
     * straight from their views.
     */
    @Override
    public void readFromView(ViewGroup parent) {
        Button configureButton = parent.findViewById(R.id.configure_button);
        final CheckBox passExtrasCheckBox = parent.findViewById(R.id.pass_extras_check_box);
        final EditText intentExtrasEditText = parent.findViewById(R.id.intent_extras_edit_text);

        PluginTag pluginTag = (PluginTag) configureButton.getTag();

        pluginLabel = pluginTag.name;
        pluginBlurb = pluginTag.title;
        pluginPackage = pluginTag.message;
        pluginClass = pluginTag.url;
        pluginBundle = pluginTag.extras;
        relevantVariables = pluginTag.helpLines;
        configured = pluginTag.enabled;
        passExtras = passExtrasCheckBox.isChecked();
        extras = intentExtrasEditText.getText().toString();
    }

    /**
     * Compares the base class state and then every plugin field. The string fields are never null
     * after their initializers and readFromView, so only the bundle and the variable list need
     * null checks.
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

        PluginCondition that = (PluginCondition) o;

        if (configured != that.configured) {
            return false;
        }
        if (passExtras != that.passExtras) {
            return false;
        }
        if (!extras.equals(that.extras)) {
            return false;
        }
        if (!pluginBlurb.equals(that.pluginBlurb)) {
            return false;
        }
        if (pluginBundle != null ? !pluginBundle.equals(that.pluginBundle) : that.pluginBundle != null) {
            return false;
        }
        if (!pluginClass.equals(that.pluginClass)) {
            return false;
        }
        if (!pluginLabel.equals(that.pluginLabel)) {
            return false;
        }
        if (!pluginPackage.equals(that.pluginPackage)) {
            return false;
        }
        if (relevantVariables != null ? !relevantVariables.equals(that.relevantVariables) : that.relevantVariables != null) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same fields that equals compares, in the usual 31 * result steps, so equal
     * conditions get equal hash codes.
     */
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
        return result;
    }

    /**
     * Search covers the condition's name and its extras script, but not the plugin label, package
     * or blurb.
     */
    @Override
    public boolean matches(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), extras);
    }

    /**
     * Adds one key per non-null plugin variable, taken from the part before the first newline.
     * Example: "%temps()\nTemperatures" becomes "%temps()", drops "%" to give "temps()", then
     * drops "()" to give key "temps" of type LIST. "%level" becomes key "level" of type OBJECT.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variableReferences = super.getVariables();

        if (relevantVariables != null) {
            for (String relevantVariable : relevantVariables) {
                if (relevantVariable != null) {
                    // The regex "\\n" matches a newline, and split always returns at least one
                    // element, so parts[0] always exists.
                    String[] parts = relevantVariable.split("\\n");
                    if (parts.length > 0) {
                        String variableName = parts[0];
                        // Only one leading "%" is removed; a name without it is used unchanged.
                        if (variableName.startsWith("%")) {
                            variableName = variableName.substring(1);
                        }
                        boolean isList = false;
                        // A trailing "()" marks a list variable. It is removed so the key has the
                        // bare name, and isList records the type.
                        if (variableName.endsWith("()")) {
                            variableName = variableName.substring(0, variableName.length() - 2);
                            isList = true;
                        }
                        variableReferences.add(new SettingKey(variableName,
                                isList ? SettingKey.ValueType.LIST : SettingKey.ValueType.OBJECT));
                    }
                }
            }
        }

        return variableReferences;
    }
}
