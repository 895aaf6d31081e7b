/*
 * Configures and runs an automation step that changes the system's default keyboard by writing the
 * secure setting "default_input_method". From API 19 on, execute writes the setting on a
 * background task through SettingsWriter, provided root is enabled or the app holds
 * WRITE_SECURE_SETTINGS. On older releases it first checks the id against the enabled input
 * methods, then sends an ordered broadcast to a separate root helper package and finishes the step
 * from the broadcast's result receiver. The editor fills inputMethodIds in the same order as the
 * spinner labels, and readEditorView maps the spinner position back to an id, so createEditorView
 * must run on the same instance first.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"RedundantIfStatement", "NullableProblems"})
@SupportHints({
        // Root is accepted on every API level; from API 19 root or a WRITE_SECURE_SETTINGS grant
        // over ADB is enough, matching the checks in createDefaultSettings and execute.
        @SupportHint(SupportHintType.ROOT),
        @SupportHint(fromAPI = 19, value = SupportHintType.ROOT_OR_ADB_PERMISSION)
})
public class SetDefaultInputMethodAction extends Action {

    private static final Logger logger = Logger.getLogger(SetDefaultInputMethodAction.class.getName());

    // Id of the input method to make default, in the form returned by InputMethodInfo.getId;
    // equals and hashCode call methods on it directly, so it is kept non-null, starting as "".
    private String inputMethodId = "";

    // Ids in spinner order, rebuilt on each createEditorView call; index i here belongs to label i
    // in the spinner, which is what lets readEditorView turn a position back into an id.
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private ArrayList<String> inputMethodIds = new ArrayList<String>();

    // Returns a warning with a link to the preferences screen when execution would fail for lack
    // of rights, and null when no warning is needed. From API 19 the warning appears only if root
    // is off and the permission is not granted; below API 19 only root counts.
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!RootUtils.isRootEnabled(context)) {
                // Checks the app's own package by name, so this tells whether
                // WRITE_SECURE_SETTINGS was granted to it, for example over ADB.
                int writeSecureSettingsPermissionState = context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic");
                if (writeSecureSettingsPermissionState != PackageManager.PERMISSION_GRANTED) {
                    return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                            context.getResources().getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
                            PreferencesActivity.createIntent(context));
                }
            }
        } else {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                        context.getResources().getString(R.string.root_required_disclaimer),
                        PreferencesActivity.createIntent(context));
            }
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, inputMethodId);
    }

    // getDefaultName passes the stored id, while the editor passes the spinner's human-readable
    // label, so the same action can show either form depending on where the name was built.
    private String buildDisplayName(Context context, String inputMethodId) {
        return context.getResources().getString(R.string.action_set_default_input_method_default_name,
                inputMethodId);
    }

    // Each branch reports its outcome through flow.actionFinished, either at once with an
    // ActionException or later from a background task or broadcast receiver. The API 19 branch
    // mirrors createDefaultSettings: it fails only if root is off and the permission is denied.
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!RootUtils.isRootEnabled(actionManager)) {
                int writeSecureSettingsPermissionState = actionManager.getPackageManager().checkPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic");
                // PackageManager.checkPermission answers only GRANTED or DENIED, so this test
                // agrees with the != GRANTED test in createDefaultSettings.
                if (writeSecureSettingsPermissionState == PackageManager.PERMISSION_DENIED) {
                    flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
                } else {
                    // The write runs off the calling thread; the step finishes later in
                    // runInBackground's onFinished, not here.
                    runInBackground(flow, context, connection, item, executionContext);
                }
            } else {
                runInBackground(flow, context, connection, item, executionContext);
            }
        } else {
            if (!RootUtils.isRootEnabled(actionManager)) {
                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled)), executionContext);
            } else {
                // A version code of -1 fails the step with a plain "root required" message before
                // the input method list is read or anything is sent.
                int versionCode = RootUtils.getRootAppVersionCode(actionManager);
                if (versionCode == -1) {
                    flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("root required"), executionContext);
                    return;
                }

                InputMethodManager imm = (InputMethodManager) actionManager.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only currently enabled input methods are accepted; an id of a keyboard that is
                // installed but disabled, or the empty default id, ends the step with
                // input_method_is_not_valid.
                List<InputMethodInfo> inputMethodList = imm.getEnabledInputMethodList();
                boolean found = false;
                for (InputMethodInfo inputMethodInfo : inputMethodList) {
                    if (inputMethodInfo.getId().equals(inputMethodId)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " input method is not valid " + inputMethodId);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.input_method_is_not_valid, inputMethodId)), executionContext);
                    return;
                }

                // Explicit broadcast to the root helper package asking it to run
                // Settings.Secure.putString with key "default_input_method" and the chosen id.
                Intent intent = new Intent();
                intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                intent.putExtra("command", "Settings.Secure.putString");
                intent.putExtra("key", "default_input_method");
                intent.putExtra("value", inputMethodId);

                // This receiver is the final receiver of the ordered broadcast, so it runs after
                // the helper has handled it. The helper's result extras are only logged at FINE;
                // the step finishes without an error whatever they contain. The null scheduler
                // runs onReceive on the main thread of actionManager.
                actionManager.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, SetDefaultInputMethodAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                        }

                        flow.actionFinished(context, connection, (ActionElement) item, SetDefaultInputMethodAction.this, null, executionContext);
                    }
                }, null, -1, null, null);
            }
        }
    }

    // doInBackground writes the secure setting; onFinished calls getResult inside try, so anything
    // it throws becomes the step's error and is logged at SEVERE, otherwise the step finishes with
    // no error.
    private void runInBackground(
            final Flow flow,
            final FlowContext context,
            final FlowConnection connection,
            final FlowItem item,
            final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() {
                ActionManagerService actionManager = executionContext.getActionManager();
                SettingsWriter.SecureSettings.setSecureSetting(actionManager, "default_input_method", inputMethodId);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, SetDefaultInputMethodAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetDefaultInputMethodAction.this) + " failed", e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SetDefaultInputMethodAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(
            ActionManagerService actionManager,
            XmlSerializer serializer,
            boolean addDefaultItems) throws IOException {
        // Writes useDefaultName, name and inputMethod as sibling elements; readXml reads them back
        // by tag name, so their order is not significant.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "inputMethod").text(String.valueOf(inputMethodId)).endTag("", "inputMethod");
    }

    // Reads child elements until the closing "action" tag or the end of the document. tag holds
    // the element being read and END_TAG clears it, so text between elements is not mistaken for a
    // value. Unknown tags are skipped, and an empty element produces no TEXT event, so the field
    // keeps its current value.
    @Override
    public void readXml(
            ActionManagerService actionManager,
            XmlPullParser parser,
            ImportState importState) throws IOException, XmlPullParserException {
        String tag = null;

        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    tag = null;
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            name = text;
                        } else if ("inputMethod".equals(tag)) {
                            inputMethodId = text;
                        }
                    }
                    break;
            }
        }
    }

    // Lists the enabled input methods, showing labels in the spinner and keeping their ids in
    // inputMethodIds at the same positions. An existing action preselects its stored id; a new one
    // preselects the system's current default. An id not in the list gives index -1, which falls
    // back to position 0.
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup targetLayout, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_default_input_method, targetLayout);

        final Spinner inputMethodSpinner = (Spinner) targetLayout.findViewById(R.id.input_method_spinner);

        final InputMethodManager imm = (InputMethodManager) actionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final PackageManager pm = actionActivity.getPackageManager();

        final List<InputMethodInfo> inputMethodList = imm.getEnabledInputMethodList();

        final List<String> labels = new ArrayList<String>();

        inputMethodIds = new ArrayList<String>();
        for (InputMethodInfo inputMethodInfo : inputMethodList) {
            inputMethodIds.add(inputMethodInfo.getId());
            labels.add(String.valueOf(inputMethodInfo.loadLabel(pm)));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputMethodSpinner.setAdapter(adapter);

        if (config instanceof SetDefaultInputMethodAction) {
            SetDefaultInputMethodAction action = (SetDefaultInputMethodAction) config;
            int index = inputMethodIds.indexOf(action.inputMethodId);
            inputMethodSpinner.setSelection(index == -1 ? 0 : index);
        } else {
            String currentInputMethodId = Settings.Secure.getString(actionActivity.getContentResolver(), "default_input_method");
            int index = inputMethodIds.indexOf(currentInputMethodId);
            inputMethodSpinner.setSelection(index == -1 ? 0 : index);
        }

        // The default name follows the selected label, not the id, for example the keyboard's
        // display name rather than its component id.
        inputMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDisplayName(actionActivity, labels.get(inputMethodSpinner.getSelectedItemPosition())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets the default name at once for the initial selection rather than waiting for the
        // listener to fire.
        actionActivity.setDefaultName(buildDisplayName(actionActivity, labels.get(inputMethodSpinner.getSelectedItemPosition())));
    }

    // Position i maps to inputMethodIds.get(i), which holds the id of label i as long as the list
    // was built by createEditorView on this instance.
    @Override
    public void readEditorView(ViewGroup targetLayout) {
        Spinner inputMethodSpinner = (Spinner) targetLayout.findViewById(R.id.input_method_spinner);
        inputMethodId = inputMethodIds.get(inputMethodSpinner.getSelectedItemPosition());
    }

    // Adds the input method id to the base class comparison; hashCode below mixes in the same
    // field, so equal actions hash alike.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetDefaultInputMethodAction that = (SetDefaultInputMethodAction) o;

        if (!inputMethodId.equals(that.inputMethodId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + inputMethodId.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // A filter matches on the action name or on the stored id.
        return matcher.matches(getName(), inputMethodId);
    }
}
