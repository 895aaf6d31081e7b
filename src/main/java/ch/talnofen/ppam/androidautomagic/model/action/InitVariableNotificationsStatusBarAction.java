/*
 * Fills a list variable with one map of properties for each active status-bar notification, read
 * through the running NotificationDetectorService. Below API 18, createDefaultSettings returns a
 * warning and execute ends with an ActionException without reading anything. Otherwise
 * fetchNotifications builds each map by setting keys on a temporary Variables object tied to the
 * global variables and a placeholder trigger. It then copies that object's local entries, removes
 * the trigger keys and sorts the rest by name. A notification that throws while being read is
 * skipped; a missing service or a failure of the whole fetch is reported to the flow as the
 * action's error. Saving, loading, editing, equality and filtering all work on the variable name.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("UnusedDeclaration")
public class InitVariableNotificationsStatusBarAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableNotificationsStatusBarAction.class.getName());

    /**
     * Name of the list variable that fetchNotifications writes, starting as the NOTIFICATIONS key.
     */
    private String variableName = Variables.NOTIFICATIONS.getKey();

    public InitVariableNotificationsStatusBarAction() {
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 18 the action returns a warning disclaimer. Null means no disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version,
                            "4.3 (Jelly Bean, API 18)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return formatTitle(context, variableName);
    }

    private String formatTitle(Context context, String variableName) {
        return context.getResources().getString(R.string.action_init_variable_notifications_status_bar,
                variableName);
    }

    @SuppressWarnings({"VariableNotUsedInsideIf", "deprecation"})
    @Override
    public void execute(Flow flow, FlowContext context, FlowConnection lastFlowConnection,
                        FlowItem source, ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // Repeats the version check at run time. The flow receives an ActionException with the
        // same localized message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this)
                        + " this action does not work on Android API version < 4.3 (Jelly Bean, API 18)");
            }

            flow.actionFinished(context, lastFlowConnection, (ActionElement) source, this,
                    new ActionException(actionManager.getString(R.string.action_does_not_work_prior_to_api_version,
                            "4.3 (Jelly Bean, API 18)")), executionContext);

            // Returning here keeps fetchNotifications from running on unsupported versions.
            return;
        }

        fetchNotifications(flow, context, lastFlowConnection, (ActionElement) source, executionContext, actionManager);
    }

    @SuppressWarnings("deprecation")
    private void fetchNotifications(Flow flow, FlowContext context,
                                    FlowConnection lastFlowConnection, ActionElement source,
                                    ExecutionContext executionContext,
                                    ActionManagerService actionManager) {
        // Reads the static service instance, which is null when the detector is not running. In
        // that case the error goes to the flow and the variable is left unchanged.
        final NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
        if (notificationDetectorService == null) {
            flow.actionFinished(context, lastFlowConnection,
                    source,
                    this,
                    new ActionException("Notification detector is not running"),
                    executionContext);
            return;
        }
        try {
            // When this returns null, a warning is logged and the variable is still set, to an
            // empty list.
            final StatusBarNotification[] activeNotifications = notificationDetectorService.getActiveNotifications();
            final List<Map<String, Object>> variableValue = new ArrayList<>();
            if (activeNotifications != null) {
                for (StatusBarNotification activeNotification : activeNotifications) {
                    // Each notification has its own try, so a failure on one entry loses only that
                    // entry and the others are still collected.
                    try {
                        final Notification notification = activeNotification.getNotification();
                        final String packageName = activeNotification.getPackageName();

                        // The empty defaults remain when population is switched off, and bigText
                        // also stays empty below API 16.
                        String contentText = "";
                        String bigText = "";

                        // A notification whose Notification object is null adds no map to the
                        // list.
                        if (notification != null) {
                            // The preference is read once for each notification inside the loop.
                            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(actionManager);

                            // When this preference is true, the text, big text and button list
                            // stay empty, and the title helpers receive the empty text.
                            final boolean dontPopulate = settings.getBoolean("dont_populate_notification_text_variables", false);

                            if (!dontPopulate) {
                                contentText = NotificationHelper.getContentText(actionManager, packageName, notification);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    bigText = NotificationHelper.getBigContentText(actionManager, packageName, notification);
                                }
                            }

                            // Collects the fields through the normal Variables set calls. Only the
                            // local entries are used later.
                            final Variables v = new Variables(actionManager.getGlobalVariables(), new EmptyTrigger("temp"));

                            // The ticker text is stored as an empty string when null. The raw key
                            // set further down stores the value as it is, null included.
                            final CharSequence tickerText = activeNotification.getNotification().tickerText;

                            v.set(Variables.NOTIFICATION_TICKER_TEXT, tickerText != null ? tickerText : "");
                            v.set(Variables.CONTENT_TITLE, NotificationHelper.getNotificationTitle(activeNotification, contentText));
                            v.set(Variables.CONTENT_TITLE_BIG, NotificationHelper.getNotificationBigTitle(activeNotification, bigText));
                            v.set(Variables.NOTIFICATION_TEXT, contentText);
                            v.set(Variables.NOTIFICATION_TEXT_BIG, bigText);
                            v.set(Variables.NOTIFICATION_PRIORITY, notification.priority);
                            v.set(Variables.NOTIFICATION_LARGE_ICON, notification.largeIcon);
                            v.set(Variables.PACKAGE_NAME, packageName);
                            v.set(Variables.NOTIFICATION_ID, activeNotification.getId());
                            v.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManager, packageName));

                            // Visibility exists only from API 21. Older versions store 0, so the
                            // key is always present.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                v.set(Variables.NOTIFICATION_VISIBILITY, getVisibility(notification));
                            } else {
                                v.set(Variables.NOTIFICATION_VISIBILITY, 0);
                            }

                            // Each flag is stored as a true/false value tested against the
                            // notification's flags bit mask.
                            v.set(Variables.NOTIFICATION_ONGOING, BitFlags.containsFlags(notification.flags, Notification.FLAG_ONGOING_EVENT));
                            v.set(Variables.NOTIFICATION_AUTO_CANCEL, BitFlags.containsFlags(notification.flags, Notification.FLAG_AUTO_CANCEL));
                            v.set(Variables.NOTIFICATION_ONLY_ALERT_ONCE, BitFlags.containsFlags(notification.flags, Notification.FLAG_ONLY_ALERT_ONCE));
                            v.set(Variables.NOTIFICATION_WHEN, notification.when);

                            // The number key is present only when positive and is stored as a
                            // long. For example, number 0 leaves the key out of the map.
                            if (notification.number > 0) {
                                v.set(Variables.NOTIFICATION_NUMBER, (long) notification.number);
                            }

                            // The default-vibrate flag is always stored. The pattern is added only
                            // when the notification has one.
                            v.set(Variables.NOTIFICATION_VIBRATE_DEFAULT, BitFlags.containsFlags(notification.defaults, Notification.DEFAULT_VIBRATE));
                            if (notification.vibrate != null) {
                                v.set(Variables.NOTIFICATION_VIBRATE_PATTERN, Values.toLongList(notification.vibrate));
                            }

                            // The default-sound flag is always stored. The sound URI is added, as
                            // a string, only when a sound is set.
                            v.set(Variables.NOTIFICATION_SOUND_DEFAULT, BitFlags.containsFlags(notification.defaults, Notification.DEFAULT_SOUND));
                            if (notification.sound != null) {
                                v.set(Variables.NOTIFICATION_SOUND_URI, notification.sound.toString());
                            }

                            v.set(Variables.NOTIFICATION_TICKER_TEXT_RAW, notification.tickerText);

                            // Button names are the keys of the map that NotificationHelper
                            // returns, copied into a new list. The list is empty when population
                            // is switched off.
                            v.set(Variables.BUTTONS, dontPopulate ? new ArrayList<String>() : new ArrayList<>(NotificationHelper.getActionButtons(actionManager, packageName, notification).keySet()));

                            // Each helper below adds more keys to v, but only from the API level
                            // its block checks: extras from 19, media from 21, group from 24 and
                            // channel from 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                NotificationHelper.populateNotificationExtras(notification, v);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                NotificationHelper.populateNotificationMedia(notification, v);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                NotificationHelper.populateNotificationGroup(notification, v);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationHelper.populateNotificationChannel(notification, v);
                            }

                            // The map returned by copyLocal is the one that is trimmed and stored.
                            // Nothing more is set on v after this point.
                            final HashMap<String, Object> valueMap = v.copyLocal();
                            // drop entries that come from the temporary trigger, not from the notification
                            valueMap.remove(Variables.TRIGGER.getKey());
                            valueMap.remove(Variables.TRIGGERTIME.getKey());

                            // The TreeMap sorts the keys by name, and the LinkedHashMap keeps that
                            // order in the stored map. For example, keys "b" and "a" are stored as
                            // "a", "b".
                            variableValue.add(new LinkedHashMap<>(new TreeMap<String, Object>(valueMap)));
                        }
                    } catch (Exception ex) {
                        // a notification that cannot be read is skipped
                        if (logger.isLoggable(Level.FINE)) {
                            // The skipped notification is logged only at FINE level, so by default
                            // it disappears without a trace.
                            logger.log(Level.FINE, "Could not access the notification object", ex);
                        }
                    }
                }
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Could not access notifications");
                }
            }

            // The list is stored under the raw variableName, even when it is empty.
            final Variables variables = context.getVariables();
            variables.set(variableName, variableValue);
            // A null error marks success, so the flow continues on its normal path.
            flow.actionFinished(context, lastFlowConnection, source, this, null, executionContext);
        } catch (Exception e) {
            // Covers failures outside the per-notification try, such as getActiveNotifications
            // throwing. The variable is not set, and the exception goes to the flow.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, this), e);
            }

            flow.actionFinished(context, lastFlowConnection, source, this, e, executionContext);
        }
    }

    /**
     * Reads the API 21 visibility field. It is called only behind the Lollipop check in
     * fetchNotifications.
     */
    @TargetApi(21)
    private int getVisibility(Notification notification) {
        return notification.visibility;
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean asTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        // Writes the same three elements that readXml recognizes.
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        // Reads events until the closing "action" tag or the end of the document. Text goes to the
        // field named by the latest start tag, and unknown or missing tags leave the fields
        // unchanged.
        while (true) {
            int pullType = parser.next();

            if (pullType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (pullType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (pullType == XmlPullParser.END_TAG) {
                String currentEndTag = parser.getName();
                if ("action".equals(currentEndTag)) {
                    break;
                }
                // text after a closing tag belongs to no element
                currentTag = null;
            } else if (pullType == XmlPullParser.TEXT) {
                String text = parser.getText();

                // Skips text that comes after a closing tag, such as whitespace between elements.
                if (currentTag == null) {
                    continue;
                }

                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("variable".equals(currentTag)) {
                    variableName = text;
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent,
                            ActionConfig actionConfig) {
        final LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.action_init_variable_notifications_status_bar, parent);

        final EditText variableEdit = (EditText) parent.findViewById(R.id.variable_edit_text);

        // Shows the saved name when editing an action of this type. Otherwise it shows the default
        // NOTIFICATIONS key.
        if (actionConfig instanceof InitVariableNotificationsStatusBarAction) {
            variableEdit.setText(((InitVariableNotificationsStatusBarAction) actionConfig).variableName);
        } else {
            variableEdit.setText(Variables.NOTIFICATIONS.getKey());
        }

        // Rebuilds the default title on every edit, using the validated name.
        variableEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final String variableName = EditTextValidator.validateVariableName(variableEdit, false);
                actionActivity.setDefaultName(formatTitle(actionActivity, variableName));
            }
        });

        // Sets the title once for the initial text, since setText ran before the listener was
        // attached.
        final String variableName = EditTextValidator.validateVariableName(variableEdit, false);
        actionActivity.setDefaultName(formatTitle(actionActivity, variableName));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        final EditText variableEdit = (EditText) parent.findViewById(R.id.variable_edit_text);
        // Stores the text as typed. The validation result is used only for the title.
        variableName = variableEdit.getText().toString();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariableNotificationsStatusBarAction that = (InitVariableNotificationsStatusBarAction) o;

        // Equality adds the variable name to the base comparison, and hashCode mixes in the same
        // field to stay consistent with it.
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), variableName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> inputs = super.getVariables();
        // Only a name without a placeholder can be known before the action runs, so only that kind
        // is declared, as a LIST variable.
        if (!VariableResolver.containsPlaceholder(variableName)) inputs.add(new SettingKey(variableName, SettingKey.ValueType.LIST));
        return inputs;
    }

}
