/*
 * Implements a flow condition whose outcome is a script expression that is evaluated as a boolean.
 * execute parses nothing itself: it hands the stored expression text, the flow's variables and the
 * execution context to Values on a background task, then reports true, false or an error back
 * through Flow.conditionEvaluated. The expression string is the only state of its own;
 * readXml/writeXml persist it together with the inherited name fields. createView loads it into an
 * editor with highlighting, insert helpers and a live syntax check, and readFromView copies the
 * edited text back. getVariables parses the same text again to report the variables it references.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.RegexTesterActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.InsertDialogs;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ExpressionCondition extends Condition {

    private static final Logger logger = Logger.getLogger(ExpressionCondition.class.getName());

    /**
     * Script text shown in the editor and evaluated on each execution; starts as the empty string
     * for a new condition.
     */
    private String expression;

    public ExpressionCondition() {
        expression = "";
    }

    public ExpressionCondition(String expression) {
        this.expression = expression;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, expression);
    }

    /**
     * Takes the text as a parameter rather than reading the field so the editor can preview a name
     * for unsaved input.
     */
    private String buildDefaultName(Context context, String expression) {
        return context.getResources().getString(R.string.condition_expression_default_name, FormatUtils.collapseAndTruncate(expression, Integer.MAX_VALUE));
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext context,
                         final FlowConnection connection,
                         final FlowItem item,
                         final ExecutionContext executionContext) {

        // Evaluation runs off the calling thread; the outcome is only delivered from onFinished,
        // so callers must not expect a result when execute returns.
        BackgroundTask2<Boolean> task = new BackgroundTask2<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // acquire and release are paired by the try/finally, so release still runs when
                // evaluate or asBoolean throws.
                Values.acquire(getName());
                try {
                    // The holder pairs the running flow with this condition so the evaluation can
                    // refer to the element it runs for.
                    FlowElementHolder holder = new FlowElementHolder(flow, ExpressionCondition.this);
                    Object result = Values.evaluate(holder, expression, false, executionContext, context.getVariables());
                    // A null from asBoolean is not treated as false here; onFinished turns it into
                    // an error result.
                    return Values.asBoolean(result);
                } finally {
                    Values.release();
                }
            }

            @SuppressWarnings({"CatchGenericClass", "ThrowableResultOfMethodCallIgnored", "OverlyBroadCatchBlock"})
            @Override
            protected void onFinished() {
                // Each branch below calls conditionEvaluated exactly once, so the flow always gets
                // one answer, with false as the value whenever an error is passed.
                try {
                    Boolean result = getResult();
                    if (result != null) {
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, ExpressionCondition.this, result, null, executionContext);
                    } else {
                        String message = "Could not evaluate expression '" + expression + "'";
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, ExpressionCondition.this, false, new ActionException(message), executionContext);
                    }
                } catch (EvaluationException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ExpressionCondition.this), e);
                    }
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, ExpressionCondition.this, false, e, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, ExpressionCondition.this), t);
                    }
                    String message = "Could not execute expression '" + expression + "'";
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, ExpressionCondition.this, false, new ActionException(message, t), executionContext);
                }
            }
        };
        task.start();

        // The task is registered against the flow context only after it has been started.
        WorkerRegistry.getInstance().register(context, task);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, @SuppressWarnings("UnusedParameters") boolean exportMode) throws IOException {
        // Writes three sibling elements; readXml accepts the same element names, so renaming one
        // here requires the same change there.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "expression").text(expression).endTag("", "expression");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, @SuppressWarnings("UnusedParameters") ImportState importState) throws IOException, XmlPullParserException {

        String tag = null;
        do {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("condition".equals(name)) {
                    break;
                }
                // Clearing the tag on every end tag keeps whitespace between elements from being
                // stored into the last field read.
                tag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                // A field is only assigned when text arrives inside a known element; missing
                // elements leave the current value, such as the empty default expression.
                if (tag != null) {
                    if ("useDefaultName".equals(tag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tag)) {
                        name = text;
                    } else if ("expression".equals(tag)) {
                        expression = text;
                    }
                }
            }
        } while (true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void createView(final ConditionActivity activity, ViewGroup parent, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_expression, parent);

        final TextView scriptTextView = (TextView) parent.findViewById(R.id.script_text_view);
        final EditText expressionEdit = (EditText) parent.findViewById(R.id.expression_edit_text);
        final TextView errorTextView = (TextView) parent.findViewById(R.id.error_text);
        Button insertFunctionButton = (Button) parent.findViewById(R.id.insert_function_button);
        Button insertVariableButton = (Button) parent.findViewById(R.id.insert_variable_button);
        Button insertSnippetsButton = (Button) parent.findViewById(R.id.insert_snippets_button);
        Button regexTesterButton = (Button) parent.findViewById(R.id.regex_tester_button);

        // The passed condition may be of another type; then the editor keeps the layout's initial
        // content.
        if (condition instanceof ExpressionCondition) {
            expressionEdit.setText(((ExpressionCondition) condition).expression);
        }
        // Places the cursor after the loaded text.
        expressionEdit.setSelection(expressionEdit.getText().length());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ScriptHelper.applyEditorPreferences(expressionEdit, preferences);
        // The 9 here matches the request code checked in onActivityResult, where the returned text
        // replaces the editor content.
        ScriptHelper.attachHighlighter(activity, scriptTextView, expressionEdit, 9, true, false, false, false);

        // The listener is added after setText, so loading the initial text does not fire it; the
        // call at the end of this method covers that case.
        expressionEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // update default name
                activity.setDefaultName(buildDefaultName(activity, expressionEdit.getText().toString()));
            }
        });

        insertFunctionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FunctionDefinition[][] builtinFunctions = {BuiltinFunctions.builtinFunctions};
                InsertDialogs.showFunctionDialog(activity, expressionEdit, builtinFunctions);
            }
        });

        insertVariableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InsertDialogs.showVariableDialog(activity, expressionEdit);
            }
        });

        insertSnippetsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PickerDialog[] dialogs = new PickerDialog[] {
                };
                InsertDialogs.showSnippetDialog(activity, expressionEdit, dialogs);
            }
        });

        regexTesterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegexTesterActivity.class);
                ActivityLauncher.startActivitySafely(activity, intent);
            }
        });

        // The check runs against the built-in function set, the same set offered by the
        // insert-function button.
        ScriptHelper.addSyntaxCheck(activity.getApplicationContext(), new BuiltinFunctions(), expressionEdit, false, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> result) {
                ArrayList<TreeBuilder.Diagnostic> diagnostics = result.getDiagnostics();
                // An empty diagnostics list hides the error view entirely instead of showing a
                // blank line.
                if (diagnostics.isEmpty()) {
                    errorTextView.setText("");
                    errorTextView.setVisibility(View.GONE);
                } else {
                    errorTextView.setText(diagnostics.toString());
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        activity.setDefaultName(buildDefaultName(activity, expressionEdit.getText().toString()));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(ConditionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // All three checks must pass; a cancelled result, another request code or missing data
        // leaves the editor unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            EditText expressionEdit = (EditText) parent.findViewById(R.id.expression_edit_text);
            expressionEdit.setText(data.getStringExtra("text"));
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void readFromView(ViewGroup parent) {
        EditText expressionEdit = (EditText) parent.findViewById(R.id.expression_edit_text);
        // Only updates the field; nothing is persisted until writeXml is called.
        expression = expressionEdit.getText().toString();
    }

    /**
     * Equality adds the expression text to the superclass comparison, and hashCode combines the
     * same two parts, so equal conditions hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ExpressionCondition that = (ExpressionCondition) o;

        //noinspection RedundantIfStatement
        if (!expression.equals(that.expression)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + expression.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher matcher) {
        // A search hit can come from either the display name or the expression text.
        return matcher.matches(getName(), expression);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // The referenced variables are added to the set returned by the superclass.
        Set<SettingKey> references = super.getVariables();

        try {
            ScriptParser parser = new ScriptParser();
            parser.setInput(new TokenStream(new CharStream(new StringReader(expression))));
            ParseResult<Node2> parseResult = parser.parse();

            // Integer.MAX_VALUE is passed as the collector's limit.
            VariableCollector referenceCollector = new VariableCollector(new BuiltinFunctions(), Integer.MAX_VALUE);
            parseResult.getRoot().accept(referenceCollector);

            references.addAll(referenceCollector.getVariables());
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not evaluate expression " + expression, e);
            }
        }

        return references;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
