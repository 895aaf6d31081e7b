package ch.talnofen.ppam.androidautomagic.simplelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.VariableStore;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.WidgetSelectionDialog;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Script support in the editor fields, as the element editors attach it: highlighting, syntax
 * check, the full screen editor and its function and member dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The text holds one well-formed placeholder, {x} at offset 2, and one that does not parse, {1
     * +} at offset 8.
     */
    @Test
    public void placeholdersAreColouredAndBadOnesMarked() {
        EditText editText = new EditText(context);
        editText.setText("a {x} b {1 +} c");
        ScriptHelper.attach(context, editText);

        // Each {...} gets exactly one span, and text outside the braces gets none.
        ForegroundColorSpan[] spans = editText.getText().getSpans(0, editText.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        for (ForegroundColorSpan span : spans) {
            int start = editText.getText().getSpanStart(span);
            // Offset 2 is {x}, which takes the normal colour; the other span is on {1 +} and must
            // take the error colour.
            int expected = context.getResources().getColor(start == 2 ? R.color.script_placeholder : R.color.script_placeholder_error);
            assertEquals(expected, span.getForegroundColor());
        }

        // Detaching removes the spans already set and stops later edits from being coloured, so
        // the total drops to zero.
        ScriptHelper.detachScriptSupport(editText);
        editText.append(" {y}");
        assertEquals(0, editText.getText().getSpans(0, editText.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void syntaxCheckReportsErrorsAsTheScriptIsEdited() {
        EditText editText = new EditText(context);
        editText.setText("x = 1");
        final ArrayList<String> reports = new ArrayList<>();
        // The listener is called once when the check is attached, for "x = 1", and once for each
        // later edit.
        ScriptHelper.addSyntaxCheck(context, new BuiltinFunctions(), editText, false, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                reports.add(parseResult.getDiagnostics().toString());
            }
        });
        editText.setText("x = ");
        // The first report is empty for "x = 1". For "x = " the error sits at position 4, the end
        // of the text.
        assertEquals("[[], [arithmetic logical expression expected[4]]]", reports.toString());
    }

    @Test
    public void scriptEditorOpensFromTheLabelAndReturnsTheText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(activity);
        EditText editText = new EditText(activity);
        editText.setText("click(\"OK\")");
        // The editor is started for result with request code 9, so the caller can match the result
        // that comes back.
        ScriptHelper.attachHighlighter(activity, label, editText, 9, true, true, false, false);
        label.performClick();

        // Tapping the label only starts the editor, so the test builds that editor itself from the
        // recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        ScriptEditorActivity editor = Robolectric.buildActivity(ScriptEditorActivity.class, started.intent).setup().get();
        EditText scriptEditText = editor.findViewById(R.id.script_edit_text);
        assertEquals("click(\"OK\")", scriptEditText.getText().toString());
        // the accessibility functions the field allows are known to the editor's check
        assertEquals(View.GONE, editor.findViewById(R.id.error_text).getVisibility());
        // Whatever is in the editor when OK is tapped becomes the "text" extra of the result.
        scriptEditText.setText("a = 2");
        editor.findViewById(R.id.ok_button).performClick();

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("a = 2", result.getStringExtra("text"));
    }

    @Test
    public void scriptActionEditorShowsASyntaxErrorWithItsPosition() {
        // Every editor screen in these tests is built after the service has been started.
        Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        Intent intent = new Intent(context, ActionActivity.class).putExtra("preselectedActionType", ScriptAction.class.getName());
        Activity editor = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.script_edit_text)).setText("a = 1 b = 2");

        TextView error = editor.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Position 6 is the start of "b", where the ';' after "a = 1" is missing.
        assertEquals("[';' expected[6]]", error.getText().toString());
    }

    @Test
    public void functionDialogOpensTheMemberDialogsThatInsertThePickedCall() {
        // The script ends with "n = ", so the picked calls complete that assignment. The object
        // picker can offer s because the first line assigns it.
        Intent intent = new Intent(context, ScriptEditorActivity.class).putExtra(ScriptEditorActivity.EXTRA_TEXT,
                "s = callJavaConstructor(\"java.lang.String\", \"String(java.lang.String)\", \"abc\");\nn = ");
        ScriptEditorActivity editor = Robolectric.buildActivity(ScriptEditorActivity.class, intent).setup().get();
        EditText script = editor.findViewById(R.id.script_edit_text);
        // Moves the caret to the end so the inserted call lands after "n = ".
        script.setSelection(script.length());

        Dialog member = pickFunction(editor, "callJavaMethod");
        member.findViewById(R.id.object_picker_button).performClick();
        pick("s");
        member.findViewById(R.id.method_signature_picker_button).performClick();
        pick("length()");
        member.findViewById(R.id.ok_button).performClick();
        // After the append, the caret is moved to the end again so the second call follows " + ".
        script.append(" + ");
        script.setSelection(script.length());
        member = pickFunction(editor, "callJavaStaticMethod");
        member.findViewById(R.id.class_name_picker_button).performClick();
        pick("java.lang.Math");
        member.findViewById(R.id.method_signature_picker_button).performClick();
        // The signature uses a non-breaking space after the comma, and the inserted text keeps it
        // unchanged.
        pick("max(int,\u00A0int)");
        member.findViewById(R.id.ok_button).performClick();

        String text = script.getText().toString();
        assertTrue(text, text.endsWith("n = callJavaMethod(s, \"java.lang.String\", \"length()\")"
                + " + callJavaStaticMethod(\"java.lang.Math\", \"max(int,\u00A0int)\", param1, param2)"));
        Variables variables = new Variables(new VariableStore(), new UserPresentTrigger());
        variables.set("param1", 4L);
        variables.set("param2", 9L);
        // s is "abc", so length() gives 3 and max(4, 9) gives 9, and n = 3 + 9 = 12.
        Values.evaluate(text, new ExecutionContext(null), variables);
        assertEquals(12L, ((Number) variables.get("n")).longValue());
    }

    @Test
    public void widgetDialogInsertsTheReadOfThePickedElementProperty() {
        // The widget dialog lists the service's widgets, so one is added before the dialog opens.
        ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();
        service.addWidget(new Widget("Clock"));
        ScriptEditorActivity editor = Robolectric.buildActivity(ScriptEditorActivity.class).setup().get();
        EditText script = editor.findViewById(R.id.script_edit_text);

        editor.findViewById(R.id.insert_function_button).performClick();
        pick("getWidgetElementProperty");
        // The widget selection dialog appears only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((WidgetSelectionDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();

        String text = script.getText().toString();
        // the widget's background element and its first property
        assertEquals("getWidgetElementProperty(\"Clock\", \"\", \"fill\")", text);
        // Reading the property looks the widget up through the service, so the context is given
        // the service.
        assertEquals(true, Values.evaluate(text, new ExecutionContext(service), new Variables(new VariableStore(), new UserPresentTrigger())));
    }

    /** Picks the function in the editor's function dialog and closes the tip that comes first. */
    private static Dialog pickFunction(Activity editor, String name) {
        editor.findViewById(R.id.insert_function_button).performClick();
        pick(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued work so the member dialog is the latest dialog when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the entry of the latest list dialog that is the text or has a line starting with it. */
    private static void pick(String text) {
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Function lists hold definitions and are matched by name; other lists are matched by
            // their string form.
            String entry = item instanceof FunctionDefinition ? ((FunctionDefinition) item).getName() : item.toString();
            // An entry can span several lines. A match on any line after the first also counts, as
            // with a signature listed under its name.
            if (entry.equals(text) || entry.contains("\n" + text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // No entry matched, so the test fails and reports the text it was looking for.
        fail(text);
    }

    /**
     * Searches depth first and returns the first ListView found, or null if the view tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
