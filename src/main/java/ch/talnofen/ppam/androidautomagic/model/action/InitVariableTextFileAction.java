/*
 * Loads text from a web URL, a content or file URI, or a local path and stores it in a flow
 * variable, with editor and XML persistence for the four settings path, encoding, variable and
 * stripBom. execute runs readText on a BackgroundTask2 that resolves the settings against the flow
 * context, picks a stream source by the path's prefix, reads the whole stream with the chosen
 * encoding and rejects binary content; onFinished stores the text under the resolved variable name
 * and reports success or a wrapped ActionException to the flow. The editor fills its fields from
 * an existing action of this type or from defaults and keeps the default name current, and
 * readEditorView copies the fields back. writeXml and readXml share the same tag names, so the two
 * must change together.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EncodingPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.HttpConnectionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.BinaryDetectingStream;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action setting a variable with the contents of a file
 */
public class InitVariableTextFileAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(InitVariableTextFileAction.class.getName());

    /**
     * Path or URL, possibly with placeholders resolved at run time; these field defaults apply to
     * an action that has not been edited or read from XML.
     */
    private String path = "";
    private String encoding = "UTF-8";
    private String variable = Variables.FILE_TEXT.getKey();
    /**
     * When true, one leading U+FEFF character is removed from the text; the field default is
     * false, though the editor checks the box for new actions.
     */
    private boolean stripBom = false;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, path, variable);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so the stored and the live name use
     * the same format resource.
     */
    private String buildDefaultName(Context context, String path, String variable) {
        return context.getResources().getString(R.string.action_init_variable_text_file_default_name, path, variable);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final BackgroundTask2<String> getTextTask = new BackgroundTask2<String>() {

            // Set in readText and read in onFinished, so the text is stored under the name
            // resolved on the background side; if resolution throws, getResult throws first and
            // this field is never used.
            private String variableName;

            @Override
            public String doInBackground() throws IOException {
                return readText();
            }

            public String readText() throws IOException {
                // Resolving inside the task means placeholders pick up the flow's values at
                // execution time, not when the action was configured.
                String path = VariableResolver.formatWithFlowContext(flowContext, InitVariableTextFileAction.this.path);
                String encoding = VariableResolver.formatWithFlowContext(flowContext, InitVariableTextFileAction.this.encoding);

                variableName = VariableResolver.formatWithFlowContext(flowContext, variable);

                InputStream is;
                // Web URLs are opened through HttpConnectionUtils, which follows redirects; the
                // size limit below does not apply to them.
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    URL url = new URL(path);
                    is = HttpConnectionUtils.openConnectionFollowingRedirects(url);
                } else if (path.startsWith("content://") || path.startsWith("file://")) {
                    ContentResolver cr = flowContext.getService().getContentResolver();
                    if (cr != null) {
                        is = cr.openInputStream(Uri.parse(path));
                        if (is == null) {
                            throw new IOException("Content resolver can not load '" + path + "'");
                        }
                    } else {
                        throw new IOException("No content resolver found to load '" + path + "'");
                    }
                } else {
                    // Any other path is a local file; it is measured before opening, so a file of
                    // 2,000,000 bytes is rejected without being read, while one of exactly
                    // 1,048,576 bytes is accepted.
                    VirtualFile file = new VirtualFile(path);
                    long fileSize = file.length();
                    if (fileSize > 1048576) {
                        throw new ActionException("Could not read the file " + file + ". The file is " + fileSize + " bytes. Maximum supported file size is 1MB.");
                    }

                    is = file.openInputStream();
                }

                // Each of the three sources is wrapped here, so binary detection applies to URL,
                // URI and file input alike.
                BinaryDetectingStream bin = new BinaryDetectingStream(is, true);

                // The whole stream is read first and the binary flag checked afterwards, so binary
                // content is rejected only after it has been read.
                String text = FileUtils.readString(bin, true, encoding);
                if (bin.isBinary()) {
                    throw new ActionException("Could not read the file " + path + ". The file contains binary data.");
                }

                if (stripBom && text.startsWith("\ufeff")) {
                    text = text.substring(1);
                }

                return text;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows the background exception; any Throwable is wrapped in an
                    // ActionException carrying its message before it is passed to the flow.
                    String text = getResult();
                    flowContext.getVariables().set(variableName, text);

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariableTextFileAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariableTextFileAction.this), t);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariableTextFileAction.this,
                            new ActionException(t.getMessage(), t), executionContext);
                }
            }
        };

        // execute returns right away; the flow continues only when onFinished calls
        // actionFinished.
        getTextTask.start();
    }

    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer serializer, boolean forTreeView) throws IOException {
        // Each setting becomes a child element holding its text; booleans are written as 'true' or
        // 'false' so readXml can read them back with Boolean.parseBoolean.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "encoding").text(encoding).endTag("", "encoding");
        serializer.startTag("", "variable").text(variable).endTag("", "variable");
        serializer.startTag("", "stripBOM").text(String.valueOf(stripBom)).endTag("", "stripBOM");
    }

    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is expected; it is cleared at each end tag so text between
        // elements is not assigned to the previous field.
        String tagName = null;

        // Reads until the closing 'action' element or the end of the document, leaving the parser
        // just after this action's element for the caller.
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.TEXT:
                    String testString = parser.getText();
                    // Text under unknown tags is ignored, and a field whose element produces no
                    // TEXT event keeps its current value.
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(testString);
                        } else if ("name".equals(tagName)) {
                            name = testString;
                        } else if ("path".equals(tagName)) {
                            path = testString;
                        } else if ("encoding".equals(tagName)) {
                            encoding = testString;
                        } else if ("variable".equals(tagName)) {
                            variable = testString;
                        } else if ("stripBOM".equals(tagName)) {
                            // Anything other than a case-insensitive 'true' parses as false.
                            stripBom = Boolean.parseBoolean(testString);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    String elementName = parser.getName();
                    // Ending the enclosing action element stops parsing; other end tags only clear
                    // tagName.
                    if ("action".equals(elementName)) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(final ActionActivity activity, final ViewGroup parentLayout, int requestCode, int resultCode, Intent data) {
        // Request code 9 matches the file picker launch in createEditorView, and 'selectedFile' is
        // the same extra used there to pass the current path in.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9) && (data != null)) {
            String selectedFile = data.getStringExtra("selectedFile");
            if (selectedFile != null) {
                final EditText fileNameEditText = (EditText) parentLayout.findViewById(R.id.file_path_edit_text);
                fileNameEditText.setText(selectedFile);
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parentLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variable_text_file, parentLayout);

        final EditText filePathEditText = (EditText) parentLayout.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parentLayout.findViewById(R.id.file_picker_button);
        final EditText encodingEditText = (EditText) parentLayout.findViewById(R.id.encoding_edit_text);
        Button encodingPickerButton = (Button) parentLayout.findViewById(R.id.encoding_picker_button);
        final EditText variableEditText = (EditText) parentLayout.findViewById(R.id.variable_edit_text);
        CheckBox stripBOM = (CheckBox) parentLayout.findViewById(R.id.strip_bom_check_box);

        // Editing an existing action of this type shows its stored values; anything else gets
        // defaults: a sample file name under external storage, UTF-8, the FILE_TEXT variable key
        // and a checked BOM box.
        if (actionConfig instanceof InitVariableTextFileAction) {
            InitVariableTextFileAction setVariableTextFileAction = (InitVariableTextFileAction) actionConfig;

            filePathEditText.setText(setVariableTextFileAction.path);

            encodingEditText.setText(setVariableTextFileAction.encoding);
            variableEditText.setText(setVariableTextFileAction.variable);
            stripBOM.setChecked(setVariableTextFileAction.stripBom);
        } else {
            VirtualFile defaultFile = new VirtualFile(Environment.getExternalStorageDirectory(),
                    activity.getString(R.string.sample_file_txt));
            filePathEditText.setText(defaultFile.getPath());
            encodingEditText.setText("UTF-8");
            variableEditText.setText(Variables.FILE_TEXT.getKey());
            stripBOM.setChecked(true);
        }

        // Rebuilds the default name from the path and the validated variable name on any edit;
        // edits to the encoding also fire it, though the name does not use the encoding.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString(),
                        EditTextValidator.validateVariableName(variableEditText, true)));
            }
        };

        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);
        ScriptHelper.attach(activity.getApplicationContext(), encodingEditText);
        ScriptHelper.attach(activity.getApplicationContext(), variableEditText);

        // Listeners are added after the initial setText calls, so filling the fields does not
        // trigger them.
        filePathEditText.addTextChangedListener(textWatcher);
        encodingEditText.addTextChangedListener(textWatcher);
        variableEditText.addTextChangedListener(textWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FilePickerActivity.class);
                i.putExtra("selectedFile", filePathEditText.getText().toString());

                // Launched with request code 9, which onActivityResult checks before taking the
                // picked path.
                ActivityLauncher.startActivityForResultSafely(activity, i, 9);
            }
        });

        encodingPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current encoding text is passed as the preselection, and the chosen item
                // replaces the field's text.
                EncodingPicker.showEncodingPicker(activity, encodingEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        encodingEditText.setText(item);
                    }
                });
            }
        });

        // Sets the name once for the prefilled values, since the watcher was attached only after
        // they were set.
        activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString(), EditTextValidator.validateVariableName(variableEditText, true)));
    }

    @Override
    public void readEditorView(ViewGroup parentLayout) {
        // Text is stored as typed; placeholders are resolved only when the action runs.
        path = ((EditText) parentLayout.findViewById(R.id.file_path_edit_text)).getText().toString();

        encoding = ((EditText) parentLayout.findViewById(R.id.encoding_edit_text)).getText().toString();
        variable = ((EditText) parentLayout.findViewById(R.id.variable_edit_text)).getText().toString();
        stripBom = ((CheckBox) parentLayout.findViewById(R.id.strip_bom_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also requires the superclass state to match, and hashCode folds the same four
        // fields into super.hashCode with the factor 31, so equal actions hash alike.
        if (!super.equals(o)) return false;

        InitVariableTextFileAction that = (InitVariableTextFileAction) o;

        if (stripBom != that.stripBom) return false;
        if (!path.equals(that.path)) return false;
        if (!encoding.equals(that.encoding)) return false;
        return variable.equals(that.variable);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + encoding.hashCode();
        result = 31 * result + variable.hashCode();
        result = 31 * result + (stripBom ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A match on the name, path, encoding or variable text makes this action pass the filter.
        return stringMatcher.matches(getName(), path, encoding, variable);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        // A variable name containing a placeholder is only known at run time, so only a literal
        // name is declared, as a STRING setting key.
        if (!VariableResolver.containsPlaceholder(variable)) {
            variables.add(new SettingKey(variable, SettingKey.ValueType.STRING));
        }
        return variables;
    }

}
