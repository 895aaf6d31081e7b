/*
 * Lets the user pick an Android setting for the given scope from a dialog and copies its name, and
 * optionally its current value, into two text fields. pickSetting chooses the settings content URI
 * from the scope, reads every row into a name-sorted map and hands that map to SelectionDialogs;
 * when the dialog reports a choice, the name is looked up in the same map to fill the value field.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.TreeMap;

public final class SettingsKeyChooser {
    public static void pickSetting(EventScope scope, final ActionActivity activity, EditText settingNameEdit, final EditText settingValueEdit) {
        // Stays the System URI for any scope the switch does not list.
        Uri settingsUri = Settings.System.CONTENT_URI;
        final EditText localSettingNameEdit = settingNameEdit;
        switch (scope) {
            case SYSTEM:
                settingsUri = Settings.System.CONTENT_URI;
                break;
            case SECURE:
                settingsUri = Settings.Secure.CONTENT_URI;
                break;
            case GLOBAL:
                // The global table is only queried from API 17 on; on older devices the null URI
                // skips the query and shows a toast naming the required version instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // was added in Build.VERSION_CODES.JELLY_BEAN_MR1 (API 17)
                    settingsUri = Uri.parse("content://settings/global");
                } else {
                    settingsUri = null;
                }
                break;
        }

        if (settingsUri == null) {
            Toast.makeText(activity, activity.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"), Toast.LENGTH_LONG).show();
        } else {
            final ContentResolver contentResolver = activity.getContentResolver();
            final TreeMap<String, String> settings = new TreeMap<>();
            final Cursor cursor = contentResolver.query(settingsUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Columns are read by position, 1 as the setting name and 2 as its value;
                        // the TreeMap keeps names sorted for the dialog, and a repeated name keeps
                        // the last value read.
                        String name = cursor.getString(1);
                        String value = cursor.getString(2);

                        settings.put(name, value);

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // If the cursor is null or has no rows, the dialog is still shown with an empty map.
            // The current text of the name field is passed as the preselected entry.
            SelectionDialogs.showMapSingleChoiceDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String setting) {
                    String value = settings.get(setting);
                    localSettingNameEdit.setText(setting);
                    // The value field is optional; a setting stored with a null value is written
                    // as an empty string.
                    if (settingValueEdit != null) {
                        settingValueEdit.setText(Preconditions.firstNonNull(value, ""));
                    }
                }
            }, activity.getString(R.string.setting),
                    settings,
                    localSettingNameEdit.getText().toString());
        }
    }
}
