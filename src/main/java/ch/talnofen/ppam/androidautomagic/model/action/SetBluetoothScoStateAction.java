/*
 * Turns Bluetooth SCO audio routing on or off through AudioManager, and can also start or stop the
 * SCO link, using three flags shared by execution, XML storage and the editor. enableBluetoothSco
 * sets the direction. startSco matters only when enabling and stopSco only when disabling, and
 * both execute and the default name follow that rule. execute runs on the calling thread and
 * finishes the flow step before returning. writeXml and readXml share tag names, and the editor
 * hides the check box that does not apply to the chosen direction.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action to set the Bluetooth SCO state
 *
 */
public class SetBluetoothScoStateAction extends Action {

    private static final Logger LOG = Logger.getLogger(SetBluetoothScoStateAction.class.getName());

    /**
     * Direction: true routes audio over SCO and allows startSco; false turns routing off and
     * allows stopSco.
     */
    private boolean enableBluetoothSco = true;
    /**
     * Also start the SCO link when enabling; ignored when enableBluetoothSco is false.
     */
    private boolean startSco = false;
    /**
     * Also stop the SCO link when disabling; ignored when enableBluetoothSco is true.
     */
    private boolean stopSco = false;

    /**
     * Returns a warning disclaimer when the device reports that SCO is not available outside
     * calls, and null when no warning is needed.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_not_supported_on_this_device));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, enableBluetoothSco, startSco, stopSco);
    }

    /**
     * Takes explicit values so the editor can preview unsaved widget states. The start/stop label
     * is chosen only when the flag for the current direction is set. For example, on with startSco
     * false and stopSco true gives the plain "on" label, since stopSco does not apply when
     * enabling.
     */
    protected String buildDefaultName(Context context, boolean enableBluetoothSco, boolean startSco, boolean stopSco) {
        Resources resources = context.getResources();

        if ((enableBluetoothSco && startSco) || (!enableBluetoothSco && stopSco)) {
            if (enableBluetoothSco) {
                return resources.getString(R.string.action_set_bluetooth_sco_state_start_stop_default_name,
                        resources.getString(R.string.on),
                        resources.getString(R.string.start_bluetooth_sco));
            } else {
                return resources.getString(R.string.action_set_bluetooth_sco_state_start_stop_default_name,
                        resources.getString(R.string.off),
                        resources.getString(R.string.stop_bluetooth_sco));
            }
        } else {
            return resources.getString(R.string.action_set_bluetooth_sco_state_default_name,
                    enableBluetoothSco ? resources.getString(R.string.on) : resources.getString(R.string.off));
        }
    }

