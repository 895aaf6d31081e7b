/*
 * Builds a picker of the writable public instance fields of a named class and writes a
 * `setJavaField(...)` assignment call into the script editor. `listMembers` loads the class named
 * in `classNameField`, lists its public non-static non-final fields with their names in bold, and
 * stores the chosen field's name in `methodSignatureField`. `insertCall` combines the object
 * expression, class name and field name into the call and replaces the editor selection with it.
 * The call ends in a literal `value` argument for the user to replace with the value to assign.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs.ItemChoiceListener;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SetFieldCallback extends AbstractMemberDialog {

	private static final Logger logger = Logger.getLogger(SetFieldCallback.class.getName());

	public SetFieldCallback(final Activity activity,
	                        final HashMap<String, Class<?>> variableNameToType,
	                        final EditText scriptText) {

		super(activity,
				R.string.set_java_field_callback_dialog_title,
				variableNameToType,
				scriptText);

		// Must follow `super`, which provides the label; the shared signature field holds a field
		// name in this dialog.
		methodSignatureLabel.setText(R.string.field_label);
	}

	@Override
	protected void listMembers(final Activity activity) {
		try {
			// Throws for a rejected class name; the catch reports it as a toast.
			ReflectionUtils.checkAllowedClassName(classNameField.getText().toString());

			List<CharSequence> fieldNames = new ArrayList<>();

			Class<?> aClass = ReflectionUtils.loadClass(classNameField.getText().toString());
			// `getFields` includes public fields inherited from superclasses and interfaces.
			Field[] declaredFields = aClass.getFields();
			// field name -> displayed entry and displayed entry -> field name
			final Map<String, String> fieldForName = new HashMap<>();
			final Map<String, String> namesForField = new HashMap<>();

			for (Field field : declaredFields) {
				// Final fields are excluded in addition to static and synthetic ones, so only
				// fields that can be assigned are listed.
				if (Modifier.isPublic(field.getModifiers())
						&& !Modifier.isStatic(field.getModifiers())
						&& !Modifier.isFinal(field.getModifiers())
						&& !field.isSynthetic()) {

					String name = field.getName();
					// Type and name share one line, joined by a non-breaking space, for example
					// `int count\n`.
					String fieldSignature = ReflectionUtils.getTypeName(field.getType()) + "\u00A0" +
							name + "\n";

					SpannableString fieldSignatureHighlighted = new SpannableString(fieldSignature);
					// Bold covers only the name, for example `int count\n` (length 10, name 5)
					// gives span 4..9.
					fieldSignatureHighlighted.setSpan(new StyleSpan(Typeface.BOLD),
							fieldSignatureHighlighted.length() - name.length() - 1,
							fieldSignatureHighlighted.length() - 1,
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					fieldNames.add(fieldSignatureHighlighted);

					// When a subclass field hides an inherited one of the same name, the later put
					// wins in this map.
					fieldForName.put(name, fieldSignature);
					namesForField.put(fieldSignatureHighlighted.toString(), name);
				}
			}

			// Preselects the entry for the field name already entered, or nothing if there is
			// none.
			String currentMethod = Preconditions.firstNonNull(fieldForName.get(methodSignatureField.getText().toString()), "");

			ItemChoiceListener listener = new ItemChoiceListener() {
				@Override
				public void onItemChosen(final String result) {
					// Maps the chosen display string back to the bare field name.
					methodSignatureField.setText(namesForField.get(result));
				}
			};

			SelectionDialogs.showCharSequenceSingleSelectDialog(activity,
					listener,
					activity.getString(R.string.select_field),
					fieldNames,
					true,
					currentMethod);
		} catch (Exception e) {
			// Any failure while loading or listing is logged and shown as a toast.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Failed to list fields of class " + classNameField.getText().toString(), e);
			}
			Toast.makeText(activity, R.string.failed_to_list_fields, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void insertCall(final Activity activity, final EditText scriptText) {
		int start = scriptText.getSelectionStart();
		int end = scriptText.getSelectionEnd();

		// Returns without inserting anything when there is no selection or the selection is
		// reversed.
		if (start == -1 || end == -1 || start > end) {
			return;
		}

		// The object text is inserted unquoted and `value` is a literal placeholder, for example
		// `setJavaField(p, "android.graphics.Point", "x", value)`.
		String scriptCode = "setJavaField(" + getObjectField().getText().toString() +
				", \"" + getClassNameField().getText().toString() +
				"\", \"" + getMethodSignatureField().getText().toString() +
				"\", value)";

		Editable editableText = Preconditions.requireNonNull(scriptText.getEditableText());
		editableText.replace(start, end, scriptCode);
		// Places the caret right after the inserted call.
		scriptText.setSelection(start + scriptCode.length(), start + scriptCode.length());
		scriptText.requestFocus();

		// Shows the keyboard 200 ms later via the view's queue, after the focus request has been
		// handled.
		scriptText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(scriptText, 0);
			}
		}, 200);
	}
}
