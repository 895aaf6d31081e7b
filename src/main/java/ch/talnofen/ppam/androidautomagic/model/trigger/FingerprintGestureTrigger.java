/*
 * Runs its flows when the fingerprint sensor reports a swipe in one chosen direction. register
 * adds the trigger as a listener on the action manager service, raises a shared static count and
 * asks a running accessibility service to refresh its configuration; unregister undoes those
 * steps. Gestures arrive as broadcast intents carrying an int "gesture" extra, which handleIntent
 * maps to a SwipeDirection and compares with the configured one. The direction is stored by enum
 * name in XML and edited through a spinner whose positions are turned into directions by enum
 * order.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FingerprintGestureTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(FingerprintGestureTrigger.class.getName());

    /**
     * handleIntent tests the same literal string, so a change here must be made there too.
     */
    private static final String[] actions = new String[]{
        "ch.talnofen.ppam.androidautomagic.intent.action.TriggerFingerprintGesture"
    };

    /**
     * Shared by all instances: raised on each register and lowered on each unregister, both only
     * at API 26 or higher, so matched pairs leave it at the number of live registrations.
     */
    public static int registrationCount = 0;
    /**
     * Never null: readXml uses valueOf, which throws rather than returning null, and
     * saveSettingsView picks from values(); equals, hashCode and writeXml rely on this.
     */
    private SwipeDirection gesture = SwipeDirection.SWIPE_DOWN;

    /**
     * Declaration order maps spinner positions to directions (values()[position] and ordinal()),
     * and the names are the stored XML values, so reordering or renaming changes how saved
     * triggers load.
     */
    public enum SwipeDirection {
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP,
    }

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // The checks run in order (API level, sensor hardware, service running, capability), and
        // the first that fails picks the disclaimer; null means none is shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"));
        } else {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // A missing fingerprint service is treated the same as absent hardware.
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.fingerprint_sensor_not_available));
            } else {
                if (!AccessibilityService.isRunning()) {
                    // Only INFO level, with an intent that opens the preferences screen where the
                    // user can enable the service.
                    return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.enable_accessibility), PreferencesActivity.createIntent(context));
                } else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && isRefreshRequired()) {
                    return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.accessibility_refresh_required_disclaimer), PreferencesActivity.createIntent(context));
                } else {
                    return null;
                }
            }
        }
    }

    // the running service was started without the fingerprint gesture capability
    private boolean isRefreshRequired() {
        AccessibilityService accessibilityService = AccessibilityService.instance;
        // Gives false when no service instance exists, so a missing instance never asks for a
        // refresh; otherwise it tests whether the fingerprint gesture capability bit is set in the
        // running service's capability mask.
        return (accessibilityService != null) && !BitFlags.containsFlags(
                accessibilityService.getServiceInfo().getCapabilities(), AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FINGERPRINT_GESTURES);
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, gesture);
    }

    /**
     * The label key is "FingerprintGesture." plus the enum name, e.g.
     * "FingerprintGesture.SWIPE_LEFT"; populateEnumSpinner gets the same prefix.
     */
    private String buildDefaultName(Context context, SwipeDirection gesture) {
        return context.getResources().getString(R.string.trigger_fingerprint_gesture_default_name,
                LocalizedLabels.getLabel("FingerprintGesture." + gesture.name()));
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        // Below API 26 registration is refused, the listener and count are left untouched, and the
        // user sees an error notification.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 8.0 (Oreo, API 26)");
            }

            // The notification is tied to the first flow in iteration order, or to none when the
            // trigger has no flows.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            actionManagerService.showErrorNotification(
                    actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.option_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"),
                    flow,
                    -1
            );
            return false;
        }

        actionManagerService.addTriggerListener(this);
        // The count is raised before the refresh call, so it already includes this trigger when
        // the service is told to refresh; if no service instance exists, nothing is refreshed now.
        registrationCount++;
        AccessibilityService accessibilityService = AccessibilityService.instance;
        if (accessibilityService != null) {
            accessibilityService.refreshConfiguration();
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Mirrors the version gate in register, so on older versions, where register added
        // nothing, the count is not lowered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            actionManagerService.removeTriggerListener(this);
            registrationCount--;
            AccessibilityService accessibilityService = AccessibilityService.instance;
            if (accessibilityService != null) {
                accessibilityService.refreshConfiguration();
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Intents with any other action are ignored and reported as not handled.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TriggerFingerprintGesture".equals(intent.getAction())) {

            // A disabled trigger does not handle the gesture, so it returns false even for a
            // matching direction.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // -1 stands for a missing extra; it falls to the default case like any unknown code.
            int gestureCode = intent.getIntExtra("gesture", -1);
            SwipeDirection triggeredGesture = null;
            // Unknown codes leave triggeredGesture null, and because gesture is never null they
            // never match. Example: extra FINGERPRINT_GESTURE_SWIPE_LEFT with gesture SWIPE_LEFT
            // runs the flows and returns true; with SWIPE_DOWN configured it returns false.
            switch (gestureCode) {
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP:
                triggeredGesture = SwipeDirection.SWIPE_UP;
                break;

            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN:
                triggeredGesture = SwipeDirection.SWIPE_DOWN;
                break;

            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT:
                triggeredGesture = SwipeDirection.SWIPE_LEFT;
                break;

            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT:
                triggeredGesture = SwipeDirection.SWIPE_RIGHT;
                break;

            default:
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " unsupported fingerprint gesture detected: " + gestureCode);
                }
                break;

            }

            if (triggeredGesture == gesture) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                // Each matching gesture gets a fresh execution context and a fresh Variables built
                // over the service's global variables and this trigger.
                Trigger.executeFlows(new ExecutionContext(actionManagerService),
                        this,
                        new Variables(actionManagerService.getGlobalVariables(), this)
                );
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean saveClones) throws IOException {
        // Four elements are written; readXml takes them in any order, so order here is not
        // significant.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        xmlSerializer.startTag("", "fingerprintGesture").text(gesture.name()).endTag("", "fingerprintGesture");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // tag holds the element whose text is pending and is cleared on every end tag, so
        // whitespace between elements is not assigned; an empty element gives no TEXT event and
        // leaves the field as it was. Reading stops at the closing "trigger" tag or the end of the
        // document.
        String tag = null;
        outer:
        while (true) {
            int type = xmlPullParser.next();
            switch (type) {
            case XmlPullParser.START_TAG:
                tag = xmlPullParser.getName();
                break;

            case XmlPullParser.END_TAG:
                if ("trigger".equals(xmlPullParser.getName())) {
                    break outer;
                }
                tag = null;
                break;

            case XmlPullParser.TEXT:
                String text = xmlPullParser.getText();
                if (tag != null) {
                    if ("useDefaultName".equals(tag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tag)) {
                        name = text;
                    } else if ("enabled".equals(tag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("fingerprintGesture".equals(tag)) {
                        // Unknown text makes valueOf throw IllegalArgumentException, which ends
                        // the read; unknown tags are ignored.
                        gesture = SwipeDirection.valueOf(text);
                    }
                }
                break;

            case XmlPullParser.END_DOCUMENT:
                break outer;

            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup triggerEditorView, Trigger2 selectedTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       // Inflating into triggerEditorView attaches the layout, so the spinner can be found on that
       // container.
       inflater.inflate(R.layout.trigger_fingerprint_gesture, triggerEditorView);

       final Spinner spinner = triggerEditorView.findViewById(R.id.fingerprint_gesture_spinner);

       SpinnerUtils.populateEnumSpinner(triggerActivity, spinner, "FingerprintGesture.", SwipeDirection.class);

       // An existing fingerprint trigger preselects its own direction; otherwise SWIPE_DOWN,
       // matching the field's default.
       if (selectedTrigger instanceof FingerprintGestureTrigger) {
           FingerprintGestureTrigger otherTrigger = (FingerprintGestureTrigger) selectedTrigger;
           spinner.setSelection(otherTrigger.gesture.ordinal());
       } else {
           spinner.setSelection(SwipeDirection.SWIPE_DOWN.ordinal());
       }

        // Each new selection updates the suggested default name in the editor.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, SwipeDirection.values()[spinner.getSelectedItemPosition()]));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

       // Sets the default name at once for the preselected item, without waiting for a selection
       // callback.
       triggerActivity.setDefaultName(buildDefaultName(triggerActivity, SwipeDirection.values()[spinner.getSelectedItemPosition()]));
    }

    @Override
    public void saveSettingsView(ViewGroup triggerGroup) {
        Spinner spinner = triggerGroup.findViewById(R.id.fingerprint_gesture_spinner);
        // Converts the position back through values(), the inverse of the ordinal() used when the
        // view was set up.
        gesture = SwipeDirection.values()[spinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equal only for the same class, equal base state and the same direction; hashCode mixes
        // in the same field, keeping the two consistent.
        if (!super.equals(o)) return false;

        FingerprintGestureTrigger that = (FingerprintGestureTrigger) o;

        return gesture == that.gesture;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + gesture.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Filtering looks only at the trigger name, not at the chosen direction.
        return stringMatcher.matches(getName());
    }
}
