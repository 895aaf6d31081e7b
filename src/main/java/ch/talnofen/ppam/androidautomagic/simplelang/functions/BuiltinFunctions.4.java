package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.widget.ColorAndNumberProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.CommonProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.EmptyElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LabeledEnumValue;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.ListElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ListProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.Property;
import ch.talnofen.ppam.androidautomagic.model.widget.ShapeElement;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.model.widget.typeface.TypefaceValidator;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.WidgetSelectionDialog;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains all builtin functions.
 */
@SuppressWarnings("unchecked")
public class BuiltinFunctions implements FunctionRegistry {

	@NotNull
	private static final Logger logger = Logger.getLogger(BuiltinFunctions.class.getName());

	/**
	 * An empty list counts as all numbers and returns true.
	 */
	private boolean isAllNumbers(@NotNull ArrayList ar) {
		for (Object obj : ar) {
			if (!(obj instanceof Number)) {
				return false;
			}
		}
		return true;
	}

	@NotNull
	private ArrayList<String> findMatches(@NotNull String input, @NotNull String pattern) {
		ArrayList<String> matchList = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		while (m.find()) {
			matchList.add(m.group());
		}
		return matchList;
	}

	@NotNull
	private ArrayList<ArrayList<String>> findMatchGroups(@NotNull String input, @NotNull String pattern) {
		ArrayList<ArrayList<String>> matchList = new ArrayList<ArrayList<String>>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		while (m.find()) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i <= m.groupCount(); i++) {
				list.add(m.group(i));
			}
			matchList.add(list);
		}
		return matchList;
	}

	/**
	 * A null argument removes only null entries. Otherwise matching uses Values.equalValues, not
	 * equals, and every matching entry is removed, not just the first.
	 */
	private void removeEqualTo(@NotNull ArrayList list, @Nullable Object object) {
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			Object obj = iterator.next();

			if (object == null && obj == null) {
				iterator.remove();
			} else if (object != null) {
				if (Values.equalValues(object, obj)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns the entries ordered by value, ascending or descending, in a LinkedHashMap so
	 * iteration keeps that order. Values are compared with compareTo, so they must be non-null and
	 * mutually comparable.
	 */
	@NotNull
	private LinkedHashMap<String, ? extends Comparable> sortedByValue(@NotNull HashMap<String, ? extends Comparable> map, boolean asc) {
		ArrayList<Pair<String, Comparable>> list = new ArrayList<Pair<String, Comparable>>();

		for (Map.Entry<String, ? extends Comparable> entry : map.entrySet()) {
			list.add(new Pair<String, Comparable>(entry.getKey(), entry.getValue()));
		}

		Comparator<Pair<String, Comparable>> comparator = new Comparator<Pair<String, Comparable>>() {
			public int compare(@NotNull Pair<String, Comparable> stringIntegerPair, @NotNull Pair<String, Comparable> stringIntegerPair1) {
				return stringIntegerPair.getSecond().compareTo(stringIntegerPair1.getSecond());
			}
		};
		// Descending order reverses the comparator rather than the sorted list. Because
		// Collections.sort is stable, entries with equal values stay in the map's original
		// iteration order.
		if (!asc) {
			comparator = Collections.reverseOrder(comparator);
		}
		Collections.sort(list, comparator);

		LinkedHashMap<String, Comparable> resultMap = new LinkedHashMap<String, Comparable>();
		for (Pair<String, Comparable> entry : list) {
			resultMap.put(entry.getFirst(), entry.getSecond());
		}

		return resultMap;
	}

	private void logExternalFilesDirs2(@NotNull ExecutionContext executionContext) {
		File[] dirs = executionContext.getContext().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, dir.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns one absolute path per external storage volume, in the order the platform reports
	 * them. The result is empty if the platform returns null.
	 */
	@NotNull
	private ArrayList<String> getExternalFilesDirPaths(@NotNull ExecutionContext executionContext) {
		ArrayList<String> result = new ArrayList<String>();
		File[] dirs = executionContext.getContext().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				result.add(dir.getAbsolutePath());
			}
		}
		return result;
	}

	private void logExternalCacheDirs(@NotNull ExecutionContext executionContext) {
		File[] dirs = executionContext.getContext().getExternalCacheDirs();
		if (dirs != null) {
			for (File dir : dirs) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, dir.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Same as the files-dir listing, but for the external cache directories.
	 */
	@NotNull
	private ArrayList<String> getExternalCacheDirPaths(@NotNull ExecutionContext executionContext) {
		ArrayList<String> result = new ArrayList<String>();
		File[] dirs = executionContext.getContext().getExternalCacheDirs();
		if (dirs != null) {
			for (File dir : dirs) {
				result.add(dir.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Lists the system services and, for each one whose interface class this process can load,
	 * logs every method with its binder transaction code. A non-null filteredServiceName limits
	 * output to that exact service name.
	 */
	private void logServiceList(@Nullable String filteredServiceName) {
		try {
			String response;
			// From API 23 the command runs through su in the system_app SELinux context. The
			// command and a trailing "exit" go over stdin, so the root shell ends on its own and
			// the wait below can return.
			if (Build.VERSION.SDK_INT >= 23) {
				Process logcatProcess = Runtime.getRuntime().exec(new String[]{"su", "--context", "u:r:system_app:s0"}, null, null);
				StreamCollector outputCollector = new StreamCollector(logcatProcess.getInputStream());
				StreamCollector errorCollector = new StreamCollector(logcatProcess.getErrorStream());
				outputCollector.start();
				errorCollector.start();
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(logcatProcess.getOutputStream()));
				w.append("service list").append('\n').flush();
				w.append("exit\n").flush();

				// The wait is capped at 5 * 60 * 1000 = 300000 ms, five minutes.
				ProcessUtils.waitForProcess(logcatProcess, 5 * 60 * 1000L, true);

				response = outputCollector.getOutput();
			} else {
				Process logcatProcess = Runtime.getRuntime().exec("service list");

				// Both streams are drained on their own threads so a full pipe buffer cannot block
				// the child process.
				StreamCollector errorCollector = new StreamCollector(logcatProcess.getErrorStream());
				StreamCollector outputCollector = new StreamCollector(logcatProcess.getInputStream());

				outputCollector.start();
				errorCollector.start();
				logcatProcess.waitFor();

				response = outputCollector.getOutput();
			}

			BufferedReader reader = new BufferedReader(new StringReader(response));
			// Parses lines such as "12\tphone: [com.android.internal.telephony.ITelephony]". Group
			// 1 is the service name and group 2 the interface, which may be empty.
			Pattern pattern = Pattern.compile("\\d*\\s*([^:]*):\\s*\\[(.*?)\\]");
			String line;
			while ((line = reader.readLine()) != null) {
				String servicename = null;
				String interfacename = null;
				// Each line has its own try, so one service that cannot be loaded or inspected is
				// logged and the loop goes on with the next line.
				try {
					Matcher m = pattern.matcher(line);
					if (m.find()) {
						servicename = m.group(1);
						interfacename = m.group(2);

						if (filteredServiceName != null) {
							if (!filteredServiceName.equals(servicename)) {
								// The continue only skips this line; later lines are still read
								// and matched.
								continue;
							}
						}

						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, servicename + ": " + interfacename);
						}

						// An empty interface name means the service has no loadable interface, so
						// it is logged by name only.
						if (!"".equals(interfacename)) {
							Class clazz = Class.forName(interfacename);
							java.lang.reflect.Method[] methods = clazz.getDeclaredMethods();

							// Transaction codes are static int fields on the generated Stub class,
							// not on the interface itself.
							Class stubClazz = Class.forName(interfacename + "$Stub");
							Field[] fields = stubClazz.getDeclaredFields();
							HashMap<String, Integer> result = new HashMap<String, Integer>();
							for (Field f : fields) {
								if (f.getName().startsWith("TRANSACTION_") && Modifier.isStatic(f.getModifiers())) {
									f.setAccessible(true);
									try {
										// A trailing "_<digits>" is stripped, so
										// "TRANSACTION_foo_1" is stored as "TRANSACTION_foo" and
										// can be looked up by the bare method name.
										result.put(f.getName().replaceAll("_\\d+$", ""), f.getInt(null));
									} catch (Exception e) {
										// ignore
									}
								}
							}

							// The TreeMap orders output by method name. Overloads share one key,
							// so only the last one seen is logged.
							TreeMap<String, String> m2 = new TreeMap<String, String>();
							for (java.lang.reflect.Method method : methods) {
								m2.put(method.getName(), ReflectionUtils.describeMethod(method, false, false, false));
							}

							for (Map.Entry<String, String> methodEntry : m2.entrySet()) {
								Integer transactionNumber = result.get("TRANSACTION_" + methodEntry.getKey());
								if (logger.isLoggable(Level.INFO)) {
									// Methods without a matching transaction field are logged with
									// "-" in place of the code.
									logger.log(Level.INFO, servicename + '#' + methodEntry.getValue() + " [" + (transactionNumber == null ? "-" : transactionNumber) + ']');
								}
							}
						}
					}
				} catch (ClassNotFoundException e) {
					logger.severe("Can not access system service " + servicename + "/" + interfacename);
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Could not log system service " + servicename + "/" + interfacename, e);
					}
				}
			}

		} catch (Exception e) {
			throw new EvaluationException("Could not log services", e);
		}
	}

	/**
	 * The work is delegated to the root helper by command name. Any failure is rethrown as an
	 * EvaluationException.
	 */
	private void logSystemServiceAsRoot2(@NotNull Context context, @NotNull String servicename) {
		try {
			RootUtils.runSpecialCommand(context, new String[]{
					"logSystemService",
					servicename});
		} catch (Exception e) {
			throw new EvaluationException("Could not log service as root", e);
		}
	}

	private void logSystemServicesAsRoot2(@NotNull Context context) {
		try {
			RootUtils.runSpecialCommand(context, new String[]{"logSystemServices"});
		} catch (Exception e) {
			throw new EvaluationException("Could not log service as root", e);
		}
	}

	/**
	 * Returns the first element whose NAME property equals elementName exactly, or null if none
	 * does.
	 */
	@Nullable
	private WidgetElement2 findWidgetElement(@NotNull Widget widget, @NotNull String elementName) {
		for (WidgetElement2 widgetElement : widget.getElements()) {
			if (elementName.equals(widgetElement.getProperties().getProperty(CommonProperty.NAME))) {
				return widgetElement;
			}
		}
		return null;
	}

	/**
	 * Picks the set of properties allowed for the element's concrete type. Empty elements accept
	 * only layout constraints minus VISIBLE. An element of any other type is left unchanged
	 * without error.
	 */
	private void setWidgetElementProperty2(@NotNull Widget widget, @NotNull WidgetElement2 widgetElement, @NotNull String key, @Nullable Object value) {
		if (widgetElement instanceof EmptyElement) {
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(LayoutConstraint.values()));
			supportedProperties.remove(CommonProperty.VISIBLE);

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ExtendedElement) {
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(TextPropertyKey.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ListElement) {
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(ListProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ShapeElement) {
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(ColorAndNumberProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ImageElement) {
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(ImageProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		}
	}

	/**
	 * An unknown key throws with the full list of supported names. A known but read-only key is
	 * accepted and silently ignored.
	 */
	private void checkElementProperty(@NotNull WidgetElement2 widgetElement, @NotNull String key, @Nullable Object value, @NotNull ArrayList<Property> supportedProperties) {
		boolean found = false;
		for (Property property : supportedProperties) {
			if (property.getName().equals(key)) {
				found = true;
				if (!property.isReadOnly()) {
					applyElementProperty(widgetElement, property, value);
				}
			}
		}
		if (!found) {
			StringBuilder supportedList = new StringBuilder(30);
			for (Property property : supportedProperties) {
				supportedList.append(property.getName()).append(", ");
			}
			// Drops the final ", " separator.
			supportedList.delete(supportedList.length() - 2, supportedList.length());

			throw new EvaluationException("Widget element property " + key + " not supported. Following properties are supported: " + supportedList);
		}
	}

	/**
	 * Only STRING values are checked against allowed values. Other types are converted by Values,
	 * and INTEGER truncates, so 3.7 becomes 3.
	 */
	private void applyElementProperty(@NotNull WidgetElement2 widgetElement, @NotNull Property property, @Nullable Object value) {
		switch (property.getType()) {
			case STRING: {
				String stringValue = Values.asString(value);
				validatePropertyValue(property, stringValue);
				widgetElement.getProperties().setProperty(property, stringValue);
				break;
			}
			case COLOR:
				widgetElement.getProperties().setProperty(property, Values.asColor(value));
				break;
			case BOOLEAN:
				widgetElement.getProperties().setProperty(property, Values.asBoolean(value));
				break;
			case DOUBLE:
				widgetElement.getProperties().setProperty(property, Values.asDouble(value));
				break;
			case INTEGER:
				widgetElement.getProperties().setProperty(property, Values.asNumber(value).intValue());
				break;
		}
	}

	private void validatePropertyValue(@NotNull Property property, @NotNull String value) {
		LabeledEnumValue[] possibleValues = property.getValues();

		// Typefaces are checked by TypefaceValidator instead of a label list. An IOException there
		// is reported as an invalid typeface.
		if (property == TextPropertyKey.TYPEFACE) {
			try {
				TypefaceValidator.validate(value);
			} catch (IOException e) {
				throw new EvaluationException("Specified typeface is not valid '" + value + "'.", e);
			}
		} else {
			if (possibleValues != null) {
				boolean validValue = false;
				for (LabeledEnumValue possibleValue : possibleValues) {
					// Label matching is exact and case-sensitive.
					if (value.equals(possibleValue.getLabel())) {
						validValue = true;
						break;
					}
				}
				if (!validValue) {
					StringBuilder supportedList = new StringBuilder(30);
					for (LabeledEnumValue possibleValue : possibleValues) {
						supportedList.append(possibleValue.getLabel()).append(", ");
					}
					supportedList.delete(supportedList.length() - 2, supportedList.length());

					throw new EvaluationException("Value must be one of " + supportedList + " but was '" + value + "'.");
				}
			}
		}
	}

	/**
	 * Opens the widget picker and inserts a getWidgetElementProperty(...) call at the cursor. It
	 * does nothing without a running service and shows a hint if no widgets exist.
	 */
	private static void showGetWidgetElementDialog(@SuppressWarnings("unused") @NotNull PickerDialog pickerDialog, @NotNull final Context context, @NotNull final EditText editText) {
		ActionManagerService service = ActionManagerHolder.getService();
		if (service == null) {
			return;
		}
		if (service.getWidgets().isEmpty()) {
			Toast.makeText(context, R.string.no_widgets_defined_add_in_automagic, Toast.LENGTH_LONG).show();
			return;
		}

		final WidgetSelectionDialog dialog = new WidgetSelectionDialog(context, ActionManagerHolder.getService(), false);
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();

				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				// A position of -1 means the field has no selection or cursor, so nothing is
				// inserted.
				if (selectionStart == -1 || selectionEnd == -1 || (selectionStart > selectionEnd)) {
					return;
				}

				String widgetName = dialog.getWidgetName();
				String elementName = dialog.getElementName();
				String propertyName = dialog.getPropertyName();

				// Names are wrapped in quotes as they are. No ";" is added, since the call is
				// meant to be used as an expression.
				String text = "getWidgetElementProperty(\"" + widgetName + "\", \"" + elementName + "\", \"" + propertyName + "\")";

				Editable editable = Preconditions.requireNonNull(editText.getEditableText());
				// Replaces the current selection, or inserts at the cursor when the selection is
				// empty, then moves the caret to just after the inserted text.
				editable.replace(selectionStart, selectionEnd, text);
				editText.setSelection(selectionStart + text.length(), selectionStart + text.length());
				editText.requestFocus();
				// The keyboard is requested 200 ms later, after focus has moved back to the field,
				// rather than at once.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}, 200);
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the get dialog, but the picker also asks for a value and a complete
	 * setWidgetElementProperty(...); statement is inserted.
	 */
	private static void showSetWidgetElementDialog(@SuppressWarnings("unused") @NotNull PickerDialog pickerDialog, @NotNull final Context context, @NotNull final EditText editText) {
		ActionManagerService service = ActionManagerHolder.getService();
		if (service == null) {
			return;
		}

		if (service.getWidgets().isEmpty()) {
			Toast.makeText(context, R.string.no_widgets_defined_add_in_automagic, Toast.LENGTH_LONG).show();
			return;
		}

		final WidgetSelectionDialog dialog = new WidgetSelectionDialog(context, ActionManagerHolder.getService(), true);
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();

				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				if (selectionStart == -1 || selectionEnd == -1 || (selectionStart > selectionEnd)) {
					return;
				}

				String widgetName = dialog.getWidgetName();
				String elementName = dialog.getElementName();
				String propertyName = dialog.getPropertyName();
				Object propertyValue = dialog.getPropertyValue();

				String text = "setWidgetElementProperty(\"" + widgetName + "\", \"" + elementName + "\", \"" + propertyName + "\", ";
				// String values are quoted. Other values use their toString form, so numbers and
				// booleans appear as literals.
				if (propertyValue instanceof String) {
					text += "\"" + propertyValue + "\"";
				} else {
					text += propertyValue;
				}
				text += ");";

				Editable editable = Preconditions.requireNonNull(editText.getEditableText());
				editable.replace(selectionStart, selectionEnd, text);
				editText.setSelection(selectionStart + text.length(), selectionStart + text.length());
				editText.requestFocus();
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}, 200);
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@NotNull
	private static Locale parseLocale(@NotNull String localeString) {
		// Surrounding whitespace is removed first, so " en_US " parses like "en_US".
		localeString = localeString.trim();
		int firstUnderscore = localeString.indexOf('_');
		if (firstUnderscore == -1) {
			return new Locale(localeString, "");
		} else {
			String language = localeString.substring(0, firstUnderscore);
			int secondUnderscore = localeString.indexOf('_', firstUnderscore + 1);
			if (secondUnderscore == -1) {
				String country = localeString.substring(firstUnderscore + 1);
				return new Locale(language, country);
			} else {
				String country = localeString.substring(firstUnderscore + 1, secondUnderscore);
				String variant = localeString.substring(secondUnderscore + 1);
				return new Locale(language, country, variant);
			}
		}
	}

}
