/*
 * Turns battery-changed broadcasts into flow runs when a configured battery condition holds, and
 * supplies the editor view and XML form for that configuration. After register adds the object as
 * a trigger listener, handleIntent reads the level, scale, status and other extras. It tests the
 * chosen Condition against them and against the readings kept from the previous broadcast, then
 * runs the flows with the readings exposed as variables. Previous readings are kept per device
 * node in deviceStates, which register empties, so each broadcast is compared only with the one
 * before it from the same node. initSettingsView and saveSettingsView move the settings between
 * fields and widgets, while writeXml and readXml store the same settings as child tags of a
 * trigger element.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.BatteryProperties;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Edge conditions fire only on the broadcast that crosses the threshold. Level conditions fire on
 * every matching broadcast that also carries a change the ignore flags do not filter out.
 */
public class BatteryLevelTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(BatteryLevelTrigger.class.getName());

    /**
     * Returned by getActions, while handleIntent tests against getIntentAction, which here yields
     * the same action.
     */
    private static final String[] ACTIONS = {Intent.ACTION_BATTERY_CHANGED};

    /**
     * Last readings per wear node id. The key is the empty string whenever usesWearDevice is
     * false, so there is then a single entry. This is runtime state only: it is not written to XML
     * and takes no part in equals or hashCode.
     */
    private HashMap<String, DeviceState> deviceStates = new HashMap<>();

    /**
     * Node filter text, where empty means any node. It is only read, written and applied when
     * usesWearDevice returns true, but it still takes part in equals and hashCode.
     */
    private String wearDevice;
    /**
     * Threshold in percent for the non-FULL conditions, which the FULL conditions ignore. These
     * defaults match what initSettingsView shows for a new trigger.
     */
    private int percentage = 50;
    private Condition condition = Condition.BECOMES_LOWER_THAN;
    /**
     * When set, a broadcast whose only difference from the previous one is voltage (or
     * temperature, for the flag below) does not run the flows, even if the condition matches.
     */
    private boolean ignoreVoltageChanges = false;
    private boolean ignoreTemperatureChanges = false;

    /**
     * Starts with an empty node filter so that trim, equals and hashCode do not meet null.
     */
    public BatteryLevelTrigger() {
        wearDevice = "";
    }

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, wearDevice, percentage, condition);
    }

    /**
     * Shared by getDefaultName and the editor listeners, so the suggested name follows unsaved
     * widget values. For BECOMES_LOWER_THAN at 50, the label for
     * BatteryLevelCondition.BECOMES_LOWER_THAN and "50%" fill the default-name string. The FULL
     * conditions use a string that takes only the label, since their test ignores the percentage.
     */
    protected String buildName(Context context, String wearDevice, int percentage, Condition condition) {
        if (condition == Condition.BECOMES_FULL || condition == Condition.FULL) {
            return context.getResources().getString(R.string.trigger_battery_level_full_default_name,
                    LocalizedLabels.getLabel("BatteryLevelCondition." + condition.name()));
        } else {
            return context.getResources().getString(R.string.trigger_battery_level_default_name,
                    LocalizedLabels.getLabel("BatteryLevelCondition." + condition.name()), percentage + "%");
        }
    }

    /**
     * Constants starting with BECOMES are edge tests against the previous broadcast of the same
     * node, while the others test only the current broadcast. Editor positions map to constants
     * through values(), so declaration order must match spinner order. XML stores the name
     * instead.
     */
    public enum Condition {
        BECOMES_LOWER_THAN,
        BECOMES_HIGHER_THAN,
        BECOMES_EQUAL,
        BECOMES_FULL,
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL,
        FULL
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Clearing forgets readings from an earlier registration, so every node starts again from
        // the defaults set in handleIntent.
        deviceStates.clear();

        actionManagerService.addTriggerListener(this);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Returns true for any enabled broadcast with the matching action, whether or not flows
        // run. False means the broadcast was not handled here.
        if (getIntentAction().equals(intent.getAction())) {

            // Returns before the state update, so readings from broadcasts arriving while disabled
            // are not recorded, and the first broadcast after enabling compares against older
            // values.
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            String node = "";
            // Outside wear mode every broadcast shares the empty key. A wear broadcast without the
            // wear_node extra also falls back to it.
            if (usesWearDevice()) {
                node = Preconditions.firstNonNull(intent.getStringExtra("wear_node"), "");
            }

            DeviceState deviceState = deviceStates.get(node);
            // Starting values for a node's first broadcast. With lastPercentage 0 and percentage
            // 50, BECOMES_LOWER_THAN cannot fire on it (0 >= 50 fails), while BECOMES_HIGHER_THAN
            // can: a first reading of 80 passes 0 <= 50 and 80 > 50. A lastStatus of -1 likewise
            // lets BECOMES_FULL fire on a first full report.
            if (deviceState == null) {
                deviceState = new DeviceState();
                deviceState.lastPercentage = 0;
                deviceState.lastLevel = 0;
                deviceState.lastPlugged = -1;
                deviceState.lastPresent = true;
                deviceState.lastScale = 100;
                deviceState.lastStatus = -1;
                deviceState.lastTechnology = null;
                deviceState.lastTemperature = -1;
                deviceState.lastVoltage = -1;
                deviceState.lastHealth = -1;
                deviceStates.put(node, deviceState);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches");
            }

            // The percentage is computed in floating point: level 3 of scale 4 gives 75.0. A
            // missing level gives -1 * 100 / scale, a negative value. A zero scale yields an
            // infinity or NaN instead of throwing.
            int scale = intent.getIntExtra("scale", 100);
            double levelPercentage = intent.getIntExtra("level", -1) * 100. / scale;
            int status = intent.getIntExtra("status", -1);

            boolean doesMatch = false;

            // Threshold tests use the fractional percentage, so with percentage 50 a reading of
            // 49.5 is LOWER_THAN. EQUAL truncates first, so 50.7 counts as equal, while
            // BECOMES_EQUAL compares without truncation and needs exactly 50.0.
            switch (condition) {
                case BECOMES_LOWER_THAN:
                    // Fires only on the crossing. Last 51 and now 49 matches; last 49 and now 48
                    // does not, because the previous reading was already below.
                    if ((deviceState.lastPercentage >= percentage) && (levelPercentage < percentage)) {
                        doesMatch = true;
                    }
                    break;
                case BECOMES_HIGHER_THAN:
                    if ((deviceState.lastPercentage <= percentage) && (levelPercentage > percentage)) {
                        doesMatch = true;
                    }
                    break;
                case BECOMES_EQUAL:
                    if (deviceState.lastPercentage != percentage) {
                        if (levelPercentage == percentage) {
                            doesMatch = true;
                        }
                    }
                    break;
                case LOWER_THAN:
                    if (levelPercentage < percentage) {
                        doesMatch = true;
                    }
                    break;
                case HIGHER_THAN:
                    if (levelPercentage > percentage) {
                        doesMatch = true;
                    }
                    break;
                case EQUAL:
                    if ((int) levelPercentage == percentage) {
                        doesMatch = true;
                    }
                    break;
                case BECOMES_FULL:
                    // This edge is taken on the status extra, not on the percentage.
                    if ((deviceState.lastStatus != BatteryManager.BATTERY_STATUS_FULL) && (status == BatteryManager.BATTERY_STATUS_FULL)) {
                        doesMatch = true;
                    }
                    break;
                case FULL:
                    if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        doesMatch = true;
                    }
                    break;
            }

            // The node filter is applied after the condition test, so a broadcast from another
            // node never runs the flows but still updates its own entry below. The comparison is
            // case-insensitive, against the last path segment WearMessenger derives from the
            // trimmed setting.
            if (usesWearDevice() && !"".equals(wearDevice.trim()) && !node.equalsIgnoreCase(WearMessenger.getLastPathSegment(wearDevice.trim()))) {
                doesMatch = false;
            }

            // The remaining extras are read even when nothing matched, because all of them are
            // stored as the node's last readings afterwards.
            int level = intent.getIntExtra("level", -1);
            // The plugged value is resolved before the comparison, so the reclassified value is
            // what gets compared and stored.
            int plugged = resolvePluggedType(actionManagerService, intent, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            // Temperature and voltage are left out here so the ignore flags can filter them
            // separately.
            boolean changed = !MathUtils.isEqual(levelPercentage, deviceState.lastPercentage)
                    || (level != deviceState.lastLevel)
                    || (scale != deviceState.lastScale)
                    || (plugged != deviceState.lastPlugged)
                    || (present != deviceState.lastPresent)
                    || (status != deviceState.lastStatus)
                    || (!Values.equalValues(technology, deviceState.lastTechnology))
                    || (health != deviceState.lastHealth);

            boolean temperatureChanged = (temperature != deviceState.lastTemperature);
            boolean voltageChanged = (voltage != deviceState.lastVoltage);

            if (doesMatch) {

                // For the BECOMES conditions a match already implies a changed percentage or
                // status, so this gate mainly matters for the plain conditions, which would
                // otherwise rerun the flows on every broadcast. For example, LOWER_THAN matches,
                // only the temperature moved from 300 to 310, and ignoreTemperatureChanges is set:
                // nothing runs, and the change is only logged.
                if (changed
                        || (temperatureChanged && !ignoreTemperatureChanges)
                        || (voltageChanged && !ignoreVoltageChanges)) {

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " condition " + condition
                                + " last percentage = " + deviceState.lastPercentage + " new percentage = " + levelPercentage + " matches, executing flows");
                    }

                    // Each run gets a fresh context and a variable scope layered over the global
                    // variables. BATTERY_LAST_PERCENTAGE still holds the previous reading, because
                    // the state update comes later.
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables parentVariables = new Variables(actionManagerService.getGlobalVariables(), this);

                    parentVariables.set(Variables.BATTERY_LEVEL, level);
                    parentVariables.set(Variables.BATTERY_PERCENTAGE, levelPercentage);
                    parentVariables.set(Variables.BATTERY_LAST_PERCENTAGE, deviceState.lastPercentage);
                    parentVariables.set(Variables.BATTERY_PLUGGED, plugged);
                    parentVariables.set(Variables.BATTERY_PRESENT, present);
                    parentVariables.set(Variables.BATTERY_SCALE, scale);
                    parentVariables.set(Variables.BATTERY_STATUS, status);
                    parentVariables.set(Variables.BATTERY_TECHNOLOGY, technology);
                    parentVariables.set(Variables.BATTERY_TEMPERATURE, temperature);
                    parentVariables.set(Variables.BATTERY_VOLTAGE, voltage);
                    parentVariables.set(Variables.BATTERY_HEALTH, health);

                    addParameters(actionManagerService, parentVariables);

                    if (usesWearDevice()) {
                        // The node id is exposed only in wear mode, matching getVariables.
                        parentVariables.set(Variables.NODE_ID, node);
                    }

                    executeFlows(executionContext, this, parentVariables);
                } else {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        if (temperatureChanged) {
                            LOGGER.log(Level.FINE, LogFormatter.format(this)
                                    + " ignoring change. Temperature changed from " + deviceState.lastTemperature + " to " + temperature);
                        }
                        if (voltageChanged) {
                            LOGGER.log(Level.FINE, LogFormatter.format(this)
                                    + " ignoring change. Voltage changed from " + deviceState.lastVoltage + " to " + voltage);
                        }
                    }
                }
            }

            // Stored after every broadcast with the matching action, matched or not, so the next
            // edge test compares with this broadcast.
            deviceState.lastPercentage = levelPercentage;
            deviceState.lastLevel = level;
            deviceState.lastScale = scale;
            deviceState.lastPlugged = plugged;
            deviceState.lastPresent = present;
            deviceState.lastStatus = status;
            deviceState.lastTechnology = technology;
            deviceState.lastTemperature = temperature;
            deviceState.lastVoltage = voltage;
            deviceState.lastHealth = health;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook that adds further battery properties to the run's variables through BatteryProperties.
     * A subclass can override it.
     */
    protected void addParameters(ActionManagerService actionManagerService, Variables parentVariables) {
        BatteryProperties.addBatteryProperties(actionManagerService, parentVariables);
    }

    /**
     * Static, and takes the service only for its shared preferences, which are read again on every
     * call. Any exception inside is logged and the plugged value passed in is returned unchanged.
     * Values other than AC always pass through as given.
     */
    public static int resolvePluggedType(ActionManagerService actionManagerService, Intent intent, int plugged) {

        // when enabled, an AC plug type with flag 0x8 in the "online" extra is reported as wireless charging
        try {
            if ((plugged == BatteryManager.BATTERY_PLUGGED_AC) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
                if (sharedPreferences.getBoolean("samsung_wireless_charging_detection_workaround", false)) {
                    // The online extra defaults to 0 when absent, so no flag is found and the
                    // value stays AC.
                    int pluggedOnline = intent.getIntExtra("online", 0);
                    if (BitFlags.containsFlags(pluggedOnline, 0x8)) {
                        plugged = BatteryManager.BATTERY_PLUGGED_WIRELESS;
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Samsung wireless charging workaround applied");
                        }
                    } else {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Samsung wireless charging workaround not applied (" + pluggedOnline + ")");
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Failed executing Samsung wireless charging workaround", e);
            }
        }
        return plugged;
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean firstSave) throws IOException {
        xmlSerializer
                .startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName")
                .startTag("", "name").text(name).endTag("", "name")
                .startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        // wearDevice is written only in wear mode, and readXml accepts it only then, so the two
        // stay symmetric.
        if (usesWearDevice()) {
            xmlSerializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }

        // The percentage goes under the tag levelPercentage and the condition is stored by enum
        // name, so reordering the Condition constants does not change the meaning of saved files.
        xmlSerializer
                .startTag("", "levelPercentage").text(String.valueOf(percentage)).endTag("", "levelPercentage")
                .startTag("", "batteryLevelCondition").text(condition.name()).endTag("", "batteryLevelCondition")
                .startTag("", "ignoreTemperatureChanges").text(String.valueOf(ignoreTemperatureChanges)).endTag("", "ignoreTemperatureChanges")
                .startTag("", "ignoreVoltageChanges").text(String.valueOf(ignoreVoltageChanges)).endTag("", "ignoreVoltageChanges");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // tagName holds the element whose text is pending. It is reset on each end tag, so
        // whitespace between elements is not assigned to any field.
        String tagName = null;
        int eventType;
        // Reads until the end tag of the enclosing trigger element. Tags may appear in any order,
        // and unknown tags are skipped.
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();

                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if (usesWearDevice() && "wearDevice".equals(tagName)) {
                            wearDevice = text;
                        } else if ("levelPercentage".equals(tagName)) {
                            // Integer.parseInt and Condition.valueOf throw on text they cannot
                            // parse, leaving readXml with the fields read so far already set.
                            // Boolean.parseBoolean instead yields false for anything but "true" in
                            // any case.
                            percentage = Integer.parseInt(text);
                        } else if ("batteryLevelCondition".equals(tagName)) {
                            condition = Condition.valueOf(text);
                        } else if ("ignoreTemperatureChanges".equals(tagName)) {
                            ignoreTemperatureChanges = Boolean.parseBoolean(text);
                        } else if ("ignoreVoltageChanges".equals(tagName)) {
                            ignoreVoltageChanges = Boolean.parseBoolean(text);
                        }

                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 trigger) {
        // Inflates into viewGroup, then looks the widgets up by id inside it. saveSettingsView
        // later finds the same ids.
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_battery_level, viewGroup);

        View wearDeviceLinearLayout = viewGroup.findViewById(R.id.wear_device_linear_layout);
        // The node row is hidden unless usesWearDevice is true, but saveSettingsView still saves
        // its text.
        wearDeviceLinearLayout.setVisibility(usesWearDevice() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEditText = (EditText) viewGroup.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.any_wear_device);
        Button wearDevicePickerButton = (Button) viewGroup.findViewById(R.id.wear_device_picker_button);
        final Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.battery_level_condition_spinner);
        final TextView percentageTextView = (TextView) viewGroup.findViewById(R.id.battery_percentage_text_view);
        final SeekBar percentageSeekBar = (SeekBar) viewGroup.findViewById(R.id.battery_percentage_seek_bar);
        final LinearLayout filterLinearLayout = (LinearLayout) viewGroup.findViewById(R.id.filter_linear_layout);
        final CheckBox ignoreTemperatureChangesCheckBox = (CheckBox) viewGroup.findViewById(R.id.ignore_temperature_changes_check_box);
        final CheckBox ignoreVoltageChangesCheckBox = (CheckBox) viewGroup.findViewById(R.id.ignore_voltage_changes_check_box);

        // The code below maps a spinner position to a Condition.values() index, so this population
        // must follow declaration order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, conditionSpinner, "BatteryLevelCondition.", Condition.class);

        // Copies from the trigger being edited. Any other trigger type gets the defaults, where
        // position 0 is BECOMES_LOWER_THAN and progress is 50, matching the field initializers.
        if (trigger instanceof BatteryLevelTrigger) {
            BatteryLevelTrigger batteryLevelTrigger = (BatteryLevelTrigger) trigger;

            wearDeviceEditText.setText(batteryLevelTrigger.wearDevice);
            conditionSpinner.setSelection(batteryLevelTrigger.condition.ordinal());
            percentageSeekBar.setProgress(batteryLevelTrigger.percentage);
            ignoreTemperatureChangesCheckBox.setChecked(batteryLevelTrigger.ignoreTemperatureChanges);
            ignoreVoltageChangesCheckBox.setChecked(batteryLevelTrigger.ignoreVoltageChanges);
        } else {
            wearDeviceEditText.setText("");
            conditionSpinner.setSelection(0);
            percentageSeekBar.setProgress(50);
            ignoreTemperatureChangesCheckBox.setChecked(false);
            ignoreVoltageChangesCheckBox.setChecked(false);
        }

        // Runs once after the selection is set, because the spinner listener is attached only
        // afterwards.
        updateFilterVisibility(conditionSpinner, filterLinearLayout, percentageTextView, percentageSeekBar);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearDeviceChooser.pickWearDevice(triggerActivity, wearDeviceEditText.getText().toString(),
                        new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String item) {
                                wearDeviceEditText.setText(item);
                            }
                        });
            }
        });

        // The text, spinner and seek bar listeners all rebuild the suggested name from current
        // widget values rather than from saved fields, so the name follows edits before saving.
        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildName(triggerActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(),
                        Condition.values()[conditionSpinner.getSelectedItemPosition()]));
            }
        });

        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFilterVisibility(conditionSpinner, filterLinearLayout, percentageTextView, percentageSeekBar);

                triggerActivity.setDefaultName(buildName(triggerActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(),
                        Condition.values()[conditionSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        percentageSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(buildName(triggerActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(),
                        Condition.values()[conditionSpinner.getSelectedItemPosition()]));
            }
        });

        // Sets the name once for the initial widget values, before any listener has fired.
        triggerActivity.setDefaultName(buildName(triggerActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(),
                Condition.values()[conditionSpinner.getSelectedItemPosition()]));
    }

    /**
     * The ignore checkboxes only matter for the plain conditions, because the BECOMES conditions
     * already require a changed reading. The percentage widgets are hidden for the FULL
     * conditions, which test the status instead.
     */
    private void updateFilterVisibility(Spinner conditionSpinner, LinearLayout filterLinearLayout, TextView percentageTextView, SeekBar percentageSeekBar) {
        Condition selectedCondition = Condition.values()[conditionSpinner.getSelectedItemPosition()];
        switch (selectedCondition) {
            case BECOMES_LOWER_THAN:
            case BECOMES_HIGHER_THAN:
            case BECOMES_EQUAL:
            case BECOMES_FULL:
                filterLinearLayout.setVisibility(View.GONE);
                break;
            case LOWER_THAN:
            case HIGHER_THAN:
            case EQUAL:
            case FULL:
                filterLinearLayout.setVisibility(View.VISIBLE);
                break;
        }
        switch (selectedCondition) {
            case BECOMES_LOWER_THAN:
            case BECOMES_HIGHER_THAN:
            case BECOMES_EQUAL:
            case LOWER_THAN:
            case HIGHER_THAN:
            case EQUAL:
                percentageTextView.setVisibility(View.VISIBLE);
                percentageSeekBar.setVisibility(View.VISIBLE);
                break;
            case BECOMES_FULL:
            case FULL:
                percentageTextView.setVisibility(View.GONE);
                percentageSeekBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void saveSettingsView(ViewGroup viewGroup) {
        EditText wearDeviceEditText = (EditText) viewGroup.findViewById(R.id.wear_device_edit_text);
        SeekBar percentageSeekBar = (SeekBar) viewGroup.findViewById(R.id.battery_percentage_seek_bar);
        Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.battery_level_condition_spinner);
        CheckBox ignoreTemperatureChangesCheckBox = (CheckBox) viewGroup.findViewById(R.id.ignore_temperature_changes_check_box);
        CheckBox ignoreVoltageChangesCheckBox = (CheckBox) viewGroup.findViewById(R.id.ignore_voltage_changes_check_box);

        wearDevice = wearDeviceEditText.getText().toString();
        percentage = percentageSeekBar.getProgress();
        condition = Condition.values()[conditionSpinner.getSelectedItemPosition()];
        ignoreTemperatureChanges = ignoreTemperatureChangesCheckBox.isChecked();
        ignoreVoltageChanges = ignoreVoltageChangesCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BatteryLevelTrigger that = (BatteryLevelTrigger) o;

        if (percentage != that.percentage) return false;
        if (ignoreVoltageChanges != that.ignoreVoltageChanges) return false;
        if (ignoreTemperatureChanges != that.ignoreTemperatureChanges) return false;
        if (!wearDevice.equals(that.wearDevice)) return false;
        return condition == that.condition;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + percentage;
        result = 31 * result + condition.hashCode();
        result = 31 * result + (ignoreVoltageChanges ? 1 : 0);
        result = 31 * result + (ignoreTemperatureChanges ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();

        settingKeys.add(Variables.BATTERY_LEVEL);
        settingKeys.add(Variables.BATTERY_PERCENTAGE);
        settingKeys.add(Variables.BATTERY_LAST_PERCENTAGE);
        settingKeys.add(Variables.BATTERY_PLUGGED);
        settingKeys.add(Variables.BATTERY_PRESENT);
        settingKeys.add(Variables.BATTERY_SCALE);
        settingKeys.add(Variables.BATTERY_STATUS);
        settingKeys.add(Variables.BATTERY_TECHNOLOGY);
        settingKeys.add(Variables.BATTERY_TEMPERATURE);
        settingKeys.add(Variables.BATTERY_VOLTAGE);
        settingKeys.add(Variables.BATTERY_HEALTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingKeys.add(Variables.BATTERY_CHARGE_COUNTER);
            settingKeys.add(Variables.BATTERY_CURRENT_AVERAGE);
            settingKeys.add(Variables.BATTERY_CURRENT_NOW);
            settingKeys.add(Variables.BATTERY_ENERGY_COUNTER);
        }
        if (usesWearDevice()) {
            settingKeys.add(Variables.NODE_ID);
        }

        return settingKeys;
    }

    /**
     * Hook that turns wear mode off here. When it returns true, the node filter, the wearDevice
     * tag, the node editor row and the NODE_ID variable all come into play.
     */
    protected boolean usesWearDevice() {
        return false;
    }

    /**
     * Hook for the only action handleIntent accepts.
     */
    protected String getIntentAction() {
        return Intent.ACTION_BATTERY_CHANGED;
    }

    /**
     * Last readings of one node, copied from its previous broadcast. The fields mirror the extras
     * read in handleIntent.
     */
    private static class DeviceState {
        private double lastPercentage;
        private int lastLevel;
        private int lastPlugged;
        private boolean lastPresent;
        private int lastScale;
        private int lastStatus;
        private String lastTechnology;
        private int lastTemperature;
        private int lastVoltage;
        private int lastHealth;
    }
}
