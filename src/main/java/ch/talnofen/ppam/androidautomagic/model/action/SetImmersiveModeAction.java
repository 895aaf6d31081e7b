/*
 * Applies a chosen NavigationVisibility through ImmersiveMode.setImmersiveMode on KitKat (API 19)
 * and newer, and reports an ActionException on older versions. The two settings, the mode and
 * whether a reset notification is shown, are filled from the editor view by readEditorView and
 * from XML by readXml, written back by writeXml, and take part in equals and hashCode. The editor
 * spinner lists the enum constants in values() order, so a spinner position is read and written as
 * an ordinal. Each path through execute reports to flow.actionFinished, passing null on success or
 * the exception on failure.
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
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NavigationVisibility;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.ImmersiveMode;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetImmersiveModeAction extends Action {

    private static final Logger logger = Logger.getLogger(SetImmersiveModeAction.class.getName());

    /**
     * Must stay non-null, since hashCode, writeXml and the default name all call methods on it.
     * readXml only replaces it through valueOf, which either returns a constant or throws.
     * UNSPECIFIED is also the editor's preselection for a new action.
     */
    private NavigationVisibility immersiveMode = NavigationVisibility.UNSPECIFIED;
    /**
     * Defaults to true, the same value the editor checks for a new action.
     */
    private boolean showResetNotification = true;

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 19 the disclaimer warns that the action cannot run. On newer versions it
        // always returns the immersive-mode warning, never null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "4.4 (KitKat, API 19)"));
        } else {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.action_set_immersive_mode_disclaimer));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored mode. The editor calls defaultNameFor with the spinner's current mode
        // instead, before the field is updated.
        return defaultNameFor(context, immersiveMode);
    }

    private String defaultNameFor(Context context, NavigationVisibility immersiveModeLocal) {
        // Looks up the label under "ImmersiveMode." plus the constant name, so UNSPECIFIED uses
        // the key "ImmersiveMode.UNSPECIFIED".
        return context.getResources().getString(R.string.action_set_immersive_mode_default_name, LocalizedLabels.getLabel("ImmersiveMode." + immersiveModeLocal.name()));
    }

    @Override
    public void execute(Flow flow, FlowContext currentFlowContext, FlowConnection currentFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        // The version gate finishes the flow item with an error instead of calling ImmersiveMode
        // on an unsupported release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 4.4 (KitKat, API 19)");
            }
            flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "4.4 (KitKat, API 19)")), executionContext);
        } else {
            executeAction(flow, currentFlowContext, currentFlowConnection, flowItem, executionContext);
        }
    }

    private void executeAction(Flow flow, FlowContext currentFlowContext, FlowConnection currentFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        // actionFinished gets null only after setImmersiveMode has returned normally. Any
        // Exception it throws is handed to the flow as the failure instead of propagating to the
        // caller.
        try {
            ImmersiveMode.setImmersiveMode(executionContext.getActionManager(), getName(), immersiveMode, showResetNotification);
            flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, null, executionContext);
        } catch (Exception e) {
            flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean ignoreDefaults) throws IOException {
        // Writes every setting regardless of ignoreDefaults. The tag names must match the strings
        // that readXml compares.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "immersiveMode").text(immersiveMode.name()).endTag("", "immersiveMode");
        serializer.startTag("", "showResetNotification").text(String.valueOf(showResetNotification)).endTag("", "showResetNotification");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the name of the most recent start tag and assigns the next text event to the
        // matching field. It stops at the closing "action" tag or at the end of the document, and
        // unknown tags are skipped.
        String name = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name keeps whitespace text that follows an end tag from being
                    // assigned to the element that just closed.
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name == null) {
                        break;
                    } else if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        this.name = text;
                    } else if ("immersiveMode".equals(name)) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant, and that exception leaves readXml. A missing element keeps the
                        // field's current value.
                        immersiveMode = NavigationVisibility.valueOf(text);
                    } else if ("showResetNotification".equals(name)) {
                        // parseBoolean yields true only for "true" in any letter case, so "yes" or
                        // an empty text gives false.
                        showResetNotification = Boolean.parseBoolean(text);
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup actionConfigLayout, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing actionConfigLayout as the root attaches the inflated views to it, which is why
        // the following findViewById calls search that layout.
        layoutInflater.inflate(R.layout.action_set_immersive_mode, actionConfigLayout);

        final Spinner immersiveModeSpinner = (Spinner) actionConfigLayout.findViewById(R.id.immersive_mode_spinner);
        final CheckBox showResetNotificationCheckBox = (CheckBox) actionConfigLayout.findViewById(R.id.show_reset_immersive_mode_check_box);

        // Labels are built in values() order, so position k shows the constant with ordinal k.
        // setSelection(ordinal()), the listener and readEditorView all depend on this.
        String[] items = new String[NavigationVisibility.values().length];
        for (int i = 0; i < items.length; i++) {
            items[i] = LocalizedLabels.getLabel("ImmersiveMode." + NavigationVisibility.values()[i].name());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        immersiveModeSpinner.setAdapter(arrayAdapter);

        // instanceof is false for null and for other action types, so both cases fall back to the
        // same defaults as the field initializers.
        if (actionConfig instanceof SetImmersiveModeAction) {
            SetImmersiveModeAction setImmersiveModeAction = (SetImmersiveModeAction) actionConfig;
            immersiveModeSpinner.setSelection(setImmersiveModeAction.immersiveMode.ordinal());
            showResetNotificationCheckBox.setChecked(setImmersiveModeAction.showResetNotification);
        } else {
            immersiveModeSpinner.setSelection(NavigationVisibility.UNSPECIFIED.ordinal());
            showResetNotificationCheckBox.setChecked(true);
        }

        // Each selection change recomputes the default name from the selected position, so the
        // name follows the spinner before readEditorView stores the mode.
        immersiveModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(defaultNameFor(actionActivity, NavigationVisibility.values()[immersiveModeSpinner.getSelectedItemPosition()]));
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // no implementation needed
            }
        });
        // Sets the default name once for the initial selection, without waiting for a listener
        // callback.
        actionActivity.setDefaultName(defaultNameFor(actionActivity, NavigationVisibility.values()[immersiveModeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup view) {
        final Spinner immersiveModeSpinner = (Spinner) view.findViewById(R.id.immersive_mode_spinner);
        // Converts the spinner position back to a constant by ordinal, the reverse of the
        // setSelection calls in createEditorView.
        immersiveMode = NavigationVisibility.values()[immersiveModeSpinner.getSelectedItemPosition()];
        CheckBox showResetNotificationCheckBox = (CheckBox) view.findViewById(R.id.show_reset_immersive_mode_check_box);
        showResetNotification = showResetNotificationCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class and equal base-class state before comparing the two
        // settings. The enum is compared by identity.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetImmersiveModeAction that = (SetImmersiveModeAction) o;

        if (showResetNotification != that.showResetNotification) return false;
        return immersiveMode == that.immersiveMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares. With base hash h, mode hash m and the flag set,
        // the result is 31*(31*h+m)+1.
        int result = super.hashCode();
        result = 31 * result + immersiveMode.hashCode();
        result = 31 * result + (showResetNotification ? 1 : 0);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup view) {
        // Ignores the view, so every configuration of this action returns the same requirements.
        return new RequiredPermissions(false, true, EMPTY_ITEMS);
    }
}
