/*
 * Sends the system broadcast ACTION_CLOSE_SYSTEM_DIALOGS through the action manager, then reports
 * to the flow. It has no settings, and its default name is a fixed localized string. A failure to
 * send is logged and passed to flow.actionFinished as the action's error.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CloseSystemDialogsAction extends NamedAction {

  private static final Logger logger = Logger.getLogger(CloseSystemDialogsAction.class.getName());

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.action_close_system_dialogs_default_name);
  }

  @Override
  public void execute(final Flow flow, final FlowContext fc, final FlowConnection incomingConnection, final FlowItem incomingItem, final ExecutionContext ec) {
    final ActionManagerService service = ec.getActionManager();
    Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    // sendBroadcast can throw, for example a SecurityException where the platform restricts this
    // intent. The exception is logged at SEVERE and reported as the action's failure.
    try {
      service.sendBroadcast(closeDialogs);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(flow, this), e);
      }

      flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, e, ec);
      // Returning here keeps the success call below from running, so a failed broadcast reports
      // only once.
      return;
    }

    // Success means the broadcast was sent, not that any dialog was actually open or closed.
    flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, null, ec);
  }
}
