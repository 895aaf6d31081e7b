package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Tries a regular expression on a text while the user types both, and shows whether the whole text
 * matches, the groups of the match, or why the expression is invalid.
 */
public class RegexTesterActivity extends Activity {

    private EditText regexEditText;
    private EditText textEditText;
    private TextView resultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regex_tester_activity);
        regexEditText = (EditText) findViewById(R.id.regex_edit_text);
        textEditText = (EditText) findViewById(R.id.text_edit_text);
        resultTextView = (TextView) findViewById(R.id.result_text_view);
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                update();
            }
        };
        // One watcher serves both fields, so an edit to either field re-evaluates.
        regexEditText.addTextChangedListener(watcher);
        textEditText.addTextChangedListener(watcher);
        // The first run shows a result before anything is typed.
        update();
    }

    private void update() {
        try {
            Matcher matcher = Pattern.compile(regexEditText.getText().toString()).matcher(textEditText.getText().toString());
            // matches() needs the whole text. For example, "a" against "abc" does not match.
            if (matcher.matches()) {
                StringBuilder groups = new StringBuilder(getString(R.string.regex_matches));
                // Groups count from 1, and group 0, the whole match, is left out. An optional
                // group that did not take part is appended as "null".
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    groups.append('\n').append(i).append(": ").append(matcher.group(i));
                }
                resultTextView.setText(groups);
            } else {
                resultTextView.setText(R.string.regex_does_not_match);
            }
        } catch (PatternSyntaxException e) {
            // For an invalid expression, the syntax error text replaces the result.
            resultTextView.setText(e.getMessage());
        }
    }
}
