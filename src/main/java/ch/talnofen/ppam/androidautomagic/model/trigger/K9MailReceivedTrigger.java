/*
 * Defines a trigger that runs its flows when an EMAIL_RECEIVED broadcast arrives and the mail's
 * account, sender, subject, receiver and CC values pass the configured filters. The trigger
 * registers itself as a listener with ActionManagerService. handleIntent pulls the mail extras
 * from the intent and hands them to executeIfMatched, which fills a Variables set and calls
 * Trigger.executeFlows only when each active filter has a glob pattern matching its value. Five
 * pairs of fields, each an "accept all" flag plus pattern text, form the shared state used by the
 * settings view, the XML read/write pair, equals, hashCode and the default name. initSettingsView
 * must run on a parent before saveSettingsView reads the same view IDs back out of it.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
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
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Because the trigger is its own TriggerListener, register and unregister pass this instance
 * straight to the service.
 */
public class K9MailReceivedTrigger extends Trigger implements TriggerListener {

    /**
     * Every log call below is guarded by isLoggable(FINE), so the message strings are only built
     * when FINE logging is on.
     */
    private static final Logger LOG = Logger.getLogger(K9MailReceivedTrigger.class.getName());

    /**
     * When true, the account filter is skipped and mailAccounts is neither matched nor shown in
     * the default name. The text is still kept and saved, so it comes back when the box is
     * unchecked. The same holds for each of the four flag and text pairs below.
     */
    private boolean allMailAccounts = true;

    /**
     * Pattern list text for accounts, which resolveMatchesFilter splits with ListParser.parseLine.
     * It starts as "" so that matching, equals and hashCode never see null on a new instance.
     */
    private String mailAccounts = "";

    private boolean allSenders = true;

    private String senders = "";

    private boolean allSubjects = true;

    private String subjects = "";

    private boolean allReceivers = true;

    private String receivers = "";

    private boolean allCcs = true;

    private String ccs = "";

    /**
     * This is the only broadcast action the trigger asks for. handleIntent compares against the
     * same literal, so the two must change together. getActions returns this same array instance
     * on every call.
     */
    private static final String[] ACTIONS = new String[] {
            "com.fsck.k9.intent.action.EMAIL_RECEIVED"
    };

    /**
     * Takes the filter settings as arguments rather than reading fields, so the settings view can
     * preview unsaved input with the same logic. Each filter whose all-flag is false appends
     * "label: text, " in the fixed order accounts, senders, subjects, receivers, CCs. The result
     * becomes the single argument of the trigger_k9_mail_received_default_name string.
     */
    private String buildDescription(Context context, boolean allAccounts, String accounts, boolean allSenders,
                String senders, boolean allSubjects, String subjects, boolean allReceivers, String receivers,
                boolean allCcs, String ccs) {
        StringBuilder descriptionBuilder = new StringBuilder(50);
        if (!allAccounts) {
            descriptionBuilder.append(context.getString(R.string.accounts));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(accounts);
            descriptionBuilder.append(", ");
        }
        if (!allSenders) {
            descriptionBuilder.append(context.getString(R.string.senders));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(senders);
            descriptionBuilder.append(", ");
        }
        if (!allSubjects) {
            descriptionBuilder.append(context.getString(R.string.subjects));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(subjects);
            descriptionBuilder.append(", ");
        }
        if (!allReceivers) {
            descriptionBuilder.append(context.getString(R.string.receivers));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(receivers);
            descriptionBuilder.append(", ");
        }
        if (!allCcs) {
            descriptionBuilder.append(context.getString(R.string.ccs));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(ccs);
            descriptionBuilder.append(", ");
        }
        // When no segment is appended, the builder is empty. Any segment adds at least the four
        // characters of ": " and ", ", so a length of 2 or less only happens when every all-flag
        // is true. Example: with all five flags true the length is 0, and the text becomes the
        // "all" resource string.
        if (descriptionBuilder.length() <= 2) {
            descriptionBuilder = new StringBuilder(5);
            descriptionBuilder.append(context.getString(R.string.all));
        }

        return context.getResources().getString(R.string.trigger_k9_mail_received_default_name,
                descriptionBuilder.toString());
    }

    @Override
    public String getDefaultName(Context context) {
        // Uses this instance's saved fields, whereas initSettingsView calls buildDescription with
        // live widget values.
        return buildDescription(context, allMailAccounts, mailAccounts, allSenders, senders, allSubjects, subjects,
                allReceivers, receivers, allCcs, ccs);
    }

