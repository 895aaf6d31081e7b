/*
 * Asks the Wi-Fi service to reassociate with the current access point and reports the outcome to
 * the flow. The WifiManager is obtained from the action manager's application context on the
 * calling thread. The reassociate call runs on a background task, and a false return becomes an
 * ActionException. onFinished hands that exception, or any other failure, to flow.actionFinished.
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
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WifiReassociateAction extends NamedAction {

  private static final Logger logger = Logger.getLogger(WifiReassociateAction.class.getName());

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.action_wifi_reassociate_default_name);
  }

  @Override
  public void execute(
      final Flow flow,
      final FlowContext flowContext,
      final FlowConnection previousFlowConnection,
      final FlowItem currentFlowItem,
      final ExecutionContext executionContext) {
    // Fetched before the task starts and captured by it, so only the system call itself runs in
    // the background.
    final WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    new BackgroundTask2<Void>() {
      @Override
      public Void doInBackground() {
        // reassociate returns false when the request could not be issued; that is turned into an
        // error the flow can see.
        if (!wifiManager.reassociate()) {
          throw new ActionException("Could not reassociate WiFi");
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, WifiReassociateAction.this, null, executionContext);
        } catch (ActionException e) {
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, WifiReassociateAction.this, e, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, WifiReassociateAction.this)
                + " Failed ", e);
          }
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, WifiReassociateAction.this, e, executionContext);
        }
      }
    }.start();
  }
}
