/*
 * Starts a Wi-Fi scan for a flow without waiting for its results. A scan-only Wi-Fi lock tagged
 * with the flow and action is held just around the startScan call. The flow is always told the
 * action finished without error, and the scan's success flag is only logged.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.net.wifi.WifiManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WifiScanAction extends NamedAction {

  private static final Logger logger = Logger.getLogger(WifiScanAction.class.getName());

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.action_wifi_scan_default_name);
  }

  @Override
  public void execute(
      final Flow flow,
      final FlowContext flowContext,
      final FlowConnection previousFlowConnection,
      final FlowItem currentFlowItem,
      final ExecutionContext executionContext) {

    WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The lock tag comes from LogFormatter, so the flow and action are identifiable in the lock's
    // name.
    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, LogFormatter.format(flow, this));
    wifiLock.acquire();
    try {
      boolean success = wifiManager.startScan();

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(flow, this)
            + " scan started: " + success);
      }
    } finally {
      wifiLock.release();
    }

    // Reached even when startScan returned false, so a refused scan still completes the action
    // normally.
    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, this, null, executionContext);
  }
}
