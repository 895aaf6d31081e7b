package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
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
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action that runs a script with the flow's variables; the variables it assigns stay set for the
 * following elements of the flow.
 */
public class ScriptAction extends Action {

    private static final Logger logger = Logger.getLogger(ScriptAction.class.getName());

    /**
     * An assignment of a Java call result: variable, function, then the first two quoted arguments
     * (class name and constructor/method signature or field name). callJavaMethod has the object
     * before them.
     */
    private static final Pattern JAVA_ASSIGNMENT = Pattern.compile(
            "(\\w+)\\s*=\\s*(callJavaConstructor|callJavaStaticMethod|callJavaMethod|getJavaStaticField)\\s*\\(\\s*(?:\\w+\\s*,\\s*)?\"([^\"]*)\"\\s*,\\s*\"([^\"]*)\"");

    /**
     * Set to "" by the no-argument constructor and to the field text by readEditorView. equals and
     * hashCode call methods on it directly.
     */
    private String script;

    public ScriptAction() {
        script = "";
    }

    public ScriptAction(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, script);
    }

    private String buildDefaultName(Context context, String script) {
        // The limit passed is Integer.MAX_VALUE, so no script length exceeds it.
        return context.getResources().getString(R.string.action_script_default_name, FormatUtils.collapseAndTruncate(script, Integer.MAX_VALUE));
    }

    /**
     * Returns the Java types of the variables the script assigns from Java calls before
     * selectionEnd, by variable name; a later assignment replaces an earlier one. Calls whose class
     * or member cannot be resolved are left out.
     */
    public static HashMap<String, Class<?>> parseScriptClasses(String text, int selectionEnd) {
        HashMap<String, Class<?>> classes = new HashMap<>();
        // selectionEnd is clamped to 0..length. A value of -1 gives an empty text, and 500 on a
        // 20-character script gives all of it.
        String before = text.substring(0, Math.max(0, Math.min(selectionEnd, text.length())));
        Matcher matcher = JAVA_ASSIGNMENT.matcher(before);
        // Matches are found in text order, so put keeps the last assignment of each variable.
        while (matcher.find()) {
            String function = matcher.group(2);
            String className = matcher.group(3);
            // Non-breaking spaces in the signature become plain spaces before lookup, so a
            // signature pasted with them still resolves.
            String member = matcher.group(4).replace('\u00A0', ' ');
            try {
                Class<?> type;
                if ("callJavaConstructor".equals(function)) {
                    type = ReflectionUtils.loadClass(className);
                } else if ("getJavaStaticField".equals(function)) {
                    type = ReflectionUtils.loadClass(className).getField(member).getType();
                } else {
                    type = ReflectionUtils.findMethod(className, member).getReturnType();
                }
                // A void method gives no value to assign, so its variable gets no type.
                if (type != void.class) {
                    classes.put(matcher.group(1), type);
                }
            } catch (Exception e) {
                // A class or member that cannot be resolved only drops that variable. The cause is
                // logged at FINE.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not resolve type of " + matcher.group(0), e);
                }
            }
        }
        return classes;
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Captured once, so an edit saved while the task runs does not change the script being
        // evaluated.
        final String script = this.script;

        BackgroundTask2<Object> task = new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() {
                // Released in finally, so each acquire is paired with a release even when
                // evaluation throws.
                Values.acquire(getName());
                try {
                    // Lenient: an empty script is accepted, and a script without a value gives null.
                    return Values.evaluate(new FlowElementHolder(flow, ScriptAction.this), script, true, executionContext, context.getVariables());
                } finally {
                    Values.release();
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // Rethrows whatever doInBackground threw, which sends it to the catch blocks
                    // below.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, ScriptAction.this, null, executionContext);
                } catch (EvaluationException e) {
                    // An EvaluationException is passed on unchanged. Any other failure is wrapped
                    // below with the script text in its message.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ScriptAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, ScriptAction.this, e, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ScriptAction.this), t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, ScriptAction.this, new ActionException("Could not execute script '" + script + "', " + t.getMessage(), t), executionContext);
                }
            }
        };
        task.start();
        WorkerRegistry.getInstance().register(context, task);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportAsTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "script").text(script).endTag("", "script");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Text goes to the last opened tag. Clearing it on end tags keeps whitespace between tags
        // out of the fields. Reading stops at the closing "action" tag or at the document end.
        String tag = null;
        int eventType;
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                tag = null;
            } else if (eventType == XmlPullParser.TEXT && tag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tag)) {
                    name = text;
                } else if ("script".equals(tag)) {
                    script = text;
                }
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup target, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_script, target);

        TextView scriptTextView = (TextView) target.findViewById(R.id.script_text_view);
        final EditText scriptEditText = (EditText) target.findViewById(R.id.script_edit_text);
        final TextView errorTextView = (TextView) target.findViewById(R.id.error_text);

        if (actionConfig instanceof ScriptAction) {
            scriptEditText.setText(((ScriptAction) actionConfig).script);
        }
        // Places the cursor after the existing text.
        scriptEditText.setSelection(scriptEditText.getText().length());

        ScriptHelper.applyEditorPreferences(scriptEditText, PreferenceManager.getDefaultSharedPreferences(activity));
        // Request code 9 is the one onActivityResult takes the edited text back for.
        ScriptHelper.attachHighlighter(activity, scriptTextView, scriptEditText, 9, true, false, false, false);

        scriptEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, scriptEditText.getText().toString()));
            }
        });

        // Syntax errors are shown under the field while editing; saving is not blocked.
        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(), new BuiltinFunctions(), scriptEditText, true, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> result) {
                // The error view is hidden when parsing finds no errors, so it takes no room.
                if (result.getErrors().isEmpty()) {
                    errorTextView.setText("");
                    errorTextView.setVisibility(View.GONE);
                } else {
                    errorTextView.setText(result.getErrors().toString());
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the name once for the initial text, since the watcher only reacts to later edits.
        activity.setDefaultName(buildDefaultName(activity, scriptEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup target, int requestCode, int resultCode, Intent data) {
        // Only a result for request code 9, the one given to the highlighter, replaces the text.
        // Other codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            ((EditText) target.findViewById(R.id.script_edit_text)).setText(data.getStringExtra("text"));
        }
    }

    @Override
    public void readEditorView(ViewGroup target) {
        script = ((EditText) target.findViewById(R.id.script_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ScriptAction that = (ScriptAction) o;

        // The script text is compared exactly, whitespace included.
        return script.equals(that.script);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + script.hashCode();
        return result;
    }

    /**
     * Adds the variables the script sets; a script that fails to parse adds none.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        try {
            // The script is parsed anew on each call; nothing is cached.
            ScriptParser parser = new ScriptParser();
            ParseResult<Node2> parseResult = parser.parse(new TokenStream(new CharStream(new StringReader(script))), true);
            VariableCollector collector = new VariableCollector(new BuiltinFunctions(), Integer.MAX_VALUE);
            parseResult.getRoot().accept(collector);
            variables.addAll(collector.getVariables());
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not collect the variables of script " + script, e);
            }
        }
        return variables;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Searches the name and the full script text.
        return stringMatcher.matches(getName(), script);
    }
}
