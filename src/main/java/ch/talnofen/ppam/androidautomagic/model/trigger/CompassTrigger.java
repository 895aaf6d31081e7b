/*
 * Watches device orientation through a background sensor thread from OrientationSensors and runs
 * this trigger's flows with azimuth, pitch and roll as variables. It has three modes: PERIODIC
 * samples at the configured interval, ON_CHANGE fires when the reading moves past a tolerance, and
 * RELATIVE_SECTORS fires when any of the three sector indices changes. Settings are persisted by
 * writeXml/readXml and edited by initSettingsView/saveSettingsView, and every control change
 * recomputes the default name. register stores the sensor thread and a wake lock in fields, and
 * unregister later releases and interrupts them.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.OrientationSensors;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This trigger watches the compass sensor.
 */
public class CompassTrigger extends Trigger {

    /**
     * Each log call checks isLoggable first, so the message strings are only concatenated when
     * that level is actually enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(CompassTrigger.class.getName());

    /**
     * Sampling interval in milliseconds, used only in PERIODIC mode. Readers keep it at 100 or
     * more, with 10000 as the fallback.
     */
    private long frequency = 10000;
    private CompassType compassType = CompassType.PERIODIC;
    /**
     * Change threshold passed to the sensor thread. register replaces it with 1 in
     * RELATIVE_SECTORS mode.
     */
    private int toleranceInDegrees = 5;
    /**
     * Passed to the sensor thread as its steadiness flag. register forces it to true in
     * RELATIVE_SECTORS mode.
     */
    private boolean notifyWhenSteady = true;
    /**
     * Sector count for RELATIVE_SECTORS mode. The settings and XML readers bound it to 1..360,
     * falling back to 12.
     */
    private int numberOfSectors = 12;

    /**
     * Set by register, and null when the orientation thread could not be started. unregister
     * interrupts it.
     */
    private Thread sensorThread;
    /**
     * Held only after the sensor thread started, and cleared by unregister.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Ordinals double as spinner positions, and name() is what writeXml stores. Reordering the
     * constants changes spinner mapping, and renaming one makes CompassType.valueOf in readXml
     * throw IllegalArgumentException for saved data.
     */
    private enum CompassType {
        PERIODIC,
        ON_CHANGE,
        RELATIVE_SECTORS
    }

