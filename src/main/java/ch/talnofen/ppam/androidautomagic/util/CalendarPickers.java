/*
 * Opens calendar-backed pickers that fill an EditText: two list the device calendars, and two list
 * the locations or titles of event instances within a week on either side of now. Each public
 * method first checks the READ_CALENDAR permission through PermissionUtils and returns without
 * showing a picker when that check fails. It then queries CalendarProvider and shows a message
 * dialog instead of a picker when nothing was found. Otherwise it hands the collected values to a
 * SelectionDialogs method together with the target field. Calendar entries whose first pair
 * element is not in CalendarProvider.accountTypes get the localized experimental label.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CalendarPickers {

    public static void selectCalendars(Activity activity, EditText calendarsText) {

        if (!PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_CALENDAR))) {
            return;
        }

        ArrayList<Pair<String, String>> calendarsNameIdMap = CalendarProvider.listCalendars(activity);

        if (calendarsNameIdMap.isEmpty()) {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.no_calendar_available_title),
                    activity.getString(R.string.no_calendar_available_message));
            return;
        }

        // Keyed by the trimmed second element of each pair, with the experimental label or an
        // empty string as the value. A later pair with the same key overwrites the earlier one in
        // this HashMap, so duplicates collapse to one entry.
        Map<String, String> calendarNamesAndAccounts = new HashMap<>();

        for (Pair<String, String> nameAndId : calendarsNameIdMap) {
            String account = StringUtils.safeTrim(nameAndId.getSecond());
            String name = isAllowedCalendar(nameAndId.getFirst())
                    ? activity.getResources().getString(R.string.experimental)
                    : "";
            calendarNamesAndAccounts.put(account, name);
        }

        boolean showSharePanel = true;
        SelectionDialogs.showMapMultiSelectDialog(true, activity, calendarsText, showSharePanel,
                activity.getResources().getString(R.string.select_calendars_title),
                calendarNamesAndAccounts, null, false);
    }

    public static void selectCalendarNames(Activity activity, EditText calendarNamesText) {

        if (!PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_CALENDAR))) {
            return;
        }

        ArrayList<Pair<String, String>> calendarsNameIdMap = CalendarProvider.listCalendars(activity);

        if (calendarsNameIdMap.isEmpty()) {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.no_calendar_available_title),
                    activity.getString(R.string.no_calendar_available_message));
            return;
        }

        // Unlike selectCalendars, the second pair element is used untrimmed as the key here.
        // Duplicates still collapse to a single entry.
        Map<String, String> calendarNames = new HashMap<>();

        for (Pair<String, String> nameAndId : calendarsNameIdMap) {
            String name = nameAndId.getSecond();
            String experimental = isAllowedCalendar(nameAndId.getFirst())
                    ? activity.getResources().getString(R.string.experimental)
                    : "";
            calendarNames.put(name, experimental);
        }

        SelectionDialogs.showMapSingleSelectDialog(activity, calendarNamesText, activity.getResources().getString(R.string.select_calendars_title),
                calendarNames, calendarNamesText.getText().toString());
    }

    // true for calendars outside the supported set, which are labelled as experimental
    private static boolean isAllowedCalendar(String calendarId) {
        return !CalendarProvider.accountTypes.contains(calendarId);
    }

    public static void selectEventLocations(Activity activity, EditText locationText) {

        if (!PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_CALENDAR))) {
            return;
        }

        // The window spans one week on each side of the current time. 7 * 24 * 60 * 60 * 1000 =
        // 604,800,000 ms, which still fits in an int before it is widened for the long subtraction
        // and addition.
        ArrayList<CalendarProvider.CalendarEvent> events = CalendarProvider.getEventInstances(activity,
                System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000,
                System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000, true, true);

        // A case-insensitive TreeSet both sorts and deduplicates. "Office" and "office" count as
        // one entry, and the spelling added first is the one kept.
        Set<String> locationSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (CalendarProvider.CalendarEvent event : events) {
            String location = event.getEventLocation();
            // Empty locations are skipped so they never appear as a choice. If no event has a
            // location, the set stays empty and the message dialog below is shown instead of a
            // picker.
            if (!"".equals(location)) {
                locationSet.add(location);
            }
        }

        if (locationSet.isEmpty()) {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.no_calendar_events_available_title),
                    activity.getString(R.string.no_calendar_events_available_message));
            return;
        }

        List<String> locations = new ArrayList<>(locationSet);

        boolean allowUserDefinedValues = false;
        SelectionDialogs.showMultiSelectDialog(activity, locationText,
                activity.getResources().getString(R.string.select_location_title),
                locations, null, allowUserDefinedValues);
    }

    public static void selectEventTitles(Activity activity, EditText eventTitlesText) {

        if (!PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_CALENDAR))) {
            return;
        }

        // Uses the same one-week window on either side of now as selectEventLocations.
        ArrayList<CalendarProvider.CalendarEvent> events = CalendarProvider.getEventInstances(activity,
                System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000,
                System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000, true, true);

        // Titles are deduplicated and sorted case-insensitively, just like the locations.
        Set<String> titleSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (CalendarProvider.CalendarEvent event : events) {
            String title = event.getTitle();
            if (!"".equals(title)) {
                titleSet.add(title);
            }
        }

        // Reuses the same empty-result message dialog as the location picker.
        if (titleSet.isEmpty()) {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.no_calendar_events_available_title),
                    activity.getString(R.string.no_calendar_events_available_message));
            return;
        }

        List<String> titles = new ArrayList<>(titleSet);

        boolean allowUserDefinedValues = false;
        SelectionDialogs.showMultiSelectDialog(activity, eventTitlesText,
                activity.getResources().getString(R.string.select_location_title),
                titles, null, allowUserDefinedValues);
    }
}
