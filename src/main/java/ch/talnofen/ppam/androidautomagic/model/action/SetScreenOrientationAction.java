/*
 * Configures and runs a flow action that locks the screen to a chosen ScreenOrientation, with an
 * optional reset notification. The editor fills a spinner with localized labels in enum order and
 * sets a checkbox; readEditorView copies both back into the two fields, and writeXml/readXml
 * persist the same fields by tag name. execute checks the Android version first, then hands off to
 * ScreenOrientationLock and reports the outcome to the flow through actionFinished on every path.
 * The default name comes from the current orientation, so the editor refreshes it whenever the
 * spinner selection changes.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ScreenOrientation;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ScreenOrientationLock;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetScreenOrientationAction extends Action {

    private static final Logger logger = Logger.getLogger(SetScreenOrientationAction.class.getName());

    /**
     * These are the values of a new action, and readXml keeps them when the matching tag is
     * absent. The editor's fallback branch uses the same pair: UNSPECIFIED and checked.
     */
    private ScreenOrientation orientation = ScreenOrientation.UNSPECIFIED;
    private boolean showResetNotification = true;

    /**
     * Returns a warning-type Disclaimer whose text comes from a string resource; the fields keep
     * their initializer values.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                context.getResources().getString(R.string.action_set_screen_orientation_disclaimer));
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, orientation);
    }

    /**
     * Takes the orientation as a parameter rather than reading the field, so the editor can show a
     * name for the spinner's current selection before readEditorView stores it. The label key is
     * "ScreenOrientation." plus the constant name, e.g. "ScreenOrientation.UNSPECIFIED".
     */
    private String buildDefaultName(Context context, ScreenOrientation orientation) {
        return context.getResources().getString(R.string.action_set_screen_orientation_default_name,
                LocalizedLabels.getLabel("ScreenOrientation." + orientation.name()));
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // No individual permissions are listed; only the two boolean flags of RequiredPermissions
        // are set, to false and true.
        return new RequiredPermissions(false, true, new Permission[0]);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection lastConnection, FlowItem nextFlowItem,
                        ExecutionContext executionContext) {

        ActionManagerService actionManagerService = executionContext.getActionManager();

        // Below API 9 (Gingerbread), the reverse and sensor-based orientations are rejected up
        // front. Any other orientation falls through to the lock call on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && (orientation == ScreenOrientation.REVERSE_LANDSCAPE
                || orientation == ScreenOrientation.REVERSE_PORTRAIT || orientation == ScreenOrientation.SENSOR_LANDSCAPE
                || orientation == ScreenOrientation.SENSOR_PORTRAIT || orientation == ScreenOrientation.FULL_SENSOR)) {

            // The same localized label is used in both the log line and the error message shown to
            // the user.
            String orientationLabel = LocalizedLabels.getLabel("ScreenOrientation." + orientation.name());
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this)
                        + " the screen orientation " + orientationLabel
                        + " requires at least Android version " + "2.3 (Gingerbread, API 9)");
            }

            // The flow is told the action failed with an ActionException carrying a localized
            // message. The return skips the lock call, so actionFinished runs once on this path.
            flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, this,
                    new ActionException(actionManagerService.getString(R.string.setting_requires_at_least_android_version,
                            orientationLabel, "2.3 (Gingerbread, API 9)")),
                    executionContext);
            return;
        }

        try {

            // Runs synchronously on the calling thread; the action's display name and the
            // notification flag are passed along with the orientation.
            ScreenOrientationLock.setScreenOrientation(actionManagerService, getName(), orientation, showResetNotification);

            flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, this, null, executionContext);
        } catch (Exception e) {
            // Any exception from the lock call is handed to the flow as the action's failure
            // instead of propagating out of execute.
            flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, this, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeExternalData) throws IOException {
        // Tag names here must match the strings readXml compares against. The orientation is
        // stored by enum name, so reordering ScreenOrientation constants leaves saved data
        // readable, but renaming one does not.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "screenOrientation").text(orientation.name()).endTag("", "screenOrientation");
        serializer.startTag("", "showResetNotification").text(String.valueOf(showResetNotification)).endTag("", "showResetNotification");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        boolean done = false;
        String currentTag = null;

        // Reads events until the closing "action" tag or the end of the document. START_TAG
        // remembers the element; END_TAG clears it, so whitespace text between elements is not
        // assigned to a field.
        while (!done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(xpp.getName())) {
                        done = true;
                    }
                    currentTag = null;
                    break;

                // Only text directly inside a known tag is applied, and unknown tags are ignored.
                // An element with no text produces no TEXT event, so that field keeps its prior
                // value.
                case XmlPullParser.TEXT:
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("screenOrientation".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // ScreenOrientation constant, which ends readXml with that exception.
                            orientation = ScreenOrientation.valueOf(text);
                        } else if ("showResetNotification".equals(currentTag)) {
                            showResetNotification = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig actionConfig) {

        LayoutInflater inflater = (LayoutInflater) actionActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_set_screen_orientation, viewGroup);

        final Spinner orientationSpinner = (Spinner) viewGroup.findViewById(R.id.screen_orientation_spinner);
        final CheckBox showResetNotificationCheckbox = (CheckBox) viewGroup.findViewById(R.id.show_reset_screen_orientation_check_box);

        // Labels are built in values() order, so spinner position i corresponds to
        // ScreenOrientation.values()[i]. The ordinal-based setSelection calls, the listener and
        // readEditorView all rely on this.
        String[] orientationNames = new String[ScreenOrientation.values().length];
        for (int i = 0; i < orientationNames.length; i++) {
            orientationNames[i] = LocalizedLabels.getLabel("ScreenOrientation." + ScreenOrientation.values()[i].name());
        }

        ArrayAdapter<String> screenOrientationSpinnerAdapter = new ArrayAdapter<String>(actionActivity,
                android.R.layout.simple_spinner_item, orientationNames);
        screenOrientationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientationSpinner.setAdapter(screenOrientationSpinnerAdapter);

        // When editing an existing action of this type, its stored values preselect the controls;
        // otherwise the defaults match the field initializers.
        if (actionConfig instanceof SetScreenOrientationAction) {
            SetScreenOrientationAction screenOrientationAction = (SetScreenOrientationAction) actionConfig;
            orientationSpinner.setSelection(screenOrientationAction.orientation.ordinal());
            showResetNotificationCheckbox.setChecked(screenOrientationAction.showResetNotification);
        } else {
            orientationSpinner.setSelection(ScreenOrientation.UNSPECIFIED.ordinal());
            showResetNotificationCheckbox.setChecked(true);
        }

        // Only the shown default name follows the selection; the orientation field changes later,
        // in readEditorView.
        orientationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, ScreenOrientation.values()[orientationSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the default name once for the initial selection, so it is correct even before any
        // selection event arrives.
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
                ScreenOrientation.values()[orientationSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        Spinner screenOrientationSpinner = (Spinner) viewGroup.findViewById(R.id.screen_orientation_spinner);
        // Maps the selected position back through values(), e.g. position 0 gives the first
        // declared constant.
        orientation = ScreenOrientation.values()[screenOrientationSpinner.getSelectedItemPosition()];

        CheckBox showResetNotificationCheckBox = (CheckBox) viewGroup.findViewById(R.id.show_reset_screen_orientation_check_box);
        showResetNotification = showResetNotificationCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        if (!super.equals(that)) return false;

        SetScreenOrientationAction other = (SetScreenOrientationAction) that;

        if (showResetNotification != other.showResetNotification) return false;
        //noinspection RedundantIfStatement
        if (!orientation.equals(other.orientation)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + orientation.hashCode();
        result = 31 * result + (showResetNotification ? 1 : 0);
        return result;
    }
}
