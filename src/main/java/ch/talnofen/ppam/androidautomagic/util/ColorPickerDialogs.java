/*
 * Shows a modal color picker seeded from a ColorPanelView and writes the chosen color back to that
 * panel only when OK is pressed. The picker view, a preview panel and a hex text field are kept in
 * step by two listeners. The listeners share a one-element boolean flag, so a change on one side
 * updates the others without echoing back. The old-color panel keeps the starting color for
 * comparison, while the new-color panel tracks the current edit.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPickerView;
import ch.talnofen.ppam.androidautomagiclib.util.ColorFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.FieldErrors;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

public final class ColorPickerDialogs {

    public static void showColorPicker(final Activity activity, final ColorPanelView colorPanelView) {

        LayoutInflater inflater
                = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.color_picker_dialog, null);

        final ColorPickerView colorPickerView = (ColorPickerView) contentView
                .findViewById(R.id.color_picker_view);
        final ColorPanelView newColorPanel = (ColorPanelView) contentView
                .findViewById(R.id.new_color_panel);
        ColorPanelView oldColorPanel = (ColorPanelView) contentView
                .findViewById(R.id.old_color_panel);
        final EditText hexText = (EditText) contentView
                .findViewById(R.id.color_edit_text);

        hexText.setVisibility(View.VISIBLE);

        // The old panel's parent is padded left and right by the picker's drawing offset, rounded
        // to whole pixels. The cast requires that parent to be a LinearLayout.
        LinearLayout oldColorPickerParent = ((LinearLayout) oldColorPanel.getParent());
        if (oldColorPickerParent != null) {
            oldColorPickerParent.setPadding(
                    Math.round(colorPickerView.getDrawingOffset()), 0,
                    Math.round(colorPickerView.getDrawingOffset()), 0);
        }

        // guards against the picker and the text field updating each other in a loop
        final boolean[] updating = new boolean[1];
        // A one-element array lets the anonymous listeners below read and change the flag, because
        // captured locals must be effectively final.
        updating[0] = false;

        colorPickerView
                .setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Reacts only when the text watcher is not already mid-update. It clears
                        // any error left on the hex field, since the value now comes from the
                        // picker.
                        if (!updating[0]) {
                            updating[0] = true;
                            newColorPanel.setColor(color);
                            hexText.setText(ColorFormatter.format(color));
                            FieldErrors.setError(hexText, null);
                            updating[0] = false;
                        }
                    }
                });

        // Seeding happens before the text watcher is attached, so the setText on the hex field
        // does not trigger the watcher.
        oldColorPanel.setColor(colorPanelView.getColor());
        colorPickerView.setColor(colorPanelView.getColor(), true);
        hexText.setText(ColorFormatter.format(colorPanelView.getColor()));

        hexText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!updating[0]) {
                    updating[0] = true;
                    // Forces full opacity: a typed 0x336699 becomes 0xff336699. The caller panel's
                    // current color is passed to readColor as its second argument.
                    int color = EditTextValidator.readColor(hexText, colorPanelView.getColor()) | 0xff000000;
                    newColorPanel.setColor(color);
                    colorPickerView.setColor(color);
                    updating[0] = false;
                }
            }
        });

        new AlertDialog.Builder(activity)
                .setTitle(R.string.pick_a_color_title)
                .setView(contentView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK copies the edited color back. Cancel or dismissing the dialog
                        // leaves the caller's panel unchanged.
                        colorPanelView.setColor(newColorPanel.getColor());
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setCancelable(true)
                .show();
    }
}
