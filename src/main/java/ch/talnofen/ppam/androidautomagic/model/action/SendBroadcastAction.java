/*
 * Turns the intent action into a broadcast. It supplies its own description, editor defaults, one
 * preset and a receiver picker, and sends a broadcast instead of starting an activity. Without
 * wait-for-result it sends a plain broadcast and finishes at once. With it, it sends an ordered
 * broadcast with a final result receiver, copies the result code, data and abort flag into flow
 * variables, and optionally runs the accessResultExtras script against the result extras on a
 * background task. A shared flag makes sure the action finishes only once even if the flow is
 * stopped meanwhile. getVariables reports the keys this path sets plus those the script
 * references.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ReceiverPicker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendBroadcastAction extends StartIntentAction {

    private static final Logger LOG = Logger.getLogger(SendBroadcastAction.class.getName());

    /**
     * Turns on the wait option, which for broadcasts means sending an ordered broadcast, as the
     * label below says.
     */
    @Override
    protected boolean supportsWaitForResult() {
        return true;
    }

    @Override
    protected int getWaitLabelResId() {
        return R.string.send_ordered_broadcast;
    }

    @Override
    protected String formatDescription(Context context, String action, boolean useCategory,
                                       String category, boolean useData, String data, boolean useType, String type,
                                       boolean useTargetClass, String packageName, String className) {
        // Appends each enabled part followed by a space. For example, action "A" with only the
        // category "C" enabled gives "A C ", trailing space included, which is then inserted into
        // the localized name.
        StringBuilder sb = new StringBuilder(100);
        sb.append(action);
        sb.append(' ');
        if (useCategory) {
            sb.append(category);
            sb.append(' ');
        }
        if (useData) {
            sb.append(data);
            sb.append(' ');
        }
        if (useType) {
            sb.append(type);
            sb.append(' ');
        }
        // The target component is shown as package/class.
        if (useTargetClass) {
            sb.append(packageName);
            sb.append('/');
            sb.append(className);
            sb.append(' ');
        }
        return context.getResources().getString(R.string.action_send_broadcast_default_name, sb.toString());
    }

    @Override
    protected String getFlagsHint() {
        return null;
    }

    @Override
    protected boolean showsPickTemplateButton() {
        return true;
    }

    /**
     * Broadcast intents need no extra setup here, so the hook is left empty.
     */
    @Override
    protected void configureIntent(Intent intent) {
    }

    /**
     * Fills the editor with example values and leaves every optional part unchecked. The extras
     * field shows a sample script line in the extras syntax.
     */
    @Override
    protected void bindExtraViews(EditText action, CheckBox actionCheckBox, EditText category, CheckBox categoryCheckBox, EditText data, CheckBox dataCheckBox, EditText type, CheckBox typeCheckBox, EditText packageName, TextView flags, EditText extras) {
        action.setText("com.android.music.musicservicecommand");
        actionCheckBox.setChecked(false);
        category.setText("android.intent.category.DEFAULT");
        categoryCheckBox.setChecked(false);
        data.setText("");
        dataCheckBox.setChecked(false);
        type.setText("text/plain");
        typeCheckBox.setChecked(false);
        flags.setText("FLAG_ACTIVITY_NEW_TASK");
        extras.setText("putString(\"command\", \"next\");");
    }

    @Override
    protected ArrayList<Preset> getPresets(Context context) {
        ArrayList<Preset> presets = new ArrayList<>();
        // One preset whose label is chosen by locale. All of its optional parts are disabled and
        // its remaining fields are empty.
        presets.add(new Preset(LocalizedLabels.isChineseLocale() ? "嘘！阻止对话框" : "Shush! Avoid dialog",
                "com.androidintents.PRE_RINGER_MODE_CHANGE",
                false,
                "",
                false,
                "",
                false,
                "",
                false,
                "",
                "",
                "",
                "",
                false,
                ""));
        return presets;
    }

    @Override
    protected void bindPicker(ActionActivity actionActivity, EditText className, EditText packageName, Button pickButton) {
        ReceiverPicker.setUpReceiverPicker(actionActivity, className, packageName, pickButton, true);
    }

    @Override
    protected void startActivity(ActionManagerService context,
                                 final Intent intent,
                                 Bundle extras,
                                 final Flow flow,
                                 final FlowContext flowContext,
                                 final FlowConnection item1,
                                 final FlowItem item2,
                                 final ExecutionContext executionContext) {
        if (waitForResult) {
            // the action completes only once, whichever of stop, result or failure comes first
            final boolean[] finished = new boolean[]{false};

            // A one-element array lets the anonymous callback refer to itself, so it can
            // unregister itself once it has run.
            final FlowContext.StopCallback[] stopCallbacks = new FlowContext.StopCallback[1];

            // If the flow stops before the broadcast result arrives, the action finishes as
            // "cancel" with no error, and later result handling sees the flag and does nothing.
            stopCallbacks[0] = new FlowContext.StopCallback() {
                @Override
                public void onStop() {
                    if (!finished[0]) {
                        finished[0] = true;
                        flowContext.getVariables().set(Variables.RESULT, "cancel");
                        flow.actionFinished(flowContext, item1, (ActionElement) item2, SendBroadcastAction.this, null, executionContext);

                        flowContext.removeStopListener(stopCallbacks[0]);
                    }
                }
            };

            // Registered before sending, so a stop that happens while the broadcast is in flight
            // is still caught.
            flowContext.addStopListener(stopCallbacks[0]);

            // The receiver passed here runs last, after all other receivers. The initial code is
            // RESULT_OK with no initial data or extras, so if no receiver changes the code, the
            // result becomes "ok".
            context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final int resultCode = getResultCode();
                    final String resultData = getResultData();
                    // Passing true makes this return an empty Bundle instead of null when no
                    // receiver set any extras.
                    final Bundle resultExtras = getResultExtras(true);

                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO, LogFormatter.format(flow, SendBroadcastAction.this) + " intent bundle " + ObjectDumper.describeBundleShallow(resultExtras));
                    }

                    // These variables are set before any finishing step, so the elements that
                    // follow can read them whichever path completes.
                    flowContext.getVariables().set(Variables.RESULT_DATA, resultData);
                    flowContext.getVariables().set(Variables.ABORT_BROADCAST, getAbortBroadcast());
                    flowContext.getVariables().set(Variables.RESULT_CODE, resultCode);

                    // With a blank script the action finishes right here. RESULT is "ok" only when
                    // the code equals RESULT_OK. For example, a receiver that set the code to 0
                    // produces "cancel".
                    if ((resultExtras == null) || ("".equals(accessResultExtras.trim()))) {
                        if (!finished[0]) {
                            finished[0] = true;
                            flowContext.getVariables().set(Variables.RESULT, resultCode == Activity.RESULT_OK ? "ok" : "cancel");
                            flow.actionFinished(flowContext, item1, (ActionElement) item2, SendBroadcastAction.this, null, executionContext);

                            flowContext.removeStopListener(stopCallbacks[0]);
                        }
                    } else {
                        // Parsing and interpreting the script run on a background task, and
                        // finishing happens in onFinished.
                        new BackgroundTask2() {

                            @Override
                            public Void doInBackground() {
                                ScriptParser scriptParser = new ScriptParser();
                                scriptParser.setInput(new TokenStream(new CharStream(new StringReader(accessResultExtras))));
                                ParseResult<Node2> parseResult = scriptParser.parse();

                                // If the script has parse errors it is skipped without failing,
                                // and the action still finishes as "ok" or "cancel" from the
                                // result code.
                                if (parseResult.getErrors().isEmpty()) {
                                    // acquire and release are always paired through the finally
                                    // block, even if interpretation throws.
                                    Values.acquire(getName());

                                    try {
                                        // The result extras are copied into a fresh Intent so the
                                        // intent-extra functions of the script can read them.
                                        Intent intentWithExtras = new Intent();
                                        intentWithExtras.putExtras(resultExtras);

                                        Interpreter eval = new Interpreter(
                                                new FlowElementHolder(null, SendBroadcastAction.this),
                                                executionContext,
                                                flowContext.getVariables(),
                                                new IntentExtraFunctions(new BuiltinFunctions(), intentWithExtras));

                                        parseResult.getNode().accept(eval);
                                    } finally {
                                        Values.release();
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onFinished() {
                                try {
                                    getResult();
                                    // The flow may have been stopped while the script ran, so the
                                    // flag decides whether this path may still finish the action.
                                    if (!finished[0]) {
                                        finished[0] = true;
                                        flowContext.getVariables().set(Variables.RESULT, resultCode == Activity.RESULT_OK ? "ok" : "cancel");
                                        flow.actionFinished(flowContext, item1, (ActionElement) item2, SendBroadcastAction.this, null, executionContext);

                                        flowContext.removeStopListener(stopCallbacks[0]);
                                    }
                                } catch (Throwable e) {
                                    if (LOG.isLoggable(Level.SEVERE)) {
                                        LOG.log(Level.SEVERE, LogFormatter.format(flow, SendBroadcastAction.this) + " failed", e);
                                    }

                                    // On failure the action still finishes exactly once, passing
                                    // the throwable. RESULT is not set on this path.
                                    if (!finished[0]) {
                                        finished[0] = true;
                                        flow.actionFinished(flowContext, item1, (ActionElement) item2, SendBroadcastAction.this, e, executionContext);

                                        flowContext.removeStopListener(stopCallbacks[0]);
                                    }
                                }
                            }
                        }.start();
                    }
                }
            }, null, Activity.RESULT_OK, null, null);
        } else {
            // Without waiting, the send is not tracked. The action finishes at once and no result
            // variables are set.
            context.sendBroadcast(intent);
            flow.actionFinished(flowContext, item1, (ActionElement) item2, this, null, executionContext);
        }
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Result keys are added only when waiting, which matches the only path that sets them.
        Set<SettingKey> usedSettingKeys = super.getVariables();
        if (waitForResult) {
            usedSettingKeys.add(Variables.RESULT_CODE);
            usedSettingKeys.add(Variables.RESULT);
            usedSettingKeys.add(Variables.RESULT_DATA);
            usedSettingKeys.add(Variables.ABORT_BROADCAST);

            // The script is parsed here only to collect the variable names it references, so an
            // empty Intent is enough. If parsing or collecting throws, the problem is logged at
            // FINE and the keys gathered so far are still returned.
            if (!"".equals(accessResultExtras.trim())) {
                try {
                    ScriptParser scriptParser = new ScriptParser();
                    scriptParser.setInput(new TokenStream(new CharStream(new StringReader(accessResultExtras))));
                    ParseResult<Node2> parseResult = scriptParser.parse();

                    VariableCollector variableCollector = new VariableCollector(new IntentExtraFunctions(new BuiltinFunctions(), new Intent()), Integer.MAX_VALUE);

                    parseResult.getNode().accept(variableCollector);

                    usedSettingKeys.addAll(variableCollector.getVariables());
                } catch (Exception e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(this) + " Could not evaluate script " + accessResultExtras, e);
                    }
                }
            }
        }
        return usedSettingKeys;
    }
}
