/*
 * Evaluates a battery condition inside a flow. It reads the sticky ACTION_BATTERY_CHANGED
 * broadcast and turns level and scale into a percentage. It then compares that percentage with a
 * configured threshold, or checks for the full status, publishes battery details as flow variables
 * and reports true or false to the flow. The configuration lives in three fields (wear device,
 * threshold, comparison), which move to and from XML through writeXml/readXml and to and from the
 * editor through createView/readFromView. Subclasses can override queryBatteryIntent,
 * setBatteryVariables and supportsWearDevice; the last gates every use of the wear device field
 * and returns false in this class.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.BatteryProperties;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BatteryLevelCondition extends Condition {

    /**
     * Starts as an empty string so that equals and hashCode, which call methods on it, work on a
     * fresh instance; it is only persisted, shown and published when supportsWearDevice returns
     * true.
     */
    protected String wearDevice = "";

    /**
     * Threshold in whole percent, compared against the computed battery percentage and ignored for
     * FULL; it is 0 on a new instance, while the editor proposes 50 when nothing is configured.
     */
    protected int levelPercentage;

    protected Comparison comparison = Comparison.LOWER_THAN;

    @Override
    public String getDefaultName(Context context) {
        return formatName(context, wearDevice, levelPercentage, comparison);
    }

    /**
     * Takes its inputs as parameters rather than reading the fields, so the editor can preview a
     * name from unsaved widget values; FULL leaves out the percentage, and the label key is built
     * from the enum name, e.g. "BatteryLevelCondition.EQUAL".
     */
    protected String formatName(Context context, String wearDevice, int levelPercentage, Comparison comparison) {
        if (comparison == Comparison.FULL) {
            return context.getResources().getString(R.string.condition_battery_level_full_default_name,
                    LocalizedLabels.getLabel("BatteryLevelCondition." + comparison.name()));
        } else {
            return context.getResources().getString(R.string.condition_battery_level_default_name,
                    LocalizedLabels.getLabel("BatteryLevelCondition." + comparison.name()), levelPercentage + "%");
        }
    }

    /**
     * Overridable so a subclass can supply battery data from another source; returning null makes
     * execute report "Battery info is not available" with a false result.
     */
    protected Intent queryBatteryIntent(ActionManagerService actionManagerService, FlowContext flowContext) {
        // a null receiver only returns the current sticky battery broadcast
        return actionManagerService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection defaultFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        Intent intent = queryBatteryIntent(actionManagerService, flowContext);

        if (intent != null) {
            try {
                // Missing extras fall back to a scale of 100 and a level of -1, so an absent level
                // yields -1.0 percent and LOWER_THAN is true for any positive threshold.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                // Multiplying by 100d first forces double arithmetic: level 37 on scale 50 gives
                // 74.0, where integer division would give 0; a scale of 0 gives Infinity or NaN
                // instead of throwing.
                double batteryLevelPercentage = 100d * currentLevel / scale;

                boolean conditionResultValue;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                switch (comparison) {
                    case LOWER_THAN:
                        conditionResultValue = batteryLevelPercentage < levelPercentage;
                        break;
                    case HIGHER_THAN:
                        conditionResultValue = batteryLevelPercentage > levelPercentage;
                        break;
                    case EQUAL:
                        // Truncates before comparing, so 74.9 percent matches a threshold of 74
                        // but not 75.
                        conditionResultValue = (int) batteryLevelPercentage == levelPercentage;
                        break;
                    case FULL:
                        // FULL relies only on the charging status extra and does not look at the
                        // level at all.
                        conditionResultValue = status == BatteryManager.BATTERY_STATUS_FULL;
                        break;
                    default:
                        conditionResultValue = false;
                        break;
                }

                // Reads the raw level again, which is the same value as currentLevel; the
                // percentage below is the scaled value used for the comparison.
                flowContext.getVariables().set(Variables.BATTERY_LEVEL, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                flowContext.getVariables().set(Variables.BATTERY_PERCENTAGE, batteryLevelPercentage);
                flowContext.getVariables().set(Variables.BATTERY_PLUGGED, BatteryLevelTrigger.resolvePluggedType(actionManagerService, intent, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
                flowContext.getVariables().set(Variables.BATTERY_PRESENT, intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
                flowContext.getVariables().set(Variables.BATTERY_SCALE, scale);
                flowContext.getVariables().set(Variables.BATTERY_STATUS, status);
                flowContext.getVariables().set(Variables.BATTERY_TECHNOLOGY, intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
                flowContext.getVariables().set(Variables.BATTERY_TEMPERATURE, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
                flowContext.getVariables().set(Variables.BATTERY_VOLTAGE, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
                flowContext.getVariables().set(Variables.BATTERY_HEALTH, intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
                // Adds the extra properties after the intent-derived variables are set.
                setBatteryVariables(actionManagerService, flowContext.getVariables());

                if (supportsWearDevice()) {
                    // The node extra is absent from ordinary battery broadcasts, so the variable
                    // falls back to an empty string rather than null.
                    flowContext.getVariables().set(Variables.WEAR_NODE, Preconditions.firstNonNull(intent.getStringExtra("wear_node"), ""));
                }

                flow.conditionEvaluated(flowContext, defaultFlowConnection, (ConditionElement) flowItem, this, conditionResultValue, null, executionContext);
            } catch (Exception e) {
                flow.conditionEvaluated(flowContext, defaultFlowConnection, (ConditionElement) flowItem, this, false, new ActionException("Could not query battery level", e), executionContext);
            }
        } else {
            flow.conditionEvaluated(flowContext, defaultFlowConnection, (ConditionElement) flowItem, this, false, new ActionException("Battery info is not available"), executionContext);
        }
    }

    protected void setBatteryVariables(ActionManagerService actionManagerService, Variables variables) {
        BatteryProperties.addBatteryProperties(actionManagerService, variables);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean extended) throws java.io.IOException {
        // Element names here must match the ones readXml looks for; the comparison is stored by
        // enum name, so renaming a constant makes previously saved flows fail to load.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        if (supportsWearDevice()) {
            serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }
        serializer.startTag("", "levelPercentage").text(String.valueOf(levelPercentage)).endTag("", "levelPercentage");
        serializer.startTag("", "batteryLevelCondition").text(comparison.name()).endTag("", "batteryLevelCondition");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, org.xmlpull.v1.XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentElement = null;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    currentElement = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentElement = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentElement != null) {
                        if ("useDefaultName".equals(currentElement)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentElement)) {
                            name = text;
                        } else if (supportsWearDevice() && "wearDevice".equals(currentElement)) {
                            wearDevice = text;
                        } else if ("levelPercentage".equals(currentElement)) {
                            levelPercentage = Integer.parseInt(text);
                        } else if ("batteryLevelCondition".equals(currentElement)) {
                            comparison = Comparison.valueOf(text);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup actionConfigurationView, Condition2 action) {
        LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.condition_battery_level, actionConfigurationView);

        View wearWearLinearLayout = actionConfigurationView.findViewById(R.id.wear_device_linear_layout);
        wearWearLinearLayout.setVisibility(supportsWearDevice() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEditText = (EditText) actionConfigurationView.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.first_wear_device);
        final Button wearDevicePickerButton = (Button) actionConfigurationView.findViewById(R.id.wear_device_picker_button);

        final Spinner spinner = (Spinner) actionConfigurationView.findViewById(R.id.battery_level_condition_spinner);
        SpinnerUtils.populateEnumSpinner(conditionActivity, spinner, "BatteryLevelCondition.", Comparison.class);

        final TextView percentageTextView = (TextView) actionConfigurationView.findViewById(R.id.battery_percentage_text_view);
        final SeekBar percentageSeekBar = (SeekBar) actionConfigurationView.findViewById(R.id.battery_percentage_seek_bar);

        if (action instanceof BatteryLevelCondition) {
            BatteryLevelCondition batteryLevelCondition = (BatteryLevelCondition) action;
            wearDeviceEditText.setText(batteryLevelCondition.wearDevice);
            spinner.setSelection(batteryLevelCondition.comparison.ordinal());
            percentageSeekBar.setProgress(batteryLevelCondition.levelPercentage);
        } else {
            wearDeviceEditText.setText("");
            spinner.setSelection(0);
            percentageSeekBar.setProgress(50);
        }

        ScriptHelper.attach(conditionActivity, wearDeviceEditText);

        // Runs once before the listeners are attached so that the initial selection already hides
        // or shows the percentage controls.
        updateVisibility(spinner, percentageTextView, percentageSeekBar);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearDeviceChooser.pickWearDevice(conditionActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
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
                // Every listener rebuilds the name from the current widget values rather than from
                // the fields, which are only updated by readFromView.
                conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(), Comparison.values()[spinner.getSelectedItemPosition()]));
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Comparison newComparison = Comparison.values()[spinner.getSelectedItemPosition()];
                updateVisibility(spinner, percentageTextView, percentageSeekBar);

                conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(), newComparison));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        percentageSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(), Comparison.values()[spinner.getSelectedItemPosition()]));
            }
        });

        // The widgets were filled before any listener existed, so those changes fired nothing;
        // this call sets the initial default name explicitly.
        conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString(), percentageSeekBar.getProgress(), Comparison.values()[spinner.getSelectedItemPosition()]));
    }

    /**
     * Hides the threshold controls for FULL because execute ignores levelPercentage in that case.
     */
    private void updateVisibility(Spinner spinner, TextView percentageTextView, SeekBar percentageSeekBar) {
        Comparison newComparison = Comparison.values()[spinner.getSelectedItemPosition()];
        switch (newComparison) {
            case LOWER_THAN:
            case HIGHER_THAN:
            case EQUAL:
                percentageTextView.setVisibility(View.VISIBLE);
                percentageSeekBar.setVisibility(View.VISIBLE);
                break;
            case FULL:
                percentageTextView.setVisibility(View.GONE);
                percentageSeekBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void readFromView(ViewGroup actionConfigurationView) {
        // Mirrors createView by reading the same view ids back into the fields; the spinner
        // position maps to a Comparison by ordinal.
        wearDevice = ((EditText) actionConfigurationView.findViewById(R.id.wear_device_edit_text)).getText().toString();
        levelPercentage = (((SeekBar) actionConfigurationView.findViewById(R.id.battery_percentage_seek_bar)).getProgress());
        comparison = Comparison.values()[((Spinner) actionConfigurationView.findViewById(R.id.battery_level_condition_spinner)).getSelectedItemPosition()];
    }

    /**
     * Returns false in this class; a subclass returning true enables the wear field in XML, in the
     * editor, in the WEAR_NODE variable and in getVariables.
     */
    protected boolean supportsWearDevice() {
        return false;
    }

    /**
     * Ordinals back the spinner positions and names back the XML values, so reordering the
     * constants changes the mapping of existing spinner positions and renaming them breaks stored
     * flows.
     */
    public enum Comparison {
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL,
        FULL
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to a base
     * instance even with identical fields; beyond super's state it compares the threshold, the
     * wear device and the comparison.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BatteryLevelCondition that = (BatteryLevelCondition) o;

        if (levelPercentage != that.levelPercentage) return false;
        if (!wearDevice.equals(that.wearDevice)) return false;
        return comparison == that.comparison;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals on top of super's hash, which keeps equal
        // objects at equal hashes.
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + levelPercentage;
        result = 31 * result + comparison.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.BATTERY_LEVEL);
        result.add(Variables.BATTERY_PERCENTAGE);
        result.add(Variables.BATTERY_PLUGGED);
        result.add(Variables.BATTERY_PRESENT);
        result.add(Variables.BATTERY_SCALE);
        result.add(Variables.BATTERY_STATUS);
        result.add(Variables.BATTERY_TECHNOLOGY);
        result.add(Variables.BATTERY_TEMPERATURE);
        result.add(Variables.BATTERY_VOLTAGE);
        result.add(Variables.BATTERY_HEALTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result.add(Variables.BATTERY_CHARGE_COUNTER);
            result.add(Variables.BATTERY_CURRENT_AVERAGE);
            result.add(Variables.BATTERY_CURRENT_NOW);
            result.add(Variables.BATTERY_ENERGY_COUNTER);
        }
        if (supportsWearDevice()) {
            result.add(Variables.WEAR_NODE);
        }
        return result;
    }

}
