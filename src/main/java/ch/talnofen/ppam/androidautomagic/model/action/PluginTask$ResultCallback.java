/*
 * Handles the result of a synchronous plugin call sent to the plugin's service; PluginTask wraps
 * it in the PluginResultReceiver that it registers under the completion action. Code 3 is only
 * logged, and the timeout keeps running until a final code arrives. Any other code finishes the
 * action once, guarded by the shared flag: it cancels the timeout, removes the stop listener,
 * unregisters from PluginServices.RESULT_RECEIVERS and copies the returned bundle into flow
 * variables. Codes -1 and 1 end the step without error, and any other code becomes an
 * ActionException naming the code.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.PluginServices;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.logging.Level;

class PluginTask$ResultCallback implements net.dinglisch.android.tasker.a {
    final PluginTask task;
    final boolean[] finished;
    final Handler handler;
    final Runnable[] runnables;
    final FlowContext.StopCallback stopCallback;
    final ResultReceiver[] resultReceivers;

    PluginTask$ResultCallback(PluginTask task, boolean[] finished,
                    Handler handler, Runnable[] runnables,
                    FlowContext.StopCallback stopCallback,
                    ResultReceiver[] resultReceivers) {
        this.task = task;
        this.finished = finished;
        this.handler = handler;
        this.runnables = runnables;
        this.stopCallback = stopCallback;
        this.resultReceivers = resultReceivers;
    }

    @Override
    public void a(int resultCode, Bundle resultData) {
        // A deferred-result request leaves every handler in place, so the timeout still bounds the
        // wait.
        if (resultCode == 3) {
            if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
                PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Plugin requests to return a result later");
            }
        } else {
            // A reply after a stop or timeout is ignored.
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            handler.removeCallbacks(runnables[0]);
            task.flowContext.removeStopListener(stopCallback);
            // Unregisters using the same completion action that PluginTask registered the receiver
            // under.
            if (resultReceivers[0] != null) {
                PluginServices.RESULT_RECEIVERS.unregister(Preconditions.requireNonNull(task.completionIntent.getAction()));
                resultReceivers[0] = null;
            }
            if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
                PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Plugin returned " + TaskerUtils.describeState(resultCode));
            }
            if (resultData != null) {
                if (PluginAction.LOGGER.isLoggable(Level.FINE)) {
                    PluginAction.LOGGER.log(Level.FINE, "Plugin returned a result later");
                }
                TaskerUtils.addTaskerVariables(task.flowContext.getVariables(), resultData);
            }

            // Example: code -1 or 1 continues the flow normally, while code 2 ends it with "Plugin
            // failed with code: 2".
            if (resultCode == -1) {
                task.flow.actionFinished(
                        task.flowContext,
                        task.connection,
                        (ActionElement) task.element,
                        task.action,
                        null,
                        task.executionContext);
            } else if (resultCode == 1) {
                if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
                    PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Plugin indicated minor failures (ignoring)");
                }
                task.flow.actionFinished(
                        task.flowContext,
                        task.connection,
                        (ActionElement) task.element,
                        task.action,
                        null,
                        task.executionContext);
            } else {
                task.flow.actionFinished(
                        task.flowContext, 
                        task.connection,
                        (ActionElement) task.element,
                        task.action, 
                        new ActionException("Plugin failed with code: " + resultCode),
                        task.executionContext);
            }
        }
    }
}
