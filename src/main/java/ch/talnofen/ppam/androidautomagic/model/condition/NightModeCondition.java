/*
 * Compares the system UI night mode with a user-chosen AutoSetting and lets the user edit, save
 * and load that choice. The choice lives in nightMode. execute compares its code with
 * UiModeManager.getNightMode. writeXml and readXml persist it together with useDefaultName and
 * name, and createView and readFromView map it to a spinner by position in AutoSetting.values().
 * Spinner labels and the default name both use LocalizedLabels keys of the form "NightMode." plus
 * the enum name. equals and hashCode add nightMode to the superclass state.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.UiModeManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AutoSetting;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition comparing the current night mode with a configured AutoSetting; the setting is
 * stored by enum name in the XML and by ordinal in the spinner.
 */
public class NightModeCondition extends Condition {

    /**
     * Stays AUTO for new conditions and whenever the XML being read has no nightMode element.
     */
    private AutoSetting nightMode = AutoSetting.AUTO;

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, nightMode);
    }

    /**
     * Takes the setting as a parameter so the editor can preview the name for the spinner's
     * current choice before the field is updated; for example, AUTO looks up the label key
     * "NightMode.AUTO" and inserts it into the default-name string.
     */
    private String formatDefaultName(Context context, AutoSetting nightMode) {
        return context.getResources().getString(R.string.condition_night_mode_default_name,
                LocalizedLabels.getLabel("NightMode." + nightMode.name()));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection,
                         FlowItem callingFlowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        UiModeManager uiModeManager = (UiModeManager) actionManagerService.getSystemService(Context.UI_MODE_SERVICE);
        int currentNightMode = uiModeManager.getNightMode();

        // Compares the night mode with the setting's code, so each AutoSetting code must match a
        // UiModeManager night mode value for the intended result.
        boolean isNightMode = currentNightMode == nightMode.getCode();

        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, isNightMode, null, executionContext);
    }

    /**
     * Writes three sibling elements (useDefaultName, name, nightMode) with no enclosing tag;
     * readXml picks them out by tag name and stops at the surrounding condition end tag.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean c2dmRegistered) throws IOException {
        xmlSerializer.startTag("", "useDefaultName");
        xmlSerializer.text(String.valueOf(useDefaultName));
        xmlSerializer.endTag("", "useDefaultName");

        xmlSerializer.startTag("", "name");
        xmlSerializer.text(name);
        xmlSerializer.endTag("", "name");

        xmlSerializer.startTag("", "nightMode");
        xmlSerializer.text(nightMode.name());
        xmlSerializer.endTag("", "nightMode");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is expected; it is reset at every end tag, so whitespace
        // text between elements is not assigned to the element before it.
        String currentTagName = null;
        while (true) {
            int event = xmlPullParser.next();
            if (event == XmlPullParser.START_TAG) {
                currentTagName = xmlPullParser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                // Stops at the closing condition tag so parsing of this condition ends there;
                // END_DOCUMENT below ends the loop if that tag never appears.
                if ("condition".equals(xmlPullParser.getName())) {
                    break;
                } else {
                    currentTagName = null;
                }
            } else if (event == XmlPullParser.TEXT) {
                String value = xmlPullParser.getText();
                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        // parseBoolean yields false for any text other than "true", ignoring case.
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentTagName)) {
                        name = value;
                    } else if ("nightMode".equals(currentTagName)) {
                        // valueOf accepts only the exact enum name that writeXml writes and throws
                        // IllegalArgumentException for any other text, which propagates out of
                        // readXml.
                        nightMode = AutoSetting.valueOf(value);
                    }
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Labels are built in AutoSetting.values() order, so spinner position i stands for
     * values()[i]; the listener, the initial default name and readFromView all rely on this
     * mapping.
     */
    @Override
    public void createView(final ConditionActivity activity, ViewGroup parent, Condition2 callingFlowItem) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.condition_night_mode, parent);

        final Spinner spinner = (Spinner) parent.findViewById(R.id.night_mode_spinner);
        final AutoSetting[] values = AutoSetting.values();
        String[] labels = new String[values.length];
        for (int i = 0, valuesLength = values.length; i < valuesLength; i++) {
            AutoSetting auto = values[i];
            labels[i] = LocalizedLabels.getLabel("NightMode." + auto.name());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, labels);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // When editing an existing night-mode condition its stored setting is preselected; for any
        // other calling item AUTO is preselected.
        if (callingFlowItem instanceof NightModeCondition) {
            NightModeCondition actualCondition = (NightModeCondition) callingFlowItem;
            spinner.setSelection(actualCondition.nightMode.ordinal());
        } else {
            spinner.setSelection(AutoSetting.AUTO.ordinal());
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refreshes the editor's default name on each selection change from the spinner
                // position, because the nightMode field changes only when readFromView runs.
                activity.setDefaultName(formatDefaultName(activity, AutoSetting.values()[spinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* ignore */
            }
        });

        // Sets the default name once for the initial selection, so it is present before any
        // selection event arrives.
        activity.setDefaultName(formatDefaultName(activity, AutoSetting.values()[spinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        Spinner spinner = (Spinner) parent.findViewById(R.id.night_mode_spinner);
        // Converts the selected position back to an enum constant through the same values() order
        // used to build the labels.
        nightMode = AutoSetting.values()[spinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Shared fields are compared by the superclass first; nightMode is compared with ==
        // because each enum constant is a single instance.
        if (!super.equals(o)) return false;

        NightModeCondition that = (NightModeCondition) o;

        return nightMode == that.nightMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds nightMode into the superclass hash with the usual multiplier 31, matching the
        // fields that equals compares.
        result = 31 * result + nightMode.hashCode();
        return result;
    }
}
