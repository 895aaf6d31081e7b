/*
 * Checks whether a running app process has a name exactly equal to the configured package name,
 * after variable placeholders are resolved. On a match, it publishes the process's pid, lru, uid,
 * importance and, where readable, its state into the flow's variables. execute does the lookup in
 * doInBackground and reports to the flow through conditionEvaluated from onFinished, which passes
 * false plus the exception if anything fails. The package name is the only field added here:
 * writeXml and readXml round-trip it with the inherited name and useDefaultName, and createView
 * and readFromView move it between the editor and this object.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.ActivityManager;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition of type app process running
 *
 * @see Condition
 * @see Flow
 */
@SupportHint(
        fromAPI = 22,
        value = SupportHintType.UNOFFICIAL
)
public class AppProcessRunningCondition extends Condition {

    private static final Logger LOG = Logger.getLogger(AppProcessRunningCondition.class.getName());

    // Serialized variables
    private String packageName = "";

    @Override
    public String getDefaultName(final Context context) {
        // Uses the stored package name, whereas the editor builds its default name from the live
        // text field before readFromView has stored it.
        return buildDefaultName(context, packageName);
    }

    /**
     * Takes the package name as a parameter so both the stored value and unsaved editor text can
     * be formatted with the same resource string.
     */
    private String buildDefaultName(final Context context, String packageName) {
        return context.getResources().getString(R.string.condition_app_process_running_default_name, packageName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {
        // Read before the task starts so the anonymous task can capture it as a final local.
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        new BackgroundTask2<ActivityManager.RunningAppProcessInfo>() {

            @Override
            public ActivityManager.RunningAppProcessInfo doInBackground() {
                // Placeholders are resolved on every evaluation, so the matched name can change
                // with the flow context's current variables.
                String annotatedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);

                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                        ProcessUtils.getRunningAppProcesses2(actionManagerService, false);

                for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcesses) {
                    // Comparison is exact and case-sensitive, and the first match wins; a process
                    // named "com.example.app:remote" would not satisfy a package name of
                    // "com.example.app".
                    if (annotatedPackageName.equals(rapi.processName)) {
                        return rapi;
                    }
                }

                // No matching process yields null, which onFinished turns into a false result.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Any exception from getResult, the variable writes or the flow callback falls
                    // through to the outer catch.
                    ActivityManager.RunningAppProcessInfo info = getResult();

                    if (info != null) {
                        // These variables are written only when a process was found.
                        flowContext.getVariables().set(Variables.PROCESS_PID, info.pid);
                        flowContext.getVariables().set(Variables.PROCESS_LRU, info.lru);
                        flowContext.getVariables().set(Variables.PROCESS_UID, info.uid);
                        flowContext.getVariables().set(Variables.PROCESS_IMPORTANCE, info.importance);

                        try {
                            // processState is read by reflection on the field name. If the field
                            // is missing or unreadable, the exception is logged at FINE only,
                            // PROCESS_STATE is left unset, and the condition still succeeds.
                            Class<? extends ActivityManager.RunningAppProcessInfo> pi =
                                    info.getClass();
                            int state = (Integer) pi.getField("processState").get(info);
                            flowContext.getVariables().set(Variables.PROCESS_STATE, state);
                        } catch (Exception e) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(flow, AppProcessRunningCondition.this)
                                        + " variable " + Variables.PROCESS_STATE + " is not available");
                            }
                        }
                    }

                    // The outcome depends only on whether a matching process was found, not on its
                    // importance or state.
                    boolean success = info != null;
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppProcessRunningCondition.this, success,
                            null, executionContext);
                } catch (Throwable e) {
                    // Catching Throwable means errors are also reported to the flow as a false
                    // result carrying the exception, rather than escaping the task.
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, AppProcessRunningCondition.this)
                            + " Could not check running app process infos", e);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppProcessRunningCondition.this, false, e,
                            executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService amService, XmlSerializer serializer, boolean backup)
            throws IOException {
        // readXml matches these elements by tag name, so their order here is not relied upon when
        // reading back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
    }

    @Override
    public void readXml(ActionManagerService amService, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Tracks the element whose text is being read. It is cleared on every end tag, so
        // whitespace text between elements is not assigned to a field.
        String currentTagName = null;

        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing condition element, and tags this class does not
                    // know are skipped. An empty element produces no TEXT event, so the field
                    // keeps its previous value, which for packageName is the empty string.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            // Boolean.parseBoolean returns true only for "true", ignoring case;
                            // any other text yields false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("packageName".equals(currentTagName)) {
                            packageName = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup placeHolderLayout, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_app_process_running, placeHolderLayout);

        final EditText packageNameEditText = (EditText) placeHolderLayout.findViewById(R.id.package_name_edit_text);
        final Button packageNameButton = (Button) placeHolderLayout.findViewById(R.id.package_name_button);

        // The editor is prefilled only when the passed condition is of this type; otherwise it
        // starts blank.
        if (condition instanceof AppProcessRunningCondition) {
            AppProcessRunningCondition appProcessRunningCondition = (AppProcessRunningCondition) condition;

            packageNameEditText.setText(appProcessRunningCondition.packageName);
        }

        ScriptHelper.attach(conditionActivity.getApplicationContext(), packageNameEditText);

        // Recomputes the activity's default name on every edit, so it follows the text as the user
        // types.
        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity, packageNameEditText.getText().toString()));
            }
        });

        ArrayList<AppPicker.AppInfo> selectedPackages = new ArrayList<AppPicker.AppInfo>();
        AppPicker.setupFilteredPackagePicker(conditionActivity, selectedPackages, AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false,
                packageNameEditText, null, false, packageNameButton);

        // Sets the default name once after the field is prefilled, because setText ran before the
        // watcher was attached.
        conditionActivity.setDefaultName(buildDefaultName(conditionActivity, packageNameEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup placeHolderLayout) {
        final EditText packageNameEditText = (EditText) placeHolderLayout.findViewById(R.id.package_name_edit_text);

        // This is the only place the editor's value is copied into the field; edits made in
        // createView's views have no effect until this runs.
        packageName = packageNameEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class, even with the same package name.
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) {
            return false;
        }

        AppProcessRunningCondition that = (AppProcessRunningCondition) o;

        if (!packageName.equals(that.packageName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds packageName into the inherited hash with the usual multiplier of 31, keeping the
        // hash consistent with equals.
        result = 31 * result + packageName.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher matcher) {
        // Lets a search hit either the condition's display name or its package name.
        return matcher.matches(getName(), packageName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the five process variables that onFinished can set on a match to the inherited set.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.PROCESS_PID);
        variables.add(Variables.PROCESS_LRU);
        variables.add(Variables.PROCESS_UID);
        variables.add(Variables.PROCESS_IMPORTANCE);
        variables.add(Variables.PROCESS_STATE);
        return variables;
    }
}
