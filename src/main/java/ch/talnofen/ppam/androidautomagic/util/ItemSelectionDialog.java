/*
 * Shows a filterable multi-select list of flows and widgets in an AlertDialog and reports the
 * chosen set when OK is pressed. The caller's selected HashSet is the shared state. Row clicks and
 * the select-all control add to or remove from it in place, the adapter reads it to draw check
 * marks, and the OK handler passes that same set to the listener. After every change the adapter
 * is refreshed, the select-all state is recomputed, and OK is enabled only while the set is
 * non-empty. ITEM_ORDER sorts items by type, then by name.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class ItemSelectionDialog {

	public enum ItemType { FLOW, WIDGET }

	public interface SelectionListener {
		void onSelectionConfirmed(HashSet<SelectableItem> selected);
	}

	/**
	 * SelectableItem does not override equals or hashCode, so the selected set matches items by
	 * object identity; the caller must put the same instances from items into it.
	 */
	public static class SelectableItem {
		public String name;
		public ItemType type;

		public SelectableItem(String name, ItemType type) {
			this.name = name;
			this.type = type;
		}
	}

	public static void showMultiSelectDialog(final Activity activity, String title, final List<SelectableItem> items, final HashSet<SelectableItem> selected, final SelectionListener listener) {
		final ArrayAdapterWithFilter<SelectableItem> adapter = new ArrayAdapterWithFilter<SelectableItem>(
				activity,
				R.layout.small_font_multiselection_list_row,
				items
		) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.small_font_multiselection_list_row, null);
				}

				CheckedTextView row = (CheckedTextView) convertView;
				SelectableItem item = getItem(position);
				String prefix = item.type == ItemType.FLOW ? "流程" : item.type == ItemType.WIDGET ? "组件" : "";
				String fullText = prefix + ": " + item.name;
				SpannableString ss = new SpannableString(fullText);
				// Bold starts one character after the prefix and covers the space and the name.
				// With a two-character prefix and name "Alarm", fullText has length 9 and the span
				// runs from 3 to 9. A type that is neither value gives an empty prefix, so the
				// span starts at 1.
				ss.setSpan(new StyleSpan(Typeface.BOLD), prefix.length() + 1, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				row.setText(ss);
				row.setChecked(selected.contains(item));
				return convertView;
			}

			@Override
			protected String toSearchString(SelectableItem selectableItem) {
				// Filtering matches on the lowercased name only, so the type prefix cannot be
				// searched.
				return selectableItem != null ? selectableItem.name.toLowerCase() : "";
			}
		};

		// Holds the index of the first selected item in list order, used to scroll to it once the
		// dialog is shown; it stays 0 when nothing is selected.
		int initialItemIndex = 0;

		for (int i = 0; i < items.size(); i++) {
			SelectableItem selectableItem = items.get(i);
			if (selected.contains(selectableItem)) {
				initialItemIndex = i;
				break;
			}
		}

		final int finalInitialItemIndex = initialItemIndex;

		final FilteredListDialogs.SelectAllController selectAllController = new FilteredListDialogs.SelectAllController() {
			@Override
			public void onSelectAllChanged(boolean checked) {
				if (checked) {
					selected.addAll(items);
				} else {
					selected.clear();
				}
				adapter.notifyDataSetChanged();
				Button okButton = Preconditions.requireNonNull(getDialog().getButton(Dialog.BUTTON_POSITIVE));
				okButton.setEnabled(!selected.isEmpty());
			}
		};

		final ListView[] listViewHolder = new ListView[1];

		final AlertDialog dialog = FilteredListDialogs.createFilteredListDialogWithOptions(
				activity,
				adapter,
				listViewHolder,
				title,
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing to do
					}
				},
				R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onSelectionConfirmed(selected);
					}
				},
				0,
				null,
				selectAllController
		);

		// The !isEmpty check keeps the control unchecked when both items and selection are empty,
		// since containsAll is true for an empty list.
		selectAllController.setCheckedSilently(selected.containsAll(items) && !selected.isEmpty());

		// listViewHolder[0] is read right after the factory call, so that call must have stored
		// the ListView there.
		listViewHolder[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				SelectableItem clickedItem = (SelectableItem) adapterView.getItemAtPosition(position);
				if (selected.contains(clickedItem)) {
					selected.remove(clickedItem);
				} else {
					selected.add(clickedItem);
				}
				selectAllController.setCheckedSilently(selected.containsAll(items) && !selected.isEmpty());
				adapter.notifyDataSetChanged();
				Button okButton = Preconditions.requireNonNull(dialog.getButton(Dialog.BUTTON_POSITIVE));
				okButton.setEnabled(!selected.isEmpty());
			}
		});

		// The positive button is looked up only after show, because AlertDialog creates its
		// buttons at that point; requireNonNull would throw on a null button.
		dialog.show();
		listViewHolder[0].setSelection(finalInitialItemIndex);
		Button okButton = Preconditions.requireNonNull(dialog.getButton(Dialog.BUTTON_POSITIVE));
		okButton.setEnabled(!selected.isEmpty());
	}

	public static final Comparator<SelectableItem> ITEM_ORDER = new Comparator<SelectableItem>() {
		@Override
		public int compare(SelectableItem lhs, SelectableItem rhs) {
			if (lhs.type != rhs.type) {
				return lhs.type.ordinal() < rhs.type.ordinal() ? -1 : (lhs.type.ordinal() == rhs.type.ordinal() ? 0 : 1);
			}

			return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
		}
	};

}
