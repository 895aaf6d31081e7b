/*
 * Reads the Android contacts provider through a ContentResolver and turns its rows into plain Java
 * maps and lists for the rest of the app. The public lookups resolve a phone number, a contact URI
 * or a display name to a contact id. They then pass that id to one of two private builders.
 * fillContactVariables writes a fixed set of keys named by Variables into a map the caller
 * supplies. getContactData builds a nested, insertion-ordered map with one list per data kind. Two
 * further methods list the visible groups and map each contact name to the titles of its groups.
 * No state is shared between calls except the static logger, and every call queries the provider
 * afresh.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.firstNonNull;

/**
 * Helps to read Contacts.
 */
public final class ContactsHelper {
    /**
     * Shared java.util.logging logger. Every catch block checks isLoggable(FINE) first, so the
     * message string is only concatenated when FINE output is enabled.
     */
    private static final Logger logger = Logger.getLogger(ContactsHelper.class.getName());

    /**
     * Private constructor: the class holds only static methods and is not meant to be
     * instantiated.
     */
    private ContactsHelper() {
    }

    /**
     * Returns the name of contact with the number.
     *
     * @param context the context
     * @param number  the number
     * @return the contact name
     */
    public static String getContactNameForNumber(final Context context, final String number) {

        // An empty number or a single dash counts as a withheld caller and maps to the localized
        // suppressed-number text without querying the provider. A null number passes this check
        // and goes on to the lookup below.
        if ("".equals(number) || "-".equals(number)) {
            return context.getString(R.string.suppressed_callnumber);
        } else {
            try {
                // PhoneLookup's filter URI takes the encoded number as its last path segment. The
                // provider, not this code, decides which stored numbers match it.
                final Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

                final String[] mPhoneLookupProjection = new String[]{PhoneLookup.DISPLAY_NAME};
                // query may return a null cursor. In that case nothing is read and control falls
                // through to the final return null.
                final Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneLookupProjection, null, null, null);
                if (cursor != null) {
                    try {
                        // Stays null until a row is seen, so a lookup that matches no rows returns
                        // null rather than an empty string.
                        String contactName = null;

                        // Only the first row's name is taken at first, and a later row replaces it
                        // only while the held name equals the number itself. Example with number
                        // "12345" and rows "12345", "Anna", "Ben": row one sets "12345". Row two
                        // replaces it because it equals the number, giving "Anna". Row three
                        // leaves "Anna", since that no longer equals the number.
                        while (cursor.moveToNext()) {
                            // The display name goes through firstNonNull with "" as the fallback
                            // argument before it is compared.
                            String returnedContactName = firstNonNull(cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)), "");

                            if (number.equals(contactName) || (contactName == null)) {
                                contactName = returnedContactName;
                            }
                        }
                        // Returning from inside try still runs the finally block, so the cursor is
                        // closed before the name reaches the caller.
                        return contactName;
                    } catch (Exception e) {
                        // A failure while reading rows is logged and swallowed, and control falls
                        // out of the try to the final return null.
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not get display name of contact with number " + number + ".", e);
                        }
                    } finally {
                        // Closing here covers both the return path and the exception path, so the
                        // provider cursor is released in each case.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // The outer catch covers failures in building the URI or running the query, such
                // as a SecurityException when the app lacks contacts permission. These too end in
                // null.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not read contact name for number '" + number + "'", e);
                }
            }
        }

        // Reached only when the cursor was null or an exception was caught.
        return null;
    }

    /**
     * Returns all contact variables of contact with the provided number.
     *
     * @param context the context
     * @param number  the number
     * @return the contact variables
     */
    public static HashMap<String, Object> getContactVariablesForNumber(final Context context, final String number) {
        // Stays null unless at least one row matches. Callers therefore get null for a null or
        // empty number, an unknown number or a failed query, and a populated map otherwise.
        HashMap<String, Object> contactVariables = null;

        // Unlike getContactNameForNumber, an empty number is not mapped to the suppressed text;
        // null and "" simply skip the lookup. A dash is looked up like any other number.
        if ((number != null) && !"".equals(number)) {
            try {
                final Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                // Both the contact _ID and the display name are projected. The id drives
                // fillContactVariables, and the name becomes the CONTACT_NAME entry.
                final String[] mPhoneLookupProjection = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME};
                final Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneLookupProjection, null, null, null);
                if (cursor != null) {
                    try {
                        // Rows are chosen by the same rule as in getContactNameForNumber, but each
                        // chosen row rebuilds the whole map. Trace with number "12345" and rows
                        // (id 7, "12345") then (id 9, "Anna"): row one creates the map for id 7,
                        // and because its name equals the number, the map is rebuilt for id 7
                        // again. Row two sees "12345" stored and rebuilds for id 9 with "Anna".
                        // Any later row keeps id 9.
                        while (cursor.moveToNext()) {
                            final long contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                            // The display name goes through firstNonNull with "" as the fallback
                            // argument before it is stored.
                            String returnedContactName = firstNonNull(cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)), "");

                            if (contactVariables == null) {
                                contactVariables = new HashMap<>();
                                contactVariables.put(Variables.CONTACT_NAME.getKey(), returnedContactName);
                                // fillContactVariables runs several more queries and does not
                                // catch exceptions. If it throws here, the catch below logs the
                                // error and the method returns this partly filled map.
                                fillContactVariables(context, contactVariables, contactId);
                            }

                            // Compares the stored CONTACT_NAME with the number. The check also
                            // runs on the row that has just created the map.
                            if (number.equals(contactVariables.get(Variables.CONTACT_NAME.getKey()))) {
                                // A new map is built, not the old one cleared, so keys from an
                                // earlier candidate cannot carry over. CONTACT_GROUPS, which
                                // fillContactVariables sets only when its cursor is non-null, is
                                // one such key.
                                contactVariables = new HashMap<>();
                                contactVariables.put(Variables.CONTACT_NAME.getKey(), returnedContactName);
                                fillContactVariables(context, contactVariables, contactId);
                            }
                        }
                    } catch (Exception e) {
                        // A read failure is logged and swallowed, and whatever map was built so
                        // far is still returned at the end.
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not get display name of contact with number " + number + ".", e);
                        }
                    } finally {
                        // Runs on every exit from the inner try, so the lookup cursor is always
                        // closed once it has been obtained.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // A failure in the lookup query itself, before any row is read, leaves
                // contactVariables null.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not read contact variables for number '" + number + "'", e);
                }
            }
        }
        // The result is either null or a map with CONTACT_NAME. Unless filling failed, it also
        // holds the company, title, note, nickname and email keys, plus CONTACT_GROUPS when its
        // query returned a cursor.
        return contactVariables;

    }

    /**
     * Writes one contact's Variables entries into the given map. It runs one Data-table query per
     * data kind and takes only the first matching row for each single-valued key. It catches
     * nothing, so provider failures propagate to the catch block of getContactVariablesForNumber.
     */
    private static void fillContactVariables(
            final Context context,
            final HashMap<String, Object> contactVariables,
            final long contactId
    ) {
        // The five string keys are preset to "" so they exist even when the contact has no row of
        // that kind. The queries below overwrite them only when a row is found.
        contactVariables.put(Variables.CONTACT_COMPANY.getKey(), ""); // Firma
        contactVariables.put(Variables.CONTACT_TITLE.getKey(), ""); // Titel
        contactVariables.put(Variables.CONTACT_NOTE.getKey(), ""); // Notiz
        contactVariables.put(Variables.CONTACT_NICKNAME.getKey(), ""); // Spitzname
        contactVariables.put(Variables.CONTACT_EMAIL.getKey(), ""); // E-Mail
        final ContentResolver contentResolver = context.getContentResolver();
        // Selection arguments are strings, so the numeric id is passed in text form for each "?"
        // placeholder.
        String contactIdString = String.valueOf(contactId);

        // Firma und Titel abfragen
        String selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        // This literal MIME type is the organization item type. Only the first organization row is
        // used, and any further rows are ignored.
        String[] selectionExt = new String[]{contactIdString, "vnd.android.cursor.item/organization"};
        // A null projection requests all Data columns, so DATA and DATA4 can be looked up by name
        // below.
        Cursor cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, selection, selectionExt, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // DATA holds the company name. DATA4 is the column ContactsContract defines as the
                // organization title, which is why its value is stored under CONTACT_TITLE.
                String firma = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                String abteilung = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
                contactVariables.put(Variables.CONTACT_COMPANY.getKey(), firstNonNull(firma, ""));
                contactVariables.put(Variables.CONTACT_TITLE.getKey(), firstNonNull(abteilung, ""));
            }
            // Each cursor is closed before the variable is reassigned to the next query's cursor.
            cursor.close();
        }

        // Notiz abfragen
        selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        // The note item type; only the NOTE column of the first note row is used.
        selectionExt = new String[]{contactIdString, "vnd.android.cursor.item/note"};
        cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, selection, selectionExt, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String notiz = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                contactVariables.put(Variables.CONTACT_NOTE.getKey(), firstNonNull(notiz, ""));
            }
            cursor.close();
        }

        // Spitzname abfragen
        selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        // The nickname item type; only the NAME column of the first nickname row is used.
        selectionExt = new String[]{contactIdString, "vnd.android.cursor.item/nickname"};
        cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, selection, selectionExt, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String spitzname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                contactVariables.put(Variables.CONTACT_NICKNAME.getKey(), firstNonNull(spitzname, ""));
            }
            cursor.close();
        }

        // E-Mail abfragen
        selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        selectionExt = new String[]{contactIdString};
        // Email has its own CONTENT_URI restricted to email rows, so the selection needs only the
        // contact id. Again the first address found wins.
        cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selection, selectionExt, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                contactVariables.put(Variables.CONTACT_EMAIL.getKey(), firstNonNull(email, ""));
            }
            cursor.close();
        }

        // Gruppen abfragen - Ids zu Namen auflösen
        final Cursor groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                null, null, null);
        // Maps every group id to its title with no deleted or visibility filter, unlike
        // getVisibleGroups. Ids are read with getInt, so the map is keyed by Integer.
        HashMap<Integer, String> groups = new HashMap<>();
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                // Columns are read by position 0 and 1, which relies on the projection listing _ID
                // before TITLE.
                groups.put(groupCursor.getInt(0), groupCursor.getString(1));
            }
            groupCursor.close();
        }

        // Gruppen suchen
        selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        selectionExt = new String[]{contactIdString, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        // Reads all of the contact's group-membership rows, not just the first.
        cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, selection, selectionExt, null);
        if (cursor != null) {
            // A plain list keeps repeated titles. A membership whose group id is missing from the
            // groups map adds a null entry.
            List<String> groupList = new ArrayList<>();
            while (cursor.moveToNext()) {
                String groupName = groups.get(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
                groupList.add(groupName);
            }
            cursor.close();
            // The list is stored under CONTACT_GROUPS only when the query returned a cursor. With
            // a null cursor the key is absent rather than empty.
            contactVariables.put(Variables.CONTACT_GROUPS.getKey(), groupList);
        }
    }

    /**
     * Returns a map with contact names as sorted keys and the names of their groups as values.
     *
     * @param context the context
     * @return the map
     */
    public static TreeMap<String, HashSet<String>> getContactGroupsByName(final Context context) {
        // A TreeMap keeps display names in natural String order, which is case-sensitive. Contacts
        // that share a display name collapse into one entry whose set merges their groups.
        final TreeMap<String, HashSet<String>> resultMap = new TreeMap<>();
        // No exceptions are caught in this method, so a failing provider query propagates to the
        // caller.
        final ContentResolver contentResolver = context.getContentResolver();
        // Only titles from getVisibleGroups are reported, and memberships in other groups are
        // skipped below.
        final HashMap<Integer, String> groups = getVisibleGroups(context);

        // Kontakte lesen
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, ContactsContract.Contacts.DISPLAY_NAME);
        // The first pass seeds an empty set for every contact in a visible group. A contact with
        // no qualifying membership therefore still appears, with an empty set.
        if (cursor != null) {
            int contactNameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                // The name goes through firstNonNull with "" as the fallback argument before it is
                // used as a key.
                String displayName = firstNonNull(cursor.getString(contactNameColumnIndex), "");
                HashSet<String> groupSet = new HashSet<>();
                // When two contacts share a name, the second put replaces the first empty set with
                // another empty one, which changes nothing at this stage.
                resultMap.put(displayName, groupSet);
            }
            cursor.close();
        }

        // Gruppen lesen
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
        // The second pass reads group-membership rows from the Data table, also limited to
        // contacts in visible groups. Those rows carry the contact's display name, which is used
        // here to attach each group to its name.
        String[] selectionExt = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI,
                null, selection, selectionExt, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            // Column indexes are looked up once before the loop and reused for every row.
            int contactNameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int groupIdColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
            while (cursor.moveToNext()) {

                String displayName = firstNonNull(cursor.getString(contactNameColumnIndex), "");
                // Read with getInt to match the Integer keys of the getVisibleGroups map.
                int groupId = cursor.getInt(groupIdColumnIndex);
                String groupName = groups.get(groupId);
                // A group not in the visible map gives null and is skipped. Example: with visible
                // groups {3="Family"}, rows (Anna, 3) and (Anna, 8) yield Anna → {"Family"}.
                if (groupName != null) {
                    HashSet<String> groupNames = resultMap.get(displayName);
                    // Creates a set for a name the first pass did not return, so the two queries
                    // need not agree on which contacts they list.
                    if (groupNames == null) {
                        groupNames = new HashSet<>();
                        resultMap.put(displayName, groupNames);
                    }
                    // A HashSet stores each title once and keeps no order, so a group reached
                    // through two membership rows is listed once.
                    groupNames.add(groupName);
                }
            }
            cursor.close();
        }

        return resultMap;
    }

    /**
     * Returns the id and title of visible groups.
     *
     * @param context the context
     * @return the id and title of visible groups
     */
    public static HashMap<Integer, String> getVisibleGroups(final Context context) {
        // Ids zu Namen auflösen
        final Cursor c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                new String[]{Groups._ID, Groups.TITLE, Groups.SUMMARY_COUNT, Groups.GROUP_VISIBLE},
                Groups.DELETED + "=" + 0, null, null);
        // The summary URI supplies SUMMARY_COUNT alongside the plain group columns, and the
        // selection excludes deleted groups. The result maps group id to title, and nothing is
        // caught, so failures propagate to the caller.
        final HashMap<Integer, String> groups = new HashMap<>();
        if (c != null) {
            while (c.moveToNext()) {
                // Values are read by position 0 to 3, matching the projection order _ID, TITLE,
                // SUMMARY_COUNT, GROUP_VISIBLE.
                final int id = c.getInt(0);
                final String name = c.getString(1);
                final int summaryCount = c.getInt(2);
                final int groupVisible = c.getInt(3);
                // A group is kept if it has a title and is either flagged visible or has a
                // positive member count. Example: visible 0 with count 3 is kept, visible 0 with
                // count 0 is dropped, and a group with a null title is always dropped.
                if ((name != null) && ((groupVisible == 1) || (summaryCount > 0))) {
                    groups.put(id, name);
                }
            }
            c.close();
        }
        return groups;
    }

    /**
     * Gets all contact data for the contact identified by the {@link Uri}.
     *
     * @param context the context
     * @param uri     a {@link Uri} which identifies a contact
     * @return the map with contact data
     */
    public static Map<String, Object> getContactDataForUri(final Context context, final Uri uri) {

        // Checks that the URI resolves to a row and, if it does, builds the full map for that
        // row's _ID. Rows after the first are ignored, and an empty cursor leads straight to the
        // final return null.
        try {
            // check if there is a contact with the uri
            final Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        // The finally block closes this cursor before the map is returned.
                        // getContactData opens and closes its own cursors.
                        return getContactData(context, contactId);
                    }
                } catch (Exception e) {
                    // Failures, including any thrown from getContactData's queries, are logged and
                    // end in null, so no partial map is returned.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not get contact data for uri " + uri + ".", e);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not read contact data for uri '" + uri + "'", e);
            }
        }
        // Null means no matching row, a null cursor or a caught exception.
        return null;

    }

    /**
     * Gets all contact data for the given phone number.
     *
     * @param context the context
     * @param number  the phone number
     * @return the map with contact data
     */
    public static Map<String, Object> getContactDataForPhoneNumber(final Context context, final String number) {
        try {
            // The number is used without a null or empty check. An exception from building the URI
            // or running the query is caught below and yields null.
            final Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            final String[] mPhoneLookupProjection = new String[]{PhoneLookup._ID};
            // check if there is a contact with the phone number
            final String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
            final Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneLookupProjection, selection, null, null);
            if (cursor != null) {
                try {
                    // Only the first row counts. If several contacts share the number, the one the
                    // provider returns first wins.
                    if (cursor.moveToNext()) {
                        final long contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                        return getContactData(context, contactId);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not get contact data for phone number " + number + ".", e);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not read contact data for phone number " + number + ".", e);
            }
        }

        return null;
    }

    /**
     * Gets all contact data for the given contact name. If duplicates of the contact name exist,
     * the returned contact data will be return for the first contact which name matches the
     * required name or the first contact data with a name containing the searched name.
     *
     * @param context     the context
     * @param displayName the contact name
     * @return the map with contact data
     */
    public static Map<String, Object> findContactDataByName(final Context context, final String displayName) {
        try {
            // The Contacts filter URI lets the provider pick candidates for the name. These may
            // include contacts whose name only partly matches, so the exact check is done below in
            // code.
            final Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(displayName));
            final String[] mPhoneLookupProjection = new String[]{ContactsContract.Contacts._ID};
            // check if there is a contact with the display name
            final String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
            final Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneLookupProjection, selection, null, null);
            if (cursor != null) {
                // Holds the first candidate's map as a fallback. It survives the finally block and
                // is returned when no exact match exists.
                Map<String, Object> firstFoundContactData = null;
                try {
                    // search for name which equals the search name
                    while (cursor.moveToNext()) {
                        final int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        final long contactId = cursor.getLong(idColumnIndex);
                        // Full data is built for every candidate before comparing, so each row
                        // runs all of getContactData's queries. The comparison reads the
                        // ContactsContract.Contacts.DISPLAY_NAME key because getContactData stores
                        // the name under that constant.
                        final Map<String, Object> contactData = getContactData(context, contactId);
                        if (firstFoundContactData == null) {
                            firstFoundContactData = contactData;
                        }
                        // An exact, case-sensitive match returns at once. Example searching
                        // "Anna": for candidates "Anna Berg" then "Anna", the first is kept as
                        // fallback and the second is returned. With only "Anna Berg", the fallback
                        // is returned at the end. A contact without a display name lacks the key,
                        // so the comparison sees null and fails.
                        if (displayName.equals(contactData.get(ContactsContract.Contacts.DISPLAY_NAME))) {
                            return contactData;
                        }
                    }
                } catch (Exception e) {
                    // After a failure mid-loop, control still reaches the return of
                    // firstFoundContactData. The caller may therefore get a candidate collected
                    // before the error.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not get contact data for name " + displayName + ".", e);
                    }
                } finally {
                    cursor.close();
                }
                // Null when the cursor had no rows; otherwise the first candidate, since no exact
                // match was seen.
                return firstFoundContactData;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not read contact data for name " + displayName + ".", e);
            }
        }

        // Reached only when the cursor was null or the outer try failed.
        return null;
    }

    /**
     * Gets all contact data for the given contact name. If duplicates of the contact name exist,
     * the returned contact data will be return for the first contact with that name.
     *
     * @param context     the context
     * @param displayName the contact name
     * @return the map with contact data
     */
    public static Map<String, Object> getContactDataByName(final Context context, final String displayName) {
        try {
            // Same candidate search as findContactDataByName but with no fallback, so a name that
            // only partly matches yields null.
            final Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(displayName));
            final String[] mPhoneLookupProjection = new String[]{ContactsContract.Contacts._ID};
            // check if there is a contact with the display name
            final String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
            final Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneLookupProjection, selection, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // getContactData runs for each candidate until an exact match is found, so
                        // non-matching contacts are fully loaded and then discarded.
                        final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        final Map<String, Object> contactData = getContactData(context, contactId);
                        // The match is case-sensitive: "anna" does not match a contact named
                        // "Anna".
                        if (displayName.equals(contactData.get(ContactsContract.Contacts.DISPLAY_NAME))) {
                            return contactData;
                        }
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not get contact data for name " + displayName + ".", e);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not read contact data for name " + displayName + ".", e);
            }
        }

        // Null for no exact match, a null cursor or a caught exception.
        return null;

    }

    /**
     * Builds one contact's complete data as an insertion-ordered map. Scalar fields from the
     * Contacts row come first, then one list per data kind, each read from the Data table filtered
     * by contact id and MIME type. Scalar keys are the ContactsContract column names themselves,
     * while list entries use fixed snake_case keys. Nothing is caught, so the callers' catch
     * blocks handle provider failures.
     */
    private static LinkedHashMap<String, Object> getContactData(final Context context, final long contactId) {
        final LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();
        final ContentResolver contentResolver = context.getContentResolver();
        // This string form of the id fills every selectionArgs array below.
        String contactIdString = String.valueOf(contactId);

        // One cursor variable is reused, and each block closes it before the next query reassigns
        // it.
        Cursor cursor;
        // read contact data
        cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.CUSTOM_RINGTONE,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED
        }, ContactsContract.Contacts._ID + " = ?", new String[]{contactIdString}, null);

        // An _ID selection matches at most one contact. If none matches, the scalar keys are
        // simply absent.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // putIfNotNull leaves out null strings. For example, a contact with no photo gets
                // no PHOTO_URI key rather than a null value.
                putIfNotNull(resultMap, ContactsContract.Contacts.DISPLAY_NAME, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                putIfNotNull(resultMap, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
                putIfNotNull(resultMap, ContactsContract.Contacts.PHOTO_URI, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
                // getLong returns a primitive that boxes to a non-null Long, so
                // LAST_TIME_CONTACTED and TIMES_CONTACTED are stored whenever the row exists.
                putIfNotNull(resultMap, ContactsContract.Contacts.LAST_TIME_CONTACTED, cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
                putIfNotNull(resultMap, ContactsContract.Contacts.CUSTOM_RINGTONE, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE)));
                // STARRED goes through CursorUtils.getBoolean, and its result is stored only when
                // non-null.
                putIfNotNull(resultMap, ContactsContract.Contacts.STARRED, CursorUtils.getBoolean(cursor, cursor.getColumnIndex(ContactsContract.Contacts.STARRED)));
                putIfNotNull(resultMap, ContactsContract.Contacts.TIMES_CONTACTED, cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
            }
            cursor.close();
        }

        // read phone numbers
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        // Each list is created before the null check but put into the map only when the cursor is
        // non-null. A missing list key therefore means the query returned null, while an empty
        // list means the contact has no rows of that kind.
        List<Map<String, Object>> phoneList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> phoneData = new LinkedHashMap<>();
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Numbers that are null or only whitespace are skipped and add no entry to
                // phone_list.
                if ((number != null) && !"".equals(number.trim())) {
                    putIfNotNull(phoneData, "number", number);
                    // "type" keeps the raw numeric type code next to its readable label.
                    putIfNotNull(phoneData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    // getTypeLabel turns the numeric type into a label from the app's resources,
                    // using the stored LABEL text when the type is custom.
                    putIfNotNull(phoneData, "type_label", ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))));
                    phoneList.add(phoneData);
                }
            }
            cursor.close();

            resultMap.put("phone_list", phoneList);
        }

        // read organizations
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> organizationList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> organizationData = new LinkedHashMap<>();
                // Organization rows are not filtered for blank values. Every row becomes an entry,
                // even one whose string fields are all null and which holds only type and
                // type_label.
                putIfNotNull(organizationData, "company", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
                putIfNotNull(organizationData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE)));
                putIfNotNull(organizationData, "type_label", ContactsContract.CommonDataKinds.Organization.getTypeLabel(context.getResources(),
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL))));

                putIfNotNull(organizationData, "title", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));

                putIfNotNull(organizationData, "department", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)));
                putIfNotNull(organizationData, "job_description", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION)));
                putIfNotNull(organizationData, "office_location", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION)));
                putIfNotNull(organizationData, "symbol", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL)));

                organizationList.add(organizationData);
            }
            cursor.close();

            resultMap.put("organization_list", organizationList);
        }

        // read notes
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> noteList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> noteData = new LinkedHashMap<>();
                String note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                // Blank notes are dropped the same way as blank numbers.
                if ((note != null) && !"".equals(note.trim())) {
                    putIfNotNull(noteData, "note", note);
                    noteList.add(noteData);
                }
            }
            cursor.close();

            resultMap.put("note_list", noteList);
        }

        // read nicknames
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> nicknameList = new ArrayList<>();

        if (cursor != null) {
            // English names for the standard nickname types, used instead of a platform label
            // lookup. The map is built only when the query returned a cursor.
            Map<Integer, String> nicknameTypeNames = new HashMap<>();
            nicknameTypeNames.put(ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT, "Default");
            nicknameTypeNames.put(ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME, "Other");
            nicknameTypeNames.put(ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME, "Maiden Name");
            nicknameTypeNames.put(ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME, "Short Name");
            nicknameTypeNames.put(ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS, "Initials");

            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> nicknameData = new LinkedHashMap<>();

                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));
                String nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                if ((nickname != null) && !"".equals(nickname.trim())) {
                    putIfNotNull(nicknameData, "nickname", nickname);
                    putIfNotNull(nicknameData, "type", type);
                    // A custom type takes its text from LABEL. Any other type is looked up in the
                    // map; a type missing from it yields null, which putIfNotNull omits. Example:
                    // TYPE_INITIALS gives "Initials".
                    if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
                        putIfNotNull(nicknameData, "type_label", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL)));
                    } else {
                        putIfNotNull(nicknameData, "type_label", nicknameTypeNames.get(type));
                    }
                    nicknameList.add(nicknameData);
                }
            }
            cursor.close();

            resultMap.put("nickname_list", nicknameList);
        }

        // read emails
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> emailList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> emailData = new LinkedHashMap<>();

                // The address is read from DATA, and blank addresses are skipped.
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if ((email != null) && !"".equals(email.trim())) {
                    putIfNotNull(emailData, "email", email);
                    putIfNotNull(emailData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
                    putIfNotNull(emailData, "type_label", ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL))));

                    emailList.add(emailData);
                }
            }
            cursor.close();

            resultMap.put("email_list", emailList);
        }

        // read relations
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> relationList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> relationData = new LinkedHashMap<>();

                // The related person's name is stored under "relation", and blank names are
                // skipped.
                String relation = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                if ((relation != null) && !"".equals(relation.trim())) {
                    putIfNotNull(relationData, "relation", relation);
                    putIfNotNull(relationData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE)));
                    putIfNotNull(relationData, "type_label", ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(),
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL))));

                    relationList.add(relationData);
                }
            }
            cursor.close();

            resultMap.put("relation_list", relationList);
        }

        // read addresses
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> addressList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> addressData = new LinkedHashMap<>();

                // Address rows are all kept whatever their content. Each field is stored only when
                // non-null, so entries can differ in their keys.
                putIfNotNull(addressData, "formatted_address", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
                putIfNotNull(addressData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
                putIfNotNull(addressData, "type_label", ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(),
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL))));
                putIfNotNull(addressData, "street", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                putIfNotNull(addressData, "pobox", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)));
                putIfNotNull(addressData, "neighborhood", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)));
                putIfNotNull(addressData, "city", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                putIfNotNull(addressData, "region", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                putIfNotNull(addressData, "postcode", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                putIfNotNull(addressData, "country", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));

                addressList.add(addressData);
            }
            cursor.close();

            resultMap.put("structured_postal_list", addressList);
        }

        // read names
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> nameList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Every structured-name row for the contact id is kept, so the list may hold more
                // than one name entry.
                LinkedHashMap<String, Object> nameData = new LinkedHashMap<>();

                putIfNotNull(nameData, "display_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)));
                putIfNotNull(nameData, "given_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                putIfNotNull(nameData, "family_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                putIfNotNull(nameData, "prefix", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
                putIfNotNull(nameData, "middle_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                putIfNotNull(nameData, "suffix", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)));
                putIfNotNull(nameData, "phonetic_given_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)));
                putIfNotNull(nameData, "phonetic_middle_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)));
                putIfNotNull(nameData, "phonetic_family_name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)));

                nameList.add(nameData);
            }
            cursor.close();

            resultMap.put("structured_name_list", nameList);
        }

        // read websites
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> webSiteList = new ArrayList<>();

        if (cursor != null) {
            // English labels for website types, which the code uses in place of a platform label
            // lookup.
            Map<Integer, String> websiteTypeNames = new HashMap<>();
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE, "Homepage");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_BLOG, "Blog");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_PROFILE, "Profile");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_HOME, "Home");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_WORK, "Work");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_FTP, "FTP");
            websiteTypeNames.put(ContactsContract.CommonDataKinds.Website.TYPE_OTHER, "Other");

            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> webSiteData = new LinkedHashMap<>();

                String webSite = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                if ((webSite != null) && !"".equals(webSite.trim())) {
                    // The type is read into a local for the custom check and read again for the
                    // stored "type" value. Both reads use the same column.
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                    putIfNotNull(webSiteData, "url", webSite);
                    putIfNotNull(webSiteData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE)));
                    // A custom type takes LABEL; any other type uses the map, and an unknown type
                    // yields no type_label. Example: TYPE_BLOG gives "Blog".
                    if (type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                        putIfNotNull(webSiteData, "type_label", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL)));
                    } else {
                        putIfNotNull(webSiteData, "type_label", websiteTypeNames.get(type));
                    }

                    webSiteList.add(webSiteData);
                }
            }
            cursor.close();

            resultMap.put("website_list", webSiteList);
        }

        // read sip addresses
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> sipAddressList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> sipAddressData = new LinkedHashMap<>();

                String sipAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
                // Blank SIP addresses are skipped like blank numbers.
                if ((sipAddress != null) && !"".equals(sipAddress.trim())) {
                    putIfNotNull(sipAddressData, "sip_address", sipAddress);
                    putIfNotNull(sipAddressData, "type", cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE)));
                    putIfNotNull(sipAddressData, "type_label", ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(context.getResources(),
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.LABEL))));

                    sipAddressList.add(sipAddressData);
                }
            }
            cursor.close();

            resultMap.put("sip_address_list", sipAddressList);
        }

        // read events
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, null);
        List<Map<String, Object>> eventList = new ArrayList<>();

        if (cursor != null) {
            // Fallback English labels, used only below Lollipop.
            Map<Integer, String> eventTypeNames = new HashMap<>();
            eventTypeNames.put(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, "Anniversary");
            eventTypeNames.put(ContactsContract.CommonDataKinds.Event.TYPE_OTHER, "Other");
            eventTypeNames.put(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, "Birthday");

            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> eventData = new LinkedHashMap<>();

                // Event rows are not filtered. start_date is stored as the provider's string
                // as-is.
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                putIfNotNull(eventData, "start_date", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
                putIfNotNull(eventData, "type", type);
                // On Lollipop and later, Event.getTypeLabel supplies the label from resources.
                // Older versions use LABEL for custom types and the English map otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    putIfNotNull(eventData, "type_label", ContactsContract.CommonDataKinds.Event.getTypeLabel(context.getResources(), type, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL))));
                } else {
                    if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                        putIfNotNull(eventData, "type_label", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL)));
                    } else {
                        putIfNotNull(eventData, "type_label", eventTypeNames.get(type));
                    }
                }

                eventList.add(eventData);
            }
            cursor.close();

            resultMap.put("event_list", eventList);
        }

        // read groups
        final Cursor groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                null, null, null);
        // Same id-to-title map as in fillContactVariables, built from all groups with no deleted
        // or visibility filter. Columns are read by position in projection order.
        HashMap<Integer, String> groups = new HashMap<>();
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                groups.put(groupCursor.getInt(0), groupCursor.getString(1));
            }
            groupCursor.close();
        }

        // Gruppen suchen
        cursor = contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactIdString, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
        if (cursor != null) {
            // A LinkedHashSet drops repeated titles but keeps first-seen order. An id missing from
            // the map adds null, and null is kept at most once. Example: memberships 4, 4, 9 with
            // {4="Work", 9="Family"} give ["Work", "Family"].
            LinkedHashSet<String> groupList = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                int groupId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                String groupName = groups.get(groupId);
                groupList.add(groupName);
            }
            cursor.close();
            // Copied into an ArrayList so that "group_list" is a List like the other list entries.
            resultMap.put("group_list", new ArrayList<>(groupList));
        }

        // Never null. An unknown id gives a map with no scalar keys, and only empty lists for the
        // queries that returned a cursor.
        return resultMap;
    }

    /**
     * Leaves the key out instead of mapping it to null, so a present key always has a value. Boxed
     * primitive arguments are never null and are always stored.
     */
    private static void putIfNotNull(final LinkedHashMap<String, Object> map, final String key, final Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
