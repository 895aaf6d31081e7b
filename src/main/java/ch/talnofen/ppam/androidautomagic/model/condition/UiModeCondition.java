/*
 * Decides whether the device's current UI mode type equals the single mode chosen by the user, and
 * lets that choice be edited, stored and compared. execute asks the system UiModeManager for the
 * current mode type and reports the match to the flow. createView fills a spinner in enum order
 * and readFromView turns the selected position back into a mode, so spinner position and enum
 * ordinal must stay aligned. writeXml and readXml store the mode by its enum name, so renaming a
 * constant breaks saved data, while reordering constants only changes the spinner order.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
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

public class UiModeCondition extends Condition {

    /**
     * Maps each choosable mode to the matching Configuration UI_MODE_TYPE constant; mode types
     * without a constant here, such as watch or appliance, can never make the condition true.
     */
    private enum UiMode {
        NORMAL(Configuration.UI_MODE_TYPE_NORMAL),
        DESK(Configuration.UI_MODE_TYPE_DESK),
        CAR(Configuration.UI_MODE_TYPE_CAR),
        TV(Configuration.UI_MODE_TYPE_TELEVISION);

        private int value;

        private UiMode(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Starts as NORMAL, so a new condition that is never edited or read from XML tests for the
     * normal UI mode type.
     */
    private UiMode uiMode = UiMode.NORMAL;

    @Override
    public String getDefaultName(Context context) {
        return getModeName(context, uiMode);
    }

    /**
     * Takes the mode as a parameter instead of reading the field, so the editor can preview the
     * name for the spinner's current selection before readFromView stores it. The label key is
     * built from the enum name, e.g. CAR gives UIMode.CAR.
     */
    private String getModeName(Context context, UiMode uiMode) {
        return context.getResources().getString(R.string.condition_ui_mode_default_name,
                LocalizedLabels.getLabel("UIMode." + uiMode.name()));
    }

    /**
     * The result is a plain equality of the raw mode type; e.g. a device in car mode reports
     * UI_MODE_TYPE_CAR, and only a CAR condition evaluates to true. No exception is caught here,
     * and the error argument passed to the flow is always null.
     */
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem caller,
                        ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        UiModeManager uiModeManager = (UiModeManager) actionManagerService.getSystemService(Context.UI_MODE_SERVICE);
        int mode = uiModeManager.getCurrentModeType();

        boolean result = mode == uiMode.getValue();
        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forVariable)
            throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "uiMode").text(uiMode.name()).endTag("", "uiMode");
    }

    /**
     * Consumes events until the closing condition tag or the end of the document, so the parser
     * must already be inside the condition element. An uiMode text that is not an exact enum name
     * makes valueOf throw IllegalArgumentException out of this method. An empty element produces
     * no TEXT event and leaves the current field value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState)
            throws IOException, XmlPullParserException {
        String lastTagName = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    lastTagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (lastTagName == null) {
                        break;
                    }
                    if ("useDefaultName".equals(lastTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTagName)) {
                        name = text;
                    } else if ("uiMode".equals(lastTagName)) {
                        uiMode = UiMode.valueOf(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    lastTagName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup containerView, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_ui_mode, containerView);

        final Spinner spinner = (Spinner) containerView.findViewById(R.id.ui_mode_spinner);
        // Labels are built in values() order, so adapter item i is UiMode.values()[i]; the
        // selection below and readFromView both rely on this.
        UiMode[] uiModes = UiMode.values();
        String[] uiModeNames = new String[uiModes.length];
        for (int i = 0; i < uiModeNames.length; i++) {
            uiModeNames[i] = LocalizedLabels.getLabel("UIMode." + uiModes[i].name());
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(conditionActivity, android.R.layout.simple_spinner_item, uiModeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Any other condition type, or null, falls back to NORMAL.
        if (condition instanceof UiModeCondition) {
            UiModeCondition uiModeCondition = (UiModeCondition) condition;
            spinner.setSelection(uiModeCondition.uiMode.ordinal());
        } else {
            spinner.setSelection(UiMode.NORMAL.ordinal());
        }

        // Keeps the activity's default name in step with the selection; the listener reads the
        // spinner position, which matches the index argument it is given.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                conditionActivity.setDefaultName(getModeName(conditionActivity, UiMode.values()[spinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Sets the default name immediately for the initial selection instead of waiting for the
        // listener.
        conditionActivity.setDefaultName(getModeName(conditionActivity, UiMode.values()[spinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(ViewGroup containerView) {
        final Spinner spinner = (Spinner) containerView.findViewById(R.id.ui_mode_spinner);

        // Converts the spinner position back to a mode by ordinal, which is valid only while the
        // adapter order matches values() as set up in createView.
        uiMode = UiMode.values()[spinner.getSelectedItemPosition()];
    }

    /**
     * Two conditions are equal only if they have the same class, the superclass considers them
     * equal and they test the same mode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        UiModeCondition that = (UiModeCondition) o;

        return uiMode == that.uiMode;

    }

    @Override
    public int hashCode() {
        // Mixes the mode into the inherited hash so that conditions equal under equals hash alike.
        int result = super.hashCode();
        result = 31 * result + uiMode.hashCode();
        return result;
    }
}
