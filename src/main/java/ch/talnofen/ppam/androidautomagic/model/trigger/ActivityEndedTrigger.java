/*
 * Listens for foreground activity changes reported by ActionManagerService and, when the newly
 * shown activity's package and class names each match at least one glob entry of the configured
 * filters, runs the trigger's flows with variables that describe that activity. register and
 * unregister add and remove this object as the service's ActivityChangeListener, and
 * onActivityChanged does the matching. writeXml and readXml persist the detection method and both
 * filters alongside the inherited name and enabled flags. initSettingsView, handleActivityResult
 * and saveSettingsView edit the same three fields through a layout, and the spinner listener
 * writes the detection method into this instance before saving.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ForegroundDetection;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActivityChangeListener;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds three settings: the detection method and two filter strings. These are shared by matching,
 * XML persistence, the settings screen, equals and hashCode.
 */
public class ActivityEndedTrigger extends Trigger implements ActivityChangeListener {

    private static final Logger LOGGER = Logger.getLogger(ActivityEndedTrigger.class.getName());

    /**
     * Decides whether register needs API 22 and whether getRequiredPermissions asks for anything;
     * CLASSIC is the default for new triggers.
     */
    private ForegroundDetection foregroundDetection = ForegroundDetection.CLASSIC;
    /**
     * Both filters start as empty strings rather than null, because equals and hashCode call
     * methods on them directly.
     */
    private String packageNameFilter = "";
    private String classNameFilter = "";

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // On API 21 and later the trigger still works but comes with a warning; on older versions
        // null means no disclaimer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_reliably_on_api_version_and_later, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, packageNameFilter, classNameFilter);
    }

    /**
     * Takes the filters as parameters so the settings screen can preview a name from unsaved
     * edit-text contents, while getDefaultName passes the saved fields.
     */
    protected String buildDefaultName(Context context, String packageNameFilter, String classNameFilter) {
        return context.getResources().getString(R.string.trigger_activity_ended_default_name, ComponentLabels.joinComponentName(packageNameFilter, classNameFilter));
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean register(ActionManagerService service) {
        // Both branches register the same listener; the only difference is that a non-CLASSIC
        // method also requires API 22 or later.
        if (foregroundDetection == ForegroundDetection.CLASSIC) {
            service.addActivityChangeListener(this);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                service.addActivityChangeListener(this);
            } else {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 5.1 (Lollipop, API 22)");
                }
                // The error notification is tied to the first flow when any exist, or to null when
                // the trigger has no flows; returning false reports that the trigger was not
                // registered.
                Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
                service.showErrorNotification(service.getString(R.string.error_title), service.getString(R.string.option_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"), flow, -1);
                return false;
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Only the new activity is tested against the filters. The previous one serves only to drop
     * events where the activity did not change.
     */
    @Override
    public void onActivityChanged(ActionManagerService actionManagerService, ComponentName activityName, ComponentName previousActivityName) {
        if (isEnabled()) {
            // Events that lack either name are ignored, so the very first report with no previous
            // activity never fires.
            if (activityName != null && previousActivityName != null) {
                if (previousActivityName.equals(activityName)) {
                    // same activity as before
                    return;
                }

                // Package matching comes first and class matching runs only if it succeeds. For
                // example, a package that matches some package entry but a class that matches no
                // class entry leaves actionMatches false, and no flows run.
                boolean actionMatches = false;
                for (String packageNameFilterEntry : ListParser.parseLine(packageNameFilter)) {
                    // String.matches needs the whole name to match the regex built from the glob,
                    // and a null package name is tested as an empty string.
                    if (Preconditions.firstNonNull(activityName.getPackageName(), "").matches(GlobUtils.globToRegex(packageNameFilterEntry))) {
                        actionMatches = true;
                        break;
                    }
                }

                if (actionMatches) {
                    // The flag is reset so the class check starts from false instead of inheriting
                    // the package result.
                    actionMatches = false;
                    for (String classNameFilterEntry : ListParser.parseLine(classNameFilter)) {
                        if (Preconditions.firstNonNull(activityName.getClassName(), "").matches(GlobUtils.globToRegex(classNameFilterEntry))) {
                            actionMatches = true;
                            break;
                        }
                    }

                    if (actionMatches) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }
                        // Each matching event gets its own execution context and its own
                        // variables.
                        ExecutionContext executionContext = new ExecutionContext(actionManagerService);

                        // Variables are layered over the global variables, and the four values set
                        // here are the same ones getVariables adds for this trigger.
                        Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                        variables.set(Variables.PACKAGE_NAME, activityName.getPackageName());
                        variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, activityName.getPackageName()));
                        variables.set(Variables.ACTIVITY_CLASS, activityName.getClassName());
                        variables.set(Variables.LABEL, ComponentLabels.getActivityLabel(actionManagerService, activityName.getPackageName(), activityName.getClassName()));

                        executeFlows(executionContext, this, variables);
                    }
                }
            }
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
        }
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Removal does not depend on the detection method, so unregister behaves the same in
        // either mode.
        if (foregroundDetection == ForegroundDetection.CLASSIC) {
            actionManagerService.removeActivityChangeListener(this);
        } else {
            actionManagerService.removeActivityChangeListener(this);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExportToFile) throws IOException {
        // Element names and the enum name written under "method" must match what readXml expects,
        // since readXml restores the method with valueOf.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "method").text(foregroundDetection.name()).endTag("", "method");
        serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        serializer.startTag("", "classNameFilter").text(classNameFilter).endTag("", "classNameFilter");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the most recent start tag, so that a text event is assigned to the
        // element that encloses it.
        String tag = null;

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                // Parsing stops at the end of the document or at the closing "trigger" element,
                // whichever comes first.
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tag = parser.getName();

                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();

                    // Unknown tags are skipped. Text arriving after an end tag is ignored, because
                    // tag is cleared there.
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tag)) {
                            name = value;
                        } else if ("enabled".equals(tag)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("method".equals(tag)) {
                            // valueOf throws IllegalArgumentException when the stored name matches
                            // no ForegroundDetection constant.
                            foregroundDetection = ForegroundDetection.valueOf(value);
                        } else if ("packageNameFilter".equals(tag)) {
                            packageNameFilter = value;
                        } else if ("classNameFilter".equals(tag)) {
                            classNameFilter = value;
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag stops whitespace between elements from overwriting the
                    // value just read.
                    tag = null;

                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup parent, Trigger2 trigger) {
        // Inflates the layout into parent, fills the widgets from the trigger being edited, and
        // wires listeners that keep the default name and the accessibility hint current.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.trigger_activity_ended, parent);

        final Spinner spinner = (Spinner) parent.findViewById(R.id.method_spinner);
        final TextView enableAccessibilityTextView = (TextView) parent.findViewById(R.id.enable_accessibility_text_view);

        // The code elsewhere treats spinner positions as enum ordinals, both in setSelection and
        // in values()[position], so the spinner order must follow ForegroundDetection's
        // declaration order.
        SpinnerUtils.populateEnumSpinner(activity, spinner, "RunningActivityMethod.Long.", ForegroundDetection.class);

        //noinspection ConstantConditions
        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        //noinspection ConstantConditions
        final Button packageNameButton = (Button) parent.findViewById(R.id.package_name_button);
        //noinspection ConstantConditions
        final EditText classNameEditText = (EditText) parent.findViewById(R.id.class_name_edit_text);
        //noinspection ConstantConditions
        final Button classNameButton = (Button) parent.findViewById(R.id.class_name_button);

        // The trigger argument is the one being edited. Any other type, or null, starts from
        // CLASSIC and empty filters.
        if (trigger instanceof ActivityEndedTrigger) {
            ActivityEndedTrigger activityEndedTrigger = (ActivityEndedTrigger) trigger;
            spinner.setSelection(activityEndedTrigger.foregroundDetection.ordinal());
            packageNameEditText.setText(activityEndedTrigger.packageNameFilter);
            classNameEditText.setText(activityEndedTrigger.classNameFilter);
        } else {
            spinner.setSelection(ForegroundDetection.CLASSIC.ordinal());
            packageNameEditText.setText("");
            classNameEditText.setText("");
        }

        // The hint shows only when the accessibility service is not running, the device is above
        // KitKat, and the selected method is not USAGE_STATISTICS.
        enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) && (ForegroundDetection.values()[spinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);
        enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system accessibility settings with request code 0. When the user comes
                // back, handleActivityResult re-evaluates the hint.
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                ActivityLauncher.startActivityForResultSafely(activity, intent, 0);
            }
        });

        // Both watchers rebuild the default name from both fields, so typing in either field
        // updates the preview.
        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, packageNameEditText.getText().toString(), classNameEditText.getText().toString()));
            }
        });

        classNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, packageNameEditText.getText().toString(), classNameEditText.getText().toString()));
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is written straight into this instance, before saveSettingsView runs,
                // so that activity.refresh and getRequiredPermissions already see the new method.
                ForegroundDetection foregroundDetection = ForegroundDetection.values()[spinner.getSelectedItemPosition()];
                ActivityEndedTrigger.this.foregroundDetection = foregroundDetection;

                enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) && (foregroundDetection != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);

                activity.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });

        // These pickers fill the package and class edit texts, which in turn fire the watchers
        // above and update the default name.
        AppPicker.setupFilteredPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false, packageNameEditText, classNameEditText, true, packageNameButton);
        AppPicker.setupActivityPicker(activity, packageNameEditText, classNameEditText, classNameButton, false);

        // Sets the initial name preview from the values just loaded, because setText ran before
        // the watchers were attached.
        activity.setDefaultName(buildDefaultName(activity, packageNameEditText.getText().toString(), classNameEditText.getText().toString()));
    }

    /**
     * Ignores the request and result codes and re-checks the hint using the same three conditions
     * as initSettingsView, since returning from settings may have turned the accessibility service
     * on.
     */
    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent intent) {
        //noinspection ConstantConditions
        TextView enableAccessibilityTextView = (TextView) parent.findViewById(R.id.enable_accessibility_text_view);
        //noinspection ConstantConditions
        Spinner spinner = (Spinner) parent.findViewById(R.id.method_spinner);

        enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) && (ForegroundDetection.values()[spinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        Spinner spinner = (Spinner) parent.findViewById(R.id.method_spinner);
        // Reads the spinner position back as an ordinal, the inverse of the setSelection call in
        // initSettingsView.
        foregroundDetection = ForegroundDetection.values()[spinner.getSelectedItemPosition()];
        //noinspection ConstantConditions
        packageNameFilter = ((EditText) parent.findViewById(R.id.package_name_edit_text)).getText().toString();
        //noinspection ConstantConditions
        classNameFilter = ((EditText) parent.findViewById(R.id.class_name_edit_text)).getText().toString();
    }

    /**
     * Equality adds the detection method and both filters to the base-class comparison, and
     * requires the exact same class.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ActivityEndedTrigger that = (ActivityEndedTrigger) o;

        if (foregroundDetection != that.foregroundDetection) return false;
        if (!packageNameFilter.equals(that.packageNameFilter)) return false;
        return classNameFilter.equals(that.classNameFilter);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same fields that equals compares, so triggers
        // that are equal produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + foregroundDetection.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        result = 31 * result + classNameFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filterMatcher) {
        // A search matches on the trigger's name or on either filter string.
        return filterMatcher.matches(getName(), packageNameFilter, classNameFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Extends the set from the superclass with the four variables that onActivityChanged sets
        // for each matching event.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.PACKAGE_NAME);
        result.add(Variables.APP_NAME);
        result.add(Variables.ACTIVITY_CLASS);
        result.add(Variables.LABEL);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup view) {
        // CLASSIC needs nothing beyond the shared empty result. Other methods build a
        // RequiredPermissions whose fourth flag is true only on API 22 and later.
        if (foregroundDetection == ForegroundDetection.CLASSIC) {
            return Trigger.EMPTY_RESULT;
        } else {
            RequiredPermissions requiredPermissions = new RequiredPermissions(false, false, false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1, new Permission[0]);

            return requiredPermissions;
        }
    }

}
