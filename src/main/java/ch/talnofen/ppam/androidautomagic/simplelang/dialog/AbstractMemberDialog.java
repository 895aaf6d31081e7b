/*
 * Dialog that lets the user choose a Java class, optionally a script variable, and a member
 * signature, and then writes a call to that member into a target text field. The constructor looks
 * up the layout's fields and buttons and attaches their listeners. The class picker, the variable
 * picker and the signature picker each fill one of the three shared fields. OK dismisses the
 * dialog and then calls insertCall, which reads those fields. Subclasses decide how members are
 * listed and how the call text is built, through the protected fields and the two abstract
 * methods. The object row is shown only when a variable-type map is given.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractMemberDialog extends Dialog {

    private static final Logger log = Logger.getLogger(CallStaticMethodCallback.class.getName());

    /**
     * These fields are protected so subclasses can read the user's entries directly;
     * methodSignatureLabel lets a subclass rename the signature row.
     */
    protected Button okButton;
    protected Button cancelButton;
    protected EditText classNameField;
    protected EditText objectField;
    protected TextView methodSignatureLabel;
    protected EditText methodSignatureField;
    
    /**
     * The text field that insertCall edits, fixed when the dialog is built.
     */
    private final EditText targetField;

    /**
     * The content view is set before any findViewById call, because every lookup below depends on
     * it. A null variable map leaves the object row as the layout defines it and attaches no
     * listener to its picker button.
     */
    @SuppressWarnings("ConstantConditions")
    public AbstractMemberDialog(Activity activity,
                                int titleResId,
                                final HashMap<String, Class<?>> availableVariableTypes,
                                final EditText targetField) {
        super(activity);
        this.targetField = targetField;

        setTitle(titleResId);
        setContentView(R.layout.java_script_dialog);

        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        classNameField = (EditText) findViewById(R.id.class_name_edit_text);
        final ImageButton classHelpButton = (ImageButton) findViewById(R.id.class_help_button);
        final Button classNamePickerButton = (Button) findViewById(R.id.class_name_picker_button);

        objectField = (EditText) findViewById(R.id.object_edit_text);
        final Button objectPickerButton = (Button) findViewById(R.id.object_picker_button);

        if (availableVariableTypes != null) {
            findViewById(R.id.object_linear_layout).setVisibility(View.VISIBLE);
        }

        methodSignatureLabel = (TextView) findViewById(R.id.method_signature_text_view);
        methodSignatureField = (EditText) findViewById(R.id.method_signature_edit_text);
        final Button methodSignaturePickerButton = (Button) findViewById(R.id.method_signature_picker_button);

        classNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassPicker(activity);
            }
        });

        // The class is checked again on every edit, so the help button is shown only while the
        // text names a class that loads and passes the allow check; any exception, an unknown name
        // included, hides it.
        classNameField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String className = classNameField.getText().toString();
                try {
                    ReflectionUtils.checkAllowed(ReflectionUtils.loadClass(className));
                    classHelpButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    classHelpButton.setVisibility(View.GONE);
                }
            }
        });

        classHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String className = classNameField.getText().toString();
                try {
                    ReflectionUtils.checkAllowed(ReflectionUtils.loadClass(className));
                    // The reference path swaps dots for slashes first and then dollars for dots,
                    // so android.view.View$OnClickListener becomes
                    // android/view/View.OnClickListener.html; in the other order the nested-class
                    // dot would also turn into a slash.
                    ActivityLauncher.startActivitySafely(activity,
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://developer.android.com/reference/"
                                            + className.replace('.', '/').replace('$', '.') + ".html")));
                } catch (ClassNotFoundException e) {
                    Toast.makeText(activity, "No documentation available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (availableVariableTypes != null) {
            objectPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVariablePicker(availableVariableTypes, activity);
                }
            });
        }

        methodSignaturePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listMembers(activity);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and only then is the call text written into the
                // target field.
                dismiss();
                insertCall(activity, targetField);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Fills all three fields; setting the class name also fires the watcher above, which refreshes
     * the help button.
     */
    public void setValues(String object, String className, String signature) {
        objectField.setText(object);
        classNameField.setText(className);
        methodSignatureField.setText(signature);
    }

    /**
     * Maps each variable name to the name of its type and offers the names for selection. Picking
     * one puts the name in the object field and the type in the class field, and the class watcher
     * then updates the help button.
     */
    private void showVariablePicker(HashMap<String, Class<?>> availableVariableTypes, final Activity activity) {
        final HashMap<String, String> typeNames = new HashMap<>();

        for (Map.Entry<String, Class<?>> availableVariable : availableVariableTypes.entrySet()) {
            typeNames.put(availableVariable.getKey(), ReflectionUtils.getTypeName(availableVariable.getValue()));
        }

        SelectionDialogs.showMapIndexedListDialog(activity, new SelectionDialogs.IndexedItemListener() {
            @Override
            public void onItemSelected(int index, String key) {
                objectField.setText(key);
                classNameField.setText(typeNames.get(key));
            }
        }, activity.getString(R.string.select_variable), typeNames, true);
    }

    public EditText getClassNameField() {
        return classNameField;
    }

    public EditText getObjectField() {
        return objectField;
    }

    public EditText getMethodSignatureField() {
        return methodSignatureField;
    }
    
    /**
     * Runs when the signature picker button is pressed; it is expected to fill
     * methodSignatureField.
     */
    protected abstract void listMembers(final Activity activity);

    /**
     * Runs after OK has dismissed the dialog and receives the field given to the constructor.
     */
    protected abstract void insertCall(final Activity activity, EditText targetField);

    protected void showClassPicker(final Activity activity) {
        ArrayList<CharSequence> classList = new ArrayList<>();
        try {
            // Reads one class name per line from the classlist.txt asset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("classlist.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                SpannableString classContent = new SpannableString(line);
                int lastDot = line.lastIndexOf('.');
                int lineEnd = line.length();
                // A line with no dot gets no styling; otherwise the bold span starts at the last
                // dot, so in android.widget.Toast it covers ".Toast", from index 14 to 20.
                if (lastDot != -1) {
                    // simple class name in bold
                    classContent.setSpan(new StyleSpan(Typeface.BOLD), lastDot, lineEnd,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                classList.add(classContent);
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Could not load class list", e);
            }
        }

        // The current class name is passed so the picker can preselect it; the chosen item is
        // written back as plain text.
        SelectionDialogs.showCharSequenceSingleSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
            @Override
            public void onItemChosen(String item) {
                classNameField.setText(item);
            }
        }, activity.getString(R.string.select_class), classList, true, classNameField.getText().toString());
    }
}
