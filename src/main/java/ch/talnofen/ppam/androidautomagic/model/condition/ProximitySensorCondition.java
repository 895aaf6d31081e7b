package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.ProximitySensorManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that is true when the proximity sensor reports an object near (or far, as selected).
 * A reading below the sensor's maximum range counts as near.
 */
public class ProximitySensorCondition extends SensorValueCondition {

    /**
     * Defaults to near, which is also kept when the stored XML has no near tag.
     */
    private boolean near = true;

    private static String formatDefaultName(Context context, boolean near) {
        return context.getResources().getString(R.string.condition_proximity_sensor_default_name,
                context.getResources().getString(near ? R.string.proximity_near : R.string.proximity_far));
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, near);
    }

    @Override
    public Disclaimer getWarning(Context context) {
        if (((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_proximity));
        }
        return super.getWarning(context);
    }

    @Override
    protected Object register(ActionManagerService service, final Reading reading) {
        ProximitySensorManager.ProximityListener listener = new ProximitySensorManager.ProximityListener() {
            @Override
            public void onProximityChanged(Float oldValue, float newValue) {
                reading.onValue(newValue);
            }
        };
        ProximitySensorManager.instance.register(service, listener);
        return listener;
    }

    @Override
    protected void unregister(ActionManagerService service, Object listener) {
        ProximitySensorManager.instance.unregister(service, (ProximitySensorManager.ProximityListener) listener);
    }

    @Override
    protected boolean matches(ActionManagerService service, float value) {
        Sensor sensor = ((SensorManager) service.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Anything below the maximum range counts as near. For example, with a 5 cm range a
        // reading of 0 is near and a reading of 5 is far.
        return near == (value < sensor.getMaximumRange());
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        // The tag names here must match the ones readXml checks.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "near").text(String.valueOf(near)).endTag("", "near");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        // Reading stops at the closing condition tag. Unknown tags are ignored, and missing tags
        // leave the current field values.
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
                } else if ("near".equals(currentTag)) {
                    near = Boolean.parseBoolean(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_proximity_sensor, root);
        RadioButton nearRadioButton = (RadioButton) root.findViewById(R.id.near_radio_button);
        RadioButton farRadioButton = (RadioButton) root.findViewById(R.id.far_radio_button);
        // When an existing condition is being edited, its choice is shown instead of this
        // instance's default.
        boolean selected = existingCondition instanceof ProximitySensorCondition ? ((ProximitySensorCondition) existingCondition).near : near;
        nearRadioButton.setChecked(selected);
        farRadioButton.setChecked(!selected);
        // The near button also fires with false when it is unchecked, so this one listener covers
        // switching to far as well.
        nearRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, isChecked));
            }
        });
        // Sets the name once for the initial selection; setChecked above runs before the listener
        // is attached, so it does not trigger the listener.
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, selected));
    }

    @Override
    public void readFromView(ViewGroup root) {
        // Only the near button is read; far is taken to be its opposite.
        near = ((RadioButton) root.findViewById(R.id.near_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        // near takes part in equality, so conditions that differ only in near versus far are not
        // equal.
        return super.equals(o) && near == ((ProximitySensorCondition) o).near;
    }

    @Override
    public int hashCode() {
        // Mixes near in as 1 or 0, matching the extra field checked in equals.
        return 31 * super.hashCode() + (near ? 1 : 0);
    }
}
