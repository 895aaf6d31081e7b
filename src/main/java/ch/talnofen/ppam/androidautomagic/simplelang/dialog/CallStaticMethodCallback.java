/*
 * Builds a picker of the public static methods that a named class declares, and writes a
 * `callJavaStaticMethod(...)` call for the chosen one into the script editor. `listMembers` loads
 * the class named in `classNameField`, formats each method as a styled two-line entry and opens a
 * single-choice dialog. The chosen entry is mapped back to its plain signature and stored in
 * `methodSignatureField`. `insertCall` later reads the class name and that signature, and replaces
 * the editor's current selection with the generated call, adding one placeholder argument per
 * parameter.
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
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallStaticMethodCallback extends AbstractMemberDialog {

	private static final Logger logger = Logger.getLogger(CallStaticMethodCallback.class.getName());

	/**
	 * Passes null where the instance-field dialogs pass a variable-name-to-type map, since a
	 * static call has no target object to pick.
	 */
	public CallStaticMethodCallback(final Activity activity, final EditText scriptText) {
		super(activity,
				R.string.call_java_static_method_callback_dialog_title,
				null,
				scriptText);
	}

	@Override
	protected void listMembers(final Activity activity) {
		try {
			// Runs before the class is loaded; any exception it or `loadClass` throws lands in the
			// catch below, so the user sees a toast and no dialog opens.
			ReflectionUtils.checkAllowedClassName(classNameField.getText().toString());

			List<CharSequence> methodSignatures = new ArrayList<>();

			Class<?> aClass = ReflectionUtils.loadClass(classNameField.getText().toString());
			// `getDeclaredMethods` returns only the methods the class itself declares, so public
			// static methods inherited from superclasses are not offered.
			Method[] declaredMethods = aClass.getDeclaredMethods();
			// signature -> displayed entry and displayed entry -> signature
			final Map<String, String> methodForSignature = new HashMap<>();
			final Map<String, String> signatureForMethod = new HashMap<>();

			for (Method method : declaredMethods) {
				// Keeps a method only if it is static, public and not compiler-generated.
				if (!Modifier.isStatic(method.getModifiers())
						|| !Modifier.isPublic(method.getModifiers())
						|| method.isSynthetic()) {
					continue;
				}

				StringBuilder sb = new StringBuilder();

				sb.append(method.getName());
				sb.append("(");
				Class<?>[] parameterTypes = method.getParameterTypes();
				// Joins the parameter types with a comma and a non-breaking space, for example
				// `max(int, long)`; the comma count is what `insertCall` later uses to size the
				// argument list.
				for (int i = 0; i < parameterTypes.length; i++) {
					sb.append(ReflectionUtils.getTypeName(parameterTypes[i]));
					if (i < parameterTypes.length - 1) {
						sb.append(",\u00A0");
					}
				}
				sb.append(")");

				String methodSignature = sb.toString();

				String returnType = ReflectionUtils.getTypeName(method.getReturnType()) + "\n";
				int returnTypeEnd = returnType.length();

				String methodEntry = returnType + methodSignature + "\n";
				// The bold span runs from just after the return-type line to the end of the method
				// name, for example return type `int\n` (4 chars) and name `max` give span 4..7,
				// covering `max` only.
				int methodEnd = returnTypeEnd + method.getName().length();

				SpannableString methodSignatureHighlighted = new SpannableString(methodEntry);
				methodSignatureHighlighted.setSpan(new StyleSpan(Typeface.BOLD),
						returnTypeEnd,
						methodEnd,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				methodSignatures.add(methodSignatureHighlighted);

				// Signatures include parameter types, so overloads get distinct keys in both maps.
				methodForSignature.put(methodSignature, methodEntry);
				signatureForMethod.put(methodEntry, methodSignature);
			}

			// Preselects the entry matching the signature already in the field, or nothing when
			// the field is empty or holds a signature this class no longer declares.
			String currentMethod = Preconditions.firstNonNull(methodForSignature.get(methodSignatureField.getText().toString()), "");

			ItemChoiceListener listener = new ItemChoiceListener() {
				@Override
				public void onItemChosen(final String result) {
					// The dialog reports the displayed entry as a String, which is mapped back to
					// the bare signature before it is stored.
					methodSignatureField.setText(signatureForMethod.get(result));
				}
			};

			SelectionDialogs.showCharSequenceSingleSelectDialog(activity,
					listener,
					activity.getString(R.string.select_static_method),
					methodSignatures,
					true,
					currentMethod);
		} catch (Exception e) {
			// Any failure while loading or listing (a rejected class name, a class that cannot be
			// found, and so on) is logged and reported to the user as a toast.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Failed to list methods of class " + classNameField.getText().toString(), e);
			}
			Toast.makeText(activity, R.string.failed_to_list_methods, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void insertCall(final Activity activity, final EditText scriptText) {
		int start = scriptText.getSelectionStart();
		int end = scriptText.getSelectionEnd();

		// Returns without inserting anything when the editor has no selection (-1) or the
		// selection is reversed.
		if (start == -1 || end == -1 || start > end) {
			return;
		}

		String className = getClassNameField().getText().toString();
		String methodSignature = getMethodSignatureField().getText().toString();

		int parameterCount = 0;
		// A signature without `()` has one more parameter than it has commas, for example
		// `max(int, int)` has 1 comma and so 2 parameters.
		if (!methodSignature.contains("()")) {
			parameterCount = StringUtils.countChar(methodSignature, ',') + 1;
		}

		// For `java.lang.Math` and `max(int, int)` this yields
		// `callJavaStaticMethod("java.lang.Math", "max(int, int)", param1, param2)`, where the
		// `paramN` names are placeholders for the user to edit.
		String scriptCode = "callJavaStaticMethod(\"" + className + "\", \"" + methodSignature + "\"";
		for (int i = 0; i < parameterCount; i++) {
			scriptCode += ", param" + (i + 1);
		}
		scriptCode += ")";

		Editable editableText = Preconditions.requireNonNull(scriptText.getEditableText());
		// Replaces the selected range, or inserts at the caret when start equals end.
		editableText.replace(start, end, scriptCode);
		// Places the caret right after the inserted call.
		scriptText.setSelection(start + scriptCode.length(), start + scriptCode.length());
		scriptText.requestFocus();

		// Shows the soft keyboard 200 ms later through the view's queue rather than immediately,
		// so the request runs after the current event and the focus change have been handled.
		scriptText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(scriptText, 0);
			}
		}, 200);
	}
}
