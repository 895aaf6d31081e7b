/*
 * Gives three ways to fill a text field with Wi-Fi network names taken from dialogs. Each collects
 * names into a sorted set that ignores case, always using saved networks; the multi-choice and
 * single-choice pickers also add scan results. The multi-choice picker also merges in the field's
 * comma-separated entries, pre-checks them, and on OK writes back the checked names joined by
 * ListParser. The single-choice and saved-only pickers write the one name tapped. Only the
 * multi-choice picker checks location permissions first.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picker for SSIDs.
 */
public final class WifiSsidPicker {

    /**
     * Used only to log a scan-result SecurityException.
     */
    private static final Logger LOG = Logger.getLogger(WifiSsidPicker.class.getName());

    /**
     * Holds only static binders, so no instances are created.
     */
    private WifiSsidPicker() {
    }

    /**
     * Every click rebuilds the list from saved networks, current scan results and the field's
     * entries.
     */
    public static void bindMultiChoiceSsids(final Activity activity, final EditText targetSSIDsText, Button selectSSIDsButton) {
        selectSSIDsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without both location permissions the click ends before any dialog is built.
                if (!PermissionUtils.checkPermissions(activity,
                        new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION))) {
                    return;
                }

                // Comparing without case makes "Home" and "home" one entry; TreeSet keeps the
                // spelling added first and sorts the names alphabetically.
                TreeSet<String> ssids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // May return null, for example when Wi-Fi is off, so it is guarded.
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration config : configs) {
                        ssids.add(SsidUtil.unquote(config.SSID));
                    }
                }
                List<ScanResult> results = null;
                try {
                    // A SecurityException is logged and results stay null, so the dialog still
                    // opens, listing saved networks only.
                    results = wifiManager.getScanResults();
                } catch (SecurityException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Could not get scan results", e);
                    }
                }
                if (results != null) {
                    for (ScanResult result : results) {
                        ssids.add(SsidUtil.unquote(result.SSID));
                    }
                }

                Set<String> selectedSSIDStrings = new HashSet<>();
                // Entries are trimmed and blank ones skipped; each one is also added to ssids, so
                // a name that is neither saved nor in range still appears and stays checked.
                List<String> selectedSSIDs = ListParser.parseLine(targetSSIDsText.getText().toString());
                for (String ssidStr : selectedSSIDs) {
                    String trimmedSSIDStr = ssidStr.trim();
                    if (!"".equals(trimmedSSIDStr)) {
                        ssids.add(trimmedSSIDStr);
                        selectedSSIDStrings.add(trimmedSSIDStr);
                    }
                }
                // The array's order is the set's sorted order, and the same index is used by
                // checked and by the dialog rows.
                final String[] ssidItems = ssids.toArray(new String[ssids.size()]);
                final boolean[] checked = new boolean[ssidItems.length];
                for (int i = 0; i < ssidItems.length; i++) {
                    if (selectedSSIDStrings.contains(ssidItems[i])) {
                        checked[i] = true;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog dialog = builder.setTitle(R.string.select_ssids_title).setMultiChoiceItems(ssidItems, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Toggles only change this array; the field is written only by OK,
                                // so Cancel or a dismiss leaves it unchanged.
                                checked[which] = isChecked;
                            }
                        }).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // LinkedHashSet keeps the alphabetical order of ssidItems; checking "Cafe"
                        // and "home" writes them in that order.
                        LinkedHashSet<String> selectedResults = new LinkedHashSet<>();
                        for (int i = 0; i < ssidItems.length; i++) {
                            if (checked[i]) {
                                selectedResults.add(ssidItems[i]);
                            }
                        }
                        targetSSIDsText.setText(ListParser.joinFields(selectedResults));
                    }
                }).create();
                dialog.show();
            }
        });
    }

    /**
     * Unlike the multi-choice picker, there is no permission check before the scan results are
     * read; a SecurityException there is only logged.
     */
    public static void bindSingleChoiceSsids(final Activity activity, final EditText targetSSIDsText, Button selectSSIDsButton) {
        selectSSIDsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TreeSet<String> ssids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration config : configs) {
                        ssids.add(SsidUtil.unquote(config.SSID));
                    }
                }
                List<ScanResult> results = null;
                try {
                    results = wifiManager.getScanResults();
                } catch (SecurityException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Could not get scan results", e);
                    }
                }
                if (results != null) {
                    for (ScanResult result : results) {
                        ssids.add(SsidUtil.unquote(result.SSID));
                    }
                }

                // No field entries are merged here, so the list holds only saved and scanned
                // names.
                final String[] ssidItems = ssids.toArray(new String[ssids.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                AlertDialog dialog = builder.setTitle(R.string.select_ssids_title).setItems(ssidItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping replaces the field text with that single name, then the
                                // dialog is closed.
                                targetSSIDsText.setText(ssidItems[which]);
                                dialog.dismiss();
                            }
                        }).setCancelable(true).create();
                dialog.show();
            }
        });
    }

    /**
     * Lists saved networks only, with no scan results; an empty or null saved list gives a dialog
     * with no items.
     */
    public static void bindConfiguredSsids(final Activity activity, final EditText targetSSIDsText, Button selectSSIDsButton) {
        selectSSIDsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TreeSet<String> ssids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration config : configs) {
                        ssids.add(SsidUtil.unquote(config.SSID));
                    }
                }

                final String[] ssidItems = ssids.toArray(new String[ssids.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                AlertDialog dialog = builder.setTitle(R.string.select_ssids_title).setItems(ssidItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping writes the name; Cancel leaves the field unchanged.
                                targetSSIDsText.setText(ssidItems[which]);
                            }
                        }).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
                dialog.show();
            }
        });
    }
}
