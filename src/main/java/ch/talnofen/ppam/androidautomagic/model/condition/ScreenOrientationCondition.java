/*
 * Checks whether the default display is in portrait or in landscape and compares that with the
 * user's choice. The single stored flag, portrait, starts true and is read from XML or from the
 * editor's portrait radio button. It is written back as text and drives both the default name and
 * equals and hashCode. execute decides on the calling thread through
 * ScreenOrientationLock.isPortrait and reports to the flow with no failure case. In the editor
 * only the portrait button is watched and read, so landscape is represented purely as portrait
 * being unchecked.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.ScreenOrientationLock;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ScreenOrientationCondition extends Condition {

    /**
     * If portrait is true the screen must be in portrait mode, to evaluate to true.
     */
    private boolean portrait;

    /**
     * A new condition expects portrait.
     */
    public ScreenOrientationCondition() {
        this.portrait = true;
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, portrait);
    }

    private String formatDefaultName(Context context, boolean portrait) {
        // Both the pattern and the orientation word come from resources; for example, portrait
        // true inserts the portrait string into the pattern.
        return context.getString(R.string.condition_screen_orientation_default_name, context.getString(portrait ? R.string.portrait : R.string.landscape));
    }

    @Override
    public void execute(Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ch.talnofen.ppam.androidautomagic.model.ExecutionContext executionContext) {
        WindowManager windowManager = (WindowManager) executionContext.getActionManager().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // True when the display matches the wanted orientation: wanting landscape (portrait false)
        // on a landscape display compares false with false and yields true.
        boolean result = portrait == ScreenOrientationLock.isPortrait(display);

        flow.conditionEvaluated(context, connection, (ConditionElement) item, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean writeWifiSsids) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Stored as the text true or false, which readXml parses back with parseBoolean.
        serializer.startTag("", "portrait").text(String.valueOf(portrait)).endTag("", "portrait");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing condition tag; only text inside a known open tag counts, and end
        // tags clear the tag so whitespace between elements is ignored.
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
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("portrait".equals(currentTag)) {
                            // Any text other than "true", ignoring case, parses as false and turns
                            // the condition into a landscape check.
                            portrait = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup targetView, final Condition2 condition) {
        LayoutInflater factory = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        factory.inflate(R.layout.condition_screen_orientation, targetView);

        final RadioButton portraitRadioButton = (RadioButton) targetView.findViewById(R.id.portrait_radio_button);
        RadioButton landscapeRadioButton = (RadioButton) targetView.findViewById(R.id.landscape_radio_button);

        // An existing condition restores its choice; any other condition type defaults to
        // portrait.
        if (condition instanceof ScreenOrientationCondition) {
            if (((ScreenOrientationCondition) condition).portrait) {
                portraitRadioButton.setChecked(true);
            } else {
                landscapeRadioButton.setChecked(true);
            }
        } else {
            portraitRadioButton.setChecked(true);
        }

        // Listening on the portrait button alone is enough when the two buttons are mutually
        // exclusive, because choosing landscape then unchecks portrait.
        portraitRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, portraitRadioButton.isChecked()));
            }
        });

        // Set once for the starting state, because setChecked above ran before the listener was
        // attached.
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, portraitRadioButton.isChecked()));
    }

    @Override
    public void readFromView(ViewGroup editorRoot) {
        RadioButton portraitRadioButton = (RadioButton) editorRoot.findViewById(R.id.portrait_radio_button);

        // Landscape is saved as portrait unchecked; the landscape button itself is not read.
        portrait = portraitRadioButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // super.equals compares the shared fields first, and the getClass check above excludes
        // subclasses.
        if (!super.equals(o)) {
            return false;
        }

        final ScreenOrientationCondition that = (ScreenOrientationCondition) o;

        return portrait == that.portrait;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: a super hash of 10 gives 310 for landscape and 311 for portrait.
        result = 31 * result + (portrait ? 1 : 0);
        return result;
    }
}
