/*
 * Turns the car UI mode on or off through UiModeManager, optionally asking it to go to the car
 * home or regular home screen. Two settings, enabled and launchHome, drive execute and pass
 * through three routes: XML (writeXml and readXml use the same tag names), the editor view
 * (createEditorView fills it and readEditorView reads it back), and equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.UiModeManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action which enables or disables the car UI mode.
 */
public class SetCarUiModeAction extends Action {

    /**
     * Defaults to true, matching the "on" radio button that the editor preselects for a new
     * action.
     */
    private boolean enabled = true;
    
    /**
     * Defaults to false, which passes flag 0, so the mode changes without launching a home screen.
     */
    private boolean launchHome = false;

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, enabled);
    }

    /**
     * Takes the state as an argument so the editor can preview the name from the current radio
     * button before the fields are updated.
     */
    protected String formatDefaultName(Context context, boolean enabled) {
        return context.getResources().getString(
                R.string.action_set_car_ui_mode_default_name,
                context.getResources().getString((enabled ? R.string.on : R.string.off))
        );
    }

    @Override
    public void execute(Flow actionFlowTicket, FlowContext actionFlow, FlowConnection itemConnection, FlowItem actionFlowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        UiModeManager uiModeManager = (UiModeManager) actionManagerService.getSystemService(Context.UI_MODE_SERVICE);
        
        if (enabled) {
            // Flag 0 only switches the mode. With launchHome set, ENABLE_CAR_MODE_GO_CAR_HOME also
            // asks for the car home screen, and DISABLE_CAR_MODE_GO_HOME asks for the regular home
            // screen.
            uiModeManager.enableCarMode(launchHome ? UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
        } else {
            uiModeManager.disableCarMode(launchHome ? UiModeManager.DISABLE_CAR_MODE_GO_HOME : 0);
        }
        // The action finishes at once with no error, since neither UiModeManager call returns a
        // result to check.
        actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetCarUiModeAction.this, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean shortVersion) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        // The tag is "enable", not "enabled"; readXml must use the same name or the setting is
        // lost on import.
        serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
        
        serializer.startTag("", "launchHome").text(String.valueOf(launchHome)).endTag("", "launchHome");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String currentTag = null;
        // Reads until the end tag named "action", which closes this action's element, or until the
        // end of the document.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag keeps whitespace text that follows a closing tag from being
                    // assigned to that tag.
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    // Boolean.parseBoolean gives false for anything but a case-insensitive "true".
                    // Tags that are missing or unknown leave the current values unchanged.
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enable".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("launchHome".equals(currentTag)) {
                            launchHome = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, ActionConfig actionConfig) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_car_ui_mode, parent);
        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        final RadioButton offRadioButton = (RadioButton) parent.findViewById(R.id.off_radio_button);
        final CheckBox launchHomeCheckBox = (CheckBox) parent.findViewById(R.id.launch_home_check_box);

        // For a null config or one of another type, the editor shows "on" with launch home
        // unchecked, the same as the field defaults.
        if (actionConfig instanceof SetCarUiModeAction) {
            SetCarUiModeAction setCarUiMode = (SetCarUiModeAction) actionConfig;
            if (setCarUiMode.enabled) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
            launchHomeCheckBox.setChecked(setCarUiMode.launchHome);
        } else {
            onRadioButton.setChecked(true);
            launchHomeCheckBox.setChecked(false);
        }

        // Keeps the previewed default name in step with the radio choice. Unchecking "on" fires
        // this listener as well.
        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(formatDefaultName(activity, onRadioButton.isChecked()));
            }
        });

        // Sets the preview once at start, since the listener only fires on later changes.
        activity.setDefaultName(formatDefaultName(activity, onRadioButton.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        final CheckBox launchHomeCheckBox = (CheckBox) parent.findViewById(R.id.launch_home_check_box);
        // The fields change only here, when the editor is read back. "Off" is taken to mean "on"
        // is not checked.
        enabled = onRadioButton.isChecked();
        launchHome = launchHomeCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Besides the base class state, both settings take part in equality, and hashCode mixes in
        // the same two fields so equal actions hash alike.
        if (!super.equals(o)) return false;

        SetCarUiModeAction that = (SetCarUiModeAction) o;

        if (enabled != that.enabled) return false;
        return launchHome == that.launchHome;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (launchHome ? 1 : 0);
        return result;
    }
}
