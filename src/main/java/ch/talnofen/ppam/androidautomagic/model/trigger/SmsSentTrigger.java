/*
 * Defines a trigger for sent SMS messages. Its settings are either all receivers or a list of
 * receivers, plus an optional text filter. Registering it only reports that the trigger is
 * unavailable under the permission policy, and then returns false. The three settings move from
 * the settings view into fields through saveSettingsView, out to XML through writeXml and back in
 * through readXml. They feed the generated default name, equality, hashing and filter matching.
 * While the settings screen is open, listeners rebuild the default name from the widgets' current
 * contents, because the fields change only when saveSettingsView runs.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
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
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactNumberPicker;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SmsSentTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(SmsSentTrigger.class.getName());

    /**
     * When true, the receivers list is left out of the default name and its editor is disabled in
     * the settings view.
     */
    private boolean allReceivers;

    /**
     * Starts empty rather than null, so buildName, equals and hashCode can call methods on it
     * directly.
     */
    private String receivers = "";

    private String containedString = "";

    private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private ContentObserver contentObserver;

    /**
     * Replaced by a fresh empty set on each unregister.
     */
    private HashSet<Long> observedIds = new HashSet<>();

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Always a WARNING, whatever the device; the message embeds the key that the component
        // registry maps to this class.
        return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_unavailable_due_to_permission_policy, ComponentRegistry.INSTANCE.getTriggerKeysByClass().get(getClass())));
    }

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, allReceivers, receivers, containedString);
    }

    /**
     * Appends localized parts to the base name. The all flag takes precedence, so receivers appear
     * only when all is false and the list is non-empty. For example, all false, receivers "123"
     * and text "hi" give the base name, then the "to" word, "123", the "containing" word and "hi",
     * each separated by a space.
     */
    private String buildName(Context context, boolean all, String receivers, String text) {
        final StringBuilder name = new StringBuilder(context.getResources().getString(R.string.trigger_sms_sent_default_name));
        if (all) {
            name.append(' ').append(context.getString(R.string.all));
        } else if (receivers.length() > 0) {
            name.append(' ').append(context.getString(R.string.to)).append(' ').append(receivers);
        }
        if (text.length() > 0) {
            name.append(' ').append(context.getString(R.string.containing)).append(' ').append(text);
        }
        return name.toString();
    }

    // This trigger is never available; the user is informed about the permission policy instead
    @Override
    public boolean register(ActionManagerService context) {
        // The notification is linked to the first attached flow, or to none when no flow uses this
        // trigger.
        Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
        context.showErrorNotification(context.getString(R.string.error_title),
                context.getString(R.string.trigger_unavailable_due_to_permission_policy, ComponentRegistry.INSTANCE.getTriggerKeysByClass().get(getClass())),
                flow, -1);
        return false;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // The null check makes repeated unregister calls harmless, and clearing the field stops a
        // later call from unregistering the same observer again.
        if (contentObserver != null) {
            service.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        observedIds = new HashSet<>();

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean externalData) throws IOException {
        // Element names must match those readXml looks for, but readXml matches by name, so
        // element order does not matter to it. Booleans are written as "true" or "false" so that
        // Boolean.parseBoolean reads them back.
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "enabled");
        serializer.text(String.valueOf(enabled));
        serializer.endTag("", "enabled");

        serializer.startTag("", "allReceivers");
        serializer.text(String.valueOf(allReceivers));
        serializer.endTag("", "allReceivers");

        serializer.startTag("", "receivers");
        serializer.text(receivers);
        serializer.endTag("", "receivers");

        serializer.startTag("", "containedString");
        serializer.text(containedString);
        serializer.endTag("", "containedString");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the most recent start tag, so the text event that follows can be routed to the
        // matching field.
        String nodeName = null;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                nodeName = parser.getName();
            } else if (type == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Text outside a known element is ignored here, such as whitespace between tags
                // after nodeName was reset.
                if (nodeName != null) {
                    if ("useDefaultName".equals(nodeName)) {
                        // parseBoolean yields true only for "true", ignoring case; any other text
                        // becomes false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(nodeName)) {
                        this.name = text;
                    } else if ("enabled".equals(nodeName)) {
                        this.enabled = Boolean.parseBoolean(text);
                    } else if ("allReceivers".equals(nodeName)) {
                        this.allReceivers = Boolean.parseBoolean(text);
                    } else if ("receivers".equals(nodeName)) {
                        this.receivers = text;
                    } else if ("containedString".equals(nodeName)) {
                        this.containedString = text;
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // Reading stops at this trigger's own closing tag, leaving the caller's parser
                // just past it; an unexpected end of document also ends the loop.
                if ("trigger".equals(parser.getName())) {
                    break;

                } else {
                    // Clearing the name means only text directly inside an element is applied. An
                    // empty element, such as an empty receivers element, produces no text event,
                    // so the field keeps its previous value.
                    nodeName = null;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 trigger) {
        final LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_sms_sent, viewGroup);

        final CheckBox allSmsReceiversCheckBox = (CheckBox) viewGroup.findViewById(R.id.all_sms_receivers_check_box);
        final EditText receiversEditText = (EditText) viewGroup.findViewById(R.id.sms_receivers_edit_text);
        final Button pickNumberButton = (Button) viewGroup.findViewById(R.id.pick_number_button);
        final EditText containedStringEditText = (EditText) viewGroup.findViewById(R.id.contained_string_edit_text);

        // When the passed trigger is of another type, the text fields stay empty and the check box
        // defaults to all receivers.
        if (trigger instanceof SmsSentTrigger) {
            final SmsSentTrigger smsTrigger = (SmsSentTrigger) trigger;
            allSmsReceiversCheckBox.setChecked(smsTrigger.allReceivers);
            receiversEditText.setText(String.valueOf(smsTrigger.receivers));
            containedStringEditText.setText(String.valueOf(smsTrigger.containedString));
        } else {
            allSmsReceiversCheckBox.setChecked(true);
        }

        ScriptHelper.attach(triggerActivity.getApplicationContext(), receiversEditText);
        ScriptHelper.attach(triggerActivity.getApplicationContext(), containedStringEditText);

        // The receivers editor and contact button are usable only when not matching all receivers.
        // This initial state must be set here, because the listener below fires only on later
        // changes.
        receiversEditText.setEnabled(!allSmsReceiversCheckBox.isChecked());
        pickNumberButton.setEnabled(!allSmsReceiversCheckBox.isChecked());
        ContactNumberPicker.bindContactPicker(triggerActivity, pickNumberButton);

        allSmsReceiversCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                receiversEditText.setEnabled(!allSmsReceiversCheckBox.isChecked());
                pickNumberButton.setEnabled(!allSmsReceiversCheckBox.isChecked());

                triggerActivity.setDefaultName(buildName(triggerActivity, allSmsReceiversCheckBox.isChecked(), receiversEditText.getText().toString(),
                        containedStringEditText.getText().toString()));
            }
        });

        // One watcher serves both text fields, since a change in either alters the default name.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildName(triggerActivity, allSmsReceiversCheckBox.isChecked(), receiversEditText.getText().toString(),
                        containedStringEditText.getText().toString()));
            }
        };

        receiversEditText.addTextChangedListener(textWatcher);
        containedStringEditText.addTextChangedListener(textWatcher);

        // Sets the default name once for the initial widget state, before any listener has fired.
        triggerActivity.setDefaultName(buildName(triggerActivity, allSmsReceiversCheckBox.isChecked(), receiversEditText.getText().toString(),
                containedStringEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup viewGroup, int requestCode, int resultCode, Intent intent) {
        // Only request code 1 with an OK result and a non-null intent is handled; the picked
        // contact goes to the picker helper to be appended to the receivers field.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK) && (intent != null)) {
            ContactNumberPicker.onContactPickedAppend(triggerActivity, (EditText) viewGroup.findViewById(R.id.sms_receivers_edit_text), intent, true);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup viewGroup) {
        // Copies widget state into the fields; only this method commits the edits made in the
        // settings view.
        allReceivers = ((CheckBox) viewGroup.findViewById(R.id.all_sms_receivers_check_box)).isChecked();
        receivers = ((EditText) viewGroup.findViewById(R.id.sms_receivers_edit_text)).getText().toString();
        containedString = ((EditText) viewGroup.findViewById(R.id.contained_string_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps instances of any subclass unequal to this class, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SmsSentTrigger that = (SmsSentTrigger) o;

        return allReceivers == that.allReceivers
                && containedString.equals(that.containedString)
                && receivers.equals(that.receivers);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same three fields that equals compares, on top of the superclass hash, so
        // equal triggers hash alike.
        result = 31 * result + (allReceivers ? 1 : 0);
        result = 31 * result + receivers.hashCode();
        result = 31 * result + containedString.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Passes the name, receivers and contained text to the matcher, which decides how they are
        // combined.
        return stringMatcher.matches(getName(), receivers, containedString);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds to the set the superclass returns, so the result holds the inherited variables plus
        // the trigger, time, receiver and text entries; duplicates collapse in the set.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.TRIGGER);
        result.add(Variables.TRIGGERTIME);
        result.add(Variables.SMS_RECEIVER);
        result.add(Variables.SMS_TEXT);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // Always asks for READ_CONTACTS alone; the view argument is not consulted.
        return new RequiredPermissions(Permission.READ_CONTACTS);
    }

}
