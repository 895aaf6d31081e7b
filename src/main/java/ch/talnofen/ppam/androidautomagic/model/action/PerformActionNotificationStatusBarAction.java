/*
 * Clicks part of the status-bar notification that started the current flow. Depending on the
 * chosen target, it fires the notification's content intent, presses a visible action button found
 * by its label, or sends a wearable action that can carry text as its remote-input reply. execute
 * checks the API level, then executeNotification reads the notification from the execution context
 * and dispatches on clickTarget. Each path reports its outcome through flow.actionFinished,
 * passing null on success or an exception on failure. The four settings are written and read as
 * XML, and edited through an inflated layout whose listeners keep the suggested default name in
 * step with the form.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds both the saved settings of one action and the code that runs them. The editor methods copy
 * values between these fields and the form.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class PerformActionNotificationStatusBarAction extends Action {

    private static final Logger logger = Logger.getLogger(PerformActionNotificationStatusBarAction.class.getName());
    
    /**
     * The constant names are what writeXml stores under actionType and what readXml resolves with
     * valueOf, so renaming a constant makes saved flows fail to load.
     */
    private static enum ClickTarget {
        CONTENT_INTENT, BUTTON, WEARABLE_ACTION
    }
    
    /**
     * A new instance starts on BUTTON, while createEditorView preselects CONTENT_INTENT when it is
     * opened without a config of this type.
     */
    private ClickTarget clickTarget = ClickTarget.BUTTON;
    
    /**
     * These hold raw text that may contain variables; the variables are resolved against the flow
     * context only at execution time. equals and hashCode call methods on these three fields
     * directly, so they rely on them being non-null, which the empty-string defaults provide.
     */
    private String buttonLabel = "";
    private String wearableActionName = "";
    private String wearableActionInput = "";

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The action cannot run below API 16 (Jelly Bean), so a warning disclaimer is returned
        // there; on newer versions the method returns null.
        if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // Builds the name from the saved fields; the editor calls createDefaultName with live form
        // values instead.
        return createDefaultName(context, clickTarget, buttonLabel, wearableActionName, wearableActionInput);
    }

    /**
     * Takes its inputs as parameters rather than reading fields, so the editor can preview a name
     * for unsaved form state. For example, BUTTON with label "Reply" formats the button template
     * with "Reply". Any target that is neither CONTENT_INTENT nor BUTTON uses the wearable
     * template, which receives both the action name and the input text.
     */
    private String createDefaultName(Context context, ClickTarget clickTarget, String buttonLabel, String wearableActionName, String wearableActionInput) {
        if (clickTarget == ClickTarget.CONTENT_INTENT) {
            return context.getResources().getString(R.string.action_perform_action_notification_status_bar_content_default_name);
        } else if (clickTarget == ClickTarget.BUTTON) {
            return context.getResources().getString(R.string.action_perform_action_notification_status_bar_button_default_name, buttonLabel);
        } else {
            return context.getResources().getString(R.string.action_perform_action_notification_status_bar_wearable_action_default_name, wearableActionName, wearableActionInput);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem,
                        ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        // Below API 16 the action fails at once with an ActionException and never looks at the
        // notification.
        if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 4.1 (Jelly Bean, API 16)");
            }
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)")), executionContext);
        } else {
            executeNotification(flow, flowContext, flowConnection, flowItem, executionContext);
        }
    }

    private void executeNotification(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        // The execution context carries the triggering notification in three slots: the title
        // holds the key passed to getActionButtons, the output holds the Notification itself, and
        // the input holds the StatusBarNotification used for auto-cancelling.
        String notificationKey = executionContext.getTitle();
        Parcelable triggerData = executionContext.getInput();
        Parcelable actionData = executionContext.getOutput();

        // If the flow was not started by a notification, the output is not a Notification or the
        // key is absent, and the action fails with the no-notification message.
        if (!(actionData instanceof Notification) || notificationKey == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " No notification available. Ensure that the flow is executed by a " +
                        "trigger 'Notification on Statusbar Displayed'");
            }
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException(actionManagerService.getString(R.string.no_notification_available)), executionContext);
        } else {
            Notification notification = (Notification) actionData;

            if (clickTarget == ClickTarget.CONTENT_INTENT) {
                try {
                    // A missing content intent is thrown inside the try block, so it is reported
                    // through the same catch path as a failed send.
                    if (notification.contentIntent == null) {
                        throw new ActionException("Notification can not be pressed");
                    }
                    // The no-argument send fires the pending intent exactly as the notification
                    // would when its body is tapped.
                    notification.contentIntent.send();

                    // cancelAutoCancelNotification needs StatusBarNotification.isClearable, which
                    // requires API 18, hence this separate check.
                    if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2) {
                        cancelAutoCancelNotification(triggerData, notification);
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " Could not click notification.");
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, e, executionContext);
                }
            } else if (clickTarget == ClickTarget.BUTTON) {
                // The label is resolved again on every run, so a label that contains variables can
                // select a different button each time.
                final String buttonLabelToClick = VariableResolver.formatWithFlowContext(flowContext, buttonLabel);
                // The helper returns a map from button label to Button. An exact, case-sensitive
                // lookup is tried first.
                LinkedHashMap<String, Button> buttons = ch.talnofen.ppam.androidautomagic.util.NotificationHelper.getActionButtons(actionManagerService, notificationKey, notification);
                Button buttonToClick = buttons.get(buttonLabelToClick);
                // Fallback match ignoring case: a configured "reply" finds the key "Reply". The
                // loop does not break, so if several keys differ from the target only in case, the
                // last one in the map's insertion order is used.
                if (buttonToClick == null) {
                    for (Map.Entry<String, Button> entry : buttons.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(buttonLabelToClick)) {
                            buttonToClick = entry.getValue();
                        }
                    }
                }
                if (buttonToClick != null) {
                    // performClick on the Button found for that label.
                    buttonToClick.performClick();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
                } else {
                    // The log lists every label that was found, so a user can correct a mistyped
                    // setting.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " button with label " + buttonLabelToClick + " not found. Following buttons are " +
                                "available: " + buttons.keySet());
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this,
                            new ActionException(actionManagerService.getString(R.string.button_not_found, buttonLabelToClick)), executionContext);
                }
            } else if (clickTarget == ClickTarget.WEARABLE_ACTION) {
                // Wearable actions are read from notification extras, which this code only does on
                // API 19 (KitKat) and up.
                if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 4.4 (KitKat, API 19)");
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this,
                            new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "4.4 (KitKat, API 19)")), executionContext);
                } else {
                    executeWearableAction(flow, flowContext, flowConnection, (ActionElement) flowItem, executionContext, actionManagerService, notification);
                }
            }
        }
    }

    private void executeWearableAction(Flow flow, FlowContext flowContext, FlowConnection flowConnection, ActionElement flowItem,
                                       ExecutionContext executionContext, ActionManagerService actionManagerService, Notification notification) {
        try {
            // Matching is case-insensitive: both this resolved name and each action title are
            // lower-cased before comparison.
            final String wearableActionNameToClick = VariableResolver.formatWithFlowContext(flowContext, this.wearableActionName);

            boolean wearableActionFound = false;

            // The wearable extender's action list may hold real Notification.Action objects or
            // plain Bundles with the same fields. Each element is handled in its own branch, and
            // elements of any other type are skipped.
            Bundle wearableExtender = notification.extras.getBundle("android.wearable.EXTENSIONS");
            if (wearableExtender != null) {
                ArrayList<Parcelable> wearableActions = wearableExtender.getParcelableArrayList("actions");
                if (wearableActions != null) {
                    for (Parcelable actionToProcess : wearableActions) {
                        if (actionToProcess instanceof Notification.Action) {

                            Notification.Action wearableAction = (Notification.Action) actionToProcess;
                            // The loop never breaks, so every action whose title matches is sent,
                            // and the flag stays true after the first match.
                            if (String.valueOf(wearableAction.title).toLowerCase().equals(wearableActionNameToClick.toLowerCase())) {
                                wearableActionFound = true;

                                // This starts as an empty fill-in intent; remote-input results are
                                // added to it only when a reply text can be attached.
                                Intent intent = new Intent();
                                // getRemoteInputs and RemoteInput.addResultsToIntent need API 21
                                // (Lollipop). On older versions the action intent is sent without
                                // a reply.
                                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                                    String wearableActionInputToInsert = VariableResolver.formatWithFlowContext(flowContext, this.wearableActionInput);
                                    addWearableInput(flow, wearableActionInputToInsert, wearableAction, intent);
                                }

                                // A matched action without a PendingIntent is only logged.
                                // wearableActionFound is already true, so the action still reports
                                // success.
                                if (wearableAction.actionIntent != null) {
                                    PendingIntent pendingIntent = wearableAction.actionIntent;
                                    // The send with a context and a fill-in intent merges the
                                    // reply extras or clip data into the pending intent. The
                                    // request code 0 is passed through.
                                    pendingIntent.send(actionManagerService, 0, intent);
                                } else if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " wearable action " + wearableActionNameToClick + " found but is disabled.");
                                }
                            }

                        } else if (actionToProcess instanceof Bundle) {
                            // The Bundle form exposes the same data under the keys "title",
                            // "actionIntent" and "remoteInputs".
                            Bundle wearableAction = (Bundle) actionToProcess;
                            if (String.valueOf(wearableAction.getCharSequence("title")).toLowerCase().equals(wearableActionNameToClick.toLowerCase())) {
                                wearableActionFound = true;

                                Intent intent = new Intent();
                                if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                                    String wearableActionInputToInsert = VariableResolver.formatWithFlowContext(flowContext, this.wearableActionInput);
                                    addWearableInputFromBundle(flow, wearableActionInputToInsert, wearableAction, intent);
                                }

                                // Anything that is not a PendingIntent, including a missing entry,
                                // is treated as a disabled action and only logged.
                                Parcelable actionIntent = wearableAction.getParcelable("actionIntent");
                                if (actionIntent instanceof PendingIntent) {
                                    PendingIntent pendingIntent = (PendingIntent) actionIntent;
                                    pendingIntent.send(actionManagerService, 0, intent);
                                } else if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " wearable action " + wearableActionNameToClick + " found but is disabled.");
                                }
                            }
                        }
                    }
                }
            }
            
            // Success is reported here, while the failure branch below runs only when no title
            // matched.
            if (wearableActionFound) {
                flow.actionFinished(flowContext, flowConnection, flowItem, this, null, executionContext);
            }

            if (!wearableActionFound) {
                if (logger.isLoggable(Level.INFO)) {
                    // getWearableActions lists the titles that were available, so the log shows
                    // what could have matched.
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " wearable action " + wearableActionNameToClick + " not found. Following wearable actions are " +
                            "available: " + ch.talnofen.ppam.androidautomagic.util.NotificationHelper.getWearableActions(notification));
                }
                flow.actionFinished(flowContext, flowConnection, flowItem, this, new ActionException(actionManagerService.getString(R.string.wearable_action_not_found, wearableActionNameToClick)), executionContext);
            }

        } catch (PendingIntent.CanceledException e) {
            // send throws CanceledException when the pending intent can no longer be used. This
            // turns the error into an action failure with the original cause attached.
            flow.actionFinished(flowContext, flowConnection, flowItem, this, new ActionException("Could not click wearable action", e), executionContext);
        }
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void addWearableInput(Flow flow, String wearableActionInputToInsert, Notification.Action wearableAction, Intent intent) {
        // Only the first RemoteInput receives the text, stored under that input's result key.
        // Actions without remote inputs leave the intent untouched.
        if (wearableAction.getRemoteInputs() != null && wearableAction.getRemoteInputs().length > 0) {
            Bundle resultData = new Bundle();
            resultData.putCharSequence(wearableAction.getRemoteInputs()[0].getResultKey(), wearableActionInputToInsert);
            // When free-form input is not allowed, the allowed choices are only logged for
            // diagnosis. The configured text is still sent unchanged, whether or not it is one of
            // them.
            if (!wearableAction.getRemoteInputs()[0].getAllowFreeFormInput()) {
                CharSequence[] choices = wearableAction.getRemoteInputs()[0].getChoices();
                if (choices != null && logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " allowed input values: " + Arrays.asList(choices));
                }
            }
            // addResultsToIntent packs the result bundle into the intent's clip data, where the
            // receiving app reads its remote-input results.
            RemoteInput.addResultsToIntent(wearableAction.getRemoteInputs(), intent, resultData);
        }
    }

    @TargetApi(VERSION_CODES.KITKAT)
    private void addWearableInputFromBundle(Flow flow, String wearableActionInputToInsert, Bundle wearableAction, Intent intent) {
        // With no RemoteInput objects on this path, the result is packed by hand: a clip data
        // entry labelled "android.remoteinput.results" holds an intent whose
        // "android.remoteinput.resultsData" extra is the result bundle, the same layout the
        // platform uses for remote-input results.
        Parcelable[] array = wearableAction.getParcelableArray("remoteInputs");
        if (array != null && array.length > 0) {
            Bundle resultData = new Bundle();
            // Only element 0 is used, and it is expected to be a Bundle carrying "resultKey",
            // "allowFreeFormInput" and "choices".
            Bundle remoteInput = (Bundle) array[0];
            resultData.putCharSequence(remoteInput.getString("resultKey"), wearableActionInputToInsert);
            if (!remoteInput.getBoolean("allowFreeFormInput")) {
                CharSequence[] choices = remoteInput.getCharSequenceArray("choices");
                if (choices != null && logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " allowed input values: " + Arrays.asList(choices));
                }
            }
            Intent intentData = new Intent();
            intentData.putExtra("android.remoteinput.resultsData", resultData);
            ClipData clipData = ClipData.newIntent("android.remoteinput.results", intentData);
            intent.setClipData(clipData);
        }
    }

    // Sending the content intent does not remove the notification, so cancel it when it is marked as auto cancel
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    private void cancelAutoCancelNotification(Parcelable triggerData, Notification notification) {
        // Cancelling needs the StatusBarNotification from the trigger, a clearable notification
        // with FLAG_AUTO_CANCEL set, and a running NotificationDetectorService. If any of these is
        // missing, nothing is cancelled and the click still counts as a success.
        if (triggerData instanceof StatusBarNotification) {
            StatusBarNotification sbn = (StatusBarNotification) triggerData;
            if (sbn.isClearable() && BitFlags.containsFlags(notification.flags, Notification.FLAG_AUTO_CANCEL)) {
                NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
                if (notificationDetectorService != null) {
                    ch.talnofen.ppam.androidautomagic.util.NotificationHelper.cancelNotification(notificationDetectorService, sbn);
                }
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean securityRestricted) throws IOException {
        // The element names written here must match the tags that readXml checks. actionType
        // stores the enum constant name, and the three texts are stored unresolved.
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");
        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");
        serializer.startTag("", "actionType");
        serializer.text(String.valueOf(clickTarget.name()));
        serializer.endTag("", "actionType");
        serializer.startTag("", "button");
        serializer.text(String.valueOf(buttonLabel));
        serializer.endTag("", "button");
        serializer.startTag("", "wearableAction");
        serializer.text(String.valueOf(wearableActionName));
        serializer.endTag("", "wearableAction");
        serializer.startTag("", "wearableActionInput");
        serializer.text(String.valueOf(wearableActionInput));
        serializer.endTag("", "wearableActionInput");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException,
            XmlPullParserException {
        int eventType;
        String tag = null;

        // Works as a small state machine: it remembers the last start tag and assigns the next
        // text event to the matching field. Unknown tags are ignored, and an empty element
        // produces no text event, so that field keeps its current value.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tag)) {
                            name = value;
                        } else if ("actionType".equals(tag)) {
                            // valueOf throws IllegalArgumentException for a name that is not one
                            // of the three constants, which aborts the import.
                            clickTarget = ClickTarget.valueOf(value);
                        } else if ("button".equals(tag)) {
                            buttonLabel = value;
                        } else if ("wearableAction".equals(tag)) {
                            wearableActionName = value;
                        } else if ("wearableActionInput".equals(tag)) {
                            wearableActionInput = value;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Parsing stops at the closing action element, so the caller's parser is
                    // positioned just after this action's data.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between tags belongs to no setting
                    tag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into parent, so every view below is looked up through
        // parent.
        inflater.inflate(R.layout.action_perform_action_notification_status_bar, parent);

        final RadioButton contentIntentRadioButton = (RadioButton) parent.findViewById(R.id.click_notification_radio_button);
        final RadioButton buttonRadioButton = (RadioButton) parent.findViewById(R.id.click_notification_button_radio_button);
        final RadioButton wearableActionRadioButton = (RadioButton) parent.findViewById(R.id.click_notification_wearable_action_radio_button);
        
        final LinearLayout buttonLinearLayout = (LinearLayout) parent.findViewById(R.id.click_notification_button_linear_layout);
        final EditText buttonEditText = (EditText) parent.findViewById(R.id.button_edit_text);

        final LinearLayout wearableActionLinearLayout = (LinearLayout) parent.findViewById(R.id.click_notification_wearable_action_linear_layout);
        final EditText wearableActionEditText = (EditText) parent.findViewById(R.id.wearable_action_edit_text);
        final EditText wearableActionInputEditText = (EditText) parent.findViewById(R.id.wearable_action_input_edit_text);
        
        // An existing config of this type fills the form. Otherwise it starts on the
        // content-intent target, with "Reply" in both name fields and "Hi!" as the reply text.
        if (actionConfig instanceof PerformActionNotificationStatusBarAction) {
            PerformActionNotificationStatusBarAction performNotificationStatusBarAction = (PerformActionNotificationStatusBarAction) actionConfig;

            switch (performNotificationStatusBarAction.clickTarget) {
                case CONTENT_INTENT:
                    contentIntentRadioButton.setChecked(true);
                    break;
                case BUTTON:
                    buttonRadioButton.setChecked(true);
                    break;
                case WEARABLE_ACTION:
                    wearableActionRadioButton.setChecked(true);
                    break;
            }
            
            buttonEditText.setText(String.valueOf(performNotificationStatusBarAction.buttonLabel));
            wearableActionEditText.setText(String.valueOf(performNotificationStatusBarAction.wearableActionName));
            wearableActionInputEditText.setText(String.valueOf(performNotificationStatusBarAction.wearableActionInput));
        } else {
            contentIntentRadioButton.setChecked(true);
            
            buttonEditText.setText(actionActivity.getString(R.string.reply));
            wearableActionEditText.setText(actionActivity.getString(R.string.reply));
            wearableActionInputEditText.setText("Hi!");
        }

        // The visibility is set once here, because the listeners that keep it updated are attached
        // only afterwards.
        updateVisibility(buttonRadioButton, wearableActionRadioButton, buttonLinearLayout, wearableActionLinearLayout);
        
        ScriptHelper.attach(actionActivity.getApplicationContext(), buttonEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), wearableActionEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), wearableActionInputEditText);

        // A single watcher is shared by all three text fields and rebuilds the suggested name from
        // the whole form on each edit. The targets are checked in a fixed order: content intent,
        // then button, otherwise wearable action.
        SimpleTextWatcher textwatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(createDefaultName(actionActivity, contentIntentRadioButton.isChecked() ?
                        ClickTarget.CONTENT_INTENT : buttonRadioButton.isChecked() ? ClickTarget.BUTTON : ClickTarget.WEARABLE_ACTION,
                        buttonEditText.getText().toString(), wearableActionEditText.getText().toString(), wearableActionInputEditText.getText().toString()));
            }
        };
        buttonEditText.addTextChangedListener(textwatcher);
        wearableActionEditText.addTextChangedListener(textwatcher);
        wearableActionInputEditText.addTextChangedListener(textwatcher);

        // Changing the target both shows or hides the matching input panel and refreshes the
        // suggested name, since the name template depends on the target.
        final CompoundButton.OnCheckedChangeListener radioButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(buttonRadioButton, wearableActionRadioButton, buttonLinearLayout, wearableActionLinearLayout);
                actionActivity.setDefaultName(createDefaultName(actionActivity, contentIntentRadioButton.isChecked() ? ClickTarget.CONTENT_INTENT : buttonRadioButton.isChecked() ?
                        ClickTarget.BUTTON : ClickTarget.WEARABLE_ACTION, buttonEditText.getText().toString(), wearableActionEditText.getText().toString(), wearableActionInputEditText.getText().toString()));
            }
        };
        
        contentIntentRadioButton.setOnCheckedChangeListener(radioButtonCheckedChangeListener);
        buttonRadioButton.setOnCheckedChangeListener(radioButtonCheckedChangeListener);
        wearableActionRadioButton.setOnCheckedChangeListener(radioButtonCheckedChangeListener);
        
        // The name is set once after setup, because filling the fields above happened before the
        // watchers existed and did not trigger them.
        actionActivity.setDefaultName(createDefaultName(actionActivity, contentIntentRadioButton.isChecked() ? ClickTarget.CONTENT_INTENT : buttonRadioButton.isChecked() ?
                ClickTarget.BUTTON : ClickTarget.WEARABLE_ACTION,
                buttonEditText.getText().toString(), wearableActionEditText.getText().toString(),
                wearableActionInputEditText.getText().toString()));
    }

    /**
     * The content-intent target needs no extra input, so choosing it hides both panels.
     */
    private void updateVisibility(RadioButton buttonRadioButton, RadioButton wearableActionRadioButton, LinearLayout buttonLinearLayout, LinearLayout wearableActionLinearLayout) {
        buttonLinearLayout.setVisibility(buttonRadioButton.isChecked() ? View.VISIBLE : View.GONE);
        wearableActionLinearLayout.setVisibility(wearableActionRadioButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        RadioButton contentIntentRadioButton = (RadioButton) parent.findViewById(R.id.click_notification_radio_button);
        RadioButton buttonRadioButton = (RadioButton) parent.findViewById(R.id.click_notification_button_radio_button);
        
        // Falls back to WEARABLE_ACTION when neither of the other two buttons is checked, matching
        // the order used by the editor's listeners.
        this.clickTarget = contentIntentRadioButton.isChecked() ? ClickTarget.CONTENT_INTENT : 
                buttonRadioButton.isChecked() ? ClickTarget.BUTTON : ClickTarget.WEARABLE_ACTION;
        
        EditText buttonEditText = (EditText) parent.findViewById(R.id.button_edit_text);
        // All three texts are saved even when their panel is hidden, so switching the target back
        // later restores the earlier values.
        this.buttonLabel = buttonEditText.getText().toString();

        EditText wearableActionEditText = (EditText) parent.findViewById(R.id.wearable_action_edit_text);
        this.wearableActionName = wearableActionEditText.getText().toString();

        EditText wearableActionInputEditText = (EditText) parent.findViewById(R.id.wearable_action_input_edit_text);
        this.wearableActionInput = wearableActionInputEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the inherited fields first, then the target and the three raw setting texts.
        if (!super.equals(o)) return false;

        PerformActionNotificationStatusBarAction that = (PerformActionNotificationStatusBarAction) o;

        if (clickTarget != that.clickTarget) return false;
        if (!buttonLabel.equals(that.buttonLabel)) return false;
        if (!wearableActionName.equals(that.wearableActionName)) return false;
        return wearableActionInput.equals(that.wearableActionInput);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same four fields used by equals, each step multiplying by 31, so equal
        // objects get equal hash codes.
        result = 31 * result + clickTarget.hashCode();
        result = 31 * result + buttonLabel.hashCode();
        result = 31 * result + wearableActionName.hashCode();
        result = 31 * result + wearableActionInput.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The filter searches the action name and the three setting texts, but not the click
        // target.
        return stringMatcher.matches(getName(), buttonLabel, wearableActionName, wearableActionInput);
    }
}
