/*
 * Fires its attached flows when a broadcast reports that the device's Do Not Disturb filter has
 * changed to the one mode this trigger is set to. register adds the trigger as a listener on the
 * ActionManagerService, and handleIntent then compares the interruption filter carried by each
 * matching intent with the stored mode. The mode is the trigger's only setting of its own: it is
 * chosen through an enum spinner, written to XML as the enum name, and included in equality. Each
 * path that depends on the feature first checks for API 21 (Lollipop).
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.DoNotDisturbMode;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("UnusedDeclaration")
public class InterruptionsModeTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(InterruptionsModeTrigger.class.getName());

    private static final String[] PERMISSIONS = new String[0];

    /**
     * Shared by every instance; register increments it only after the API level check passes.
     */
    public static int registrationCount = 0;

    /**
     * Mode that an incoming broadcast must equal for flows to run; a new instance starts at
     * NO_INTERRUPTIONS, while the settings view preselects OFF when the edited trigger is not an
     * InterruptionsModeTrigger.
     */
    private DoNotDisturbMode interruptionsMode = DoNotDisturbMode.NO_INTERRUPTIONS;

    /**
     * Tracks whether this instance was added as a trigger listener, so unregister removes it at
     * most once and skips removal after a failed register.
     */
    private boolean registered = false;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Below API 21 a warning disclaimer is returned; null means no disclaimer, as in the base
        // class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return getInterruptionsModeName(context, interruptionsMode);
    }

    private String getInterruptionsModeName(Context context, DoNotDisturbMode mode) {
        // Looks up the label keyed "InterruptionsMode." plus the enum constant name, e.g.
        // "InterruptionsMode.OFF" for OFF, and inserts it into the default-name string.
        return context.getResources().getString(R.string.trigger_interruptions_mode_default_name, LocalizedLabels.getLabel("InterruptionsMode." + mode.name()));
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 5.0 (Lollipop, API 21)");
            }
            // The error notification is linked to one attached flow when there is any, else to
            // null; the flow set's iteration order decides which flow.
            actionManager.showErrorNotification(
                    actionManager.getString(R.string.error_title),
                    actionManager.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"),
                    getFlows().isEmpty() ? null : getFlows().iterator().next(),
                    -1
            );
            // Returning false makes setEnabledByService return early, so the trigger stays
            // disabled.
            return false;
        }
        registrationCount++;
        actionManager.addTriggerListener(this);
        // Set only after the listener is added, so unregister knows there is something to remove.
        registered = true;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        // The guard makes repeated unregister calls harmless and avoids removing a listener that
        // register never added; the log line below is written either way.
        if (registered) {
            actionManager.removeTriggerListener(this);
            registered = false;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Only this action is handled; any other intent is ignored and still yields false.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_INTERRUPTIONS_MODE".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // An intent without the extra is read as OFF, because OFF's own filter value is the
            // default.
            DoNotDisturbMode incomingMode = DoNotDisturbMode.fromInterruptionFilter(intent.getIntExtra(
                    "interruption_filter",
                    DoNotDisturbMode.OFF.getInterruptionFilter()
            ));

            // Plain enum identity check: with the trigger set to NO_INTERRUPTIONS, a broadcast
            // carrying OFF's filter value runs nothing. On a match the flows get an
            // ExecutionContext and Variables built from the service and its global variables.
            if (interruptionsMode == incomingMode) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                executeFlows(new ExecutionContext(service), this, new Variables(service.getGlobalVariables(), this));
            }
        }
        // Every path returns false, including the one that ran flows.
        return false;
    }


    @Override
    public String[] getActions() {
        return PERMISSIONS;
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean complete) throws IOException {
        // Each field becomes a child element; readXml matches them by tag name rather than by
        // position, and the mode is stored as the enum constant name.
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "enabled");
        serializer.text(String.valueOf(enabled));
        serializer.endTag("", "enabled");

        serializer.startTag("", "interruptionsMode");
        serializer.text(interruptionsMode.name());
        serializer.endTag("", "interruptionsMode");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        // Reads events until the closing trigger tag or the end of the document; currentTag holds
        // the element whose text is being read.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    String activityName = parser.getName();
                    if ("trigger".equals(activityName)) {
                        return;
                    } else {
                        // Clearing the tag after every other closing element keeps whitespace text
                        // between elements from being stored into the last field read.
                        currentTag = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("interruptionsMode".equals(currentTag)) {
                            // Enum valueOf throws IllegalArgumentException for text that is not a
                            // DoNotDisturbMode constant name; text under any other tag is ignored.
                            interruptionsMode = DoNotDisturbMode.valueOf(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_interruptions_mode, parent);

        final TextView enableNotificationDetectorTextView = (TextView) parent.findViewById(R.id.enable_notification_detector_text_view);

        final Spinner interruptionsModeSpinner = (Spinner) parent.findViewById(R.id.interruptions_mode_spinner);

        // Spinner positions are treated as DoNotDisturbMode ordinals here and in saveSettingsView,
        // so the spinner entries must follow DoNotDisturbMode.values() order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, interruptionsModeSpinner, "InterruptionsMode.", DoNotDisturbMode.class);

        // Editing an existing trigger of this type preselects its stored mode; any other current
        // trigger preselects OFF.
        if (currentTrigger instanceof InterruptionsModeTrigger) {
            InterruptionsModeTrigger trigger = (InterruptionsModeTrigger) currentTrigger;
            interruptionsModeSpinner.setSelection(trigger.interruptionsMode.ordinal());
        } else {
            interruptionsModeSpinner.setSelection(DoNotDisturbMode.OFF.ordinal());
        }

        // The hint to enable the notification detector is hidden below API 21, and from API 21 on
        // whenever NotificationDetectorService reports it is running; tapping it opens the
        // notification listener settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            enableNotificationDetectorTextView.setVisibility(View.GONE);
        } else {
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);

            enableNotificationDetectorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openNotificationListenerSettings(triggerActivity);
                }
            });
        }

        interruptionsModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long id) {
                // Each selection change recomputes the suggested default name from the newly
                // selected mode.
                triggerActivity.setDefaultName(getInterruptionsModeName(triggerActivity, DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // Sets the default name for the preselected mode right away rather than relying on the
        // selection listener to fire.
        triggerActivity.setDefaultName(getInterruptionsModeName(triggerActivity, DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout root, Trigger2 currentTrigger) {
        // Refreshes the detector hint's visibility, so a change in whether
        // NotificationDetectorService is running is reflected; below API 21 the hint stays as
        // initSettingsView left it, hidden.
        super.updateSettingsView(triggerActivity, root, currentTrigger);

        TextView enableNotificationDetectorTextView = (TextView) root.findViewById(R.id.enable_notification_detector_text_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup root) {
        Spinner interruptionsModeSpinner = (Spinner) root.findViewById(R.id.interruptions_mode_spinner);
        // Converts the spinner position back to a mode by ordinal, mirroring the selection logic
        // in initSettingsView.
        interruptionsMode = DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Adds the mode to the base comparison of name and default-name flag; enabled state and
        // flows are not compared, and hashCode mixes in the mode the same way so equal triggers
        // hash equally.
        if (!super.equals(o)) return false;

        InterruptionsModeTrigger that = (InterruptionsModeTrigger) o;

        return interruptionsMode == that.interruptionsMode;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + interruptionsMode.hashCode();
        return result;
    }
}
