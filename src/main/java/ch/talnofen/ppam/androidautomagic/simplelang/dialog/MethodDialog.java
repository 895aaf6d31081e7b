/*
 * Member dialog for instance methods. It lists the public, non-static methods that the class named
 * in the class field declares itself, and inserts a callJavaMethod script call on the chosen
 * variable. The variable map is passed on to the base dialog, so the object row and its picker
 * appear when a map is given. The signature chosen here is copied as text into the inserted call,
 * next to the object name and the class name.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MethodDialog extends AbstractMemberDialog {

    private static final Logger log = Logger.getLogger(MethodDialog.class.getName());

    public MethodDialog(Activity activity, final HashMap<String, Class<?>> availableVariableTypes, final EditText targetField) {
        super(activity, R.string.call_java_method_callback_dialog_title, availableVariableTypes, targetField);
    }

    @Override
    protected void listMembers(final Activity activity) {
        try {
            ReflectionUtils.checkAllowedClassName(classNameField.getText().toString());
            
            ArrayList<CharSequence> methodSignatures = new ArrayList<>();
            
            Class<?> calleeClass = ReflectionUtils.loadClass(classNameField.getText().toString());
            Method[] methods = calleeClass.getDeclaredMethods();
            
            final HashMap<String, String> signatureToDisplay = new HashMap<>();
            final HashMap<String, String> displayToSignature = new HashMap<>();
            
            for (Method method : methods) {
                // Static, synthetic and non-public methods are all skipped.
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.isSynthetic()) {
                    continue;
                }
                if (!Modifier.isPublic(method.getModifiers())) {
                    continue;
                }
                // The signature holds only the method name and its parameter type names, joined by
                // a comma and a non-breaking space; the return type is not part of it.
                StringBuilder sb = new StringBuilder();
                sb.append(method.getName());
                sb.append('(');
                Class<?>[] parameterTypes = method.getParameterTypes();
                for (int i = 0; i < parameterTypes.length; i++) {
                    sb.append(ReflectionUtils.getTypeName(parameterTypes[i]));
                    if (i < parameterTypes.length - 1) {
                        sb.append(",\u00A0");
                    }
                }

                
                sb.append(')');
                String signature = sb.toString();

                // The return type name and its newline come first in the displayed text, and their
                // length is the offset at which the method name starts.
                String returnTypeName = ReflectionUtils.getTypeName(method.getReturnType()) + "\n";
                int returnTypeLength = returnTypeName.length();

                String display = returnTypeName + signature + "\n";
                // For int size(), returnTypeName is "int\n" with length 4, so the bold span runs
                // from 4 to 8, which is exactly "size".
                int signatureEnd = method.getName().length() + returnTypeLength;

                // method name in bold
                SpannableString displayName = new SpannableString(display);
                displayName.setSpan(new StyleSpan(Typeface.BOLD), returnTypeLength, signatureEnd,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                methodSignatures.add(displayName);
                methodSignatures.add(display);

                // Both maps are keyed by the plain display text; a chosen entry comes back as a
                // String and is looked up among these keys.
                signatureToDisplay.put(signature, display);
                displayToSignature.put(display, signature);
            }

            // Preselects the entry for the field's current signature, or nothing when the field
            // holds no known signature.
            String selectedSignature = Preconditions.firstNonNull(signatureToDisplay.get(methodSignatureField.getText().toString()), "");

            SelectionDialogs.showCharSequenceSingleSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String item) {
                    methodSignatureField.setText(displayToSignature.get(item));
                }
            }, activity.getString(R.string.select_method), methodSignatures, true, selectedSignature);
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Failed to list methods of class " + classNameField.getText().toString(), e);
            }
            Toast.makeText(activity, R.string.failed_to_list_methods, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void insertCall(final Activity activity, final EditText targetField) {
        int selectionStart = targetField.getSelectionStart();
        int selectionEnd = targetField.getSelectionEnd();
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart <= selectionEnd) {
            String objectName = getObjectField().getText().toString();
            String className = getClassNameField().getText().toString();
            String methodSignature = getMethodSignatureField().getText().toString();

            String textToInsert;

            int parameterCount = 0;
            // No parameters when the signature contains "()"; otherwise commas plus one, so
            // get(int) gets a single param1.
            if (!methodSignature.contains("()")) {
                parameterCount = StringUtils.countChar(methodSignature, ',') + 1;
            }
            // The object name goes in unquoted, as a script variable, while the class and
            // signature are quoted strings, as in callJavaMethod(list, "java.util.ArrayList",
            // "get(int)", param1).
            textToInsert = "callJavaMethod(" + objectName + ", \"" + className + "\", \"" + methodSignature + "\"";
            for (int i = 0; i < parameterCount; i++) {
                textToInsert += ", param" + (i + 1);
            }
            textToInsert += ')';

            Editable existingEditable = targetField.getEditableText();
            Preconditions.requireNonNull(existingEditable);
            existingEditable.replace(selectionStart, selectionEnd, textToInsert);
            // The cursor is placed directly after the inserted text, with nothing left selected.
            targetField.setSelection(selectionStart + textToInsert.length(), selectionStart + textToInsert.length());
            targetField.requestFocus();
            // The soft keyboard is requested 200 ms later on the field's message queue, after the
            // focus request.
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
