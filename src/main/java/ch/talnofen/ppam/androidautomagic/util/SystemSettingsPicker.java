/*
 * Fetches the settings of one category from a wearable node and lets the user pick one, which
 * fills a name field and optionally a value field. A BackgroundTask sends the EventScope name to
 * the node, parses the reply into name/value rows and builds a sorted map. onFinished then shows
 * that map in a single-choice dialog. isWearAppInstalled separately reports whether the package it
 * names is installed on this device.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemSettingsPicker {

    private static final Logger logger;

    static {
        logger = Logger.getLogger(SystemSettingsPicker.class.getName());
    }

    private SystemSettingsPicker() {
    }

    public static boolean isWearAppInstalled(Context context) {
        try {
            // Only whether the package exists matters here; the returned info is discarded. A
            // missing package shows up as NameNotFoundException.
            context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSystemSettingsPicker(final EventScope dataAndTimeScope, final Activity hostActivity,
                                                final String wearNodePath,
                                                final EditText nameEditText, final EditText valueEditText) {
        new BackgroundTask<TreeMap<String, String>>(hostActivity,
                hostActivity.getString(R.string.progress_please_wait_message), false) {
            @Override
            public TreeMap<String, String> doInBackground() throws IOException, InterruptedException {

                // The node is looked up by the last path segment of wearNodePath.
                final Node node = WearMessenger.findNodeById(hostActivity,
                        WearMessenger.getLastPathSegment(wearNodePath), true);

                // The request carries the scope's enum name, encoded with the platform default
                // charset. It waits up to 10000 ms, that is 10 seconds, for the reply.
                final byte[] response = WearMessenger.sendRequestAndAwaitResponse(hostActivity, node,
                        "/getSystemSettingsByCategory", 10000L, dataAndTimeScope.name().getBytes());

                // response rows are [name, value]
                ArrayList<ArrayList<String>> nameValueList = ListParser.parseRecords(
                        new String(response), true);

                // TreeMap keeps setting names in natural string order, and a repeated name keeps
                // the value from its last row. Each row needs at least two fields, since the loop
                // reads indexes 0 and 1.
                TreeMap<String, String> datesAndTimesMap = new TreeMap<>();
                for (ArrayList<String> nameAndValue : nameValueList) {
                    datesAndTimesMap.put(nameAndValue.get(0), nameAndValue.get(1));
                }

                return datesAndTimesMap;
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result falls back to an empty map, so the dialog is still built.
                    final TreeMap<String, String> settings = Preconditions.firstNonNull(getResult(), new TreeMap<String, String>());
                    SelectionDialogs.showMapSingleChoiceDialog(hostActivity, new SelectionDialogs.ItemChoiceListener() {
                        @Override
                        public void onItemChosen(String text) {
                            String value = settings.get(text);
                            nameEditText.setText(text);
                            // valueEditText may be null, in which case only the name field is
                            // filled. A name with no value writes an empty string.
                            if (valueEditText != null) {
                                valueEditText.setText(Preconditions.firstNonNull(value, ""));
                            }
                        }
                    }, hostActivity.getString(R.string.setting), settings, nameEditText.getText().toString());
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Could not load data", t);
                    }
                    // Any failure while building the dialog is logged at WARNING and reported to
                    // the user with a long toast.
                    Toast.makeText(hostActivity, hostActivity.getString(R.string.could_not_load_data), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

}
