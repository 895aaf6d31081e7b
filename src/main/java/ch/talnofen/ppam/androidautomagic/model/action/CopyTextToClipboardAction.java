/*
 * Defines a flow action that resolves variables in a stored text and writes the result to the
 * system clipboard. The single text field passes between the editor, XML storage and execution.
 * createEditorView fills and watches the edit field, and readEditorView copies it back into text.
 * writeXml and readXml store it next to useDefaultName and name. execute resolves it in a
 * BackgroundTask2, then in onFinished writes it to the clipboard and reports to
 * flow.actionFinished: null on success, the caught Throwable on failure.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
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

public class CopyTextToClipboardAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(CopyTextToClipboardAction.class.getName());

    /**
     * Raw template as the user typed it, still holding unresolved variables. It starts as the
     * empty string because equals and hashCode call methods on it without a null check.
     */
    private String text = "";

    @Override
    public String getDefaultName(final Context context) {
        // The default name is built from the unresolved text, so it shows the variable syntax
        // rather than a resolved value.
        return formatDefaultName(context, text);
    }

    /**
     * Takes the text as a parameter instead of reading the field, so the editor can preview a name
     * from text that has not been saved yet.
     */
    private String formatDefaultName(final Context context, final String text) {
        Resources r = context.getResources();
        return r.getString(R.string.action_copy_text_to_clipboard_default_name, text);
    }

    @Override
    public void execute(final Flow flow,
            final FlowContext flowContext,
            final FlowConnection conn,
            final FlowItem endFlowItem,
            final ExecutionContext context) {

        new BackgroundTask2<Void>() {
            // Carries the resolved value from doInBackground to onFinished; it is only read after
            // getResult has returned without throwing.
            private String resolvedText;

            @Override
            public Void doInBackground() {
                // Resolution happens at execution time against this run's flow context, so the
                // same action can copy different text on each run.
                resolvedText = VariableResolver.formatWithFlowContext(flowContext, text);

                return null;
            }

            @Override
            protected void onFinished() {
                Throwable throwable = null;
                try {
                    // The Void value is ignored; the call is there so that a failure recorded
                    // while resolving reaches the catch below instead of copying stale or null
                    // text.
                    getResult();

                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO,
                                LogFormatter.format(flow, CopyTextToClipboardAction.this) + " Copying text '" + resolvedText +
                                        "' to clipboard");
                    }

                    ActionManagerService actionManagerService = context.getActionManager();
                    //noinspection deprecation
                    ClipboardManager clipboard =
                            (ClipboardManager) actionManagerService.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Uses the deprecated android.text.ClipboardManager, whose setText stores
                    // plain text only.
                    clipboard.setText(resolvedText);

                    // A null throwable tells the flow that the action succeeded.
                    flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, CopyTextToClipboardAction.this,
                            null, context);
                } catch (Throwable e) {
                    throwable = e;

                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, CopyTextToClipboardAction.this) +
                                " failed", e);
                    }

                    // Unlike the directory action, the caught Throwable is passed on as is rather
                    // than wrapped in an ActionException.
                    flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, CopyTextToClipboardAction.this,
                            throwable, context);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer out,
            final boolean duplicate) throws IOException {
        // The three elements are written in a fixed order, but readXml matches them by tag name,
        // so order does not matter when reading back.
        out.startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        out.startTag("", "name")
                .text(name)
                .endTag("", "name");

        out.startTag("", "text")
                .text(text)
                .endTag("", "text");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser in,
            final ImportState importState) throws IOException, XmlPullParserException {

        // Name of the element whose text is being read. It is cleared on every END_TAG so
        // whitespace between elements is not assigned to the previous field.
        String currentTag = null;

        loop:
        while (true) {
            int eventType = in.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = in.getName();
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;

                    String endTag = in.getName();
                    // Stops at the closing action tag so the caller's parser continues after this
                    // action; END_DOCUMENT also ends the loop if the input is cut short.
                    if ("action".equals(endTag)) {
                        break loop;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // This local shadows the field, which is why the assignment below needs
                    // this.text.
                    String text = in.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean yields true only for "true" in any case; any
                            // other text becomes false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("text".equals(currentTag)) {
                            this.text = text;
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break loop;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity,
            final ViewGroup layout,
            final ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_copy_text_to_clipboard, layout);

        final EditText textEdit = (EditText) layout.findViewById(R.id.text_edit_text);

        // The field is prefilled only when editing an existing action of this type; a new action
        // keeps the layout's initial text.
        if (actionConfig instanceof CopyTextToClipboardAction) {
            CopyTextToClipboardAction tta = (CopyTextToClipboardAction) actionConfig;
            textEdit.setText(String.valueOf(tta.text));
        }
        ScriptHelper.attach(actionActivity.getApplicationContext(), textEdit);

        // Keeps the activity's suggested default name in step with every edit of the text.
        textEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                actionActivity.setDefaultName(formatDefaultName(actionActivity,
                        textEdit.getText().toString()));
            }
        });

        // Sets the default name once at startup, because the watcher fires only on later changes.
        actionActivity.setDefaultName(formatDefaultName(actionActivity, textEdit.getText().toString()));
    }

    @Override
    public void readEditorView(final ViewGroup layout) {
        EditText textEdit = (EditText) layout.findViewById(R.id.text_edit_text);
        // Stores the raw text with no resolution or validation; variables are resolved only in
        // execute.
        text = textEdit.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        CopyTextToClipboardAction action = (CopyTextToClipboardAction) o;

        // Two actions are equal only if the superclass fields and the text both match; hashCode
        // below combines the same values.
        if (!text.equals(action.text)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + text.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The action matches a filter by its name or by its raw text.
        return stringMatcher.matches(getName(), text);
    }
    
}
