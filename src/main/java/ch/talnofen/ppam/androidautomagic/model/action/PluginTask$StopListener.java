/*
 * Stop callback for a synchronous plugin call sent to the plugin's service; when the flow is
 * stopped, it ends the action without an error. It shares the finished flag, the timeout runnable
 * slot and the result receiver slot with PluginTask$TimeoutRunnable and PluginTask$ResultCallback.
 * Whichever of them runs first cancels the others' effects and ends the action; the later ones do
 * nothing.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.os.Handler;
import android.os.ResultReceiver;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.PluginServices;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.logging.Level;

class PluginTask$StopListener implements FlowContext.StopCallback {
    final PluginTask task;
    final boolean[] finished;
    final Handler handler;
    final Runnable[] runnables;
    final ResultReceiver[] receivers;

    PluginTask$StopListener(PluginTask task, boolean[] finished,
                 Handler handler, Runnable[] runnables,
                 ResultReceiver[] receivers) {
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
        // On the first completion this cancels the pending timeout, removes itself from the flow
        // context and unregisters the result receiver under the completion action.
        if (!finished[0]) {
            finished[0] = true;
            handler.removeCallbacks(runnables[0]);
            task.flowContext.removeStopListener(this);
            if (receivers[0] != null) {
                PluginServices.RESULT_RECEIVERS.unregister(Preconditions.requireNonNull(task.completionIntent.getAction()));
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
