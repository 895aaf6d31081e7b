package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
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

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition that is true when the device's configured hardware keyboard type is one of the types
 * ticked by the user; more than one type may be ticked, and with none ticked it is never true.
 */
@SuppressWarnings("WeakerAccess")
public class HardwareKeyboardTypeCondition extends Condition {

    private boolean unavailable = false;
    private boolean qwerty = false;
    private boolean twelveKeys = false;

    @Override
    public String getDefaultName(Context context) {
        return describeKeyboards(context, unavailable, qwerty, twelveKeys);
    }

    /**
     * Builds the display name from the given flags rather than the fields, so the editor can
     * preview unsaved checkbox states. Ticked types are joined with ", " in fixed order, for
     * example unavailable plus qwerty gives "<unavailable>, <qwerty>"; with nothing ticked the
     * format string receives an empty type text.
     */
    private String describeKeyboards(Context context, boolean unavailable, boolean qwerty, boolean twelveKeys) {
        StringBuilder type = new StringBuilder(20);
        if (unavailable) {
            type.append(context.getResources().getString(R.string.keyboard_unavailable));
        }
        if (qwerty) {
            // A separator is added only when something precedes it, so the text never starts with
            // ", ".
            if (type.length() > 0) {
                type.append(", ");
            }
            type.append(context.getResources().getString(R.string.keyboard_qwerty));
        }
        if (twelveKeys) {
            if (type.length() > 0) {
                type.append(", ");
            }
            type.append(context.getResources().getString(R.string.keyboard_12keys));
        }
        return context.getResources().getString(R.string.condition_hardware_keyboard_type_default_name, type.toString());
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem caller, ExecutionContext executionContext) {
        // Read from the service's current configuration on every evaluation, so a keyboard
        // attached or removed since the last run is seen.
        int keyboard = flowContext.getService().getResources().getConfiguration().keyboard;

        boolean valid = false;
        // Any keyboard value other than the three listed, such as undefined, leaves valid false
        // whatever is ticked.
        switch (keyboard) {
            case Configuration.KEYBOARD_NOKEYS:
                valid = unavailable;
                break;
            case Configuration.KEYBOARD_QWERTY:
                valid = qwerty;
                break;
            case Configuration.KEYBOARD_12KEY:
                valid = twelveKeys;
                break;
        }

        // The raw configuration constant is stored, not a name, and it is stored even when the
        // condition is false so later flow steps can inspect it.
        flowContext.getVariables().set(Variables.KEYBOARD_TYPE, keyboard);

        flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, this, valid, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean localOnly) throws IOException {
        // Tag names here must match those read in readFromXml; note the lowercase "twelvekeys".
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "unavailable").text(String.valueOf(unavailable)).endTag("", "unavailable");
        serializer.startTag("", "qwerty").text(String.valueOf(qwerty)).endTag("", "qwerty");
        serializer.startTag("", "twelvekeys").text(String.valueOf(twelveKeys)).endTag("", "twelvekeys");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        // Reads until the closing condition tag; tags that are not recognised are ignored, and a
        // flag whose tag is missing keeps its current value.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean yields false for anything but "true" ignoring
                            // case, so malformed values read as not ticked.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("unavailable".equals(currentTag)) {
                            unavailable = Boolean.parseBoolean(text);
                        } else if ("qwerty".equals(currentTag)) {
                            qwerty = Boolean.parseBoolean(text);
                        } else if ("twelvekeys".equals(currentTag)) {
                            twelveKeys = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Cleared on every other end tag so whitespace text between elements is not
                    // assigned to the tag just closed.
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup viewGroup, Condition2 conditionToEdit) {
        final LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.condition_hardware_keyboard_type, viewGroup);

        final CheckBox unavailableView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_unavailable);
        final CheckBox qwertyView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_qwerty);
        final CheckBox twelveKeysView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_12keys);

        // Any other or null condition starts the editor with all boxes unticked.
        if (conditionToEdit instanceof HardwareKeyboardTypeCondition) {
            HardwareKeyboardTypeCondition hardwareKeyboardCondition = (HardwareKeyboardTypeCondition) conditionToEdit;
            unavailableView.setChecked(hardwareKeyboardCondition.unavailable);
            qwertyView.setChecked(hardwareKeyboardCondition.qwerty);
            twelveKeysView.setChecked(hardwareKeyboardCondition.twelveKeys);
        } else {
            unavailableView.setChecked(false);
            qwertyView.setChecked(false);
            twelveKeysView.setChecked(false);
        }

        // One listener serves all three boxes and always rebuilds from the current state of all of
        // them, not only the box that changed.
        final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                conditionActivity.setDefaultName(describeKeyboards(conditionActivity, unavailableView.isChecked(), qwertyView.isChecked(), twelveKeysView.isChecked()));
            }
        };

        unavailableView.setOnCheckedChangeListener(changeListener);
        qwertyView.setOnCheckedChangeListener(changeListener);
        twelveKeysView.setOnCheckedChangeListener(changeListener);

        // Set once here because the listeners fire only on later changes, not for the initial
        // states set above.
        conditionActivity.setDefaultName(describeKeyboards(conditionActivity, unavailableView.isChecked(), qwertyView.isChecked(), twelveKeysView.isChecked()));
    }

    @Override
    public void readFromView(ViewGroup viewGroup) {
        final CheckBox unavailableView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_unavailable);
        final CheckBox qwertyView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_qwerty);
        final CheckBox twelveKeysView = (CheckBox) viewGroup.findViewById(R.id.keyboard_type_12keys);
        unavailable = unavailableView.isChecked();
        qwerty = qwertyView.isChecked();
        twelveKeys = twelveKeysView.isChecked();
    }

    /**
     * Equality adds the three flags to the base class comparison; hashCode uses the same fields so
     * the two stay consistent.
     */
    @Override
    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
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

        HardwareKeyboardTypeCondition that = (HardwareKeyboardTypeCondition) o;

        if (unavailable != that.unavailable) {
            return false;
        }
        if (qwerty != that.qwerty) {
            return false;
        }
        if (twelveKeys != that.twelveKeys) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (unavailable ? 1 : 0);
        result = 31 * result + (qwerty ? 1 : 0);
        result = 31 * result + (twelveKeys ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> dependencies = super.getVariables();
        // Declares that this condition writes the keyboard type variable, matching the put in
        // evaluate.
        dependencies.add(Variables.KEYBOARD_TYPE);
        return dependencies;
    }
}
