/*
 * Turns incoming SMS broadcasts into flow runs, filtered by the sender and the message text.
 * register adds the trigger as a listener of ActionManagerService. handleIntent decodes the PDUs
 * of each SMS_RECEIVED intent, joins the message parts, and publishes the text and sender as
 * variables. It then checks the sender against resolved glob patterns and the text against a
 * resolved substring. On a match it can abort the broadcast, adds contact variables and executes
 * the flows. The four settings fields are filled by readXml or saveSettingsView, read by
 * handleIntent and buildName, and written back by writeXml.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.SmsMessage;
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
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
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
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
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

public class SmsReceiveTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(SmsReceiveTrigger.class.getName());

    /**
     * Holds exactly one action: handleIntent compares against element 0, hasHighPriorityReceiver
     * queries receivers for it, and getActions hands out this same array.
     */
    private static final String[] SMS_ACTIONS = new String[]{"android.provider.Telephony.SMS_RECEIVED"};

    /**
     * Starts false for a bare instance, but the settings view checks the all-senders box for a new
     * trigger, so triggers created through the UI default to matching any sender.
     */
    private boolean allSenders;
    /**
     * A template, resolved for each message, that ListParser turns into a list of glob patterns;
     * blank or whitespace-only means any sender. equals, hashCode and buildName dereference it, so
     * it must stay non-null.
     */
    private String senders = "";
    /**
     * A template for a case-insensitive substring test on the joined message text; blank or
     * whitespace-only lets every message pass.
     */
    private String containedString = "";
    private boolean abortBroadcast = false;

    @Override
    public Disclaimer checkCompatibility(final Context context) {
        // Returns an INFO disclaimer only when some receiver for SMS_RECEIVED has priority 999 or
        // more; otherwise it returns null.
        if (hasHighPriorityReceiver(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.info_sms_receiver));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, allSenders, senders, containedString);
    }

    /**
     * Takes the settings as parameters instead of reading the fields, so the settings view can
     * preview a name from unsaved widget values. When allSenders is true the senders text is
     * ignored. Example: false, "123", "hi" gives the default-name string, then " <from> 123", then
     * " <containing> hi", each word taken from the string resources.
     */
    private String buildName(Context context, boolean allSenders, String senders, String containedString) {
        StringBuilder name = new StringBuilder(context.getResources().getString(R.string.trigger_sms_receive_default_name));
        if (allSenders) {
            name.append(' ').append(context.getString(R.string.all));
        } else {
            if (senders.length() > 0) {
                name.append(' ').append(context.getString(R.string.from)).append(' ');
                name.append(senders);
            }
        }

        if (containedString.length() > 0) {
            name.append(' ').append(context.getString(R.string.containing)).append(' ');
            name.append(containedString);
        }

        return name.toString();
    }

    public void setAllSenders(boolean allSenders) {
        this.allSenders = allSenders;
    }

    /**
     * Registration only adds this object as a trigger listener, and it returns true in every case.
     */
    @Override
    public boolean register(ActionManagerService actionManager) {
        actionManager.addTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        actionManager.removeTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true for every SMS_RECEIVED intent that reaches an enabled trigger, even when the
     * bundle is null or the filters reject the message. It returns false for other actions or when
     * the trigger is disabled.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver broadcastReceiver, Intent intent) {
        String action = intent.getAction();
        if (SMS_ACTIONS[0].equals(action)) {
            if (!isEnabled()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                // A new execution context and variable scope are built for each received intent,
                // so values from one message do not carry over to the next.
                ExecutionContext executionContext = new ExecutionContext(actionManager);
                Variables variables = new Variables(actionManager.getGlobalVariables(), this);

                // The parts of a multipart SMS are appended in PDU order into one text; 160 is
                // only the initial capacity.
                StringBuilder message = new StringBuilder(160);
                String originatingAddress = "";

                // A bundle without a "pdus" entry reaches requireNonNull with null. Each element
                // must be a byte array, or the cast inside the loop throws ClassCastException.
                Object[] pdus = Preconditions.requireNonNull((Object[]) bundle.get("pdus"));
                for (Object pdu : pdus) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);

                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(this) + " SMS Message: " + ObjectDumper.describe(sms));
                    }

                    if (sms != null) {
                        String origAddr = sms.getOriginatingAddress();
                        String displayOrigAddr = sms.getDisplayOriginatingAddress();
                        String body = sms.getMessageBody();
                        String displayBody = sms.getDisplayMessageBody();

                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " Originating Address: " + origAddr);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " Message Body: " + body);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " Display Originating Address: " + displayOrigAddr);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " Display Message Body: " + displayBody);
                        }

                        // Display values are preferred over raw ones. The sender of the last part
                        // that decodes wins. If no part decodes, both the text and the sender stay
                        // empty strings.
                        if (displayBody != null) {
                            message.append(displayBody);
                        }
                        if (displayOrigAddr != null) {
                            originatingAddress = displayOrigAddr;
                        } else {
                            if (origAddr != null) {
                                originatingAddress = origAddr;
                            }
                        }
                    } else {
                        if (LOG.isLoggable(Level.WARNING)) {
                            LOG.log(Level.WARNING, LogFormatter.format(this) + " Could not decode received message " + pdu);
                        }
                    }
                }
                String messageString = message.toString();

                // Both are set before either template is resolved, because the formatTemplate
                // calls below receive this same variables object.
                variables.set(Variables.SMS_TEXT, messageString);
                variables.set(Variables.SMS_SENDER, originatingAddress);

                boolean originatingAddressMatches;

                // Only the copy used for matching is stripped; SMS_SENDER and the contact lookup
                // keep the original. Example: "+41 79 123-45-67" becomes "41791234567".
                String filteredOriginatingAddress = stripSpecialCharacters(originatingAddress);
                // This branch only logs; it does not change the matching.
                if (!allSenders && !filteredOriginatingAddress.equals(originatingAddress)) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE,
                                LogFormatter.format(this) + " special characters of sender '" + originatingAddress + "' have been removed, " +
                                        "using sender '" + filteredOriginatingAddress + "' to match");
                    }
                }

                // A whitespace-only senders setting is treated like the all-senders option.
                if (allSenders || senders.trim().length() == 0) {
                    originatingAddressMatches = true;
                } else {
                    String resolvedSenders = VariableResolver.formatTemplate(executionContext, variables, senders);

                    originatingAddressMatches = false;
                    // Each entry is stripped like the address, so '*' and '?' survive as
                    // wildcards. It is then matched as a whole-string regex built by GlobUtils.
                    // Example: "+41 79*" becomes "4179*", which matches "41791234567". The first
                    // match ends the loop.
                    List<String> resolvedSendersList = ListParser.parseLine(resolvedSenders);
                    for (String sender : resolvedSendersList) {
                        String filteredSender = stripSpecialCharacters(sender);
                        if (!filteredSender.equals(sender)) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE,
                                        LogFormatter.format(this) + " special characters of number '" + sender + "' have been removed, " +
                                                "using number '" + filteredSender + "' to compare");
                            }
                        }

                        if (filteredOriginatingAddress.matches(GlobUtils.globToRegex(filteredSender))) {
                            originatingAddressMatches = true;
                            break;
                        }
                    }

                }

                boolean containedStringMatches;
                if (containedString.trim().length() > 0) {
                    String resolvedContainedString = VariableResolver.formatTemplate(executionContext, variables, containedString);

                    // Both sides are lowercased with the default locale, so the text "Your CODE is
                    // 5" contains the setting "code". An empty resolved template matches any text.
                    containedStringMatches = messageString.toLowerCase().contains(resolvedContainedString.toLowerCase());
                } else {
                    containedStringMatches = true;
                }

                // If no receiver object was supplied, flows do not run even when both filters
                // match.
                if (originatingAddressMatches && containedStringMatches && broadcastReceiver != null) {
                    if (abortBroadcast) {
                        // The abort happens before the contact lookup and before the flows run,
                        // and only when both filters matched.
                        broadcastReceiver.abortBroadcast();

                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(this) + "  Aborted broadcast");
                        }
                    }

                    // The lookup uses the unstripped address. A null result leaves the contact
                    // variables unset, and any values found are added as local variables.
                    HashMap<String, Object> contactValues = ContactsHelper.getContactVariablesForNumber(actionManager, originatingAddress);
                    if (contactValues != null) {
                        variables.putAllLocal(contactValues);
                    }

                    executeFlows(executionContext, this, variables);
                } else {
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO, LogFormatter.format(this) + " Sender matches = " + originatingAddressMatches + ", contains string = " + containedStringMatches);
                    }

                }
            }

            return true;
        }

        return false;
    }

    /**
     * Keeps Unicode letters and digits plus the glob characters '*' and '?', and drops everything
     * else. An empty input gives an empty string; a null input throws NullPointerException.
     */
    public static String stripSpecialCharacters(String address) {
        StringBuilder sb = new StringBuilder(address.length());

        for (char c : address.toCharArray()) {
            if (Character.isLetterOrDigit(c) || (c == '*') || (c == '?')) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    @Override
    public String[] getActions() {
        return SMS_ACTIONS;
    }

    /**
     * These tag names, including the singular "allSender", must match the names tested in readXml,
     * or saved settings will not load.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean withContents) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        xmlSerializer.startTag("", "allSender").text(String.valueOf(allSenders)).endTag("", "allSender");
        xmlSerializer.startTag("", "senders").text(senders).endTag("", "senders");
        xmlSerializer.startTag("", "containedString").text(containedString).endTag("", "containedString");
        xmlSerializer.startTag("", "abortBroadcast").text(String.valueOf(abortBroadcast)).endTag("", "abortBroadcast");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String tag = null;

        int event;
        while ((event = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    tag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT: {
                    String value = xmlPullParser.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tag)) {
                            name = value;
                        } else if ("enabled".equals(tag)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("allSender".equals(tag)) {
                            allSenders = Boolean.parseBoolean(value);
                        } else if ("senders".equals(tag)) {
                            senders = value;
                        } else if ("containedString".equals(tag)) {
                            containedString = value;
                        } else if ("abortBroadcast".equals(tag)) {
                            abortBroadcast = Boolean.parseBoolean(value);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tag = null;
                    break;
            }
        }
    }

    /**
     * Only the priority of each resolved receiver is checked, and 999 itself counts as high.
     */
    private boolean hasHighPriorityReceiver(Context context) {
        Intent intent = new Intent(SMS_ACTIONS[0]);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.priority >= 999) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates the SMS layout and fills it from triggerToEdit when that is an SmsReceiveTrigger.
     * Otherwise it sets only the checkboxes (all senders on, abort off) and leaves both text
     * fields as the layout provides them. Every later change to the checkbox or either text field
     * recomputes the suggested name through buildName.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup layoutContainer, Trigger2 triggerToEdit) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_sms_receive, layoutContainer);

        final CheckBox allSendersCheckBox = (CheckBox) layoutContainer.findViewById(R.id.all_sms_senders_check_box);
        final EditText sendersEditText = (EditText) layoutContainer.findViewById(R.id.sms_senders_edit_text);
        final Button pickNumberButton = (Button) layoutContainer.findViewById(R.id.pick_number_button);
        final EditText containedStringEditText = (EditText) layoutContainer.findViewById(R.id.contained_string_edit_text);
        final CheckBox abortBroadcastCheckBox =
                (CheckBox) layoutContainer.findViewById(R.id.prevent_other_apps_from_receiving_sms_check_box);

        if (triggerToEdit instanceof SmsReceiveTrigger) {
            SmsReceiveTrigger smsReceiverTrigger = (SmsReceiveTrigger) triggerToEdit;

            allSendersCheckBox.setChecked(smsReceiverTrigger.allSenders);
            sendersEditText.setText(String.valueOf(smsReceiverTrigger.senders));
            containedStringEditText.setText(String.valueOf(smsReceiverTrigger.containedString));
            abortBroadcastCheckBox.setChecked(smsReceiverTrigger.abortBroadcast);
        } else {
            allSendersCheckBox.setChecked(true);
            abortBroadcastCheckBox.setChecked(false);
        }

        ScriptHelper.attach(triggerActivity.getApplicationContext(), sendersEditText);
        ScriptHelper.attach(triggerActivity.getApplicationContext(), containedStringEditText);

        // The senders field and the pick button are usable only while the all-senders box is
        // unchecked; the listener below keeps this rule after each toggle.
        sendersEditText.setEnabled(!allSendersCheckBox.isChecked());
        pickNumberButton.setEnabled(!allSendersCheckBox.isChecked());

        ContactNumberPicker.bindContactPicker(triggerActivity, pickNumberButton);

        allSendersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendersEditText.setEnabled(!allSendersCheckBox.isChecked());
                pickNumberButton.setEnabled(!allSendersCheckBox.isChecked());
                triggerActivity.setDefaultName(buildName(triggerActivity,
                        allSendersCheckBox.isChecked(),
                        sendersEditText.getText().toString(),
                        containedStringEditText.getText().toString()));
            }
        });

        // One watcher serves both text fields, and it reads all three widgets each time, so the
        // name reflects the current state whichever field changed.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildName(triggerActivity,
                        allSendersCheckBox.isChecked(),
                        sendersEditText.getText().toString(),
                        containedStringEditText.getText().toString()));
            }
        };
        sendersEditText.addTextChangedListener(textWatcher);
        containedStringEditText.addTextChangedListener(textWatcher);

        // Sets the initial suggestion, because the listeners above fire only on later changes.
        triggerActivity.setDefaultName(buildName(triggerActivity,
                allSendersCheckBox.isChecked(),
                sendersEditText.getText().toString(),
                containedStringEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(final TriggerActivity triggerActivity, ViewGroup layoutContainer, int requestCode, int resultCode, Intent data) {
        // Acts only on request code 1 with RESULT_OK and non-null data. It then hands the result
        // to ContactNumberPicker together with the senders field.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                final EditText sendersEditText = (EditText) layoutContainer.findViewById(R.id.sms_senders_edit_text);
                ContactNumberPicker.onContactPickedAppend(triggerActivity, sendersEditText, data, true);
            }
        }
    }

    /**
     * Copies the widget state back into the fields. Until this runs, the trigger keeps its
     * previous settings, even though the name preview has already changed.
     */
    @Override
    public void saveSettingsView(ViewGroup layoutContainer) {
        allSenders = ((CheckBox) layoutContainer.findViewById(R.id.all_sms_senders_check_box)).isChecked();

        senders = ((EditText) layoutContainer.findViewById(R.id.sms_senders_edit_text)).getText().toString();
        containedString = ((EditText) layoutContainer.findViewById(R.id.contained_string_edit_text)).getText().toString();
        abortBroadcast = ((CheckBox) layoutContainer.findViewById(R.id.prevent_other_apps_from_receiving_sms_check_box)).isChecked();
    }

    /**
     * Requires the same concrete class and super.equals, and then compares the four settings.
     * These are the same fields that hashCode mixes in, so equal triggers get equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        SmsReceiveTrigger that = (SmsReceiveTrigger) o;

        if (abortBroadcast != that.abortBroadcast) return false;
        if (allSenders != that.allSenders) return false;
        //noinspection SimplifiableIfStatement
        if (!containedString.equals(that.containedString)) return false;
        return senders.equals(that.senders);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Applies the usual 31-multiplier mix over the super hash, with each boolean counting as 1
        // or 0.
        result = 31 * result + (allSenders ? 1 : 0);
        result = 31 * result + senders.hashCode();
        result = 31 * result + containedString.hashCode();
        result = 31 * result + (abortBroadcast ? 1 : 0);
        return result;
    }

    /**
     * The filter sees the display name and both raw templates, not their resolved values.
     */
    @Override
    public boolean matchesFilter(StringMatcher filter) {
        return filter.matches(getName(), senders, containedString);
    }

    /**
     * Extends the inherited set with the SMS keys, which handleIntent sets for every decoded
     * intent, and the contact keys. The contact keys are filled only when the lookup returns
     * values.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.SMS_TEXT);
        variables.add(Variables.SMS_SENDER);

        variables.add(Variables.CONTACT_NAME);
        variables.add(Variables.CONTACT_ID);
        variables.add(Variables.CONTACT_LOOKUP_KEY);
        variables.add(Variables.CONTACT_NUMBER);
        variables.add(Variables.CONTACT_NUMBER_TYPE);
        variables.add(Variables.CONTACT_NUMBER_LABEL);

        return variables;
    }

    /**
     * The same two permissions are returned whatever layoutContainer is passed.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup layoutContainer) {
        return new RequiredPermissions(new Permission[]{Permission.RECEIVE_SMS, Permission.READ_CONTACTS});
    }

}
