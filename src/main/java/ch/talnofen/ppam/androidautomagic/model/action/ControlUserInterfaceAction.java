/*
 * Implements a flow action that runs a user-written script against the on-screen interface. The
 * script is parsed and interpreted on a background task, using accessibility functions layered
 * over the builtins, and the outcome is handed back to the flow. The same script string is written
 * and read as XML, edited in an inflated editor view that shows setup hints and a live syntax
 * check, and copied back by readEditorView. The hints rest on two plain substring scans of the
 * script text: one for functions that need the accessibility service and one for functions that
 * need the app's own input method. getVariables parses the script a second time to report the
 * variables it references.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.AccessibilityFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ExecutionException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.InsertDialogs;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.TipDialog;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The script text is the only setting this action keeps itself; the name and the default-name flag
 * that it writes and reads are fields inherited from Action.
 */
public class ControlUserInterfaceAction extends Action {

    private static final Logger logger = Logger.getLogger(ControlUserInterfaceAction.class.getName());

    /**
     * Starts as an empty string, so equals, hashCode, getDefaultName and the editor can use it
     * before any XML is read or any editor is saved.
     */
    private String script = "";

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 16 the action returns a warning disclaimer that names the minimum version; on
        // newer systems it returns null, meaning no disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)"));
        }

        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        // Built from the stored script; while editing, createEditorView recomputes the same name
        // from the live editor text instead.
        return buildDefaultName(context, script);
    }

    /**
     * Takes the script as a parameter rather than the field, so the editor can preview a name for
     * text that has not been saved yet; the script goes through FormatUtils.collapseAndTruncate
     * with a limit of 300 before it is formatted into the localized template.
     */
    private String buildDefaultName(Context context, String script) {
        return context.getResources().getString(R.string.action_control_user_interface_default_name,
                FormatUtils.collapseAndTruncate(script, 300));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // Read once when execute is called and captured for the whole run; the value may be null,
        // and it is passed unchecked into AccessibilityFunctions.
        final AccessibilityService accessibilityService = AccessibilityService.instance;

        // The reader is created on the calling thread from the script value at this moment, and
        // the parser consumes it exactly once on the background thread.
        final StringReader reader = new StringReader(script);

        BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                // Paired with the release in the finally block, so release still runs when parsing
                // fails, the parse-error exception is thrown, or interpretation throws.
                Values.acquire(getName());
                try {
                    ScriptParser scriptParser = new ScriptParser();
                    scriptParser.setInput(new TokenStream(new CharStream(reader)));

                    final ParseResult<Node2> parseResult = scriptParser.parse();
                    // A script with parse errors is skipped without running anything, and the parse
                    // errors are thrown so that onFinished reports them to the flow.
                    if (parseResult.getErrors().isEmpty()) {
                        // Silent flows wait 500 ms before interpretation starts; flows that are
                        // not silent start immediately.
                        if (flow.isSilent()) {
                            ThreadUtils.sleep(500L);
                        }

                        // A new interpreter is built for every run. It gets the flow and this
                        // action as its element holder, the execution context, the flow context's
                        // variables, and accessibility functions layered over a fresh set of
                        // builtins.
                        Interpreter interpreter = new Interpreter(new FlowElementHolder(flow, ControlUserInterfaceAction.this), executionContext,
                                flowContext.getVariables(), new AccessibilityFunctions(new BuiltinFunctions(), accessibilityService));

                        // Running the script means walking the parsed tree with the interpreter as
                        // visitor, so every side effect of the script happens during this call on
                        // the background thread.
                        parseResult.getRoot().accept(interpreter);
                    } else {
                        throw new IllegalArgumentException("Script contains errors: " + parseResult.getErrors());
                    }
                } finally {
                    Values.release();
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called only for its exceptions: the catch blocks below expect it to rethrow
                    // whatever doInBackground threw. If it returns normally, the action finishes
                    // with a null error.
                    getResult();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ControlUserInterfaceAction.this, null, executionContext);
                } catch (ExecutionException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ControlUserInterfaceAction.this) + " " + e.getMessage());
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ControlUserInterfaceAction.this, e, executionContext);
                } catch (EvaluationException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ControlUserInterfaceAction.this), e);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ControlUserInterfaceAction.this, e, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ControlUserInterfaceAction.this), t);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ControlUserInterfaceAction.this, new ActionException("Could not execute script '" + script + "', " + t.getMessage(), t), executionContext);
                }
            }
        };
        // The task is started first and then registered with the flow context in WorkerRegistry;
        // execute itself returns without waiting for the script to finish.
        backgroundTask.start();
        WorkerRegistry.getInstance().register(flowContext, backgroundTask);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean onlyReferencedAttachments) throws IOException {
        // Writes three child elements in a fixed order. readXml matches them by name, so their
        // order does not matter when reading.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "script").text(script).endTag("", "script");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the element whose text is expected next; it is null between elements.
        String currentName = null;

        // The labeled loop lets a case inside the switch leave the whole loop instead of only the
        // switch.
        loop:
        while (true) {
            final int eventCode = parser.next();

            switch (eventCode) {
                case XmlPullParser.END_DOCUMENT:
                    break loop;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing action tag or at the end of the document, so
                    // the parser is left positioned on that end tag.
                    if ("action".equals(parser.getName())) {
                        break loop;
                    }
                    // Clearing the name on every other end tag makes whitespace text between
                    // sibling elements fall into the null check below and be ignored.
                    currentName = null;
                    break;
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    // An element with no text, such as an empty script tag, produces no TEXT
                    // event, so the matching field keeps its previous value; for the script that
                    // is the empty default. Text under unknown element names is ignored.
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("script".equals(currentName)) {
                            script = text;
                        }

                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup editView, final ActionConfig config) {
        // The layout is inflated straight into editView, which is why every later lookup searches
        // editView and not a separately inflated root.
        LayoutInflater scriptLinearLayoutLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scriptLinearLayoutLayoutInflater.inflate(R.layout.action_control_user_interface, editView);

        final TextView enableAccessibilityTextView = (TextView) editView.findViewById(R.id.enable_accessibility_text_view);
        final TextView enableAutotypeTextView = (TextView) editView.findViewById(R.id.enable_autotype_text_view);
        final TextView activateAutotypeTextView = (TextView) editView.findViewById(R.id.activate_autotype_text_view);
        TextView scriptTextView = (TextView) editView.findViewById(R.id.script_text_view);
        final EditText scriptEditText = (EditText) editView.findViewById(R.id.script_edit_text);
        final TextView errorText = (TextView) editView.findViewById(R.id.error_text);
        Button insertFunctionButton = (Button) editView.findViewById(R.id.insert_function_button);
        Button insertVariableButton = (Button) editView.findViewById(R.id.insert_variable_button);
        Button insertSnippetsButton = (Button) editView.findViewById(R.id.insert_snippets_button);
        Button showOverlayControlButton = (Button) editView.findViewById(R.id.show_overlay_control_button);

        // Set script text
        if (config instanceof ControlUserInterfaceAction) {
            // An existing action shows its own script; a new one starts with a one-line click
            // example whose label depends on whether the locale is German.
            scriptEditText.setText(String.valueOf(((ControlUserInterfaceAction) config).script));
        } else {
            scriptEditText.setText(LocalizedLabels.isGermanLocale() ? "click(\"Hilfe\")" : "click(\"Help\")");
        }

        // The accessibility hint shows only when the service is not running and the script text
        // names an accessibility function. Tapping it opens the system accessibility settings with
        // request code 0.
        final boolean requiresAccessibility = requiresAccessibility(scriptEditText);
        enableAccessibilityTextView.setVisibility(requiresAccessibility ? View.VISIBLE : View.GONE);
        enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.startActivityForResultSafely(activity, new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            }
        });

        // Two keyboard hints come from one state. DISABLED shows the hint that opens input method
        // settings, INACTIVE shows the hint that opens the input method picker, and OK hides both.
        final ScriptState scriptState = getScriptState(activity, scriptEditText);
        enableAutotypeTextView.setVisibility(scriptState == ScriptState.DISABLED ? View.VISIBLE : View.GONE);
        enableAutotypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startActivityForResultSafely(activity, new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
            }
        });

        activateAutotypeTextView.setVisibility(scriptState == ScriptState.INACTIVE ? View.VISIBLE : View.GONE);
        activateAutotypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
            }
        });

        // The overlay button requires API 16 or higher, a running accessibility service and the
        // overlay permission, all checked once here. onActivityResult and updateEditorWithSettings
        // check the service and the permission again later.
        showOverlayControlButton.setEnabled((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && AccessibilityService.isRunning() && PermissionUtils.hasOverlayPermission(activity));

        // Puts the cursor after the last character of the loaded script.
        scriptEditText.setSelection(scriptEditText.getText().length());
        ScriptHelper.applyEditorPreferences(scriptEditText, PreferenceManager.getDefaultSharedPreferences(activity));

        // The 9 passed here is the same request code that onActivityResult accepts before it
        // replaces the script text from the returned intent.
        ScriptHelper.attachHighlighter(activity, scriptTextView, scriptEditText, 9, true, true, false, false);

        final EditText scriptInput = scriptEditText;
        // After every edit the watcher reruns both substring scans and the input method lookup,
        // then refreshes the default name. Each keystroke therefore costs one query to the input
        // method manager.
        scriptInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                enableAccessibilityTextView.setVisibility(requiresAccessibility(scriptEditText) ? View.VISIBLE : View.GONE);

                ScriptState scriptState = getScriptState(activity, scriptEditText);
                enableAutotypeTextView.setVisibility(scriptState == ScriptState.DISABLED ? View.VISIBLE : View.GONE);
                activateAutotypeTextView.setVisibility(scriptState == ScriptState.INACTIVE ? View.VISIBLE : View.GONE);

                activity.setDefaultName(buildDefaultName(activity, scriptEditText.getText().toString()));
            }
        });

        insertFunctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The function picker offers both the accessibility definitions and the builtin
                // functions, matching the function set the interpreter gets in execute.
                InsertDialogs.showFunctionDialog(activity, scriptInput, AccessibilityFunctions.definitions,
                        BuiltinFunctions.builtinFunctions);
            }
        });

        insertVariableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InsertDialogs.showVariableDialog(activity, scriptInput);
            }
        });

        insertSnippetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snippet is one sleep call. Both numbers equal the snippet's length of 13
                // characters, since "sleep(1000);" has 12 characters plus the newline.
                InsertDialogs.showSnippetDialog(activity, scriptInput,
                        new PickerDialog("sleep(1000);\n", 13, 13));
            }
        });

        showOverlayControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler repeats the API check. The tip dialog uses its own preference
                // key so the user can suppress it, and its callback does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    TipDialog.showTipDialog(activity, R.string.help, R.string.help_accessibility_overlay_control,
                            "dont_show_again_help_accessibility_overlay_control", new TipDialog.Callback() {
                                @Override
                                public void onTipClosed(boolean dontShowAgainChecked) {
                                    // noop
                                }
                            });

                    // The overlay is started only when a service instance exists and its overlay
                    // is not already visible. In that case the clipboard text is first set to an
                    // empty string.
                    final AccessibilityService accessibilityService = AccessibilityService.instance;

                    if ((accessibilityService != null) && !accessibilityService.isOverlayShown()) {
                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText("");

                        accessibilityService.showOverlayControl();
                    }
                }
            }
        });

        // The syntax checker gets accessibility functions with no service instance; the second
        // case where this happens is getVariables.
        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(),
                new AccessibilityFunctions(new BuiltinFunctions(), null), scriptInput, true, new ScriptListener() {

            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                // Uses the parse result's diagnostics rather than its errors. The whole list is
                // shown through its toString, and the error view is hidden when the list is empty.
                ArrayList<TreeBuilder.Diagnostic> items = parseResult.getDiagnostics();
                if (items.isEmpty()) {
                    errorText.setText("");
                    errorText.setVisibility(View.GONE);
                } else {
                    errorText.setText(items.toString());
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the name once at start-up, because the text watcher only fires on later edits.
        activity.setDefaultName(buildDefaultName(activity, scriptInput.getText().toString()));
    }

    /**
     * Returns OK when the script uses no keyboard function. Otherwise it looks for an enabled
     * input method whose package equals this app's package: INACTIVE if one is found, DISABLED if
     * none is. Only enabled methods are checked; which input method is currently selected is never
     * looked at.
     */
    private ScriptState getScriptState(ActionActivity activity, EditText scriptEditText) {
        if (usesAutotypeFunctions(scriptEditText.getText().toString())) {
            final InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> enabledInputMethods = imeManager.getEnabledInputMethodList();

            boolean enabled = false;
            for (InputMethodInfo inputMethodInfo : enabledInputMethods) {
                if (inputMethodInfo.getPackageName().equals(activity.getPackageName())) {
                    enabled = true;
                    break;
                }
            }

            if (enabled) {
                return ScriptState.INACTIVE;
            }
            return ScriptState.DISABLED;
        } else {
            return ScriptState.OK;
        }
    }

    /**
     * Drives the visibility of the two keyboard hints: OK hides both, DISABLED shows the enable
     * hint, and INACTIVE shows the activate hint.
     */
    private enum ScriptState {
        OK,
        DISABLED,
        INACTIVE
    }

    /**
     * Returns false whenever the service is running, so the script text is only scanned while the
     * service is off.
     */
    private boolean requiresAccessibility(EditText scriptEditText) {
        return !AccessibilityService.isRunning() && usesAccessibilityFunctions(scriptEditText.getText().toString());
    }

    // functions that need the accessibility service to be running
    private boolean usesAccessibilityFunctions(String scriptText) {
        // A case-sensitive substring test on the raw text, not on parsed calls. Any name that ends
        // in a listed one also matches, for example "doubleclick(" matches "click(" and
        // "callback(" matches "back(", and so does text inside string literals. "setText2(" and
        // "setSelection2(" appear here, while "setText(" and "setSelection(" belong to the
        // keyboard scan.
        return scriptText.contains("click(")
                || scriptText.contains("clickById(")
                || scriptText.contains("clickByIdAndIndex(")
                || scriptText.contains("check(")
                || scriptText.contains("checkById(")
                || scriptText.contains("checkByIdAndIndex(")
                || scriptText.contains("uncheck(")
                || scriptText.contains("uncheckById(")
                || scriptText.contains("uncheckByIdAndIndex(")
                || scriptText.contains("isChecked(")
                || scriptText.contains("isCheckedById(")
                || scriptText.contains("isCheckedByIdAndIndex(")
                || scriptText.contains("touchGesture(")
                || scriptText.contains("longclick(")
                || scriptText.contains("longclickById(")
                || scriptText.contains("longclickByIdAndIndex(")
                || scriptText.contains("select(")
                || scriptText.contains("selectById(")
                || scriptText.contains("selectByIdAndIndex(")
                || scriptText.contains("clearSelection(")
                || scriptText.contains("clearSelectionById(")
                || scriptText.contains("clearSelectionByIdAndIndex(")
                || scriptText.contains("expand(")
                || scriptText.contains("expandById(")
                || scriptText.contains("expandByIdAndIndex(")
                || scriptText.contains("collapse(")
                || scriptText.contains("collapseById(")
                || scriptText.contains("collapseByIdAndIndex(")
                || scriptText.contains("cut(")
                || scriptText.contains("cutById(")
                || scriptText.contains("cutByIdAndIndex(")
                || scriptText.contains("copy(")
                || scriptText.contains("copyById(")
                || scriptText.contains("copyByIdAndIndex(")
                || scriptText.contains("paste(")
                || scriptText.contains("pasteById(")
                || scriptText.contains("pasteByIdAndIndex(")
                || scriptText.contains("setSelection2(")
                || scriptText.contains("setSelection2ById(")
                || scriptText.contains("setSelection2ByIdAndIndex(")
                || scriptText.contains("dismiss(")
                || scriptText.contains("dismissById(")
                || scriptText.contains("dismissByIdAndIndex(")
                || scriptText.contains("focus(")
                || scriptText.contains("focusById(")
                || scriptText.contains("focusByIdAndIndex(")
                || scriptText.contains("focusUp(")
                || scriptText.contains("focusDown(")
                || scriptText.contains("focusLeft(")
                || scriptText.contains("focusRight(")
                || scriptText.contains("focusForward(")
                || scriptText.contains("focusBackward(")
                || scriptText.contains("scrollForward(")
                || scriptText.contains("scrollForwardById(")
                || scriptText.contains("scrollBackward(")
                || scriptText.contains("scrollBackwardById(")
                || scriptText.contains("getText(")
                || scriptText.contains("getTextById(")
                || scriptText.contains("getTextByIdAndIndex(")
                || scriptText.contains("getContentDescription(")
                || scriptText.contains("getContentDescriptionById(")
                || scriptText.contains("getContentDescriptionByIdAndIndex(")
                || scriptText.contains("getTextInActiveWindow(")
                || scriptText.contains("getContentDescriptionInActiveWindow(")
                || scriptText.contains("setText2(")
                || scriptText.contains("setText2ById(")
                || scriptText.contains("setText2ByIdAndIndex(")
                || scriptText.contains("getBounds(")
                || scriptText.contains("getBoundsById(")
                || scriptText.contains("getBoundsByIdAndIndex(")
                || scriptText.contains("existsElementById(")
                || scriptText.contains("existsElementByIdAndIndex(")
                || scriptText.contains("getNumberOfElementsWithId(")
                || scriptText.contains("home(")
                || scriptText.contains("back(")
                || scriptText.contains("notifications(")
                || scriptText.contains("recents(")
                || scriptText.contains("quickSettings(")
                || scriptText.contains("powerDialog(")
                || scriptText.contains("toggleSplitScreen(")
                || scriptText.contains("lockScreen(")
                || scriptText.contains("takeScreenshot(");
    }

    // functions that need the app's own input method
    private boolean usesAutotypeFunctions(String scriptText) {
        // The same kind of substring test as the accessibility scan, here for the functions that
        // drive the app's input method. A script can match both scans and show both kinds of hint.
        return scriptText.contains("sendKey(")
                || scriptText.contains("sendText(")
                || scriptText.contains("setText(")
                || scriptText.contains("setSelection(")
                || scriptText.contains("getSelection(")
                || scriptText.contains("selectAll(");
    }

    /**
     * Refreshes the accessibility hint and the overlay button after any returning activity,
     * because the user may have changed the settings there. The script text is replaced only for
     * request code 9 with RESULT_OK and a non-null intent, using its "text" extra.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup editView, int requestCode, int resultCode, Intent data) {
        final TextView enableAccessibilityTextView = (TextView) editView.findViewById(R.id.enable_accessibility_text_view);
        final EditText scriptEditText = (EditText) editView.findViewById(R.id.script_edit_text);
        Button showOverlayControlButton = (Button) editView.findViewById(R.id.show_overlay_control_button);

        enableAccessibilityTextView.setVisibility(requiresAccessibility(scriptEditText) ? View.VISIBLE : View.GONE);
        showOverlayControlButton.setEnabled(AccessibilityService.isRunning() && PermissionUtils.hasOverlayPermission(activity));

        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            scriptEditText.setText(data.getStringExtra("text"));
        }
    }

    /**
     * Recomputes only the hints and the overlay button from the current editor text. The script
     * text itself is left as it is.
     */
    @Override
    public void updateEditorWithSettings(ActionActivity activity, LinearLayout editView, ActionConfig configToBeUpdated) {
        TextView enableAccessibilityTextView = (TextView) editView.findViewById(R.id.enable_accessibility_text_view);
        final TextView enableAutotypeTextView = (TextView) editView.findViewById(R.id.enable_autotype_text_view);
        final TextView activateAutotypeTextView = (TextView) editView.findViewById(R.id.activate_autotype_text_view);
        EditText scriptEditText = (EditText) editView.findViewById(R.id.script_edit_text);
        Button showOverlayControlButton = (Button) editView.findViewById(R.id.show_overlay_control_button);

        enableAccessibilityTextView.setVisibility(requiresAccessibility(scriptEditText) ? View.VISIBLE : View.GONE);
        showOverlayControlButton.setEnabled(AccessibilityService.isRunning() && PermissionUtils.hasOverlayPermission(activity));

        final ScriptState scriptState = getScriptState(activity, scriptEditText);
        enableAutotypeTextView.setVisibility(scriptState == ScriptState.DISABLED ? View.VISIBLE : View.GONE);
        activateAutotypeTextView.setVisibility(scriptState == ScriptState.INACTIVE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void readEditorView(ViewGroup editView) {
        EditText scriptEditText = (EditText) editView.findViewById(R.id.script_edit_text);
        // The only place where editor text becomes the stored script; nothing else in the editor
        // writes to the field.
        script = scriptEditText.getText().toString();
    }

    /**
     * Two actions are equal only when they have the exact same class, super.equals accepts them,
     * and their scripts match exactly.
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

        ControlUserInterfaceAction that = (ControlUserInterfaceAction) o;

        if (!script.equals(that.script)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the script hash using the usual multiply-by-31 step, so
        // equal actions produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + script.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Starts from the inherited variables and adds those found by walking a fresh parse of the
        // stored script. Parse errors are not checked before the walk.
        Set<SettingKey> dependencies = super.getVariables();
        try {
            ScriptParser scriptParser = new ScriptParser();
            scriptParser.setInput(new TokenStream(new CharStream(new StringReader(script))));

            ParseResult<Node2> parseResult = scriptParser.parse();

            // Collects variables by visiting the tree with a function set that has no service
            // instance. Integer.MAX_VALUE is passed as the collector's second argument.
            VariableCollector dependencyCollector = new VariableCollector(
                    new AccessibilityFunctions(new BuiltinFunctions(), null), Integer.MAX_VALUE);
            parseResult.getRoot().accept(dependencyCollector);

            dependencies.addAll(dependencyCollector.getVariables());
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not evaluate script " + script, e);
            }
        }
        return dependencies;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // An action matches a filter when the matcher accepts either its name or its script text.
        return stringMatcher.matches(getName(), script);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editView) {
        // Requests no items. The second flag is true exactly when an editor view is supplied.
        return new RequiredPermissions(false, editView != null, EMPTY_ITEMS);
    }

    @Override
    public boolean skipsPermissionCheck() {
        // Always returns true, for every instance and every script.
        return true;
    }
}
