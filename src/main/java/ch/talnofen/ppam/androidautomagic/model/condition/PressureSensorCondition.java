package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.PressureSensorManager;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that is true when the pressure sensor's next reading in hPa is above (or below, as
 * selected) the configured pressure.
 */
public class PressureSensorCondition extends SensorValueCondition {

    private boolean above = true;
    private float pressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;

    private static String formatDefaultName(Context context, boolean above, String pressure) {
        return context.getResources().getString(R.string.condition_pressure_sensor_default_name,
                context.getResources().getString(above ? R.string.pressure_above : R.string.pressure_below), pressure);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, above, String.valueOf(pressure));
    }

    @Override
    public Disclaimer getWarning(Context context) {
        if (((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PRESSURE) == null) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_pressure));
        }
        return super.getWarning(context);
    }

    @Override
    protected Object register(ActionManagerService service, final Reading reading) {
        PressureSensorManager.PressureListener listener = new PressureSensorManager.PressureListener() {
            @Override
            public void onPressureChanged(Float oldValue, float newValue) {
                reading.onValue(newValue);
            }
        };
        PressureSensorManager.instance.register(service, listener);
        return listener;
    }

    @Override
    protected void unregister(ActionManagerService service, Object listener) {
        PressureSensorManager.instance.unregister(service, (PressureSensorManager.PressureListener) listener);
    }

    @Override
    protected boolean matches(ActionManagerService service, float value) {
        return above ? value > pressure : value < pressure;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "above").text(String.valueOf(above)).endTag("", "above");
        serializer.startTag("", "pressure").text(String.valueOf(pressure)).endTag("", "pressure");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("above".equals(currentTag)) {
                    above = Boolean.parseBoolean(text);
                } else if ("pressure".equals(currentTag)) {
                    pressure = Float.parseFloat(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_pressure_sensor, root);
        final RadioButton aboveRadioButton = (RadioButton) root.findViewById(R.id.above_radio_button);
        RadioButton belowRadioButton = (RadioButton) root.findViewById(R.id.below_radio_button);
        final EditText pressureEditText = (EditText) root.findViewById(R.id.pressure_edit_text);
        PressureSensorCondition shown = existingCondition instanceof PressureSensorCondition ? (PressureSensorCondition) existingCondition : this;
        aboveRadioButton.setChecked(shown.above);
        belowRadioButton.setChecked(!shown.above);
        pressureEditText.setText(String.valueOf(shown.pressure));
        aboveRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, isChecked, pressureEditText.getText().toString()));
            }
        });
        pressureEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, aboveRadioButton.isChecked(), s.toString()));
            }
        });
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, shown.above, String.valueOf(shown.pressure)));
    }

    @Override
    public void readFromView(ViewGroup root) {
        above = ((RadioButton) root.findViewById(R.id.above_radio_button)).isChecked();
        pressure = (float) EditTextValidator.readDouble((EditText) root.findViewById(R.id.pressure_edit_text), SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && above == ((PressureSensorCondition) o).above && pressure == ((PressureSensorCondition) o).pressure;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + (above ? 1 : 0)) + Float.floatToIntBits(pressure);
    }
}
