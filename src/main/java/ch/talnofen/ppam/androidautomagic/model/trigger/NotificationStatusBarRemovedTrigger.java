/*
 * Runs flows when a notification is removed from the status bar, on Android 4.3 (API 18) and
 * later. register compiles the text pattern, adds this trigger as a listener and records a filter
 * in the shared static activeTriggers list, and unregister undoes all three. Removal events arrive
 * as broadcast intents. handleIntent filters them by a package glob list, by ongoing, regular and
 * group-summary flags and by one chosen text field, then fills Variables from the intent extras
 * and the stored notification and runs the flows. Settings move between the settings view and the
 * fields, and writeXml and readXml persist them under matching tag names.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.NotificationHolder;
import ch.talnofen.ppam.androidautomagic.LocalDataMediator;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationFilter;
import ch.talnofen.ppam.androidautomagic.model.NotificationTextStyle;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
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
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NotificationStatusBarRemovedTrigger extends Trigger implements TriggerListener {

    /**
     * Counts instances that are currently registered. It rises only when register succeeds and
     * falls only when unregister finds this instance registered, so an unregister without a
     * register leaves it unchanged.
     */
    public static int registeredCount = 0;
    private static final Logger logger = Logger.getLogger(NotificationStatusBarRemovedTrigger.class.getName());
    /**
     * The single action this trigger listens for. handleIntent compares against the same literal
     * string, so the two must be changed together.
     */
    private static final String[] actions = new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_REMOVED"};
    /**
     * Comma-separated list of package globs, split by ListParser in handleIntent. A notification
     * passes when any one entry matches its package name.
     */
    private String packageNameFilter = "";
    /**
     * The notification text field that the text filter is applied to. The default, TEXT, matches
     * the defaults restored in initSettingsView.
     */
    private NotificationTextStyle textMatchField = NotificationTextStyle.TEXT;
    private TextMatchType textMatchType = TextMatchType.CONTAINS_TEXT;
    private String textFilter = "";
    /**
     * If both ignoreRegular and ignoreOngoing are true, every notification is dropped: an ongoing
     * one fails the first check in handleIntent and any other one fails the second.
     */
    private boolean ignoreRegular = false;
    private boolean ignoreOngoing = false;
    private boolean ignoreGroupSummary = false;

    /**
     * Guards unregister so that the listener removal, active-trigger removal and count decrement
     * happen at most once for each successful register.
     */
    private boolean registered = false;
    /**
     * Compiled GLOB or REGEX filter, set in register and cleared in unregister. It stays null for
     * CONTAINS_TEXT, and in that mode handleIntent never reads it.
     */
    private Pattern pattern;
    /**
     * Shared across all instances. Each registered trigger adds exactly one NotificationFilter
     * here and removes that same entry when unregistered.
     */
    public static ArrayList<NotificationFilter> activeTriggers = new ArrayList<>();
    /**
     * Holds the exact object added to activeTriggers, so that removeActiveTrigger can pass the
     * same instance to remove.
     */
    private Object registration;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Returning null means no disclaimer. Below API 18 the warning tells the user the trigger
        // will not work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version,
                            "4.3 (Jelly Bean, API 18)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context c) {
        // Builds the name from the saved fields. initSettingsView calls buildDisplayName with live
        // widget values instead.
        return buildDisplayName(c, packageNameFilter, textMatchField, textMatchType, textFilter);
    }

    private String buildDisplayName(Context c, String packageNameFilter, NotificationTextStyle textMatchField,
                                    TextMatchType textMatchType, String textFilter) {
        // An empty CONTAINS_TEXT filter matches every text, because every string contains "". The
        // short name therefore shows only the package filter. Any other type, or a non-empty
        // filter, also shows the field, the match type and the filter text, with labels looked up
        // by enum name.
        if ("".equals(textFilter) && textMatchType == TextMatchType.CONTAINS_TEXT) {
            return c.getResources().getString(R.string.trigger_notification_status_bar_removed_default_name,
                    packageNameFilter);
        } else {
            return c.getResources().getString(R.string.trigger_notification_status_bar_removed_filter_default_name,
                    packageNameFilter, LocalizedLabels.getLabel("NotificationTextMatchField." + textMatchField.name()),
                    LocalizedLabels.getLabel("TextMatchType." + textMatchType.name()), textFilter);
        }
    }

    @Override
    public boolean register(ActionManagerService a) {
        // Registration is refused below API 18. The user gets an error notification that points at
        // the first attached flow, or at no flow if none are attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) +
                        " this trigger does not work on Android API version < 4.3 (Jelly Bean, API 18)");
            }

            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            a.showErrorNotification(a.getString(R.string.error_title),
                    a.getString(R.string.trigger_does_not_work_prior_to_api_version,
                            "4.3 (Jelly Bean, API 18)"), flow, -1);
            return false;
        }

        // The pattern is compiled once here rather than for every event. GLOB is converted to a
        // regex and matched with DOTALL and CASE_INSENSITIVE. REGEX is compiled with no flags, so
        // it stays case-sensitive unless the user adds inline flags.
        try {
            if (textMatchType == TextMatchType.GLOB) {
                pattern = Pattern.compile(GlobUtils.globToRegex(textFilter), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            } else if (textMatchType == TextMatchType.REGEX) {
                pattern = Pattern.compile(textFilter);
            } else {
                pattern = null;
            }
        } catch (Exception e) {
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            a.showErrorNotification(a.getString(R.string.error_title),
                    a.getString(R.string.invalid_pattern, textFilter), flow, -1);
            return false;
        }
        // These three steps happen only after the pattern compiled. unregister reverses them,
        // guarded by the registered flag.
        registeredCount++;
        a.addTriggerListener(this);
        registered = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addActiveTrigger();
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService a) {
        // Only a registered instance touches the listener list, the shared activeTriggers list and
        // the count, so calling unregister twice is harmless. The log line below is written either
        // way.
        if (registered) {
            a.removeTriggerListener(this);
            registered = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                removeActiveTrigger();
            }

            registeredCount--;
            // The pattern is dropped here. After unregister, a GLOB or REGEX trigger cannot match
            // until register compiles it again.
            pattern = null;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @TargetApi(18)
    private void addActiveTrigger() {
        // The filter captures the package filter and the three ignore flags as they are at
        // registration. Settings saved later take effect only after unregister and register.
        registration = new NotificationFilter.PatternNotificationFilter(packageNameFilter, ignoreOngoing, ignoreRegular, ignoreGroupSummary);
        activeTriggers.add((NotificationFilter) registration);
    }

    @TargetApi(18)
    private void removeActiveTrigger() {
        // Clearing registration after removal keeps a later removeActiveTrigger from removing a
        // stale entry a second time.
        activeTriggers.remove(registration);
        registration = null;
    }

    @Override
    public boolean handleIntent(ActionManagerService a, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Intents with any other action fall through to the final return false without being
        // processed.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_REMOVED".equals(intent.getAction())) {

            // A disabled trigger stays registered but ignores events. The check comes before any
            // extras are read.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // Notification shared data
            String tickerText = intent.getStringExtra("ticker_text");
            String title = intent.getStringExtra("title");
            String contentTitle = intent.getStringExtra("content_title");
            String contentBigTitle = intent.getStringExtra("content_title_big");
            String contentText = intent.getStringExtra("text");
            String contentBigText = intent.getStringExtra("text_big");
            // A missing package name becomes "" so the glob matching below never calls matches on
            // null.
            String packageName = Preconditions.firstNonNull(intent.getStringExtra("package_name"), "");
            // -1 is the default when the sender left out the visibility or id extra.
            int visibility = intent.getIntExtra("visibility", -1);
            int notificationId = intent.getIntExtra("id", -1);

            // Notification handling data
            int notificationFlags = intent.getIntExtra("flags", 0);
            long notificationTime = intent.getLongExtra("when", 0);
            int notificationNumber = intent.getIntExtra("number", 0);

            boolean notificationDefaultVibrate = intent.getBooleanExtra("vibrate_default", false);
            long[] notificationVibrationPattern = intent.getLongArrayExtra("vibrate_pattern");
            boolean notificationDefaultSound = intent.getBooleanExtra("sound_default", false);
            Uri notificationSound = intent.getParcelableExtra("sound_uri");

            boolean packageMatch = false;
            // Each comma-separated entry is turned from a glob into a regex and matched against
            // the whole package name. The loop stops at the first hit. If no entry matches,
            // including when the parsed list is empty, the method returns false without running
            // flows.
            List<String> packageNameFilters = ListParser.parseLine(packageNameFilter);
            for (String packageNameFilter : packageNameFilters) {
                if (packageName.matches(GlobUtils.globToRegex(packageNameFilter))) {
                    packageMatch = true;
                    break;
                }
            }

            if (packageMatch) {
                // The ongoing state comes from FLAG_ONGOING_EVENT in the intent's flags. Exactly
                // one of the two ignore checks can apply to a given notification.
                if (ignoreOngoing && BitFlags.containsFlags(notificationFlags, Notification.FLAG_ONGOING_EVENT)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " ignoring ongoing event");
                    }
                    return false;
                } else if (ignoreRegular && !BitFlags.containsFlags(notificationFlags, Notification.FLAG_ONGOING_EVENT)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " ignoring regular event");
                    }
                    return false;
                }

                // The full Notification object does not travel in the intent. It is looked up in
                // LocalDataMediator under the key the sender put in the extras.
                final String notificationDataKey = intent.getStringExtra("notification_data_key");
                NotificationHolder notificationHolder = (NotificationHolder) LocalDataMediator.INSTANCE.get(notificationDataKey);

                // If no holder is found under that key, the notification cannot be checked for
                // group summary and is not ignored. The same missing holder also skips the extras,
                // media, group and channel variables further down.
                if (ignoreGroupSummary && notificationHolder != null && NotificationFilter.PatternNotificationFilter.isGroupSummary(notificationHolder.getNotification())) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " ignoring group summary");
                    }
                    return false;
                }

                // A null text extra becomes "", so the chosen field can always be matched. A field
                // constant not listed in the switch leaves the empty string.
                String textToMatch = "";
                switch (textMatchField) {
                    case CONTENT_TITLE:
                        textToMatch = Preconditions.firstNonNull(contentTitle, "");
                        break;
                    case CONTENT_TITLE_BIG:
                        textToMatch = Preconditions.firstNonNull(contentBigTitle, "");
                        break;
                    case TEXT:
                        textToMatch = Preconditions.firstNonNull(contentText, "");
                        break;
                    case TEXT_BIG:
                        textToMatch = Preconditions.firstNonNull(contentBigText, "");
                        break;
                }

                boolean filterMatch = false;
                // CONTAINS_TEXT lowercases both sides. For example, filter "Mail" matches text
                // "New mail arrived", and an empty filter matches every notification.
                if (textMatchType == TextMatchType.CONTAINS_TEXT) {
                    filterMatch = textToMatch.toLowerCase().contains(textFilter.toLowerCase());
                } else {
                    // matches() requires the whole text to match, not a part of it. REGEX "mail"
                    // does not match "New mail arrived", but ".*mail.*" does. With a null pattern,
                    // as on an unregistered instance, nothing matches.
                    if (pattern != null) {
                        Matcher matcher = pattern.matcher(textToMatch);
                        filterMatch = matcher.matches();
                    }
                }

                if (filterMatch) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    ExecutionContext executionContext = new ExecutionContext(a);

                    // The variables layer on top of the global variables. Each one comes from the
                    // extras read above, not from the live notification.
                    Variables variables = new Variables(a.getGlobalVariables(), this);
                    variables.set(Variables.TITLE, title);
                    variables.set(Variables.NOTIFICATION_TITLE, contentTitle);
                    variables.set(Variables.NOTIFICATION_TITLE_BIG, contentBigTitle);
                    variables.set(Variables.NOTIFICATION_TEXT, contentText);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        variables.set(Variables.NOTIFICATION_TEXT_BIG, contentBigText);
                    }
                    variables.set(Variables.PACKAGE_NAME, packageName);
                    variables.set(Variables.NOTIFICATION_VISIBILITY, visibility);
                    variables.set(Variables.ID, notificationId);
                    variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(a, packageName));
                    variables.set(Variables.NOTIFICATION_ONGOING, BitFlags.containsFlags(notificationFlags, Notification.FLAG_ONGOING_EVENT));
                    variables.set(Variables.NOTIFICATION_FOREGROUND_SERVICE, BitFlags.containsFlags(notificationFlags, Notification.FLAG_FOREGROUND_SERVICE));
                    variables.set(Variables.NOTIFICATION_LOCAL_ONLY, BitFlags.containsFlags(notificationFlags, Notification.FLAG_LOCAL_ONLY));
                    variables.set(Variables.NOTIFICATION_WHEN, notificationTime);
                    // The count is published only when it is positive. A missing extra defaults to
                    // 0, so flows see no NOTIFICATION_NUMBER at all rather than 0.
                    if (notificationNumber > 0) {
                        variables.set(Variables.NOTIFICATION_NUMBER, Long.valueOf(notificationNumber));
                    }
                    variables.set(Variables.NOTIFICATION_VIBRATE_DEFAULT, notificationDefaultVibrate);
                    // The vibration pattern and sound URI are optional extras. Their variables are
                    // left unset when absent instead of being set to null.
                    if (notificationVibrationPattern != null) {
                        variables.set(Variables.NOTIFICATION_VIBRATE_PATTERN, Values.toLongList(notificationVibrationPattern));
                    }
                    variables.set(Variables.NOTIFICATION_SOUND_DEFAULT, notificationDefaultSound);
                    if (notificationSound != null) {
                        variables.set(Variables.NOTIFICATION_SOUND_URI, notificationSound.toString());
                    }

                    // Each helper runs only on the API level that its notification fields need,
                    // and only when the stored notification was found.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && notificationHolder != null) {
                        NotificationHelper.populateNotificationExtras(notificationHolder.getNotification(), variables);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notificationHolder != null) {
                        NotificationHelper.populateNotificationMedia(notificationHolder.getNotification(), variables);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationHolder != null) {
                        NotificationHelper.populateNotificationGroup(notificationHolder.getNotification(), variables);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationHolder != null) {
                        NotificationHelper.populateNotificationChannel(notificationHolder.getNotification(), variables);
                    }
                    variables.set(Variables.NOTIFICATION_TICKER_TEXT, tickerText);

                    // The flows run, and the method still returns false. It returns false on every
                    // path.
                    executeFlows(executionContext, this, variables);

                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // Returns the shared static array itself, not a copy.
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService a, XmlSerializer s, boolean toClipboard) throws IOException {
        // Each tag name written here must match the name readXml looks for. A renamed tag would be
        // silently skipped on import, and the field would keep its default.
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");
        s.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        s.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        // Enums are written by name, so reordering their constants does not break saved data,
        // while renaming one does.
        s.startTag("", "textMatchField").text(textMatchField.name()).endTag("", "textMatchField");
        s.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");
        s.startTag("", "textFilter").text(textFilter).endTag("", "textFilter");
        s.startTag("", "ignoreRegular").text(String.valueOf(ignoreRegular)).endTag("", "ignoreRegular");
        s.startTag("", "ignoreOngoing").text(String.valueOf(ignoreOngoing)).endTag("", "ignoreOngoing");
        s.startTag("", "ignoreGroupSummary").text(String.valueOf(ignoreGroupSummary)).endTag("", "ignoreGroupSummary");
    }

    @Override
    public void readXml(ActionManagerService a, XmlPullParser p, ImportState importState) throws IOException, XmlPullParserException {
        // currentTag remembers the element whose text is being read and is cleared at each end
        // tag. An empty element yields no TEXT event, so its field keeps the value it had before.
        String currentTag = null;
        while (true) {
            int type = p.next();
            if (type == XmlPullParser.START_TAG) {
                currentTag = p.getName();
            } else if (type == XmlPullParser.TEXT) {
                String text = p.getText();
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
                        // valueOf throws IllegalArgumentException for a name not in the enum,
                        // which aborts the import.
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
            } else if (type == XmlPullParser.END_TAG) {
                // Parsing stops at the closing trigger element, so the parser is left just after
                // this trigger's data. A truncated document ends at END_DOCUMENT instead of
                // looping forever.
                if ("trigger".equals(p.getName())) {
                    break;
                }
                currentTag = null;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    @TargetApi(18)
    public void initSettingsView(final TriggerActivity a, ViewGroup container, Trigger2 t) {
        LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_notification_status_bar_removed, container);

        final TextView enableNotificationDetectorTextView = (TextView) container.findViewById(R.id.enable_notification_detector_text_view);

        final EditText packageNameEdit = (EditText) container.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) container.findViewById(R.id.package_name_button);

        final Spinner textMatchFieldSpinner = (Spinner) container.findViewById(R.id.text_match_field_spinner);
        // Spinner positions are treated as enum ordinals here and in saveSettingsView. The spinner
        // entries must therefore stay in enum declaration order.
        SpinnerUtils.populateEnumSpinner(a, textMatchFieldSpinner, "NotificationTextMatchField.", NotificationTextStyle.class);

        final Spinner textMatchTypeSpinner = (Spinner) container.findViewById(R.id.text_match_type_spinner);
        SpinnerUtils.populateEnumSpinner(a, textMatchTypeSpinner, "TextMatchType.", TextMatchType.class);

        final EditText textFilterEdit = (EditText) container.findViewById(R.id.text_filter_edit_text);

        final CheckBox ignoreRegularCheckBox = (CheckBox) container.findViewById(R.id.ignore_regular_check_box);
        final CheckBox ignoreOngoingCheckBox = (CheckBox) container.findViewById(R.id.ignore_ongoing_check_box);
        final CheckBox ignoreGroupSummaryCheckBox = (CheckBox) container.findViewById(R.id.ignore_group_summary_check_box);

        // Values are copied from t only when it is the same trigger type. For a new trigger, or a
        // different one, the widgets get the same defaults as the field initializers.
        if (t instanceof NotificationStatusBarRemovedTrigger) {
            NotificationStatusBarRemovedTrigger trigger = (NotificationStatusBarRemovedTrigger) t;

            packageNameEdit.setText(trigger.packageNameFilter);
            textMatchFieldSpinner.setSelection(trigger.textMatchField.ordinal());
            textMatchTypeSpinner.setSelection(trigger.textMatchType.ordinal());
            textFilterEdit.setText(trigger.textFilter);
            ignoreRegularCheckBox.setChecked(trigger.ignoreRegular);
            ignoreOngoingCheckBox.setChecked(trigger.ignoreOngoing);
            ignoreGroupSummaryCheckBox.setChecked(trigger.ignoreGroupSummary);
        } else {
            packageNameEdit.setText("");
            textMatchFieldSpinner.setSelection(NotificationTextStyle.TEXT.ordinal());
            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
            textFilterEdit.setText("");
            ignoreRegularCheckBox.setChecked(false);
            ignoreOngoingCheckBox.setChecked(false);
            ignoreGroupSummaryCheckBox.setChecked(false);
        }

        // The hint about enabling the notification detector is never shown below API 18. From API
        // 18 on, it shows only while NotificationDetectorService is not running, and tapping it
        // opens the notification listener settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationDetectorTextView.setVisibility(View.GONE);
        } else {
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
            enableNotificationDetectorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openNotificationListenerSettings(a);
                }
            });
        }

        // The listener rebuilds the default name from the current widget values rather than from
        // the saved fields, so the name follows edits before they are saved.
        AdapterView.OnItemSelectedListener updateDisplayNameOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                a.setDefaultName(buildDisplayName(a, packageNameEdit.getText().toString(),
                        NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textFilterEdit.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        textMatchFieldSpinner.setOnItemSelectedListener(updateDisplayNameOnItemSelectedListener);
        textMatchTypeSpinner.setOnItemSelectedListener(updateDisplayNameOnItemSelectedListener);

        // The same rebuild runs after edits to the package or filter text, so all four inputs keep
        // the suggested name current.
        SimpleTextWatcher updateDisplayNameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                a.setDefaultName(buildDisplayName(a, packageNameEdit.getText().toString(),
                        NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textFilterEdit.getText().toString()));
            }
        };
        packageNameEdit.addTextChangedListener(updateDisplayNameTextWatcher);
        textFilterEdit.addTextChangedListener(updateDisplayNameTextWatcher);

        // Connects the package button to the app picker helper, with packageNameEdit as the target
        // field and an empty starting app list.
        AppPicker.setupFilteredPackagePicker(a, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES, false,
                packageNameEdit, null, false, packageNameButton);

        // Sets the initial default name once, from the values placed in the widgets above.
        a.setDefaultName(buildDisplayName(a, packageNameEdit.getText().toString(),
                NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                textFilterEdit.getText().toString()));
    }

    @Override
    public void handleActivityResult(TriggerActivity a, ViewGroup container, int requestCode, int resultCode, Intent data) {
        // This refreshes the detector hint after returning from another activity, since the
        // user may have changed the service state there.
        TextView enableNotificationDetectorTextView = (TextView) container.findViewById(R.id.enable_notification_detector_text_view);
        // The hint visibility is only updated from API 18 on. Below that, initSettingsView has
        // already hidden it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void updateSettingsView(TriggerActivity a, LinearLayout container, Trigger2 currentTrigger) {
        // Refreshes the detector hint whenever the settings view is updated, using the same
        // running check as initSettingsView.
        super.updateSettingsView(a, container, currentTrigger);
        TextView triggerGuiTextView = (TextView) container.findViewById(R.id.enable_notification_detector_text_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            triggerGuiTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup container) {
        // Reads every setting back from the widgets. The spinner positions map to enum constants
        // by ordinal, matching how initSettingsView set them.
        packageNameFilter = ((EditText) container.findViewById(R.id.package_name_edit_text)).getText().toString();
        textMatchField = NotificationTextStyle.values()[((Spinner) container.findViewById(R.id.text_match_field_spinner)).getSelectedItemPosition()];
        textMatchType = TextMatchType.values()[((Spinner) container.findViewById(R.id.text_match_type_spinner)).getSelectedItemPosition()];
        textFilter = ((EditText) container.findViewById(R.id.text_filter_edit_text)).getText().toString();
        ignoreRegular = ((CheckBox) container.findViewById(R.id.ignore_regular_check_box)).isChecked();
        ignoreOngoing = ((CheckBox) container.findViewById(R.id.ignore_ongoing_check_box)).isChecked();
        ignoreGroupSummary = ((CheckBox) container.findViewById(R.id.ignore_group_summary_check_box)).isChecked();
    }

    /**
     * Covers the superclass state plus all seven settings. Runtime state such as the registered
     * flag, the compiled pattern and the registration is excluded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NotificationStatusBarRemovedTrigger that = (NotificationStatusBarRemovedTrigger) o;

        return ignoreOngoing == that.ignoreOngoing &&
                ignoreRegular == that.ignoreRegular &&
                ignoreGroupSummary == that.ignoreGroupSummary &&
                packageNameFilter.equals(that.packageNameFilter) &&
                textFilter.equals(that.textFilter) &&
                textMatchField == that.textMatchField &&
                textMatchType == that.textMatchType;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the usual multiply-by-31 scheme, so equal
        // triggers get equal hashes.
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
        // A search hit on the trigger name, the package filter or the text filter selects this
        // trigger.
        return stringMatcher.matches(getName(), packageNameFilter, textFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Extends the superclass set with the variables this trigger can provide, gated by API
        // level in the same way that handleIntent gates what it sets.
        Set<SettingKey> settings = super.getVariables();
        settings.add(Variables.TITLE);
        settings.add(Variables.NOTIFICATION_TITLE);
        settings.add(Variables.NOTIFICATION_TITLE_BIG);
        settings.add(Variables.NOTIFICATION_TEXT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.add(Variables.NOTIFICATION_TEXT_BIG);
        }
        settings.add(Variables.PACKAGE_NAME);
        settings.add(Variables.APP_NAME);
        settings.add(Variables.NOTIFICATION_VISIBILITY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.add(Variables.ID);
        }
        settings.add(Variables.NOTIFICATION_ONGOING);
        settings.add(Variables.NOTIFICATION_FOREGROUND_SERVICE);
        settings.add(Variables.NOTIFICATION_LOCAL_ONLY);
        settings.add(Variables.NOTIFICATION_WHEN);
        settings.add(Variables.NOTIFICATION_NUMBER);
        settings.add(Variables.NOTIFICATION_VIBRATE_DEFAULT);
        settings.add(Variables.NOTIFICATION_VIBRATE_PATTERN);
        settings.add(Variables.NOTIFICATION_SOUND_URI);
        settings.add(Variables.NOTIFICATION_SOUND_DEFAULT);
        // These KitKat-level entries correspond to the notification extras that
        // populateNotificationExtras fills in when the stored notification is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.add(Variables.NOTIFICATION_SUB_TEXT);
            settings.add(Variables.NOTIFICATION_INFO_TEXT);
            settings.add(Variables.NOTIFICATION_SUMMARY_TEXT);
            settings.add(Variables.NOTIFICATION_TEXT_LINES);
            settings.add(Variables.NOTIFICATION_PEOPLE);
            settings.add(Variables.NOTIFICATION_PROGRESS);
            settings.add(Variables.NOTIFICATION_PROGRESS_MAX);
            settings.add(Variables.NOTIFICATION_PROGRESS_INDETERMINATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.add(Variables.NOTIFICATION_CATEGORY);
            settings.add(Variables.NOTIFICATION_ACCENT_COLOR);
            settings.add(Variables.NOTIFICATION_MEDIA_SESSION);
        }
        settings.add(Variables.NOTIFICATION_TICKER_TEXT);
        return settings;
    }

    /**
     * Selects how textFilter is applied in handleIntent. CONTAINS_TEXT is a case-insensitive
     * substring test, GLOB is a case-insensitive whole-text glob, and REGEX is a whole-text regex
     * with no added flags.
     */
    private enum TextMatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }
}
