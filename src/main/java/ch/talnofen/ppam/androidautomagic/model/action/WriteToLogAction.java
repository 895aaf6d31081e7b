/*
 * Writes one line to the application log at INFO level, with the flow and action identified by
 * LogFormatter followed by the action's text after variable substitution. execute does the
 * resolving and logging in a BackgroundTask2. Its onFinished reports completion to the flow, with
 * a null error on success or the caught Throwable on failure. readXml and writeXml persist the
 * name settings and text as child elements. createEditorView and readEditorView move the text
 * between the field and a single EditText, refreshing the suggested name on each edit.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WriteToLogAction extends Action {

    private static final Logger log = Logger.getLogger(WriteToLogAction.class.getName());

    /**
     * Template possibly containing variables; it starts as "" instead of null because equals,
     * hashCode and matchesFilter dereference it.
     */
    private String text = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, text);
    }

    /**
     * Takes the text as a parameter so the editor can build a name from unsaved field contents as
     * well as from the stored text.
     */
    private String buildDefaultName(Context context, String text) {
        return context.getResources().getString(R.string.action_write_to_log_default_name, text);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection incomingConnection,
                        final FlowItem parent, final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                // Variables are resolved at run time against this run's flowContext, so the same
                // action logs different values in different runs.
                String renderedText = VariableResolver.formatWithFlowContext(flowContext, text);
                // The guard skips building the message string when INFO logging is disabled.
                if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO, LogFormatter.format(flow, WriteToLogAction.this) + " " + renderedText);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The result is unused; the call sits inside the try so that a failure from
                    // doInBackground reaches the catch below.
                    getResult();
                    // A null error tells the flow the action succeeded, so it can move on past
                    // this element.
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) parent, WriteToLogAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (log.isLoggable(Level.SEVERE)) {
                        log.log(Level.SEVERE, LogFormatter.format(flow, WriteToLogAction.this) + " failed", t);
                    }
                    // The flow is still notified, with the throwable, so a failure ends this
                    // action instead of leaving the flow waiting.
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) parent, WriteToLogAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeHelperElements) throws IOException {
        // readXml matches elements by tag name, so the order written here is not required when
        // reading back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "text").text(text).endTag("", "text");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // tagName holds the most recent start tag, so each TEXT event is assigned to the field of
        // the element it sits in.
        String tagName = null;
        int eventType;
        do {
            // Consumes events up to the closing action tag, leaving the parser on that tag for the
            // caller.
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    // This local shadows the field of the same name, which is why the text element
                    // is assigned through this.text.
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // parseBoolean yields true only for "true" in any case, so any other
                            // content reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("text".equals(tagName)) {
                            this.text = text;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // An empty element such as an empty text tag produces no TEXT event, so its
                    // field keeps its previous value. Unknown tags are ignored.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text following a closing tag belongs to no element
                    tagName = null;
                    break;
            }

        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with viewGroup as root attaches the layout to it, so the lookups below search
        // the new views.
        inflater.inflate(R.layout.action_write_to_log, viewGroup);

        final EditText textEditText = (EditText) viewGroup.findViewById(R.id.text_edit_text);
        // The check fails for null or another action type, leaving the field empty for a new
        // action.
        if (actionConfig instanceof WriteToLogAction) {
            WriteToLogAction writeToLogAction = (WriteToLogAction) actionConfig;
            textEditText.setText(String.valueOf(writeToLogAction.text));
        }

        ScriptHelper.attach(activity.getApplicationContext(), textEditText);

        textEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the suggested name from the live field contents on every edit, before
                // anything is saved into text.
                activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
            }
        });
        // Sets the suggested name once for the initial contents, since the watcher only fires on
        // later edits.
        activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText textEditText = (EditText) viewGroup.findViewById(R.id.text_edit_text);
        // Uses the same id as createEditorView; the edited value only reaches text through this
        // call.
        text = textEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes exactly means a subclass instance is never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base class compares the settings it owns before the text is compared here.
        if (!super.equals(o)) {
            return false;
        }

        WriteToLogAction that = (WriteToLogAction) o;

        //noinspection RedundantIfStatement
        if (!text.equals(that.text)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with text, matching the fields equals compares.
        int result = super.hashCode();
        result = 31 * result + text.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Searches both the action name and the raw text template.
        return stringMatcher.matches(getName(), text);
    }
}
