/*
 * A flow condition that passes when the flow's context marks an entering event, or an exiting
 * event, depending on one mode flag. execute reads the ENTERING or EXITING flow variable, converts
 * it with Values.asBoolean, and reports the outcome through flow.conditionEvaluated; a conversion
 * failure is logged and counted as false. The mode is saved and restored as XML by writeXml and
 * readXml. It is edited through two radio buttons: createView shows them and readFromView stores
 * the choice back. The mode also decides the default name and takes part in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationEnteringCondition extends Condition {

    private static final Logger logger = Logger.getLogger(LocationEnteringCondition.class.getName());

    /**
     * True selects entering mode, which checks the ENTERING variable; false selects exiting mode,
     * which checks EXITING. The default of true matches the radio button createView checks for a
     * new condition.
     */
    private boolean entering = true;

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context, entering);
    }

    /**
     * Takes the mode as a parameter rather than reading the field, so createView can derive the
     * name from the radio button's live state before readFromView has stored it.
     */
    private String resolveDefaultName(Context context, boolean entering) {
        if (entering) {
            return context.getString(R.string.condition_location_entering_default_name_entering);
        } else {
            return context.getResources().getString(R.string.condition_location_entering_default_name_exiting);
        }
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        // Starts false so every path that does not report true ends in the single false report
        // below: a false variable, or one whose conversion throws.
        boolean result = false;
        try {
            if (entering) {
                // Values.asBoolean throws EvaluationException when the value cannot be converted;
                // the catch below turns that into a false result.
                if (Values.asBoolean(flowContext.getVariables().get(Variables.ENTERING.getKey()))) {
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
                    result = true;
                }
            } else {
                if (Values.asBoolean(flowContext.getVariables().get(Variables.EXITING.getKey()))) {
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
                    result = true;
                }
            }
        } catch (EvaluationException e) {
            // The level check avoids building the message string when INFO logging is off.
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this)
                        + " Entering/Exiting not available in context, therefore condition evaluates to false: " + e.getMessage());
            }
        }

        // Guarded by result so the flow never receives a false report after a true one has already
        // been sent.
        if (!result) {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, result, null, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService managerService, XmlSerializer serializer, boolean onlyMetaDataAndSettings) throws IOException {
        // The element names must match those readXml looks for. Booleans go out as "true" or
        // "false", which Boolean.parseBoolean reads back unchanged.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // currentName holds the element whose text is being read. It is cleared at every end tag,
        // so whitespace text between elements is not assigned to any field.
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reading stops at the closing condition tag so the caller can go on parsing after
                // it. The END_DOCUMENT check ends the loop on truncated input. Unknown elements
                // are skipped without error.
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (currentName != null) {
                    if ("useDefaultName".equals(currentName)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentName)) {
                        name = value;
                    } else if ("entering".equals(currentName)) {
                        // parseBoolean yields true only for "true" in any letter case; any other
                        // text, such as "yes", selects exiting mode.
                        entering = Boolean.parseBoolean(value);
                    }
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup conditionFrame,
                           Condition2 lastCondition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_location_entering, conditionFrame);

        final RadioButton enteringButton = (RadioButton) conditionFrame.findViewById(R.id.entering_radio_button);
        final RadioButton exitingButton = (RadioButton) conditionFrame.findViewById(R.id.exiting_radio_button);

        // Only a previous condition of the same type seeds the buttons, and its own mode is used,
        // not this instance's. Any other case starts in entering mode.
        if (lastCondition instanceof LocationEnteringCondition) {
            LocationEnteringCondition previousEnteringCondition = (LocationEnteringCondition) lastCondition;

            if (previousEnteringCondition.entering) {
                enteringButton.setChecked(true);
            } else {
                exitingButton.setChecked(true);
            }
        } else {
            enteringButton.setChecked(true);
        }

        // The listener is attached after the initial setChecked calls, so those calls do not
        // trigger it. It rebuilds the default name from the entering button's state each time that
        // button changes.
        enteringButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                conditionActivity.setDefaultName(resolveDefaultName(conditionActivity, enteringButton.isChecked()));
            }
        });

        // Sets the name once by hand, because the preselection above happened before the listener
        // existed.
        conditionActivity.setDefaultName(resolveDefaultName(conditionActivity, enteringButton.isChecked()));
    }

    @Override
    public void readFromView(ViewGroup conditionFrame) {
        final RadioButton enteringButton = (RadioButton) conditionFrame.findViewById(R.id.entering_radio_button);
        // Only the entering button is read: if it is unchecked, the condition is saved in exiting
        // mode.
        entering = enteringButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocationEnteringCondition that = (LocationEnteringCondition) o;

        return entering == that.entering;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the mode into the base hash as 1 or 0, keeping hashCode consistent with equals.
        result = 31 * result + (entering ? 1 : 0);
        return result;
    }
}
