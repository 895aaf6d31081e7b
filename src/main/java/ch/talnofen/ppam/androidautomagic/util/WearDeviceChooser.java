/*
 * Shows a single-choice dialog of connected wearable nodes and builds display labels for stored
 * device values. pickWearDevice loads the nodes in a BackgroundTask2, then in onFinished either
 * shows a toast when none are connected or lists them with an empty entry first, passing the
 * user's choice to the given listener. The three label methods turn a stored value back into text:
 * a blank value becomes a string resource and any other value is passed to
 * WearMessenger.getParentPath.
 */
package ch.talnofen.ppam.androidautomagic.util;

import java.io.IOException;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WearDeviceChooser {
    private static final Logger logger = Logger.getLogger(WearDeviceChooser.class.getName());

    private WearDeviceChooser() {
    }

    public static void pickWearDevice(final Activity activity, final String currentValue, final SelectionDialogs.ItemChoiceListener itemChoiceListener) {
        new BackgroundTask2() {

            @Override
            public ArrayList<Node> doInBackground() throws IOException {
                return loadNodes();
            }

            public ArrayList<Node> loadNodes() throws IOException {
                return WearMessenger.getConnectedNodes(activity);
            }

            @SuppressWarnings({"ConstantConditions", "unchecked"})
            @Override
            protected void onFinished() {
                try {
                    // Any throwable raised while reading or using the result is caught below,
                    // logged at SEVERE and reported with the same toast as an empty list.
                    ArrayList<Node> result = (ArrayList<Node>) getResult();

                    result = Preconditions.requireNonNull(result);

                    if (result.isEmpty()) {
                        Toast.makeText(activity, R.string.no_device_available, Toast.LENGTH_LONG).show();
                    } else {
                        ArrayList<String> items = new ArrayList<>();
                        // Item 0 is the empty value, which the label methods map to their resource
                        // text.
                        items.add(""); // all devices
                        // Each node becomes one entry combining its display name and id, so the
                        // chosen value carries both.
                        for (Node node : result) {
                            //noinspection ConstantConditions
                            items.add(WearMessenger.combinePath(node.getDisplayName(), node.getId()));
                        }
                        // currentValue is handed to the dialog as the entry already chosen.
                        SelectionDialogs.showListSingleSelectDialog(activity, itemChoiceListener, activity.getString(R.string.select_device_title), items, false, currentValue);
                    }
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not load wear devices", e);
                    }
                    Toast.makeText(activity, R.string.no_device_available, Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    /**
     * The value is trimmed before the check, so a whitespace-only value counts as blank, while a
     * non-blank value goes to getParentPath untrimmed; a null value throws. The three label
     * methods differ only in the resource used for the blank case.
     */
    public static String getAllWearDevicesLabel(Context context, String value) {
        String label;
        if ("".equals(value.trim())) {
            label = context.getString(R.string.all_wear_devices);
        } else {
            label = WearMessenger.getParentPath(value);
        }
        return label;
    }

    public static String getAnyWearDeviceLabel(Context context, String value) {
        String label;
        if ("".equals(value.trim())) {
            label = context.getString(R.string.any_wear_device);
        } else {
            label = WearMessenger.getParentPath(value);
        }
        return label;
    }

    public static String getFirstWearDeviceLabel(Context context, String value) {
        String label;
        if ("".equals(value.trim())) {
            label = context.getString(R.string.first_wear_device);
        } else {
            label = WearMessenger.getParentPath(value);
        }
        return label;
    }
}
