/*
 * Implements a flow action that snoozes the status-bar notification that triggered the flow, for a
 * configurable duration, through the running notification listener service. Execution first checks
 * the platform level. On Android 8.0 or later it hands the triggering notification and the parsed
 * delay to that service. Variables in the duration are resolved on a background task, and the
 * snooze call and the completion report run in that task's finish callback. The class also
 * persists the duration to XML, shows an editor that hints when the listener service is off, and
 * defines equality on the duration.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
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
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SnoozeNotificationStatusBarAction extends Action {

    /**
     * A single logger is shared by every instance of this action.
     */
    private static final Logger logger = Logger.getLogger(SnoozeNotificationStatusBarAction.class.getName());

    /**
     * Duration text, possibly with placeholders. It defaults to 60 * 60 * 1000 = 3,600,000 ms, one
     * hour, matching the editor default for a new action.
     */
    private String duration = DurationFormatter.format(60 * 60 * 1000);

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")
            );
        }
        return null;
    }

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, duration);
    }

    private String buildDefaultName(final Context context, String duration) {
        return context.getResources().getString(R.string.action_snooze_notification_default_name, duration);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        ActionManagerService actionManager = executionContext.getActionManager();

        // Below API 26 the action does not try to snooze. It logs and finishes with an
        // ActionException built from the same message as the disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 8.0 (Oreo, API 26)");
            }
            flow.actionFinished(
                    flowContext,
                    flowConnection,
                    (ActionElement) flowItem,
                    this,
                    new ActionException(actionManager.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")),
                    executionContext
            );
        } else {
            snoozeNotification(flow, flowContext, flowConnection, flowItem, executionContext);
        }
    }

    private void snoozeNotification(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // The notification to snooze is expected as the execution input, which is set when the
        // flow was started by a notification trigger.
        final Parcelable payload = executionContext.getInput();
        final NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
        // The listener service is reached through a static instance. When it is null the action
        // fails at once with a request to activate it.
        if (notificationDetectorService != null) {
            new BackgroundTask2<Void>() {
                // Written in doInBackground and read in onFinished, carrying the parsed delay in
                // milliseconds between the two phases.
                private long delay;

                @Override
                public Void doInBackground() {
                    // Resolution is always applied here, even to text without placeholders, before
                    // the text is parsed into milliseconds.
                    String actualDuration = VariableResolver.formatWithFlowContext(flowContext, duration);
                    delay = new DurationFormatter(actualDuration).getMillis();
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // Rethrows any failure from doInBackground, such as unparsable duration
                        // text, into the outer catch, which ends the action with that throwable.
                        getResult();
                        // Any input that is not a StatusBarNotification, including null, takes the
                        // no-notification branch below.
                        if (payload instanceof StatusBarNotification) {
                            final StatusBarNotification sbn = (StatusBarNotification) payload;
                            try {
                                // The notification is identified by its key. A failure here is
                                // logged and passed to actionFinished as the action's error,
                                // rather than escaping the callback.
                                notificationDetectorService.snoozeNotification(sbn.getKey(), delay);
                                flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SnoozeNotificationStatusBarAction.this, null, executionContext);
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, SnoozeNotificationStatusBarAction.this) + " Could not snooze notification.");
                                }
                                flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SnoozeNotificationStatusBarAction.this, e, executionContext);
                            }
                        } else {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, SnoozeNotificationStatusBarAction.this) + " No notification available. Ensure that the flow is executed by a trigger 'Notification on Statusbar Displayed'");
                            }
                            // The error message comes from a string resource. The log line names
                            // the trigger type the flow needs.
                            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SnoozeNotificationStatusBarAction.this, new ActionException(flowContext.getService().getString(R.string.no_notification_available)), executionContext);
                        }
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SnoozeNotificationStatusBarAction.this) + " failed", t);
                        }
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SnoozeNotificationStatusBarAction.this, t, executionContext);
                    }
                }
            }.start();
        } else {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException("Notification detector service is not running, please activate"), executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean isExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "duration").text(duration).endTag("", "duration");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String name = null;
        while (true) {
            int next = parser.next();

            switch (next) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("duration".equals(name)) {
                            // Stored unparsed. Invalid text is reported only when the action runs.
                            duration = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionEditGroup, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_snooze_notification_status_bar, actionEditGroup);

        final TextView enableNotificationDetectorText = (TextView) actionEditGroup.findViewById(R.id.enable_notification_detector_text_view);
        final EditText durationEditText = (EditText) actionEditGroup.findViewById(R.id.duration_edit_text);

        if (config instanceof SnoozeNotificationStatusBarAction) {
            SnoozeNotificationStatusBarAction actionConfig = (SnoozeNotificationStatusBarAction) config;
            durationEditText.setText(actionConfig.duration);
        } else {
            durationEditText.setText(DurationFormatter.format(60 * 60 * 1000));
        }

        // The hint is hidden entirely below API 26, because the action cannot work there anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            enableNotificationDetectorText.setVisibility(View.GONE);
        } else {
            // From API 26 on, the hint is visible only while the listener service is not running.
            // Tapping it opens the system notification-listener settings.
            enableNotificationDetectorText.setVisibility(
                    !NotificationDetectorService.isRunning() ? View.VISIBLE : View.GONE
            );
            enableNotificationDetectorText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.openNotificationListenerSettings(actionActivity);
                        }
                    }
            );
        }

        ScriptHelper.attach(actionActivity, durationEditText);

        durationEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateDurationField(durationEditText, true)));
            }
        });

        // Initial default-name preview. The text watcher above updates it only on later edits.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateDurationField(durationEditText, true)));
    }

    @Override
    public void updateEditorWithSettings(ActionActivity actionActivity, LinearLayout actionOptionsLayout, ActionConfig config) {
        super.updateEditorWithSettings(actionActivity, actionOptionsLayout, config);

        final TextView enableNotificationDetectorText = (TextView) actionOptionsLayout.findViewById(R.id.enable_notification_detector_text_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enableNotificationDetectorText.setVisibility(
                    !NotificationDetectorService.isRunning() ? View.VISIBLE : View.GONE
            );
        } else {
            enableNotificationDetectorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void readEditorView(ViewGroup actionEditGroup) {
        final EditText durationEditText = (EditText) actionEditGroup.findViewById(R.id.duration_edit_text);
        duration = durationEditText.getText().toString();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SnoozeNotificationStatusBarAction that = (SnoozeNotificationStatusBarAction) o;

        if (!duration.equals(that.duration)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + duration.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), duration);
    }

}
