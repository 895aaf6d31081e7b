/*
 * Runs the attached flows when the device goes into or comes out of the idle power mode, with one
 * boolean choosing which of the two counts. A single broadcast action covers both directions, so
 * handleIntent asks PowerManager for the current state after the broadcast and compares it with
 * the boolean. Below API 23 the trigger refuses to register and shows an error notification, and
 * handleIntent returns early, because the action and the query do not exist there. The boolean is
 * set on the settings screen and saved along with the shared name and enabled flags.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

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

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeviceIdleModeTrigger extends Trigger implements TriggerListener {

    private static final Logger log = Logger.getLogger(DeviceIdleModeTrigger.class.getName());

    /**
     * True fires when the device is idle after the broadcast and false when it is not; the default
     * is true.
     */
    private boolean on = true;

    /**
     * A warning disclaimer below API 23 and null from API 23 on.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, on);
    }

    private String buildDefaultName(Context context, boolean on) {
        String onOff = context.getResources().getString(on ? R.string.on : R.string.off);
        return context.getResources().getString(R.string.trigger_device_idle_mode_default_name, onOff);
    }

    /**
     * Registration depends on the API level: from API 23 on it adds the listener and returns true,
     * below that it adds nothing, shows an error and returns false.
     */
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 6.0 (Marshmallow, API 23)");
            }

            // The notification is linked to the first flow in iteration order, or to null when no
            // flow is attached.
            Flow flow = null;
            if (!getFlows().isEmpty()) {
                flow = getFlows().iterator().next();
            }
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.trigger_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)"),
                    flow, -1);
            return false;
        } else {
            actionManagerService.addTriggerListener((TriggerListener) this);
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " registered");
            }

            return true;
        }
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * This check keeps the API 23 calls in handleDeviceIdleChange from running on older devices,
     * even if an intent reaches this listener there.
     */
    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService,
                                final BroadcastReceiver broadcastReceiver,
                                Intent intent) {
        // the idle mode query only exists from API 23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        return handleDeviceIdleChange(actionManagerService, broadcastReceiver, intent);
    }

    /**
     * TargetApi only silences the lint check; the SDK test in handleIntent is what guards the call
     * at runtime.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean handleDeviceIdleChange(ActionManagerService actionManagerService,
                                           BroadcastReceiver broadcastReceiver,
                                           Intent intent) {
        // Only one action is compared here, unlike the other state triggers: the broadcast does
        // not say which direction the change went.
        if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
            // register does not check the enabled flag, so a disabled trigger is rejected here for
            // each intent.
            if (!isEnabled()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // The current state is queried after the broadcast, because the intent itself does not
            // carry the new mode.
            PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);

            boolean isIdleMode = powerManager.isDeviceIdleMode();

            // This amounts to on == isIdleMode. Example: with on false, a broadcast after the
            // device leaves idle gives isIdleMode false, so the second clause matches and the
            // flows run.
            if ((on && isIdleMode)
                    || (!on && !isIdleMode)) {

                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

                executeFlows(executionContext, this, variables);
            }

            // True is returned for every idle-mode broadcast to an enabled trigger, including ones
            // where the state did not match and no flows ran.
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // The same action is returned whatever on is set to, because one broadcast covers both
        // directions.
        return new String[] { PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED };
    }

    /**
     * Writes flat elements that readXml matches by name; the service and saveRuntimeData are not
     * used.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean saveRuntimeData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "on").text(String.valueOf(on)).endTag("", "on");
    }

    /**
     * Reads events up to the end tag named trigger or the end of the document. Text goes to the
     * field named by the latest start tag, only "true" in any case parses as true, and empty or
     * unknown elements leave fields unchanged.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentName = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("enabled".equals(currentName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("on".equals(currentName)) {
                            on = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.DOCDECL:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.COMMENT:
                    break;
                case XmlPullParser.END_TAG: {
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    currentName = null;
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                default:
                    break;
            }
        }
    }

    /**
     * The radio buttons are preselected from a previous DeviceIdleModeTrigger, or set to on
     * otherwise, including when the previous trigger is null.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup configViewGroup, Trigger2 previousTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_device_idle_mode, configViewGroup);

        final RadioButton onRadioButton = (RadioButton) configViewGroup.findViewById(R.id.on_radio_button);
        final RadioButton offRadioButton = (RadioButton) configViewGroup.findViewById(R.id.off_radio_button);

        if (previousTrigger instanceof DeviceIdleModeTrigger) {
            DeviceIdleModeTrigger trigger = (DeviceIdleModeTrigger) previousTrigger;
            if (trigger.on) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
        } else {
            onRadioButton.setChecked(true);
        }

        // The listener reads the on button directly, because the on field is not updated until
        // saveSettingsView.
        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, onRadioButton.isChecked()));
            }
        });

        // The preselection above happened before the listener existed, so the initial default name
        // is set here.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, onRadioButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup configViewGroup) {
        // Only the on button is read, so an unchecked on button is stored as off.
        on = ((RadioButton) configViewGroup.findViewById(R.id.on_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DeviceIdleModeTrigger that = (DeviceIdleModeTrigger) o;

        return on == that.on;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a parent hash of 7, the result is 218 for on and 217 for off.
        result = 31 * result + (on ? 1 : 0);
        return result;
    }

}
