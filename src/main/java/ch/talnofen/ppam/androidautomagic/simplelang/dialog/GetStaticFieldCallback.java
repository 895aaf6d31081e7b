/*
 * Builds a picker of the public static fields that a named class declares and writes a
 * `getJavaStaticField(...)` read expression into the script editor. `listMembers` loads the class
 * named in `classNameField`, shows each field as a two-line entry with its name in bold, and
 * stores the chosen field's name in `methodSignatureField`. `insertCall` then replaces the
 * editor's selection with the call built from the class name and that field name. No object field
 * is read, since static fields need no instance.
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

public class GetStaticFieldCallback extends AbstractMemberDialog {

	private static final Logger logger = Logger.getLogger(GetStaticFieldCallback.class.getName());

	public GetStaticFieldCallback(final Activity activity, final EditText scriptText) {
		// Passes null instead of a variable-name-to-type map, since a static field has no target
		// object.
		super(activity, R.string.get_java_static_field_callback_dialog_title, null, scriptText);
		// Must run after `super`, which supplies the label being relabelled here.
		methodSignatureLabel.setText(R.string.field_label);
	}

	@Override
	protected void listMembers(final Activity activity) {
		try {
			// A rejected name throws and goes straight to the catch, so no dialog opens.
			ReflectionUtils.checkAllowedClassName(classNameField.getText().toString());

			List<CharSequence> fields = new ArrayList<>();

			Class<?> aClass = ReflectionUtils.loadClass(classNameField.getText().toString());
			// `getDeclaredFields` lists only the class's own fields, so public static fields
			// inherited from superclasses or interfaces are not offered.
			Field[] declaredFields = aClass.getDeclaredFields();
			// field name -> displayed entry and displayed entry -> field name
			final Map<String, String> fieldForName = new HashMap<>();
			final Map<String, String> nameForField = new HashMap<>();

			for (Field field : declaredFields) {
				// Keeps a field only if it is static, public and not compiler-generated; final
				// constants are included because this dialog only reads.
				if (!Modifier.isStatic(field.getModifiers())
						|| !Modifier.isPublic(field.getModifiers())
						|| field.isSynthetic()) {

					continue;
				}

				String fieldName = field.getName();
				String fieldInclType = ReflectionUtils.getTypeName(field.getType()) + "\n" +
						fieldName + "\n";

				SpannableString fieldNameHighlighted = new SpannableString(fieldInclType);
				// Bold covers only the field name, for example `int\nMAX\n` (length 8, name 3)
				// gives span 4..7.
				fieldNameHighlighted.setSpan(new StyleSpan(Typeface.BOLD),
						fieldNameHighlighted.length() - fieldName.length() - 1,
						fieldNameHighlighted.length() - 1,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				fields.add(fieldNameHighlighted);

				fieldForName.put(fieldName, fieldInclType);
				// Keys the reverse map by the plain display text, because the dialog reports the
				// chosen item as a String.
				nameForField.put(fieldNameHighlighted.toString(), fieldName);
			}

			// Preselects the entry for the field name already in the field, or nothing if it is
			// absent.
			String currentField = Preconditions.firstNonNull(fieldForName.get(methodSignatureField.getText().toString()), "");

			ItemChoiceListener listener = new ItemChoiceListener() {
				@Override
				public void onItemChosen(final String result) {
					methodSignatureField.setText(nameForField.get(result));
				}
			};

			SelectionDialogs.showCharSequenceSingleSelectDialog(activity,
					listener,
					activity.getString(R.string.select_static_field),
					fields,
					true,
					currentField);
		} catch (Exception e) {
			// Any failure while loading or listing is logged and shown to the user as a toast.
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

		// Returns without inserting anything when the editor has no selection or the selection is
		// reversed.
		if (start == -1 || end == -1 || start > end) {
			return;
		}

		// For example this yields `getJavaStaticField("java.lang.Integer", "MAX_VALUE")`, with
		// both arguments quoted as strings.
		String scriptCode = "getJavaStaticField(\"" + getClassNameField().getText().toString() +
				"\", \"" + getMethodSignatureField().getText().toString() +
				"\")";

		Editable editableText = Preconditions.requireNonNull(scriptText.getEditableText());
		editableText.replace(start, end, scriptCode);
		// Places the caret right after the inserted call.
		scriptText.setSelection(start + scriptCode.length(), start + scriptCode.length());
		scriptText.requestFocus();

		// Requests the keyboard 200 ms later on the view's queue, after focus has moved to the
		// editor.
		scriptText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(scriptText, 0);
			}
		}, 200);
	}
}
