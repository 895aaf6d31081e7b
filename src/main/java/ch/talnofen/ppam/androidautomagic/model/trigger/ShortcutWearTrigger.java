/*
 * Runs a trigger's flows when an intent with the TRIGGER_SHORTCUT_WEAR action arrives and its
 * "title" extra exactly matches the configured title. register adds the trigger as a listener on
 * the ActionManagerService and then calls WearListenerService.refresh(); unregister reverses both
 * steps. On a match, handleIntent runs the flows with the sender's wear node as a variable. The
 * title is the only setting of its own: it is edited in the settings view, saved by
 * saveSettingsView, round-tripped through writeXml and readXml, and used in equals, hashCode,
 * filtering and the default name.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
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
import ch.talnofen.ppam.androidautomagic.wear.WearListenerService;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that waits for a Wear call from the watch.
 */
public class ShortcutWearTrigger extends Trigger implements TriggerListener {
    private static final Logger logger = Logger.getLogger(ShortcutWearTrigger.class.getName());

    /**
     * Must stay non-null: handleIntent, equals and hashCode call methods on it directly.
     */
    private String title = "";

    @Override
    public String getDefaultName(Context context) {
        // The default name embeds the current title through a format string resource, so it
        // changes whenever the title changes.
        return formatDefaultName(context, title);
    }

    /**
     * Takes the title as a parameter rather than reading the field, so the settings view can
     * preview a name for text that has not been saved yet.
     */
    private String formatDefaultName(Context context, String title) {
        return context.getResources().getString(R.string.trigger_shortcut_wear_default_name, title);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The listener is added before the refresh. Registration cannot fail here, so it always
     * reports success.
     */
    @Override
    public boolean register(ActionManagerService context) {
      context.addTriggerListener(this);
      WearListenerService.refresh();
      return true;
    }

    @Override
    public void unregister(ActionManagerService context) {
      context.removeTriggerListener(this);
      WearListenerService.refresh();
      if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }

    /**
     * Both the action and the title must match, and the title comparison is exact and
     * case-sensitive: a trigger titled "Lights" ignores an intent whose title extra is "lights". A
     * missing extra never matches because title is non-null. A matching intent still returns false
     * while the trigger is disabled, so true means flows were actually started.
     */
    @Override
    public boolean handleIntent(ActionManagerService context, BroadcastReceiver receiver, Intent intent) {
        if (("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SHORTCUT_WEAR".equals(intent.getAction()))
                && (title.equals(intent.getStringExtra("title")))) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            ExecutionContext executionContext = new ExecutionContext(context);
            Variables variables = new Variables(context.getGlobalVariables(), this);
            // A missing wear_node extra becomes the empty string, so flows always find the
            // variable defined.
            variables.set(Variables.WEAR_NODE, Preconditions.firstNonNull(intent.getStringExtra("wear_node"), ""));
            executeFlows(executionContext, this, variables);
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // The service hands a listener only the intents of the actions it lists.
        return new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SHORTCUT_WEAR"};
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean settingsExport) throws IOException {
        // Writes four elements in a fixed order; readXml accepts them in any order because it
        // matches on tag names.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "title").text(title).endTag("", "title");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the most recent start tag. Text is assigned only while a known tag is open, and
        // unknown tags are skipped.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    // For example, <title>Lights</title></trigger> gives START_TAG title, then
                    // TEXT "Lights", which sets title. The END_TAG for title clears currentTag,
                    // and the END_TAG for trigger returns.
                    currentTag = parser.getName();
                    break;
                // An empty element such as <title></title> produces no TEXT event, so the field
                // keeps its previous value, which is "" for a new trigger.
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("title".equals(currentTag)) {
                            title = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag here keeps whitespace text between elements from
                    // overwriting the last field that was read.
                    currentTag = null;
                    break;
            }
        }
    }

    // UI

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup settingsView, Trigger2 trigger) {
        // Inflates the title field into settingsView and fills it only when the edited trigger is
        // of this same type; otherwise the field starts as inflated.
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.trigger_shortcut_wear, settingsView);

        final EditText titleEditText = (EditText) triggerActivity.findViewById(R.id.title_edit_text);
        if (trigger instanceof ShortcutWearTrigger) {
            titleEditText.setText(((ShortcutWearTrigger) trigger).title);
        }
        // Each edit recomputes the default name shown by the activity, so the name follows the
        // typed title live.
        titleEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                triggerActivity.setDefaultName(formatDefaultName(triggerActivity, titleEditText.getText().toString()));
            }
        });
        // The watcher was added after setText, so it never saw the prefilled text. This call sets
        // the initial default name.
        triggerActivity.setDefaultName(formatDefaultName(triggerActivity, titleEditText.getText().toString()));
    }

    @Override
    public void saveSettingsView(ViewGroup settingsView) {

        EditText titleEditText = (EditText) settingsView.findViewById(R.id.title_edit_text);
        // EditText text converts to a non-null string, so title stays non-null as its field
        // comment requires.
        title = titleEditText.getText().toString();
    }

    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base class compares the inherited state; this override adds only the title.
        if (!super.equals(o)) return false;

        ShortcutWearTrigger that = (ShortcutWearTrigger) o;

        if (!title.equals(that.title)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the title into the parent hash with the usual multiplier 31, so objects equal
        // by equals get equal hash codes.
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A filter hit on either the display name or the title keeps the trigger visible.
        return stringMatcher.matches(getName(), title);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> set = super.getVariables();
        // Lists the variable that handleIntent sets for every run.
        set.add(Variables.WEAR_NODE);
        return set;
    }
}
