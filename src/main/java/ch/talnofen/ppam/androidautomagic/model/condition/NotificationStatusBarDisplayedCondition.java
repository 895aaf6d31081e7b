/*
 * Decides whether any notification now shown in the status bar matches a configured package
 * filter, optional notification id, text filter and ignore flags. Its configuration lives in the
 * instance fields: createView fills widgets from them, readFromView writes widget values back, and
 * writeXml/readXml persist them under matching element names. At run time execute checks the API
 * level and hands off to evaluateNotifications. That method reads the active notifications from
 * the running NotificationDetectorService, filters them, fills flow variables from the first
 * match, stores the match count and reports the result through flow.conditionEvaluated. The
 * display name is rebuilt from live widget values on every edit.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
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

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationFilter;
import ch.talnofen.ppam.androidautomagic.model.NotificationTextStyle;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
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

/**
 * Holds the editable settings of one condition instance; equals, hashCode, writeXml and readXml
 * all cover the same set of fields, so a new setting has to be added to each of them.
 */
public class NotificationStatusBarDisplayedCondition extends Condition {

    private static final Logger LOGGER = Logger.getLogger(NotificationStatusBarDisplayedCondition.class.getName());

    /**
     * List of package globs, split by ListParser.parseLine after flow variables are resolved; a
     * notification passes if any single item matches its whole package name.
     */
    private String packageNameFilter = "";
    /**
     * When true the id is not checked at all; when false notificationId must equal the
     * notification's id.
     */
    private boolean allNotifications = true;
    /**
     * Kept as text so it can pass through VariableResolver at run time before being compared with
     * the decimal string of the notification's id.
     */
    private String notificationId = String.valueOf(1);

    /**
     * Chooses which piece of notification text is tested against textFilter.
     */
    private NotificationTextStyle textMatchField = NotificationTextStyle.TEXT;
    /**
     * Chooses how textFilter is applied; with CONTAINS_TEXT and an empty filter every notification
     * passes the text test, because any string contains "".
     */
    private TextMatchType textMatchType = TextMatchType.CONTAINS_TEXT;
    /**
     * Filter text; flow variables are substituted for CONTAINS_TEXT and GLOB, but not for REGEX.
     */
    private String textFilter = "";

    /**
     * Skips notifications without FLAG_ONGOING_EVENT; if both this and ignoreOngoing are set,
     * every notification is skipped, since each one either has the flag or lacks it.
     */
    private boolean ignoreRegular = false;
    /**
     * Skips notifications that carry FLAG_ONGOING_EVENT.
     */
    private boolean ignoreOngoing = false;
    /**
     * Skips notifications that NotificationFilter.PatternNotificationFilter.isGroupSummary reports
     * as group summaries.
     */
    private boolean ignoreGroupSummary = false;

