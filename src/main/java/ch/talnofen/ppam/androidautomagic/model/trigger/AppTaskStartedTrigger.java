/*
 * Starts flows when a different app comes to the foreground and its package name matches one of
 * the user's glob patterns. The foreground-detection method in runningMethod decides at register
 * time which events the trigger hears: CLASSIC uses activity-change events, and every other method
 * uses app-change events, which need API 22 or higher. Both callbacks skip disabled triggers and
 * events where the package did not change. They then test the new package against each pattern and
 * run the flows with PACKAGE_NAME and APP_NAME set. The settings view edits runningMethod and
 * packageNameFilter, and writeXml and readXml save and load them together with the shared trigger
 * fields.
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
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ForegroundDetection;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActivityChangeListener;
import ch.talnofen.ppam.androidautomagic.service.AppChangeListener;
import ch.talnofen.ppam.androidautomagic.service.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.model.ForegroundDetection.CLASSIC;
import static ch.talnofen.ppam.androidautomagic.model.ForegroundDetection.USAGE_STATISTICS;
import static ch.talnofen.ppam.androidautomagic.model.Variables.APP_NAME;
import static ch.talnofen.ppam.androidautomagic.model.Variables.PACKAGE_NAME;

/**
 * Implements both listener interfaces so one instance can serve either detection path; register
 * adds it to only one of the two listener lists.
 */
public class AppTaskStartedTrigger extends Trigger implements AppChangeListener, ActivityChangeListener {

    private static final Logger logger = Logger.getLogger(AppTaskStartedTrigger.class.getName());

    /**
     * Chooses the detection path; defaults to CLASSIC, which is also the spinner default for a new
     * trigger and, per getRequiredPermissions, needs no extra permissions.
     */
    private ForegroundDetection runningMethod = CLASSIC;

    /**
     * Raw filter text as typed or imported; it is parsed into glob patterns on each event, so the
     * callbacks always use the current field value.
     */
    private String packageNameFilter = "";

    @Override
    public String getDefaultName(Context context) {
        return formatName(context, packageNameFilter);
    }

