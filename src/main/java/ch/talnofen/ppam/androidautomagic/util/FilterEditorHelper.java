package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Domains, projects and tasks of the Gleeo time tracker and the pickers that put them into the
 * fields of the Gleeo editors. The tracker's provider serves, next to the "property" table that
 * TimeRecorderHelper reads, one table per kind: domain (name), project (title, domainName) and
 * task (name, projectTitle, domainName). A picker either replaces the field with the picked name
 * (single) or lets several names be checked for a filter list.
 */
public final class FilterEditorHelper {

    /**
     * Base URI of the tracker's provider; each query appends the table name, as in CONTENT +
     * "domain".
     */
    private static final String CONTENT = "content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/";

    private FilterEditorHelper() {
    }

    /** The tracker's default domain, empty when the tracker names none. */
    public static String getDefaultDomainName(Context context) {
        // The property table holds key/value rows; the row with key defaultDomainName carries the
        // domain.
        List<String> names = query(context, "property", "value", "key=?", new String[]{"defaultDomainName"});
        // Of several matching rows, the first one the provider returns wins.
        return names.isEmpty() ? "" : names.get(0);
    }

    public static List<String> getAllDomains(Context context) {
        return query(context, "domain", "name", null, null);
    }

    public static List<String> getAllProjects(Context context) {
        return query(context, "project", "title", null, null);
    }

    public static List<String> getProjectsOfDomain(Context context, String domainName) {
        return query(context, "project", "title", "domainName=?", new String[]{domainName});
    }

    public static List<String> getAllTasks(Context context) {
        return query(context, "task", "name", null, null);
    }

    public static List<String> getTasksOfProject(Context context, String projectTitle) {
        return query(context, "task", "name", "projectTitle=?", new String[]{projectTitle});
    }

    public static List<String> getTasksOfProject(Context context, String domainName, String projectTitle) {
        return query(context, "task", "name", "domainName=? AND projectTitle=?", new String[]{domainName, projectTitle});
    }

    public static void showDomainPicker(Activity activity, EditText editText, boolean single) {
        show(activity, editText, single, R.string.gleeo_select_domain_title, getAllDomains(activity));
    }

    public static void showProjectPicker(Activity activity, EditText editText, boolean single) {
        show(activity, editText, single, R.string.gleeo_select_project_title, getAllProjects(activity));
    }

    /**
     * The overloads that filter by domain or project always show a single select picker.
     */
    public static void showProjectPicker(Activity activity, EditText editText, String domainName) {
        show(activity, editText, true, R.string.gleeo_select_project_title, getProjectsOfDomain(activity, domainName));
    }

    public static void showTaskPicker(Activity activity, EditText editText, boolean single) {
        show(activity, editText, single, R.string.gleeo_select_task_title, getAllTasks(activity));
    }

    public static void showTaskPicker(Activity activity, EditText editText, String projectTitle) {
        show(activity, editText, true, R.string.gleeo_select_task_title, getTasksOfProject(activity, projectTitle));
    }

    public static void showTaskPicker(Activity activity, EditText editText, String domainName, String projectTitle) {
        show(activity, editText, true, R.string.gleeo_select_task_title, getTasksOfProject(activity, domainName, projectTitle));
    }

    private static void show(Activity activity, EditText editText, boolean single, int titleId, List<String> names) {
        // The TreeSet drops duplicate names and sorts them in natural String order, which is case
        // sensitive (uppercase before lowercase).
        ArrayList<String> sorted = new ArrayList<String>(new TreeSet<String>(names));
        if (single) {
            SelectionDialogs.showSingleSelectDialog(activity, editText, activity.getString(titleId), sorted, editText.getText().toString());
        } else {
            SelectionDialogs.showMultiSelectDialog(activity, editText, activity.getString(titleId), sorted, null, false);
        }
    }

    /** The column's values of the rows that match; empty when the tracker is not installed. */
    private static List<String> query(Context context, String table, String column, String selection, String[] selectionArgs) {
        // Exceptions from the query are not caught here; the finally only closes the cursor. A
        // null cursor gives an empty list.
        ArrayList<String> values = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // The selections use ? placeholders, so names containing quotes reach the provider as
            // arguments, not as SQL text.
            cursor = context.getContentResolver().query(Uri.parse(CONTENT + table), new String[]{column}, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Null values are skipped, so the list can be shorter than the row count.
                    if (!cursor.isNull(0)) {
                        values.add(cursor.getString(0));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }
}
