/*
 * Renders a named widget to a bitmap and saves it to a file, as JPEG, WEBP or PNG depending on the
 * path's extension. Its three strings (path, widget name and quality) are filled by the editor
 * view, stored by readEditorView, and persisted by writeXml and readXml under path, widgetName and
 * quality. execute resolves them against the flow context inside a background task, looks the
 * widget up among the action manager's widgets, renders and writes it, and then reports success or
 * failure to the flow through actionFinished. The editor offers a file picker and a widget picker,
 * whose results come back through onActivityResult under request codes 9 and 10.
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
import ch.talnofen.ppam.androidautomagic.CustomAppWidgetConfigureActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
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

public class SaveWidgetImageFileAction extends Action {

    /**
     * Used only in onFinished, to log a failed save at FINE before the failure is handed to the
     * flow.
     */
    private static final Logger logger = Logger.getLogger(SaveWidgetImageFileAction.class.getName());

    /**
     * Raw text as typed or read from XML, resolved against the flow context only when the action
     * runs.
     */
    private String filePath = "";
    /**
     * Empty by default, matching what the editor shows for a new action. If left empty, the
     * run-time lookup uses the empty string as the key.
     */
    private String widgetName = "";
    /**
     * Kept as text so it can go through VariableResolver. execute converts it to an int and clamps
     * it to 0..100.
     */
    private String quality = "100";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, filePath, widgetName, quality);
    }

    /**
     * The resource receives widgetName first and filePath second, the reverse of the parameter
     * order.
     */
    private String buildDefaultName(Context context, String filePath, String widgetName, String quality) {
        return context.getResources().getString(R.string.action_save_widget_image_file_default_name, widgetName, filePath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // Lookup, rendering and writing all run inside the background task. execute returns at
        // once, and the flow hears the outcome only through onFinished.
        new BackgroundTask2() {
            // Holds the resolved widget name so the error message names the key actually looked
            // up.
            String _widgetName;

            @Override
            public Object doInBackground() throws IOException {
                return saveImage();
            }

            public Void saveImage() throws IOException {
                String filePath = VariableResolver.formatWithFlowContext(context, SaveWidgetImageFileAction.this.filePath);
                _widgetName = VariableResolver.formatWithFlowContext(context, SaveWidgetImageFileAction.this.widgetName);
                String quality = VariableResolver.formatWithFlowContext(context, SaveWidgetImageFileAction.this.quality);

                // After resolution the name is used as the key into the action manager's widgets.
                // A null result takes the else branch and throws an ActionException.
                Widget widget = executionContext.getActionManager().getWidgets().get(_widgetName);
                if (widget != null) {

                    // The widget is rendered again each time the action runs, so the saved image
                    // comes from the render made at execution time.
                    Bitmap bitmap = widget.renderToBitmap((Bitmap) null);

                    // The stream is opened before rendering output is compressed, so a path that
                    // cannot be opened fails with an IOException before any image data is written.
                    OutputStream out = new VirtualFile(filePath).openOutputStream();
                    // Example: "75" stays 75, "250" becomes min(100, 250) = 100, and "-1" becomes
                    // max(0, -1) = 0.
                    int actualQuality = Math.max(0, Math.min(100, Values.asNumber(quality).intValue()));
                    // Lowercased and trimmed only for the extension test, so "shot.JPEG " selects
                    // JPEG while the path used to open the file is unchanged.
                    final String filePathLower = filePath.trim().toLowerCase();
                    if (filePathLower.endsWith(".jpg") || filePathLower.endsWith(".jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, actualQuality, out);
                    } else if (filePathLower.endsWith(".webp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        compressWebp(bitmap, out, actualQuality);
                    } else {
                        // Reached for any other extension and for .webp below API level 14. PNG is
                        // lossless, so the quality value makes no difference there.
                        bitmap.compress(Bitmap.CompressFormat.PNG, actualQuality, out);
                    }
                    FileUtils.close(out);
                } else {
                    // Thrown inside the background task, so it reaches the flow through onFinished
                    // rather than out of execute.
                    throw new ActionException("Widget with name " + _widgetName + " does not exist");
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
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, SaveWidgetImageFileAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, SaveWidgetImageFileAction.this), t);
                    }
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, SaveWidgetImageFileAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer out, boolean extra) throws IOException {
        // Writes child elements only. The widget name is stored under widgetName, the tag readXml
        // looks for.
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "path").text(filePath).endTag("", "path");
        out.startTag("", "widgetName").text(widgetName).endTag("", "widgetName");
        out.startTag("", "quality").text(quality).endTag("", "quality");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads child elements until the end tag named action and returns there. Missing or empty
        // tags leave the current value, and unknown tags are skipped.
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
                        } else if ("widgetName".equals(currentTag)) {
                            widgetName = s;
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
                    // landing in the element that just closed.
                    currentTag = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity _this, ViewGroup parent, ActionConfig actionConfig) {
        // Prefills the form from the action being edited, or with the field initializers' defaults
        // when actionConfig is another type or null. It then wires listeners and both pickers so
        // the default name follows every change.
        LayoutInflater actionsInflater = (LayoutInflater) _this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        actionsInflater.inflate(R.layout.action_save_widget_image_file, parent);

        final EditText filePathView = (EditText) parent.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);

        final EditText widgetNameEditText = (EditText) parent.findViewById(R.id.widget_name_edit_text);
        Button widgetNamePickerButton = (Button) parent.findViewById(R.id.widget_name_picker_button);

        final EditText qualityEditText = (EditText) parent.findViewById(R.id.image_quality_edit_text);

        if (actionConfig instanceof SaveWidgetImageFileAction) {
            SaveWidgetImageFileAction action = (SaveWidgetImageFileAction) actionConfig;
            filePathView.setText(action.filePath);
            widgetNameEditText.setText(action.widgetName);
            qualityEditText.setText(action.quality);
        } else {
            filePathView.setText("");
            widgetNameEditText.setText("");
            qualityEditText.setText("100");
        }

        // Shared by all three fields. Only quality is validated here; the widget name text goes
        // into the name as typed.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() { // refresh the default name on every edit
            @Override
            public void afterTextChanged(Editable s) {
                String quality = EditTextValidator.validateIntField(qualityEditText, 0, 100, 100, true);
                _this.setDefaultName(buildDefaultName(_this, filePathView.getText().toString(), widgetNameEditText.getText().toString(), quality));
            }
        };

        ScriptHelper.attach(_this.getApplicationContext(), filePathView);
        ScriptHelper.attach(_this.getApplicationContext(), widgetNameEditText);
        ScriptHelper.attach(_this.getApplicationContext(), qualityEditText);

        filePathView.addTextChangedListener(simpleTextWatcher);
        widgetNameEditText.addTextChangedListener(simpleTextWatcher);
        qualityEditText.addTextChangedListener(simpleTextWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_this, FilePickerActivity.class);
                intent.putExtra("selectedFile", filePathView.getText().toString());
                // Besides the current path, this picker also gets showPreviewImages set to true.
                // Request code 9 ties its result to the path branch of onActivityResult.
                intent.putExtra("showPreviewImages", true);
                ActivityLauncher.startActivityForResultSafely(_this, intent, 9);
            }
        });
        widgetNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The widget picker gets pick_widget_name_only and request code 10, which
                // onActivityResult matches to read the widget_name extra.
                Intent pickWidgetIntent = new Intent(_this, CustomAppWidgetConfigureActivity.class);
                pickWidgetIntent.putExtra("pick_widget_name_only", true);
                ActivityLauncher.startActivityForResultSafely(_this, pickWidgetIntent, 10);
            }
        });

        // Runs once after setup so the default name reflects the prefilled values before any edit.
        String quality = EditTextValidator.validateIntField(qualityEditText, 0, 100, 100, true);
        _this.setDefaultName(buildDefaultName(_this, filePathView.getText().toString(), widgetNameEditText.getText().toString(), quality));
    }

    @Override
    public void onActivityResult(ActionActivity _this, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // The two RESULT_OK checks are independent: request code 9 updates the path and request
        // code 10 updates the widget name. Setting either field's text fires the watcher, which
        // refreshes the default name.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9 && data != null) {
                String fileName = data.getStringExtra("selectedFile");
                if (fileName != null) {
                    ((EditText) parent.findViewById(R.id.file_path_edit_text)).setText(fileName);
                }
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10 && data != null) {
                String selectedWidgetName = data.getStringExtra("widget_name");
                if (selectedWidgetName != null) {
                    EditText widgetNameText = (EditText) parent.findViewById(R.id.widget_name_edit_text);
                    widgetNameText.setText(selectedWidgetName);
                    // Focus moves to the widget name field once a widget has been picked.
                    widgetNameText.requestFocus();
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        EditText filePathView = (EditText) parent.findViewById(R.id.file_path_edit_text);
        // Copies the raw field text without validation. Quality is only clamped when the action
        // runs.
        filePath = filePathView.getText().toString();

        EditText widgetNameView = (EditText) parent.findViewById(R.id.widget_name_edit_text);
        widgetName = widgetNameView.getText().toString();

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

        // Equal only when the base class agrees and path, widget name and quality match as raw,
        // unresolved strings.
        SaveWidgetImageFileAction that = (SaveWidgetImageFileAction) o;

        return filePath.equals(that.filePath)
                && widgetName.equals(that.widgetName)
                && quality.equals(that.quality);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal actions produce equal
        // hashes.
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        result = 31 * result + widgetName.hashCode();
        result = 31 * result + quality.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Matches on the display name plus the stored, unresolved strings.
        return stringMatcher.matches(getName(), filePath, widgetName, quality);
    }

}
