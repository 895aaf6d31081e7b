/*
 * Saves an image held in a flow variable to a file, as JPEG, WEBP or PNG depending on the path's
 * extension. The configuration is three strings (path, variable name and quality). The editor view
 * fills them, readEditorView stores them, and writeXml and readXml persist them under the tags
 * path, variable and quality. At run time execute resolves all three against the flow context
 * inside a background task, writes the bitmap, and then reports success or failure to the flow
 * through actionFinished. The same three strings also drive the default name, equality, hashing
 * and filter matching.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SaveVariableImageFileAction extends Action {

    /**
     * Used only in onFinished, to log a failed save at FINE before the failure is handed to the
     * flow.
     */
    private static final Logger logger = Logger.getLogger(SaveVariableImageFileAction.class.getName());

    /**
     * Raw text as typed or read from XML. It may hold variable references and is resolved only
     * when the action runs.
     */
    private String filePath = "";
    /**
     * Starts as the default variable's key, the same value the editor puts into the form for a new
     * action.
     */
    private String variableName = Variables.DEFAULT_VARIABLE.getKey();
    /**
     * Kept as text rather than a number so it can go through VariableResolver. execute turns it
     * into an int and clamps it to 0..100.
     */
    private String quality = "100";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, filePath, variableName, quality);
    }

    /**
     * Formats the string resource with filePath and then variableName. The editor passes live
     * field text, while getDefaultName passes the stored fields.
     */
    private String buildDefaultName(Context context, String filePath, String variableName, String quality) {
        return context.getResources().getString(R.string.action_save_variable_image_file_default_name, filePath, variableName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // The file is written inside the background task, so execute returns at once. The flow
        // learns the outcome only when onFinished calls actionFinished.
        new BackgroundTask2() {
            // Holds the resolved variable name so the error message shows the name actually looked
            // up, not the stored text.
            String _variableName;

            @Override
            public Object doInBackground() throws IOException {
                return saveImage();
            }

            public Void saveImage() throws IOException {
                String filePath = VariableResolver.formatWithFlowContext(context, SaveVariableImageFileAction.this.filePath);
                _variableName = VariableResolver.formatWithFlowContext(context, variableName);
                String quality = VariableResolver.formatWithFlowContext(context, SaveVariableImageFileAction.this.quality);

                Object value = context.getVariables().get(_variableName);
                // Anything other than a Bitmap takes the else branch and throws, and that includes
                // a missing variable, because null fails instanceof.
                if (value instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) value;

                    // The stream is opened before the format is chosen, so a path that cannot be
                    // opened fails with an IOException before any compression starts.
                    OutputStream out = new VirtualFile(filePath).openOutputStream();
                    // Example: a quality that resolves to "150" gives min(100, 150) = 100, and
                    // "-5" gives max(0, -5) = 0, so compress always receives a value in 0..100.
                    int actualQuality = Math.max(0, Math.min(100, Values.asNumber(quality).intValue()));
                    // Trimmed and lowercased only for the extension test, so " Photo.JPG " selects
                    // JPEG. The untrimmed path is still the one that was opened.
                    final String filePathLower = filePath.trim().toLowerCase();
                    if (filePathLower.endsWith(".jpg") || filePathLower.endsWith(".jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, actualQuality, out);
                    } else if (filePathLower.endsWith(".webp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        compressWebp(bitmap, out, actualQuality);
                    } else {
                        // Any other extension, and also .webp below API level 14, falls through to
                        // PNG. PNG is lossless, so the quality value makes no difference there.
                        bitmap.compress(Bitmap.CompressFormat.PNG, actualQuality, out);
                    }
                    FileUtils.close(out);
                } else {
                    // Thrown inside the background task, so the failure reaches the flow through
                    // onFinished rather than out of execute.
                    throw new ActionException("Variable " + _variableName + " does not contain an image");
                }
                return null;
            }

            // only called for API >= 14
            private void compressWebp(Bitmap bitmap, OutputStream out, int actualQuality) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, actualQuality, out);
            }

            @Override
            protected void onFinished() {
                try {
                    // On success actionFinished gets a null error. Any Throwable caught here,
                    // including one raised by getResult, is logged and passed on wrapped in an
                    // ActionException that keeps its message and cause.
                    getResult();
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, SaveVariableImageFileAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, SaveVariableImageFileAction.this), t);
                    }
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, SaveVariableImageFileAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer out, boolean extra) throws IOException {
        // Writes child elements only, with no enclosing element; readXml expects to stop at an end
        // tag named action.
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "path").text(filePath).endTag("", "path");
        out.startTag("", "variable").text(variableName).endTag("", "variable");
        out.startTag("", "quality").text(quality).endTag("", "quality");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads child elements until the end tag named action and returns there. A tag that is
        // missing or has no text leaves the field's current value, and unknown tags are ignored.
        int eventType;
        String currentTag = null;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String s = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Any text other than "true", in any letter case, gives false.
                            useDefaultName = Boolean.parseBoolean(s);
                        } else if ("name".equals(currentTag)) {
                            name = s;
                        } else if ("path".equals(currentTag)) {
                            filePath = s;
                        } else if ("variable".equals(currentTag)) {
                            variableName = s;
                        } else if ("quality".equals(currentTag)) {
                            quality = s;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing on every other end tag keeps whitespace text between elements from
                    // being stored into the element that just closed.
                    currentTag = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity _this, ViewGroup parent, ActionConfig actionConfig) {
        // Prefills the form from the action being edited. When actionConfig is another type or
        // null, it uses the same defaults as the field initializers. It then wires listeners so
        // the default name follows every edit.
        LayoutInflater actionsInflater = (LayoutInflater) _this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        actionsInflater.inflate(R.layout.action_save_variable_image_file, parent);

        final EditText filePathView = (EditText) parent.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);

        final EditText variableEditText = (EditText) parent.findViewById(R.id.variable_edit_text);

        final EditText qualityEditText = (EditText) parent.findViewById(R.id.image_quality_edit_text);

        if (actionConfig instanceof SaveVariableImageFileAction) {
            SaveVariableImageFileAction action = (SaveVariableImageFileAction) actionConfig;
            filePathView.setText(action.filePath);
            variableEditText.setText(action.variableName);
            qualityEditText.setText(action.quality);
        } else {
            filePathView.setText("");
            variableEditText.setText(Variables.DEFAULT_VARIABLE.getKey());
            qualityEditText.setText("100");
        }

        // One watcher is shared by all three fields. Each change revalidates the variable name and
        // quality fields and rebuilds the name from the current text.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() { // refresh the default name on every edit
            @Override
            public void afterTextChanged(Editable s) {
                String variableNameText = EditTextValidator.validateVariableName(variableEditText, true);
                String quality = EditTextValidator.validateIntField(qualityEditText, 0, 100, 100, true);
                _this.setDefaultName(buildDefaultName(_this, filePathView.getText().toString(), variableNameText, quality));
            }
        };

        ScriptHelper.attach(_this.getApplicationContext(), filePathView);
        ScriptHelper.attach(_this.getApplicationContext(), variableEditText);
        ScriptHelper.attach(_this.getApplicationContext(), qualityEditText);

        filePathView.addTextChangedListener(simpleTextWatcher);
        variableEditText.addTextChangedListener(simpleTextWatcher);
        qualityEditText.addTextChangedListener(simpleTextWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_this, FilePickerActivity.class);
                // The current path goes out as the selectedFile extra. Request code 9 is what
                // onActivityResult matches to take the chosen path back.
                intent.putExtra("selectedFile", filePathView.getText().toString());
                ActivityLauncher.startActivityForResultSafely(_this, intent, 9);
            }
        });

        // Runs once after setup so the default name reflects the prefilled values before the user
        // types anything.
        String variableNameText = EditTextValidator.validateVariableName(variableEditText, true);
        String quality = EditTextValidator.validateIntField(qualityEditText, 0, 100, 100, true);
        _this.setDefaultName(buildDefaultName(_this, filePathView.getText().toString(), variableNameText, quality));
    }

    @Override
    public void onActivityResult(ActionActivity _this, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // The path changes only for RESULT_OK with request code 9 and a non-null selectedFile
        // extra. Setting the text fires the watcher, which refreshes the default name.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9 && data != null) {
                String fileName = data.getStringExtra("selectedFile");
                if (fileName != null) {
                    ((EditText) parent.findViewById(R.id.file_path_edit_text)).setText(fileName);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // Copies the raw field text without validation. A quality such as "500" is stored as is
        // and is only clamped when the action runs.
        EditText filePathView = (EditText) parent.findViewById(R.id.file_path_edit_text);
        filePath = filePathView.getText().toString();

        EditText variableEditText = (EditText) parent.findViewById(R.id.variable_edit_text);
        variableName = variableEditText.getText().toString();

        EditText qualityEditText = (EditText) parent.findViewById(R.id.image_quality_edit_text);
        quality = qualityEditText.getText().toString();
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

        // Equal only when the base class agrees and path, quality and variable name match as raw
        // strings, so "100" and " 100" differ.
        SaveVariableImageFileAction that = (SaveVariableImageFileAction) o;

        return filePath.equals(that.filePath)
                && quality.equals(that.quality)
                && variableName.equals(that.variableName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal actions produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + quality.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Matches on the display name plus the stored, unresolved strings.
        return stringMatcher.matches(getName(), filePath, variableName, quality);
    }

}
