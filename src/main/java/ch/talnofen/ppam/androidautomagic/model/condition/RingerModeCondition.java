/*
 * Checks whether the device's current ringer mode equals a chosen RingerMode, and lets the user
 * pick that mode from a spinner in the editor. The chosen mode is the only state of its own. It
 * starts as NORMAL, is loaded by readXml or readFromView, is written by writeXml, and is compared
 * in execute, equals and hashCode. The editor relies on spinner positions matching RingerMode
 * ordinals, because the list is built in values() order and both preselection and read-back index
 * into values(). execute answers on the calling thread and hands the outcome to the flow through
 * conditionEvaluated.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.RingerMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RingerModeCondition extends Condition {

    /**
     * Mode the device must be in for the condition to hold; every assignment comes from NORMAL,
     * valueOf or values(), so it is never null.
     */
    private RingerMode ringerMode;

    /**
     * Constructs a new condition..
     */
    public RingerModeCondition() {
        ringerMode = RingerMode.NORMAL;
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, ringerMode);
    }

    /**
     * Shared by getDefaultName and the editor listeners, so the name shown while editing matches
     * the one later saved; the label key is "RingerMode." plus the enum name, for example
     * "RingerMode.NORMAL".
     */
    private String formatDefaultName(Context context, RingerMode ringerMode) {
        return context.getResources().getString(R.string.condition_ringer_mode_default_name,
                LocalizedLabels.getLabel("RingerMode." + ringerMode.name()));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ch.talnofen.ppam.androidautomagic.model.ExecutionContext executionContext) {
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);
        // Compares the platform's integer ringer mode with the enum's getValue, so each RingerMode
        // constant must carry the matching AudioManager value; there is no error path, and null is
        // passed where other conditions pass a caught Throwable.
        boolean result = audioManager.getRingerMode() == ringerMode.getValue();

        flow.conditionEvaluated(context, connection, (ConditionElement) item, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean writeWifiSsids) throws IOException {
        // Tag names must match those recognised in readXml; the mode is stored by enum name, so a
        // renamed constant makes valueOf fail when older stored flows are read.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "ringerMode").text(ringerMode.name()).endTag("", "ringerMode");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Scans child elements until the closing condition tag; currentTag holds the open element
        // so only text directly inside a known tag is used, and clearing it on every end tag drops
        // whitespace between elements.
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    if (currentTag != null) {
                        String text = parser.getText();
                        if ("useDefaultName".equals(currentTag)) {
                            // parseBoolean yields false for any text other than "true", ignoring
                            // case.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("ringerMode".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for an unknown name, and
                            // that exception propagates out of readXml.
                            ringerMode = RingerMode.valueOf(text);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup targetView, Condition2 condition) {
        LayoutInflater factory = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        factory.inflate(R.layout.condition_ringer_mode, targetView);

        final Spinner spinner = (Spinner) targetView.findViewById(R.id.ringer_mode_spinner);

        // Labels are built in values() order, so spinner position i is the constant with ordinal
        // i; setSelection below and readFromView both rely on this.
        String[] items = new String[RingerMode.values().length];
        for (int i = 0; i < items.length; i++) {
            items[i] = LocalizedLabels.getLabel("RingerMode." + RingerMode.values()[i].name());
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(conditionActivity, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // Editing an existing RingerModeCondition preselects its mode; any other condition type
        // starts at NORMAL.
        if (condition instanceof RingerModeCondition) {
            spinner.setSelection(((RingerModeCondition) condition).ringerMode.ordinal());
        } else {
            spinner.setSelection(RingerMode.NORMAL.ordinal());
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, RingerMode.values()[spinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Sets the name once for the initial selection, so it is right before any selection event
        // arrives.
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, RingerMode.values()[spinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(ViewGroup editorRoot) {
        Spinner spinner = (Spinner) editorRoot.findViewById(R.id.ringer_mode_spinner);

        // Maps the position back to the enum by ordinal; with nothing selected the position is -1,
        // and indexing values() then throws.
        ringerMode = RingerMode.values()[spinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // getClass equality above excludes subclasses, and super.equals compares the shared fields
        // before the mode.
        if (!super.equals(o)) {
            return false;
        }

        RingerModeCondition that = (RingerModeCondition) o;

        return ringerMode == that.ringerMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: a super hash of 5 gives 155 plus the mode's hash; enum hashes are identity
        // based, so the total can differ between runs.
        result = 31 * result + ringerMode.hashCode();
        return result;
    }
}
