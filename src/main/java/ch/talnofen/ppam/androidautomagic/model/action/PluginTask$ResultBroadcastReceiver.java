/*
 * Final receiver of the ordered FIRE_SETTING broadcast, and it also receives the later broadcast
 * on the completion action when the plugin defers its result. Result code 3 means the plugin asks
 * to reply later: the receiver registers itself under the completion action and keeps waiting. Any
 * other code finishes the action once: it cancels the timeout, removes the stop listener,
 * unregisters any registered receiver and adds the returned extras as flow variables. Code -1 and
 * code 1 (logged as minor failures) end the step without error, and any other code becomes an
 * ActionException. Because PluginTask starts the broadcast with code -1, a plugin that never sets
 * a code counts as a success.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.logging.Level;

class PluginTask$ResultBroadcastReceiver extends BroadcastReceiver {
    final PluginTask task;
    final BroadcastReceiver[] receivers;
    final boolean[] finished;
    final Handler handler;
    final Runnable[] runnables;
    final FlowContext.StopCallback stopCallback;

    PluginTask$ResultBroadcastReceiver(PluginTask task,
                            BroadcastReceiver[] receivers,
                            boolean[] finished,
                            Handler handler, Runnable[] runnables,
                            FlowContext.StopCallback stopCallback) {
        this.task = task;
        this.receivers = receivers;
        this.finished = finished;
        this.handler = handler;
        this.runnables = runnables;
        this.stopCallback = stopCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result code is read before the finished check; a late reply after a stop or timeout
        // is ignored.
        final int resultCode = getResultCode();
        if (finished[0]) {
            return;
        }
        if (resultCode == 3) {
            if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
                PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Plugin requests to return a result later");
            }
            // The receiver is stored before registering so that a stop, timeout or final result
            // can unregister it later.
            receivers[0] = this;
            task.executionContext.getActionManager()
                    .registerReceiver(this, new IntentFilter(Preconditions.requireNonNull(task.completionIntent.getAction())));
        } else {
            // Marking finished first keeps the timeout and stop handlers from ending the action a
            // second time.
            finished[0] = true;
            handler.removeCallbacks(runnables[0]);
            task.flowContext.removeStopListener(stopCallback);
            if (receivers[0] != null) {
                task.executionContext.getActionManager().unregisterReceiver(receivers[0]);
                receivers[0] = null;
            }
            if (PluginAction.LOGGER.isLoggable(Level.INFO)) {
                PluginAction.LOGGER.log(Level.INFO, LogFormatter.format(task.flow, task.action) + " Plugin returned " + TaskerUtils.describeState(resultCode));
            }
            // Extras carried by the incoming intent are added as flow variables.
            Bundle intentData = intent.getExtras();
            if (intentData != null) {
                if (PluginAction.LOGGER.isLoggable(Level.FINE)) {
                    PluginAction.LOGGER.log(Level.FINE, "Plugin returned a result later");
                }
                TaskerUtils.addTaskerVariables(task.flowContext.getVariables(), intentData);
            }
            // Result extras set along the ordered broadcast are added as well.
            TaskerUtils.addTaskerVariables(task.flowContext.getVariables(), getResultExtras(false));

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