    /**
     * Returns at the first missing feature, checking the accelerometer before the compass, so a
     * device lacking both only reports the accelerometer. Otherwise it returns an INFO disclaimer
     * quoting the power draw of both sensors.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_accelerometer));
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_compass));
        }

        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(
                R.string.trigger_sensor_power_consumption_2,
                context.getString(R.string.sensor_accelerometer), SensorUtils.getSensorPower(context, Sensor.TYPE_ACCELEROMETER),
                context.getString(R.string.sensor_compass), SensorUtils.getSensorPower(context, Sensor.TYPE_MAGNETIC_FIELD)
        ));
    }

    @Override
    public String getDefaultName(Context context) {
        // Builds the name from the saved fields. The settings screen calls buildDefaultName
        // directly with unsaved control values instead.
        return buildDefaultName(context, compassType, frequency, toleranceInDegrees, notifyWhenSteady, numberOfSectors);
    }

    /**
     * Takes every setting as a parameter rather than reading fields, so it can preview values the
     * user has not saved yet. Example: ON_CHANGE with tolerance 5 and notifyWhenSteady true picks
     * the "when steady" string with "5". PERIODIC with 10000 ms formats the interval through
     * DurationFormatter.
     */
    private String buildDefaultName(Context context,
                                    CompassType compassType,
                                    long frequency,
                                    int toleranceInDegrees,
                                    boolean notifyWhenSteady,
                                    int numberOfSectors) {
        if (compassType == CompassType.ON_CHANGE) {
            if (notifyWhenSteady) {
                return context.getResources().getString(
                        R.string.trigger_compass_change_when_steady_default_name,
                        String.valueOf(toleranceInDegrees)
                );
            } else {
                return context.getResources().getString(
                        R.string.trigger_compass_change_default_name,
                        String.valueOf(toleranceInDegrees)
                );
            }
        } else if (compassType == CompassType.RELATIVE_SECTORS) {
            return context.getResources().getString(
                    R.string.trigger_compass_relative_sectors_default_name,
                    String.valueOf(numberOfSectors)
            );
        } else {
            // PERIODIC and any other value not matched above land here and are named by their
            // interval.
            return context.getResources().getString(
                    R.string.trigger_compass_frequency_default_name,
                    DurationFormatter.format(frequency)
            );
        }
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // Handed to the sensor thread as its final argument. It reports true once this trigger is
        // disabled.
        final Condition condition = new Condition() {
            @Override
            public boolean isMet() {
                return !isEnabled();
            }
        };

        // modes other than periodic sample once per second
        final long frequency = (compassType == CompassType.PERIODIC ? this.frequency : 1 * 1000);

        // RELATIVE_SECTORS always uses a tolerance of 1 degree, ignoring the configured value.
        final int toleranceInDegrees = (compassType == CompassType.RELATIVE_SECTORS ? 1 : this.toleranceInDegrees);

        final boolean notifyWhenSteady = (compassType == CompassType.RELATIVE_SECTORS ? true : this.notifyWhenSteady);

        // After the listener come these arguments: on-change detection for every mode except
        // PERIODIC, the tolerance, sector mode, the sector count, steadiness and the disabled
        // condition. The local overrides above are passed rather than the fields.
        sensorThread = OrientationSensors.startOrientationThread(
                service,
                frequency,
                new OrientationSensors.OrientationListener() {
                    // Last sector indices seen, starting at 1. In RELATIVE_SECTORS mode a first
                    // reading whose sectors are all 1 therefore counts as unchanged and runs no
                    // flows.
                    int previousSectorA = 1;
                    int previousSectorB = 1;
                    int previousSectorC = 1;

                    @Override
                    public void onOrientation(double azimuthInDegrees, double pitchInDegrees, double rollInDegrees) {
                        if (compassType == CompassType.RELATIVE_SECTORS) {
                            Toast.makeText(service, service.getString(
                                    R.string.compass_reference_direction_set, azimuthInDegrees, pitchInDegrees, rollInDegrees),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSectorOrientation(double azimuthInDegrees, double pitchInDegrees, double rollInDegrees,
                                                    int sectorA, int sectorB, int sectorC) {
                        // Readings that arrive while the trigger is disabled are dropped before
                        // any flow runs.
                        if (!isEnabled()) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(CompassTrigger.this) + " not enabled -> not processing");
                            }
                            return;
                        }

                        // Deduplication only applies to sector mode. There a callback runs flows
                        // only if at least one of the three sectors differs from the last stored
                        // triple, and the triple is then updated. The other modes run flows on
                        // every callback.
                        if (compassType == CompassType.RELATIVE_SECTORS) {
                            if ((previousSectorA == sectorA) && (previousSectorB == sectorB) && (previousSectorC == sectorC)) {
                                return;
                            }
                            previousSectorA = sectorA;
                            previousSectorB = sectorB;
                            previousSectorC = sectorC;
                        }

                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(CompassTrigger.this) + " action matches, executing flows");
                        }

                        // A fresh context and variable set is built per reading. The variables are
                        // layered over the service's global variables.
                        ExecutionContext executionContext = new ExecutionContext(service);
                        Variables variables = new Variables(service.getGlobalVariables(), CompassTrigger.this);
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(CompassTrigger.this) +
                                    " Measured azimuth=" + azimuthInDegrees + ", pitch=" + pitchInDegrees + ", roll=" + rollInDegrees);
                        }
                        variables.set(Variables.AZIMUTH, azimuthInDegrees);
                        variables.set(Variables.PITCH, pitchInDegrees);
                        variables.set(Variables.ROLL, rollInDegrees);

                        // Sector variables are set only in this mode, matching what getVariables
                        // advertises.
                        if (compassType == CompassType.RELATIVE_SECTORS) {
                            variables.set(Variables.AZIMUTH_SECTOR, sectorA);
                            variables.set(Variables.PITCH_SECTOR, sectorB);
                            variables.set(Variables.ROLL_SECTOR, sectorC);
                        }

