/*
 * Runs after the delay that PluginTask posts for a synchronous service plugin call. Unless a stop
 * or a result already finished the action, it ends the action with an ActionException whose
 * message is "Plugin timeout after " followed by the task's timeoutDescription.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.os.ResultReceiver;

import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.PluginServices;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

class PluginTask$TimeoutRunnable implements Runnable {
    final PluginTask task;
    final boolean[] finished;
    final FlowContext.StopCallback stopCallback;
    final ResultReceiver[] resultReceivers;

    PluginTask$TimeoutRunnable(PluginTask task, boolean[] finished,
                    FlowContext.StopCallback stopCallback, ResultReceiver[] resultReceivers) {
        this.task = task;
        this.finished = finished;
        this.stopCallback = stopCallback;
        this.resultReceivers = resultReceivers;

    }

    @Override
    public void run() {
        // The shared flag makes this a no-op after a stop or result; otherwise it removes the stop
        // listener and unregisters the result receiver before reporting the timeout.
        if (!finished[0]) {
            finished[0] = true;
            task.flowContext.removeStopListener(stopCallback);
            if (resultReceivers[0] != null) {
                PluginServices.RESULT_RECEIVERS.unregister(Preconditions.requireNonNull(task.completionIntent.getAction()));
                resultReceivers[0] = null;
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