    /**
     * createView selects spinner items by ordinal() and readFromView maps positions back through
     * values(), so the constant order must match the spinner's item order; XML stores name(), so
     * renaming a constant breaks reading saved conditions.
     */
    enum TextMatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }

    /**
     * Returns a warning below API 18, where execute always reports false; a null result means no
     * warning is shown.
     */
    @Override
    public Disclaimer getWarning(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                                  context.getString(R.string.condition_does_not_work_prior_to_api_version,
                                                                   "4.3 (Jelly Bean, API 18)"));
        } else {
            return null;
        }
    }

    /**
     * Derives the name from the committed fields; the editor calls buildDisplayName with widget
     * values instead.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, packageNameFilter, allNotifications, notificationId, textMatchField, textMatchType, textFilter);
    }

    /**
     * Takes every value as a parameter so the editor listeners can preview a name from unsaved
     * widget contents. The package part is the filter, plus " ID " and the id when
     * allNotifications is false; for example "com.example.app", false and "7" give
     * "com.example.app ID 7". The field and type labels are looked up under the same key prefixes
     * that createView passes to populateEnumSpinner.
     */
    private String buildDisplayName(Context context,
                                    String packageNameFilter,
                                    boolean allNotifications,
                                    String notificationId,
                                    NotificationTextStyle textMatchField,
                                    TextMatchType textMatchType,
                                    String textFilter) {
        // An empty contains-filter matches every text, so the short form leaves the text part out;
        // any GLOB or REGEX filter, even an empty one, uses the longer form.
        if ("".equals(textFilter) && textMatchType == TextMatchType.CONTAINS_TEXT) {
            return context.getResources().getString(R.string.condition_notification_status_bar_displayed_default_name,
                    packageNameFilter + (allNotifications ? "" : " ID " + notificationId));
        } else {
            return context.getResources().getString(R.string.condition_notification_status_bar_displayed_filter_default_name,
                    packageNameFilter + (allNotifications ? "" : " ID " + notificationId),
                    LocalizedLabels.getLabel("NotificationTextMatchField." + textMatchField.name()),
                    LocalizedLabels.getLabel("TextMatchType." + textMatchType.name()),
                    textFilter);
        }
    }

    /**
     * Below API 18 the notification list is never read, and the condition reports false along with
     * an ActionException carrying the localized message. The element is cast to ConditionElement
     * on both branches, so callers must pass one.
     */
    @Override
    public void execute(Flow flow,
                         FlowContext context,
                         FlowConnection connection,
                         FlowItem element,
                         ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " this condition does not work on Android API version < 4.3 (Jelly Bean, API 18)");
            }
            flow.conditionEvaluated(context,
                                                       connection,
                                                       (ConditionElement) element,
                                                       this,
                                                       false,
                                                       new ActionException(actionManagerService.getString(R.string.condition_does_not_work_prior_to_api_version,
                                                               "4.3 (Jelly Bean, API 18)")),
                                                       executionContext);
        } else {
            evaluateNotifications(flow, context, connection, (ConditionElement) element, executionContext, actionManagerService);
        }
    }

    /**
     * Each path that returns normally calls flow.conditionEvaluated exactly once. matchFound
     * becomes true on the first notification passing every filter, and its data fills the flow
     * variables; matchCount counts all passing notifications, so later matches only raise the
     * count. The early error returns leave NOTIFICATION_COUNT untouched.
     */
    private void evaluateNotifications(Flow flow,
                                       FlowContext context,
                                       FlowConnection connection,
                                       ConditionElement element,
                                       ExecutionContext executionContext,
                                       ActionManagerService actionManagerService) {
        boolean matchFound = false;
        int matchCount = 0;

        // The shared static instance is read once into a local, so the null check and the later
        // call use the same reference.
        NotificationDetectorService service = NotificationDetectorService.instance;

        // Without a running detector there is nothing to query; the condition fails with an
        // exception rather than reporting a plain false.
        if (service == null) {
            flow.conditionEvaluated(context,
                                                       connection,
                                                       element,
                                                       this,
                                                       false,
                                                       new ActionException("Notification detector is not running"),
                                                       executionContext);
            return;
        }

        StatusBarNotification[] notifications;
        // Any Throwable from this call, not only Exceptions, is turned into a failed evaluation
        // with the cause attached.
        try {
            notifications = service.getActiveNotifications();
        } catch (Throwable t) {
            flow.conditionEvaluated(context,
                                                       connection,
                                                       element,
                                                       this,
                                                       false,
                                                       new ActionException("Could not get notifications", t),
                                                       executionContext);
            return;
        }

        // A null array is treated as "no notifications" in the else branch: false with no
        // exception, and a count of 0.
        if (notifications != null) {
            // Resolved once per evaluation, before the loop, so every notification is tested
            // against the same expanded filter.
            String safePackageNameFilter = VariableResolver.formatWithFlowContext(context, packageNameFilter);
            Pattern pattern = null;
            String safeTextFilter;

            // The pattern is built before the loop so a bad filter fails the whole evaluation once
            // and is not retried for each notification. GLOB resolves variables, then compiles
            // case-insensitive with DOTALL so wildcards also span line breaks in multi-line text.
            // REGEX compiles the raw filter with default flags, which makes it case-sensitive.
            // CONTAINS_TEXT only resolves variables and leaves pattern null.
            try {
                if (textMatchType == TextMatchType.GLOB) {
                    safeTextFilter = VariableResolver.formatWithFlowContext(context, textFilter);
                    pattern = Pattern.compile(GlobUtils.globToRegex(safeTextFilter), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                } else if (textMatchType == TextMatchType.REGEX) {
                    safeTextFilter = textFilter;
                    pattern = Pattern.compile(textFilter);
                } else {
                    safeTextFilter = VariableResolver.formatWithFlowContext(context, textFilter);
                }
            } catch (Exception e) {
                // A PatternSyntaxException, or any failure while resolving variables, becomes the
                // evaluation's error, and the condition result is false.
                flow.conditionEvaluated(context, connection, element, this, false, e, executionContext);
                return;
            }

            // Declared outside the loop; when the preference below disables text population they
            // stay empty, so TEXT and TEXT_BIG matching then compares against "".
            String text = "";
            String bigText = "";

            for (StatusBarNotification notification : notifications) {
                // An exception while handling one notification is logged at FINE and skips only
                // that notification; the loop goes on with the next one.
                try {
                    String packageName = notification.getPackageName();
                    boolean packageMatches = false;
                    // String.matches needs the whole package name to match the pattern from one
                    // list item, not just part of it; the first matching item ends the search.
                    for (String safePackageNameFilterItem : ListParser.parseLine(safePackageNameFilter)) {
                        if (packageName.matches(GlobUtils.globToRegex(safePackageNameFilterItem))) {
                            packageMatches = true;
                            break;
                        }
                    }
                    if (packageMatches) {
                        Notification n = notification.getNotification();
                        // A notification with no Notification object is skipped without being
                        // counted.
                        if (n != null) {
                            // The ignore checks run in this order and the first one that applies
                            // skips the notification; only a notification passing all three
                            // reaches text matching.
                            if (ignoreOngoing && BitFlags.containsFlags(notification.getNotification().flags, Notification.FLAG_ONGOING_EVENT)) {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring ongoing event");
                                }
                            } else if (ignoreRegular && (!BitFlags.containsFlags(notification.getNotification().flags, Notification.FLAG_ONGOING_EVENT))) {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring regular event");
                                }
                            } else if (ignoreGroupSummary && NotificationFilter.PatternNotificationFilter.isGroupSummary(n)) {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " ignoring group summary");
                                }
                            } else {
                                // The preference is read again for each notification that passes
                                // the ignore checks. When set, content text is never extracted,
                                // and the action-name list below stays empty.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
                                boolean dontPopulateNotificationTextVariables = prefs.getBoolean("dont_populate_notification_text_variables", false);
                                if (!dontPopulateNotificationTextVariables) {
                                    text = NotificationHelper.getContentText(actionManagerService, packageName, n);
                                    // Big content text is only fetched on API 16 and above; below
                                    // that bigText keeps its previous value.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        bigText = NotificationHelper.getBigContentText(actionManagerService, packageName, n);
                                    }
                                }
                                String textToMatch;
                                // The titles come from NotificationHelper using the extracted
                                // text; for TEXT and TEXT_BIG a null from the helper is replaced
                                // by "" so toLowerCase and matcher never get null. Any other style
                                // falls back to "".
                                switch (textMatchField) {
                                    case CONTENT_TITLE:
                                        textToMatch = NotificationHelper.getNotificationTitle(notification, text);
                                        break;
                                    case CONTENT_TITLE_BIG:
                                        textToMatch = NotificationHelper.getNotificationBigTitle(notification, bigText);
                                        break;
                                    case TEXT:
                                        textToMatch = Preconditions.firstNonNull(text, "");
                                        break;
                                    case TEXT_BIG:
                                        textToMatch = Preconditions.firstNonNull(bigText, "");
                                        break;
                                    default:
                                        textToMatch = "";
                                        break;
                                }

                                boolean textMatches = false;
                                // Both sides are lower-cased, so for example the filter "MAIL"
                                // matches "New mail arrived".
                                if (textMatchType == TextMatchType.CONTAINS_TEXT) {
                                    textMatches = textToMatch.toLowerCase().contains(safeTextFilter.toLowerCase());
                                } else if (pattern != null) {
                                    Matcher matcher = pattern.matcher(textToMatch);

                                    // matches() requires the whole text to match, not just a part:
                                    // the regex "Hello" fails on "Hello world", while "Hello.*"
                                    // passes.
                                    textMatches = matcher.matches();
                                }

                                if (textMatches) {
                                    // The id check runs only after the text matched. The id field
                                    // is resolved and trimmed for each such notification and
                                    // compared as a string, so " 42 " equals id 42, but "042" does
                                    // not.
                                    boolean idMatches = true;
                                    if (!allNotifications) {
                                        String safeId = VariableResolver.formatWithFlowContext(context, notificationId).trim();
                                        idMatches = String.valueOf(notification.getId()).equals(safeId);
                                    }

                                    if (idMatches) {
                                        // Counted for every passing notification; only the first
                                        // one in array order fills the variables and the payload.
                                        matchCount++;
                                        if (!matchFound) {
                                            matchFound = true;
                                            // A null ticker text is stored as "" here, while
                                            // NOTIFICATION_TICKER_TEXT_RAW below keeps the raw
                                            // value, null included.
                                            context.getVariables().set(Variables.NOTIFICATION_TICKER_TEXT,
                                                    notification.getNotification().tickerText == null ? "" : notification.getNotification().tickerText);
                                            context.getVariables().set(Variables.NOTIFICATION_TITLE,
                                                    NotificationHelper.getNotificationTitle(notification, text));
                                            context.getVariables().set(Variables.NOTIFICATION_TITLE_BIG,
                                                    NotificationHelper.getNotificationBigTitle(notification, bigText));
                                            // These hold the text extracted in this iteration, or
                                            // "" when population is disabled by the preference.
                                            context.getVariables().set(Variables.NOTIFICATION_TEXT, text);
                                            context.getVariables().set(Variables.NOTIFICATION_TEXT_BIG, bigText);
                                            context.getVariables().set(Variables.NOTIFICATION_PRIORITY, n.priority);
                                            context.getVariables().set(Variables.NOTIFICATION_LARGE_ICON, n.largeIcon);

                                            context.getVariables().set(Variables.PACKAGE_NAME, packageName);
                                            context.getVariables().set(Variables.NOTIFICATION_ID, notification.getId());
                                            context.getVariables().set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, packageName));
                                            // Notification.visibility exists from API 21, so older
                                            // versions store 0 instead of reading the field.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                context.getVariables().set(Variables.NOTIFICATION_VISIBILITY, getNotificationVisibility(n));
                                            } else {
                                                context.getVariables().set(Variables.NOTIFICATION_VISIBILITY, 0);
                                            }

                                            // Each flag variable is a boolean taken from a single
                                            // bit test on n.flags.
                                            context.getVariables().set(Variables.NOTIFICATION_ONGOING, BitFlags.containsFlags(n.flags, Notification.FLAG_ONGOING_EVENT));
                                            context.getVariables().set(Variables.NOTIFICATION_FOREGROUND_SERVICE, BitFlags.containsFlags(n.flags, Notification.FLAG_FOREGROUND_SERVICE));
                                            context.getVariables().set(Variables.NOTIFICATION_LOCAL_ONLY, BitFlags.containsFlags(n.flags, Notification.FLAG_LOCAL_ONLY));
                                            context.getVariables().set(Variables.NOTIFICATION_WHEN, n.when);

                                            // Set only when the count is positive; otherwise this
                                            // method leaves whatever value the variable already
                                            // had in the flow context. The vibrate pattern and
                                            // sound URI below follow the same rule when their
                                            // fields are null.
                                            if (n.number > 0) {
                                                context.getVariables().set(Variables.NOTIFICATION_NUMBER, (long) n.number);
                                            }
                                            context.getVariables().set(Variables.NOTIFICATION_VIBRATE_DEFAULT, BitFlags.containsFlags(n.defaults, Notification.DEFAULT_VIBRATE));
                                            if (n.vibrate != null) {
                                                context.getVariables().set(Variables.NOTIFICATION_VIBRATE_PATTERN, Values.toLongList(n.vibrate));
                                            }
                                            context.getVariables().set(Variables.NOTIFICATION_SOUND_DEFAULT, BitFlags.containsFlags(n.defaults, Notification.DEFAULT_SOUND));
                                            if (n.sound != null) {
                                                context.getVariables().set(Variables.NOTIFICATION_SOUND_URI, n.sound.toString());
                                            }

                                            context.getVariables().set(Variables.NOTIFICATION_TICKER_TEXT_RAW, n.tickerText);

                                            // The keys of the helper's action-button map, copied
                                            // into a new list; the list is empty when text
                                            // population is disabled.
                                            final List<String> actionLabels;
                                            if (dontPopulateNotificationTextVariables) {
                                                actionLabels = new ArrayList<>();
                                            } else {
                                                actionLabels = new ArrayList<>(NotificationHelper.getActionButtons(actionManagerService, packageName, n).keySet());
                                            }
                                            context.getVariables().set(Variables.NOTIFICATION_ACTION_NAMES, actionLabels);

                                            // Each extra group of variables is filled only from
                                            // the API level where the helper reads its data;
                                            // getVariables lists the extras and Lollipop variables
                                            // behind matching checks.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                NotificationHelper.populateNotificationExtras(n, context.getVariables());
                                            }

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                NotificationHelper.populateNotificationMedia(n, context.getVariables());
                                            }

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                NotificationHelper.populateNotificationGroup(n,
                                                                                             context.getVariables());
                                            }

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                NotificationHelper.populateNotificationChannel(n,
                                                                                               context.getVariables());
                                            }

                                            // Hands the first match to the execution context,
                                            // after all of its variables have been set.
                                            executionContext.setPayload(packageName, notification, n);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Could not access the notification object", e);
                    }
                }
            }
        } else {
            // No exception is attached in this case; the condition simply evaluates to false with
            // a count of 0.
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "Could not access notifications");
            }
            matchFound = false;
            matchCount = 0;
        }

        // Set on every normal completion, including 0 when nothing matched, so later steps can
        // tell how many notifications passed.
        context.getVariables().set(Variables.NOTIFICATION_COUNT, (long) matchCount);

        flow.conditionEvaluated(context, connection, element, this, matchFound, null, executionContext);
    }

    /**
     * Reads a field that exists only on API 21 and above; the one caller guards it with a LOLLIPOP
     * check.
     */
    private int getNotificationVisibility(Notification n) {
        return n.visibility;
    }

    /**
     * Writes one element per setting; the names "all" and "notificationID" differ from the field
     * names, and readXml has to use the same names. Enums are written by name().
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService,
                              XmlSerializer serializer,
                              boolean forImportExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        serializer.startTag("", "all").text(String.valueOf(allNotifications)).endTag("", "all");
        serializer.startTag("", "notificationID").text(String.valueOf(notificationId)).endTag("", "notificationID");
        serializer.startTag("", "textMatchField").text(textMatchField.name()).endTag("", "textMatchField");
        serializer.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");
        serializer.startTag("", "textFilter").text(textFilter).endTag("", "textFilter");

        serializer.startTag("", "ignoreRegular").text(String.valueOf(ignoreRegular)).endTag("", "ignoreRegular");
        serializer.startTag("", "ignoreOngoing").text(String.valueOf(ignoreOngoing)).endTag("", "ignoreOngoing");
        serializer.startTag("", "ignoreGroupSummary").text(String.valueOf(ignoreGroupSummary)).endTag("", "ignoreGroupSummary");
    }

    /**
     * Reads text events until the closing "condition" tag. currentTag is reset on every end tag,
     * so whitespace between elements is not assigned to the previous element. Unknown elements are
     * ignored, and settings missing from the XML keep their current values. An element with no
     * text produces no TEXT event, so its field also keeps its current value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService,
                             XmlPullParser parser,
                             ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        // Parsing starts with next(), so the caller must have positioned the parser on or just
        // inside the condition element.
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("packageNameFilter".equals(currentTag)) {
                            packageNameFilter = text;
                        } else if ("all".equals(currentTag)) {
                            allNotifications = Boolean.parseBoolean(text);
                        } else if ("notificationID".equals(currentTag)) {
                            // The stored id text is passed through
                            // EditTextValidator.validateIntText with the full int range before
                            // being kept.
                            notificationId =
                                    EditTextValidator.validateIntText(text, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
                        } else if ("textMatchField".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // constant, and that exception propagates out of readXml.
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
                    break;
            }
            event = parser.next();
        }
    }

    /**
     * Inflates the editor, fills the widgets from an existing condition of this class or from
     * defaults, and wires listeners that keep the activity's default name and the filter field's
     * script support up to date. The default name is computed once more at the end from the
     * initial widget state.
     */
    @Override
    public void createView(final ConditionActivity activity,
                                 ViewGroup layout,
                                 Condition2 fragment) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.condition_notification_status_bar_displayed, layout);

        final TextView enableNotificationsReadListenerTextView =
                (TextView) layout.findViewById(R.id.enable_notification_detector_text_view);

        final EditText packageNameFilterText = (EditText) layout.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) layout.findViewById(R.id.package_name_button);
        final CheckBox allNotificationsCheckBox =
                (CheckBox) layout.findViewById(R.id.all_notifications_status_bar_check_box);
        final EditText notificationId = (EditText) layout.findViewById(R.id.notification_status_bar_id_edit_text);

        final Spinner textMatchFieldSpinner = (Spinner) layout.findViewById(R.id.text_match_field_spinner);
        SpinnerUtils.populateEnumSpinner(activity, textMatchFieldSpinner, "NotificationTextMatchField.", NotificationTextStyle.class);

        final Spinner textMatchTypeSpinner = (Spinner) layout.findViewById(R.id.text_match_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, textMatchTypeSpinner, "TextMatchType.", TextMatchType.class);

        final EditText textMatchFilterText = (EditText) layout.findViewById(R.id.text_filter_edit_text);

        final CheckBox ignoreRegularCheckBox = (CheckBox) layout.findViewById(R.id.ignore_regular_check_box);
        final CheckBox ignoreOngoingCheckBox = (CheckBox) layout.findViewById(R.id.ignore_ongoing_check_box);
        final CheckBox ignoreGroupSummaryCheckBox =
                (CheckBox) layout.findViewById(R.id.ignore_group_summary_check_box);

        // Copies values from the condition being edited; any other fragment gets defaults equal to
        // the field initializers.
        if (fragment instanceof NotificationStatusBarDisplayedCondition) {
            NotificationStatusBarDisplayedCondition condition = (NotificationStatusBarDisplayedCondition) fragment;

            packageNameFilterText.setText(condition.packageNameFilter);
            allNotificationsCheckBox.setChecked(condition.allNotifications);
            notificationId.setText(String.valueOf(condition.notificationId));

            // Spinner positions are taken from enum ordinals, which relies on populateEnumSpinner
            // listing constants in declaration order.
            textMatchFieldSpinner.setSelection(condition.textMatchField.ordinal());
            textMatchTypeSpinner.setSelection(condition.textMatchType.ordinal());
            textMatchFilterText.setText(condition.textFilter);

            ignoreRegularCheckBox.setChecked(condition.ignoreRegular);
            ignoreOngoingCheckBox.setChecked(condition.ignoreOngoing);
            ignoreGroupSummaryCheckBox.setChecked(condition.ignoreGroupSummary);
        } else {
            packageNameFilterText.setText("");
            allNotificationsCheckBox.setChecked(true);
            notificationId.setText(String.valueOf(1));

            textMatchFieldSpinner.setSelection(NotificationTextStyle.TEXT.ordinal());
            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
            textMatchFilterText.setText("");

            ignoreRegularCheckBox.setChecked(false);
            ignoreOngoingCheckBox.setChecked(false);
            ignoreGroupSummaryCheckBox.setChecked(false);
        }

        // The hint is hidden below API 18. From 18 it is shown only while the detector is not
        // running, and tapping it opens the notification listener settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationsReadListenerTextView.setVisibility(View.GONE);
        } else {
            enableNotificationsReadListenerTextView.setVisibility(
                    NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);

            enableNotificationsReadListenerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.openNotificationListenerSettings(activity);
                }
            });
        }

        // Script support for the filter field depends on the match type, so it is set through
        // updateFilterScripts, not attached directly like these two.
        ScriptHelper.attach(activity, packageNameFilterText);
        ScriptHelper.attach(activity, notificationId);
        updateFilterScripts(activity, textMatchTypeSpinner, textMatchFilterText);
        // Sets the id field's enabled state to fit the initial checkbox value before any listener
        // is attached.
        updateFilterEnabled(allNotificationsCheckBox, notificationId);

        // A single listener serves both spinners; besides renaming, it refreshes script support,
        // because changing the match type changes whether the filter supports scripts.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is validated from the widget with the same bounds readFromView uses, so
                // the preview shows the value that would be saved.
                activity.setDefaultName(buildDisplayName(activity,
                        packageNameFilterText.getText().toString(),
                        allNotificationsCheckBox.isChecked(),
                        EditTextValidator
                                .validateIntField(notificationId, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true),
                        NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textMatchFilterText.getText().toString()));

                updateFilterScripts(activity, textMatchTypeSpinner, textMatchFilterText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        textMatchFieldSpinner.setOnItemSelectedListener(spinnerListener);
        textMatchTypeSpinner.setOnItemSelectedListener(spinnerListener);

        // Shared by the three text fields: any edit to the package, id or filter recomputes the
        // default name.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDisplayName(activity,
                        packageNameFilterText.getText().toString(),
                        allNotificationsCheckBox.isChecked(),
                        EditTextValidator
                                .validateIntField(notificationId, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true),
                        NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textMatchFilterText.getText().toString()));
            }
        };

        // Toggling "all" enables or disables the id field and refreshes the name, which shows the
        // id only when "all" is off.
        allNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateFilterEnabled(allNotificationsCheckBox, notificationId);

                activity.setDefaultName(buildDisplayName(activity,
                        packageNameFilterText.getText().toString(),
                        allNotificationsCheckBox.isChecked(),
                        EditTextValidator
                                .validateIntField(notificationId, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true),
                        NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textMatchFilterText.getText().toString()));
            }
        });

        notificationId.addTextChangedListener(textWatcher);
        packageNameFilterText.addTextChangedListener(textWatcher);
        textMatchFilterText.addTextChangedListener(textWatcher);

        // Connects the package button to the package text field for choosing packages, with no
        // preselected apps and all packages offered.
        AppPicker.setupFilteredMultiPackagePicker(activity,
                                           new ArrayList<AppPicker.AppInfo>(),
                                           AppPicker.AppFilter.ALL_PACKAGES,
                                           false,
                                           packageNameFilterText,
                                           packageNameButton,
                                           false);

        // Sets the name once from the initial widget state, so it is correct even if no listener
        // fires.
        activity.setDefaultName(buildDisplayName(activity,
                packageNameFilterText.getText().toString(),
                allNotificationsCheckBox.isChecked(),
                EditTextValidator
                        .validateIntField(notificationId, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true),
                NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()],
                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                textMatchFilterText.getText().toString()));
    }

    /**
     * The id is only editable when it is actually compared, which is when "all notifications" is
     * unchecked.
     */
    private void updateFilterEnabled(CheckBox allNotificationsCheckBox, EditText notificationId) {
        notificationId.setEnabled(!allNotificationsCheckBox.isChecked());
    }

    /**
     * For CONTAINS_TEXT and GLOB the filter supports scripts, since both are variable-resolved at
     * run time; support is detached before attaching again because this runs on every spinner
     * selection. For REGEX it is only detached, matching evaluateNotifications, which compiles
     * textFilter without resolving variables.
     */
    private void updateFilterScripts(Context context, Spinner textMatchTypeSpinner, EditText textMatchFilterText) {
        TextMatchType matchType = TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()];
        switch (matchType) {
            case CONTAINS_TEXT:
                ScriptHelper.detachScriptSupport(textMatchFilterText);
                ScriptHelper.attach(context, textMatchFilterText);
                break;
            case GLOB:
                ScriptHelper.detachScriptSupport(textMatchFilterText);
                ScriptHelper.attach(context, textMatchFilterText);
                break;
            case REGEX:
                ScriptHelper.detachScriptSupport(textMatchFilterText);
                break;
        }
    }

    /**
     * Re-checks the detector's state each time the edit view is added, so the hint reflects
     * whether the detector is running now rather than when createView ran; below API 18 createView
     * has already hidden it.
     */
    @Override
    public void addViewForEdit(ConditionActivity activity,
                                     LinearLayout linearLayout,
                                     Condition2 fragment) {
        super.addViewForEdit(activity, linearLayout, fragment);
        TextView enableNotificationsReadListenerTextView =
                (TextView) linearLayout.findViewById(R.id.enable_notification_detector_text_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableNotificationsReadListenerTextView.setVisibility(
                    NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Commits widget values to the fields using the same view ids as createView, so the layout
     * must come from that method. The id goes through the same validation used for the name
     * preview.
     */
    @Override
    public void readFromView(ViewGroup layout) {
        final EditText packageNameFilterText = (EditText) layout.findViewById(R.id.package_name_edit_text);
        final CheckBox allNotificationsCheckBox =
                (CheckBox) layout.findViewById(R.id.all_notifications_status_bar_check_box);
        final EditText notificationId = (EditText) layout.findViewById(R.id.notification_status_bar_id_edit_text);

        final Spinner textMatchFieldSpinner = (Spinner) layout.findViewById(R.id.text_match_field_spinner);
        final Spinner textMatchTypeSpinner = (Spinner) layout.findViewById(R.id.text_match_type_spinner);

        final EditText textMatchFilterText = (EditText) layout.findViewById(R.id.text_filter_edit_text);

        final CheckBox ignoreRegularCheckBox = (CheckBox) layout.findViewById(R.id.ignore_regular_check_box);
        final CheckBox ignoreOngoingCheckBox = (CheckBox) layout.findViewById(R.id.ignore_ongoing_check_box);
        final CheckBox ignoreGroupSummaryCheckBox =
                (CheckBox) layout.findViewById(R.id.ignore_group_summary_check_box);


        packageNameFilter = packageNameFilterText.getText().toString();
        allNotifications = allNotificationsCheckBox.isChecked();
        this.notificationId =
                EditTextValidator.validateIntField(notificationId, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);

        // Positions are mapped back through values(), the inverse of the ordinal-based selection
        // in createView.
        textMatchField = NotificationTextStyle.values()[textMatchFieldSpinner.getSelectedItemPosition()];
        textMatchType = TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()];
        textFilter = textMatchFilterText.getText().toString();

        ignoreRegular = ignoreRegularCheckBox.isChecked();
        ignoreOngoing = ignoreOngoingCheckBox.isChecked();
        ignoreGroupSummary = ignoreGroupSummaryCheckBox.isChecked();
    }

    /**
     * Compares every configuration field plus the superclass state; string fields are dereferenced
     * directly, so they are expected to be non-null, as the initializers, readXml and readFromView
     * provide.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NotificationStatusBarDisplayedCondition that = (NotificationStatusBarDisplayedCondition) o;

        if (allNotifications != that.allNotifications) return false;
        if (ignoreRegular != that.ignoreRegular) return false;
        if (ignoreOngoing != that.ignoreOngoing) return false;
        if (ignoreGroupSummary != that.ignoreGroupSummary) return false;
        if (!packageNameFilter.equals(that.packageNameFilter)) return false;
        if (!notificationId.equals(that.notificationId)) return false;
        if (textMatchField != that.textMatchField) return false;
        if (textMatchType != that.textMatchType) return false;
        return textFilter.equals(that.textFilter);
    }

    /**
     * Combines exactly the fields equals compares, with the usual multiply-by-31 scheme, so equal
     * conditions hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        result = 31 * result + (allNotifications ? 1 : 0);
        result = 31 * result + notificationId.hashCode();
        result = 31 * result + textMatchField.hashCode();
        result = 31 * result + textMatchType.hashCode();
        result = 31 * result + textFilter.hashCode();
        result = 31 * result + (ignoreRegular ? 1 : 0);
        result = 31 * result + (ignoreOngoing ? 1 : 0);
        result = 31 * result + (ignoreGroupSummary ? 1 : 0);
        return result;
    }

    /**
     * Search checks the name and both free-text filters; the id and flags are not searched.
     */
    @Override
    public boolean matches(StringMatcher matcher) {
        return matcher.matches(getName(), packageNameFilter, textFilter);
    }

    /**
     * Lists every variable evaluateNotifications can set, using the API checks the matching
     * populate helpers use for the extras and Lollipop fields, and adds them to the set from the
     * superclass.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> usedVariables = super.getVariables();

        usedVariables.add(Variables.NOTIFICATION_TICKER_TEXT);
        usedVariables.add(Variables.NOTIFICATION_TITLE);
        usedVariables.add(Variables.NOTIFICATION_TITLE_BIG);
        usedVariables.add(Variables.NOTIFICATION_TEXT);
        usedVariables.add(Variables.NOTIFICATION_TEXT_BIG);
        usedVariables.add(Variables.PACKAGE_NAME);
        usedVariables.add(Variables.APP_NAME);
        usedVariables.add(Variables.NOTIFICATION_ID);
        usedVariables.add(Variables.NOTIFICATION_ACTION_NAMES);
        usedVariables.add(Variables.NOTIFICATION_ONGOING);
        usedVariables.add(Variables.NOTIFICATION_FOREGROUND_SERVICE);
        usedVariables.add(Variables.NOTIFICATION_LOCAL_ONLY);
        usedVariables.add(Variables.NOTIFICATION_WHEN);
        usedVariables.add(Variables.NOTIFICATION_NUMBER);
        usedVariables.add(Variables.NOTIFICATION_VIBRATE_DEFAULT);
        usedVariables.add(Variables.NOTIFICATION_VIBRATE_PATTERN);
        usedVariables.add(Variables.NOTIFICATION_SOUND_DEFAULT);
        usedVariables.add(Variables.NOTIFICATION_SOUND_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            usedVariables.add(Variables.NOTIFICATION_SUB_TEXT);
            usedVariables.add(Variables.NOTIFICATION_INFO_TEXT);
            usedVariables.add(Variables.NOTIFICATION_SUMMARY_TEXT);
            usedVariables.add(Variables.NOTIFICATION_TEXT_LINES);
            usedVariables.add(Variables.NOTIFICATION_PEOPLE);
            usedVariables.add(Variables.NOTIFICATION_PROGRESS);
            usedVariables.add(Variables.NOTIFICATION_PROGRESS_MAX);
            usedVariables.add(Variables.NOTIFICATION_PROGRESS_INDETERMINATE);
            usedVariables.add(Variables.NOTIFICATION_SHOW_CHRONOMETER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usedVariables.add(Variables.NOTIFICATION_VISIBILITY);
            usedVariables.add(Variables.NOTIFICATION_CATEGORY);
            usedVariables.add(Variables.NOTIFICATION_ACCENT_COLOR);
            usedVariables.add(Variables.NOTIFICATION_MEDIA_SESSION);
        }
        // These apply on every supported API level and are listed after the version-gated groups.
        usedVariables.add(Variables.NOTIFICATION_TICKER_TEXT_RAW);
        usedVariables.add(Variables.NOTIFICATION_PRIORITY);
        usedVariables.add(Variables.NOTIFICATION_LARGE_ICON);
        usedVariables.add(Variables.NOTIFICATION_COUNT);

        return usedVariables;
    }

}
