/*
 * Base class for actions aimed at a wear device. It holds the chosen device name and handles its
 * XML storage, editor view and equality, while subclasses supply the default name through
 * buildDefaultName. writeXml stores the useDefaultName flag, the device and the name as child
 * elements, and readXml reads them back by tag name until the closing action tag. The editor fills
 * the device field from the last config, lets the picker or typing change it, and refreshes the
 * default name on each change. readEditorView copies the field back into wearDevice.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class WearDeviceAction2 extends Action {

    /**
     * Empty by default, and the editor shows the all_wear_devices hint while the field is empty.
     * It must stay non-null, since equals and hashCode call methods on it.
     */
    protected String wearDevice = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wearDevice);
    }

    protected abstract String buildDefaultName(Context context, String wearDevice);

    @Override
    public final void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportAsTemplate) throws IOException {
        // Elements are written in this fixed order, but readXml matches them by tag name, so their
        // order does not matter when reading.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        serializer.startTag("", "name").text(name).endTag("", "name");
    }

    @Override
    public final void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the last opened tag so a TEXT event can be assigned to it. An element with no text
        // produces no TEXT event and leaves its field at its previous value.
        String currentTagName = null;
        while (true) {
            int eventType = xpp.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;

                case XmlPullParser.START_TAG:
                    currentTagName = xpp.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = xpp.getText();

                    // Text under an unknown tag, or after an end tag when currentTagName has been
                    // reset, is dropped.
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("wearDevice".equals(currentTagName)) {
                            wearDevice = text;
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // The closing action tag ends reading and leaves the parser positioned on that
                    // tag for the caller.
                    if ("action".equals(xpp.getName())) {
                        return;
                    }
                    // text after a closed tag no longer belongs to it
                    currentTagName = null;
                    break;

                default:
                    // do nothing on all other types of events
            }
        }
    }

    @Override
    public void createEditorView(ActionActivity activity, ViewGroup main, ActionConfig lastActionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_wear, main);

        View wearDeviceLayout = main.findViewById(R.id.wear_device_linear_layout);
        wearDeviceLayout.setVisibility(View.VISIBLE);
        final EditText wearDeviceEditText = (EditText) main.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.all_wear_devices);
        Button wearDevicePickerButton = (Button) main.findViewById(R.id.wear_device_picker_button);

        // Any WearDeviceAction2 subclass, not only the same one, seeds the field from the previous
        // config.
        if (lastActionConfig instanceof WearDeviceAction2) {
            WearDeviceAction2 lastWearDeviceAction = (WearDeviceAction2) lastActionConfig;
            wearDeviceEditText.setText(lastWearDeviceAction.wearDevice);
        } else {
            wearDeviceEditText.setText("");
        }

        ScriptHelper.attach(activity, wearDeviceEditText);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser receives the current text; a chosen node replaces the field content,
                // which in turn fires the text watcher below.
                WearDeviceChooser.pickWearDevice(activity,
                        wearDeviceEditText.getText().toString(),
                        new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String selectedNode) {
                                wearDeviceEditText.setText(selectedNode);
                            }
                        });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the default name on every edit, including picker results, so the
                // shown default follows the field.
                activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString()));
            }
        });

        // Needed once at the start because the setText above ran before the watcher was attached
        // and so did not update the default name.
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup main) {
        EditText wearDeviceEditText = (EditText) main.findViewById(R.id.wear_device_edit_text);
        // Copies the field into wearDevice; an empty field stores an empty string.
        wearDevice = wearDeviceEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the classes are compared with getClass, two different subclasses are never
        // equal, even with the same device.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        WearDeviceAction2 that = (WearDeviceAction2) o;

        return wearDevice.equals(that.wearDevice);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the device, the same field that equals compares.
        result = 31 * result + wearDevice.hashCode();
        return result;
    }

}
