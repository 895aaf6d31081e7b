/*
 * Base for actions that turn a setting on or off. It keeps one enabled flag, saves it to XML
 * together with the name and the default-name flag, and edits it with a pair of on/off radio
 * buttons. Subclasses provide the name text and the setting label, and may override the on and off
 * button labels.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SetBooleanStateAction extends Action {
    /**
     * True matches the editor default, where the on button is checked for a new action.
     */
    protected boolean enabled = true;

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, enabled);
    }

    /**
     * Builds the name from a given flag rather than the field, so the editor can preview the name
     * from the widget state before it is saved.
     */
    protected abstract String buildName(Context context, boolean enabled);

    protected abstract String getSettingName(ActionActivity actionActivity);

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean exportForTasker) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The element is named "enable", and readXml must match this exact name.
        serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the element currently open. Each end tag clears it so whitespace text between
        // elements is ignored, and reading stops at the closing action tag.
        String name = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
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
                        } else if ("enable".equals(name)) {
                            // Any text other than "true", in any letter case, reads as false.
                            enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_boolean_state, actionLayout);

        final TextView settingNameTextView = (TextView) actionLayout.findViewById(R.id.setting_name_text_view);
        final RadioButton onButton = (RadioButton) actionLayout.findViewById(R.id.on_radio_button);
        final RadioButton offButton = (RadioButton) actionLayout.findViewById(R.id.off_radio_button);

        settingNameTextView.setText(getSettingName(actionActivity));

        onButton.setText(getOnLabel(actionActivity));
        offButton.setText(getOffLabel(actionActivity));

        // Shows the stored state when editing an existing action of this kind, and otherwise
        // checks on.
        if (actionConfig instanceof SetBooleanStateAction) {
            if (((SetBooleanStateAction) actionConfig).enabled) {
                onButton.setChecked(true);
            } else {
                offButton.setChecked(true);
            }
        } else {
            onButton.setChecked(true);
        }

        // Only the on button is watched, and both the preview name and the saved flag are read
        // from it alone.
        onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                actionActivity.setDefaultName(buildName(actionActivity, onButton.isChecked()));
            }
        });

        // Sets the name once so it reflects the initial selection before any change.
        actionActivity.setDefaultName(buildName(actionActivity, onButton.isChecked()));
    }

    public String getOnLabel(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.on);
    }

    public String getOffLabel(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.off);
    }

    @Override
    public void readEditorView(ViewGroup actionLayout) {
        RadioButton onButton = (RadioButton) actionLayout.findViewById(R.id.on_radio_button);
        // The flag is true only if the on button is checked. If neither button is checked it
        // becomes false.
        enabled = onButton.isChecked();
    }

    /**
     * Requires the exact same class, so two different subclasses with the same flag are never
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetBooleanStateAction action = (SetBooleanStateAction) o;

        return enabled == action.enabled;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the flag in as 1 or 0, the same state that equals compares.
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
