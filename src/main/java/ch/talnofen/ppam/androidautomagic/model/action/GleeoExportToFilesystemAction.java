package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Asks the Gleeo Time Tracker to export the entries between two dates to a file. The dates are
 * read from the two named variables, which must hold dates; the path may contain variables.
 */
public class GleeoExportToFilesystemAction extends Action {

    private static final Logger logger = Logger.getLogger(GleeoExportToFilesystemAction.class.getName());

    /**
     * Both fields hold variable names, not dates. They may contain placeholders that are resolved
     * at run time, and the variables they name must then hold Long values.
     */
    private String startVariable = Variables.EXPORT_START_TIME.getKey();
    private String endVariable = Variables.EXPORT_END_TIME.getKey();
    private String path = "";
    /**
     * These defaults must match the ones the editor fills in for a new action, including the
     * checked background box.
     */
    private boolean goToBackground = true;

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, startVariable, endVariable, path);
    }

    private String formatDefaultName(Context context, String startVariable, String endVariable, String path) {
        return context.getResources().getString(R.string.action_gleeo_export_to_filesystem_default_name, startVariable, endVariable, path);
    }

    /**
     * The version check runs first, on the calling thread. If it fails, a notification is shown
     * and the action ends with an ActionError without starting the background task.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext context) {
        final ActionManagerService service = context.getActionManager();

        if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 32)) {
            service.showNotification(
                    service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow,
                    -2
            );
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionError("Gleeo Time Tracker missing or too old"), context);
            return;
        }

        // Name resolution and the rate-limit wait run in the background. Reading the variables and
        // sending the intent happen in onFinished.
        new BackgroundTask2<Void>() {
            private String resolvedStartVariable;
            private String resolvedEndVariable;
            private String resolvedPath;

            @Override
            public Void doInBackground() {
                resolvedStartVariable = VariableResolver.formatWithFlowContext(flowContext, startVariable);
                resolvedEndVariable = VariableResolver.formatWithFlowContext(flowContext, endVariable);
                resolvedPath = VariableResolver.formatWithFlowContext(flowContext, path);

                // The intent is sent only after this wait returns.
                TimeRecorderHelper.waitForRateLimit();

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows a failure from doInBackground. It lands in the Throwable
                    // handler below, so the flow always receives an actionFinished call.
                    getResult();

                    // The lookup uses the resolved names, so a placeholder in a name selects the
                    // variable at run time.
                    final Object start = flowContext.getVariables().get(resolvedStartVariable);
                    final Object end = flowContext.getVariables().get(resolvedEndVariable);

                    // An unset variable gives null, which also fails these checks. Missing dates
                    // therefore end the action with an error rather than a cast failure.
                    if (!(start instanceof Long) || !(end instanceof Long)) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, GleeoExportToFilesystemAction.this) + " Variables " + resolvedStartVariable + " and " + resolvedEndVariable
                                    + " must contain dates but contain " + start + " and " + end);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoExportToFilesystemAction.this,
                                new ActionException(service.getString(R.string.could_not_export_gleeo_entries)), context);
                        return;
                    }

                    // The action string, MIME type and extra keys form the contract with the
                    // receiving app. If any of them changes, the request is no longer recognised.
                    Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.EXPORT_TO_FILESYSTEM");
                    intent.setType("application/x-androidtimerecorder");
                    intent.putExtra("start", (Long) start);
                    intent.putExtra("end", (Long) end);
                    intent.putExtra("path", resolvedPath);
                    intent.putExtra("go.to.background", goToBackground);
                    // The activity is started from the service rather than from an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);

                    try {
                        service.startActivity(intent);
                        // Success is reported as soon as the activity starts. It does not wait for
                        // the export file to be written.
                        flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoExportToFilesystemAction.this, null, context);
                    } catch (ActivityNotFoundException exception) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, GleeoExportToFilesystemAction.this), exception);
                        }
                        // The error notification carries a view intent for the store entry, so the
                        // user can install the missing app.
                        service.showErrorNotification(service.getString(R.string.gleeo_is_missing_title), service.getString(R.string.gleeo_is_missing_message), null, R.drawable.ic_stat_warn, -1,
                                new FlowError(service.getString(R.string.gleeo_is_missing_message), new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder"))));
                        flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoExportToFilesystemAction.this, exception, context);
                    }
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, GleeoExportToFilesystemAction.this) + " Could not export", t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoExportToFilesystemAction.this, t, context);
                }
            }
        }.start();
    }

    /**
     * Tag names must stay identical to those readXml compares against, or settings are lost on
     * reload.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "startVariable").text(startVariable).endTag("", "startVariable");
        serializer.startTag("", "endVariable").text(endVariable).endTag("", "endVariable");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "background").text(String.valueOf(goToBackground)).endTag("", "background");
    }

    /**
     * Reads until the closing "action" tag or the end of the document. Unknown tags are ignored,
     * and missing tags keep the current field values.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Cleared so that whitespace between elements is not assigned to the previous
                    // tag.
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("useDefaultName".equals(tagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tagName)) {
                        name = text;
                    } else if ("startVariable".equals(tagName)) {
                        startVariable = text;
                    } else if ("endVariable".equals(tagName)) {
                        endVariable = text;
                    } else if ("path".equals(tagName)) {
                        path = text;
                    } else if ("background".equals(tagName)) {
                        goToBackground = Boolean.parseBoolean(text);
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup outerLayout, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_gleeo_export_to_filesystem, outerLayout);

        final EditText startVariableEditText = (EditText) outerLayout.findViewById(R.id.start_variable_edit_text);
        final EditText endVariableEditText = (EditText) outerLayout.findViewById(R.id.end_variable_edit_text);
        final EditText pathEditText = (EditText) outerLayout.findViewById(R.id.file_path_edit_text);
        final CheckBox backgroundCheckBox = (CheckBox) outerLayout.findViewById(R.id.gleeo_in_background_check_box);

        // Any other config, including none for a new action, gets the same defaults as the field
        // initializers.
        if (actionConfig instanceof GleeoExportToFilesystemAction) {
            GleeoExportToFilesystemAction action = (GleeoExportToFilesystemAction) actionConfig;
            startVariableEditText.setText(action.startVariable);
            endVariableEditText.setText(action.endVariable);
            pathEditText.setText(action.path);
            backgroundCheckBox.setChecked(action.goToBackground);
        } else {
            startVariableEditText.setText(Variables.EXPORT_START_TIME.getKey());
            endVariableEditText.setText(Variables.EXPORT_END_TIME.getKey());
            pathEditText.setText("");
            backgroundCheckBox.setChecked(true);
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), startVariableEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), endVariableEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), pathEditText);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(formatDefaultName(actionActivity, startVariableEditText.getText().toString(),
                        endVariableEditText.getText().toString(), pathEditText.getText().toString()));
            }
        };
        // The listeners are attached after the fields are filled, so the initial setText calls do
        // not trigger them. That is why the default name is set explicitly below.
        startVariableEditText.addTextChangedListener(textWatcher);
        endVariableEditText.addTextChangedListener(textWatcher);
        pathEditText.addTextChangedListener(textWatcher);

        actionActivity.setDefaultName(formatDefaultName(actionActivity, startVariableEditText.getText().toString(),
                endVariableEditText.getText().toString(), pathEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup outerLayout) {
        startVariable = ((EditText) outerLayout.findViewById(R.id.start_variable_edit_text)).getText().toString();
        endVariable = ((EditText) outerLayout.findViewById(R.id.end_variable_edit_text)).getText().toString();
        path = ((EditText) outerLayout.findViewById(R.id.file_path_edit_text)).getText().toString();
        goToBackground = ((CheckBox) outerLayout.findViewById(R.id.gleeo_in_background_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GleeoExportToFilesystemAction that = (GleeoExportToFilesystemAction) o;
        // Assumes the three string fields are non-null.
        return goToBackground == that.goToBackground && startVariable.equals(that.startVariable)
                && endVariable.equals(that.endVariable) && path.equals(that.path);
    }

    /**
     * Mixes the same four fields that equals compares, so equal actions hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + startVariable.hashCode();
        result = 31 * result + endVariable.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + (goToBackground ? 1 : 0);
        return result;
    }

    /**
     * The background flag is not searchable.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), startVariable, endVariable, path);
    }
}
