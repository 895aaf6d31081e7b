/*
 * Runs flows when a system setting changes on a connected wear device, matching on setting
 * category, setting name and, optionally, the device. register starts wear messaging and adds this
 * object as a handler on WearListenerService, which then calls onSettingChanged for each change. A
 * matching change runs the flows with fresh variables holding the old value, the new value and the
 * device node. writeXml and readXml persist the four fields plus the common name and enabled flags
 * under the same element names, and initSettingsView and saveSettingsView move those fields
 * between the editor views and the object. equals, hashCode, matchesFilter and getVariables all
 * read the same fields, so a new field has to be handled in each of them.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.SystemSettingsPicker;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.wear.WearEventHandler;
import ch.talnofen.ppam.androidautomagic.wear.WearListenerService;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SystemSettingChangedWearTrigger extends Trigger implements WearEventHandler {

    private static final Logger LOGGER = Logger.getLogger(SystemSettingChangedWearTrigger.class.getName());

    /**
     * A blank value (after trimming) matches every device; otherwise only the segment returned by
     * WearMessenger.getLastPathSegment is compared, ignoring case, with the node id that reports
     * the change.
     */
    private String wearDevice = "";
    private EventScope settingCategory = EventScope.SYSTEM;
    private String settingName = "";
    /**
     * Holds the name that receives the new value; the old value goes under the same name with an
     * "old_" prefix, so "value" yields "old_value" and "value".
     */
    private String variableName = Variables.SETTING_VALUE.getKey();

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wearDevice, settingCategory, settingName, variableName);
    }

    /**
     * Takes its inputs as parameters rather than reading the fields, so the editor listeners can
     * preview the name from unsaved view contents. The category label key is "SettingCategory."
     * plus the enum name, the same prefix the spinner is filled with.
     */
    private String buildDefaultName(Context context, String wearDevice, EventScope settingCategory, String settingName, String variable) {
        return context.getString(R.string.trigger_system_setting_changed_wear_default_name,
                WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()),
                settingName);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Wear start is scheduled before the handler is added, and registration reports success
        // without checking anything.
        WearMessenger.scheduleWearStart();
        WearListenerService.addWearEventHandler(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Only the handler is removed; nothing here undoes the scheduled wear start.
        WearListenerService.removeWearEventHandler(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onSettingChanged(final String wearDevId, final EventScope category, final String name, final String oldValue, final String newValue) {

        // A disabled trigger is only logged here; the enabled check below is what actually skips
        // processing.
        boolean enabled = isEnabled();
        if (!enabled && LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }

        // Without a running service the change is dropped, because flows need its global variables
        // and execution context.
        ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService != null && enabled) {
            // an empty wear device matches changes from any device
            if (settingCategory == category && settingName.equals(name)
                    && ("".equals(wearDevice.trim()) || wearDevId.equalsIgnoreCase(WearMessenger.getLastPathSegment(wearDevice.trim())))) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                // Each change gets its own Variables layered over the globals, so values from one
                // execution do not leak into another.
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables newVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                // The names set here must match the keys added in getVariables, or the editor
                // would offer variables that are never filled.
                newVariables.set("old_" + variableName, oldValue);
                newVariables.set(variableName, newValue);
                newVariables.set(Variables.WEAR_NODE, wearDevId);
                executeFlows(executionContext, this, newVariables);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean publicOnly) throws IOException {
        // readXml matches elements by name, so the order written here is not required when reading
        // back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "settingCategory").text(settingCategory.name()).endTag("", "settingCategory");
        serializer.startTag("", "settingName").text(settingName).endTag("", "settingName");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // textName remembers the element whose text is being read. The loop returns at the closing
        // trigger element and stops at END_DOCUMENT. An element with no text produces no TEXT
        // event, so its field keeps its current value.
        String textName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    textName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName()))
                        return;
                    // text between tags belongs to no element
                    textName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (textName != null) {
                        if ("useDefaultName".equals(textName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(textName)) {
                            name = text;
                        } else if ("wearDevice".equals(textName)) {
                            wearDevice = text;
                        } else if ("enabled".equals(textName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("settingCategory".equals(textName)) {
                            // Enum.valueOf throws IllegalArgumentException for text that is not an
                            // EventScope constant name, which aborts the import of this trigger.
                            settingCategory = EventScope.valueOf(text);
                        } else if ("settingName".equals(textName)) {
                            settingName = text;
                        } else if ("variable".equals(textName)) {
                            variableName = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup root, Trigger2 editingTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated directly into root, so the findViewById calls below search root
        // for its child views.
        inflater.inflate(R.layout.trigger_system_setting_changed, root);

        View wearDeviceLinearLayout = root.findViewById(R.id.wear_device_linear_layout);
        // Shows the wear device row of the layout, which this trigger needs for choosing the
        // device.
        wearDeviceLinearLayout.setVisibility(View.VISIBLE);

        final EditText wearDeviceEditText = (EditText) root.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.any_wear_device);
        Button wearDevicePickerButton = (Button) root.findViewById(R.id.wear_device_picker_button);

        final Spinner settingCategorySpinner = (Spinner) root.findViewById(R.id.setting_category_spinner);
        final EditText settingNameEditText = (EditText) root.findViewById(R.id.setting_name_edit_text);
        Button settingNamePickerButton = (Button) root.findViewById(R.id.setting_name_picker_button);
        final EditText variableEditText = (EditText) root.findViewById(R.id.variable_edit_text);

        // The code later treats spinner positions as EventScope ordinals, both in
        // setSelection(ordinal()) and in values()[position], so the spinner must list the
        // constants in ordinal order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, settingCategorySpinner, "SettingCategory.", EventScope.class);

        // A trigger being edited fills the views from its fields; otherwise the views get the same
        // defaults as the field initializers.
        if (editingTrigger instanceof SystemSettingChangedWearTrigger) {
            SystemSettingChangedWearTrigger wearSystemSettingTrigger = (SystemSettingChangedWearTrigger) editingTrigger;
            wearDeviceEditText.setText(wearSystemSettingTrigger.wearDevice);
            settingCategorySpinner.setSelection(wearSystemSettingTrigger.settingCategory.ordinal());
            settingNameEditText.setText(wearSystemSettingTrigger.settingName);
            variableEditText.setText(wearSystemSettingTrigger.variableName);
        } else {
            wearDeviceEditText.setText("");
            settingCategorySpinner.setSelection(EventScope.SYSTEM.ordinal());
            settingNameEditText.setText("");
            variableEditText.setText(Variables.SETTING_VALUE.getKey());
        }

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen item is written back into the text field, which fires its text
                // watcher and so refreshes the default name.
                WearDeviceChooser.pickWearDevice(triggerActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The preview uses the current view contents, not the saved fields, so typing
                // updates the name before saving.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, wearDeviceEditText.getText().toString(),
                        EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                        settingNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(variableEditText, false)));
            }
        });

        settingCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured after the selection was set above. When Android delivers its initial
            // onItemSelected call, the position is unchanged, so a setting name loaded from an
            // existing trigger is not cleared.
            int lastSelectedPosition = settingCategorySpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (lastSelectedPosition != settingCategorySpinner.getSelectedItemPosition()) {
                    lastSelectedPosition = settingCategorySpinner.getSelectedItemPosition();
                    // A real category change clears the setting name. Clearing it fires the shared
                    // text watcher as well, so the default name is recomputed twice.
                    settingNameEditText.setText("");
                    triggerActivity.setDefaultName(buildDefaultName(triggerActivity, wearDeviceEditText.getText().toString(),
                            EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                            settingNameEditText.getText().toString(),
                            EditTextValidator.validateVariableName(variableEditText, false)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // One watcher instance serves both the setting name and variable fields, since each change
        // needs the same recomputation.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, wearDeviceEditText.getText().toString(),
                        EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                        settingNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(variableEditText, false)));
            }
        };

        settingNameEditText.addTextChangedListener(textWatcher);
        variableEditText.addTextChangedListener(textWatcher);

        settingNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker is given the selected category and the current device text, and
                // receives the setting name field as the place for its result.
                SystemSettingsPicker.showSystemSettingsPicker(
                        EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                        triggerActivity,
                        wearDeviceEditText.getText().toString(),
                        settingNameEditText,
                        null
                );
            }
        });

        // Sets the default name once after all views are filled, because setting the texts above
        // happened before any watcher was attached.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, wearDeviceEditText.getText().toString(),
                EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                settingNameEditText.getText().toString(),
                EditTextValidator.validateVariableName(variableEditText, true)));
    }

    @Override
    public void saveSettingsView(ViewGroup root) {
        EditText wearDeviceEditText = (EditText) root.findViewById(R.id.wear_device_edit_text);
        wearDevice = wearDeviceEditText.getText().toString();

        Spinner settingCategorySpinner = (Spinner) root.findViewById(R.id.setting_category_spinner);
        settingCategory = EventScope.values()[settingCategorySpinner.getSelectedItemPosition()];

        EditText settingNameEditText = (EditText) root.findViewById(R.id.setting_name_edit_text);
        settingName = settingNameEditText.getText().toString();

        EditText variableEditText = (EditText) root.findViewById(R.id.variable_edit_text);
        variableName = variableEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Besides the checks in the superclass, equality covers all four trigger-specific fields,
        // the same ones combined in hashCode.
        if (!super.equals(o)) return false;

        SystemSettingChangedWearTrigger that = (SystemSettingChangedWearTrigger) o;

        if (!wearDevice.equals(that.wearDevice)) return false;
        if (settingCategory != that.settingCategory) return false;
        if (!settingName.equals(that.settingName)) return false;
        return variableName.equals(that.variableName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The usual 31-multiplier combination over the superclass hash and the same four fields
        // that equals compares.
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + settingCategory.hashCode();
        result = 31 * result + settingName.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // Searches only the trigger name, setting name and variable name; the wear device and
        // category are not matched.
        return matcher.matches(getName(), settingName, variableName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the variables that onSettingChanged sets: the old value under the "old_" prefix,
        // the new value and the wear node.
        Set<SettingKey> variables = super.getVariables();

        variables.add(new SettingKey("old_" + variableName, SettingKey.ValueType.STRING));
        variables.add(new SettingKey(variableName, SettingKey.ValueType.STRING));
        variables.add(Variables.WEAR_NODE);
        return variables;
    }
}
