package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.ActionPickers;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This is the base for actions that build an intent from user settings and hand it to a subclass
 * to launch. String fields are never null, because they default to non-null values and are only
 * set from views, loaded text or other non-null sources. equals and hashCode rely on that.
 */
public abstract class StartIntentAction extends Action {

    private static final Logger log = Logger.getLogger(StartIntentAction.class.getName());

    private String intentAction = "android.intent.action.VIEW";
    private boolean categoryListEnabled;
    private String categoryList = "android.intent.category.DEFAULT";
    private boolean dataEnabled;
    private String data = "";
    private boolean dataTypeEnabled;
    private String dataType = "";
    private boolean explicitComponent;
    private String packageName = "";
    private String className = "";
    private String flagList = "";
    private String extras = "";
    private boolean launchBoundsEnabled = false;
    private String boundsX = "";
    private String boundsY = "";
    private String boundsWidth = "";
    private String boundsHeight = "";

    /**
     * These fields are protected so subclasses that support waiting can read them when launching.
     */
    protected boolean waitForResult = false;
    protected String accessResultExtras = "";

    public StartIntentAction() {
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDescription(context, intentAction, categoryListEnabled, categoryList, dataEnabled, data,
                dataTypeEnabled, dataType, explicitComponent, packageName, className);
    }

    /**
     * The same formatter is used for the saved description and for the live description in the
     * editor.
     */
    protected abstract String formatDescription(Context context, String intentAction, boolean categoryListEnabled,
                                                String categoryList, boolean dataEnabled, String data,
                                                boolean dataTypeEnabled,
                                                String dataType, boolean explicitComponent, String packageName,
                                                String className);

    protected abstract void configureIntent(Intent intent);

