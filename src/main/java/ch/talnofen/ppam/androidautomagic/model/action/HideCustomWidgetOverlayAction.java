/*
 * Hides one or more named custom widget overlays when a flow runs, and stores the x and y offsets
 * reported for a hidden overlay in the flow variables. The configuration is two strings, a wear
 * device and a list of overlay names. createEditorView and readEditorView move them to and from
 * the screen, and writeXml and readXml move them to and from XML. At run time execute parses the
 * name list and asks the handler from getOverlayHelper to hide each name. A subclass changes the
 * behaviour by overriding getOverlayHelper, buildDefaultName, execute and isWearAction.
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
import ch.talnofen.ppam.androidautomagic.WidgetOverlayHandler;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.OverlayInfo;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * action that hides custom widget overlays
 */
public class HideCustomWidgetOverlayAction extends Action {

    private static final Logger logger = Logger.getLogger(HideCustomWidgetOverlayAction.class.getName());

    /**
     * Both fields start empty rather than null because equals and hashCode call methods on them
     * directly. wearDevice is shown in the editor and read from XML only when isWearAction is
     * true, but readEditorView always copies it back.
     */
    protected String wearDevice = "";
    /**
     * Holds the names as one line in the ListParser format. execute splits it with parseLine, and
     * readXml builds it with joinFields when it finds a single overlayName element.
     */
    protected String overlayNames = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wearDevice, overlayNames);
    }

    /**
     * Takes the values as arguments instead of reading the fields, so the editor can preview a
     * name from text that is not yet saved. This version ignores wearDevice.
     */
    protected String buildDefaultName(Context context, String wearDevice, String overlayNames) {
        return context.getResources().getString(R.string.action_hide_custom_widget_overlay_default_name, overlayNames);
    }

    /**
     * Returns the handler that execute and the editor's picker button both use; this class returns
     * the WidgetOverlayManager instance, and a subclass may return another one.
     */
    protected WidgetOverlayHandler getOverlayHelper() {
        return WidgetOverlayManager.instance;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {

        // The background step does nothing. All the work happens in onFinished, which ends with an
        // actionFinished call carrying null on success or the caught Throwable on failure.
        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() {
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called inside the try, so anything it throws goes to the catch and is passed
                    // to actionFinished.
                    getResult();

                    ActionManagerService service = executionContext.getActionManager();

                    // Each name is hidden in turn. The empty string is passed in the slot where
                    // the wear subclass passes a node id.
                    for (String overlayName : ListParser.parseLine(overlayNames)) {
                        OverlayInfo info = getOverlayHelper().hideOverlay(service, "", overlayName);
                        // A null result leaves the variables as they were. When several names
                        // return info, each one overwrites the offsets, so for a list of two found
                        // overlays the variables hold the second one's x and y.
                        if (info != null) {
                            flowContext.getVariables().set(Variables.WIDGET_X_OFFSET, Double.valueOf(info.getX()));
                            flowContext.getVariables().set(Variables.WIDGET_Y_OFFSET, Double.valueOf(info.getY()));
                        }
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, HideCustomWidgetOverlayAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, HideCustomWidgetOverlayAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, HideCustomWidgetOverlayAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isExport) throws IOException {
        // Element names here must match the tags readXml looks for. wearDevice is written only
        // when isWearAction is true, which mirrors the check on the read side.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        if (isWearAction()) {
            serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }
        serializer.startTag("", "overlayNames").text(overlayNames).endTag("", "overlayNames");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        int eventType;
        // The loop returns at the closing action tag. If END_DOCUMENT comes first, the loop simply
        // ends with whatever was read.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name on every other end tag keeps whitespace text between
                    // elements from being taken as a field value.
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if (isWearAction() && "wearDevice".equals(currentName)) {
                            wearDevice = text;
                        } else if ("overlayName".equals(currentName)) {
                            overlayNames = ListParser.joinFields(Arrays.asList(text));
                        } else if ("overlayNames".equals(currentName)) {
                            overlayNames = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_hide_custom_widget_overlay, parent);

        // The device row is shown only for the wear variant, but readEditorView still reads its
        // text.
        parent.findViewById(R.id.wear_device_linear_layout).setVisibility(isWearAction() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEditText = (EditText) parent.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.all_wear_devices);
        Button wearDevicePickerButton = (Button) parent.findViewById(R.id.wear_device_picker_button);
        final EditText overlayNamesEditText = (EditText) parent.findViewById(R.id.overlay_names_edit_text);
        Button overlayNamePickerButton = (Button) parent.findViewById(R.id.overlay_names_picker_button);

        // A config of the wear subclass also passes this instanceof check. Any other config type
        // leaves both fields empty.
        if (config instanceof HideCustomWidgetOverlayAction) {
            HideCustomWidgetOverlayAction hideCustomWidgetOverlayAction = (HideCustomWidgetOverlayAction) config;
            wearDeviceEditText.setText(hideCustomWidgetOverlayAction.wearDevice);
            overlayNamesEditText.setText(hideCustomWidgetOverlayAction.overlayNames);
        } else {
            wearDeviceEditText.setText("");
            overlayNamesEditText.setText("");
        }

        ScriptHelper.attach(activity, wearDeviceEditText);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current text, and the item the user chooses replaces the
                // field's content.
                WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        // Both text watchers rebuild the default name from the current contents of both fields, so
        // an edit in either field updates the preview.
        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), overlayNamesEditText.getText().toString()));
            }
        });

        overlayNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers the names from every configured ShowCustomWidgetOverlayAction plus those
                // the handler reports. The HashSet removes duplicates, so a name found in both
                // sources appears once, in no fixed order.
                HashSet availableItems = new HashSet<>();
                for (ActionConfig actionConfig : activity.getActionManagerService().getActions().values()) {
                    if (actionConfig instanceof ShowCustomWidgetOverlayAction) {
                        ShowCustomWidgetOverlayAction anotherShowCustomWidgetOverlayAction = (ShowCustomWidgetOverlayAction) actionConfig;
                        availableItems.add(anotherShowCustomWidgetOverlayAction.getOverlayName());
                    }
                }
                availableItems.addAll(getOverlayHelper().getOverlayNames());

                SelectionDialogs.showMultiSelectDialog(activity, overlayNamesEditText, activity.getString(R.string.pick_overlay_title),
                        new ArrayList(availableItems), null, false);
            }
        });

        overlayNamesEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), overlayNamesEditText.getText().toString()));
            }
        });

        // The initial setText calls ran before the watchers were attached, so the default name is
        // set once here for the starting values.
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), overlayNamesEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        EditText wearDeviceEditText = (EditText) parent.findViewById(R.id.wear_device_edit_text);
        // Copies both fields from the screen, including the device text even when its row is
        // hidden.
        wearDevice = wearDeviceEditText.getText().toString();

        EditText overlayNamesEditText = (EditText) parent.findViewById(R.id.overlay_names_edit_text);
        overlayNames = overlayNamesEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires the exact same class, so this action never equals a
        // HideCustomWidgetOverlayWearAction that has the same fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HideCustomWidgetOverlayAction that = (HideCustomWidgetOverlayAction) o;

        if (!wearDevice.equals(that.wearDevice)) return false;
        return overlayNames.equals(that.overlayNames);

    }

    @Override
    public int hashCode() {
        // Mixes the super hash with both strings using the multiply-by-31 step. It uses the same
        // fields as equals, so equal actions get equal hashes.
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + overlayNames.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The filter text is matched against the display name and the raw name list.
        return stringMatcher.matches(getName(), overlayNames);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the two offset variables that execute may set to the ones declared by super.
        Set<SettingKey> requiredVariables = super.getVariables();
        requiredVariables.add(Variables.WIDGET_X_OFFSET);
        requiredVariables.add(Variables.WIDGET_Y_OFFSET);
        return requiredVariables;
    }

    /**
     * Switches on the wear-only parts: the device row in the editor and the wearDevice element in
     * XML.
     */
    protected boolean isWearAction() {
        return false;
    }
}