    @Override
    public boolean register(ActionManagerService service) {
        // Returns true unconditionally. The service holds this exact instance, and unregister must
        // remove the same one.
        service.addTriggerListener((TriggerListener) this);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        service.removeTriggerListener((TriggerListener) this);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
        // A disabled trigger returns false before it looks at the action, so its intents are
        // reported as not handled.
        if (!isEnabled()) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        String action = intent.getAction();

        // Returns true for the matching action even when the filters later reject the mail,
        // because the filtering happens inside executeIfMatched, which returns nothing.
        if ("com.fsck.k9.intent.action.EMAIL_RECEIVED".equals(action)) {
            // Each string extra is passed through firstNonNull with "" as the second argument.
            // resolveMatchesFilter calls matches on these values, so they must not be null when a
            // filter is active.
            String account = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.ACCOUNT"), "");
            String folder = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.FOLDER"), "");
            String receiverAddress = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.TO"), "");
            String senderAddress = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.FROM"), "");
            // FROM_SELF reads as false when the extra is missing.
            boolean fromSelf = intent.getBooleanExtra("com.fsck.k9.intent.extra.FROM_SELF", false);
            String subject = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.SUBJECT"), "");
            // getSerializableExtra yields null when the date extra is absent, and executeIfMatched
            // handles that case.
            Date sentDate = (Date) intent.getSerializableExtra("com.fsck.k9.intent.extra.SENT_DATE");
            String cc = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.CC"), "");
            String bcc = Preconditions.firstNonNull(intent.getStringExtra("com.fsck.k9.intent.extra.BCC"), "");
            executeIfMatched(service, account, folder, receiverAddress, senderAddress, fromSelf, subject, sentDate, cc, bcc);
            return true;
        }
        return false;
    }

