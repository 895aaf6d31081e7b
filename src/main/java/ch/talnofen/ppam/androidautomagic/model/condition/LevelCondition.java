package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Base for conditions that compare the next reading of a shared sensor manager with a level: true
 * when the reading is above (or below, as selected) the level. The editor's layout holds the
 * radio buttons above_radio_button and below_radio_button and the field level_edit_text.
 */
public abstract class LevelCondition extends SensorValueCondition {

    /**
     * A new condition tests for readings above the level. The level itself comes from the subclass
     * constructor.
     */
    protected boolean above = true;
    protected float level;

    /**
     * defaultLevel stays in effect until readXml or readFromView replaces it.
     */
    protected LevelCondition(float defaultLevel) {
        level = defaultLevel;
    }

    /**
     * The name with %1$s for above or below and %2$s for the level.
     */
    protected abstract int getDefaultNameResource();

    protected abstract int getLayoutResource();

    /**
     * readFromView stores the result as is, so the subclass decides what empty or unparsable text
     * turns into.
     */
    protected abstract float readLevel(EditText levelEditText);

    /**
     * This is used for the default name and to fill the editor field. writeXml always uses
     * String.valueOf, so 20.5f is saved as "20.5" whatever this returns.
     */
    protected String formatLevel(float level) {
        return String.valueOf(level);
    }

    /** Writes the settings a subclass adds. */
    protected void writeSettings(XmlSerializer serializer) throws IOException {
    }

    /** Takes one of the settings a subclass adds from the flow file. */
    protected void readSetting(String tag, String text) {
    }

    /** Shows the settings a subclass adds, from shown. */
    protected void showSettings(ViewGroup root, LevelCondition shown) {
    }

    /** Reads the settings a subclass adds from the editor. */
    protected void readSettings(ViewGroup root) {
    }

    private String formatDefaultName(Context context, boolean above, String level) {
        return context.getResources().getString(getDefaultNameResource(),
                context.getResources().getString(above ? R.string.level_above : R.string.level_below), level);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, above, formatLevel(level));
    }

    @Override
    protected boolean matches(ActionManagerService service, float value) {
        // Both comparisons are strict. With a level of 30, a reading of exactly 30 matches neither
        // above nor below.
        return above ? value > level : value < level;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "above").text(String.valueOf(above)).endTag("", "above");
        serializer.startTag("", "level").text(String.valueOf(level)).endTag("", "level");
        // Subclass settings follow the base tags. readXml passes any tag it doesn't know to
        // readSetting, so subclass tag names must differ from these four.
        writeSettings(serializer);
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
                // Clearing the tag on each end tag keeps whitespace between elements from reaching
                // readSetting or overwriting a setting.
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("above".equals(currentTag)) {
                    above = Boolean.parseBoolean(text);
                } else if ("level".equals(currentTag)) {
                    // Unparsable text makes Float.parseFloat throw NumberFormatException, which
                    // ends readXml with the remaining settings unread.
                    level = Float.parseFloat(text);
                } else {
                    readSetting(currentTag, text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutResource(), root);
        final RadioButton aboveRadioButton = (RadioButton) root.findViewById(R.id.above_radio_button);
        RadioButton belowRadioButton = (RadioButton) root.findViewById(R.id.below_radio_button);
        final EditText levelEditText = (EditText) root.findViewById(R.id.level_edit_text);
        // The stored values are shown only for a condition of exactly the same class. Otherwise
        // this instance's own values are shown.
        LevelCondition shown = existingCondition != null && existingCondition.getClass() == getClass() ? (LevelCondition) existingCondition : this;
        aboveRadioButton.setChecked(shown.above);
        belowRadioButton.setChecked(!shown.above);
        levelEditText.setText(formatLevel(shown.level));
        showSettings(root, shown);
        // The listeners are attached after the widgets are filled, so filling them doesn't fire
        // the listeners.
        aboveRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The typed text goes into the name as is, without passing through readLevel or
                // formatLevel.
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, isChecked, levelEditText.getText().toString()));
            }
        });
        levelEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, aboveRadioButton.isChecked(), s.toString()));
            }
        });
        // This sets the name once for the initial state, since the listeners only react to later
        // changes.
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, shown.above, formatLevel(shown.level)));
    }

    @Override
    public void readFromView(ViewGroup root) {
        above = ((RadioButton) root.findViewById(R.id.above_radio_button)).isChecked();
        level = readLevel((EditText) root.findViewById(R.id.level_edit_text));
        readSettings(root);
    }

    @Override
    public boolean equals(Object o) {
        // The casts run only after super.equals has returned true.
        return super.equals(o) && above == ((LevelCondition) o).above && level == ((LevelCondition) o).level;
    }

    @Override
    public int hashCode() {
        // For example, above true and level 1.0f give 31 * (31 * super.hashCode() + 1) +
        // 1065353216, since floatToIntBits(1.0f) is 0x3f800000.
        return 31 * (31 * super.hashCode() + (above ? 1 : 0)) + Float.floatToIntBits(level);
    }
}
