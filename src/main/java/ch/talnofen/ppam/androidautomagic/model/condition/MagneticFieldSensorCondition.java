/*
 * Defines a flow condition that registers a listener with the shared sensor registry, polls every
 * 500 ms for a reported magnetic field strength, and reports whether it is below, or at least, a
 * chosen threshold. execute reads the fields sensitivity, lessThan, strengthThreshold and timeout.
 * readXml fills them from a saved flow, writeXml saves them, and readFromView copies them from the
 * editor built in createView. The sensitivity only sets the maximum of the editor's seek bar and
 * indicator view; the comparison in execute uses strengthThreshold alone. When a reading arrives,
 * its value is stored as a flow variable before the flow is told the result.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.MagneticFieldStrengthIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SensorRegistry;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Checks if the Magnetic Field strength is higher or lower than a value
 */
public class MagneticFieldSensorCondition extends Condition {

    /**
     * Used only for FINE-level traces of each sensor reading during execute.
     */
    private static final Logger logger = Logger.getLogger(MagneticFieldSensorCondition.class.getName());

    /**
     * The editor maps spinner positions to constants through values()[position] and ordinal(), so
     * the order of the constants is tied to the order of the spinner's items; saved flows store
     * the constant's name instead.
     */
    private enum SensitivityLevel {
        /**
         * A lower sensitivity allows a larger maximum: LOW lets the seek bar go up to 10000, HIGH
         * only up to 100.
         */
        LOW(10000),
        MEDIUM(1000),
        HIGH(100);

        /**
         * Upper end of the seek bar and of the indicator view's scale for this level.
         */
        private int threshold;

        SensitivityLevel(int threshold) {
            this.threshold = threshold;
        }

        public int getThreshold() {
            return threshold;
        }
    }

    /**
     * Defaults to MEDIUM, so a new condition's seek bar runs from 0 to 1000.
     */
    private SensitivityLevel sensitivity = SensitivityLevel.MEDIUM;

    /**
     * True makes the condition pass when the reading is below strengthThreshold; false makes it
     * pass at or above it, matching the "<" and ">=" shown in the default name.
     */
    private boolean lessThan = false;

    /**
     * Set from the seek bar's progress, so values edited in the UI lie between 0 and the
     * sensitivity's maximum; readXml accepts any int and uses 0 when the text does not parse.
     */
    private int strengthThreshold = 100;

    /**
     * Milliseconds to wait for the first reading before reporting a failure; the default is 5000.
     */
    private long timeout = 5000;