    private void executeIfMatched(ActionManagerService service, String account,
            String folder, String receiverAddress, String senderAddress, boolean fromSelf, String subject,
            Date sentDate, String cc, String bcc) {
        ExecutionContext executionContext = new ExecutionContext(service);

        // The variables are built before any filter runs. Every extra, including folder,
        // from-self, sent date and BCC, which no filter checks, is therefore available to the
        // flows if they execute.
        Variables variables = new Variables(service.getGlobalVariables(), this);
        variables.set(Variables.K9_ACCOUNT, account);
        variables.set(Variables.K9_FOLDER, folder);
        variables.set(Variables.K9_TO, receiverAddress);
        variables.set(Variables.K9_FROM, senderAddress);
        variables.set(Variables.K9_FROM_SELF, fromSelf);
        variables.set(Variables.K9_SUBJECT, subject);
        // A missing date is stored as -1. Otherwise the value is milliseconds since the epoch from
        // Date.getTime; for example, a date one second after the epoch becomes 1000.
        variables.set(Variables.K9_SENT_DATE, sentDate == null ? -1 : sentDate.getTime());
        variables.set(Variables.K9_CC, cc);
        variables.set(Variables.K9_BCC, bcc);

        // Filters run in the order accounts, senders, subjects, receivers, CCs. The first one that
        // fails logs at FINE and returns without executing flows. A filter whose all-flag is true
        // is skipped entirely, so its pattern text has no effect.
        if (!allMailAccounts) {
            if (!resolveMatchesFilter(mailAccounts, account)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Account " + account + " does not match filter " + mailAccounts +
                            ".");
                }
                return;
            }
        }
        if (!allSenders) {
            if (!resolveMatchesFilter(senders, senderAddress)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Sender " + senderAddress + " does not match filter " + senders +
                            ".");
                }
                return;
            }
        }
        if (!allSubjects) {
            if (!resolveMatchesFilter(subjects, subject)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Subject " + subject + " does not match filter " + subjects +
                            ".");
                }
                return;
            }
        }
        if (!allReceivers) {
            if (!resolveMatchesFilter(receivers, receiverAddress)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Receiver " + receiverAddress + " does not match filter " + receivers +
                            ".");
                }
                return;
            }
        }
        if (!allCcs) {
            if (!resolveMatchesFilter(ccs, cc)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " CC " + cc + " does not match filter " + ccs +
                            ".");
                }
                return;
            }
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }
        // Reached only when every active filter matched, or when all five all-flags are true.
        Trigger.executeFlows(executionContext, this, variables);
    }

    /**
     * Parses the filter text into patterns and returns true on the first pattern whose
     * glob-derived regular expression matches. String.matches requires the whole value to match,
     * not a substring. If no pattern matches, or the parsed list is empty, it returns false.
     * Despite the parameter name, the value is whichever mail field is being filtered.
     */
    private boolean resolveMatchesFilter(String filter, String accountName) {
        for (String accountPattern : ListParser.parseLine(filter)) {
            if (accountName.matches(GlobUtils.globToRegex(accountPattern))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup parent, Trigger2 trigger) {
        // Inflating with parent as root attaches the layout to parent, which is why every
        // findViewById below and in saveSettingsView searches parent.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_k9_mail_received, parent);

        final CheckBox allMailAccountsCheckBox = (CheckBox) parent.findViewById(R.id.all_mail_accounts_check_box);
        final EditText mailAccountsEditText = (EditText) parent.findViewById(R.id.mail_accounts_edit_text);
        final CheckBox allSendersCheckBox = (CheckBox) parent.findViewById(R.id.all_senders_check_box);
        final EditText sendersEditText = (EditText) parent.findViewById(R.id.senders_edit_text);
        final CheckBox allSubjectsCheckBox = (CheckBox) parent.findViewById(R.id.all_subjects_check_box);
        final EditText subjectsEditText = (EditText) parent.findViewById(R.id.subjects_edit_text);
        final CheckBox allReceiversCheckBox = (CheckBox) parent.findViewById(R.id.all_receivers_check_box);
        final EditText receiversEditText = (EditText) parent.findViewById(R.id.receivers_edit_text);
        final CheckBox allCcsCheckBox = (CheckBox) parent.findViewById(R.id.all_ccs_check_box);
        final EditText ccsEditText = (EditText) parent.findViewById(R.id.ccs_edit_text);

        // Values come from the trigger argument, not from this instance. Any other kind of
        // trigger, including null, gets the defaults: all boxes checked and empty texts.
        if (trigger instanceof K9MailReceivedTrigger) {
            K9MailReceivedTrigger k9AppReceivedTrigger = (K9MailReceivedTrigger) trigger;
            allMailAccountsCheckBox.setChecked(k9AppReceivedTrigger.allMailAccounts);
            mailAccountsEditText.setText(k9AppReceivedTrigger.mailAccounts);
            allSendersCheckBox.setChecked(k9AppReceivedTrigger.allSenders);
            sendersEditText.setText(k9AppReceivedTrigger.senders);
            allSubjectsCheckBox.setChecked(k9AppReceivedTrigger.allSubjects);
            subjectsEditText.setText(k9AppReceivedTrigger.subjects);
            allReceiversCheckBox.setChecked(k9AppReceivedTrigger.allReceivers);
            receiversEditText.setText(k9AppReceivedTrigger.receivers);
            allCcsCheckBox.setChecked(k9AppReceivedTrigger.allCcs);
            ccsEditText.setText(k9AppReceivedTrigger.ccs);
        } else {
            allMailAccountsCheckBox.setChecked(true);
            mailAccountsEditText.setText("");
            allSendersCheckBox.setChecked(true);
            sendersEditText.setText("");
            allSubjectsCheckBox.setChecked(true);
            subjectsEditText.setText("");
            allReceiversCheckBox.setChecked(true);
            receiversEditText.setText("");
            allCcsCheckBox.setChecked(true);
            ccsEditText.setText("");
        }
        // Disables each text field whose all box is checked, so the initial state matches the
        // loaded values before the user changes anything.
        updateEnabledStates(allMailAccountsCheckBox, mailAccountsEditText, allSendersCheckBox, sendersEditText,
                allSubjectsCheckBox, subjectsEditText, allReceiversCheckBox, receiversEditText, allCcsCheckBox,
                ccsEditText);

        // A box change updates both the enabled states and the previewed name. Text changes below
        // only update the name, since they cannot change which fields are enabled.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEnabledStates(allMailAccountsCheckBox, mailAccountsEditText, allSendersCheckBox, sendersEditText,
                        allSubjectsCheckBox, subjectsEditText, allReceiversCheckBox, receiversEditText,
                        allCcsCheckBox, ccsEditText);
                activity.setDefaultName(buildDescription(activity, allMailAccountsCheckBox.isChecked(), mailAccountsEditText.getText()
                        .toString(), allSendersCheckBox.isChecked(), sendersEditText.getText().toString(), allSubjectsCheckBox.isChecked
                        (), subjectsEditText.getText().toString(), allReceiversCheckBox.isChecked(), receiversEditText.getText()
                        .toString(), allCcsCheckBox.isChecked(), ccsEditText.getText().toString()));
            }
        };

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDescription(activity, allMailAccountsCheckBox.isChecked(), mailAccountsEditText.getText()
                        .toString(), allSendersCheckBox.isChecked(), sendersEditText
                        .getText()
                        .toString(), allSubjectsCheckBox.isChecked(), subjectsEditText
                        .getText()
                        .toString(), allReceiversCheckBox.isChecked(), receiversEditText
                        .getText()
                        .toString(), allCcsCheckBox.isChecked(), ccsEditText
                        .getText()
                        .toString()));
            }
        };

        // Listeners are attached only after the widgets are filled, so the setChecked and setText
        // calls above do not fire name updates.
        allMailAccountsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        mailAccountsEditText.addTextChangedListener(textWatcher);
        allSendersCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        sendersEditText.addTextChangedListener(textWatcher);
        allSubjectsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        subjectsEditText.addTextChangedListener(textWatcher);
        allReceiversCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        receiversEditText.addTextChangedListener(textWatcher);
        allCcsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        ccsEditText.addTextChangedListener(textWatcher);

        // Sets the preview once for the initial values, since no listener has fired yet.
        activity.setDefaultName(buildDescription(activity, allMailAccountsCheckBox.isChecked(), mailAccountsEditText.getText().toString(),
                allSendersCheckBox.isChecked(), sendersEditText.getText().toString(), allSubjectsCheckBox.isChecked(),
                subjectsEditText.getText().toString(), allReceiversCheckBox.isChecked(), receiversEditText.getText().toString(),
                allCcsCheckBox.isChecked(), ccsEditText.getText().toString()));
    }

    /**
     * A text field is editable only when its matching all box is unchecked.
     */
    private void updateEnabledStates(CheckBox allAccountsCheckBox, EditText accountsEditText, CheckBox allSendersCheckBox,
            EditText sendersEditText, CheckBox allSubjectsCheckBox, EditText subjectsEditText, CheckBox allReceiversCheckBox,
            EditText receiversEditText, CheckBox allCcsCheckBox, EditText ccsEditText) {
        accountsEditText.setEnabled(!allAccountsCheckBox.isChecked());
        sendersEditText.setEnabled(!allSendersCheckBox.isChecked());
        subjectsEditText.setEnabled(!allSubjectsCheckBox.isChecked());
        receiversEditText.setEnabled(!allReceiversCheckBox.isChecked());
        ccsEditText.setEnabled(!allCcsCheckBox.isChecked());
    }

    /**
     * Reads the widgets back by the same IDs initSettingsView used, so that layout must already be
     * inflated into parent. Pattern text is saved even when its all box is checked.
     */
    @Override
    public void saveSettingsView(ViewGroup parent) {
        CheckBox allMailAccountsCheckBox = (CheckBox) parent.findViewById(R.id.all_mail_accounts_check_box);
        allMailAccounts = allMailAccountsCheckBox.isChecked();

        EditText mailAccountsEditText = (EditText) parent.findViewById(R.id.mail_accounts_edit_text);
        mailAccounts = mailAccountsEditText.getText().toString();

        CheckBox allSendersCheckBox = (CheckBox) parent.findViewById(R.id.all_senders_check_box);
        allSenders = allSendersCheckBox.isChecked();

        EditText sendersEditText = (EditText) parent.findViewById(R.id.senders_edit_text);
        senders = sendersEditText.getText().toString();

        CheckBox allSubjectsCheckBox = (CheckBox) parent.findViewById(R.id.all_subjects_check_box);
        allSubjects = allSubjectsCheckBox.isChecked();

        EditText subjectsEditText = (EditText) parent.findViewById(R.id.subjects_edit_text);
        subjects = subjectsEditText.getText().toString();

        CheckBox allReceiversCheckBox = (CheckBox) parent.findViewById(R.id.all_receivers_check_box);
        allReceivers = allReceiversCheckBox.isChecked();

        EditText receiversEditText = (EditText) parent.findViewById(R.id.receivers_edit_text);
        receivers = receiversEditText.getText().toString();

        CheckBox allCcsCheckBox = (CheckBox) parent.findViewById(R.id.all_ccs_check_box);
        allCcs = allCcsCheckBox.isChecked();

        EditText ccsEditText = (EditText) parent.findViewById(R.id.ccs_edit_text);
        ccs = ccsEditText.getText().toString();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean base64) throws IOException {
        // Each value is written as its own element with an empty namespace. readXml recognises
        // exactly these element names, so a rename here must be mirrored there. Booleans are
        // written via String.valueOf as "true" or "false".
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "allMailAccounts").text(String.valueOf(allMailAccounts)).endTag("", "allMailAccounts");
        serializer.startTag("", "mailAccounts").text(mailAccounts).endTag("", "mailAccounts");
        serializer.startTag("", "allSenders").text(String.valueOf(allSenders)).endTag("", "allSenders");
        serializer.startTag("", "senders").text(senders).endTag("", "senders");
        serializer.startTag("", "allSubjects").text(String.valueOf(allSubjects)).endTag("", "allSubjects");
        serializer.startTag("", "subjects").text(subjects).endTag("", "subjects");
        serializer.startTag("", "allReceivers").text(String.valueOf(allReceivers)).endTag("", "allReceivers");
        serializer.startTag("", "receivers").text(receivers).endTag("", "receivers");
        serializer.startTag("", "allCcs").text(String.valueOf(allCcs)).endTag("", "allCcs");
        serializer.startTag("", "ccs").text(ccs).endTag("", "ccs");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException,
            XmlPullParserException {
        // Tracks the element whose text is being read. It is cleared at each end tag, so text
        // between elements is not assigned to the previous field.
        String name = null;
        while (true) {
            int eventType = parser.next();
            // Reading stops at the end of the document or at the closing trigger tag, leaving the
            // parser just past this trigger's content.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    break;
                }
                // text between elements belongs to no tag
                name = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                // Only text inside a known element changes a field. Unknown element names are
                // ignored, and fields with no text event keep their current values.
                // Boolean.parseBoolean yields true only for "true", ignoring case, so any other
                // text reads as false.
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(name)) {
                        this.name = value;
                    } else if ("enabled".equals(name)) {
                        enabled = Boolean.parseBoolean(value);
                    } else if ("allMailAccounts".equals(name)) {
                        allMailAccounts = Boolean.parseBoolean(value);
                    } else if ("mailAccounts".equals(name)) {
                        mailAccounts = value;
                    } else if ("allSenders".equals(name)) {
                        allSenders = Boolean.parseBoolean(value);
                    } else if ("senders".equals(name)) {
                        senders = value;
                    } else if ("allSubjects".equals(name)) {
                        allSubjects = Boolean.parseBoolean(value);
                    } else if ("subjects".equals(name)) {
                        subjects = value;
                    } else if ("allReceivers".equals(name)) {
                        allReceivers = Boolean.parseBoolean(value);
                    } else if ("receivers".equals(name)) {
                        receivers = value;
                    } else if ("allCcs".equals(name)) {
                        allCcs = Boolean.parseBoolean(value);
                    } else if ("ccs".equals(name)) {
                        ccs = value;
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same runtime class and equal base state from super.equals, then the
        // same five flags and five pattern texts. The pattern texts are compared even when the
        // matching flag says all.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        K9MailReceivedTrigger that = (K9MailReceivedTrigger) o;

        if (allCcs != that.allCcs) {
            return false;
        }
        if (allMailAccounts != that.allMailAccounts) {
            return false;
        }
        if (allReceivers != that.allReceivers) {
            return false;
        }
        if (allSenders != that.allSenders) {
            return false;
        }
        if (allSubjects != that.allSubjects) {
            return false;
        }
        // These calls dereference this instance's strings, so the pattern fields must not be null.
        if (!ccs.equals(that.ccs)) {
            return false;
        }
        if (!mailAccounts.equals(that.mailAccounts)) {
            return false;
        }
        if (!receivers.equals(that.receivers)) {
            return false;
        }
        if (!senders.equals(that.senders)) {
            return false;
        }
        if (!subjects.equals(that.subjects)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same ten fields that equals compares into the base hash with the
        // multiply-by-31 scheme, so equal triggers get equal hashes. Booleans count as 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (allMailAccounts ? 1 : 0);
        result = 31 * result + mailAccounts.hashCode();
        result = 31 * result + (allSenders ? 1 : 0);
        result = 31 * result + senders.hashCode();
        result = 31 * result + (allSubjects ? 1 : 0);
        result = 31 * result + subjects.hashCode();
        result = 31 * result + (allReceivers ? 1 : 0);
        result = 31 * result + receivers.hashCode();
        result = 31 * result + (allCcs ? 1 : 0);
        result = 31 * result + ccs.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Offers the name and the five pattern texts to the matcher. The all-flags are not passed,
        // so a pattern text can match even when its filter is switched off.
        return filter.matches(getName(), mailAccounts, senders, subjects,
                receivers, ccs);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the nine keys that executeIfMatched sets to the keys the base class reports. This
        // list must be updated whenever a variable is added there.
        Set<SettingKey> settingKeys = super.getVariables();
        settingKeys.addAll(Arrays.asList(new SettingKey[] {
                Variables.K9_ACCOUNT,
                Variables.K9_FOLDER,
                Variables.K9_TO,
                Variables.K9_FROM,
                Variables.K9_FROM_SELF,
                Variables.K9_SUBJECT,
                Variables.K9_SENT_DATE,
                Variables.K9_CC,
                Variables.K9_BCC
        }));
        return settingKeys;
    }

}
