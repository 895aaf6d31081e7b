/*
 * Lists every charset name the runtime supports in a single-choice dialog, passing the current
 * encoding along, and reports the pick to the given listener. The charset lookup runs in a
 * BackgroundTask that shows a please-wait message, and the dialog is built in onFinished once that
 * lookup has returned.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EncodingPicker {

    private static final Logger logger;

    static {
        logger = Logger.getLogger(EncodingPicker.class.getName());
    }

    private EncodingPicker() {
    }

    public static void showEncodingPicker(final Activity activity, final String currentEncoding,
                                           final SelectionDialogs.ItemChoiceListener onEncodingSelectedListener) {

        new BackgroundTask<SortedMap<String, Charset>>(activity,
                activity.getString(R.string.progress_please_wait_message), false) {

            @Override
            public SortedMap<String, Charset> doInBackground() {
                // Charset.availableCharsets returns a map already sorted by canonical name, so its
                // keys need no further sorting.
                return Charset.availableCharsets();
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result makes requireNonNull throw. That failure, like any failure
                    // while building the dialog, is only logged, so the user gets neither a picker
                    // nor a message.
                    SortedMap<String, Charset> sortedMap = Preconditions.requireNonNull(getResult());

                    SelectionDialogs.showListSingleSelectDialog(activity, onEncodingSelectedListener,
                            activity.getString(R.string.select_encoding_title), new ArrayList<>(sortedMap.keySet()),
                            false, currentEncoding);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not load encodings", t);
                    }
                }
            }
        }.execute();
    }
}
