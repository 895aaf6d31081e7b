/*
 * Builds alert dialogs that show an adapter-backed list, with a text filter that can be shown from
 * a button in a custom title. The two shorter methods delegate to the full one with zero resource
 * ids and null listeners, which leaves those buttons off. The full method inflates the list and
 * title layouts, wires the show and clear buttons to toggle the filter panel and the soft
 * keyboard, and feeds each edit to the adapter's filter before displaying the dialog. An optional
 * SelectAllController gets the title's checkbox before the dialog is built and the dialog itself
 * at the end.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.lang.ref.WeakReference;

public final class FilteredListDialogs {

  /**
   * listViewRef works as an output parameter: element 0 receives the inflated ListView, so the
   * caller must pass an array of at least one element.
   */
  public static AlertDialog createFilteredListDialog(final Activity activity, final ArrayAdapterWithFilter arrayAdapterWithFilter, final ListView[] listViewRef, String titleText) {
    return createFilteredListDialogWithButtons(activity, arrayAdapterWithFilter, listViewRef, titleText, 0, null, 0, null);
  }

  public static AlertDialog createFilteredListDialogWithButtons(final Activity activity, final ArrayAdapterWithFilter arrayAdapterWithFilter, final ListView[] listViewRef, String titleText, int negativeButtonTextResId, DialogInterface.OnClickListener onNegativeButtonClickListener, int positiveButtonTextResId, DialogInterface.OnClickListener onPositiveButtonClickListener) {
    return createFilteredListDialogWithOptions(activity, arrayAdapterWithFilter, listViewRef, titleText, negativeButtonTextResId, onNegativeButtonClickListener, positiveButtonTextResId, onPositiveButtonClickListener, 0, null, null);
  }

  public static AlertDialog createFilteredListDialogWithOptions(final Activity activity, final ArrayAdapterWithFilter arrayAdapterWithFilter, final ListView[] listViewRef, String titleText, int negativeButtonTextResId, DialogInterface.OnClickListener onNegativeButtonClickListener, int positiveButtonTextResId, DialogInterface.OnClickListener onPositiveButtonClickListener, int neutralButtonTextResId, DialogInterface.OnClickListener onNeutralButtonClickListener, SelectAllController selectAllController) {
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    final View layout = layoutInflater.inflate(R.layout.filtered_selection_list_layout, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    View titleLayout;

    // The title variant with a select-all checkbox is used only when a controller is given. The
    // checkbox is attached here, before the dialog exists.
    if (selectAllController == null) {
      titleLayout = layoutInflater.inflate(R.layout.filtered_dialog_title, null);
    } else {
      titleLayout = layoutInflater.inflate(R.layout.filtered_dialog_title_selectall, null);

      CheckBox checkBox = (CheckBox) titleLayout.findViewById(R.id.select_all_none_checkbox);
      selectAllController.attach(checkBox);
    }

    TextView titleTextView = (TextView) titleLayout.findViewById(R.id.title_text_view);
    titleTextView.setText(titleText);
    final ImageButton showFilterButton = (ImageButton) titleLayout.findViewById(R.id.show_filter_button);
    builder.setCustomTitle(titleLayout);

    // The list view is written into the caller's array so the caller can reach it after this
    // method returns.
    listViewRef[0] = (ListView) layout.findViewById(R.id.list);

    final View filterPanel = layout.findViewById(R.id.filter_panel);
    final EditText filterEditText = (EditText) layout.findViewById(R.id.filter_edit_text);

    ImageButton clearFilterButton = (ImageButton) layout.findViewById(R.id.clear_filter_button);

    // The separator starts hidden. The show and clear buttons below are the only places that
    // toggle it, always together with the filter panel.
    layout.findViewById(R.id.separator).setVisibility(View.GONE);

    // Showing the filter reveals the panel, moves focus to the text field and asks for the soft
    // keyboard on that field.
    showFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        layout.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        filterPanel.setVisibility(View.VISIBLE);
        filterEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEditText, 0);
      }
    });

    clearFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        layout.findViewById(R.id.separator).setVisibility(View.GONE);
        // The text is cleared before the panel is hidden. This fires the text watcher below, so
        // the adapter is filtered with empty text again.
        filterEditText.setText("");
        filterPanel.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
      }
    });

    // The watcher refilters on every edit with the whole current text. It checks the weak
    // reference first and skips filtering when the reference no longer resolves.
    final WeakReference<ArrayAdapterWithFilter> adapterReference = new WeakReference<ArrayAdapterWithFilter>(arrayAdapterWithFilter);
    filterEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        ArrayAdapterWithFilter adapter = adapterReference.get();
        if (adapter != null) {
          arrayAdapterWithFilter.getFilter().filter(s);
        }
      }
    });

    builder.setView(layout);

    listViewRef[0].setAdapter(arrayAdapterWithFilter);

    // Each button is added only when its listener is non-null, and its text resource id is ignored
    // otherwise. For example, createFilteredListDialog passes null for all three, so that dialog
    // has no buttons.
    if (onNegativeButtonClickListener != null) {
      builder.setNegativeButton(negativeButtonTextResId, onNegativeButtonClickListener);
    }
    if (onPositiveButtonClickListener != null) {
      builder.setPositiveButton(positiveButtonTextResId, onPositiveButtonClickListener);
    }
    if (onNeutralButtonClickListener != null) {
      builder.setNeutralButton(neutralButtonTextResId, onNeutralButtonClickListener);
    }

    AlertDialog alertDialog = builder.create();
    // On the created dialog the layout is set again, this time with zero spacing on all four
    // sides.
    alertDialog.setView(layout, 0, 0, 0, 0);
    // The dialog is handed to DialogUtils together with the filter field. Only after that does the
    // controller receive it, so getDialog returns null until this point.
    DialogUtils.showWithKeyboard(alertDialog, filterEditText);

    if (selectAllController != null) {
      selectAllController.setDialog(alertDialog);
    }

    return alertDialog;
  }


  /**
   * Subclasses implement onSelectAllChanged, which runs when the user toggles the checkbox. attach
   * must be called before setCheckedSilently, which uses the stored checkbox and listener.
   */
  public abstract static class SelectAllController {
    private CheckBox checkBox;
    private CompoundButton.OnCheckedChangeListener listener;
    private AlertDialog dialog;

    public void attach(CheckBox checkBox) {
      this.checkBox = checkBox;

      this.listener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onSelectAllChanged(isChecked);
        }
      };

      checkBox.setOnCheckedChangeListener(listener);
    }

    public AlertDialog getDialog() {
      return dialog;
    }

    public void setDialog(AlertDialog dialog) {
      this.dialog = dialog;
    }

    public abstract void onSelectAllChanged(boolean isChecked);

    /**
     * The listener is detached while the box is checked and restored afterward, so a programmatic
     * update does not call onSelectAllChanged.
     */
    public void setCheckedSilently(boolean isChecked) {
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(isChecked);
      checkBox.setOnCheckedChangeListener(listener);
    }
  }
}
