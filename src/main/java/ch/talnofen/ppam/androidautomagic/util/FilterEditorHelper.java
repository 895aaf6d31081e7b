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
 * Reads the project structure (domains, projects and tasks) that the Gleeo time tracker publishes
 * through its content provider, and offers pickers that fill the Gleeo editor fields from it. The
 * filter fields (singleChoice false) collect several names in a list; the other fields take one
 * name.
 */
public final class FilterEditorHelper {

    private static final String PROVIDER_URI = "content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/";

    private FilterEditorHelper() {
    }

    /**
     * The tracker's default domain, or "" when the tracker does not name one.
     */
    public static String getDefaultDomainName(Context context) {
        List<String> names = queryNames(context, "property", "value", "key=?", new String[]{"defaultDomainName"});
        return names.isEmpty() ? "" : names.get(0);
    }

    public static List<String> getAllDomains(Context context) {
        return queryNames(context, "domain", "name", null, null);
    }

    public static List<String> getAllProjects(Context context) {
        return queryNames(context, "project", "name", null, null);
    }

    public static List<String> getProjectsOfDomain(Context context, String domain) {
        return queryNames(context, "project", "name", "domain=?", new String[]{domain});
    }

    public static List<String> getAllTasks(Context context) {
        return queryNames(context, "task", "name", null, null);
    }

    /**
     * A null domain takes the tasks of the project in every domain.
     */
    public static List<String> getTasksOfProject(Context context, String domain, String project) {
        if (domain == null) {
            return queryNames(context, "task", "name", "project=?", new String[]{project});
        }
        return queryNames(context, "task", "name", "domain=? AND project=?", new String[]{domain, project});
    }

    public static void showDomainPicker(Activity activity, EditText editText, boolean singleChoice) {
        showPicker(activity, editText, activity.getString(R.string.select_domain_title), getAllDomains(activity), singleChoice);
    }

    public static void showProjectPicker(Activity activity, EditText editText, boolean singleChoice) {
        showPicker(activity, editText, activity.getString(R.string.select_project_title), getAllProjects(activity), singleChoice);
    }

    public static void showProjectPicker(Activity activity, EditText editText, String domain) {
        showPicker(activity, editText, activity.getString(R.string.select_project_title), getProjectsOfDomain(activity, domain), true);
    }

    public static void showTaskPicker(Activity activity, EditText editText, boolean singleChoice) {
        showPicker(activity, editText, activity.getString(R.string.select_task_title), getAllTasks(activity), singleChoice);
    }

    public static void showTaskPicker(Activity activity, EditText editText, String project) {
        showTaskPicker(activity, editText, null, project);
    }

    public static void showTaskPicker(Activity activity, EditText editText, String domain, String project) {
        showPicker(activity, editText, activity.getString(R.string.select_task_title), getTasksOfProject(activity, domain, project), true);
    }

    private static void showPicker(Activity activity, EditText editText, String title, List<String> names, boolean singleChoice) {
        if (names.isEmpty()) {
            DialogUtils.showMessageDialog(activity, title, activity.getString(R.string.gleeo_no_entries_available));
        } else if (singleChoice) {
            SelectionDialogs.showSingleSelectDialog(activity, editText, title, names, editText.getText().toString());
        } else {
            SelectionDialogs.showMultiSelectDialog(activity, editText, title, names, null, false);
        }
    }

    /**
     * Distinct names in alphabetical order; empty when the tracker is not installed.
     */
    private static List<String> queryNames(Context context, String table, String column, String selection, String[] selectionArgs) {
        TreeSet<String> names = new TreeSet<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(PROVIDER_URI + table), new String[]{column}, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (name != null && !name.isEmpty()) {
                        names.add(name);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(names);
    }
}
