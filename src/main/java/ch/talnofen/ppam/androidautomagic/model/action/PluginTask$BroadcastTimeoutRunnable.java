/*
 * Runs after the delay that PluginTask posts for a synchronous broadcast plugin call. Unless a
 * stop or a result already finished the action, it ends the action with an ActionException whose
 * message is "Plugin timeout after " followed by the task's timeoutDescription.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;

import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

class PluginTask$BroadcastTimeoutRunnable implements Runnable {
    final PluginTask task;
    final boolean[] finished;
    final FlowContext.StopCallback stopCallback;
    final BroadcastReceiver[] receivers;

    PluginTask$BroadcastTimeoutRunnable(PluginTask task, boolean[] finished,
                         FlowContext.StopCallback stopCallback,
                         BroadcastReceiver[] receivers) {
        this.task = task;
        this.finished = finished;
        this.stopCallback = stopCallback;
        this.receivers = receivers;

    }

    @Override
    public void run() {
        // The shared flag makes this a no-op once a stop or a result has already ended the action;
        // otherwise it removes the stop listener and any registered deferred-result receiver
        // first.
        if (!finished[0]) {
            finished[0] = true;
            task.flowContext.removeStopListener(stopCallback);
            if (receivers[0] != null) {
                task.executionContext.getActionManager().unregisterReceiver(receivers[0]);
                receivers[0] = null;
            }
            task.flow.actionFinished(
                    task.flowContext, 
                    task.connection,
                    (ActionElement) task.element,
                    task.action,
                    new ActionException("Plugin timeout after " + task.timeoutDescription),
                    task.executionContext);
        }
    }
}
