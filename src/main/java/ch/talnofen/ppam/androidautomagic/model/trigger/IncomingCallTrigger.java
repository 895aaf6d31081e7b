/*
 * Fires automation flows when the phone's call state changes during an incoming call, and holds
 * this trigger's settings editor, XML persistence and equality. Once register has added the object
 * as a listener, PHONE_STATE broadcasts reach handleIntent. handleIntent follows one call at a
 * time through ringing, off-hook and idle events, keeping that state in instance fields. It drops
 * a repeat of the same state within three seconds and passes the rest to handleCallState.
 * handleCallState fills the call variables, checks the caller against the configured number list,
 * adds contact details and runs the flows. The editor, saveSettingsView, writeXml and readXml move
 * the same seven settings, and buildDescription turns them into the default name.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactNumberPicker;
import ch.talnofen.ppam.androidautomagic.util.ContactsHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger that is also a TriggerListener, so the service can call handleIntent directly; the
 * user settings and the per-call runtime state live side by side in this one object.
 */
public class IncomingCallTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(IncomingCallTrigger.class.getName());

    /**
     * The only broadcast action handled; getActions returns this shared array itself, not a copy.
     */
    private static final String[] actions = new String[]{
            "android.intent.action.PHONE_STATE"
    };

    /**
     * When true, every caller is accepted and incomingNumbers is never consulted in
     * handleCallState.
     */
    private boolean allNumbers;
    /**
     * Comma-separated list of number patterns, which may contain variable templates; it is
     * resolved and split again on every accepted call state, never once at save time.
     */
    private String incomingNumbers = "";

    /**
     * Decides whether a call without a caller number (null extra) is accepted when allNumbers is
     * false; defaults to true for a new trigger.
     */
    private boolean suppressedCallnumber = true;

    /**
     * Which call states start flows; the missed/rejected flag only has an effect together with
     * idleEnabled, both here and in buildDescription.
     */
    private boolean ringingEnabled;
    private boolean offhookEnabled;
    private boolean idleEnabled;
    private boolean missedRejectedEnabled;

    /**
     * Per-state timestamps of the last run, used to drop a repeated broadcast of the same state
     * within 3000 ms; they start at 0 and are never written back from XML.
     */
    private long lastRingingTrigger;
    private long lastOffhookTrigger;
    private long lastIdleTrigger;

    /**
     * Set on ringing and cleared on off-hook, so at idle it tells whether the call was never
     * answered, that is, missed or rejected.
     */
    private boolean unansweredRinging;

    /**
     * Caller number captured at ringing and reused for the later off-hook and idle events, which
     * are evaluated with this stored value rather than the one in their own broadcast.
     */
    private String incomingNumber;
    /**
     * True from an accepted ringing event until the next idle; off-hook and idle events are
     * ignored while it is false, so a call that never rang here starts no flows.
     */
    private boolean callActive;

    // on API 28+ the first ringing event without a number is ignored, a repeated one within a second is processed
    private long ringStartTime;

    @Override
    public String getDefaultName(Context context) {
        // Builds the name from the saved fields, whereas the editor listeners pass the live
        // checkbox values into the same builder.
        return buildDescription(context, allNumbers, incomingNumbers, suppressedCallnumber, ringingEnabled, offhookEnabled, idleEnabled, missedRejectedEnabled);
    }

    /**
     * Joins the enabled state labels with ", " and inserts them, plus either the "all" label or
     * the raw number list, into one of two templates. The idle label switches to the
     * missed/rejected label only when both idle and missed/rejected are on. missedRejectedEnabled
     * on its own adds nothing. For example, ringing, idle and missed/rejected give the ringing
     * label, a comma and the missed/rejected label.
     */
    private String buildDescription(Context context, boolean allNumbers, String incomingNumbers, boolean suppressedCallnumber, boolean ringingEnabled,
                                    boolean offhookEnabled, boolean idleEnabled, boolean missedRejectedEnabled) {
        StringBuilder stateStringBuilder = new StringBuilder(50);
        if (ringingEnabled) {
            stateStringBuilder.append(context.getResources().getString(R.string.call_state_ringing));
        }
        if (offhookEnabled) {
            if (stateStringBuilder.length() > 0) {
                stateStringBuilder.append(", ");
            }
            stateStringBuilder.append(context.getResources().getString(R.string.call_state_offhook));
        }
        // Checked before the plain idle case, so the combined flag wins over the plain "ended"
        // label.
        if (idleEnabled && missedRejectedEnabled) {
            if (stateStringBuilder.length() > 0) {
                stateStringBuilder.append(", ");
            }
            stateStringBuilder.append(context.getResources().getString(R.string.call_state_missed_rejected));
        } else if (idleEnabled) {
            if (stateStringBuilder.length() > 0) {
                stateStringBuilder.append(", ");
            }
            stateStringBuilder.append(context.getResources().getString(R.string.call_state_ended));
        }

        String actualDescription;

        if (allNumbers) {
            actualDescription = context.getResources().getString(R.string.trigger_incoming_call_default_name, stateStringBuilder.toString(),
                    context.getResources().getString(R.string.trigger_incoming_call_all));
        } else {
            // The "with suppress numbers" template is used only when specific numbers are listed;
            // with allNumbers the suppressed flag does not show in the name.
            if (suppressedCallnumber) {
                actualDescription = context.getResources().getString(R.string.trigger_incoming_call_with_suppress_numbers_default_name, stateStringBuilder.toString(), incomingNumbers);
            } else {
                actualDescription = context.getResources().getString(R.string.trigger_incoming_call_default_name, stateStringBuilder.toString(), incomingNumbers);
            }
        }
        return actualDescription;
    }

    @Override
    public boolean register(ActionManagerService actionService) {
        // The service must have this listener added before handleIntent receives broadcasts;
        // unregister reverses it.
        actionService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionService) {
        actionService.removeTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(final ActionManagerService actionService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // A disabled trigger returns false, so the broadcast is reported as not handled by this
        // trigger.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        if ("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Read once per broadcast; only the ringing branch stores it, while later states
                // use the number kept in the incomingNumber field.
                String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                if (TelephonyManager.EXTRA_STATE_RINGING.equals(bundle.getString(TelephonyManager.EXTRA_STATE))) {

                    // Covers API 28+. A null-number ringing event outside the one-second window
                    // after ringStartTime is consumed here without setting callActive, and only
                    // its time is recorded. A second null event inside the window, or any event
                    // carrying a number, falls through and starts the call.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && phoneNumber == null && !DateFormatUtil.isWithinInterval(ringStartTime, 1000)) {
                        ringStartTime = System.currentTimeMillis();
                        return true;
                    }

                    // Ringing both starts the call tracking and replaces the stored number, so a
                    // second ringing event before idle overwrites the number from the first.
                    callActive = true;
                    incomingNumber = phoneNumber;

                    // Set even when ringing flows are off, because missed/rejected detection at
                    // idle depends on it.
                    unansweredRinging = true;

                    if (ringingEnabled) {
                        // The same 3000 ms duplicate guard is repeated for each state with its own
                        // timestamp, so, say, ringing and off-hook one second apart both still
                        // fire.
                        if (DateFormatUtil.isWithinInterval(lastRingingTrigger, 3000)) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(this) + " action ringing matches, skipping duplicate event");
                            }
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(this) + " action ringing matches, executing flows");
                            }
                            lastRingingTrigger = System.currentTimeMillis();
                            handleCallState(actionService, incomingNumber, TelephonyManager.EXTRA_STATE_RINGING, false);
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(bundle.getString(TelephonyManager.EXTRA_STATE))) {
                    // Off-hook without a prior ringing event, such as an outgoing call, leaves
                    // unansweredRinging untouched and runs nothing.
                    if (callActive) {
                        unansweredRinging = false;

                        if (offhookEnabled) {
                            if (DateFormatUtil.isWithinInterval(lastOffhookTrigger, 3000)) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(this) + " action offhook matches, skipping duplicate event");
                                }
                            } else {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(this) + " action offhook matches, executing flows");
                                }
                                lastOffhookTrigger = System.currentTimeMillis();
                                handleCallState(actionService, incomingNumber, TelephonyManager.EXTRA_STATE_OFFHOOK, false);
                            }
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(bundle.getString(TelephonyManager.EXTRA_STATE))) {
                    if (callActive) {
                        // Missed/rejected mode runs flows only for unanswered calls. For example,
                        // ringing then idle fires with missedOrRejected true, while ringing,
                        // off-hook, idle fires nothing in this mode.
                        if (idleEnabled && missedRejectedEnabled) {
                            if (unansweredRinging) {
                                if (DateFormatUtil.isWithinInterval(lastIdleTrigger, 3000)) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(this) + " action missed or rejected matches, skipping duplicate event");
                                    }
                                } else {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(this) + " action missed or rejected matches, executing flows");
                                    }
                                    lastIdleTrigger = System.currentTimeMillis();
                                    handleCallState(actionService, incomingNumber, TelephonyManager.EXTRA_STATE_IDLE, true);
                                }
                            }
                        } else if (idleEnabled) {
                            if (DateFormatUtil.isWithinInterval(lastIdleTrigger, 3000)) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(this) + " action idle matches, skipping duplicate event");
                                }
                            } else {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(this) + " action idle matches, executing flows");
                                }
                                lastIdleTrigger = System.currentTimeMillis();
                                handleCallState(actionService, incomingNumber, TelephonyManager.EXTRA_STATE_IDLE, unansweredRinging);
                            }
                        }
                        // The call is closed at idle whether or not any flows ran, so the next
                        // off-hook or idle needs a new ringing event first.
                        incomingNumber = null;
                        callActive = false;
                    }
                }
            }
            // Any PHONE_STATE intent counts as handled, including ones with no extras or that ran
            // no flows; other actions return false.
            return true;
        }

        return false;
    }

    /**
     * Sets the call variables first, then decides acceptance, so the number list template below
     * can already refer to the incoming number, state and missed flag. Rejected calls only log and
     * start no flows.
     */
    private void handleCallState(ActionManagerService actionService, String incomingNumber, String state, boolean missedOrRejected) {
        ExecutionContext executionContext = new ExecutionContext(actionService);

        Variables variables = new Variables(actionService.getGlobalVariables(), this);
        variables.set(Variables.INCOMING_NUMBER, incomingNumber);
        variables.set(Variables.CALL_STATE, state);
        variables.set(Variables.CALL_MISSED_REJECTED, missedOrRejected);

        // Acceptance order: "all numbers" accepts at once; otherwise a null number is judged by
        // suppressedCallnumber; otherwise the first list entry that matches accepts.
        boolean isAccepted = allNumbers;
        if (!isAccepted) {
            if (incomingNumber == null) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " suppressed callnumber detected");
                }
                isAccepted = suppressedCallnumber;
            } else {
                // Both the caller number and each list entry go through the same stripping helper,
                // so the same formatting on both sides does not block a match.
                String normalizedIncomingNumber = SmsReceiveTrigger.stripSpecialCharacters(incomingNumber);
                if (!normalizedIncomingNumber.equals(incomingNumber)) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(this) + " special characters of incoming number '" + incomingNumber
                                + "' have been removed, using incoming number '" + normalizedIncomingNumber + "' to match");
                    }
                }

                // The list is resolved against this call's variables on each event, so a list
                // built from variables can differ from one call to the next.
                String resolvedNumbersList = VariableResolver.formatTemplate(executionContext, variables, this.incomingNumbers);
                // Splits the resolved text as one CSV line; an empty list matches nothing and
                // rejects the call.
                List<String> numbersList = ListParser.parseLine(resolvedNumbersList);
                for (String number : numbersList) {
                    String normalizedNumber = SmsReceiveTrigger.stripSpecialCharacters(number);
                    if (!normalizedNumber.equals(number)) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(this) + " special characters of number '" + number
                                    + "' have been removed, using number '" + normalizedNumber + "' to compare");
                        }
                    }

                    // Each entry is treated as a glob pattern turned into a regular expression,
                    // and String.matches needs the whole caller number to match it, not just a
                    // part.
                    if (normalizedIncomingNumber.matches(GlobUtils.globToRegex(normalizedNumber))) {
                        isAccepted = true;
                        break;
                    }
                }
            }
        }


        if (isAccepted) {
            // Contact lookup runs only for accepted calls with a known number; when the lookup
            // returns null, the contact variables stay unset.
            if (incomingNumber != null) {
                HashMap<String, Object> contactDetails = ContactsHelper.getContactVariablesForNumber(actionService, incomingNumber);
                if (contactDetails != null) {
                    // Added as local variables to this run, alongside the call variables set
                    // above.
                    variables.putAllLocal(contactDetails);
                }
            }

            // Every flow attached to this trigger runs with the same execution context and
            // variables built here.
            executeFlows(executionContext, this, variables);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " Incoming number does not match");
            }
        }
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer serializer, boolean exportForPublication) throws IOException {
        // Writes each setting as one text element; readXml relies on "all" coming before
        // "handleSuppressedCallnumber" so that the explicit value wins.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "all").text(String.valueOf(allNumbers)).endTag("", "all");
        serializer.startTag("", "incomingNumbersList").text(incomingNumbers).endTag("", "incomingNumbersList");
        serializer.startTag("", "handleSuppressedCallnumber").text(String.valueOf(this.suppressedCallnumber)).endTag("", "handleSuppressedCallnumber");
        serializer.startTag("", "ringing").text(String.valueOf(ringingEnabled)).endTag("", "ringing");
        serializer.startTag("", "offhook").text(String.valueOf(offhookEnabled)).endTag("", "offhook");
        serializer.startTag("", "idle").text(String.valueOf(idleEnabled)).endTag("", "idle");
        serializer.startTag("", "missedRejected").text(String.valueOf(missedRejectedEnabled)).endTag("", "missedRejected");
    }

    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads flat child elements until the closing "trigger" tag or the end of the document,
        // keeping the current tag name so each text event can be assigned to its setting.
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                // Clearing the name at each end tag makes whitespace text between elements get
                // ignored; an empty element sends no text event, so its field keeps its previous
                // value.
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String content = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(content);
                        } else if ("name".equals(tagName)) {
                            name = content;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(content);
                        } else if ("all".equals(tagName)) {
                            allNumbers = Boolean.parseBoolean(content);
                            // When a stored trigger has no "handleSuppressedCallnumber" element,
                            // the suppressed-number setting follows "all"; a later explicit
                            // element overrides this.
                            suppressedCallnumber = allNumbers;
                        } else if ("incomingNumbersList".equals(tagName)) {
                            incomingNumbers = content;
                        } else if ("handleSuppressedCallnumber".equals(tagName)) {
                            suppressedCallnumber = Boolean.parseBoolean(content);
                        } else if ("ringing".equals(tagName)) {
                            ringingEnabled = Boolean.parseBoolean(content);
                        } else if ("offhook".equals(tagName)) {
                            offhookEnabled = Boolean.parseBoolean(content);
                        } else if ("idle".equals(tagName)) {
                            idleEnabled = Boolean.parseBoolean(content);
                        } else if ("missedRejected".equals(tagName)) {
                            missedRejectedEnabled = Boolean.parseBoolean(content);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_incoming_call, parent);

        final CheckBox allNumbersCheckBox = (CheckBox) parent.findViewById(R.id.all_incoming_numbers_check_box);
        final EditText incomingNumbersEdit = (EditText) parent.findViewById(R.id.incoming_numbers_edit_text);
        final Button pickNumberButton = (Button) parent.findViewById(R.id.pick_number_button);
        final CheckBox suppressedCallnumberCheckBox = (CheckBox) parent.findViewById(R.id.handle_suppressed_callnumber_check_box);

        final CheckBox callStateRingingCheckBox = (CheckBox) parent.findViewById(R.id.call_state_ringing_check_box);
        final CheckBox callStateOffhookCheckBox = (CheckBox) parent.findViewById(R.id.call_state_offhook_check_box);
        final CheckBox callStateIdleCheckBox = (CheckBox) parent.findViewById(R.id.call_state_idle_check_box);
        final CheckBox callStateMissedRejectedCheckBox = (CheckBox) parent.findViewById(R.id.call_state_missed_rejected_check_box);

        // The values come from the passed trigger, not from this object, so the editor can show a
        // trigger that is being edited.
        if (trigger instanceof IncomingCallTrigger) {
            IncomingCallTrigger incomingCallTrigger = (IncomingCallTrigger) trigger;

            allNumbersCheckBox.setChecked(incomingCallTrigger.allNumbers);
            incomingNumbersEdit.setText(String.valueOf(incomingCallTrigger.incomingNumbers));
            suppressedCallnumberCheckBox.setChecked(incomingCallTrigger.suppressedCallnumber);

            callStateRingingCheckBox.setChecked(incomingCallTrigger.ringingEnabled);
            callStateOffhookCheckBox.setChecked(incomingCallTrigger.offhookEnabled);
            callStateIdleCheckBox.setChecked(incomingCallTrigger.idleEnabled);
            callStateMissedRejectedCheckBox.setChecked(incomingCallTrigger.missedRejectedEnabled);
        } else {
            allNumbersCheckBox.setChecked(true);
            callStateRingingCheckBox.setChecked(true);
        }

        // Run once here because the listeners attached below do not fire for the initial
        // setChecked calls.
        linkCheckBoxes(callStateIdleCheckBox, callStateMissedRejectedCheckBox);

        suppressedCallnumberCheckBox.setEnabled(!allNumbersCheckBox.isChecked());
        // With all numbers selected, the suppressed-number box is forced on, which keeps the saved
        // value in line with accepting every caller.
        if (allNumbersCheckBox.isChecked()) {
            suppressedCallnumberCheckBox.setChecked(true);
        }

        ScriptHelper.attach(triggerActivity.getApplicationContext(), incomingNumbersEdit);
        incomingNumbersEdit.setEnabled(!allNumbersCheckBox.isChecked());

        pickNumberButton.setEnabled(!allNumbersCheckBox.isChecked());
        // The picked contact is delivered later through handleActivityResult, which writes into
        // the same numbers field.
        ContactNumberPicker.bindContactPicker(triggerActivity, pickNumberButton);

        // Checking "all numbers" disables and checks the suppressed-number box; unchecking it
        // enables and also unchecks that box. Because setChecked fires the shared listener below,
        // the name may be rebuilt twice.
        allNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                suppressedCallnumberCheckBox.setEnabled(!isChecked);
                suppressedCallnumberCheckBox.setChecked(isChecked);

                incomingNumbersEdit.setEnabled(!allNumbersCheckBox.isChecked());
                pickNumberButton.setEnabled(!allNumbersCheckBox.isChecked());
                triggerActivity.setDefaultName(buildDescription(triggerActivity, allNumbersCheckBox.isChecked(), incomingNumbersEdit.getText().toString(), suppressedCallnumberCheckBox.isChecked(),
                        callStateRingingCheckBox.isChecked(), callStateOffhookCheckBox.isChecked(),
                        callStateIdleCheckBox.isChecked(), callStateMissedRejectedCheckBox.isChecked()));
            }
        });

        // One listener serves all state and suppressed-number boxes: it keeps missed/rejected
        // enabled only while idle is checked, then rebuilds the default name from the live
        // widgets.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                linkCheckBoxes(callStateIdleCheckBox, callStateMissedRejectedCheckBox);
                triggerActivity.setDefaultName(buildDescription(triggerActivity, allNumbersCheckBox.isChecked(), incomingNumbersEdit.getText().toString(), suppressedCallnumberCheckBox.isChecked(),
                        callStateRingingCheckBox.isChecked(), callStateOffhookCheckBox.isChecked(),
                        callStateIdleCheckBox.isChecked(), callStateMissedRejectedCheckBox.isChecked()));
            }
        };

        suppressedCallnumberCheckBox.setOnCheckedChangeListener(listener);
        callStateRingingCheckBox.setOnCheckedChangeListener(listener);
        callStateOffhookCheckBox.setOnCheckedChangeListener(listener);
        callStateIdleCheckBox.setOnCheckedChangeListener(listener);
        callStateMissedRejectedCheckBox.setOnCheckedChangeListener(listener);

        // Typing in the numbers field refreshes the default name after each edit, because the list
        // text is part of the description.
        incomingNumbersEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity, allNumbersCheckBox.isChecked(), incomingNumbersEdit.getText().toString(), suppressedCallnumberCheckBox.isChecked(),
                        callStateRingingCheckBox.isChecked(), callStateOffhookCheckBox.isChecked(),
                        callStateIdleCheckBox.isChecked(), callStateMissedRejectedCheckBox.isChecked()));
            }
        });

        // Sets the initial name explicitly, because no listener has fired yet for the loaded
        // values.
        triggerActivity.setDefaultName(buildDescription(triggerActivity, allNumbersCheckBox.isChecked(), incomingNumbersEdit.getText().toString(), suppressedCallnumberCheckBox.isChecked(),
                callStateRingingCheckBox.isChecked(), callStateOffhookCheckBox.isChecked(),
                callStateIdleCheckBox.isChecked(), callStateMissedRejectedCheckBox.isChecked()));
    }

    /**
     * Only enables or disables the destination box and leaves its checked state alone, so
     * missed/rejected can stay checked while greyed out; it has no effect at runtime unless idle
     * is also checked.
     */
    private void linkCheckBoxes(CheckBox source, CheckBox destination) {
        destination.setEnabled(source.isChecked());
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK and a non-null intent is handled; anything else, such
        // as a cancelled pick, leaves the field unchanged.
        if (requestCode == 1) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                final EditText incomingNumbersEdit = (EditText) rootView.findViewById(R.id.incoming_numbers_edit_text);
                ContactNumberPicker.onContactPicked(triggerActivity, incomingNumbersEdit, data, true);
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        EditText incomingNumbersEdit = ((EditText) parent.findViewById(R.id.incoming_numbers_edit_text));

        incomingNumbers = incomingNumbersEdit.getText().toString();

        allNumbers = ((CheckBox) parent.findViewById(R.id.all_incoming_numbers_check_box)).isChecked();
        suppressedCallnumber = ((CheckBox) parent.findViewById(R.id.handle_suppressed_callnumber_check_box)).isChecked();

        ringingEnabled = ((CheckBox) parent.findViewById(R.id.call_state_ringing_check_box)).isChecked();
        offhookEnabled = ((CheckBox) parent.findViewById(R.id.call_state_offhook_check_box)).isChecked();
        idleEnabled = ((CheckBox) parent.findViewById(R.id.call_state_idle_check_box)).isChecked();
        missedRejectedEnabled = ((CheckBox) parent.findViewById(R.id.call_state_missed_rejected_check_box)).isChecked();
    }

    /**
     * Compares only the saved settings plus the superclass state; runtime call-tracking fields and
     * timestamps are left out, so two triggers caught mid-call in different states still compare
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;

        IncomingCallTrigger that = (IncomingCallTrigger) object;

        if (allNumbers != that.allNumbers) return false;
        if (this.suppressedCallnumber != that.suppressedCallnumber) return false;
        if (idleEnabled != that.idleEnabled) return false;
        if (this.missedRejectedEnabled != that.missedRejectedEnabled) return false;
        if (offhookEnabled != that.offhookEnabled) return false;
        if (ringingEnabled != that.ringingEnabled) return false;
        return incomingNumbers.equals(that.incomingNumbers);
    }

    /**
     * Uses exactly the fields equals compares, each boolean as 0 or 1 folded in with the usual
     * factor 31, so equal triggers give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (allNumbers ? 1 : 0);
        result = 31 * result + incomingNumbers.hashCode();
        result = 31 * result + (this.suppressedCallnumber ? 1 : 0);
        result = 31 * result + (ringingEnabled ? 1 : 0);
        result = 31 * result + (offhookEnabled ? 1 : 0);
        result = 31 * result + (idleEnabled ? 1 : 0);
        result = 31 * result + (missedRejectedEnabled ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // The filter sees the trigger name and the raw, unresolved number list.
        return filter.matches(getName(), incomingNumbers);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the call variables and every contact variable name, although the contact values are
        // filled only for accepted calls with a known number.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.INCOMING_NUMBER);
        result.add(Variables.CALL_STATE);
        result.add(Variables.CALL_MISSED_REJECTED);
        result.add(Variables.CONTACT_ID);
        result.add(Variables.CONTACT_LOOKUP_KEY);
        result.add(Variables.CONTACT_NAME);
        result.add(Variables.CONTACT_NUMBER);
        result.add(Variables.CONTACT_NUMBER_TYPE);
        result.add(Variables.CONTACT_NUMBER_LABEL);
        result.add(Variables.CONTACT_GROUPS);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup triggerEditorView) {
        // On API 28 and later, reading the call log is requested as well as phone state and
        // contacts; older versions get the two-permission set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(new Permission[]{Permission.READ_PHONE_STATE, Permission.READ_CONTACTS, Permission.READ_CALL_LOG});
        } else {
            return new RequiredPermissions(new Permission[]{Permission.READ_PHONE_STATE, Permission.READ_CONTACTS});
        }
    }

}
