/*
 * Lets the user pick a LineageOS system, secure or global setting and copies its name into one
 * field and its current value into another. resolveSettingsUri maps the scope to a content URI. A
 * null URI leads to a toast instead of a dialog. The rows of the settings provider are loaded into
 * a name-sorted map, which feeds a single-choice dialog. The dialog's listener reads back from
 * that same map.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import lineageos.providers.LineageSettings;

import java.util.TreeMap;

/**
 * This class contains a collection of methods to show various settings pickers 
 */
public final class SettingsPickers {
    public static void showSettingPicker(final EventScope scope, final ActionActivity context, final EditText settingEditText, final EditText newValueEditText) {
        // A null URI means the Lineage settings could not be resolved, and the user gets a toast
        // and no dialog.
        Uri uri = resolveSettingsUri(scope);
        if (uri == null) {
            Toast.makeText(context, context.getString(R.string.set_lineage_system_settings_not_supported_on_this_rom), Toast.LENGTH_LONG).show();
        } else {
            final ContentResolver cr = context.getContentResolver();
            // Because this is a TreeMap, the dialog lists settings sorted by name. A repeated name
            // keeps the value of the last row read.
            final TreeMap<String, String> map = new TreeMap<>();

            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Column 1 is read as the setting name and column 2 as its value, by
                        // position rather than by column name.
                        map.put(cursor.getString(1), cursor.getString(2));
                        cursor.moveToNext();
                    }
                }
                // The cursor is closed after reading. A null cursor leaves the map empty, and the
                // dialog still opens.
                cursor.close();
            }

            SelectionDialogs.showMapSingleChoiceDialog(context, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String item) {
                    String oldSetting = map.get(item);
                    // The chosen name always goes into settingEditText. The value field is
                    // optional, and if the setting has no value it receives an empty string.
                    settingEditText.setText(item);
                    if (newValueEditText != null) {
                        newValueEditText.setText(Preconditions.firstNonNull(oldSetting, ""));
                    }
                }
            }, context.getString(R.string.setting), map, settingEditText.getText().toString());
        }
    }

    // returns null when the Lineage SDK is not available on this ROM
    private static Uri resolveSettingsUri(EventScope scope) {
        try {
            // The System URI is the starting value, so a scope that matches no case also resolves
            // to System.
            Uri settingsUri = LineageSettings.System.CONTENT_URI;
            switch (scope) {
                case SYSTEM:
                    settingsUri = LineageSettings.System.CONTENT_URI;
                    break;
                case SECURE:
                    settingsUri = LineageSettings.Secure.CONTENT_URI;
                    break;
                case GLOBAL:
                    settingsUri = LineageSettings.Global.CONTENT_URI;
                    break;
            }
            return settingsUri;
        } catch (Throwable ignore) {
            return null;
        }
    }
}
