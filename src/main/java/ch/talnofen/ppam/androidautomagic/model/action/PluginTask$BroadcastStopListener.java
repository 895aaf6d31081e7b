/*
 * Stop callback for a synchronous plugin call sent as an ordered broadcast; when the flow is
 * stopped, it ends the action without an error. It shares the finished flag, the timeout runnable
 * slot and the receiver slot with PluginTask$BroadcastTimeoutRunnable and
 * PluginTask$ResultBroadcastReceiver. Whichever of stop, timeout or result runs first does the
 * cleanup, and the others then do nothing.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.os.Handler;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;

import java.util.logging.Level;

class PluginTask$BroadcastStopListener implements FlowContext.StopCallback {
    final PluginTask task;
    final boolean[] finished;
    final Handler handler;
    final Runnable[] runnables;
    final BroadcastReceiver[] receivers;

    PluginTask$BroadcastStopListener(PluginTask task, boolean[] finished,
                          Handler handler, Runnable[] runnables,
                          BroadcastReceiver[] receivers) {
        this.task = task;
        this.finished = finished;
        this.handler = handler;
        this.runnables = runnables;
        this.receivers = receivers;

    }

    @Override
    public void onStop() {
        if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
            PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Stop requested");
        }
        // The first handler to set the flag wins: it cancels the pending timeout, removes itself,
        // and unregisters the receiver that a deferred-result reply registered, if there is one.
        if (!finished[0]) {
            finished[0] = true;
            handler.removeCallbacks(runnables[0]);
            task.flowContext.removeStopListener(this);
            if (receivers[0] != null) {
                task.executionContext.getActionManager().unregisterReceiver(receivers[0]);
                receivers[0] = null;
            }
            task.flow.actionFinished(
                    task.flowContext,
                    task.connection,
                    (ActionElement) task.element,
                    task.action,
                    null,
                    task.executionContext);
        }
    }
}
