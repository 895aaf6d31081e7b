package ch.talnofen.ppam.androidautomagic.simplelang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Script support in the editor fields, as the element editors attach it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void placeholdersAreColouredAndBadOnesMarked() {
        EditText editText = new EditText(context);
        editText.setText("a {x} b {1 +} c");
        ScriptHelper.attach(context, editText);

        ForegroundColorSpan[] spans = editText.getText().getSpans(0, editText.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        for (ForegroundColorSpan span : spans) {
            int start = editText.getText().getSpanStart(span);
            int expected = context.getResources().getColor(start == 2 ? R.color.script_placeholder : R.color.script_placeholder_error);
            assertEquals(expected, span.getForegroundColor());
        }

        ScriptHelper.detachScriptSupport(editText);
        editText.append(" {y}");
        assertEquals(0, editText.getText().getSpans(0, editText.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void syntaxCheckReportsErrorsAsTheScriptIsEdited() {
        EditText editText = new EditText(context);
        editText.setText("x = 1");
        final ArrayList<String> reports = new ArrayList<>();
        ScriptHelper.addSyntaxCheck(context, new BuiltinFunctions(), editText, false, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                reports.add(parseResult.getDiagnostics().toString());
            }
        });
        editText.setText("x = ");
        assertEquals("[[], [arithmetic logical expression expected[4]]]", reports.toString());
    }

    @Test
    public void scriptEditorOpensFromTheLabelAndReturnsTheText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(activity);
        EditText editText = new EditText(activity);
        editText.setText("a = 1");
        ScriptHelper.attachHighlighter(activity, label, editText, 9, true, false, false, false);
        label.performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        ScriptEditorActivity editor = Robolectric.buildActivity(ScriptEditorActivity.class, started.intent).setup().get();
        EditText scriptEditText = editor.findViewById(R.id.script_edit_text);
        assertEquals("a = 1", scriptEditText.getText().toString());
        scriptEditText.setText("a = 2");
        editor.findViewById(R.id.ok_button).performClick();

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("a = 2", result.getStringExtra("text"));
    }
}