                        // Runs this trigger's flows with the measured values.
                        Trigger.executeFlows(executionContext, CompassTrigger.this, variables);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, LogFormatter.format(CompassTrigger.this) + " Problem reported: " + errorMessage);
                        }
                        service.setTriggerEnabled(CompassTrigger.this, false);
                    }
                },
                compassType != CompassType.PERIODIC,
                toleranceInDegrees,
                compassType == CompassType.RELATIVE_SECTORS,
                numberOfSectors,
                notifyWhenSteady,
                condition
        );

        // A failed start only logs. No wake lock is taken and the method still returns true.
        if (sensorThread == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
            }
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
            }
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so the sensor
            // thread can keep sampling. Its tag is "AM:" followed by this trigger's log form.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AM:" + LogFormatter.format(this));

            // Acquired without a timeout, so it stays held until unregister releases it.
            wl.acquire();

            this.wakeLock = wl;
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // Release failures are logged, not thrown. The field is cleared either way, so a second
        // unregister does not try to release again.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }
            wakeLock = null;
        }

        if (sensorThread != null) {
            // Stops the orientation thread by interrupting it. The field itself is left set.
            sensorThread.interrupt();
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean fastStringSave) throws IOException {
        // Writes one element per setting. These element names must match the tag strings readXml
        // compares against.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        // Stored by constant name, which readXml turns back with CompassType.valueOf.
        xmlSerializer.startTag("", "compassType").text(compassType.name()).endTag("", "compassType");
        xmlSerializer.startTag("", "frequency").text(String.valueOf(frequency)).endTag("", "frequency");
        xmlSerializer.startTag("", "toleranceInDegrees").text(String.valueOf(toleranceInDegrees)).endTag("", "toleranceInDegrees");
        xmlSerializer.startTag("", "notifyWhenSteady").text(String.valueOf(notifyWhenSteady)).endTag("", "notifyWhenSteady");
        xmlSerializer.startTag("", "numberOfSectors").text(String.valueOf(numberOfSectors)).endTag("", "numberOfSectors");
    }

    /**
     * Pulls events until the closing "trigger" tag or the end of the document. Each text event is
     * assigned to the most recent start tag. Unknown tags are skipped, and settings that are
     * absent keep their current values.
     */
    @Override
    public void readXml(ActionManagerService service,
                        XmlPullParser xmlPullParser,
                        ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        do {
            int eventType = xmlPullParser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                // Remembered so that the text event that follows can be routed to the right
                // setting.
                currentTag = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(xmlPullParser.getName())) {
                    break;
                }
                // text after a closing tag belongs to no setting
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                // Text with no open setting tag, such as whitespace between elements, is ignored
                // because currentTag is null.
                String text = xmlPullParser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("compassType".equals(currentTag)) {
                        // An unknown name throws IllegalArgumentException out of readXml.
                        compassType = CompassType.valueOf(text);
                    } else if ("frequency".equals(currentTag)) {
                        // Uses the same bounds and fallback as the settings screen: at least 100
                        // ms, default 10000.
                        frequency = EditTextValidator.parseDurationInRange(text, 100, Long.MAX_VALUE, 10000);
                    } else if ("toleranceInDegrees".equals(currentTag)) {
                        // Tolerance has no range check here, only a fallback of 5 when the text
                        // does not parse.
                        toleranceInDegrees = EditTextValidator.parseIntOrDefault(text, 5);
                    } else if ("notifyWhenSteady".equals(currentTag)) {
                        notifyWhenSteady = Boolean.parseBoolean(text);
                    } else if ("numberOfSectors".equals(currentTag)) {
                        // Bounded to 1..360 sectors with 12 as the fallback, the same as the
                        // settings screen.
                        numberOfSectors = EditTextValidator.parseIntInRange(text, 1, 360, 12);
                    }
                }
            }
        } while (true);
    }

    /**
     * Fills the parent with the compass layout, loads existing or default values into it, and
     * keeps the activity's default name in sync with every control.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity,
                                  ViewGroup parent,
                                  final Trigger2 existingTrigger) {
        final LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into parent, so each control below is looked up in parent.
        layoutInflater.inflate(R.layout.trigger_compass, parent);

        final Spinner compassTypeSpinner = (Spinner) parent.findViewById(R.id.compass_type_spinner);
        final EditText frequencyEditText = (EditText) parent.findViewById(R.id.frequency_edit_text);
        final EditText toleranceInDegreesEditText = (EditText) parent.findViewById(R.id.tolerance_in_degrees_edit_text);
        final CheckBox notifyWhenSteadyCheckBox = (CheckBox) parent.findViewById(R.id.trigger_notify_when_steady_check_box);
        final EditText numberOfSectorsEditText = (EditText) parent.findViewById(R.id.number_of_sectors_edit_text);

        final LinearLayout periodicLinearLayout = (LinearLayout) parent.findViewById(R.id.type_periodic_linear_layout);
        final LinearLayout onChangeLinearLayout = (LinearLayout) parent.findViewById(R.id.type_on_change_linear_layout);
        final LinearLayout relativeSectorsLinearLayout = (LinearLayout) parent.findViewById(R.id.type_relative_sectors_linear_layout);

        // Labels are built in enum order, so spinner position i always corresponds to
        // CompassType.values()[i].
        CompassType[] compassTypes = CompassType.values();
        String[] compassTypeNames = new String[compassTypes.length];
        for (int i = 0, compassTypesLength = compassTypes.length; i < compassTypesLength; i++) {
            CompassType compassType = compassTypes[i];
            compassTypeNames[i] = LocalizedLabels.getLabel("CompassType." + compassType.name());
        }

        final ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<>(triggerActivity, android.R.layout.simple_spinner_item, compassTypeNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compassTypeSpinner.setAdapter(spinnerArrayAdapter);

        // Only an existing CompassTrigger supplies values. Any other trigger, or none, gets
        // defaults matching the field initializers.
        if (existingTrigger instanceof CompassTrigger) {
            CompassTrigger compassTrigger = (CompassTrigger) existingTrigger;
            compassTypeSpinner.setSelection(compassTrigger.compassType.ordinal());
            frequencyEditText.setText(DurationFormatter.format(compassTrigger.frequency));
            toleranceInDegreesEditText.setText(String.valueOf(compassTrigger.toleranceInDegrees));
            notifyWhenSteadyCheckBox.setChecked(compassTrigger.notifyWhenSteady);
            numberOfSectorsEditText.setText(String.valueOf(compassTrigger.numberOfSectors));
        } else {
            compassTypeSpinner.setSelection(CompassType.PERIODIC.ordinal());
            frequencyEditText.setText(DurationFormatter.format(10000));
            toleranceInDegreesEditText.setText(String.valueOf(5));
            notifyWhenSteadyCheckBox.setChecked(true);
            numberOfSectorsEditText.setText(String.valueOf(12));
        }

        // Sets the initial section visibility before the listeners are attached.
        updateLayoutVisibility(compassTypeSpinner, periodicLinearLayout, onChangeLinearLayout, relativeSectorsLinearLayout);

        compassTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Switching mode swaps the visible section and renames, since each mode's name
                // uses a different setting.
                updateLayoutVisibility(compassTypeSpinner, periodicLinearLayout, onChangeLinearLayout, relativeSectorsLinearLayout);
                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        CompassType.values()[compassTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.readDurationInRange(frequencyEditText, 100, Long.MAX_VALUE, 10000),
                        EditTextValidator.readInt(toleranceInDegreesEditText, 5),
                        notifyWhenSteadyCheckBox.isChecked(),
                        EditTextValidator.readIntInRange(numberOfSectorsEditText, 1, 360, 12)
                ));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing
            }
        });

        // One watcher is shared by the three text fields. Each edit recomputes the name from all
        // controls using the same bounds saveSettingsView applies.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        CompassType.values()[compassTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.readDurationInRange(frequencyEditText, 100, Long.MAX_VALUE, 10000),
                        EditTextValidator.readInt(toleranceInDegreesEditText, 5),
                        notifyWhenSteadyCheckBox.isChecked(),
                        EditTextValidator.readIntInRange(numberOfSectorsEditText, 1, 360, 12)
                ));
            }
        };

        frequencyEditText.addTextChangedListener(textWatcher);
        toleranceInDegreesEditText.addTextChangedListener(textWatcher);
        numberOfSectorsEditText.addTextChangedListener(textWatcher);

        // The steadiness checkbox only affects the ON_CHANGE name, but it recomputes the full name
        // regardless of mode.
        notifyWhenSteadyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        CompassType.values()[compassTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.readDurationInRange(frequencyEditText, 100, Long.MAX_VALUE, 10000),
                        EditTextValidator.readInt(toleranceInDegreesEditText, 5),
                        notifyWhenSteadyCheckBox.isChecked(),
                        EditTextValidator.readIntInRange(numberOfSectorsEditText, 1, 360, 12)
                ));
            }
        });

        // Sets the name once for the loaded values, since no listener has fired yet.
        triggerActivity.setDefaultName(buildDefaultName(
                triggerActivity,
                CompassType.values()[compassTypeSpinner.getSelectedItemPosition()],
                EditTextValidator.readDurationInRange(frequencyEditText, 100, Long.MAX_VALUE, 10000),
                EditTextValidator.readInt(toleranceInDegreesEditText, 5),
                notifyWhenSteadyCheckBox.isChecked(),
                EditTextValidator.readIntInRange(numberOfSectorsEditText, 1, 360, 12)
        ));
    }

    /**
     * Shows exactly one of the three mode sections, chosen by spinner position mapped through the
     * enum order.
     */
    private void updateLayoutVisibility(Spinner compassTypeSpinner,
                                        LinearLayout periodicLinearLayout,
                                        LinearLayout onChangeLinearLayout,
                                        LinearLayout relativeSectorsLinearLayout) {
        CompassType compassType = CompassType.values()[compassTypeSpinner.getSelectedItemPosition()];
        if (compassType == CompassType.PERIODIC) {
            periodicLinearLayout.setVisibility(View.VISIBLE);
            onChangeLinearLayout.setVisibility(View.GONE);
            relativeSectorsLinearLayout.setVisibility(View.GONE);
        } else if (compassType == CompassType.ON_CHANGE) {
            periodicLinearLayout.setVisibility(View.GONE);
            onChangeLinearLayout.setVisibility(View.VISIBLE);
            relativeSectorsLinearLayout.setVisibility(View.GONE);
        } else if (compassType == CompassType.RELATIVE_SECTORS) {
            periodicLinearLayout.setVisibility(View.GONE);
            onChangeLinearLayout.setVisibility(View.GONE);
            relativeSectorsLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the controls with the same bounds and fallbacks as the name preview, so the saved
     * settings produce the name the user last saw.
     */
    @Override
    public void saveSettingsView(ViewGroup parent) {
        final Spinner compassTypeSpinner = (Spinner) parent.findViewById(R.id.compass_type_spinner);
        final EditText frequencyEditText = (EditText) parent.findViewById(R.id.frequency_edit_text);
        final EditText toleranceInDegreesEditText = (EditText) parent.findViewById(R.id.tolerance_in_degrees_edit_text);
        final CheckBox notifyWhenSteadyCheckBox = (CheckBox) parent.findViewById(R.id.trigger_notify_when_steady_check_box);
        final EditText numberOfSectorsEditText = (EditText) parent.findViewById(R.id.number_of_sectors_edit_text);

        // Spinner position is turned back into a mode through the enum order used to build the
        // labels.
        compassType = CompassType.values()[compassTypeSpinner.getSelectedItemPosition()];
        frequency = EditTextValidator.readDurationInRange(frequencyEditText, 100, Long.MAX_VALUE, 10000);
        toleranceInDegrees = EditTextValidator.readInt(toleranceInDegreesEditText, 5);
        notifyWhenSteady = notifyWhenSteadyCheckBox.isChecked();
        numberOfSectors = EditTextValidator.readIntInRange(numberOfSectorsEditText, 1, 360, 12);
    }

    /**
     * Compares the base trigger state plus the five settings. The sensor thread and wake lock are
     * runtime state and take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CompassTrigger that = (CompassTrigger) o;

        if (frequency != that.frequency) return false;
        if (notifyWhenSteady != that.notifyWhenSteady) return false;
        if (numberOfSectors != that.numberOfSectors) return false;
        if (toleranceInDegrees != that.toleranceInDegrees) return false;
        if (compassType != that.compassType) return false;

        return true;
    }

    /**
     * Hashes the same fields equals compares. The long frequency is folded by XOR of its two
     * halves, so 10000 contributes 10000, because its upper half is zero.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + compassType.hashCode();
        result = 31 * result + (int) (frequency ^ (frequency >>> 32));
        result = 31 * result + (notifyWhenSteady ? 1 : 0);
        result = 31 * result + toleranceInDegrees;
        result = 31 * result + (numberOfSectors);
        return result;
    }

    /**
     * Adds to the set returned by the base class. The three sector variables are advertised only
     * in RELATIVE_SECTORS mode, just as onSectorOrientation sets them only there.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> providedVariables = super.getVariables();
        providedVariables.add(Variables.AZIMUTH);
        providedVariables.add(Variables.PITCH);
        providedVariables.add(Variables.ROLL);

        if (compassType == CompassType.RELATIVE_SECTORS) {
            providedVariables.add(Variables.AZIMUTH_SECTOR);
            providedVariables.add(Variables.PITCH_SECTOR);
            providedVariables.add(Variables.ROLL_SECTOR);
        }

        return providedVariables;
    }
}
