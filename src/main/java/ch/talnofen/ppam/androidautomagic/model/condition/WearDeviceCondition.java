/*
 * Shared base for conditions that target a Wear device named in a single text field. It holds that
 * device text and stores it in XML together with the name and the default-name flag. It also
 * builds the editor, which has a picker button and updates the default name as the user types.
 * Concrete subclasses supply formatName, which getDefaultName and the editor both use.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base class for Wear device conditions.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public abstract class WearDeviceCondition extends Condition {

    private static final Logger LOG = Logger.getLogger(WearDeviceCondition.class.getName());

    /**
     * Starts empty so that equals and hashCode can call methods on it; it is protected so that
     * subclasses can read it.
     */
    protected String wearDevice = "";

    @Override
    public String getDefaultName(Context c) {
        return formatName(c, wearDevice);
    }

    /**
     * Called both with the stored device and with unsaved editor text, so it must accept any
     * string, including an empty one.
     */
    protected abstract String formatName(Context context, String wearDevice);

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer s, boolean longFormat) throws IOException {
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");
        s.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser p, ImportState importState) throws
            IOException, XmlPullParserException {
        // Holds the tag whose text is read next. It is reset at each end tag, so text between
        // elements is ignored and unknown tags leave no field changed.
        String attributeName = null;
        while (true) {
            int eventType = p.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    attributeName = p.getName();
                    break;
                case XmlPullParser.TEXT:
                    String v = p.getText();
                    if (attributeName != null) {
                        if ("useDefaultName".equals(attributeName)) {
                            useDefaultName = Boolean.parseBoolean(v);
                        } else if ("name".equals(attributeName)) {
                            name = v;
                        } else if ("wearDevice".equals(attributeName)) {
                            wearDevice = v;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the closing condition tag leaves the caller's parser just past
                    // this condition.
                    if ("condition".equals(p.getName())) {
                        return;
                    }
                    attributeName = null;
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parent, Condition2 condition) {
        LayoutInflater i = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        i.inflate(R.layout.condition_wear, parent);

        //noinspection ConstantConditions
        parent.findViewById(R.id.wear_device_linear_layout).setVisibility(View.VISIBLE);

        final EditText wearDeviceEditText = (EditText) parent.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.first_wear_device);
        Button wearDeviceButton = (Button) parent.findViewById(R.id.wear_device_picker_button);

        // Unlike the service condition, a condition of another type explicitly clears the field,
        // so no earlier text carries over.
        if (condition instanceof WearDeviceCondition) {
            WearDeviceCondition wearCondition = (WearDeviceCondition) condition;
            wearDeviceEditText.setText(wearCondition.wearDevice);
        } else {
            wearDeviceEditText.setText("");
        }

        //noinspection ConstantConditions
        ScriptHelper.attach(conditionActivity, wearDeviceEditText);

        wearDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text goes to the chooser, and the chosen item replaces it; that
                // setText fires the watcher below, which updates the default name.
                WearDeviceChooser.pickWearDevice(conditionActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //noinspection ConstantConditions
                conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString()));
            }
        });

        // Sets the default name once for the initial text, because the watcher was added after
        // setText and did not see it.
        conditionActivity.setDefaultName(formatName(conditionActivity, wearDeviceEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        EditText wearDeviceEditText = (EditText) parent.findViewById(R.id.wear_device_edit_text);
        // Stores the editor text as typed, without trimming.
        wearDevice = wearDeviceEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class is compared, so two different subclasses never compare equal, even when
        // their device text matches.
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        if (!super.equals(o))
            return false;

        WearDeviceCondition that = (WearDeviceCondition) o;

        return wearDevice.equals(that.wearDevice);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with wearDevice so that it stays consistent with equals.
        result = 31 * result + wearDevice.hashCode();
        return result;
    }

}
