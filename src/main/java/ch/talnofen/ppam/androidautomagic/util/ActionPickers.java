/*
 * Builds the option lists for three pickers that fill Android intent fields (action, flags and
 * categories) and hands each list to SelectionDialogs. The action list is a fixed sequence of
 * intent action strings, followed by every `ACTION_` constant that reflection finds on
 * `android.provider.Settings`. The flag list holds the names of `FLAG_` constants on `Intent`. The
 * category list holds the string values of its `CATEGORY_` constants. The class keeps no state
 * apart from a logger and cannot be instantiated.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActionPickers {
    private static final Logger logger = Logger.getLogger(ActionPickers.class.getName());

    private ActionPickers() {
    }

    /**
     * Builds a fresh list on each call. The order is fixed: the hard-coded intent actions come
     * first, then whatever addSystemActions appends.
     */
    public static void showActionPicker(Activity context, final TextView actionTextView) {
        ArrayList<String> actions = new ArrayList<>();

        actions.add(Intent.ACTION_MAIN);
        actions.add(Intent.ACTION_VIEW);
        actions.add(Intent.ACTION_ATTACH_DATA);
        actions.add(Intent.ACTION_EDIT);
        actions.add(Intent.ACTION_INSERT_OR_EDIT);
        actions.add(Intent.ACTION_PICK);
        actions.add(Intent.ACTION_CREATE_SHORTCUT);
        actions.add(Intent.ACTION_CHOOSER);
        actions.add(Intent.ACTION_GET_CONTENT);
        actions.add(Intent.ACTION_DIAL);
        actions.add(Intent.ACTION_CALL);
        actions.add(Intent.ACTION_SENDTO);
        actions.add(Intent.ACTION_SEND);
        actions.add(Intent.ACTION_SEND_MULTIPLE);
        actions.add(Intent.ACTION_ANSWER);
        actions.add(Intent.ACTION_INSERT);
        actions.add(Intent.ACTION_PASTE);
        actions.add(Intent.ACTION_DELETE);
        actions.add(Intent.ACTION_RUN);
        actions.add(Intent.ACTION_SYNC);
        actions.add(Intent.ACTION_PICK_ACTIVITY);
        actions.add(Intent.ACTION_SEARCH);
        actions.add(Intent.ACTION_SYSTEM_TUTORIAL);
        actions.add(Intent.ACTION_WEB_SEARCH);
        actions.add(Intent.ACTION_ASSIST);
        actions.add("android.intent.action.VOICE_ASSIST");
        actions.add(Intent.ACTION_ALL_APPS);
        actions.add(Intent.ACTION_SET_WALLPAPER);
        actions.add("android.intent.action.BUG_REPORT");
        actions.add("android.intent.action.CALL_BUTTON");
        actions.add(Intent.ACTION_VOICE_COMMAND);
        actions.add("android.intent.action.SEARCH_LONG_PRESS");
        actions.add("android.intent.action.APP_ERROR");
        actions.add(Intent.ACTION_POWER_USAGE_SUMMARY);
        actions.add(Intent.ACTION_UPGRADE_SETUP);
        actions.add(Intent.ACTION_MANAGE_NETWORK_USAGE);
        actions.add(Intent.ACTION_INSTALL_PACKAGE);
        actions.add(Intent.ACTION_UNINSTALL_PACKAGE);
        actions.add(Intent.ACTION_OPEN_DOCUMENT);
        actions.add(Intent.ACTION_CREATE_DOCUMENT);
        actions.add(Intent.ACTION_OPEN_DOCUMENT_TREE);
        actions.add("android.intent.action.RINGTONE_PICKER");

        // Settings constants go after the fixed entries, so the hard-coded actions keep their
        // positions at the head of the list.
        addSystemActions(actions);

        // The text already in the view is passed as the current value, so an action typed or
        // picked before can be preselected.
        SelectionDialogs.showSingleSelectDialog(context, actionTextView
                , context.getString(R.string.select_action_title), actions, actionTextView.getText().toString());
    }

    /**
     * Appends the value of every public static final field of Settings whose name starts with
     * `ACTION_`. Fields are taken in the order getFields returns them, which the code does not
     * sort.
     */
    private static void addSystemActions(ArrayList<String> actions) {
        Field[] fields = Settings.class.getFields();
        for (Field field : fields) {
            if (!field.getName().startsWith("ACTION_")) {
                continue;
            }
            if ((field.getModifiers() & Modifier.PUBLIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.FINAL) == 0) {
                continue;
            }

            try {
                // Because the field is static, get is called with a null receiver. String.valueOf
                // turns a null value into the text "null" rather than throwing.
                Object object = field.get(null);
                String action = String.valueOf(object);
                actions.add(action);
            } catch (Exception ex) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not access field " + field.getName(), ex);
                }
            }
        }
    }

    /**
     * Unlike the other pickers, this one lists the constant names, such as
     * "FLAG_ACTIVITY_NEW_TASK", and not their int values. Whatever reads the view therefore gets
     * symbolic names back.
     */
    public static void showFlagsPicker(Activity context, final TextView flagsTextView, String selectedFlags) {
        ArrayList<String> flags = new ArrayList<>();

        Field[] fields = Intent.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            if (!fieldName.startsWith("FLAG_")) {
                continue;
            }
            if ((field.getModifiers() & Modifier.PUBLIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.FINAL) == 0) {
                continue;
            }

            flags.add(fieldName);
        }

        // The caller's selectedFlags string is forwarded, not the view's text.
        SelectionDialogs.showMultiSelectDialog(context, flagsTextView, context.getString(R.string.select_flags_title)
                , flags, selectedFlags, true);
    }

    /**
     * Collects the string values of Intent's public static final `CATEGORY_` fields. No entries
     * are preselected.
     */
    public static void showCategoriesPicker(Activity context, final EditText categoriesEditText) {
        ArrayList<String> categories = new ArrayList<>();

        Field[] fields = Intent.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            if (!fieldName.startsWith("CATEGORY_")) {
                continue;
            }
            if ((field.getModifiers() & Modifier.PUBLIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            if ((field.getModifiers() & Modifier.FINAL) == 0) {
                continue;
            }

            Object object;
            try {
                object = field.get(null);
            } catch (IllegalAccessException ex) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not access field " + field.getName(), ex);
                }
                continue;
            }

            // A non-String or null value is silently left out of the list.
            if (object instanceof String) {
                categories.add((String) object);
            }
        }

        SelectionDialogs.showMultiSelectDialog(context, categoriesEditText, context.getString(R.string.select_categories_title)
                , categories, null, false);
    }
}
