/*
 * Watches one content URI through a ContentResolver observer and runs this trigger's flows each
 * time the provider reports a change there, passing the changed URI to the flows as a variable.
 * The two settings, the URI and whether changes below it also count, are saved and loaded as flat
 * child elements by writeXml and readXml. They are edited in a settings view that initSettingsView
 * fills and saveSettingsView copies back. register creates the observer and keeps it in a field,
 * and unregister releases it and clears the field.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.logging.LogFormatter.format;

/**
 * Content Provider Changed Trigger
 */
public class ContentProviderChangedTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(ContentProviderChangedTrigger.class.getName());

    /**
     * Parsed with Uri.parse only at registration; equals and hashCode dereference it, so it must
     * stay non-null.
     */
    private String contentUri = "content://";

    private boolean notifyForDescendants = true;

    /**
     * Non-null after register has run and cleared again by unregister, whose null check makes a
     * second call skip the resolver.
     */
    private ContentObserver contentObserver;

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, contentUri);
    }

    /**
     * A null URI becomes an empty string so the formatted name never contains the text "null";
     * both getDefaultName and the editor's live name updates go through here.
     */
    private String formatDefaultName(Context context, String contentUri) {
        return context.getString(R.string.trigger_content_provider_changed_default_name, contentUri == null ? "" : contentUri);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // The no-argument Handler binds to the calling thread's Looper, so register must run on a
        // thread that has one, and onChange is delivered on that thread.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true also accepts change notifications that this observer itself
                // caused.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // The single-argument callback forwards with a null URI, so the CONTENT_URI
                // variable seen by flows can be null.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, format(ContentProviderChangedTrigger.this) + " action matches, executing flows");
                }

                // Each change gets its own execution context and variables layered over the
                // globals, so separate runs share only the global variables.
                ExecutionContext executionContext = new ExecutionContext(service);
                Variables initialVariables = new Variables(service.getGlobalVariables(), ContentProviderChangedTrigger.this);
                initialVariables.set(Variables.CONTENT_URI, uri);
                Trigger.executeFlows(executionContext, ContentProviderChangedTrigger.this, initialVariables);
            }
        };

        try {
            // Any exception while parsing or registering, for example one thrown by the resolver,
            // is logged and reported as false rather than propagated to the caller.
            service.getContentResolver().registerContentObserver(Uri.parse(contentUri), notifyForDescendants, contentObserver);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, format(this) + " Could not register trigger for uri " + contentUri, e);
            }
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        if (contentObserver != null) {
            service.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean toBackup) throws IOException {
        // Writes five sibling elements; their tag names must match those readXml compares against,
        // or the values are lost on import.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "contentUri").text(contentUri).endTag("", "contentUri");
        serializer.startTag("", "notifyForDescendants").text(String.valueOf(notifyForDescendants)).endTag("", "notifyForDescendants");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Unknown element names are recorded but match no branch below, so their text
                    // is skipped.
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag == null) {
                        break;
                    }

                    if ("useDefaultName".equals(currentTag)) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text reads as false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("contentUri".equals(currentTag)) {
                        contentUri = text;
                    } else if ("notifyForDescendants".equals(currentTag)) {
                        notifyForDescendants = Boolean.parseBoolean(text);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Stops at this trigger's own closing element so the caller's parser resumes
                    // right after it.
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup editorParent, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_content_provider_changed, editorParent);

        final EditText contentUriEditText = (EditText) editorParent.findViewById(R.id.content_uri_edit_text);
        Button contentUriPickerButton = (Button) editorParent.findViewById(R.id.content_uri_picker_button);
        final CheckBox notifyForDescendantsCheckBox = (CheckBox) editorParent.findViewById(R.id.notify_for_descendants_check_box);

        if (currentTrigger instanceof ContentProviderChangedTrigger) {
            ContentProviderChangedTrigger trigger = (ContentProviderChangedTrigger) currentTrigger;

            contentUriEditText.setText(trigger.contentUri);
            notifyForDescendantsCheckBox.setChecked(trigger.notifyForDescendants);
        } else {
            contentUriEditText.setText("content://");
            notifyForDescendantsCheckBox.setChecked(false);
        }

        // Keeps the suggested default name in step with the typed URI on every edit.
        contentUriEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String contentUri = EditTextValidator.readUri(contentUriEditText);
                triggerActivity.setDefaultName(formatDefaultName(triggerActivity, contentUri));
            }
        });

        contentUriPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers a fixed list of SMS/MMS strings plus framework contract URIs;
                // the dialog gets the edit text and its current contents.
                ArrayList<String> uris = new ArrayList<>();
                uris.add("content://sms");
                uris.add("content://mms");
                uris.add("content://mms-sms/");
                uris.add(CalendarContract.CONTENT_URI.toString());
                uris.add(CalendarContract.Events.CONTENT_URI.toString());
                uris.add(CallLog.CONTENT_URI.toString());
                uris.add(CallLog.Calls.CONTENT_URI.toString());
                uris.add(Preconditions.requireNonNull(ContactsContract.Contacts.CONTENT_URI).toString());
                uris.add(UserDictionary.CONTENT_URI.toString());

                SelectionDialogs.showSingleSelectDialog(triggerActivity, contentUriEditText, triggerActivity.getString(R.string.select_uri_title), uris, contentUriEditText.getText().toString());
            }
        });

        // The watcher was added after the initial setText, so it never fired for that text; the
        // default name is therefore computed once here.
        String contentUri = EditTextValidator.readUri(contentUriEditText);

        triggerActivity.setDefaultName(formatDefaultName(triggerActivity, contentUri));
    }

    @Override
    public void saveSettingsView(ViewGroup editorParent) {
        EditText contentUriEditText = (EditText) editorParent.findViewById(R.id.content_uri_edit_text);
        // The raw text is stored, not the readUri result used for the name preview, so the saved
        // URI is exactly what was typed.
        contentUri = contentUriEditText.getText().toString();

        CheckBox notifyForDescendantsCheckBox = (CheckBox) editorParent.findViewById(R.id.notify_for_descendants_check_box);
        notifyForDescendants = notifyForDescendantsCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ContentProviderChangedTrigger that = (ContentProviderChangedTrigger) o;

        // Extends the superclass comparison with the URI and descendants flag; hashCode below
        // mixes the same two fields with the usual multiplier of 31 so equal triggers hash alike.
        if (notifyForDescendants != that.notifyForDescendants) return false;
        return contentUri.equals(that.contentUri);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + contentUri.hashCode();
        result = 31 * result + (notifyForDescendants ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), contentUri);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> triggerVariables = super.getVariables();

        // Advertises the variable that onChange sets, so flows know CONTENT_URI is available from
        // this trigger.
        triggerVariables.add(Variables.CONTENT_URI);

        return triggerVariables;
    }
}
