/*
 * Turns a broadcast about a newly shown status-bar notification into flow runs when the
 * notification's package and text match this trigger's settings. register compiles the text
 * pattern and, on API 18 and later, adds a filter entry to the shared static TRIGGERS list;
 * unregister undoes both. handleIntent filters each broadcast by package globs, the ongoing and
 * group-summary flags and the chosen text field, then fills a Variables set from intent extras and
 * the NotificationHolder kept in LocalDataMediator before calling Trigger.executeFlows. The
 * settings view, the XML form and equals all use the same seven configuration fields.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.NotificationHolder;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationFilter;
import ch.talnofen.ppam.androidautomagic.model.NotificationTextStyle;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.LocalDataMediator;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.firstNonNull;

public class NotificationStatusBarDisplayedTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(NotificationStatusBarDisplayedTrigger.class.getName());

    /**
     * Only this one broadcast action is returned by getActions, and handleIntent checks for the
     * same string before doing any work.
     */
    private static final String[] ACTIONS = {
            "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_DISPLAYED"
    };

    /**
     * Raised by each successful register and lowered by each unregister that finds this trigger
     * registered, so it counts the live registrations across all instances.
     */
    public static int registrationCount;
    /**
     * Shared by every instance: on API 18 and later each registered trigger keeps exactly one
     * PatternNotificationFilter here, added in addEntry and removed in removeEntry.
     */
    public static ArrayList<NotificationFilter> TRIGGERS = new ArrayList<>();
    
    /**
     * Parsed by ListParser.parseLine into entries, and each entry is turned into a regex by
     * GlobUtils and must match the whole package name.
     */
    private String packageNameFilter = ""; // glob allowed
    private NotificationTextStyle textMatchField = NotificationTextStyle.TEXT;
    private TextMatchType textMatchType = TextMatchType.CONTAINS_TEXT;
    private String textFilter = "";
    /**
     * Built by register from textFilter, cleared by unregister, and read by handleIntent only for
     * GLOB and REGEX; while it is null those two modes match nothing.
     */
    private Pattern pattern;        // quasi cached field
    /**
     * Together with ignoreOngoing this splits events on FLAG_ONGOING_EVENT; with both set, every
     * event is rejected.
     */
    private boolean ignoreRegular = false;
    private boolean ignoreOngoing = false;
    private boolean ignoreGroupSummary = false;

    /**
     * Holds the exact filter object put into TRIGGERS, so removeEntry can take out this trigger's
     * entry and no other.
     */
    private Object registeredEntry;

    /**
     * Keeps unregister from lowering registrationCount or removing the listener twice, and from
     * doing so after a register that failed.
     */
    private boolean registered = false;
    
    /**
     * Chooses how textFilter is compared with the chosen text field; the constants' order is saved
     * as spinner positions in the settings view.
     */
    private enum TextMatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }

    @Override
    public String getDefaultName(Context context) {
        // Built from the saved fields; the settings view calls buildName with the values on screen
        // instead.
        return buildName(context, packageNameFilter, textMatchField, textMatchType, textFilter);
    }

    /**
     * Picks the short name when no text filtering applies: an empty filter in CONTAINS_TEXT mode
     * matches every text, since any string contains "". For example, package "com.example.*" with
     * an empty filter gives the short form, while the same package with filter "hello" in GLOB
     * mode adds the field and mode labels and the filter to the name.
     */
    private String buildName(Context context, String packageNameFilter, NotificationTextStyle textMatchField, TextMatchType textMatchType, String textFilter) {
        if ("".equals(textFilter) && (textMatchType == TextMatchType.CONTAINS_TEXT)) {
            return context.getResources().getString(R.string.trigger_notification_status_bar_displayed_default_name, packageNameFilter);
        } else {
            String textMatchFieldLabel = LocalizedLabels.getLabel("NotificationTextMatchField." + textMatchField.name());
            String textMatchTypeLabel = LocalizedLabels.getLabel("TextMatchType." + textMatchType.name());
            return context.getResources().getString(R.string.trigger_notification_status_bar_displayed_filter_default_name, packageNameFilter, textMatchFieldLabel, textMatchTypeLabel, textFilter);
        }
    }
    
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Compiling here, before anything is registered, means a bad pattern fails the whole
        // registration instead of failing later for each notification. GLOB mode is
        // case-insensitive and DOTALL, so "*" can also match across line breaks; REGEX mode uses
        // the user's pattern with no flags, so it is case-sensitive.
        try {
            if (textMatchType == TextMatchType.GLOB) {
                pattern = Pattern.compile(GlobUtils.globToRegex(textFilter), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            } else if (textMatchType == TextMatchType.REGEX) {
                pattern = Pattern.compile(textFilter);
            } else {
                pattern = null;
            }
        } catch (Exception ex) {
            // The error notification is tied to the first flow of this trigger if there is one,
            // else to none; the method returns false before raising the count or adding the
            // listener.
            Flow invalidFlow = null;
            if (!getFlows().isEmpty()) {
                invalidFlow = getFlows().iterator().next();
            }
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title), actionManagerService.getString(R.string.invalid_pattern, textFilter), invalidFlow, -1);
            return false;
        }
        
        registrationCount++;
        actionManagerService.addTriggerListener((TriggerListener) this);
        registered = true;

        // The filter entry is added only on API 18 and later; unregister uses the same check so
        // that adding and removing stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addEntry();
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Does nothing if register failed or unregister was already called, apart from the log
        // line below.
        if (registered) {
            actionManagerService.removeTriggerListener((TriggerListener) this);
            registered = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                removeEntry();
            }

            registrationCount--;
            // Dropping the compiled pattern means that text changed while the trigger was
            // unregistered takes effect at the next register.
            pattern = null;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Stores the new entry in registeredEntry before adding it, and the entry takes only the
     * package filter and the three ignore flags, not the text settings.
     */
    private void addEntry() {
        registeredEntry = new NotificationFilter.PatternNotificationFilter(packageNameFilter, ignoreOngoing, ignoreRegular, ignoreGroupSummary);
        TRIGGERS.add((NotificationFilter) registeredEntry);
    }

    private void removeEntry() {
        TRIGGERS.remove(registeredEntry);
        registeredEntry = null;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_DISPLAYED".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            final String title = intent.getStringExtra("title");
            final String contentTitle = intent.getStringExtra("content_title");
            final String contentTitleBig = intent.getStringExtra("content_title_big");
            final String text = intent.getStringExtra("text");
            final String textBig = intent.getStringExtra("text_big");
            // The package name falls back to "" so that the regex match below cannot fail on a
            // missing extra.
            final String packageName = firstNonNull(intent.getStringExtra("package_name"), "");
            // Missing extras fall back to -1 for visibility and id, to 0 for flags, when and
            // number, and to false for the two default flags; the string, array and Uri extras may
            // stay null.
            final int visibility = intent.getIntExtra("visibility", -1);
            final int notificationId = intent.getIntExtra("id", -1);
            final int flags = intent.getIntExtra("flags", 0);
            final long when = intent.getLongExtra("when", 0);
            final int number = intent.getIntExtra("number", 0);
            final boolean vibrateDefault = intent.getBooleanExtra("vibrate_default", false);
            final long[] vibratePattern = intent.getLongArrayExtra("vibrate_pattern");
            final boolean soundDefault = intent.getBooleanExtra("sound_default", false);
            final Uri soundUri = intent.getParcelableExtra("sound_uri");
            final String tickerText = intent.getStringExtra("ticker_text");
            boolean packageNameMatches = false;
            // Stops at the first entry that matches; String.matches needs the whole package name
            // to match, so "com.example" does not match "com.example.app" unless the glob has a
            // wildcard.
            for (String packageNamePattern: ListParser.parseLine(packageNameFilter)) {
                final String packageNameRegex = GlobUtils.globToRegex(packageNamePattern);
                if (packageName.matches(packageNameRegex)) {
                    packageNameMatches = true;
                    break;
                }
            }
            boolean matches;
            if (packageNameMatches) {
                // With FLAG_ONGOING_EVENT set in flags the event is dropped when ignoreOngoing is
                // on; without it the event is dropped when ignoreRegular is on.
                if (ignoreOngoing && BitFlags.containsFlags(flags, Notification.FLAG_ONGOING_EVENT)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring ongoing event");
                    }
                    return false;
                }
                if (ignoreRegular && !BitFlags.containsFlags(flags, Notification.FLAG_ONGOING_EVENT)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring regular event");
                    }
                    return false;
                }

                final String dataKey = intent.getStringExtra("notification_data_key");
                
                // The holder may be null when the key is missing or has no entry; the
                // group-summary check and every later use of it test for null first.
                final NotificationHolder notificationHolder = (NotificationHolder) LocalDataMediator.INSTANCE.get(dataKey);
                if (ignoreGroupSummary && (notificationHolder != null)
                        && NotificationFilter.PatternNotificationFilter.isGroupSummary(notificationHolder.getNotification())) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring group summary");
                    }
                    return false;
                }

                // A null field becomes "", so for example an empty filter in CONTAINS_TEXT mode
                // still matches a notification that has no text, while any non-empty filter does
                // not.
                final String fieldValue;
                switch (textMatchField) {
                    case CONTENT_TITLE:
                        fieldValue = firstNonNull(contentTitle, "");
                        break;
                    case CONTENT_TITLE_BIG:
                        fieldValue = firstNonNull(contentTitleBig, "");
                        break;
                    case TEXT:
                        fieldValue = firstNonNull(text, "");
                        break;
                    case TEXT_BIG:
                        fieldValue = firstNonNull(textBig, "");
                        break;
                    default:
                        fieldValue = "";
                }

                // CONTAINS_TEXT lowercases both sides, so the filter "message" matches the text
                // "New Message". The other modes call matches(), which needs the whole field to
                // match: the regex "foo" does not match "foo bar".
                if (textMatchType == TextMatchType.CONTAINS_TEXT) {
                    matches = fieldValue.toLowerCase().contains(textFilter.toLowerCase());
                } else {
                    matches = pattern != null && pattern.matcher(fieldValue).matches();
                }

                if (matches) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    final ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    // Variables are layered over the global ones and tied to this trigger, so each
                    // run gets its own set.
                    final Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

                    variables.set(Variables.TITLE, title);
                    variables.set(Variables.CONTENT_TITLE, contentTitle);
                    variables.set(Variables.CONTENT_TITLE_BIG, contentTitleBig);
                    variables.set(Variables.TEXT, text);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        variables.set(Variables.NOTIFICATION_TEXT_BIG, textBig);
                    }
                    variables.set(Variables.PACKAGE_NAME, packageName);
                    variables.set(Variables.NOTIFICATION_VISIBILITY, visibility);
                    variables.set(Variables.NOTIFICATION_ID, notificationId);
                    // APP_NAME is looked up from the package name through the service context, so
                    // it works even when no NotificationHolder is available.
                    variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, packageName));
                    variables.set(Variables.NOTIFICATION_ONGOING, BitFlags.containsFlags(flags, Notification.FLAG_ONGOING_EVENT));
                    variables.set(Variables.NOTIFICATION_FOREGROUND_SERVICE, BitFlags.containsFlags(flags, Notification.FLAG_FOREGROUND_SERVICE));
                    variables.set(Variables.NOTIFICATION_LOCAL_ONLY, BitFlags.containsFlags(flags, Notification.FLAG_LOCAL_ONLY));
                    variables.set(Variables.NOTIFICATION_WHEN, when);
                    // NOTIFICATION_NUMBER is left unset for 0 or a negative count, so flows can
                    // tell "no count" from a real count; the vibrate pattern and sound URI are
                    // likewise set only when present.
                    if (number > 0) {
                        variables.set(Variables.NOTIFICATION_NUMBER, (long) number);
                    }
                    variables.set(Variables.NOTIFICATION_VIBRATE_DEFAULT, vibrateDefault);
                    if (vibratePattern != null) {
                        variables.set(Variables.NOTIFICATION_VIBRATE_PATTERN, Values.toLongList(vibratePattern));
                    }
                    variables.set(Variables.NOTIFICATION_SOUND_DEFAULT, soundDefault);
                    if (soundUri != null) {
                        variables.set(Variables.NOTIFICATION_SOUND_URI, soundUri.toString());
                    }
                    variables.set(Variables.NOTIFICATION_TICKER_TEXT, tickerText);

                    // The steps below each need a newer API level and the NotificationHolder; each
                    // populate call adds to the same variables object before the flows start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        populateNotificationData(actionManagerService, intent, packageName, executionContext, variables);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (notificationHolder != null) {
                            NotificationHelper.populateNotificationExtras(notificationHolder.getNotification(), variables);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (notificationHolder != null) {
                            NotificationHelper.populateNotificationMedia(notificationHolder.getNotification(), variables);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (notificationHolder != null) {
                            NotificationHelper.populateNotificationGroup(notificationHolder.getNotification(), variables);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (notificationHolder != null) {
                            NotificationHelper.populateNotificationChannel(notificationHolder.getNotification(), variables);
                        }
                    }

                    // Runs only after every variable is set, since the flows read them from this
                    // variables object.
                    Trigger.executeFlows(executionContext, this, variables);
                }
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private void populateNotificationData(ActionManagerService actionManagerService, Intent intent, String packageName, ExecutionContext executionContext, Variables variables) {
        try {
            final String dataKey = intent.getStringExtra("notification_data_key");
            final NotificationHolder notificationHolder = (NotificationHolder) LocalDataMediator.INSTANCE.get(dataKey);
            if (notificationHolder != null) {
                variables.set(Variables.NOTIFICATION_PRIORITY, notificationHolder.getNotification().priority);
                variables.set(Variables.NOTIFICATION_LARGE_ICON, notificationHolder.getNotification().largeIcon);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
                // When this preference is set, NOTIFICATION_ACTION_NAMES is still set, but to an
                // empty list, so flows always find the variable.
                boolean dontPopulateText = sharedPreferences.getBoolean("dont_populate_notification_text_variables", false);

                variables.set(Variables.NOTIFICATION_ACTION_NAMES, dontPopulateText ? new ArrayList()
                        : new ArrayList(NotificationHelper.getActionButtons(actionManagerService, packageName, notificationHolder.getNotification()).keySet()));

                // The payload gives later actions in this execution the package, the holder's
                // parcelable and the notification object itself.
                executionContext.setPayload(packageName, notificationHolder.getParcelable(), notificationHolder.getNotification());
            } else if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Notification object is not available");
            }
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Notification object is not available", e);
            }
        }
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean b3) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        xmlSerializer.startTag("", "textMatchField").text(textMatchField.name()).endTag("", "textMatchField");
        xmlSerializer.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");
        xmlSerializer.startTag("", "textFilter").text(textFilter).endTag("", "textFilter");
        xmlSerializer.startTag("", "ignoreRegular").text(String.valueOf(ignoreRegular)).endTag("", "ignoreRegular");
        xmlSerializer.startTag("", "ignoreOngoing").text(String.valueOf(ignoreOngoing)).endTag("", "ignoreOngoing");
        xmlSerializer.startTag("", "ignoreGroupSummary").text(String.valueOf(ignoreGroupSummary)).endTag("", "ignoreGroupSummary");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // The tag whose text is being read; it is reset at each end tag so that whitespace between
        // elements is ignored.
        String currentTag = null;
        
        int eventType;
        do {
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returns at the closing "trigger" element, leaving the parser positioned there
                // for the caller.
                if ("trigger".equals(xmlPullParser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                // An empty element gives no TEXT event, so its field keeps its current value; for
                // example an empty textFilter element leaves the default "".
                String text = xmlPullParser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("packageNameFilter".equals(currentTag)) {
                        packageNameFilter = text;
                    } else if ("textMatchField".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant, and the exception leaves readXml.
                        textMatchField = NotificationTextStyle.valueOf(text);
                    } else if ("textMatchType".equals(currentTag)) {
                        textMatchType = TextMatchType.valueOf(text);
                    } else if ("textFilter".equals(currentTag)) {
                        textFilter = text;
                    } else if ("ignoreRegular".equals(currentTag)) {
                        ignoreRegular = Boolean.parseBoolean(text);
                    } else if ("ignoreOngoing".equals(currentTag)) {
                        ignoreOngoing = Boolean.parseBoolean(text);
                    } else if ("ignoreGroupSummary".equals(currentTag)) {
                        ignoreGroupSummary = Boolean.parseBoolean(text);
                    }
                }
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup root, Trigger2 existingTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_notification_status_bar_displayed, root);

        final TextView enableAccessibilityTextView = (TextView) root.findViewById(R.id.enable_accessibility_text_view);
        final TextView enableNotificationDetectorTextView = (TextView) root.findViewById(R.id.enable_notification_detector_text_view);
        final EditText packageNameEditText = (EditText) root.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) root.findViewById(R.id.package_name_button);
        final Spinner textMatchFieldSpinner = (Spinner) root.findViewById(R.id.text_match_field_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, textMatchFieldSpinner, "NotificationTextMatchField.", NotificationTextStyle.class);
        final Spinner textMatchTypeSpinner = (Spinner) root.findViewById(R.id.text_match_type_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, textMatchTypeSpinner, "TextMatchType.", TextMatchType.class);
        final EditText textFilterEditText = (EditText) root.findViewById(R.id.text_filter_edit_text);
        final CheckBox ignoreRegularCheckBox = (CheckBox) root.findViewById(R.id.ignore_regular_check_box);
        final CheckBox ignoreOngoingCheckBox = (CheckBox) root.findViewById(R.id.ignore_ongoing_check_box);
        final CheckBox ignoreGroupSummaryCheckBox = (CheckBox) root.findViewById(R.id.ignore_group_summary_check_box);

        // Copies the settings of an existing trigger of this type; for any other trigger or none,
        // the view shows the same defaults as the fields.
        if (existingTrigger instanceof NotificationStatusBarDisplayedTrigger) {
            NotificationStatusBarDisplayedTrigger existingNotificationTrigger = (NotificationStatusBarDisplayedTrigger) existingTrigger;
            packageNameEditText.setText(existingNotificationTrigger.packageNameFilter);
            textMatchFieldSpinner.setSelection(existingNotificationTrigger.textMatchField.ordinal());
            textMatchTypeSpinner.setSelection(existingNotificationTrigger.textMatchType.ordinal());
            textFilterEditText.setText(existingNotificationTrigger.textFilter);
            ignoreRegularCheckBox.setChecked(existingNotificationTrigger.ignoreRegular);
            ignoreOngoingCheckBox.setChecked(existingNotificationTrigger.ignoreOngoing);
            ignoreGroupSummaryCheckBox.setChecked(existingNotificationTrigger.ignoreGroupSummary);
        } else {
            packageNameEditText.setText("");
            textMatchFieldSpinner.setSelection(NotificationTextStyle.TEXT.ordinal());
            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
            textFilterEditText.setText("");
            ignoreRegularCheckBox.setChecked(false);
            ignoreOngoingCheckBox.setChecked(false);
            ignoreGroupSummaryCheckBox.setChecked(false);
        }

        // Below API 18 notifications are detected through the accessibility service, on later
        // levels through the notification listener, so only the matching hint is shown, and only
        // while that service is not running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationDetectorTextView.setVisibility(View.GONE);
            enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);
            enableAccessibilityTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // Started for a result with request code 0, so handleActivityResult can
                    // refresh the accessibility hint when the user comes back.
                    ActivityLauncher.startActivityForResultSafely(triggerActivity, intent, 0);
                }
            });
        } else {
            enableAccessibilityTextView.setVisibility(View.GONE);
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
            enableNotificationDetectorTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openNotificationListenerSettings(triggerActivity);
                }
            });
        }

        // The spinner and text listeners both rebuild the default name from the current screen
        // values, so the proposed name tracks every edit before anything is saved.
        OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                triggerActivity.setDefaultName(buildName(triggerActivity, packageNameEditText.getText().toString(), NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()], textFilterEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        
        textMatchFieldSpinner.setOnItemSelectedListener(spinnerListener);
        textMatchTypeSpinner.setOnItemSelectedListener(spinnerListener);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildName(triggerActivity, packageNameEditText.getText().toString(), NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()], textFilterEditText.getText().toString()));
            }
        };

        packageNameEditText.addTextChangedListener(textWatcher);
        textFilterEditText.addTextChangedListener(textWatcher);

        // The picker is wired to the package edit text and button, and offers all packages.
        AppPicker.setupFilteredPackagePicker(triggerActivity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES, false, packageNameEditText, null, false, packageNameButton);

        // Sets the name once for the initial values; the listeners only react to later changes.
        triggerActivity.setDefaultName(buildName(triggerActivity, packageNameEditText.getText().toString(), NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()], textFilterEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup root, int requestCode, int resultCode, Intent data) {
        TextView enableAccessibilityTextView = (TextView) root.findViewById(R.id.enable_accessibility_text_view);
        enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout root, Trigger2 existingTrigger) {
        super.updateSettingsView(triggerActivity, root, existingTrigger);

        // Rechecks whether the notification listener is running, on API 18 and later, so the hint
        // disappears once it has been enabled.
        TextView enableNotificationDetectorTextView = (TextView) root.findViewById(R.id.enable_notification_detector_text_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup root) {
        packageNameFilter = ((EditText) root.findViewById(R.id.package_name_edit_text)).getText().toString();
        textMatchField = NotificationTextStyle.values()[((Spinner) root.findViewById(R.id.text_match_field_spinner)).getSelectedItemPosition()];
        textMatchType = TextMatchType.values()[((Spinner) root.findViewById(R.id.text_match_type_spinner)).getSelectedItemPosition()];
        textFilter = ((EditText) root.findViewById(R.id.text_filter_edit_text)).getText().toString();
        ignoreRegular = ((CheckBox) root.findViewById(R.id.ignore_regular_check_box)).isChecked();
        ignoreOngoing = ((CheckBox) root.findViewById(R.id.ignore_ongoing_check_box)).isChecked();
        ignoreGroupSummary = ((CheckBox) root.findViewById(R.id.ignore_group_summary_check_box)).isChecked();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final NotificationStatusBarDisplayedTrigger that = (NotificationStatusBarDisplayedTrigger) o;

        return ignoreOngoing == that.ignoreOngoing && ignoreRegular == that.ignoreRegular
                && ignoreGroupSummary == that.ignoreGroupSummary
                && packageNameFilter.equals(that.packageNameFilter) && textFilter.equals(that.textFilter)
                && (textMatchField == that.textMatchField) && (textMatchType == that.textMatchType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal triggers get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        result = 31 * result + textMatchType.hashCode();
        result = 31 * result + textMatchField.hashCode();
        result = 31 * result + textFilter.hashCode();
        result = 31 * result + (ignoreRegular ? 1 : 0);
        result = 31 * result + (ignoreOngoing ? 1 : 0);
        result = 31 * result + (ignoreGroupSummary ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Lets a search match on the trigger's name, its package filter or its text filter.
        return stringMatcher.matches(getName(), packageNameFilter, textFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.TITLE);
        keys.add(Variables.CONTENT_TITLE);
        keys.add(Variables.CONTENT_TITLE_BIG);
        keys.add(Variables.TEXT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keys.add(Variables.NOTIFICATION_TEXT_BIG);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keys.add(Variables.NOTIFICATION_LARGE_ICON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keys.add(Variables.NOTIFICATION_PRIORITY);
        }
        keys.add(Variables.PACKAGE_NAME);
        keys.add(Variables.APP_NAME);
        keys.add(Variables.NOTIFICATION_VISIBILITY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            keys.add(Variables.NOTIFICATION_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keys.add(Variables.NOTIFICATION_ACTION_NAMES);
        }
        keys.add(Variables.NOTIFICATION_ONGOING);
        keys.add(Variables.NOTIFICATION_FOREGROUND_SERVICE);
        keys.add(Variables.NOTIFICATION_LOCAL_ONLY);
        keys.add(Variables.NOTIFICATION_WHEN);
        keys.add(Variables.NOTIFICATION_NUMBER);
        keys.add(Variables.NOTIFICATION_VIBRATE_DEFAULT);
        keys.add(Variables.NOTIFICATION_VIBRATE_PATTERN);
        keys.add(Variables.NOTIFICATION_SOUND_DEFAULT);
        keys.add(Variables.NOTIFICATION_SOUND_URI);
        // These KitKat-level keys are the ones expected from
        // NotificationHelper.populateNotificationExtras, which handleIntent calls only when a
        // NotificationHolder is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            keys.add(Variables.NOTIFICATION_SUB_TEXT);
            keys.add(Variables.NOTIFICATION_INFO_TEXT);
            keys.add(Variables.NOTIFICATION_SUMMARY_TEXT);
            keys.add(Variables.NOTIFICATION_PROGRESS);
            keys.add(Variables.NOTIFICATION_PROGRESS_MAX);
            keys.add(Variables.NOTIFICATION_PROGRESS_INDETERMINATE);
            keys.add(Variables.NOTIFICATION_SHOW_CHRONOMETER);
            keys.add(Variables.NOTIFICATION_TEXT_LINES);
            keys.add(Variables.NOTIFICATION_PEOPLE);
        }
        // These Lollipop-level keys go with the media and extras data read from the
        // NotificationHolder, so they stay unset when no holder is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            keys.add(Variables.NOTIFICATION_CATEGORY);
            keys.add(Variables.NOTIFICATION_ACCENT_COLOR);
            keys.add(Variables.NOTIFICATION_MEDIA_SESSION);
        }
        keys.add(Variables.NOTIFICATION_TICKER_TEXT);
        return keys;
    }
}