    /**
     * Makes the AudioManager calls on the calling thread and reports success to the flow.
     * Exceptions from the audio calls are not caught here, so they leave execute before
     * actionFinished is reached.
     */
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);
        // Routing is set first in both directions, before the link is started or stopped.
        audioManager.setBluetoothScoOn(enableBluetoothSco);

        if (enableBluetoothSco) {
            if (startSco) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(flow, this) + " Starting Bluetooth SCO");
                }
                // The mode is set to normal, then the link is started, then the mode is switched
                // to in-call.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.startBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        } else {
            if (stopSco) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(flow, this) + " Stopping Bluetooth SCO");
                }

                // The link is stopped before the mode returns to normal.
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
    }

    /**
     * The two flags are stored under startBluetoothSCO and stopBluetoothSCO, not under the field
     * names, and readXml must check the same strings.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean isForFile) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enable").text(String.valueOf(enableBluetoothSco)).endTag("", "enable");
        serializer.startTag("", "startBluetoothSCO").text(String.valueOf(startSco)).endTag("", "startBluetoothSCO");
        serializer.startTag("", "stopBluetoothSCO").text(String.valueOf(stopSco)).endTag("", "stopBluetoothSCO");
    }

    /**
     * Reads until the closing "action" tag or the end of the document, giving each text event to
     * the field of the last opened tag. Unknown tags are ignored and missing tags keep the current
     * values. Boolean.parseBoolean gives false for any text other than "true" in any letter case.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("enable".equals(tagName)) {
                            enableBluetoothSco = Boolean.parseBoolean(text);
                        } else if ("startBluetoothSCO".equals(tagName)) {
                            startSco = Boolean.parseBoolean(text);
                        } else if ("stopBluetoothSCO".equals(tagName)) {
                            stopSco = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag keeps whitespace between elements out of the last field.
                    tagName = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the editor from actionConfig when it is the same action type, or else selects on with
     * both boxes cleared. It then wires listeners that update box visibility and the default-name
     * preview.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_set_bluetooth_sco_state, parent);

        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        RadioButton offRadioButton = (RadioButton) parent.findViewById(R.id.off_radio_button);

        final CheckBox startBluetoothScoCheckBox = (CheckBox) parent.findViewById(R.id.start_bluetooth_sco_check_box);
        final CheckBox stopBluetoothScoCheckBox = (CheckBox) parent.findViewById(R.id.stop_bluetooth_sco_check_box);

        if (actionConfig instanceof SetBluetoothScoStateAction) {
            SetBluetoothScoStateAction otherAction = (SetBluetoothScoStateAction) actionConfig;

            if (otherAction.enableBluetoothSco) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }

            startBluetoothScoCheckBox.setChecked(otherAction.startSco);
            stopBluetoothScoCheckBox.setChecked(otherAction.stopSco);
        } else {
            onRadioButton.setChecked(true);
            startBluetoothScoCheckBox.setChecked(false);
            stopBluetoothScoCheckBox.setChecked(false);
        }

        // Called directly because the listeners are attached later, so the prefill above does not
        // fire them.
        updateVisibility(onRadioButton, startBluetoothScoCheckBox, stopBluetoothScoCheckBox);

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(onRadioButton, startBluetoothScoCheckBox, stopBluetoothScoCheckBox);

                activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), startBluetoothScoCheckBox.isChecked(), stopBluetoothScoCheckBox.isChecked()));
            }
        };

        // The off button carries no listener; it reaches this one only when its change also
        // unchecks the on button.
        onRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        startBluetoothScoCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        stopBluetoothScoCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sets the preview once for the initial state, since the listener has not fired yet.
        activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), startBluetoothScoCheckBox.isChecked(), stopBluetoothScoCheckBox.isChecked()));
    }

    private void updateVisibility(RadioButton onRadioButton, CheckBox startBluetoothScoCheckBox, CheckBox stopBluetoothScoCheckBox) {
        // Only the box for the chosen direction is shown. INVISIBLE keeps the hidden box's space
        // in the layout, so switching direction does not shift other widgets.
        startBluetoothScoCheckBox.setVisibility(onRadioButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
        stopBluetoothScoCheckBox.setVisibility(onRadioButton.isChecked() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // Both boxes are read even when one is hidden, so a hidden checked box is saved; execute
        // and the default name ignore it for the current direction.
        enableBluetoothSco = ((RadioButton) parent.findViewById(R.id.on_radio_button)).isChecked();
        startSco = ((CheckBox) parent.findViewById(R.id.start_bluetooth_sco_check_box)).isChecked();
        stopSco = ((CheckBox) parent.findViewById(R.id.stop_bluetooth_sco_check_box)).isChecked();
    }

    /**
     * Compares the base fields through super.equals, then all three flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SetBluetoothScoStateAction that = (SetBluetoothScoStateAction) o;

        if (enableBluetoothSco != that.enableBluetoothSco) {
            return false;
        }
        if (startSco != that.startSco) {
            return false;
        }
        return stopSco == that.stopSco;
    }

    /**
     * Combines the same fields that equals compares, so equal actions get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enableBluetoothSco ? 1 : 0);
        result = 31 * result + (startSco ? 1 : 0);
        result = 31 * result + (stopSco ? 1 : 0);
        return result;
    }

    /**
     * Both Bluetooth permissions are requested whichever flags are set.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(new Permission[]{Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN});
    }
}
