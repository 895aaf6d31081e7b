package ch.talnofen.ppam.androidautomagic.simplelang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.AccessibilityFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionRegistry;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.util.InsertDialogs;

import java.util.ArrayList;

/**
 * Full screen editor for the script of an editor field, started by the ScriptHelper link. The
 * script is checked as it is edited, the function button inserts a function of the sets the field
 * allows; OK returns it in the extra "text".
 */
public class ScriptEditorActivity extends Activity {

    public static final String EXTRA_TEXT = "text";
    /**
     * The function sets the script may call, as the field's flags name them: they are known to the
     * syntax check and listed by the function button.
     */
    public static final String EXTRA_BUILTIN_FUNCTIONS = "builtin_functions";
    public static final String EXTRA_ACCESSIBILITY_FUNCTIONS = "accessibility_functions";
    public static final String EXTRA_INTENT_GETTERS = "intent_getters";
    public static final String EXTRA_INTENT_SETTERS = "intent_setters";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.script_editor);

        final EditText scriptEditText = (EditText) findViewById(R.id.script_edit_text);
        final TextView errorTextView = (TextView) findViewById(R.id.error_text);
        scriptEditText.setText(getIntent().getStringExtra(EXTRA_TEXT));
        ScriptHelper.applyEditorPreferences(scriptEditText, PreferenceManager.getDefaultSharedPreferences(this));

        Intent intent = getIntent();
        // Function sets wrap each other, so each set added is known to the syntax check on top of
        // the built-ins.
        FunctionRegistry functions = new BuiltinFunctions();
        final ArrayList<FunctionDefinition[]> definitions = new ArrayList<>();
        // Built-ins are listed by default. The other sets are listed only when the caller asks for
        // them.
        if (intent.getBooleanExtra(EXTRA_BUILTIN_FUNCTIONS, true)) {
            definitions.add(BuiltinFunctions.builtinFunctions);
        }
        if (intent.getBooleanExtra(EXTRA_ACCESSIBILITY_FUNCTIONS, false)) {
            functions = new AccessibilityFunctions(functions, null);
            definitions.add(AccessibilityFunctions.definitions);
        }
        // One wrapper serves both the getter and the setter flag. It wraps an empty intent, so the
        // check knows the names without a real intent.
        if (intent.getBooleanExtra(EXTRA_INTENT_GETTERS, false) || intent.getBooleanExtra(EXTRA_INTENT_SETTERS, false)) {
            functions = new IntentExtraFunctions(functions, new Intent());
        }
        // Getters and setters are listed separately, each only when its own flag is set.
        if (intent.getBooleanExtra(EXTRA_INTENT_GETTERS, false)) {
            definitions.add(IntentExtraFunctions.getters);
        }
        if (intent.getBooleanExtra(EXTRA_INTENT_SETTERS, false)) {
            definitions.add(IntentExtraFunctions.setters);
        }
        ScriptHelper.addSyntaxCheck(this, functions, scriptEditText, true, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                // Shows every diagnostic, warnings included, and hides the error line when there
                // are none.
                String diagnostics = parseResult.getDiagnostics().toString();
                errorTextView.setText(parseResult.getDiagnostics().isEmpty() ? "" : diagnostics);
                errorTextView.setVisibility(parseResult.getDiagnostics().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.insert_function_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the sets into an array on every press.
                InsertDialogs.showFunctionDialog(ScriptEditorActivity.this, scriptEditText,
                        definitions.toArray(new FunctionDefinition[definitions.size()][]));
            }
        });
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the text as it stands, even when the check found errors in it.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, scriptEditText.getText().toString()));
                finish();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }
}
