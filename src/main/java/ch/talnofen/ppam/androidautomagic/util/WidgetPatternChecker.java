/*
 * Checks that each glob pattern typed into a field matches at least one widget name, and wires
 * that check into an EditText with a 200 ms debounce. The text is split by ListParser.parseLine,
 * and each piece goes through GlobUtils.globToRegex and Pattern.compile. checkPatternsMatch
 * reports the first unmatched pattern as a MessageException, which validateText shows on the
 * field.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.text.Editable;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.FieldErrors;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public final class WidgetPatternChecker {

    /**
     * textualPatterns and patterns are parallel lists read at the same index, and with no widgets
     * defined every pattern passes. Example: with widgets "Clock" and "Battery", the pattern from
     * "Bat*" matches once and passes, while the one from "Foo" matches none and throws. A blank
     * textual pattern never throws.
     */
    public static void checkPatternsMatch(final ActionManagerService actionManagerService, ArrayList<String> textualPatterns, ArrayList<Pattern> patterns) {
        Map<String, Widget> widgets = actionManagerService.getWidgets();
        if (widgets.isEmpty()) {
            return;
        }

        for (int i = 0; i < patterns.size(); i++) {
            Pattern pattern = patterns.get(i);
            int matchCount = 0;
            for (Widget widget : widgets.values()) {
                String name = widget.getName();
                // matches requires the whole name to fit the pattern, not just a part of it.
                if (pattern.matcher(name).matches()) {
                    matchCount++;
                }
            }

            String pat = textualPatterns.get(i);
            if (matchCount == 0 && !"".equals(pat.trim())) {
                //noinspection ConstantConditions
                throw new MessageException(actionManagerService.getString(R.string.no_widget_matches_defined_pattern, textualPatterns.get(i)));
            }
        }
    }

    public static void addPatternValidation(final ActionManagerService actionManagerService, final EditText editText) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                validateText(actionManagerService, editText);
            }
        };

        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit clears the error and cancels the pending check, so the check runs
                // only once the text has stayed unchanged for 200 ms.
                editText.setError(null);

                editText.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText.postDelayed(runnable, 200);
            }
        });
    }

    private static void validateText(ActionManagerService actionManagerService, EditText editText) {
        //noinspection ObjectAllocationInLoop
        String value = editText.getText().toString();

        // An empty field is not checked, and any earlier error was already cleared in
        // beforeTextChanged.
        if (android.text.TextUtils.isEmpty(value)) {
            return;
        }

        try {
            ArrayList<String> pats = ListParser.parseLine(value);
            //noinspection ObjectAllocationInLoop
            ArrayList<Pattern> patterns = new ArrayList<Pattern>();
            for (String pat : pats) {
                //noinspection ObjectAllocationInLoop
                patterns.add(Pattern.compile(GlobUtils.globToRegex(pat)));
            }

            checkPatternsMatch(actionManagerService, pats, patterns);
        } catch (MessageException e) {
            FieldErrors.setError(editText, e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a pattern that does not compile, passes null to
            // FieldErrors.setError instead of a message.
            FieldErrors.setError(editText, null);
        }
    }
}
