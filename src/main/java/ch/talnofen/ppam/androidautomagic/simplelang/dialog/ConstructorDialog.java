/*
 * Member dialog for constructors. It lists the public constructors of the class named in the class
 * field as signatures and inserts a callJavaConstructor script call built from the class name and
 * the chosen signature. No variable map is passed, so the object row stays hidden and no object
 * takes part in the call. The signature row is renamed after the base constructor has set up the
 * layout.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstructorDialog  extends AbstractMemberDialog {
    private static final Logger log = Logger.getLogger(ConstructorDialog.class.getName());

    public ConstructorDialog(Activity activity, EditText targetField) {
        super(activity, R.string.call_java_constructor_callback_dialog_title, null, targetField);
        methodSignatureLabel.setText(R.string.constructor_label);
    }

    @Override
    protected void listMembers(final Activity activity) {
        try {
            ReflectionUtils.checkAllowedClassName(classNameField.getText().toString());
            
            ArrayList<CharSequence> constructorSignatures = new ArrayList<>();
            
            Class<?> calleeClass = ReflectionUtils.loadClass(classNameField.getText().toString());
            
            Constructor<?>[] constructors = calleeClass.getConstructors();
            
            final HashMap<String, String> signatureToDisplay = new HashMap<>();
            final HashMap<String, String> displayToSignature = new HashMap<>();
            
            for (Constructor<?> constructor : constructors) {
                // Non-public and synthetic constructors are skipped. Each remaining one becomes
                // the simple class name followed by its parameter type names, joined by a comma
                // and a non-breaking space, as in Foo(int, String).
                int constructorModifiers = constructor.getModifiers();
                if (!Modifier.isPublic(constructorModifiers)) {
                    continue;
                }
                if (constructor.isSynthetic()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(constructor.getDeclaringClass().getSimpleName());
                sb.append('(');
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                for (int i = 0; i < parameterTypes.length; i++) {
                    sb.append(ReflectionUtils.getTypeName(parameterTypes[i]));
                    if (i < parameterTypes.length - 1) {
                        sb.append(",\u00A0");
                    }
                }
                sb.append(')');
                String signature = sb.toString();
                // The list shows the signature plus a newline; the two maps translate between what
                // the field holds and what the list shows. Two constructors that render to the
                // same signature share one map entry.
                String display = signature + "\n";

                constructorSignatures.add(display);

                signatureToDisplay.put(signature, display);
                displayToSignature.put(display, signature);
            }

            // Preselects the entry that matches the field's current signature; if the field holds
            // no known signature, the empty string selects nothing.
            String selectedSignature = Preconditions.firstNonNull(signatureToDisplay.get(methodSignatureField.getText().toString()), "");

            SelectionDialogs.showCharSequenceSingleSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String item) {
                    // The chosen display text is turned back into the bare signature before it is
                    // written into the field.
                    methodSignatureField.setText(displayToSignature.get(item));
                }
            }, activity.getString(R.string.select_constructor), constructorSignatures, true, selectedSignature);
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Failed to list constructors of class " + classNameField.getText().toString(), e);
            }
            Toast.makeText(activity, R.string.failed_to_list_constructors, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void insertCall(final Activity activity, final EditText targetField) {
        int selectionStart = targetField.getSelectionStart();
        int selectionEnd = targetField.getSelectionEnd();
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart <= selectionEnd) {
            String className = getClassNameField().getText().toString();
            String methodSignature = getMethodSignatureField().getText().toString();

            String textToInsert;

            int parameterCount = 0;
            // A signature containing "()" gets no parameters; otherwise the count is the number of
            // commas plus one, so Foo(int, String), with one comma, gets param1 and param2.
            if (!methodSignature.contains("()")) {
                parameterCount = StringUtils.countChar(methodSignature, ',') + 1;
            }
            // For example: callJavaConstructor("java.lang.StringBuilder", "StringBuilder(String)",
            // param1).
            textToInsert = "callJavaConstructor(\"" + className + "\", \"" + methodSignature + "\"";
            for (int i = 0; i < parameterCount; i++) {
                textToInsert += ", param" + (i + 1);
            }
            textToInsert += ')';

            Editable existingEditable = targetField.getEditableText();
            Preconditions.requireNonNull(existingEditable);
            existingEditable.replace(selectionStart, selectionEnd, textToInsert);
            // Puts the cursor just after the inserted text: with a start of 5 and 40 inserted
            // characters it lands at 45.
            targetField.setSelection(selectionStart + textToInsert.length(), selectionStart + textToInsert.length());
            targetField.requestFocus();
            // The keyboard request is posted to run 200 ms later, after the field has asked for
            // focus, and is not made at once.
            targetField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(targetField, 0);
                }
            }, 200L);
        }
    }
}
