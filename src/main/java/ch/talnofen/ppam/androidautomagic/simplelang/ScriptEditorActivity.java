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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionRegistry;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;

/**
 * Full screen editor for the script of an editor field, started by the ScriptHelper link. The
 * script is checked as it is edited; OK returns it in the extra "text".
 */
public class ScriptEditorActivity extends Activity {

    public static final String EXTRA_TEXT = "text";
    /**
     * True when the script may call the intent extra functions beside the builtin ones.
     */
    public static final String EXTRA_INTENT_FUNCTIONS = "intent_functions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.script_editor);

        final EditText scriptEditText = (EditText) findViewById(R.id.script_edit_text);
        final TextView errorTextView = (TextView) findViewById(R.id.error_text);
        scriptEditText.setText(getIntent().getStringExtra(EXTRA_TEXT));
        ScriptHelper.applyEditorPreferences(scriptEditText, PreferenceManager.getDefaultSharedPreferences(this));

        FunctionRegistry functions = new BuiltinFunctions();
        if (getIntent().getBooleanExtra(EXTRA_INTENT_FUNCTIONS, false)) {
            functions = new IntentExtraFunctions(functions, new Intent());
        }
        ScriptHelper.addSyntaxCheck(this, functions, scriptEditText, true, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                String diagnostics = parseResult.getDiagnostics().toString();
                errorTextView.setText(parseResult.getDiagnostics().isEmpty() ? "" : diagnostics);
                errorTextView.setVisibility(parseResult.getDiagnostics().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, scriptEditText.getText().toString()));
                finish();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
