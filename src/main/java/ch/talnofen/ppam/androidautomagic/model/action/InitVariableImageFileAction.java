/*
 * Loads an image file into a bitmap variable and also sets the image width and height variables
 * for a flow. When the action runs, execute resolves the path and the variable name against the
 * flow context inside a BackgroundTask2. onFinished then stores the bitmap and reports completion
 * to the flow, with or without an error. The editor methods fill the layout from an earlier
 * action, keep the default name current while the user types, and read the fields back. writeXml
 * and readXml persist the same four values under matching tag names.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.model.Variables.DEFAULT_VARIABLE;
import static ch.talnofen.ppam.androidautomagic.model.Variables.IMAGE_HEIGHT;
import static ch.talnofen.ppam.androidautomagic.model.Variables.IMAGE_WIDTH;

public class InitVariableImageFileAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableImageFileAction.class.getName());

    /**
     * Stored unresolved; it may contain placeholders, which are expanded against the flow context
     * each time the action runs.
     */
    private String filePath = "";
    /**
     * Also stored unresolved; when it contains a placeholder, getVariables cannot report it
     * because the real name is only known at run time.
     */
    private String variableName = DEFAULT_VARIABLE.getKey();

    @Override
    public String getDefaultName(final Context context) {
        // Builds the name from the saved fields; the editor calls the same helper with the live
        // text of its fields instead.
        return buildDefaultName(context, filePath, variableName);
    }

    /**
     * Takes the values as parameters so the editor can pass text that is still being edited,
     * before readEditorView has copied it into the fields.
     */
    private String buildDefaultName(final Context context, final String filePath, final String variableName) {
        return context.getResources().getString(R.string.action_init_variable_image_file_default_name, filePath, variableName);
    }

    /**
     * Returns at once; the real work happens on a BackgroundTask2, and the flow continues only
     * through actionFinished in onFinished, which is reached on both success and failure.
     */
    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection fcon,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        new BackgroundTask2() {
            // Written by the background step and read later in onFinished, so onFinished depends
            // on loadImage having resolved it first.
            private String resolvedName;

            @Override
            public Object doInBackground() throws IOException {
                return loadImage();
            }

            public Bitmap loadImage() throws IOException {
                // Both strings are resolved in the background step, so placeholders take the
                // values the flow context holds when the task runs.
                final String resolvedFileName = VariableResolver.formatWithFlowContext(context, filePath);
                resolvedName = VariableResolver.formatWithFlowContext(context, variableName);
                // The action manager and the constant 64000000L are handed unchanged to
                // BitmapUtils.loadBitmap, which produces the bitmap or throws IOException.
                return BitmapUtils.loadBitmap(resolvedFileName, executionContext.getActionManager(), 64000000L);
            }

            @Override
            protected void onFinished() {
                try {
                    Bitmap bitmap = (Bitmap) getResult();

                    // The variable is set even when the bitmap is null, while width and height are
                    // written only for a non-null bitmap and otherwise keep whatever values they
                    // had.
                    context.getVariables().set(resolvedName, bitmap);
                    if (bitmap != null) {
                        executionContext.trackBitmap(bitmap);
                        // Dimensions are stored as long; for example, a 1920 by 1080 image sets
                        // width 1920 and height 1080.
                        context.getVariables().set(IMAGE_WIDTH, (long) bitmap.getWidth());
                        context.getVariables().set(IMAGE_HEIGHT, (long) bitmap.getHeight());
                    }
                    // A null exception argument tells the flow that the action succeeded.
                    flow.actionFinished(context, fcon, (ActionElement) item, InitVariableImageFileAction.this,
                            null, executionContext);
                } catch (Throwable exception) {
                    // Any Throwable from the block above is logged only at FINE, then wrapped in
                    // an ActionException that carries its message, so the flow still receives a
                    // completion call.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, InitVariableImageFileAction.this), exception);
                    }
                    flow.actionFinished(context, fcon, (ActionElement) item, InitVariableImageFileAction.this,
                            new ActionException(exception.getMessage(), exception), executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes four sibling elements with an empty namespace; the tag names must stay identical to
     * the keys that readXml checks. actionManagerService and isExport are not used here.
     */
    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer out, final boolean isExport) throws IOException {
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "path").text(filePath).endTag("", "path");
        out.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    /**
     * Reads events until the closing action tag or the end of the document. START_TAG records the
     * current element name, and TEXT is assigned according to that name. Unknown tags are ignored,
     * and a field whose tag is absent keeps its current value.
     */
    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser in, final ImportState importState) throws IOException, XmlPullParserException {
        String key = null;
        while (true) {
            int eventType = in.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                key = in.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                final String thisTag = in.getName();
                if ("action".equals(thisTag)) {
                    break;
                }
                // Clearing the key after each closing tag stops whitespace text between elements
                // from being assigned to the element that just ended.
                key = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = in.getText();

                if (key == null) {
                    continue;
                }

                if ("useDefaultName".equals(key)) {
                    // Boolean.parseBoolean returns true only for the text "true", ignoring case;
                    // any other text gives false.
                    useDefaultName = Boolean.parseBoolean(value);
                } else if ("name".equals(key)) {
                    name = value;
                } else if ("path".equals(key)) {
                    filePath = value;
                } else if ("variable".equals(key)) {
                    variableName = value;
                }
            }
        }
    }

    /**
     * Inflates the layout into root and copies path and variable name only from an earlier action
     * of this same class. Any other oldAction, including null, gets an empty path and the default
     * variable name.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup root, final ActionConfig oldAction) {
        final LayoutInflater viewInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewInflater.inflate(R.layout.action_init_variable_image_file, root);

        final EditText filePathEditText = (EditText) root.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) root.findViewById(R.id.file_picker_button);
        final EditText variableEditText = (EditText) root.findViewById(R.id.variable_edit_text);

        if (oldAction instanceof InitVariableImageFileAction) {
            final InitVariableImageFileAction oldInitVariableImageFileAction = (InitVariableImageFileAction) oldAction;

            filePathEditText.setText(oldInitVariableImageFileAction.filePath);
            variableEditText.setText(oldInitVariableImageFileAction.variableName);
        } else {
            filePathEditText.setText("");
            variableEditText.setText(DEFAULT_VARIABLE.getKey());
        }

        // One watcher serves both fields, so an edit to either recomputes the default name from
        // the current path and the variable name as returned by
        // EditTextValidator.validateVariableName.
        final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString(),
                        EditTextValidator.validateVariableName(variableEditText, true)));
            }
        };

        ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);

        filePathEditText.addTextChangedListener(simpleTextWatcher);
        variableEditText.addTextChangedListener(simpleTextWatcher);
        // The picker opens from the current path text; the chosen file comes back through
        // onActivityResult.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityResultHelper.pickFile(actionActivity, ActivityResultHelper.RequestCode.FILE,
                        filePathEditText.getText().toString());
            }
        });

        // The watchers were attached after the setText calls above and did not see them, so the
        // default name is computed here once for the initial values.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString(),
                EditTextValidator.validateVariableName(variableEditText, true)));
    }

    /**
     * Reacts only to RESULT_OK for the FILE request code with non-null data, and hands the result
     * to ActivityResultHelper together with the path field of the current editor layout.
     */
    @Override
    public void onActivityResult(final ActionActivity actionActivity,
                                 final ViewGroup root,
                                 final int requestCode,
                                 final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FILE, requestCode) && data != null) {
                final EditText filePathEditText = (EditText) root.findViewById(R.id.file_path_edit_text);
                ActivityResultHelper.handleResult(actionActivity, ActivityResultHelper.RequestCode.FILE, requestCode, resultCode, data, filePathEditText, false);
            }
        }
    }

    /**
     * Copies the text of both fields back without validation; the layout must already have been
     * inflated into this root by createEditorView.
     */
    @Override
    public void readEditorView(final ViewGroup root) {
        filePath = ((EditText) root.findViewById(R.id.file_path_edit_text)).getText().toString();
        variableName = ((EditText) root.findViewById(R.id.variable_edit_text)).getText().toString();
    }

    /**
     * Uses getClass, so an instance is never equal to a subclass instance; after the base class
     * state it compares path and variable name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        final InitVariableImageFileAction that = (InitVariableImageFileAction) o;

        if (!filePath.equals(that.filePath)) return false;
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, keeping equal actions at equal hash
        // codes.
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher matcher) {
        // Only the name, path and variable name are searchable.
        return matcher.matches(getName(), filePath, variableName);
    }

    /**
     * The bitmap variable is reported only when its name has no placeholder, while width and
     * height are always reported. For example, "image" adds a BITMAP key plus both dimension keys,
     * but a name containing a placeholder adds only the dimension keys.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> result = super.getVariables();

        if (!VariableResolver.containsPlaceholder(variableName)) {
            result.add(new SettingKey(variableName, SettingKey.ValueType.BITMAP));
        }
        result.add(IMAGE_WIDTH);
        result.add(IMAGE_HEIGHT);

        return result;
    }

}
