/*
 * Wires a button so that clicking it opens a time picker; on confirmation the chosen time is
 * stored in the button's tag, shown as the button text and passed to the listener.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import ch.talnofen.ppam.androidautomagiclib.util.DialogHelper;

public final class TimePickerHelper {

    public static void attachTimePicker(Context context, Button button, OnTimeChosenListener listener) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag must already hold a TimeOfDay before the first click, because
                // the dialog's starting hour and minute are read from it; replacing the tag on
                // each choice makes the next dialog open at the last chosen time. The clock
                // follows the device's 12 or 24 hour setting.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        button.setTag(new TimeOfDay(hourOfDay, minute));
                        button.setText(FormatUtils.formatTimeOfDay(context, hourOfDay, minute));
                        listener.onTimeChosen(hourOfDay, minute);
                    }
                }, ((TimeOfDay) button.getTag()).hour, ((TimeOfDay) button.getTag()).minute, DateFormat.is24HourFormat(context));
                DialogHelper.prepareDialog(timePickerDialog);
                timePickerDialog.show();
            }
        });
    }

    /**
     * Mutable hour and minute kept as the button's tag; the dialog sets hour as hour of day, 0 to
     * 23.
     */
    public static class TimeOfDay {
        public int hour;
        public int minute;

        public TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }
    }

    public interface OnTimeChosenListener {
        void onTimeChosen(int hour, int minute);
    }
}
