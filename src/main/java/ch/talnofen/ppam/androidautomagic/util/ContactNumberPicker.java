/*
 * Lets the user pick a contact in the system contact picker and puts one of that contact's phone
 * numbers into a text field. bindContactPicker only launches the picker. The Intent that comes
 * back is what onContactPicked and onContactPickedAppend read. Both look up the contact row, then
 * its phone rows, and collect number-to-label pairs. No number shows a toast, one number is used
 * directly, and several open a choice dialog. onContactPicked replaces the field's text, while
 * onContactPickedAppend adds the number to a comma-separated list built with ListParser. When
 * formatNumber is set, numbers pass through toDisplayNumber first.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picker for contact numbers.
 */
public final class ContactNumberPicker {

    /**
     * Only installs a click listener, so the permission check and the launch both happen at click
     * time, not when the button is bound.
     */
    public static void bindContactPicker(final Activity activity, Button selectContactNumberButton) {
        selectContactNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checkPermissions returns false, no picker is started and the click ends
                // here.
                if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.READ_CONTACTS))) {

                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // Request code 1 is the only tag the result carries back to the activity.
                    ActivityLauncher.startActivityForResultSafely(activity, intent, 1);
                }
            }
        });
    }

    /**
     * data must not be null, since getData is called on it unconditionally; a null URI inside it
     * just leads to the no-number toast.
     */
    public static void onContactPicked(final Activity activity, final EditText targetPhoneNumberText, Intent data,
                                       final boolean formatNumber) {

        Uri contactUri = data.getData();
        // Keyed by number, so the same number stored in several phone rows becomes one entry, and
        // the label of the last row read wins; HashMap gives no order to the entries.
        final Map<String, String> foundPhoneNumbers = new HashMap<>();
        if (contactUri != null) {
            // A null projection returns every column, which the _ID and HAS_PHONE_NUMBER lookups
            // below rely on.
            Cursor c = activity.getContentResolver().query(contactUri, null, null, null, null);
            try {
                // A null or empty cursor leaves the map empty, which later gives the no-number
                // toast.
                if (c != null && c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is stored as text; a value of "0" skips the phone query
                    // entirely.
                    if (Integer.parseInt(hasPhone) > 0) {
                        // The contact id goes in as a selection argument for the "?" placeholder
                        // rather than being joined into the selection string.
                        Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        try {
                            while (phones != null && phones.moveToNext()) {
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String customLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                                // getTypeLabel gives the custom label for custom types and a
                                // localized type name otherwise; that label becomes the map value
                                // shown in the choice dialog.
                                String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type, customLabel);
                                foundPhoneNumbers.put(phoneNumber, phoneLabel);
                            }
                        } finally {
                            // Closed in finally so the phone cursor is released even if a column
                            // lookup throws.
                            CursorUtils.close(phones);
                        }
                    }
                }
            } finally {
                // The outer cursor is closed after the inner one, again in finally.
                CursorUtils.close(c);
            }
        }
        if (foundPhoneNumbers.isEmpty()) {
            Toast.makeText(activity, R.string.contact_has_no_phone_number, Toast.LENGTH_LONG).show();
        } else if (foundPhoneNumbers.size() == 1) {
            // With exactly one entry, its key is the number to use.
            final String phoneNumberStr = foundPhoneNumbers.keySet().iterator().next();

            // With formatNumber, "0791234567" is written as "*791234567", while "+41791234567" is
            // written unchanged.
            targetPhoneNumberText.setText(formatNumber ? toDisplayNumber(phoneNumberStr) : phoneNumberStr);
        } else {
            // The dialog lists the map's entries, and the chosen caption is formatted the same way
            // as in the single-number case.
            SelectionDialogs.showMapSingleChoiceDialog(
                    activity,
                    new SelectionDialogs.ItemChoiceListener() {
                        @Override
                        public void onItemChosen(String caption) {
                            targetPhoneNumberText.setText(formatNumber ? toDisplayNumber(caption) : caption);
                        }
                    },
                    activity.getString(R.string.select_phone_number_title),
                    foundPhoneNumbers,
                    targetPhoneNumberText.getText().toString());
        }
    }

    /**
     * Same lookup as onContactPicked, but the picked number is added to the field's
     * comma-separated list instead of replacing it.
     */
    public static void onContactPickedAppend(final Activity activity, final EditText targetPhoneNumberText, final Intent data, final boolean formatNumber) {
        Uri contactUri = data.getData();
        final Map<String, String> foundPhoneNumbers = new HashMap<>();
        if (contactUri != null) {
            Cursor c = activity.getContentResolver().query(contactUri, null, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (Integer.parseInt(hasPhone) > 0) {
                        Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        try {
                            while (phones != null && phones.moveToNext()) {
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String customLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                                String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type, customLabel);
                                foundPhoneNumbers.put(phoneNumber, phoneLabel);
                            }
                        } finally {
                            CursorUtils.close(phones);
                        }
                    }
                }
            } finally {
                CursorUtils.close(c);
            }
        }
        if (foundPhoneNumbers.isEmpty()) {
            Toast.makeText(activity, R.string.contact_has_no_phone_number, Toast.LENGTH_LONG).show();
        } else if (foundPhoneNumbers.size() == 1) {
            // The field is read when the contact comes back, so manual edits made before picking
            // are kept.
            final String existingValue = targetPhoneNumberText.getText().toString().trim();
            final String phoneNumberStr = foundPhoneNumbers.keySet().iterator().next();
            if (existingValue.length() > 0) {
                // With a trailing comma, the last parsed field is removed and the new number is
                // added in its place.
                if (existingValue.trim().endsWith(",")) {
                    ArrayList<String> path = ListParser.parseLine(existingValue);
                    path.remove(path.size() - 1);
                    path.add(formatNumber ? toDisplayNumber(phoneNumberStr) : phoneNumberStr);
                    targetPhoneNumberText.setText(ListParser.joinFields(path));
                } else {
                    // Without a trailing comma, the number is simply added after the existing
                    // fields.
                    ArrayList<String> path = ListParser.parseLine(existingValue);
                    path.add(formatNumber ? toDisplayNumber(phoneNumberStr) : phoneNumberStr);
                    targetPhoneNumberText.setText(ListParser.joinFields(path));
                }
            } else {
                // An empty field yields a list holding only the new number.
                ArrayList<String> path = new ArrayList<>();
                path.add(formatNumber ? toDisplayNumber(phoneNumberStr) : phoneNumberStr);
                targetPhoneNumberText.setText(ListParser.joinFields(path));
            }
        } else {
            SelectionDialogs.showMapSingleChoiceDialog(
                    activity,
                    new SelectionDialogs.ItemChoiceListener() {
                        @Override
                        public void onItemChosen(String caption) {
                            // The field is read again when the user chooses, not when the dialog
                            // opens, so the append works on the text current at that moment.
                            String existingValue = targetPhoneNumberText.getText().toString().trim();
                            if (existingValue.length() > 0) {
                                if (existingValue.endsWith(",")) {
                                    ArrayList<String> path = ListParser.parseLine(existingValue);
                                    path.remove(path.size() - 1);
                                    path.add(formatNumber ? toDisplayNumber(caption) : caption);
                                    targetPhoneNumberText.setText(ListParser.joinFields(path));
                                } else {
                                    ArrayList<String> path = ListParser.parseLine(existingValue);
                                    path.add(formatNumber ? toDisplayNumber(caption) : caption);
                                    targetPhoneNumberText.setText(ListParser.joinFields(path));
                                }
                            } else {
                                ArrayList<String> path = new ArrayList<>();
                                path.add(formatNumber ? toDisplayNumber(caption) : caption);
                                targetPhoneNumberText.setText(ListParser.joinFields(path));
                            }
                        }
                    },
                    activity.getString(R.string.select_phone_number_title),
                    foundPhoneNumbers,
                    targetPhoneNumberText.getText().toString());
        }
    }

    /**
     * Numbers starting with "+" are returned as they are; any other number gets a "*" prefix, with
     * leading zeros removed first. Examples: "0041 79" gives "*41 79", "123" gives "*123" and
     * "000" gives "*".
     */
    private static String toDisplayNumber(String numberStr) {
        if (numberStr.startsWith("+")) {
            return numberStr;
        }
        return "*" + (numberStr.startsWith("0") ? stripLeadingZeros(numberStr) : numberStr);
    }

    /**
     * Returns the rest of the string from the first character that isn't '0'; a string of only
     * zeros, or an empty one, gives "". Example: "00412" gives "412".
     */
    private static String stripLeadingZeros(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, j = chars.length; i < j; i++) {
            if (chars[i] == '0') {
                continue;
            }
            return str.substring(i);
        }
        return "";
    }
}
