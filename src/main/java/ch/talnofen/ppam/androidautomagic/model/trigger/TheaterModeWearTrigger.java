/*
 * Runs flows when a Wear device reports its global theater mode setting switching to the state the
 * user picked. register schedules a Wear start and adds this trigger to WearListenerService as an
 * event handler. onSettingChanged then checks the scope, key, device path segment and new state,
 * and runs flows with the reporting node stored in a variable. The device name and direction are
 * edited through an inflated settings view, written to and read from XML as five child tags, and
 * compared in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.wear.WearEventHandler;
import ch.talnofen.ppam.androidautomagic.wear.WearListenerService;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger for theater mode on the Wear device
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class TheaterModeWearTrigger extends Trigger implements WearEventHandler {

    private static final Logger logger = Logger.getLogger(TheaterModeWearTrigger.class.getName());

    /**
     * A name that is empty, or blank once trimmed, matches events from every device in
     * onSettingChanged; the editor shows the any-device hint in that case.
     */
    private String wearDeviceName = "";
    /**
     * True fires when value2 is "1", false fires on any other value2, so each trigger reacts to
     * one direction only.
     */
    private boolean turnOn = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, wearDeviceName, turnOn);
    }

    /**
     * Takes the device name and state as parameters rather than reading the fields, so the editor
     * can preview a name for values that are not saved yet.
     */
    private String buildDisplayName(Context context, String wearDeviceName, boolean on) {
        return context.getResources().getString(R.string.trigger_theater_mode_wear_default_name,
                WearDeviceChooser.getAnyWearDeviceLabel(context, wearDeviceName),
                context.getResources().getString(on ? R.string.on : R.string.off));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Returns true unconditionally, so registration never reports failure from this method.
        WearMessenger.scheduleWearStart();
        WearListenerService.addWearEventHandler(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Removes the same instance that register added, so events stop reaching onSettingChanged.
        WearListenerService.removeWearEventHandler(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onSettingChanged(String pathLastSegment, EventScope eventScope, String key, String value, String value2) {
        // Only a GLOBAL-scope change of the theater_mode_on key gets past these checks; every
        // other setting change is ignored.
        if (eventScope == EventScope.GLOBAL) {
            if ("theater_mode_on".equals(key)) {
                // A disabled trigger logs and stops here, so no flows are executed.
                if (!isEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    return;
                }

                // With no running service the event is dropped without logging.
                ActionManagerService actionManagerService = ActionManagerHolder.getService();
                if (actionManagerService != null) {
                    // The sender's path segment is compared case-insensitively with the segment
                    // derived from the trimmed configured name, so a name with surrounding spaces
                    // still matches its device.
                    if ("".equals(wearDeviceName.trim()) || pathLastSegment.equalsIgnoreCase(WearMessenger.getLastPathSegment(wearDeviceName.trim()))) {
                        // A null or any value other than "1" counts as off.
                        boolean on = "1".equals(value2);
                        // The two branches run the same steps; for example value2 "0" with turnOn
                        // true matches neither, so nothing runs.
                        if (on && turnOn) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                            }

                            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                            // WEAR_NODE carries the reporting device's path segment into the
                            // flows, which is why getVariables advertises it.
                            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                            variables.set(Variables.WEAR_NODE, pathLastSegment);
                            executeFlows(executionContext, this, variables);
                        } else if (!on && !turnOn) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                            }

                            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                            variables.set(Variables.WEAR_NODE, pathLastSegment);
                            executeFlows(executionContext, this, variables);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer out, boolean forExport) throws IOException {
        // Tag names here must match the ones readXml looks for; the order does not matter to the
        // reader.
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "wearDevice").text(wearDeviceName).endTag("", "wearDevice");
        out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        out.startTag("", "on").text(String.valueOf(turnOn)).endTag("", "on");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser in, ImportState importState) throws IOException, XmlPullParserException {
        // Text is routed to a field by the most recent start tag; tags it does not know are
        // skipped. An empty element yields no TEXT event, so that field keeps its earlier value.
        String currentTag = null;
        while (true) {
            int event = in.next();
            if (event == XmlPullParser.START_TAG) {
                currentTag = in.getName();
            } else if (event == XmlPullParser.TEXT) {
                String text = in.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        // parseBoolean yields false for anything other than "true" in any case, so
                        // a malformed value turns the flag off.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("wearDevice".equals(currentTag)) {
                        wearDeviceName = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("on".equals(currentTag)) {
                        turnOn = Boolean.parseBoolean(text);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Reading ends at the closing trigger tag, leaving the parser positioned for the
                // caller.
                if ("trigger".equals(in.getName())) {
                    return;
                }
                // Clearing the tag stops whitespace text between elements from overwriting the
                // field whose element just closed.
                currentTag = null;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup editorParentLayout, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_theater_mode_wear, editorParentLayout);

        View wearDeviceLinearLayout = editorParentLayout.findViewById(R.id.wear_device_linear_layout);
        wearDeviceLinearLayout.setVisibility(View.VISIBLE);

        final EditText wearDeviceEditText = (EditText) editorParentLayout.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.any_wear_device);
        Button wearDevicePickerButton = (Button) editorParentLayout.findViewById(R.id.wear_device_picker_button);
        final RadioButton onRadioButton = (RadioButton) editorParentLayout.findViewById(R.id.on_radio_button);
        RadioButton offRadioButton = (RadioButton) editorParentLayout.findViewById(R.id.off_radio_button);

        if (trigger instanceof TheaterModeWearTrigger) {
            TheaterModeWearTrigger wearTheaterModeTrigger = (TheaterModeWearTrigger) trigger;
            wearDeviceEditText.setText(wearTheaterModeTrigger.wearDeviceName);
            if (wearTheaterModeTrigger.turnOn) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
        } else {
            wearDeviceEditText.setText("");
            onRadioButton.setChecked(true);
        }

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current text is passed as the preselection, and the chosen item is written
                // back into the field, which fires the text watcher below.
                WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {

                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // The default name is rebuilt from the views' unsaved values rather than from the
                // fields.
                activity.setDefaultName(buildDisplayName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
            }
        });

        // Only the On button gets a listener, and the name is derived from its checked state.
        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDisplayName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
            }
        });
        // The listeners were attached after the views were prefilled, so the default name is
        // computed once here for the starting values.
        activity.setDefaultName(buildDisplayName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup editorParentLayout) {
        // The name is stored untrimmed; trimming happens only when events are matched.
        wearDeviceName = ((EditText) editorParentLayout.findViewById(R.id.wear_device_edit_text)).getText().toString();
        turnOn = ((RadioButton) editorParentLayout.findViewById(R.id.on_radio_button)).isChecked();
    }

    /**
     * Adds device name and direction to the superclass comparison; the getClass check keeps
     * instances of different classes unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TheaterModeWearTrigger that = (TheaterModeWearTrigger) o;
        if (turnOn != that.turnOn) return false;
        return wearDeviceName.equals(that.wearDeviceName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same two fields that equals compares, using the usual multiplier 31, so
        // equal triggers hash alike.
        result = 31 * result + wearDeviceName.hashCode();
        result = 31 * result + (turnOn ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Extends the superclass's set with WEAR_NODE, the variable onSettingChanged fills in.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.WEAR_NODE);
        return result;
    }
}
