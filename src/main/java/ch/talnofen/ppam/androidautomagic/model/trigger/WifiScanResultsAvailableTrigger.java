/*
 * Runs flows each time the system broadcasts that Wi-Fi scan results are available, and passes the
 * unquoted SSIDs of the scan as a list variable. It is registered as a listener with
 * ActionManagerService, which hands handleIntent the intents named by getActions; it keeps no
 * settings beyond those of NamedTrigger.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WifiScanResultsAvailableTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(WifiScanResultsAvailableTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    /**
     * A fixed resource string, since this trigger has no options to show in its name.
     */
    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_wifi_scan_results_available_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {
        // This literal is the scan-results-available broadcast, the only action in ACTIONS.
        if ("android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);

            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

            final WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            List<ScanResult> scanResults = null;

            // getScanResults can throw SecurityException when location permission is missing;
            // scanResults then stays null and is handled as "no results".
            try {
                scanResults = wifiManager.getScanResults();
            } catch (SecurityException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not get scan results", e);
                }
            }

            // The flows still run without results; AVAILABLE_SSIDS is then simply not set.
            if (scanResults == null) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " No scan result available");
                }
            } else {
                // One entry per scan result, in scan order, with duplicates kept; for example, two
                // access points both broadcasting "Home" give "Home" twice.
                ArrayList<String> ssids = new ArrayList<>();

                for (ScanResult scanResult : scanResults) {
                    ssids.add(SsidUtil.unquote(scanResult.SSID));
                }

                variables.set(Variables.AVAILABLE_SSIDS, ssids);
            }

            Trigger.executeFlows(executionContext, this, variables);

            return true;
        }
        return false;
    }

    /**
     * Returned as is by getActions.
     */
    private static String[] ACTIONS = new String[]{"android.net.wifi.SCAN_RESULTS"};

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> dataKeys = super.getVariables();
        // Adds the list variable set in handleIntent to those of the base class.
        dataKeys.add(Variables.AVAILABLE_SSIDS);
        return dataKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup view) {
        // Both location permissions are required on every API level, unlike the disconnect
        // trigger.
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION);
    }
}
