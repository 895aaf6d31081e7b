/*
 * Runs a trigger's flows when an intent carrying the notification-screen-displayed action arrives
 * and its package name and title pass the configured filters. register must run before intents are
 * handled: it compiles the GLOB or REGEX text filter into pattern, adds this object as a listener
 * on the service and increments a shared static counter. unregister undoes those three steps only
 * if register succeeded. The three filter settings are written to and read from XML by element
 * name. A settings view edits them; saveSettingsView copies the view values back into the fields,
 * and the view keeps the default name current while the user types.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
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
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements TriggerListener so that register can pass this instance to
 * service.addTriggerListener. getActions lists the single action that handleIntent accepts.
 */
public class NotificationScreenDisplayedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(NotificationScreenDisplayedTrigger.class.getName());

    /**
     * handleIntent compares against the same literal string, so the two must be changed together.
     */
    private static final String[] SUPPORTED_ACTIONS = new String[] {
            "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_SCREEN_DISPLAYED"
    };

    /**
     * Parsed by ListParser.parseLine into entries. Each entry is a glob that is tested against the
     * whole package name of the notification.
     */
    private String packageNameFilter = "";
    private TextMatchType textMatchType = TextMatchType.CONTAINS_TEXT;
    /**
     * Interpreted according to textMatchType: a case-insensitive substring for CONTAINS_TEXT,
     * otherwise a glob or a regular expression that register compiles into pattern.
     */
    private String textFilter = "";

    /**
     * True only between a successful register and the next unregister. It keeps the listener from
     * being removed twice and the counter from being decremented twice.
     */
    private boolean registered = false;
    /**
     * Holds the compiled textFilter for GLOB and REGEX. It is null for CONTAINS_TEXT and after
     * unregister, and handleIntent treats a null pattern as no match.
     */
    private Pattern pattern;

    /**
     * Counts the instances currently registered across the whole process. register increments it
     * and unregister decrements it.
     */
    public static int activeRegistrations;

    /**
     * Returns a warning disclaimer below API 14 and null on newer versions.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Build.VERSION_CODES.ICE_CREAM_SANDWICH = 14
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version,
                            "4.0 (Ice Cream Sandwich, API 14)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, packageNameFilter, textMatchType, textFilter);
    }

    /**
     * Takes its values as parameters so the settings view can pass unsaved field contents. The
     * short resource, which shows only the package, is used when the text filter is empty with
     * CONTAINS_TEXT, since every title contains the empty string. In every other case the longer
     * resource adds the localized match-type label and the text. Example: "com.x", GLOB, "*sale*"
     * selects the filter resource with the label key "TextMatchType.GLOB".
     */
    private String buildDisplayName(Context context,
                                    final String pPackageNameFilter,
                                    final TextMatchType pTextMatchType,
                                    final String pTextFilter) {
        if ("".equals(pTextFilter) && pTextMatchType == TextMatchType.CONTAINS_TEXT) {
            return context.getResources().getString(R.string.trigger_notification_screen_displayed_default_name, pPackageNameFilter);
        } else {
            return context.getResources().getString(R.string.trigger_notification_screen_displayed_filter_default_name,
                    pPackageNameFilter,
                    LocalizedLabels.getLabel("TextMatchType." + pTextMatchType.name()),
                    pTextFilter);
        }
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // GLOB filters are converted by GlobUtils and compiled case-insensitively with DOTALL, so
        // '.' in the produced regex also matches line breaks. REGEX filters are compiled exactly
        // as typed, which makes them case-sensitive.
        try {
            if (textMatchType == TextMatchType.GLOB) {
                pattern = Pattern.compile(GlobUtils.globToRegex(textFilter), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            } else if (textMatchType == TextMatchType.REGEX) {
                pattern = Pattern.compile(textFilter);
            } else {
                pattern = null;
            }
        } catch (Exception e) {
            // An invalid pattern stops registration. The error notification points at the first
            // flow, or at null when there are no flows. False is returned before the counter, the
            // listener or the flag change, so a later unregister has nothing to undo.
            service.showErrorNotification(
                    service.getString(R.string.error_title),
                    service.getString(R.string.invalid_pattern, textFilter),
                    getFlows().isEmpty() ? null : getFlows().iterator().next(), -1);

            return false;
        }

        // These three updates belong together; unregister reverses exactly these steps when
        // registered is true.
        activeRegistrations++;
        service.addTriggerListener(this);
        registered = true;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(final ActionManagerService service) {
        if (registered) {
            service.removeTriggerListener(this);
            registered = false;
            activeRegistrations--;
        }

        // Dropped whether or not the trigger was registered; register always recompiles it from
        // the current settings.
        pattern = null;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Every path returns false, whether or not flows were executed.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_SCREEN_DISPLAYED".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // A missing extra becomes an empty string. A notification without a title then passes
            // only an empty CONTAINS_TEXT filter or a pattern that accepts the empty string.
            String title = Preconditions.firstNonNull(intent.getCharSequenceExtra("title"), "").toString();
            String packageName = Preconditions.firstNonNull(intent.getStringExtra("package_name"), "");

            boolean match = false;
            // One matching entry is enough. Each entry is converted to a regex on every intent,
            // and String.matches requires the whole package name to match that regex.
            for (final String currentPackageName : ListParser.parseLine(packageNameFilter)) {
                if (packageName.matches(GlobUtils.globToRegex(currentPackageName))) {
                    match = true;
                    break;
                }
            }

            if (match) {
                // title is already non-null at this point, so this line only gives it another name
                // for the text test.
                String currentTextFilter = Preconditions.firstNonNull(title, "");

                final boolean matches;
                // CONTAINS_TEXT lowercases both sides with the default locale, so an empty filter
                // matches every title. GLOB and REGEX use matches(), so the pattern must cover the
                // entire title: REGEX "sale" fails on "Big sale", while ".*sale.*" matches.
                if (textMatchType == TextMatchType.CONTAINS_TEXT) {
                    matches = currentTextFilter.toLowerCase().contains(textFilter.toLowerCase());
                } else {
                    if ((pattern != null)) {
                        matches = pattern.matcher(currentTextFilter).matches();
                    } else {
                        matches = false;
                    }
                }

                if (matches) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    // Each matching notification gets a new execution context and a new Variables
                    // built over the global variables. The title, the package and the application
                    // label set here are the three variables that getVariables adds.
                    ExecutionContext executionContext = new ExecutionContext(service);

                    Variables variables = new Variables(service.getGlobalVariables(), this);
                    variables.set(Variables.TITLE, title);
                    variables.set(Variables.PACKAGE_NAME, packageName);
                    variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(service, packageName));
                    executeFlows(executionContext, this, variables);
                }
            }

            return false;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return SUPPORTED_ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean allSettings) throws IOException {
        // Writes six child elements, each with an empty namespace. allSettings is not consulted,
        // so every setting is always written. readXml recognizes settings only by these element
        // names, so the names must match in both methods.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        serializer.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");
        serializer.startTag("", "textFilter").text(textFilter).endTag("", "textFilter");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing trigger element or the end of the document. name holds the most
        // recently opened element, and any text that follows is assigned to that setting. An
        // element with no text leaves its field unchanged, and text under an unknown element is
        // ignored. A textMatchType string that is not an enum name makes valueOf throw
        // IllegalArgumentException.
        String name = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                // text after a closing tag belongs to no setting
                name = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (name == null) {
                    // Skips text that comes after a closing tag, such as whitespace between
                    // elements.
                    continue;
                } else if ("useDefaultName".equals(name)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(name)) {
                    this.name = text;
                } else if ("enabled".equals(name)) {
                    enabled = Boolean.parseBoolean(text);
                } else if ("packageNameFilter".equals(name)) {
                    packageNameFilter = text;
                } else if ("textMatchType".equals(name)) {
                    textMatchType = TextMatchType.valueOf(text);
                } else if ("textFilter".equals(name)) {
                    textFilter = text;
                }
            }
        }
    }

    /**
     * Fills the inflated fields from existingTrigger when it is of this class, and uses defaults
     * otherwise. It then attaches listeners that rebuild the default name from the current field
     * contents. Both setSelection and values()[position] treat a spinner position as the
     * TextMatchType ordinal.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup settingsViewGroup, Trigger2 existingTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.trigger_notification_screen_displayed, settingsViewGroup);

        final TextView enableAccessibilityTextView = (TextView) settingsViewGroup.findViewById(R.id.enable_accessibility_text_view);
        final EditText packageNameEditText = (EditText) settingsViewGroup.findViewById(R.id.package_name_edit_text);
        final Button packageNameButton = (Button) settingsViewGroup.findViewById(R.id.package_name_button);
        final Spinner textMatchTypeSpinner = (Spinner) settingsViewGroup.findViewById(R.id.text_match_type_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, textMatchTypeSpinner, "TextMatchType.", TextMatchType.class);

        final EditText textFilterEditText = (EditText) settingsViewGroup.findViewById(R.id.text_filter_edit_text);

        if (existingTrigger instanceof NotificationScreenDisplayedTrigger) {
            NotificationScreenDisplayedTrigger t = (NotificationScreenDisplayedTrigger) existingTrigger;

            packageNameEditText.setText(t.packageNameFilter);
            textMatchTypeSpinner.setSelection(t.textMatchType.ordinal());
            textFilterEditText.setText(t.textFilter);
        } else {
            packageNameEditText.setText("");
            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
            textFilterEditText.setText("");
        }

        // The accessibility hint is visible only while AccessibilityService is not running.
        // Clicking it opens the system accessibility settings, and handleActivityResult repeats
        // this same visibility check.
        enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);

        enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.startActivityForResultSafely(triggerActivity,
                        new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            }
        });

        textMatchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                triggerActivity.setDefaultName(
                        buildDisplayName(triggerActivity,
                                packageNameEditText.getText().toString(),
                                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                                textFilterEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // One watcher serves both text fields, so editing either field rebuilds the name from all
        // three current values.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                triggerActivity.setDefaultName(
                        buildDisplayName(triggerActivity,
                                packageNameEditText.getText().toString(),
                                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                                textFilterEditText.getText().toString()));
            }
        };

        packageNameEditText.addTextChangedListener(textWatcher);
        textFilterEditText.addTextChangedListener(textWatcher);

        AppPicker.setupFilteredPackagePicker(
                triggerActivity,
                new ArrayList<AppPicker.AppInfo>(),
                AppPicker.AppFilter.ALL_PACKAGES,
                false,
                packageNameEditText,
                null,
                false,
                packageNameButton);

        // The text watchers were attached after setText, so they did not fire for the initial
        // values; this call sets the name for them.
        triggerActivity.setDefaultName(buildDisplayName(triggerActivity,
                packageNameEditText.getText().toString(),
                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                textFilterEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(final TriggerActivity triggerActivity, final ViewGroup settingsViewGroup, int requestCode, int responseCode, Intent data) {
        final TextView enableAccessibilityTextView = (TextView) settingsViewGroup.findViewById(R.id.enable_accessibility_text_view);
        enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void saveSettingsView(final ViewGroup settingsViewGroup) {
        // Copies the view values into the fields without registering again. A trigger that is
        // already registered keeps its old compiled pattern until it is registered again.
        packageNameFilter = ((EditText) settingsViewGroup.findViewById(R.id.package_name_edit_text)).getText().toString();
        textMatchType = TextMatchType.values()[((Spinner) settingsViewGroup.findViewById(R.id.text_match_type_spinner)).getSelectedItemPosition()];
        textFilter = ((EditText) settingsViewGroup.findViewById(R.id.text_filter_edit_text)).getText().toString();
    }

    /**
     * Adds the three filter settings to the superclass comparison. registered, pattern and the
     * static counter take no part in it.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final NotificationScreenDisplayedTrigger that = (NotificationScreenDisplayedTrigger) o;

        if (!packageNameFilter.equals(that.packageNameFilter)) return false;
        if (!textFilter.equals(that.textFilter)) return false;
        if (textMatchType != that.textMatchType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal triggers get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        result = 31 * result + textMatchType.hashCode();
        result = 31 * result + textFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher stringMatcher) {
        // Searches the name and both filter strings, but not the match type.
        return stringMatcher.matches(getName(), packageNameFilter, textFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds to the set returned by the superclass the three variables that handleIntent sets.
        Set<SettingKey> variableSet = super.getVariables();

        variableSet.add(Variables.TITLE);
        variableSet.add(Variables.PACKAGE_NAME);
        variableSet.add(Variables.APP_NAME);

        return variableSet;
    }

    /**
     * Ordinals serve as spinner positions, and names are stored in XML and used as label keys.
     * Reordering the constants changes the spinner mapping, and renaming one breaks reading XML
     * that was already saved.
     */
    private enum TextMatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }
}
