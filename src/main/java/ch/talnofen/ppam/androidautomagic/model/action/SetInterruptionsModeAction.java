/*
 * Sets the interruptions (Do Not Disturb) mode on Lollipop (API 21) and newer using one of two
 * methods. The SYSTEM_SETTING method checks that root is enabled and writes the global "zen_mode"
 * setting in a BackgroundTask2. The NOTIFICATION_LISTENER method asks the static
 * NotificationDetectorService instance to request an interruption filter. Mode and method are
 * stored as enums, edited through two spinners whose positions are used as ordinals, saved to XML
 * as constant names, and compared in equals and hashCode. For the listener method, the editor also
 * shows a link to the notification listener settings while the detector is not running.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.DoNotDisturbMode;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetInterruptionsModeAction extends Action {

    private static final Logger logger = Logger.getLogger(SetInterruptionsModeAction.class.getName());

    /**
     * Must stay non-null, because hashCode, writeXml and execution call methods on it. getValue
     * feeds the system setting and getInterruptionFilter feeds the listener path.
     */
    private DoNotDisturbMode interruptionsMode = DoNotDisturbMode.NO_INTERRUPTIONS;
    /**
     * The field default is SYSTEM_SETTING, but the editor preselects NOTIFICATION_LISTENER for a
     * new action. An action read from XML with no method element therefore keeps SYSTEM_SETTING.
     */
    private Method method = Method.SYSTEM_SETTING;

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Warns below API 21 and returns null on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return defaultNameFor(context, interruptionsMode);
    }

    private String defaultNameFor(Context context, DoNotDisturbMode interruptionsModeLocal) {
        // The label key is "InterruptionsMode." plus the constant name, the same prefix the mode
        // spinner is populated with.
        return context.getResources().getString(R.string.action_set_interruptions_mode_default_name, LocalizedLabels.getLabel("InterruptionsMode." + interruptionsModeLocal.name()));
    }

    @Override
    public void execute(Flow flow, FlowContext currentFlowContext, FlowConnection currentFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The version gate reports an ActionException instead of touching either mechanism on
        // releases older than Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 5.0 (Lollipop, API 21)");
            }
            flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
        } else {
            executeMode(flow, currentFlowContext, currentFlowConnection, flowItem, executionContext);
        }
    }

    private void executeMode(final Flow flow, final FlowContext currentFlowContext, final FlowConnection currentFlowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The root check runs first, and the return after reporting the error means no background
        // write is started without root.
        if (method == Method.SYSTEM_SETTING) {
            if (!RootUtils.isRootEnabled(actionManagerService)) {
                flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, new ActionException(actionManagerService.getString(R.string.root_must_be_enabled)), executionContext);
                return;
            }

            new BackgroundTask2<Void>() {

                @Override
                public Void doInBackground() {
                    // Writes the mode's numeric value to the global "zen_mode" setting.
                    // doInBackground returns nothing, so success and failure are handled in
                    // onFinished.
                    SettingsWriter.GlobalSettingsWriter.setGlobalSetting(executionContext.getActionManager(),
                            "zen_mode",
                            interruptionsMode.getValue());
                    return null;
                }

                @Override
                protected void onFinished() {
                    // The value of getResult is discarded. Any Throwable it raises is logged at
                    // SEVERE and passed to actionFinished as the error instead of null. For this
                    // method, the flow item finishes only from here, after the task has run.
                    try {
                        getResult();
                        flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, SetInterruptionsModeAction.this, null, executionContext);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetInterruptionsModeAction.this) + " failed", t);
                        }
                        flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, SetInterruptionsModeAction.this, t, executionContext);
                    }
                }
            }.start();
        } else {
            // The listener path reads the static instance, which is null when the detector service
            // is not running. The error message in that case is a fixed English string, not a
            // string resource.
            NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
            if (notificationDetectorService == null) {
                flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, new ActionException(new ActionException("Notification detector service is not running, please activate")), executionContext);
            } else {
                // Success is reported right after the request is made. Nothing here waits to
                // confirm that the filter changed.
                notificationDetectorService.requestInterruptionFilter(interruptionsMode.getInterruptionFilter());
                flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, null, executionContext);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean ignoreDefaults) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Saves the method as its constant name. readXml parses it back with Method.valueOf, so
        // renaming a constant breaks loading of saved actions.
        serializer.startTag("", "method").text(String.valueOf(method.name())).endTag("", "method");
        serializer.startTag("", "interruptionsMode").text(interruptionsMode.name()).endTag("", "interruptionsMode");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Uses the same tag-tracking loop as the other actions: text is assigned to the field
        // named by the last start tag, an end tag clears it, and parsing ends at the closing
        // "action" tag or the end of the document.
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
                    } else if ("method".equals(name)) {
                        // valueOf throws IllegalArgumentException for an unknown name. A missing
                        // element leaves the field default in place.
                        method = Method.valueOf(text);
                    } else if ("interruptionsMode".equals(name)) {
                        interruptionsMode = DoNotDisturbMode.valueOf(text);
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
        // Inflating into actionConfigLayout attaches the views, so the lookups below find them in
        // that layout.
        layoutInflater.inflate(R.layout.action_set_interruptions_mode, actionConfigLayout);

        final TextView enableDetectorTextView = (TextView) actionConfigLayout.findViewById(R.id.enable_notification_detector_text_view);

        final Spinner methodSpinner = (Spinner) actionConfigLayout.findViewById(R.id.method_spinner);
        // The code here assumes populateEnumSpinner lists constants in values() order. Selection
        // uses ordinal(), and reading back uses values()[position].
        SpinnerUtils.populateEnumSpinner(actionActivity, methodSpinner, "SetInterruptionsModeMethod.", Method.class);

        final Spinner interruptionsModeSpinner = (Spinner) actionConfigLayout.findViewById(R.id.interruptions_mode_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, interruptionsModeSpinner, "InterruptionsMode.", DoNotDisturbMode.class);

        // Restores an existing action's settings. Otherwise, for null or another action type, it
        // preselects the listener method with NO_INTERRUPTIONS.
        if (actionConfig instanceof SetInterruptionsModeAction) {
            SetInterruptionsModeAction setInterruptionsModeAction = (SetInterruptionsModeAction) actionConfig;
            methodSpinner.setSelection(setInterruptionsModeAction.method.ordinal());
            interruptionsModeSpinner.setSelection(setInterruptionsModeAction.interruptionsMode.ordinal());
        } else {
            methodSpinner.setSelection(Method.NOTIFICATION_LISTENER.ordinal());
            interruptionsModeSpinner.setSelection(DoNotDisturbMode.NO_INTERRUPTIONS.ordinal());
        }

        enableDetectorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens the system screen where the notification listener can be enabled.
                ActivityLauncher.openNotificationListenerSettings(actionActivity);
            }
        });

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the method only updates the link's visibility. The default name depends
                // on the mode alone.
                updateDetectorVisibility(methodSpinner, enableDetectorTextView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no implementation needed
            }
        });

        interruptionsModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the default name in step with the selected mode before readEditorView
                // stores it.
                actionActivity.setDefaultName(defaultNameFor(actionActivity, DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no implementation needed
            }
        });

        // Sets the default name once for the initial selection.
        actionActivity.setDefaultName(defaultNameFor(actionActivity, DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()]));
    }

    private void updateDetectorVisibility(Spinner methodSpinner, TextView enableDetectorTextView) {
        // The link is shown only on API 18 (JELLY_BEAN_MR2) or newer, with the listener method
        // selected and the detector not running. For example, the listener method with the service
        // stopped gives VISIBLE, while SYSTEM_SETTING always gives GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && methodSpinner.getSelectedItemPosition() == Method.NOTIFICATION_LISTENER.ordinal()) {
            enableDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        } else {
            enableDetectorTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateEditorWithSettings(ActionActivity actionActivity, LinearLayout actionConfigLayout, ActionConfig actionConfig) {
        // After the base update, the link visibility is recomputed from the current method
        // selection and from whether the detector is running now.
        super.updateEditorWithSettings(actionActivity, actionConfigLayout, actionConfig);

        Spinner methodSpinner = (Spinner) actionConfigLayout.findViewById(R.id.method_spinner);
        TextView enableDetectorTextView = (TextView) actionConfigLayout.findViewById(R.id.enable_notification_detector_text_view);
        updateDetectorVisibility(methodSpinner, enableDetectorTextView);
    }

    @Override
    public void readEditorView(ViewGroup view) {
        final Spinner methodSpinner = (Spinner) view.findViewById(R.id.method_spinner);
        // Converts both spinner positions back to constants by ordinal, the reverse of the
        // setSelection calls in createEditorView.
        method = Method.values()[methodSpinner.getSelectedItemPosition()];

        final Spinner interruptionsModeSpinner = (Spinner) view.findViewById(R.id.interruptions_mode_spinner);
        interruptionsMode = DoNotDisturbMode.values()[interruptionsModeSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class and equal base-class state, then compares both enums by
        // identity.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetInterruptionsModeAction that = (SetInterruptionsModeAction) o;

        if (interruptionsMode != that.interruptionsMode) return false;
        return method == that.method;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares with the base hash, using the
        // multiplier 31.
        int result = super.hashCode();
        result = 31 * result + interruptionsMode.hashCode();
        result = 31 * result + method.hashCode();
        return result;
    }

    /**
     * The declaration order sets the spinner positions, and the constant names are the values
     * stored in XML. Reordering changes which position maps to which method, and renaming breaks
     * loading of saved actions.
     */
    private enum Method {
        NOTIFICATION_LISTENER,
        SYSTEM_SETTING
    }
}
