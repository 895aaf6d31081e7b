/*
 * Turns outgoing-call broadcasts into flow runs, and saves, loads and edits its settings as XML
 * and through an editor view. handleIntent reacts to the new-outgoing-call intent by remembering
 * the dialed number in outgoingNumber. If the off-hook state is enabled, it runs flows at once. It
 * then attaches a PhoneStateListener that runs flows again when the call ends, if the idle state
 * is enabled, and then detaches itself. Both paths go through executeFlows, which matches the
 * number against the configured glob list before any flow runs.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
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
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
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
 * Listens for exactly the one broadcast action returned by getActions, and handles only that
 * action in handleIntent.
 */
public class OutgoingCallTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(OutgoingCallTrigger.class.getName());

    /**
     * Shared by all instances and returned as is by getActions, so the array must not be changed
     * by callers.
     */
    private static final String[] actions = new String[]{"android.intent.action.NEW_OUTGOING_CALL"};

    /**
     * Starts as empty rather than null, because equals, hashCode and buildName use it without a
     * null check.
     */
    private String calledNumbers = "";
    private boolean allNumbers;

    private boolean offhookEnabled;
    private boolean idleEnabled;

    /**
     * Holds the number from the latest broadcast; it is shared between handleIntent and the
     * call-state listener, which treats null as meaning there is no call to report.
     */
    private String outgoingNumber;
    private PhoneStateListener stateListener;

    /**
     * Derives the name from the saved settings, using the same text that the editor shows while
     * settings change.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildName(context, allNumbers, calledNumbers, offhookEnabled, idleEnabled);
    }

    /**
     * Builds the text from the number part plus the selected states. For example, all=false,
     * calledNumbers "079*", offhook=true and idle=true give "079*, <offhook>, <ended>", which is
     * then placed into the default-name format string.
     */
    private String buildName(Context ctx, boolean all, String calledNumbers, boolean offhook, boolean idle) {
        StringBuilder sb = new StringBuilder(30);
        if (all) {
            sb.append(ctx.getResources().getString(R.string.trigger_outgoing_call_all));
        } else {
            sb.append(calledNumbers);
        }
        if (offhook) {
            sb.append(", ");
            sb.append(ctx.getResources().getString(R.string.call_state_offhook));
        }
        if (idle) {
            sb.append(", ");
            sb.append(ctx.getResources().getString(R.string.call_state_ended));
        }

        return ctx.getResources().getString(R.string.trigger_outgoing_call_default_name, sb.toString());
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Only adds this trigger as a listener; no telephony listener is attached until a
        // broadcast arrives.
        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(final ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        this.stateListener = null;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true for the outgoing-call action even when no extras are present. It returns false
     * for other actions, and also when the trigger is disabled, in which case neither the number
     * nor the listener is touched.
     */
    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService, final BroadcastReceiver broadcastReceiver, Intent intent) {
        String action = intent.getAction();

        if ("android.intent.action.NEW_OUTGOING_CALL".equals(action)) {
            if (!this.isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            Bundle extras = intent.getExtras();
            // Without extras, no number is stored, no flows run and no state listener is attached.
            if (extras != null) {
                String outgoingNumber = extras.getString("android.intent.extra.PHONE_NUMBER");
                // A missing phone-number extra becomes "", so later matching and variable setting
                // never see null from this path.
                this.outgoingNumber = outgoingNumber == null ? "" : outgoingNumber;

                // The off-hook run happens right away on the broadcast, not when the telephony
                // state actually changes.
                if (offhookEnabled) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    executeFlows(actionManagerService, this.outgoingNumber, TelephonyManager.EXTRA_STATE_OFFHOOK);
                }

                final TelephonyManager telephonyManager = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
                // A new listener is created for each outgoing-call broadcast and replaces the
                // field's previous value.
                stateListener = new PhoneStateListener() {
                    // Kept per listener, so an IDLE report that comes before any OFFHOOK report is
                    // ignored rather than being taken as the end of the call.
                    boolean offhook = false;

                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(OutgoingCallTrigger.this) + " " + state + ", " + incomingNumber);
                        }

                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            offhook = true;
                        }

                        // Runs the end-of-call flows only after an OFFHOOK was seen, only if the
                        // idle state is enabled, and only while a number is still stored. The
                        // number used is the one from the broadcast, not the incomingNumber
                        // argument.
                        if (offhook && idleEnabled && state == TelephonyManager.CALL_STATE_IDLE && OutgoingCallTrigger.this.outgoingNumber != null) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(OutgoingCallTrigger.this) + " action matches, executing flows");
                            }
                            executeFlows(actionManagerService, OutgoingCallTrigger.this.outgoingNumber, TelephonyManager.EXTRA_STATE_IDLE);
                        }

                        // Detaching and clearing happen on the first OFFHOOK-then-IDLE sequence
                        // whether or not idle flows were run. As a result each listener reports at
                        // most one call end.
                        if (offhook && state == TelephonyManager.CALL_STATE_IDLE) {
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            OutgoingCallTrigger.this.outgoingNumber = null;
                            OutgoingCallTrigger.this.stateListener = null;
                        }
                    }
                };
                // Only call-state changes are requested, so onCallStateChanged is the only
                // callback this listener gets.
                telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the call variables and decides whether the number matches. Only if it matches does it
     * load contact variables and run the flows through the executeFlows overload that takes an
     * execution context.
     */
    private void executeFlows(final ActionManagerService actionManagerService, String phoneNumber, String state) {
        ExecutionContext executionContext = new ExecutionContext(actionManagerService);

        // The number and state are set before calledNumbers is resolved, so the configured list
        // may use these variables in its template.
        Variables localVars = new Variables(actionManagerService.getGlobalVariables(), this);
        localVars.set(Variables.CALLED_NUMBER, phoneNumber);
        localVars.set(Variables.CALL_STATE, state);

        boolean called_numbers_matches = true;

        // When all numbers are accepted, matching is skipped entirely and every call runs the
        // flows.
        if (!allNumbers) {
            called_numbers_matches = false;

            // Special characters are stripped from the dialed number and from each pattern in the
            // same way, so both sides are compared in the same form.
            String strippedPhoneNumber = SmsReceiveTrigger.stripSpecialCharacters(phoneNumber);

            if (!strippedPhoneNumber.equals(phoneNumber) && logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " special characters of the called number '" + phoneNumber + "' have been removed, using called number '" + strippedPhoneNumber + "' to match");
            }

            // The resolved template is parsed as one list line into separate patterns. An empty
            // setting gives no patterns to compare, so nothing matches.
            List<String> calledNumbers = ListParser.parseLine(VariableResolver.formatTemplate(executionContext, localVars, this.calledNumbers));

            for (String calledNumberGlob : calledNumbers) {
                String strippedCalledNumberGlob = SmsReceiveTrigger.stripSpecialCharacters(calledNumberGlob);

                if (!strippedCalledNumberGlob.equals(calledNumberGlob) && logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " special characters of number '" + calledNumberGlob + "' have been removed, using number '" + strippedCalledNumberGlob + "' to compare");
                }

                // Each entry is a glob turned into a regex, and matches() must cover the whole
                // number. For example, "079*" matches "0791234567" but not "4179123".
                String fnMatch = GlobUtils.globToRegex(strippedCalledNumberGlob);
                if (strippedPhoneNumber.matches(fnMatch)) {
                    called_numbers_matches = true;
                    // The first matching pattern is enough; later entries are not checked.
                    break;
                }
            }
        }

        if (called_numbers_matches) {
            // Contact variables come from the unstripped number and are added only when the lookup
            // returns a map.
            HashMap<String, Object> contactVariables = ContactsHelper.getContactVariablesForNumber(actionManagerService, phoneNumber);
            if (contactVariables != null) {
                localVars.putAllLocal(contactVariables);
            }

            executeFlows(executionContext, this, localVars);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " Called number matches = " + false);
            }
        }
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    /**
     * Writes the trigger's settings as one child element each. The element names must stay in line
     * with the names readXml looks for.
     */
    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer serializer, boolean restrictedExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "all").text(String.valueOf(allNumbers)).endTag("", "all");

        serializer.startTag("", "calledNumbersList").text(calledNumbers).endTag("", "calledNumbersList");

        serializer.startTag("", "offhook").text(String.valueOf(offhookEnabled)).endTag("", "offhook");

        serializer.startTag("", "idle").text(String.valueOf(idleEnabled)).endTag("", "idle");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the most recent start-tag name, so that the following text event can be
        // assigned to the field for that element.
        String name = null;

        int eventType;
        // Reads until the closing trigger tag or the end of the document. Unknown element names
        // are passed over without error.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();

                    // For example, <all>true</all> sets allNumbers to true. Text that fails to
                    // parse as a boolean sets the flag to false.
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(name)) {
                            this.name = value;
                        } else if ("enabled".equals(name)) {
                            this.enabled = Boolean.parseBoolean(value);
                        } else if ("all".equals(name)) {
                            allNumbers = Boolean.parseBoolean(value);
                        } else if ("calledNumbersList".equals(name)) {
                            calledNumbers = value;
                        } else if ("offhook".equals(name)) {
                            offhookEnabled = Boolean.parseBoolean(value);
                        } else if ("idle".equals(name)) {
                            idleEnabled = Boolean.parseBoolean(value);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // Stops at the trigger end tag, so the parser is left just after this
                    // trigger's own elements.
                    if ("trigger".equals(name)) {
                        return;
                    }
                    // Clearing the name after each end tag keeps whitespace text between elements
                    // from being assigned to the previous element's field.
                    name = null;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills the inflated editor from an existing trigger of this type, or from defaults. It then
     * keeps the number field enabled only while specific numbers are chosen, and keeps the
     * activity's default name current on every change.
     */
    @Override
    public void initSettingsView(final TriggerActivity activity, final ViewGroup root, Trigger2 triggerToEdit) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.trigger_outgoing_call, root);

        final CheckBox allCalledNumbersCheckBox = (CheckBox) root.findViewById(R.id.all_called_numbers_check_box);
        final EditText calledNumbersEditText = (EditText) root.findViewById(R.id.called_numbers_edit_text);
        final Button pickNumberButton = (Button) root.findViewById(R.id.pick_number_button);

        final CheckBox offhookCheckBox = (CheckBox) root.findViewById(R.id.call_state_offhook_check_box);
        final CheckBox idleCheckBox = (CheckBox) root.findViewById(R.id.call_state_idle_check_box);

        // A trigger of another type, or null, is treated as a new trigger and gets the defaults.
        if (triggerToEdit instanceof OutgoingCallTrigger) {
            OutgoingCallTrigger sht = (OutgoingCallTrigger) triggerToEdit;
            allCalledNumbersCheckBox.setChecked(sht.allNumbers);
            calledNumbersEditText.setText(String.valueOf(sht.calledNumbers));

            offhookCheckBox.setChecked(sht.offhookEnabled);
            idleCheckBox.setChecked(sht.idleEnabled);
        } else {
            // New triggers start with all numbers and the off-hook state checked; the idle state
            // stays unchecked.
            allCalledNumbersCheckBox.setChecked(true);

            offhookCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), calledNumbersEditText);

        // Set once here for the starting state; the listener below repeats this whenever the
        // all-numbers box is toggled.
        calledNumbersEditText.setEnabled(!allCalledNumbersCheckBox.isChecked());
        pickNumberButton.setEnabled(!allCalledNumbersCheckBox.isChecked());

        ContactNumberPicker.bindContactPicker(activity, pickNumberButton);

        // One listener is shared by all three checkboxes, so toggling any of them rebuilds the
        // default name from the current view values.
        CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calledNumbersEditText.setEnabled(!allCalledNumbersCheckBox.isChecked());
                pickNumberButton.setEnabled(!allCalledNumbersCheckBox.isChecked());

                activity.setDefaultName(buildName(activity, allCalledNumbersCheckBox.isChecked(), calledNumbersEditText.getText().toString(),
                        offhookCheckBox.isChecked(), idleCheckBox.isChecked()));
            }
        };

        allCalledNumbersCheckBox.setOnCheckedChangeListener(checkChangedListener);
        offhookCheckBox.setOnCheckedChangeListener(checkChangedListener);
        idleCheckBox.setOnCheckedChangeListener(checkChangedListener);

        // Typing in the number field also updates the default name, even while the field is
        // disabled and ignored by buildName.
        calledNumbersEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildName(activity, allCalledNumbersCheckBox.isChecked(), calledNumbersEditText.getText().toString(),
                        offhookCheckBox.isChecked(), idleCheckBox.isChecked()));
            }
        });

        // Sets the default name once at the start, because setting the initial checkbox states
        // above happened before the listeners were attached.
        activity.setDefaultName(buildName(activity, allCalledNumbersCheckBox.isChecked(), calledNumbersEditText.getText().toString(),
                offhookCheckBox.isChecked(), idleCheckBox.isChecked()));
    }

    /**
     * Handles only request code 1 with RESULT_OK and non-null data. It appends the picked contact
     * number to the existing text instead of replacing it.
     */
    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup root, int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            EditText actionEditText = (EditText) root.findViewById(R.id.called_numbers_edit_text);
            ContactNumberPicker.onContactPickedAppend(activity, actionEditText, data, true);
        }
    }

    /**
     * Copies the current view state into the fields. The number text is saved even when all
     * numbers is checked, so it is kept for later edits.
     */
    @Override
    public void saveSettingsView(final ViewGroup root) {
        EditText calledNumbersEditText = (EditText) root.findViewById(R.id.called_numbers_edit_text);
        calledNumbers = calledNumbersEditText.getText().toString();

        CheckBox allCalledNumbersCheckBox = (CheckBox) root.findViewById(R.id.all_called_numbers_check_box);
        allNumbers = allCalledNumbersCheckBox.isChecked();

        CheckBox offhookCheckBox = (CheckBox) root.findViewById(R.id.call_state_offhook_check_box);
        offhookEnabled = offhookCheckBox.isChecked();

        CheckBox idleCheckBox = (CheckBox) root.findViewById(R.id.call_state_idle_check_box);
        idleEnabled = idleCheckBox.isChecked();
    }

    /**
     * Compares the same four settings that hashCode combines, plus whatever the superclass
     * compares. Transient call state such as outgoingNumber and stateListener is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OutgoingCallTrigger that = (OutgoingCallTrigger) o;

        if (allNumbers != that.allNumbers) return false;
        if (idleEnabled != that.idleEnabled) return false;
        if (offhookEnabled != that.offhookEnabled) return false;
        if (!calledNumbers.equals(that.calledNumbers)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order with the usual 31 multiplier, so equal triggers
        // always give equal hashes.
        int result = super.hashCode();
        result = 31 * result + (allNumbers ? 1 : 0);
        result = 31 * result + calledNumbers.hashCode();
        result = 31 * result + (offhookEnabled ? 1 : 0);
        result = 31 * result + (idleEnabled ? 1 : 0);
        return result;
    }

    /**
     * Lets a search match on either the trigger name or the raw number list text.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), calledNumbers);
    }

    /**
     * Adds the two call variables that executeFlows sets directly, plus the contact variables that
     * the contacts lookup may add, to the set the superclass reports.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> referencedVariables = super.getVariables();
        referencedVariables.add(Variables.CALLED_NUMBER);
        referencedVariables.add(Variables.CALL_STATE);
        referencedVariables.add(Variables.CONTACT_NAME);
        referencedVariables.add(Variables.CONTACT_LOOKUP_KEY);
        referencedVariables.add(Variables.CONTACT_ID);
        referencedVariables.add(Variables.CONTACT_NUMBER_TYPE);
        referencedVariables.add(Variables.CONTACT_NUMBER_LABEL);
        referencedVariables.add(Variables.CONTACT_GROUPS);

        return referencedVariables;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editorRoot) {
        // From Android P onward, the call-log permission is also requested, together with
        // outgoing-call processing and contacts access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(new Permission[]{Permission.PROCESS_OUTGOING_CALLS, Permission.READ_CONTACTS, Permission.READ_CALL_LOG});
        } else {
            return new RequiredPermissions(new Permission[]{Permission.PROCESS_OUTGOING_CALLS, Permission.READ_CONTACTS});
        }
    }
}
