/*
 * Shows the cells gathered by CellCollector so the user can pick cell IDs into a text field. If
 * nothing has been collected and the field is blank, it shows a short hint dialog instead.
 * Otherwise it builds an ordered map from each cell's key to a relative time string and opens a
 * multi-select dialog over that map.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public final class CellIdPickers {
    /**
     * Copying the collector's list first means the reverse below changes only this local copy.
     */
    public static void showCellIdPicker(final Activity context, final EditText cellIdEditText) {
        ArrayList<CellCollector.CdmaCell> collectedCells = new ArrayList<>(CellCollector.INSTANCE.getCells());
        // The hint appears only when both the list and the trimmed field are empty. If the field
        // has text, the picker opens even with no cells, and the map is then empty.
        if (collectedCells.isEmpty() && "".equals(cellIdEditText.getText().toString().trim())) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.pick_cids_title)
                    .setMessage(R.string.no_cells_available_press_start_to_collect)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            // Reversing makes the map show the collector's last entries first.
            Collections.reverse(collectedCells);
            LinkedHashMap<String, String> cellsMap = new LinkedHashMap<>();
            for (CellCollector.CdmaCell cell : collectedCells) {
                // LinkedHashMap keeps the position where a key first appeared. A later cell with
                // the same key only replaces the time text. For example, keys A, B, A give the
                // order A, B, with A showing the time of its second occurrence.
                cellsMap.put(StringUtils.safeTrim(cell.getKey())
                        , DateUtils.getRelativeDateTimeString(context, cell.getTimestamp(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString());
            }
            SelectionDialogs.showMapMultiSelectDialog(false, context, cellIdEditText, true
                    , context.getString(R.string.pick_cells_title), cellsMap, null, false);
        }
    }
}
