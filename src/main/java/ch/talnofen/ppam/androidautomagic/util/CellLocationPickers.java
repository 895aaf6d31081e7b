/*
 * Builds pickers for cell IDs and location area codes (LACs) from the entries gathered by
 * CellLocationCollector, and writes the user's choices into an EditText. Both methods share one
 * path. They copy and reverse the collected list, show a hint dialog when there is nothing to
 * show, and otherwise build an ordered key-to-description map for SelectionDialogs' multi-select
 * dialog. The LAC picker also merges entries that share an area code and reports how many there
 * are.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * This class contains a collection of methods to show various cell location pickers 
 */
public final class CellLocationPickers {
    /**
     * Map keys are cell IDs. Each value combines the entry's LAC with a relative timestamp, such
     * as "LAC: 1234, 5 minutes ago".
     */
    public static void showCellIdWithLacPicker(final Activity context, final EditText cellIdEditText) {
        ArrayList<CellLocationCollector.CellLocationEntry> collectedCellLocations = new ArrayList<>(CellLocationCollector.INSTANCE.getCellLocations());
        // The hint dialog appears only when nothing has been collected and the field is blank.
        // Existing text in the field opens the picker even with an empty map.
        if (collectedCellLocations.isEmpty() && "".equals(cellIdEditText.getText().toString().trim())) {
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
            Collections.reverse(collectedCellLocations);
            LinkedHashMap<String, String> cellsMap = new LinkedHashMap<>();
            for (CellLocationCollector.CellLocationEntry cellEntry : collectedCellLocations) {
                // When a cell ID occurs more than once, it stays at its first position in the
                // reversed list, but its LAC and time come from the last such entry.
                cellsMap.put(String.valueOf(cellEntry.getCid()),
                        "LAC: " + String.valueOf(cellEntry.getLac()) + ", " + DateUtils.getRelativeDateTimeString(context, cellEntry.getTimestamp(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString());
            }
            SelectionDialogs.showMapMultiSelectDialog(false, context, cellIdEditText, true
                    , context.getString(R.string.pick_cids_title), cellsMap, null, false);
        }
    }

    /**
     * Map keys are distinct LACs, in order of their first appearance in the reversed list. Each
     * value shows the time of that first entry and, if the LAC occurs more than once, a count.
     */
    public static void showLacPicker(final Activity context, final EditText lacEditText) {
        ArrayList<CellLocationCollector.CellLocationEntry> collectedCellLocations = new ArrayList<>(CellLocationCollector.INSTANCE.getCellLocations());
        if (collectedCellLocations.isEmpty() && "".equals(lacEditText.getText().toString().trim())) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.pick_lacs_title)
                    .setMessage(R.string.no_cells_available_press_start_to_collect)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            Collections.reverse(collectedCellLocations);
            LinkedHashMap<String, String> cellsMap = new LinkedHashMap<>();
            for (CellLocationCollector.CellLocationEntry cellEntry : collectedCellLocations) {
                int lac = cellEntry.getLac();
                // Counts every entry with this LAC, including the current one, so noLacs is at
                // least 1. Repeated entries for the same cell are counted again. The scan runs
                // once per entry, so the work grows with the square of the list size.
                int noLacs = 0;
                for (CellLocationCollector.CellLocationEntry cellEntry2 : collectedCellLocations) {
                    if (cellEntry2.getLac() == lac) {
                        noLacs++;
                    }
                }
                // Only the first entry for each LAC is stored. For entries with LACs 100, 100,
                // 200, the map gets "100" with a count of 2 plus the first entry's time, and "200"
                // with its time only.
                if (!cellsMap.containsKey(String.valueOf(lac))) {
                    if (noLacs > 1) {
                        String cellInfo = context.getString(R.string.cell_count, String.valueOf(noLacs))
                                + ", " + DateUtils.getRelativeDateTimeString(context, cellEntry.getTimestamp(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                        cellsMap.put(String.valueOf(lac), cellInfo);
                    } else {
                        String cellInfo = DateUtils.getRelativeDateTimeString(context, cellEntry.getTimestamp(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                        cellsMap.put(String.valueOf(lac), cellInfo);
                    }
                }
            }
            SelectionDialogs.showMapMultiSelectDialog(false, context, lacEditText, true
                    , context.getString(R.string.pick_lacs_title), cellsMap, null, false);
        }
    }
}