    /**
     * Takes the filter as a parameter so the settings view can preview the name from the unsaved
     * text in the edit box.
     */
    private String formatName(Context context, String packageNameFilter) {
        return context.getResources().getString(R.string.trigger_app_task_started_default_name, packageNameFilter);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        if (runningMethod == CLASSIC) {
            actionManagerService.addActivityChangeListener(this);
        } else {
            // Below API 22 the non-classic path cannot register: on API 21, for example, the
            // trigger logs, shows an error notification and returns false with no listener added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this)
                            + " this option does not work on Android API version < 5.1 (Lollipop, API 22)");
                }
                // The notification is linked to the first flow when there is one, otherwise to
                // null.
                Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
                actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                        actionManagerService.getString(R.string.option_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"),
                        flow, -1);
                return false;
            } else {
                actionManagerService.addAppChangeListener(this);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void onAppChanged(ActionManagerService actionManagerService, AppInfo oldAppInfo, AppInfo newAppInfo) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this)
                        + " not enabled -> not processing");
            }
            return;
        }

        // Without a new component there is no package to match, so the event is dropped.
        if ((newAppInfo == null) || (newAppInfo.componentName == null)) {
            return;
        }

        String packageName = Preconditions.firstNonNull(newAppInfo.componentName.getPackageName(), "");
        String oldPackageName = "";
        // A null old app or component leaves the old package as the empty string, so the first
        // known app after none can still fire.
        if (oldAppInfo != null && oldAppInfo.componentName != null) {
            oldPackageName = Preconditions.firstNonNull(oldAppInfo.componentName.getPackageName(), "");
        }
        // Switching between activities of the same package is not a new app start; only a package
        // change can fire.
        if (oldPackageName.equals(packageName)) {
            return;
        }

        boolean actionMatch = false;
        // If the parsed list is empty, actionMatch stays false and no flow runs.
        List<String> packageNameFilters = ListParser.parseLine(packageNameFilter);
        for (String globPattern : packageNameFilters) {
            final String templateRegEx = GlobUtils.globToRegex(globPattern);
            // String.matches requires the whole package name to match the regex, and the loop
            // stops at the first pattern that does.
            if (packageName.matches(templateRegEx)) {
                actionMatch = true;
                break;
            }
        }

        if (actionMatch) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this)
                        + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            // Per-run variables built on the globals carry the package name and its label, the
            // same two keys that getVariables adds.
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            variables.set(PACKAGE_NAME, packageName);
            variables.set(APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, packageName));
            executeFlows(executionContext, this, variables);
        }
    }

    @Override
    public void onActivityChanged(ActionManagerService actionManagerService, ComponentName oldComponentName, ComponentName newComponentName) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this)
                        + " not enabled -> not processing");
            }
            return;
        }

        // Unlike onAppChanged, a null old component ends processing here, so the first activity
        // change after no known activity does not fire.
        if ((oldComponentName == null) || (newComponentName == null)) {
            return;
        }

        // Only the new package name goes through firstNonNull with an empty default; the old name
        // is compared as it is.
        if (Preconditions.firstNonNull(newComponentName.getPackageName(), "").equals(oldComponentName.getPackageName())) {
            return;
        }

        boolean actionMatch = false;
        List<String> packageNameFilters = ListParser.parseLine(packageNameFilter);
        for (String globPattern : packageNameFilters) {
            final String templateRegEx = GlobUtils.globToRegex(globPattern);
            // Same whole-string glob match as in onAppChanged, stopping at the first hit.
            if (Preconditions.firstNonNull(newComponentName.getPackageName(), "").matches(templateRegEx)) {
                actionMatch = true;
                break;
            }
        }

        if (actionMatch) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this)
                        + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            // Here the package name from the component is stored directly, not the defaulted value
            // used for matching.
            variables.set(PACKAGE_NAME, newComponentName.getPackageName());
            variables.set(APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, newComponentName.getPackageName()));
            executeFlows(executionContext, this, variables);
        }
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Must see the same runningMethod as register did, because the listener is removed only
        // from the list that value selects; the spinner listener and saveSettingsView both write
        // runningMethod.
        if (runningMethod == CLASSIC) {
            actionManagerService.removeActivityChangeListener(this);
        } else {
            actionManagerService.removeAppChangeListener(this);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean mayReferenceFiles)
            throws IOException {

        // Writes the shared trigger fields, then the method as its enum constant name and the raw
        // filter; readXml looks for these same tag names.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "method").text(String.valueOf(runningMethod.name())).endTag("", "method");
        xmlSerializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Remembers the most recent start tag so the following text event is assigned to the right
        // field.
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
                    // Clearing the tag name here makes whitespace text between elements be
                    // ignored.
                    currentTagName = null;
                    String endTagName = parser.getName();
                    // Stops at the closing trigger tag or at the end of the document; tags absent
                    // from the input leave their fields unchanged.
                    if ("trigger".equals(endTagName)) {
                        return;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String valueAsString = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(valueAsString);
                        } else if ("name".equals(currentTagName)) {
                            name = valueAsString;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(valueAsString);
                        } else if ("method".equals(currentTagName)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // ForegroundDetection constant.
                            runningMethod = ForegroundDetection.valueOf(valueAsString);
                        } else if ("packageNameFilter".equals(currentTagName)) {
                            packageNameFilter = valueAsString;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup settingsView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_app_task_started, settingsView);

        final Spinner methodSpinner = (Spinner) settingsView.findViewById(R.id.method_spinner);
        // Spinner positions are used as enum ordinals here and in the listeners, so the spinner
        // entries must follow the order of ForegroundDetection.values().
        SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "RunningActivityMethod.Long.", ForegroundDetection.class);
        final TextView enableAccessibilityTextView = (TextView) settingsView.findViewById(R.id.enable_accessibility_text_view);

        final EditText packageNameEditText = (EditText) settingsView.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) settingsView.findViewById(R.id.package_name_button);

        // Fills the views from the trigger being edited when it is of this type, otherwise from
        // defaults.
        if (trigger instanceof AppTaskStartedTrigger) {
            AppTaskStartedTrigger appTaskStartedTrigger = (AppTaskStartedTrigger) trigger;

            methodSpinner.setSelection(appTaskStartedTrigger.runningMethod.ordinal());
            packageNameEditText.setText(appTaskStartedTrigger.packageNameFilter);
        } else {
            methodSpinner.setSelection(CLASSIC.ordinal());
            packageNameEditText.setText("");
        }

        // The accessibility hint shows only when the service is not running, the device is above
        // API 19 and the method is not USAGE_STATISTICS; for example, API 21 with the service
        // stopped and CLASSIC selected shows it.
        enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()] != USAGE_STATISTICS ? View.VISIBLE : View.GONE);
        enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system accessibility settings screen with request code 0.
                ActivityLauncher.startActivityForResultSafely(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            }
        });

        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                // Keeps the activity's suggested default name in step with every edit of the
                // filter text.
                activity.setDefaultName(formatName(activity, packageNameEditText.getText().toString()));
            }
        });

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ForegroundDetection method = ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()];
                // Writes the selection straight into this trigger's runningMethod, before
                // saveSettingsView runs, then refreshes the activity.
                runningMethod = method;
                enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning()
                        && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                        && method != USAGE_STATISTICS ? View.VISIBLE : View.GONE);
                activity.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Connects the multi-package picker to the filter edit text and its button, starting from
        // an empty app list and offering only packages that have an activity.
        AppPicker.setupFilteredMultiPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY,
                false, packageNameEditText, packageNameButton, false);

        // Sets the default name once for the initial text, because the watcher was added after
        // setText and reacts only to later edits.
        activity.setDefaultName(formatName(activity, packageNameEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup settingsView, int requestCode, int resultCode, Intent data) {
        final TextView enableAccessibilityTextView = (TextView) settingsView.findViewById(R.id.enable_accessibility_text_view);

        // Recomputes the hint with the same rule as initSettingsView, reading the method from the
        // spinner position, since the accessibility service may have been turned on in the
        // meantime.
        enableAccessibilityTextView.setVisibility(!AccessibilityService.isRunning() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && ForegroundDetection.values()[((Spinner) settingsView.findViewById(R.id.method_spinner)).getSelectedItemPosition()] != USAGE_STATISTICS
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveSettingsView(ViewGroup settingsView) {
        // Copies the final spinner position and filter text into the fields that register and the
        // callbacks read.
        runningMethod = ForegroundDetection.values()[((Spinner) settingsView.findViewById(R.id.method_spinner)).getSelectedItemPosition()];
        packageNameFilter = ((EditText) settingsView.findViewById(R.id.package_name_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality covers the superclass state plus the method and the filter, and hashCode mixes
        // the same fields, so equal triggers hash equally.
        if (!super.equals(o)) return false;

        AppTaskStartedTrigger that = (AppTaskStartedTrigger) o;
        if (runningMethod != that.runningMethod) return false;
        return packageNameFilter.equals(that.packageNameFilter);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // For a superclass hash h, the result is (31*h + methodHash)*31 + filterHash in int
        // arithmetic, which may wrap.
        result = 31 * result + runningMethod.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A search matches on either the trigger name or the filter text.
        return stringMatcher.matches(getName(), packageNameFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the two keys that both callbacks set on each run to those from the superclass.
        Set<SettingKey> requiredKeys = super.getVariables();
        requiredKeys.add(PACKAGE_NAME);
        requiredKeys.add(APP_NAME);
        return requiredKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup settingsView) {
        // CLASSIC needs nothing extra; the other methods set the last flag only on API 22 and up,
        // where the app-change path can register.
        if (runningMethod == CLASSIC) {
            return EMPTY_RESULT;
        } else {
            return new RequiredPermissions(false, false, false,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
        }
    }
}