    @Override
    public Disclaimer getWarning(final Context context) {
        // A warning is returned only when the device lacks a magnetic field sensor; null means
        // nothing to warn about.
        if (!SensorUtils.hasSensor(context, Sensor.TYPE_MAGNETIC_FIELD)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_magnetic_field));
        }
        return null;
    }

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, lessThan, strengthThreshold);
    }

    /**
     * Takes the comparison and threshold as arguments instead of reading the fields, so the editor
     * can preview the name from widget state before readFromView stores it; for example, true and
     * 250 pass "<" and "250" to the string resource.
     */
    private String buildDefaultName(final Context context, boolean lessThan, int strengthThreshold) {
        Resources resources = context.getResources();

        return resources.getString(R.string.condition_magnetic_field_sensor_default_name, lessThan ? "<" : ">=", String.valueOf(strengthThreshold));
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         final FlowConnection previousFlowConnection,
                         final FlowItem nextFlowItem,
                         final ExecutionContext executionContext) {
        // The same service instance must be used to register and to unregister the listener.
        final ActionManagerService service = executionContext.getActionManager();

        // The anonymous listener and runnable can only capture effectively final locals, so
        // one-element arrays carry the shared mutable state; a null entry means no reading has
        // arrived yet.
        final Float[] lastValue = new Float[1];
        final SensorRegistry.MagneticFieldListener magneticFieldListener = new SensorRegistry.MagneticFieldListener() {
            @Override
            public void onMagneticFieldChanged(Float previousMagneticField, float magneticFieldStrength) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, MagneticFieldSensorCondition.this) + " previous value: " + previousMagneticField + " current value: " + magneticFieldStrength);
                }

                // Only the newest reading is kept; earlier readings within a polling interval are
                // overwritten.
                lastValue[0] = magneticFieldStrength;
            }
        };

        // The no-argument Handler binds to the calling thread's Looper, so the polling runnable
        // runs on that thread, and the thread calling execute must have a Looper.
        final Handler handler = new Handler();
        // Set once a result has been reported, so a runnable that still runs afterwards returns at
        // once instead of reporting again.
        final boolean[] initDone = new boolean[] { false };

        final long currentTimeMillis = System.currentTimeMillis();

        // Registering before the first poll lets readings arrive during the initial 500 ms delay.
        SensorRegistry.INSTANCE.register(service, magneticFieldListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initDone[0]) {
                    return;
                }

                // Milliseconds elapsed since execute started, checked against timeout.
                long l = System.currentTimeMillis() - currentTimeMillis;
                Float lastMagneticFieldStrength = lastValue[0];
                if (lastMagneticFieldStrength != null) {
                    initDone[0] = true;
                    // The listener is removed before the result is reported, so no further
                    // readings are delivered.
                    SensorRegistry.INSTANCE.unregister(service, magneticFieldListener);

                    boolean result;
                    if (lessThan) {
                        // The reading is compared with strengthThreshold, passing 100 as the
                        // precision argument; for example, with lessThan false and a threshold of
                        // 100, a reading of 120 goes to isGreaterOrEqualAtPrecision.
                        result = MathUtils.isLessThanAtPrecision(lastMagneticFieldStrength.doubleValue(), strengthThreshold, 100);
                    } else {
                        result = MathUtils.isGreaterOrEqualAtPrecision(lastMagneticFieldStrength.doubleValue(), strengthThreshold, 100);
                    }

                    // Stored before conditionEvaluated so that the elements following this
                    // condition can read the value; getVariables declares the same key.
                    flowContext.getVariables().set(Variables.MAGNETIC_FIELD_STRENGTH, lastMagneticFieldStrength);
                    flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, MagneticFieldSensorCondition.this, result, null, executionContext);
                } else {
                    // No reading yet: a stop request ends the wait with false and a
                    // StopRequestedException.
                    if (flowContext.isStopped()) {
                        initDone[0] = true;
                        SensorRegistry.INSTANCE.unregister(service, magneticFieldListener);
                        flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, MagneticFieldSensorCondition.this, false, new StopRequestedException("Flow aborted"), executionContext);
                    } else {
                        // With the default 5000 ms, checks run about every 500 ms, and the first
                        // check at or after 5000 ms elapsed without any reading ends with false
                        // and a timeout ActionException.
                        if (l < timeout) {
                            handler.postDelayed(this, 500);
                        } else {
                            initDone[0] = true;
                            SensorRegistry.INSTANCE.unregister(service, magneticFieldListener);
                            flow.conditionEvaluated(flowContext, previousFlowConnection, (ConditionElement) nextFlowItem, MagneticFieldSensorCondition.this, false, new ActionException("Timeout while waiting for magnetic field sensor data"), executionContext);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Tag names here must match the ones readXml looks for; the sensitivity is written by enum
     * name, which readXml turns back with valueOf.
     */
    @Override
    public void writeXml(final ActionManagerService service, final XmlSerializer serializer, final boolean includeDefaultName) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "magneticFieldStrengthSensitivity").text(sensitivity.name()).endTag("", "magneticFieldStrengthSensitivity");
        serializer.startTag("", "less").text(String.valueOf(lessThan)).endTag("", "less");
        serializer.startTag("", "magneticFieldStrength").text(String.valueOf(strengthThreshold)).endTag("", "magneticFieldStrength");
        serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
    }

    @Override
    public void readXml(final ActionManagerService service, final XmlPullParser parser, final ImportState importSettings) throws IOException, XmlPullParserException {
        // Holds the name of the innermost open tag; every end tag clears it, so whitespace text
        // between elements is not assigned to any setting.
        String currentTagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    currentTagName = null;

                    // Returning at the closing condition tag stops reading there, so the caller's
                    // parser is not advanced past this condition's data.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }

                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("magneticFieldStrengthSensitivity".equals(currentTagName)) {
                            // valueOf throws IllegalArgumentException for a name that is not one
                            // of the three constants.
                            sensitivity = SensitivityLevel.valueOf(text);
                        } else if ("less".equals(currentTagName)) {
                            lessThan = Boolean.parseBoolean(text);
                        } else if ("magneticFieldStrength".equals(currentTagName)) {
                            strengthThreshold = EditTextValidator.parseIntOrDefault(text, 0);
                        } else if ("timeout".equals(currentTagName)) {
                            // The parser is given the same bounds the editor uses, 1000 ms to one
                            // hour, with 5000 as the fallback.
                            timeout = EditTextValidator.parseLongInRange(text, 1000, 60 * 60 * 1000, 5000);
                        }
                    }
                    break;
            }
            // Also leaving the loop at the end of the document means input without a closing
            // condition tag cannot loop forever.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Inflates the editor into rootView, fills the widgets from existingInstance when it is this
     * type and from defaults otherwise, wires listeners that refresh the default name, and starts
     * the strength indicator.
     */
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup rootView, final Condition2 existingInstance) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.condition_magnetic_field_sensor, rootView);

        final Spinner sensitivitySpinner = (Spinner) rootView.findViewById(R.id.magnetic_field_strength_sensitivity_spinner);
        final ToggleButton strengthComparisonToggleButton = (ToggleButton) rootView.findViewById(R.id.strength_comparison_toggle_button);
        final SeekBar magneticFieldStrengthSeekBar = (SeekBar) rootView.findViewById(R.id.magnetic_field_strength_seek_bar);
        final MagneticFieldStrengthIndicatorView magneticFieldStrengthIndicatorView = (MagneticFieldStrengthIndicatorView) rootView.findViewById(R.id.magnetic_field_strength_indicator_view);
        // The spinner must be filled before setSelection is called on it below.
        SpinnerUtils.populateEnumSpinner(activity, sensitivitySpinner, "MagneticFieldStrengthSensitivity.", SensitivityLevel.class);

        final EditText timeoutEditText = (EditText) rootView.findViewById(R.id.timeout_edit_text);

        final MagneticFieldSensorCondition activeInstance;
        if (existingInstance instanceof MagneticFieldSensorCondition) {
            activeInstance = (MagneticFieldSensorCondition) existingInstance;
            strengthComparisonToggleButton.setChecked(activeInstance.lessThan);
            sensitivitySpinner.setSelection(activeInstance.sensitivity.ordinal());
            // For example, with LOW and a saved threshold of 5000, the maximum becomes 10000
            // first, so a progress of 5000 stays at 5000.
            magneticFieldStrengthSeekBar.setMax(activeInstance.sensitivity.getThreshold());
            magneticFieldStrengthSeekBar.setProgress(activeInstance.strengthThreshold);

            // The formatted text is parsed back by readFromView with readDurationInRange.
            timeoutEditText.setText(DurationFormatter.format(activeInstance.timeout));
        } else {
            strengthComparisonToggleButton.setChecked(false);
            sensitivitySpinner.setSelection(SensitivityLevel.MEDIUM.ordinal());
            // Matches the field default strengthThreshold of 100.
            magneticFieldStrengthSeekBar.setProgress(100);

            timeoutEditText.setText(DurationFormatter.format(5000));
        }

        // The maximum is set for the selected sensitivity. A saved threshold was restored after
        // its maximum was set, so SeekBar does not clamp it to the default maximum.
        magneticFieldStrengthSeekBar.setMax(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getThreshold());
        // Keeps the indicator's scale equal to the seek bar's range.
        magneticFieldStrengthIndicatorView.setMaxMagneticFieldStrength(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getThreshold());

        strengthComparisonToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The name is built from widget state, since the fields change only when
                // readFromView runs.
                activity.setDefaultName(buildDefaultName(activity, strengthComparisonToggleButton.isChecked(), magneticFieldStrengthSeekBar.getProgress()));
            }
        });

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // SeekBar clamps progress that exceeds a new maximum, so switching from LOW at
                // 5000 to HIGH leaves a threshold of 100.
                magneticFieldStrengthSeekBar.setMax(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getThreshold());
                magneticFieldStrengthIndicatorView.setMaxMagneticFieldStrength(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getThreshold());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        magneticFieldStrengthSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                activity.setDefaultName(buildDefaultName(activity, strengthComparisonToggleButton.isChecked(), magneticFieldStrengthSeekBar.getProgress()));
            }
        });
        timeoutEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // Checks the text on every edit; the value returned is discarded here and stored
                // only by readFromView.
                EditTextValidator.readDurationInRange(timeoutEditText, 1000, 60 * 60 * 1000, 5000);
            }
        });

        // Started here and stopped in addView.
        magneticFieldStrengthIndicatorView.start();

        // Sets the initial name from the widgets as restored above.
        activity.setDefaultName(buildDefaultName(activity, strengthComparisonToggleButton.isChecked(), magneticFieldStrengthSeekBar.getProgress()));
    }

    @Override
    public void addView(final ConditionActivity activity, final LinearLayout rootView) {
        // Looks up the indicator inside rootView, so rootView must contain the layout inflated by
        // createView.
        MagneticFieldStrengthIndicatorView magneticFieldStrengthIndicatorView = (MagneticFieldStrengthIndicatorView) rootView.findViewById(R.id.magnetic_field_strength_indicator_view);
        //noinspection ConstantConditions
        magneticFieldStrengthIndicatorView.stop();
    }

    /**
     * Copies the editor's widget state into the fields; rootView must hold the views inflated by
     * createView.
     */
    @Override
    public void readFromView(final ViewGroup rootView) {
        Spinner sensitivitySpinner = (Spinner) rootView.findViewById(R.id.magnetic_field_strength_sensitivity_spinner);
        // The spinner position selects the constant at the same index of values().
        sensitivity = SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()];

        ToggleButton strengthComparisonToggleButton = (ToggleButton) rootView.findViewById(R.id.strength_comparison_toggle_button);
        lessThan = strengthComparisonToggleButton.isChecked();

        SeekBar magneticFieldStrengthSeekBar = (SeekBar) rootView.findViewById(R.id.magnetic_field_strength_seek_bar);
        strengthThreshold = magneticFieldStrengthSeekBar.getProgress();

        EditText timeoutEditText = (EditText) rootView.findViewById(R.id.timeout_edit_text);
        // Uses the same 1000 ms to one hour bounds and 5000 fallback as readXml.
        timeout = EditTextValidator.readDurationInRange(timeoutEditText, 1000, 60 * 60 * 1000, 5000);
    }

    /**
     * Two conditions are equal when the base class state and all four settings match, the same
     * data hashCode combines.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        MagneticFieldSensorCondition that = (MagneticFieldSensorCondition) o;

        if (lessThan != that.lessThan) {
            return false;
        }
        if (strengthThreshold != that.strengthThreshold) {
            return false;
        }
        if (timeout != that.timeout) {
            return false;
        }
        return sensitivity == that.sensitivity;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sensitivity.hashCode();
        result = 31 * result + (lessThan ? 1 : 0);
        result = 31 * result + strengthThreshold;
        // Folds the 64-bit timeout into an int by XOR of its high and low halves.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the key that execute sets to the base class's set.
        Set<SettingKey> requiredVariables = super.getVariables();

        requiredVariables.add(Variables.MAGNETIC_FIELD_STRENGTH);

        return requiredVariables;
    }
}
