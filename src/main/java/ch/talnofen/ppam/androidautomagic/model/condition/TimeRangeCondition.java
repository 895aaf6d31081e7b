/*
 * Decides whether the current moment falls inside a daily time window limited to selected
 * weekdays, and offers static helpers to test any instant and to find the next start or end of
 * such a window. Windows may cross midnight, and an end of 00:00 means the end of the day. The
 * weekday that must be selected is the one on which the window starts. The settings are written to
 * and read from XML, and shown in and read back from an editing view whose time buttons carry the
 * chosen times as TimeOfDay tags. formatRange turns them into the default name.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper.TimeOfDay;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TimeRangeCondition extends Condition {

    /**
     * Index 0 is Monday through 6 for Sunday, the same order used by isInTimeRange,
     * getNextStartTime, the XML weekday elements and the check boxes; all days start selected.
     */
    private boolean[] weekdays = new boolean[]{true, true, true, true, true, true, true};

    /**
     * With the three fields below, the default window runs from 08:00 to 17:00.
     */
    private int fromHour = 8;

    private int fromMinute = 0;

    private int toHour = 17;

    private int toMinute = 0;

    @Override
    public String getDefaultName(Context context) {
        return formatRange(context, fromHour, fromMinute, toHour, toMinute, weekdays);
    }

    /**
     * Takes explicit values instead of reading the fields, which lets the createView listeners
     * preview choices that readFromView has not yet stored.
     */
    private String formatRange(Context context, int fromHour, int fromMinute, int toHour, int toMinute, boolean[] weekdays) {
        Resources resources = context.getResources();
        String formattedFromTime = FormatUtils.formatTimeOfDay(context, fromHour, fromMinute);
        String formattedToTime = FormatUtils.formatTimeOfDay(context, toHour, toMinute);

        String weekdayString;

        // When every day is selected the weekday part is left empty, so a Monday to Sunday 08:00
        // to 17:00 range shows only the two times.
        if (FormatUtils.allDaysSelected(weekdays)) {
            weekdayString = "";
        } else {
            weekdayString = FormatUtils.formatWeekdays(context, weekdays, true);
        }

        return resources.getString(R.string.condition_time_range_default_name, formattedFromTime, formattedToTime, weekdayString);
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         FlowConnection flowConnection,
                         final FlowItem flowItem,
                         final ExecutionContext executionContext) {
        // Evaluated against the current wall clock with no tolerance; the result goes straight to
        // the flow, with no error attached.
        boolean isMatching = isInTimeRange(System.currentTimeMillis(), weekdays, fromHour, fromMinute, toHour, toMinute);

        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, isMatching, null, executionContext);
    }

    /**
     * Tests if the time range with the given parameters is active at the given point in time.
     *
     * @param timeInMillis the time
     * @param weekdays     the weekdays (0 = Mon to 6 = Sun)
     * @param fromHour     the hour at which the range starts
     * @param fromMinute   the minute at which the range starts
     * @param toHour       the hour at which the range ends
     * @param toMinute     the minute at which the range ends
     * @return {@code true} if the time is in the time range, {@code false} if not
     */
    public static boolean isInTimeRange(long timeInMillis, boolean[] weekdays, int fromHour, int fromMinute, int toHour, int toMinute) {
        // A tolerance of zero makes the start inclusive and the end exclusive with no widening.
        return isInTimeRange(timeInMillis, weekdays, fromHour, fromMinute, toHour, toMinute, 0);
    }

    /**
     * Tests if the time range with the given parameters is active at the given point in time.
     *
     * @param timeInMillis      the time
     * @param weekdays          the weekdays (0 = Mon to 6 = Sun)
     * @param fromHour          the hour at which the range starts
     * @param fromMinute        the minute at which the range starts
     * @param toHour            the hour at which the range ends
     * @param toMinute          the minute at which the range ends
     * @param toleranceInMillis the number of milliseconds before/after the given interval which is also reported as being in the interval
     * @return {@code true} if the time is in the time range, {@code false} if not
     */
    public static boolean isInTimeRange(long timeInMillis, boolean[] weekdays, int fromHour, int fromMinute, int toHour, int toMinute, long toleranceInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeInMillis));

        // Calendar numbers Sunday as 1 through Saturday as 7; adding 5 modulo 7 maps Monday 2 to 0
        // and Sunday 1 to 6, matching the weekdays array.
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // map to 0=Mon, ..., 6=Sun

        long fromTimeOfDayInMillis = DateFormatUtil.withTimeOfDay(timeInMillis, fromHour, fromMinute, 0);

        long toTimeOfDayInMillis;

        // An end of 00:00 is read as 24:00, so 08:00 to 00:00 covers the rest of the day instead
        // of collapsing to an empty or overnight window.
        if (toHour == 0 && toMinute == 0) {
            toHour = 24;
            toMinute = 0;
        }

        toTimeOfDayInMillis = DateFormatUtil.withTimeOfDay(timeInMillis, toHour, toMinute, 0);
        // An end earlier than the start means the window crosses midnight. For 22:00 to 06:00 the
        // end moves to 06:00 on the following day.
        if (toTimeOfDayInMillis < fromTimeOfDayInMillis) {
            toTimeOfDayInMillis += DateUtils.DAY_IN_MILLIS;
        }

        // Before today's window starts, the instant can only belong to the window that began the
        // day before, so both bounds and the weekday move back one day. Example: Tuesday 03:00
        // with 22:00 to 06:00 tests Monday 22:00 to Tuesday 06:00 and needs Monday selected. With
        // 08:00 to 17:00, Tuesday 07:00 tests Monday's window and fails.
        if (timeInMillis < fromTimeOfDayInMillis - toleranceInMillis) {
            fromTimeOfDayInMillis -= DateUtils.DAY_IN_MILLIS;
            toTimeOfDayInMillis -= DateUtils.DAY_IN_MILLIS;
            // Adding 6 modulo 7 steps back one day and wraps Monday 0 around to Sunday 6.
            day = (day + 6) % 7;
        }

        // Tolerance widens both ends of the window. For example, 08:00 to 17:00 with five minutes
        // of tolerance accepts 07:55 and anything before 17:05.
        return (timeInMillis >= fromTimeOfDayInMillis - toleranceInMillis) && (timeInMillis < toTimeOfDayInMillis + toleranceInMillis) && weekdays[day];
    }

    /**
     * Gets the next time after the given time at which the range starts or, if {@code isEndTime} is set, ends.
     *
     * @param timeInMillis the time
     * @param weekdays     the weekdays (0 = Mon to 6 = Sun)
     * @param fromHour     the hour at which the range starts
     * @param fromMinute   the minute at which the range starts
     * @param isEndTime    whether to look for the end of the range instead of its start
     * @param toHour       the hour at which the range ends
     * @param toMinute     the minute at which the range ends
     * @return the next start or end time, {@code null} if none is found
     */
    public static Long getNextStartTime(long timeInMillis, boolean[] weekdays, int fromHour, int fromMinute, boolean isEndTime, int toHour, int toMinute) {
        // One Calendar is reused and reset from timeInMillis on each loop pass.
        Calendar calendar = Calendar.getInstance();

        // Holds the earliest candidate so far; foundTime separates a real result from this
        // sentinel.
        long nextStartTimeInMillis = Long.MAX_VALUE;
        boolean foundTime = false;

        // All days that are selected
        for (int day = 0; day < weekdays.length; day++) {
            if (weekdays[day]) {
                // Maps index 0 Monday to Calendar.MONDAY (2) and so on to Saturday 7. Sunday gives
                // 8 and wraps to Calendar.SUNDAY (1).
                int weekday = day + 2;
                if (weekday == 8) {
                    weekday = 1;
                }

                if (isEndTime) {
                    // Same 00:00-as-24:00 rule as isInTimeRange. The parameter itself changes, so
                    // later loop passes already see 24.
                    if (toHour == 0 && toMinute == 0) {
                        toHour = 24;
                        toMinute = 0;
                    }

                    // For a window crossing midnight the end falls on the following weekday.
                    // Example: Saturday 22:00 to 06:00 ends on Sunday, so weekday 7 becomes 8 and
                    // wraps to 1.
                    if ((toHour < fromHour) || ((toHour == fromHour) && (toMinute < fromMinute))) {
                        weekday++;
                        if (weekday == 8) {
                            weekday = 1;
                        }
                    }
                }

                calendar.setTime(new Date(timeInMillis));
                // Setting DAY_OF_WEEK picks that weekday inside the calendar's current week.
                // Depending on the locale's first day of week this can lie before or after
                // timeInMillis, so the same weekday is also tried one week earlier and one week
                // later below.
                calendar.set(Calendar.DAY_OF_WEEK, weekday);

                if (isEndTime) {
                    // An hour of 24 is accepted by the default lenient Calendar and rolls over to
                    // 00:00 of the next day.
                    calendar.set(Calendar.HOUR_OF_DAY, toHour);
                    calendar.set(Calendar.MINUTE, toMinute);
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, fromHour);
                    calendar.set(Calendar.MINUTE, fromMinute);
                }

                // Seconds and milliseconds are cleared so each candidate falls exactly on the
                // minute.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Current week
                long currentWeekDayTimeInMillis = calendar.getTimeInMillis();
                // Only times strictly after timeInMillis count, so a start exactly at timeInMillis
                // yields the next occurrence. Example: at Wednesday 10:00 with only Monday
                // selected and an 08:00 start, this week's and last week's Monday are past, and
                // next week's Monday 08:00 wins.
                if ((currentWeekDayTimeInMillis > timeInMillis) && (currentWeekDayTimeInMillis < nextStartTimeInMillis)) {
                    nextStartTimeInMillis = currentWeekDayTimeInMillis;
                    foundTime = true;
                }

                // Previous week
                calendar.add(Calendar.DATE, -7);
                long previousWeekDayTimeInMillis = calendar.getTimeInMillis();

                if ((previousWeekDayTimeInMillis > timeInMillis) && (previousWeekDayTimeInMillis < nextStartTimeInMillis)) {
                    nextStartTimeInMillis = previousWeekDayTimeInMillis;
                    foundTime = true;
                }

                // Next week
                calendar.add(Calendar.DATE, 14);
                long nextWeekDayTimeInMillis = calendar.getTimeInMillis();
                if ((nextWeekDayTimeInMillis > timeInMillis) && (nextWeekDayTimeInMillis < nextStartTimeInMillis)) {
                    nextStartTimeInMillis = nextWeekDayTimeInMillis;
                    foundTime = true;
                }
            }
        }

        // Null only when no weekday is selected. Any selected day always has a next-week candidate
        // after timeInMillis.
        if (foundTime) {
            return nextStartTimeInMillis;
        } else {
            return null;
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean includePrivateData) throws IOException {
        // Writes the name settings, then one weekday element per selected day, then the four time
        // values; readXml accepts these elements in any order.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");

        // Unselected days are omitted, so a condition with no day selected writes no weekday
        // elements and reads back with none selected.
        if (weekdays[0]) {
            xmlSerializer.startTag("", "weekday").text("Mon").endTag("", "weekday");
        }

        if (weekdays[1]) {
            xmlSerializer.startTag("", "weekday").text("Tue").endTag("", "weekday");
        }

        if (weekdays[2]) {
            xmlSerializer.startTag("", "weekday").text("Wed").endTag("", "weekday");
        }

        if (weekdays[3]) {
            xmlSerializer.startTag("", "weekday").text("Thu").endTag("", "weekday");
        }

        if (weekdays[4]) {
            xmlSerializer.startTag("", "weekday").text("Fri").endTag("", "weekday");
        }

        if (weekdays[5]) {
            xmlSerializer.startTag("", "weekday").text("Sat").endTag("", "weekday");
        }

        if (weekdays[6]) {
            xmlSerializer.startTag("", "weekday").text("Sun").endTag("", "weekday");
        }

        // Times are stored as set. An end of 0:00 stays 0 and is only read as midnight at
        // evaluation.
        xmlSerializer.startTag("", "hourFrom").text(String.valueOf(fromHour)).endTag("", "hourFrom");
        xmlSerializer.startTag("", "minuteFrom").text(String.valueOf(fromMinute)).endTag("", "minuteFrom");

        xmlSerializer.startTag("", "hourTo").text(String.valueOf(toHour)).endTag("", "hourTo");
        xmlSerializer.startTag("", "minuteTo").text(String.valueOf(toMinute)).endTag("", "minuteTo");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;

        // Starts with all days cleared so only days listed in weekday elements end up selected.
        // Time fields missing from the XML keep their current values.
        weekdays = new boolean[7];

        while (true) {
            // Reads until the closing "condition" element or the end of the document, taking the
            // text inside each element as its value.
            int eventType = xmlPullParser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    // tagName is reset on every end tag, so whitespace text between elements is
                    // never taken as a value.
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("weekday".equals(tagName)) {
                            // Weekday text other than the seven three-letter English abbreviations
                            // is ignored.
                            if ("Mon".equals(text)) {
                                weekdays[0] = true;
                            } else if ("Tue".equals(text)) {
                                weekdays[1] = true;
                            } else if ("Wed".equals(text)) {
                                weekdays[2] = true;
                            } else if ("Thu".equals(text)) {
                                weekdays[3] = true;
                            } else if ("Fri".equals(text)) {
                                weekdays[4] = true;
                            } else if ("Sat".equals(text)) {
                                weekdays[5] = true;
                            } else if ("Sun".equals(text)) {
                                weekdays[6] = true;
                            }
                        } else if ("hourFrom".equals(tagName)) {
                            // Non-numeric text makes Integer.parseInt throw NumberFormatException,
                            // which ends the read.
                            fromHour = Integer.parseInt(text);
                        } else if ("minuteFrom".equals(tagName)) {
                            fromMinute = Integer.parseInt(text);
                        } else if ("hourTo".equals(tagName)) {
                            toHour = Integer.parseInt(text);
                        } else if ("minuteTo".equals(tagName)) {
                            toMinute = Integer.parseInt(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The end of the enclosing "condition" element stops parsing and leaves the
                    // parser on that end tag.
                    if ("condition".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity activity, final ViewGroup parent, Condition2 defaultCondition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_time_range, parent);

        final CheckBox monCheckBox = parent.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = parent.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = parent.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = parent.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = parent.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = parent.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = parent.findViewById(R.id.sun_check_box);

        final Button fromTimePickerButton = parent.findViewById(R.id.from_time_picker_button);
        final Button toTimePickerButton = parent.findViewById(R.id.to_time_picker_button);

        // A TimeRangeCondition given as default seeds the form; any other default, including null,
        // falls back to this condition's own values.
        if (defaultCondition instanceof TimeRangeCondition) {
            TimeRangeCondition defaultTimeRangeCondition = (TimeRangeCondition) defaultCondition;

            monCheckBox.setChecked(defaultTimeRangeCondition.weekdays[0]);
            tueCheckBox.setChecked(defaultTimeRangeCondition.weekdays[1]);
            wedCheckBox.setChecked(defaultTimeRangeCondition.weekdays[2]);
            thuCheckBox.setChecked(defaultTimeRangeCondition.weekdays[3]);
            friCheckBox.setChecked(defaultTimeRangeCondition.weekdays[4]);
            satCheckBox.setChecked(defaultTimeRangeCondition.weekdays[5]);
            sunCheckBox.setChecked(defaultTimeRangeCondition.weekdays[6]);

            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, defaultTimeRangeCondition.fromHour, defaultTimeRangeCondition.fromMinute));
            // Each time button keeps its TimeOfDay as the view tag. The listeners and readFromView
            // read the times back from these tags, so the tag must always hold a TimeOfDay.
            fromTimePickerButton.setTag(new TimeOfDay(defaultTimeRangeCondition.fromHour, defaultTimeRangeCondition.fromMinute));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, defaultTimeRangeCondition.toHour, defaultTimeRangeCondition.toMinute));
            toTimePickerButton.setTag(new TimeOfDay(defaultTimeRangeCondition.toHour, defaultTimeRangeCondition.toMinute));
        } else {
            monCheckBox.setChecked(weekdays[0]);
            tueCheckBox.setChecked(weekdays[1]);
            wedCheckBox.setChecked(weekdays[2]);
            thuCheckBox.setChecked(weekdays[3]);
            friCheckBox.setChecked(weekdays[4]);
            satCheckBox.setChecked(weekdays[5]);
            sunCheckBox.setChecked(weekdays[6]);

            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, fromHour, fromMinute));
            fromTimePickerButton.setTag(new TimeOfDay(fromHour, fromMinute));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, toHour, toMinute));
            toTimePickerButton.setTag(new TimeOfDay(toHour, toMinute));
        }

        // Any check box change rebuilds the selection from all seven boxes and refreshes the
        // activity's default name using the times held in the button tags.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean[] weekdays = new boolean[7];
                weekdays[0] = monCheckBox.isChecked();
                weekdays[1] = tueCheckBox.isChecked();
                weekdays[2] = wedCheckBox.isChecked();
                weekdays[3] = thuCheckBox.isChecked();
                weekdays[4] = friCheckBox.isChecked();
                weekdays[5] = satCheckBox.isChecked();
                weekdays[6] = sunCheckBox.isChecked();

                activity.setDefaultName(formatRange(activity, ((TimeOfDay) fromTimePickerButton.getTag()).hour, ((TimeOfDay) fromTimePickerButton.getTag()).minute, ((TimeOfDay) toTimePickerButton.getTag()).hour, ((TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
            }
        };

        monCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        tueCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        wedCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        thuCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        friCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        satCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        sunCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // After a time is picked the default name is rebuilt; the times come from the button tags,
        // not from the hourOfDay and minute arguments.
        TimePickerHelper.OnTimeChosenListener onTimeChosenListener = new TimePickerHelper.OnTimeChosenListener() {
            @Override
            public void onTimeChosen(int hourOfDay, int minute) {
                boolean[] weekdays = new boolean[7];
                weekdays[0] = monCheckBox.isChecked();
                weekdays[1] = tueCheckBox.isChecked();
                weekdays[2] = wedCheckBox.isChecked();
                weekdays[3] = thuCheckBox.isChecked();
                weekdays[4] = friCheckBox.isChecked();
                weekdays[5] = satCheckBox.isChecked();
                weekdays[6] = sunCheckBox.isChecked();

                activity.setDefaultName(formatRange(activity, ((TimeOfDay) fromTimePickerButton.getTag()).hour, ((TimeOfDay) fromTimePickerButton.getTag()).minute, ((TimeOfDay) toTimePickerButton.getTag()).hour, ((TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
            }
        };

        // Both buttons share one listener, since the name is rebuilt from both tags either way.
        TimePickerHelper.attachTimePicker(activity, fromTimePickerButton, onTimeChosenListener);
        TimePickerHelper.attachTimePicker(activity, toTimePickerButton, onTimeChosenListener);

        // Sets the initial default name once, before any listener has fired.
        boolean[] weekdays = new boolean[7];
        weekdays[0] = monCheckBox.isChecked();
        weekdays[1] = tueCheckBox.isChecked();
        weekdays[2] = wedCheckBox.isChecked();
        weekdays[3] = thuCheckBox.isChecked();
        weekdays[4] = friCheckBox.isChecked();
        weekdays[5] = satCheckBox.isChecked();
        weekdays[6] = sunCheckBox.isChecked();

        activity.setDefaultName(formatRange(activity, ((TimeOfDay) fromTimePickerButton.getTag()).hour, ((TimeOfDay) fromTimePickerButton.getTag()).minute, ((TimeOfDay) toTimePickerButton.getTag()).hour, ((TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        // The array order must follow index 0 Monday through 6 Sunday to match the rest of the
        // class.
        weekdays = new boolean[]{
                ((CheckBox) parent.findViewById(R.id.mon_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.tue_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.wed_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.thu_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.fri_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.sat_check_box)).isChecked(),
                ((CheckBox) parent.findViewById(R.id.sun_check_box)).isChecked()
        };

        // Times are taken from the button tags, not from their displayed text.
        TimeOfDay timeOfDay = (TimeOfDay) parent.findViewById(R.id.from_time_picker_button).getTag();
        fromHour = timeOfDay.hour;
        fromMinute = timeOfDay.minute;

        timeOfDay = (TimeOfDay) parent.findViewById(R.id.to_time_picker_button).getTag();
        toHour = timeOfDay.hour;
        toMinute = timeOfDay.minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass comparison runs first, then the window settings are compared field by
        // field.
        if (!super.equals(o)) return false;

        TimeRangeCondition that = (TimeRangeCondition) o;

        if (fromHour != that.fromHour) return false;
        if (toHour != that.toHour) return false;
        if (fromMinute != that.fromMinute) return false;
        if (toMinute != that.toMinute) return false;
        //noinspection RedundantIfStatement
        if (!Arrays.equals(weekdays, that.weekdays)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal conditions get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + Arrays.hashCode(weekdays);
        result = 31 * result + fromHour;
        result = 31 * result + fromMinute;
        result = 31 * result + toHour;
        result = 31 * result + toMinute;
        return result;
    }
}
