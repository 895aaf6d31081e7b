/*
 * Empties the list of log lines held by the action manager, then reports success to the flow. It
 * has no settings, and its default name is a fixed localized string.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

import java.util.LinkedList;

public class ClearAutomagicLogAction extends NamedAction {

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.action_clear_automagic_log_default_name);
  }

  @Override
  public void execute(final Flow flow, final FlowContext fc, final FlowConnection incomingConnection, final FlowItem incomingItem, final ExecutionContext ec) {
    LinkedList<String> logQueue = ec.getActionManager().getLogLines();
    // The clear runs while holding the list's own monitor, so it cannot interleave with other code
    // that synchronizes on the same list.
    synchronized (logQueue) {
      logQueue.clear();
    }

    flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, null, ec);
  }
}
