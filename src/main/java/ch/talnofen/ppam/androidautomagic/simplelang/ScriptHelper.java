package ch.talnofen.ppam.androidautomagic.simplelang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionRegistry;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.UnknownFunctionChecker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.StringReader;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

/**
 * Script support for the editor fields: colours the {expression} placeholders of text fields and
 * marks the ones that do not parse, checks the syntax of script fields as they are edited, applies
 * the editor preferences and links a label to the full screen script editor.
 */
public final class ScriptHelper {

    private static final WeakHashMap<EditText, PlaceholderHighlighter> highlighters = new WeakHashMap<>();

    private ScriptHelper() {
    }

    /**
     * Colours each {...} placeholder of the field while it is edited; a placeholder that does not
     * parse gets the error colour.
     */
    public static void attach(Context context, EditText editText) {
        detachScriptSupport(editText);
        PlaceholderHighlighter highlighter = new PlaceholderHighlighter(
                context.getResources().getColor(R.color.script_placeholder),
                context.getResources().getColor(R.color.script_placeholder_error));
        highlighters.put(editText, highlighter);
        editText.addTextChangedListener(highlighter);
        highlighter.afterTextChanged(editText.getText());
    }

    /**
     * Takes the placeholder colouring off the field, for example when its text is a regular
     * expression whose braces are no placeholders.
     */
    public static void detachScriptSupport(EditText editText) {
        PlaceholderHighlighter highlighter = highlighters.remove(editText);
        if (highlighter != null) {
            editText.removeTextChangedListener(highlighter);
            removeSpans(editText.getText());
        }
    }

    /**
     * Parses the script field now and after each edit, and hands each result to the listener. A
     * script that parses is also checked for calls of functions the registry does not know. A
     * lenient check accepts an empty script.
     */
    public static void addSyntaxCheck(Context context, final FunctionRegistry functions, EditText editText, final boolean lenient,
                                      final ScriptListener listener) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                listener.onParsed(check(s.toString(), functions, lenient));
            }
        });
        listener.onParsed(check(editText.getText().toString(), functions, lenient));
    }

    public static ParseResult<Node2> check(String script, FunctionRegistry functions, boolean lenient) {
        ParseResult<Node2> result = new ScriptParser().parse(new TokenStream(new CharStream(new StringReader(script))), lenient);
        // a tree with syntax errors may miss the parts the checker walks into
        if (result.getErrors().isEmpty()) {
            result.getRoot().accept(new UnknownFunctionChecker(functions));
        }
        return result;
    }

    /**
     * Sets a script field up for code: a fixed-width font, no spelling suggestions, and the text
     * size of the preference "script_editor_text_size" when one is set.
     */
    public static void applyEditorPreferences(EditText editText, SharedPreferences preferences) {
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String textSize = preferences.getString("script_editor_text_size", null);
        if (textSize != null) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textSize));
        }
    }

    /**
     * Makes the label a link that opens the script of the field in the full screen editor; the
     * editor returns the text in the extra "text" to the activity's result for the request code.
     * The flags name the function sets the script may call: builtin, accessibility, and the intent
     * extra getters and setters.
     */
    public static void attachHighlighter(Activity activity, TextView scriptTextView, EditText editText, int requestCode,
                                         boolean builtinFunctions, boolean accessibilityFunctions,
                                         boolean intentGetters, boolean intentSetters) {
        setupScriptEditor(activity, scriptTextView, null, editText, requestCode, builtinFunctions, accessibilityFunctions, intentGetters, intentSetters);
    }

    /**
     * Like attachHighlighter, for a script that is only used while the check box is checked: the
     * link opens the editor only then.
     */
    public static void setupScriptEditor(final Activity activity, TextView scriptTextView, final CheckBox checkBox, final EditText editText,
                                         final int requestCode, final boolean builtin, final boolean accessibility,
                                         final boolean getters, final boolean setters) {
        scriptTextView.setPaintFlags(scriptTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        scriptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null && !checkBox.isChecked()) {
                    return;
                }
                Intent intent = new Intent(activity, ScriptEditorActivity.class);
                intent.putExtra(ScriptEditorActivity.EXTRA_TEXT, editText.getText().toString());
                intent.putExtra(ScriptEditorActivity.EXTRA_BUILTIN_FUNCTIONS, builtin);
                intent.putExtra(ScriptEditorActivity.EXTRA_ACCESSIBILITY_FUNCTIONS, accessibility);
                intent.putExtra(ScriptEditorActivity.EXTRA_INTENT_GETTERS, getters);
                intent.putExtra(ScriptEditorActivity.EXTRA_INTENT_SETTERS, setters);
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    private static void removeSpans(Editable text) {
        for (PlaceholderSpan span : text.getSpans(0, text.length(), PlaceholderSpan.class)) {
            text.removeSpan(span);
        }
    }

    /**
     * True when the placeholder body, without its format suffix, is a name or an expression that
     * parses without errors.
     */
    static boolean isValidPlaceholder(String body) {
        Matcher matcher = VariableResolver.FORMAT_PATTERN.matcher(body);
        String expression = (matcher.find() ? body.substring(0, matcher.start()) : body).trim();
        if (VariableResolver.isValidIdentifier(expression)) {
            return true;
        }
        ScriptParser parser = new ScriptParser();
        return parser.parse(new TokenStream(new CharStream(new StringReader(expression))), false).getErrors().isEmpty();
    }

    private static class PlaceholderSpan extends ForegroundColorSpan {
        PlaceholderSpan(int color) {
            super(color);
        }
    }

    private static class PlaceholderHighlighter implements TextWatcher {
        private final int color;
        private final int errorColor;

        PlaceholderHighlighter(int color, int errorColor) {
            this.color = color;
            this.errorColor = errorColor;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Finds the outermost {...} pairs as the placeholder expansion does, nested braces
         * belonging to the expression.
         */
        @Override
        public void afterTextChanged(Editable text) {
            removeSpans(text);
            int level = 0;
            int open = -1;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '{') {
                    if (level == 0) {
                        open = i;
                    }
                    level++;
                } else if (c == '}' && level > 0) {
                    level--;
                    if (level == 0) {
                        boolean valid = isValidPlaceholder(text.subSequence(open + 1, i).toString());
                        text.setSpan(new PlaceholderSpan(valid ? color : errorColor), open, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }
}
