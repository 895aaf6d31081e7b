/*
 * Runs the trigger's flows when an app leaves the foreground and its package matches one of the
 * user's glob masks. register picks the event source from the detection method: CLASSIC subscribes
 * to activity changes, and any other method subscribes to app changes, which needs API 22 or
 * newer. unregister must see the same method to remove the same listener. Both callbacks reduce
 * the old and new components to package names, skip moves within one package, test the old package
 * against each mask, and on a match run the flows with the old package's name and label as
 * variables.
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
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ForegroundDetection;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.AppChangeListener;
import ch.talnofen.ppam.androidautomagic.service.ActivityChangeListener;
import ch.talnofen.ppam.androidautomagic.service.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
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

public class AppTaskEndedTrigger extends Trigger implements AppChangeListener, ActivityChangeListener {

    private static final Logger logger = Logger.getLogger(AppTaskEndedTrigger.class.getName());

    /**
     * Selects the event source and is read by register, unregister and getRequiredPermissions. It
     * must not change between register and unregister, because unregister uses this value to
     * choose which listener list to remove from.
     */
    private ForegroundDetection method = ForegroundDetection.CLASSIC;

    /**
     * Holds the user's comma-separated glob masks as typed. It is split by ListParser on every
     * change event and is also used for the default name, XML persistence and search matching.
     */
    private String packageNameFilter = "";

    @Override
    public String getDefaultName(Context applicationContext) {
        return buildDefaultName(applicationContext, packageNameFilter);
    }

    /**
     * Takes the filter as a parameter so the settings view can preview the name from unsaved text
     * in the edit field, not only from the saved field.
     */
    private String buildDefaultName(Context applicationContext, String packageNameFilter) {
        return applicationContext.getResources().getString(R.string.trigger_app_task_ended_default_name,
                packageNameFilter);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        if (method == ForegroundDetection.CLASSIC) {
            actionManagerService.addActivityChangeListener(this);
        } else {
            // LOLLIPOP_MR1 is API 22. On older devices no listener is added; the user gets an
            // error notification and register reports failure by returning false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                actionManagerService.addAppChangeListener(this);
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 5.1 (Lollipop, API 22)");
                }

                // Links the notification to the first of the trigger's flows, or to none when the
                // trigger has no flows.
                Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
                actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                        actionManagerService.getString(R.string.option_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"),
                        flow, -1);
                return false;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        // True only means a listener was added; it says nothing about whether any app will ever
        // match.
        return true;
    }

    @Override
    public void onAppChanged(ActionManagerService actionManagerService, AppInfo oldTask, AppInfo newTask) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // Without an old component there is no app that could have ended, so the event is dropped.
        if ((oldTask == null) || (oldTask.componentName == null)) {
            return;
        }

        final String oldPackageName = Preconditions.firstNonNull(oldTask.componentName.getPackageName(), "");
        // A missing new task becomes the empty string. For example, old "com.example.mail" with no
        // new task differs from "", so the old app counts as ended.
        final String newPackageName = (newTask == null) || (newTask.componentName == null) ? ""
                : newTask.componentName.getPackageName();

        // the app only ended if the foreground package really changed
        if (oldPackageName.equals(newPackageName)) {
            return;
        }

        final List<String> packageNameMasks = ListParser.parseLine(packageNameFilter);

        boolean matches = false;

        // The first matching mask ends the loop. String.matches requires the whole package name to
        // fit the converted pattern, not just a substring of it.
        for (String packageNameMask : packageNameMasks) {
            String packageNamePattern = GlobUtils.globToRegex(packageNameMask);
            if (oldPackageName.matches(packageNamePattern)) {
                matches = true;
                break;
            }
        }

        if (!matches) {
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        // Each matching event gets a fresh execution context, so runs triggered by separate events
        // do not share state.
        ExecutionContext executionContext = new ExecutionContext(actionManagerService);

        // The variables are chained to the global variables. They report the app that ended, i.e.
        // the old package, not the app that replaced it.
        Variables triggerVariables = new Variables(actionManagerService.getGlobalVariables(), this);
        triggerVariables.set(Variables.PACKAGE_NAME, oldPackageName);
        triggerVariables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, oldPackageName));

        Trigger.executeFlows(executionContext, this, triggerVariables);
    }

    @Override
    public void onActivityChanged(ActionManagerService actionManagerService,
                                  ComponentName oldComponent, ComponentName newComponent) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // Unlike the app-change callback, this path needs both components; a missing new component
        // drops the event instead of treating it as empty.
        if ((oldComponent == null) || (newComponent == null)) {
            return;
        }

        final String oldPackageName = Preconditions.firstNonNull(oldComponent.getPackageName(), "");
        final String newPackageName = Preconditions.firstNonNull(newComponent.getPackageName(), "");

        // Switching between two activities of the same app keeps the package, so that switch is
        // not reported as the app ending.
        if (newPackageName.equals(oldComponent.getPackageName())) {
            return;
        }

        final List<String> packageNameMasks = ListParser.parseLine(packageNameFilter);

        boolean matches = false;

        for (String packageNameMask : packageNameMasks) {
            String packageNamePattern = GlobUtils.globToRegex(packageNameMask);
            if (oldPackageName.matches(packageNamePattern)) {
                matches = true;
                break;
            }
        }

        if (!matches) {
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        ExecutionContext executionContext = new ExecutionContext(actionManagerService);

        Variables triggerVariables = new Variables(actionManagerService.getGlobalVariables(), this);
        triggerVariables.set(Variables.PACKAGE_NAME, oldComponent.getPackageName());
        triggerVariables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, oldComponent.getPackageName()));

        Trigger.executeFlows(executionContext, this, triggerVariables);
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Mirrors the branch in register, so method must still hold the value it had at
        // registration.
        if (method == ForegroundDetection.CLASSIC) {
            actionManagerService.removeActivityChangeListener(this);
        } else {
            actionManagerService.removeAppChangeListener(this);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer,
                          boolean isExport) throws IOException {
        // Writes five child elements whose tag names must match the strings readXml compares
        // against, or the values are lost on reload.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "method").text(method.name()).endTag("", "method");
        serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService,
                            XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the most recent start tag. Text events are assigned to that tag's field, and
        // unknown tags are ignored.
        String currentTag = null;

        int eventType;

        // Expects the parser to be inside the trigger element and stops at its closing tag,
        // consuming the whole element.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Resetting on every end tag means whitespace between elements is not taken as
                    // a value for the element just closed.
                    currentTag = null;
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();

                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("method".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // ForegroundDetection constant.
                            method = ForegroundDetection.valueOf(text);
                        } else if ("packageNameFilter".equals(currentTag)) {
                            // An empty element produces no TEXT event, so an empty saved filter
                            // leaves this field at whatever it held before reading.
                            packageNameFilter = text;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup rootView,
                         Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_app_task_ended, rootView);

        final Spinner methodSpinner = (Spinner) rootView.findViewById(R.id.method_spinner);
        // The rest of this view assumes spinner position equals enum ordinal, both when selecting
        // and when reading the choice back.
        SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "RunningActivityMethod.Long.", ForegroundDetection.class);

        final TextView enableAccessibilityServiceTextView = (TextView) rootView.findViewById(R.id.enable_accessibility_text_view);
        final EditText packageNameEditText = (EditText) rootView.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) rootView.findViewById(R.id.package_name_button);

        // Settings come from the given trigger when it is of this type; otherwise the view starts
        // from CLASSIC and an empty filter.
        if (trigger instanceof AppTaskEndedTrigger) {
            AppTaskEndedTrigger runningActivityTrigger = (AppTaskEndedTrigger) trigger;

            methodSpinner.setSelection(runningActivityTrigger.method.ordinal());
            packageNameEditText.setText(runningActivityTrigger.packageNameFilter);
        } else {
            methodSpinner.setSelection(ForegroundDetection.CLASSIC.ordinal());
            packageNameEditText.setText("");
        }

        // The accessibility hint is shown only when the service is not running, the API is above
        // KITKAT (19) and the method is not USAGE_STATISTICS. The same condition is recomputed
        // after a selection change and after returning from settings.
        enableAccessibilityServiceTextView.setVisibility(((!AccessibilityService.isRunning())
                && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
                && (ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS)
        ) ? View.VISIBLE : View.GONE);

        // Opens the system accessibility settings with request code 0. When the user comes back,
        // handleActivityResult recomputes the hint's visibility.
        enableAccessibilityServiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                ActivityLauncher.startActivityForResultSafely(activity, intent, 0);
            }
        });

        // Keeps the suggested default name in step with every edit to the filter text, before
        // anything is saved.
        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, packageNameEditText.getText().toString()));
            }
        });

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Writes method immediately rather than waiting for saveSettingsView, so
                // getRequiredPermissions, which reads this field, reflects the current spinner
                // choice.
                ForegroundDetection selectedMethod = ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()];
                method = selectedMethod;

                enableAccessibilityServiceTextView.setVisibility(((!AccessibilityService.isRunning())
                        && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
                        && (ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS)
                ) ? View.VISIBLE : View.GONE);

                activity.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Lets the user pick several packages from apps that have an activity; the picker writes
        // the choice into the filter edit field.
        AppPicker.setupFilteredMultiPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false,
                packageNameEditText,
                packageNameButton,
                false);

        // Sets the initial default name after the filter text has been filled in, so it matches
        // the loaded filter.
        activity.setDefaultName(buildDefaultName(activity, packageNameEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(final TriggerActivity activity, ViewGroup rootView, int requestCode,
                                 int resultCode, Intent data) {

        // Reads the hint and spinner from the view again because this runs after the activity
        // returns, with no references kept from initSettingsView.
        final TextView enableAccessibilityServiceTextView = (TextView) rootView.findViewById(R.id.enable_accessibility_text_view);
        final Spinner methodSpinner = (Spinner) rootView.findViewById(R.id.method_spinner);

        enableAccessibilityServiceTextView.setVisibility(((!AccessibilityService.isRunning())
                && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
                && (ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS)
        ) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveSettingsView(ViewGroup rootView) {
        Spinner methodSpinner = (Spinner) rootView.findViewById(R.id.method_spinner);
        // Maps the spinner position back to the enum by ordinal; the filter text is copied into
        // the field only here.
        ForegroundDetection selectedMethod = ForegroundDetection.values()[methodSpinner.getSelectedItemPosition()];
        method = selectedMethod;

        final EditText packageNameEditText = (EditText) rootView.findViewById(R.id.package_name_edit_text);
        packageNameFilter = packageNameEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The base comparison runs first; this class then adds its two own fields, which hashCode
        // also mixes in so equal triggers hash alike.
        if (!super.equals(o)) {
            return false;
        }

        AppTaskEndedTrigger that = (AppTaskEndedTrigger) o;

        if (method != that.method) {
            return false;
        }
        return packageNameFilter.equals(that.packageNameFilter);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Lets a search hit either the trigger's name or its raw filter text.
        return filter.matches(getName(), packageNameFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Extends the base set with the two variables the callbacks fill, so flows can list them
        // as available.
        Set<SettingKey> settingKeys = super.getVariables();
        settingKeys.add(Variables.PACKAGE_NAME);
        settingKeys.add(Variables.APP_NAME);
        return settingKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        // CLASSIC needs no extra permission. Other methods set the fourth flag only on API 22 and
        // newer, the same level at which register can use app-change detection.
        if (method == ForegroundDetection.CLASSIC) {
            return EMPTY_RESULT;
        } else {
            return new RequiredPermissions(false,
                    false,
                    false,
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1,
                    new Permission[0]);
        }
    }
}