    protected abstract void bindExtraViews(EditText intentActionEditText, CheckBox categoryListCheckBox,
                                           EditText categoryListEditText, CheckBox dataCheckBox,
                                           EditText dataEditText, CheckBox dataTypeCheckBox,
                                           EditText dataTypeEditText, CheckBox explicitComponentCheckBox,
                                           EditText packageEditText, TextView flagListEditText,
                                           EditText extrasEditText);

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode,
                                 Intent data) {
        // The request codes match the ones passed when starting the pickers: 9 for the file
        // picker, 10 for the content chooser, 11 for the extras script editor and 12 for the
        // result extras script editor. A result that is not RESULT_OK, or that carries a null
        // intent, is ignored.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9) && (data != null)) {
            String path = data.getStringExtra("selectedFile");
            if (path != null) {
                EditText uriEditText = (EditText) parent.findViewById(R.id.intent_data_edit_text);
                // The chosen file path is converted to a URI string, so the data field holds a URI
                // rather than a plain path.
                uriEditText.setText(new VirtualFile(path).toUri().toString());
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10) && (data != null)) {
            String dataUri = data.getDataString();
            if (dataUri != null) {
                EditText uriEditText = (EditText) parent.findViewById(R.id.intent_data_edit_text);
                uriEditText.setText(dataUri);
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 11) && (data != null)) {
            // A null text extra here clears the script field.
            String script = data.getStringExtra("text");
            EditText extraEditText = (EditText) parent.findViewById(R.id.intent_extras_edit_text);
            extraEditText.setText(script);
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 12) && (data != null)) {
            String script = data.getStringExtra("text");
            EditText extraEditText = (EditText) parent.findViewById(R.id.access_result_extras_edit_text);
            extraEditText.setText(script);
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        EditText intentActionEditText = parent.findViewById(R.id.intent_action_edit_text);
        intentAction = intentActionEditText.getText().toString();
        CheckBox intentCategoryListCheckBox = parent.findViewById(R.id.intent_category_check_box);
        categoryListEnabled = intentCategoryListCheckBox.isChecked();
        EditText intentCategoryListEditText = parent.findViewById(R.id.intent_category_list_edit_text);
        categoryList = intentCategoryListEditText.getText().toString();
        CheckBox intentDataCheckBox = parent.findViewById(R.id.intent_data_check_box);
        dataEnabled = intentDataCheckBox.isChecked();
        EditText intentDataEditText = parent.findViewById(R.id.intent_data_edit_text);
        data = intentDataEditText.getText().toString();
        CheckBox intentDataTypeCheckBox = parent.findViewById(R.id.intent_data_type_check_box);
        dataTypeEnabled = intentDataTypeCheckBox.isChecked();
        EditText intentDataTypeEditText = parent.findViewById(R.id.intent_data_type_edit_text);
        dataType = intentDataTypeEditText.getText().toString();
        CheckBox explicitComponentCheckBox = parent.findViewById(R.id.explicit_component_check_box);
        explicitComponent = explicitComponentCheckBox.isChecked();
        EditText packageNameEditText = parent.findViewById(R.id.package_name_edit_text);
        packageName = packageNameEditText.getText().toString();
        EditText classNameEditText = parent.findViewById(R.id.class_name_edit_text);
        className = classNameEditText.getText().toString();
        TextView flagListEditText = parent.findViewById(R.id.intent_flag_list_edit_text);
        // Newlines from the one-per-line editor become commas, which is the stored form that
        // StringLists.split reads back at run time.
        flagList = flagListEditText.getText().toString().replace('\n', ',');
        CheckBox launchBounds = parent.findViewById(R.id.launch_bounds_check_box);
        launchBoundsEnabled = launchBounds.isChecked();
        EditText boundsX = parent.findViewById(R.id.x_position_edit_text);
        this.boundsX = boundsX.getText().toString();
        EditText boundsY = parent.findViewById(R.id.y_position_edit_text);
        this.boundsY = boundsY.getText().toString();
        EditText boundsWidth = parent.findViewById(R.id.width_edit_text);
        this.boundsWidth = boundsWidth.getText().toString();
        EditText boundsHeight = parent.findViewById(R.id.height_edit_text);
        this.boundsHeight = boundsHeight.getText().toString();
        EditText extrasEditText = parent.findViewById(R.id.intent_extras_edit_text);
        extras = extrasEditText.getText().toString();
        CheckBox waitForResultCheckBox = parent.findViewById(R.id.wait_for_result_check_box);
        waitForResult = waitForResultCheckBox.isChecked();
        EditText accessResultExtrasEditText = parent.findViewById(R.id.access_result_extras_edit_text);
        accessResultExtras = accessResultExtrasEditText.getText().toString();
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection incomingConnection,
                        final FlowItem flowItem,
                        final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        new BackgroundTask2<Intent>() {
            // This is written during doInBackground and read in onPostExecute. It stays null
            // unless launch bounds were applied.
            public Bundle launchOptions;

            @Override
            public Intent doInBackground() {
                // The intent is built off the main thread because variable resolution and the
                // extras script may be slow. The result is handed to onPostExecute through
                // getResult().
                return buildIntent();
            }

            public Intent buildIntent() {
                Intent intent = new Intent();
                String action = VariableResolver.formatWithFlowContext(flowContext, intentAction);
                // A blank action leaves the intent without an action, so only the component or
                // data can select the target.
                if (!"".equals(action.trim())) {
                    intent.setAction(action);
                }
                if (categoryListEnabled) {
                    for (String category : ListParser.parseLine(VariableResolver.formatWithFlowContext(flowContext,
                            categoryList))) {
                        intent.addCategory(category);
                    }
                }
                // setDataAndType is used when both are enabled because setData and setType each
                // clear the other field. Calling them one after the other would lose the first
                // value.
                if (dataEnabled) {
                    String resolvedData = VariableResolver.formatWithFlowContext(flowContext, data);
                    if (dataTypeEnabled) {
                        String resolvedDataType = VariableResolver.formatWithFlowContext(flowContext, dataType);
                        intent.setDataAndType(Uri.parse(resolvedData), resolvedDataType);
                    } else {
                        intent.setData(Uri.parse(resolvedData));
                    }
                } else if (dataTypeEnabled) {
                    intent.setType(VariableResolver.formatWithFlowContext(flowContext, dataType));
                }
                if (explicitComponent) {
                    String resolvedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);
                    String resolvedClassName = VariableResolver.formatWithFlowContext(flowContext, className);
                    // A blank class name targets the whole package via setPackage instead of a
                    // specific component.
                    if (!"".equals(resolvedClassName.trim())) {
                        intent.setClassName(resolvedPackageName, resolvedClassName);
                    } else {
                        intent.setPackage(resolvedPackageName);
                    }
                }
                // The subclass hook runs after the generic fields are set and before flags and
                // extras are added. It can therefore override action, data or component, but later
                // flags and extras are added on top of its changes.
                StartIntentAction.this.configureIntent(intent);
                // Launch bounds apply only when the subclass opts in, the user enabled them, and
                // the device runs API 24 or later. Otherwise launchOptions stays null and
                // startActivity receives null.
                if (StartIntentAction.this.supportsLaunchBounds() && launchBoundsEnabled
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int x = Values.asInt(VariableResolver.formatWithFlowContext(flowContext, boundsX));
                    int y = Values.asInt(VariableResolver.formatWithFlowContext(flowContext, boundsY));
                    int width = Values.asInt(VariableResolver.formatWithFlowContext(flowContext, boundsWidth));
                    int height = Values.asInt(VariableResolver.formatWithFlowContext(flowContext, boundsHeight));
                    // Rect takes left, top, right and bottom, so the right and bottom edges are
                    // the offsets plus the size. For example, x=100, y=50, width=400 and
                    // height=300 give Rect(100, 50, 500, 350).
                    launchOptions = createLaunchOptions(new Rect(x, y, width + x, height + y));
                }
                // flagList is stored comma separated. The editor shows it one flag per line, and
                // loadFromView joins the lines back with commas.
                ArrayList<String> flags = ListParser.parseLine(flagList);
                if (!flags.isEmpty()) {
                    for (String flag : flags) {
                        try {
                            // flags are given by the names of the Intent.FLAG_* constants
                            Object value = Intent.class.getField(flag).get(null);
                            // Only int constants are applied. A matching field of any other type
                            // is ignored without a log entry.
                            if (value instanceof Integer) {
                                intent.addFlags((Integer) value);
                            }
                        } catch (Exception e) {
                            if (log.isLoggable(Level.INFO)) {
                                log.log(Level.INFO, LogFormatter.format(flow, StartIntentAction.this)
                                        + " Could not add flag", e);
                            }
                        }
                    }
                }
                // A blank script is skipped entirely. A script that has parse errors is also
                // skipped without any error being reported, and the intent is returned without
                // extras.
                if (!"".equals(extras.trim())) {
                    // the extras script is evaluated with access to the intent
                    ScriptParser scriptParser = new ScriptParser();
                    scriptParser.setInput(new TokenStream(new CharStream(new StringReader(extras))));
                    ParseResult<Node2> parseResult = scriptParser.parse();
                    if (parseResult.getErrors().isEmpty()) {
                        // The script context is set globally for Values around the evaluation. The
                        // finally block clears it even when evaluation throws, so a later script
                        // cannot see this one's context.
                        Values.acquire(getName());
                        try {
                            // IntentExtraFunctions wraps the builtins with functions bound to this
                            // intent. That is how the script writes extras into the intent being
                            // built.
                            Interpreter interpreter = new Interpreter(new FlowElementHolder(flow,
                                    StartIntentAction.this), executionContext, flowContext.getVariables(),
                                    new IntentExtraFunctions(new BuiltinFunctions(), intent));
                            parseResult.getRoot().accept(interpreter);
                        } finally {
                            Values.release();
                        }
                    }
                }
                return intent;
            }

            private Bundle createLaunchOptions(Rect bounds) {
                Bundle bundle = ActivityOptions.makeBasic().setLaunchBounds(bounds).toBundle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // 5 = freeform windowing mode
                    bundle.putInt("android.activity.windowingMode", 5);
                }
                return bundle;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult() is expected to hold the intent from doInBackground. A null
                    // result, or any failure reaching here, is caught by the outer Throwable
                    // handler and reported as an action failure.
                    Intent intent = Preconditions.requireNonNull(getResult());
                    // Errors from the actual launch are logged with the intent for diagnosis.
                    // Either path ends in flow.onActionFailed, so the flow is always told about a
                    // failure.
                    try {
                        StartIntentAction.this.startActivity(actionManager, intent, launchOptions, flow,
                                flowContext, incomingConnection, flowItem, executionContext);
                    } catch (Exception e) {
                        if (log.isLoggable(Level.SEVERE)) {
                            log.log(Level.SEVERE, LogFormatter.format(flow, StartIntentAction.this)
                                    + " Could not start activity using intent: " + intent, e);
                        }
                        flow.actionFinished(flowContext, incomingConnection, (ActionElement) flowItem,
                                StartIntentAction.this, e, executionContext);
                    }
                } catch (Throwable t) {
                    if (log.isLoggable(Level.SEVERE)) {
                        log.log(Level.SEVERE, LogFormatter.format(flow, StartIntentAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) flowItem,
                            StartIntentAction.this, t, executionContext);
                }
            }
        }.start();
    }

    protected abstract void startActivity(ActionManagerService actionManager, Intent intent, Bundle launchOptions,
                                          Flow flow, FlowContext flowContext, FlowConnection incomingConnection,
                                          FlowItem flowItem,
                                          ExecutionContext executionContext);

    protected abstract ArrayList<Preset> getPresets(Context context);

    protected abstract boolean supportsWaitForResult();

    protected abstract int getWaitLabelResId();

    /**
     * Disabled by default. Subclasses return true to show, save and apply launch bounds.
     */
    protected boolean supportsLaunchBounds() {
        return false;
    }

    protected abstract String getFlagsHint();

    protected abstract boolean showsPickTemplateButton();

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer,
                     boolean removeInternalInformation) throws IOException {
        // The tag names must stay in step with the names matched in load(). Renaming one breaks
        // reading of saved configurations.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "intentAction").text(intentAction).endTag("", "intentAction");
        serializer.startTag("", "categoryListEnabled").text(String.valueOf(categoryListEnabled)).endTag("",
                "categoryListEnabled");
        serializer.startTag("", "categoryList").text(categoryList).endTag("", "categoryList");
        serializer.startTag("", "dataEnabled").text(String.valueOf(dataEnabled)).endTag("", "dataEnabled");
        serializer.startTag("", "data").text(data).endTag("", "data");
        serializer.startTag("", "dataTypeEnabled").text(String.valueOf(dataTypeEnabled)).endTag("", "dataTypeEnabled");
        serializer.startTag("", "dataType").text(dataType).endTag("", "dataType");
        serializer.startTag("", "explicitComponent").text(String.valueOf(explicitComponent)).endTag("",
                "explicitComponent");
        serializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
        serializer.startTag("", "className").text(className).endTag("", "className");
        serializer.startTag("", "flagList").text(flagList).endTag("", "flagList");
        // Bounds tags are written only for subclasses that support them. When loading a
        // configuration without them, the field defaults stay in place.
        if (supportsLaunchBounds()) {
            serializer.startTag("", "launchBoundsEnabled").text(String.valueOf(launchBoundsEnabled)).endTag("",
                    "launchBoundsEnabled");

            serializer.startTag("", "x").text(boundsX).endTag("", "x");
            serializer.startTag("", "y").text(boundsY).endTag("", "y");
            serializer.startTag("", "width").text(boundsWidth).endTag("", "width");
            serializer.startTag("", "height").text(boundsHeight).endTag("", "height");
        }
        serializer.startTag("", "extras").text(extras).endTag("", "extras");
        // The wait-for-result tags are likewise written only when the subclass supports waiting.
        if (supportsWaitForResult()) {
            serializer.startTag("", "waitForResult").text(String.valueOf(waitForResult)).endTag("", "waitForResult");
            serializer.startTag("", "accessResultExtras").text(accessResultExtras).endTag("", "accessResultExtras");
        }
    }

    /**
     * Reads child elements until the closing "action" tag or the end of the document. Unknown tags
     * are skipped, and missing tags keep their field defaults.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String previousTagName = null;
        loop:
        while (true) {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    break loop;
                case XmlPullParser.START_TAG:
                    // The text that follows is assigned to the field named by the most recent
                    // start tag.
                    previousTagName = parser.getName();
                    // The two fields whose defaults are not empty start empty, so that an empty
                    // element (a service started without action or category) reads back as saved.
                    if ("intentAction".equals(previousTagName)) {
                        intentAction = "";
                    } else if ("categoryList".equals(previousTagName)) {
                        categoryList = "";
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if ("action".equals(endTagName)) {
                        break loop;
                    }
                    // Clearing the name here stops whitespace between elements from overwriting
                    // the previous field.
                    previousTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    // An empty element produces no TEXT event, so its field keeps the value set
                    // at its start tag.
                    if (previousTagName != null) {
                        if ("useDefaultName".equals(previousTagName)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(previousTagName)) {
                            name = value;
                        } else if ("intentAction".equals(previousTagName)) {
                            intentAction = value;
                        } else if ("categoryListEnabled".equals(previousTagName)) {
                            categoryListEnabled = Boolean.parseBoolean(value);
                        } else if ("categoryList".equals(previousTagName)) {
                            categoryList = value;
                        } else if ("dataEnabled".equals(previousTagName)) {
                            dataEnabled = Boolean.parseBoolean(value);
                        } else if ("data".equals(previousTagName)) {
                            data = value;
                        } else if ("dataTypeEnabled".equals(previousTagName)) {
                            dataTypeEnabled = Boolean.parseBoolean(value);
                        } else if ("dataType".equals(previousTagName)) {
                            dataType = value;
                        } else if ("explicitComponent".equals(previousTagName)) {
                            explicitComponent = Boolean.parseBoolean(value);
                        } else if ("packageName".equals(previousTagName)) {
                            packageName = value;
                        } else if ("className".equals(previousTagName)) {
                            className = value;
                        } else if ("flagList".equals(previousTagName)) {
                            flagList = value;
                        } else if ("extras".equals(previousTagName)) {
                            extras = value;
                        } else if ("launchBoundsEnabled".equals(previousTagName)) {
                            this.launchBoundsEnabled = Boolean.parseBoolean(value);
                        } else if ("x".equals(previousTagName)) {
                            this.boundsX = value;
                        } else if ("y".equals(previousTagName)) {
                            this.boundsY = value;
                        } else if ("width".equals(previousTagName)) {
                            this.boundsWidth = value;
                        } else if ("height".equals(previousTagName)) {
                            this.boundsHeight = value;
                        } else if ("waitForResult".equals(previousTagName)) {
                            waitForResult = Boolean.parseBoolean(value);
                        } else if ("accessResultExtras".equals(previousTagName)) {
                            accessResultExtras = value;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "DuplicateExpressions"})
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_start_activity, parent);

        final Button pickTemplateButton = parent.findViewById(R.id.pick_template_button);
        final EditText intentActionEditText = (EditText) parent.findViewById(R.id.intent_action_edit_text);
        final Button intentActionButton = (Button) parent.findViewById(R.id.intent_action_button);
        final CheckBox intentCategoryListCheckBox = parent.findViewById(R.id.intent_category_check_box);
        final EditText intentCategoryListEditText = (EditText) parent
                .findViewById(R.id.intent_category_list_edit_text);
        final Button intentCategoryListButton = parent.findViewById(R.id.intent_category_list_button);
        final CheckBox intentDataCheckBox = (CheckBox) parent.findViewById(R.id.intent_data_check_box);
        final EditText intentDataEditText = (EditText) parent.findViewById(R.id.intent_data_edit_text);
        final Button intentDataButton = (Button) parent.findViewById(R.id.intent_data_button);
        final CheckBox intentDataTypeCheckBox = (CheckBox) parent.findViewById(R.id.intent_data_type_check_box);
        final EditText intentDataTypeEditText = (EditText) parent.findViewById(R.id.intent_data_type_edit_text);
        final CheckBox explicitComponentCheckBox = (CheckBox) parent.findViewById(R.id.explicit_component_check_box);
        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        final LinearLayout explicitComponentLinearLayout = parent
                .findViewById(R.id.explicit_component_linear_layout);
        final EditText classNameEditText = (EditText) parent.findViewById(R.id.class_name_edit_text);
        final Button classNameButton = (Button) parent.findViewById(R.id.class_name_button);
        final Button packageNameButton = (Button) parent.findViewById(R.id.package_name_button);
        final TextView flagListEditText = (TextView) parent.findViewById(R.id.intent_flag_list_edit_text);
        final Button intentFlagListEditButton = (Button) parent.findViewById(R.id.intent_flag_list_button);
        final CheckBox launchBoundsCheckBox = parent.findViewById(R.id.launch_bounds_check_box);
        final LinearLayout launchBoundsLinearLayout = parent.findViewById(R.id.launch_bounds_linear_layout);
        final EditText xPositionEditText = parent.findViewById(R.id.x_position_edit_text);
        final EditText yPositionEditText = parent.findViewById(R.id.y_position_edit_text);
        final EditText widthEditText = parent.findViewById(R.id.width_edit_text);
        final EditText heightEditText = parent.findViewById(R.id.height_edit_text);
        final TextView advancedIntentExtraTextView = (TextView) parent.findViewById(R.id.extra_text_view);
        final EditText intentExtraEditText = (EditText) parent.findViewById(R.id.intent_extras_edit_text);
        final TextView extraErrorTextView = (TextView) parent.findViewById(R.id.error_text);

        final LinearLayout waitForResultSettingsLayout = parent.findViewById(R.id.wait_for_result_linear_layout);
        final CheckBox waitForResultCheckBox = parent.findViewById(R.id.wait_for_result_check_box);
        waitForResultCheckBox.setText(activity.getResources().getString(getWaitLabelResId()));
        final LinearLayout accessResultExtrasInnerLayout = parent.findViewById(R.id.access_result_extras_linear_layout);
        TextView accessResultExtrasTextView = parent.findViewById(R.id.access_result_extras_text_view);
        final EditText accessResultExtrasEditText = parent.findViewById(R.id.access_result_extras_edit_text);
        final TextView accessResultExtrasErrorTextView = parent.findViewById(R.id.access_result_extras_error_text);

        // An existing configuration of this type fills every field. Any other config lets the
        // subclass supply its own initial values through bindExtraViews.
        if (config instanceof StartIntentAction) {
            StartIntentAction startActivityAction = (StartIntentAction) config;
            intentActionEditText.setText(startActivityAction.intentAction);
            intentCategoryListCheckBox.setChecked(startActivityAction.categoryListEnabled);
            intentCategoryListEditText.setText(startActivityAction.categoryList);
            intentDataCheckBox.setChecked(startActivityAction.dataEnabled);
            intentDataEditText.setText(startActivityAction.data);
            intentDataTypeCheckBox.setChecked(startActivityAction.dataTypeEnabled);
            intentDataTypeEditText.setText(startActivityAction.dataType);
            explicitComponentCheckBox.setChecked(startActivityAction.explicitComponent);
            packageNameEditText.setText(startActivityAction.packageName);
            classNameEditText.setText(startActivityAction.className);
            // The stored commas are shown as line breaks so that each flag sits on its own line in
            // the editor.
            flagListEditText.setText(startActivityAction.flagList.replace(',', '\n'));
            launchBoundsCheckBox.setChecked(startActivityAction.launchBoundsEnabled);
            xPositionEditText.setText(startActivityAction.boundsX);
            yPositionEditText.setText(startActivityAction.boundsY);
            widthEditText.setText(startActivityAction.boundsWidth);
            heightEditText.setText(startActivityAction.boundsHeight);
            intentExtraEditText.setText(startActivityAction.extras);
            waitForResultCheckBox.setChecked(startActivityAction.waitForResult);
            accessResultExtrasEditText.setText(startActivityAction.accessResultExtras);
        } else {
            bindExtraViews(intentActionEditText, intentCategoryListCheckBox, intentCategoryListEditText,
                    intentDataCheckBox,
                    intentDataEditText, intentDataTypeCheckBox, intentDataTypeEditText, explicitComponentCheckBox,
                    packageNameEditText, flagListEditText, intentExtraEditText);
        }

        pickTemplateButton.setVisibility(showsPickTemplateButton() ? View.VISIBLE : View.GONE);
        pickTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Preset> presets = getPresets(activity);

                // Keyed by name, so when presets share a name only the last one is kept. The keys
                // are sorted to give a stable alphabetical list.
                final HashMap<String, Preset> presetMap = new HashMap<>();
                for (Preset preset : presets) {
                    presetMap.put(preset.getName(), preset);
                }

                ArrayList<String> presetKeys = new ArrayList<>(presetMap.keySet());
                Collections.sort(presetKeys);

                final String[] items = presetKeys.toArray(new String[presetKeys.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.pick_template_button).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String selectedName = items[item];
                        // The item index refers to the sorted names, not to the original preset
                        // order. The preset therefore has to be looked up by name.
                        Preset selectedPreset = presetMap.get(selectedName);

                        intentActionEditText.setText(selectedPreset.getIntentAction());
                        intentCategoryListCheckBox.setChecked(selectedPreset.isCategoryListEnabled());
                        intentCategoryListEditText.setText(selectedPreset.getCategoryList());
                        intentDataCheckBox.setChecked(selectedPreset.isDataEnabled());
                        intentDataEditText.setText(selectedPreset.getData());
                        intentDataTypeCheckBox.setChecked(selectedPreset.isDataTypeEnabled());
                        intentDataTypeEditText.setText(selectedPreset.getDataType());
                        explicitComponentCheckBox.setChecked(selectedPreset.isExplicitComponent());
                        packageNameEditText.setText(selectedPreset.getPackageName());
                        classNameEditText.setText(selectedPreset.getClassName());
                        // Presets do not carry launch bounds, so choosing one leaves the bounds
                        // fields unchanged.
                        flagListEditText.setText(selectedPreset.getFlagList().replace(',', '\n'));
                        intentExtraEditText.setText(selectedPreset.getExtras());
                        waitForResultCheckBox.setChecked(selectedPreset.isWaitForResult());
                        accessResultExtrasEditText.setText(selectedPreset.getAccessResultExtras());
                    }
                }).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // User has canceled...
                    }
                });
                AlertDialog selectFolderDialog = builder.create();
                selectFolderDialog.show();
            }
        });

        launchBoundsCheckBox.setVisibility(supportsLaunchBounds() ? View.VISIBLE : View.GONE);
        // Both conditions must hold. A saved enabled flag alone does not show the bounds fields
        // for a subclass that does not support them.
        launchBoundsLinearLayout.setVisibility(supportsLaunchBounds() && launchBoundsCheckBox.isChecked() ?
                View.VISIBLE : View.GONE);
        launchBoundsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DialogUtils.show(activity, launchBoundsCheckBox);
                }
                launchBoundsLinearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        xPositionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The checks use a lower bound of 0 with no practical upper limit. Each field is
                // validated separately as the user types.
                EditTextValidator.validateIntField(xPositionEditText, 0, Integer.MAX_VALUE, 0, true);
            }
        });
        yPositionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validateIntField(yPositionEditText, 0, Integer.MAX_VALUE, 0, true);
            }
        });
        widthEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validateIntField(widthEditText, 0, Integer.MAX_VALUE, 0, true);
            }
        });
        heightEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validateIntField(heightEditText, 0, Integer.MAX_VALUE, 0, true);
            }
        });

        waitForResultSettingsLayout.setVisibility(
                this.supportsWaitForResult() ? View.VISIBLE : View.GONE);
        // This is set from the current check state before the listener is attached, because
        // setChecked above does not trigger the listener.
        accessResultExtrasInnerLayout.setVisibility(waitForResultCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        waitForResultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DialogUtils.show(activity, waitForResultCheckBox);
                }
                accessResultExtrasInnerLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        ScriptHelper.attach(activity.getApplicationContext(), intentActionEditText);
        ScriptHelper.attach(activity.getApplicationContext(), intentCategoryListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), intentDataEditText);
        ScriptHelper.attach(activity.getApplicationContext(), intentDataTypeEditText);
        ScriptHelper.attach(activity.getApplicationContext(), packageNameEditText);
        ScriptHelper.attach(activity.getApplicationContext(), classNameEditText);
        ScriptHelper.attach(activity.getApplicationContext(), xPositionEditText);
        ScriptHelper.attach(activity.getApplicationContext(), yPositionEditText);
        ScriptHelper.attach(activity.getApplicationContext(), widthEditText);
        ScriptHelper.attach(activity.getApplicationContext(), heightEditText);
        ScriptHelper.applyEditorPreferences(intentExtraEditText, PreferenceManager.getDefaultSharedPreferences(activity));
        // Request code 11 must match the extras branch in onActivityResult.
        ScriptHelper.attachHighlighter(activity, advancedIntentExtraTextView, intentExtraEditText, 11, true, false, false, true);
        ScriptHelper.applyEditorPreferences(accessResultExtrasEditText, PreferenceManager.getDefaultSharedPreferences(activity));
        // Request code 12 must match the result extras branch in onActivityResult.
        ScriptHelper.attachHighlighter(activity, accessResultExtrasTextView, accessResultExtrasEditText, 12, true, false, true, false);

        // The initial enabled state is applied once, and afterwards every checkbox or text change
        // repeats it.
        updateEnabledState(intentCategoryListCheckBox, intentCategoryListEditText, intentCategoryListButton,
                intentDataCheckBox,
                intentDataEditText, intentDataButton, intentDataTypeCheckBox, intentDataTypeEditText,
                explicitComponentCheckBox, explicitComponentLinearLayout);

        // The checkbox listener and the text watcher keep the shown description and the enabled
        // state in step with the current editor values.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String newDescription = formatDescription(activity, intentActionEditText.getText().toString(),
                        intentCategoryListCheckBox.isChecked(),
                        intentCategoryListEditText.getText().toString(), intentDataCheckBox.isChecked(),
                        intentDataEditText.getText().toString(), intentDataTypeCheckBox.isChecked(),
                        intentDataTypeEditText.getText().toString(), explicitComponentCheckBox.isChecked(),
                        packageNameEditText.getText().toString(), classNameEditText.getText().toString());
                activity.setDefaultName(newDescription);

                updateEnabledState(intentCategoryListCheckBox, intentCategoryListEditText, intentCategoryListButton,
                        intentDataCheckBox,
                        intentDataEditText, intentDataButton, intentDataTypeCheckBox, intentDataTypeEditText,
                        explicitComponentCheckBox, explicitComponentLinearLayout);
            }
        };
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String newDescription = formatDescription(activity, intentActionEditText.getText().toString(),
                        intentCategoryListCheckBox.isChecked(),
                        intentCategoryListEditText.getText().toString(), intentDataCheckBox.isChecked(),
                        intentDataEditText.getText().toString(), intentDataTypeCheckBox.isChecked(),
                        intentDataTypeEditText.getText().toString(), explicitComponentCheckBox.isChecked(),
                        packageNameEditText.getText().toString(), classNameEditText.getText().toString());
                activity.setDefaultName(newDescription);

                updateEnabledState(intentCategoryListCheckBox, intentCategoryListEditText, intentCategoryListButton,
                        intentDataCheckBox,
                        intentDataEditText, intentDataButton, intentDataTypeCheckBox, intentDataTypeEditText,
                        explicitComponentCheckBox, explicitComponentLinearLayout);
            }
        };

        intentDataCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        intentDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickerDialog(activity, intentDataEditText);
            }
        });
        intentDataTypeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        intentCategoryListCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        explicitComponentCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        intentActionEditText.addTextChangedListener(simpleTextWatcher);
        intentCategoryListEditText.addTextChangedListener(simpleTextWatcher);
        intentDataEditText.addTextChangedListener(simpleTextWatcher);
        packageNameEditText.addTextChangedListener(simpleTextWatcher);
        classNameEditText.addTextChangedListener(simpleTextWatcher);

        // The syntax check runs against a throwaway intent so that the intent extra functions are
        // known to the parser. Nothing is written to any intent launched later.
        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(), new IntentExtraFunctions(new BuiltinFunctions(),
                new Intent()), intentExtraEditText, true, new ScriptListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onParsed(ParseResult<Node2> result) {
                ArrayList<TreeBuilder.Diagnostic> diagnostics = result.getDiagnostics();
                // An empty script hides the error view even if the parser reports diagnostics.
                if (!diagnostics.isEmpty() && !"".equals(intentExtraEditText.getText().toString().trim())) {
                    extraErrorTextView.setText(diagnostics.toString());
                    extraErrorTextView.setVisibility(View.VISIBLE);
                } else {
                    extraErrorTextView.setText("");
                    extraErrorTextView.setVisibility(View.GONE);
                }
            }

        });

        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(), new IntentExtraFunctions(new BuiltinFunctions(),
                new Intent()), accessResultExtrasEditText, true, new ScriptListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onParsed(ParseResult<Node2> result) {
                ArrayList<TreeBuilder.Diagnostic> diagnostics = result.getDiagnostics();
                if (!diagnostics.isEmpty() && !"".equals(accessResultExtrasEditText.getText().toString().trim())) {
                    accessResultExtrasErrorTextView.setText(diagnostics.toString());
                    accessResultExtrasErrorTextView.setVisibility(View.VISIBLE);
                } else {
                    accessResultExtrasErrorTextView.setText("");
                    accessResultExtrasErrorTextView.setVisibility(View.GONE);
                }
            }

        });

        intentActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionPickers.showActionPicker(activity, intentActionEditText);
            }
        });

        intentCategoryListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionPickers.showCategoriesPicker(activity, intentCategoryListEditText);
            }
        });

        intentFlagListEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionPickers.showFlagsPicker(activity, flagListEditText, getFlagsHint());
            }
        });

        ArrayList<AppPicker.AppInfo> installedApps = new ArrayList<>();

        AppPicker.setupPackagePickerWithLabel(activity, installedApps, packageNameEditText, null, false, packageNameButton);
        bindPicker(activity, packageNameEditText, classNameEditText, classNameButton);

        // The description is set once for the initial values, because the listeners fire only on
        // later changes.
        String description = formatDescription(activity, intentActionEditText.getText().toString(),
                intentCategoryListCheckBox.isChecked(),
                intentCategoryListEditText.getText().toString(), intentDataCheckBox.isChecked(),
                intentDataEditText.getText().toString(), intentDataTypeCheckBox.isChecked(),
                intentDataTypeEditText.getText().toString(), explicitComponentCheckBox.isChecked(),
                packageNameEditText.getText().toString(), classNameEditText.getText().toString());
        activity.setDefaultName(description);
    }

    /**
     * Subclasses may override this to change how a class is picked for the chosen package.
     */
    protected void bindPicker(final ActionActivity activity, EditText packageNameEditText, EditText classNameEditText,
                              Button classNameButton) {
        AppPicker.setupActivityPicker(activity, packageNameEditText, classNameEditText, classNameButton, true);
    }

    /**
     * A possible intent start settings.
     */
    public static final class Preset {

        private String name;
        private String intentAction;
        private boolean categoryListEnabled;
        private String categoryList;
        private boolean dataEnabled;
        private String data;
        private boolean dataTypeEnabled;
        private String dataType;
        private boolean explicitComponent;
        private String packageName;
        private String className;
        private String flagList;
        private String extras;
        private boolean waitForResult;
        private String accessResultExtras;

        public Preset(String name, String intentAction, boolean categoryListEnabled, String categoryList,
                      boolean dataEnabled, String data, boolean dataTypeEnabled, String dataType,
                      boolean explicitComponent, String packageName, String className, String flagList, String extras,
                      boolean waitForResult, String accessResultExtras) {
            this.name = name;
            this.intentAction = intentAction;
            this.categoryListEnabled = categoryListEnabled;
            this.categoryList = categoryList;
            this.dataEnabled = dataEnabled;
            this.data = data;
            this.dataTypeEnabled = dataTypeEnabled;
            this.dataType = dataType;
            this.explicitComponent = explicitComponent;
            this.packageName = packageName;
            this.className = className;
            this.flagList = flagList;
            this.extras = extras;
            this.waitForResult = waitForResult;
            this.accessResultExtras = accessResultExtras;
        }

        public String getName() {
            return name;
        }

        public String getIntentAction() {
            return intentAction;
        }

        public boolean isCategoryListEnabled() {
            return categoryListEnabled;
        }

        public String getCategoryList() {
            return categoryList;
        }

        public boolean isDataEnabled() {
            return dataEnabled;
        }

        public String getData() {
            return data;
        }

        public boolean isDataTypeEnabled() {
            return dataTypeEnabled;
        }

        public String getDataType() {
            return dataType;
        }

        public boolean isExplicitComponent() {
            return explicitComponent;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }

        public String getFlagList() {
            return flagList;
        }

        public String getExtras() {
            return extras;
        }

        public boolean isWaitForResult() {
            return waitForResult;
        }

        public String getAccessResultExtras() {
            return accessResultExtras;
        }
    }

    /**
     * The item order must match mimeTypes. Index 0 opens the file picker, index 1 opens the
     * package picker, and every later index starts a GET_CONTENT chooser with the MIME type at the
     * same position.
     */
    private void showPickerDialog(final ActionActivity activity, final EditText targetEditText) {
        String[] items = {activity.getString(R.string.pick_action_file), activity.getString(R.string
                .pick_action_package), activity.getString(R.string.pick_action_audio),
                activity.getString(R.string.pick_action_image), activity.getString(R.string.pick_action_video),
                activity.getString(R.string.pick_action_contact)};

        final String[] mimeTypes = {
                "file/*",
                "package/*",
                "audio/*",
                "image/*",
                "video/*",
                "vnd.android.cursor.item/contact"
        };
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(activity, FilePickerActivity.class);
                    String text = targetEditText.getText().toString();
                    String path;
                    // An existing file URI pre-selects its path in the picker. Any other text
                    // starts the picker with no selection.
                    if (text.startsWith("file://")) {
                        Uri uri = Uri.parse(text);
                        path = uri.getPath();
                    } else {
                        path = "";
                    }
                    if (!"".equals(Preconditions.requireNonNull(path).trim())) {
                        intent.putExtra("selectedFile", path);
                    }
                    ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
                } else if (which == 1) {
                    ExecuteRootCommandAction.PackagePicker packagePicker = new ExecuteRootCommandAction.PackagePicker();
                    packagePicker.insert(new PickerDialog("package:"), activity, targetEditText);
                } else {
                    Intent getContentIntent = new Intent();
                    getContentIntent.setType(mimeTypes[which]);
                    getContentIntent.setAction("android.intent.action.GET_CONTENT");

                    Intent chooserIntent = Intent.createChooser(getContentIntent, activity.getString(R.string
                            .select_with));
                    ActivityLauncher.startActivityForResultSafely(activity, chooserIntent, 10);
                }
            }
        }).show();
    }

    /**
     * Disabled checkboxes grey out their fields, and the explicit component section is hidden
     * entirely when its box is unchecked.
     */
    private void updateEnabledState(CheckBox intentCategoryListCheckBox, EditText intentCategoryListEditText,
                                    Button intentCategoryListButton,
                                    CheckBox intentDataCheckBox, EditText intentDataEditText,
                                    Button intentDataButton,
                                    CheckBox intentDataTypeCheckBox, EditText intentDataTypeEditText,
                                    CheckBox explicitComponentCheckBox,
                                    LinearLayout explicitComponentLinearLayout) {
        intentCategoryListEditText.setEnabled(intentCategoryListCheckBox.isChecked());
        intentCategoryListButton.setEnabled(intentCategoryListCheckBox.isChecked());
        intentDataEditText.setEnabled(intentDataCheckBox.isChecked());
        intentDataButton.setEnabled(intentDataCheckBox.isChecked());
        intentDataTypeEditText.setEnabled(intentDataTypeCheckBox.isChecked());
        explicitComponentLinearLayout.setVisibility(explicitComponentCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * This compares every stored field, including bounds and wait settings, even for subclasses
     * that neither save nor show them.
     */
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

        final StartIntentAction that = (StartIntentAction) o;

        if (categoryListEnabled != that.categoryListEnabled) {
            return false;
        }
        if (dataEnabled != that.dataEnabled) {
            return false;
        }
        if (dataTypeEnabled != that.dataTypeEnabled) {
            return false;
        }
        if (explicitComponent != that.explicitComponent) {
            return false;
        }
        if (launchBoundsEnabled != that.launchBoundsEnabled) {
            return false;
        }
        if (waitForResult != that.waitForResult) {
            return false;
        }
        if (!intentAction.equals(that.intentAction)) {
            return false;
        }
        if (!categoryList.equals(that.categoryList)) {
            return false;
        }
        if (!data.equals(that.data)) {
            return false;
        }
        if (!dataType.equals(that.dataType)) {
            return false;
        }
        if (!packageName.equals(that.packageName)) {
            return false;
        }
        if (!className.equals(that.className)) {
            return false;
        }
        if (!flagList.equals(that.flagList)) {
            return false;
        }
        if (!boundsX.equals(that.boundsX)) {
            return false;
        }
        if (!boundsY.equals(that.boundsY)) {
            return false;
        }
        if (!boundsWidth.equals(that.boundsWidth)) {
            return false;
        }
        if (!boundsHeight.equals(that.boundsHeight)) {
            return false;
        }
        //noinspection SimplifiableIfStatement
        if (!extras.equals(that.extras)) {
            return false;
        }
        return accessResultExtras.equals(that.accessResultExtras);
    }

    /**
     * The hash covers the same fields as equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + intentAction.hashCode();
        result = 31 * result + (categoryListEnabled ? 1 : 0);
        result = 31 * result + categoryList.hashCode();
        result = 31 * result + (dataEnabled ? 1 : 0);
        result = 31 * result + data.hashCode();
        result = 31 * result + (dataTypeEnabled ? 1 : 0);
        result = 31 * result + dataType.hashCode();
        result = 31 * result + (explicitComponent ? 1 : 0);
        result = 31 * result + packageName.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + flagList.hashCode();
        result = 31 * result + (launchBoundsEnabled ? 1 : 0);
        result = 31 * result + boundsX.hashCode();
        result = 31 * result + boundsY.hashCode();
        result = 31 * result + boundsWidth.hashCode();
        result = 31 * result + boundsHeight.hashCode();
        result = 31 * result + extras.hashCode();
        result = 31 * result + (waitForResult ? 1 : 0);
        result = 31 * result + accessResultExtras.hashCode();
        return result;
    }
}
