/*
 * Fills spinners with localized labels for enum constants, and applies an optional drag-to-open
 * workaround to spinners in a view tree. Each label is looked up by joining a resource key prefix
 * with a constant's name, so spinner position i matches the i-th constant passed in. The detailed
 * variant expects each label to hold a title and a description separated by a newline, and shows
 * them differently in the closed view and the drop-down. The workaround runs only when a default
 * shared preference turns it on, and then walks the view hierarchy recursively.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagiclib.util.SpinnerCompat;

public final class SpinnerUtils {

	public static void populateEnumSpinner(Context context, Spinner spinner, String resourceKeyPrefix, Class<? extends Enum> enumClass) {
		// getEnumConstants returns the constants in declaration order, so spinner positions follow
		// that order.
		populateEnumSpinner(context, spinner, resourceKeyPrefix, enumClass.getEnumConstants());
	}

	public static void populateEnumSpinner(Context context, Spinner spinner, String resourceKeyPrefix, Enum ... enums) {
		String[] labels = new String[enums.length];
		int i = 0;
		for (Enum enumVal : enums) {
			labels[i] = LocalizedLabels.getLabel(resourceKeyPrefix + enumVal.name());
			i++;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public static void populateEnumSpinnerWithDetails(
			Context context, Spinner spinner, String resourceKeyPrefix, Class<? extends Enum> enumClass) {
		populateEnumSpinnerWithDetails(context, spinner, resourceKeyPrefix, enumClass.getEnumConstants());
	}

	public static void populateEnumSpinnerWithDetails(
			Context context, Spinner spinner, String resourceKeyPrefix, Enum ... enums) {
		String[] labels = new String[enums.length];
		int i = 0;
		for (Enum enumVal : enums) {
			labels[i] = LocalizedLabels.getLabel(resourceKeyPrefix + enumVal.name());
			i++;
		}
		// Each label is a title and a description separated by a newline: the closed spinner shows
		// only the title, the drop down shows both with a smaller description.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				String text = getItem(position);
				if (text != null) {
					// Requires every label to contain a newline; with none, indexOf returns -1 and
					// substring throws.
					text = text.substring(0, text.indexOf('\n'));
					view.setText(text);
				}
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getDropDownView(position, convertView, parent);
				// Lets the description on the second line be shown.
				view.setSingleLine(false);
				String text = getItem(position);
				if (text != null) {
					String part1 = text.substring(0, text.indexOf("\n"));
					String part2 = text.substring(text.indexOf("\n") + 1);
					SpannableString spannable = new SpannableString(part1 + "\n" + part2);
					// Example: for "Fast\nUses power", part1 has length 4, so the 0.8 size span
					// runs from index 5 to the end and shrinks only the description. The rebuilt
					// string equals text, so text.length() is a valid span end.
					spannable.setSpan(new RelativeSizeSpan(0.8f), part1.length() + 1, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					view.setText(spannable);
				}

				return view;
			}
		};
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

    public static void enableDragToOpenWorkaround(Context context, View view) {
        // The preference defaults to false, so the workaround is off unless it has been enabled.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("spinner_drag_to_open_workaround", false)) {
            applyDragToOpenWorkaround(view);
        }
    }

    private static void applyDragToOpenWorkaround(View view) {
        // Spinner is checked first because a Spinner is also a ViewGroup, so its own children are
        // never walked.
        if (view instanceof Spinner) {
            SpinnerCompat.applyDragToOpenWorkaround((Spinner) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                applyDragToOpenWorkaround(viewGroup.getChildAt(i));
            }
        }
    }
}
