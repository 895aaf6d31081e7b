/*
 * Runs a trigger's flows when the device announces it is powering off, through either the standard
 * shutdown broadcast or the QUICKBOOT_POWEROFF action. The trigger registers as a listener with
 * the ActionManagerService, and getActions names both actions. handleIntent checks the action
 * again and starts the flows with only the global variables.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trigger that waits for the power being turned off.
 */
public class ShutdownTrigger extends NamedTrigger implements TriggerListener {
    private static final Logger logger = Logger.getLogger(ShutdownTrigger.class.getName());

    /**
     * A single static array serves every instance and is returned directly by getActions.
     */
    private static String[] SHUTDOWN_ACTIONS = new String[]{
            Intent.ACTION_SHUTDOWN,
            "android.intent.action.QUICKBOOT_POWEROFF"
    };

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_shutdown_default_name);
    }

    @Override
    public boolean register(ActionManagerService context) {
        // Registration only adds the listener, so it always succeeds.
        context.addTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        return true;
    }

    @Override
    public void unregister(ActionManagerService context) {
        context.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }

    @Override
    public boolean handleIntent(ActionManagerService context, BroadcastReceiver receiver, Intent intent) {
        // Compares the action against the same two values listed in SHUTDOWN_ACTIONS. A match on a
        // disabled trigger returns false without running flows.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            ExecutionContext executionContext = new ExecutionContext(context);
            Variables variables = new Variables(context.getGlobalVariables(), this);
            Trigger.executeFlows(executionContext, this, variables);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        return SHUTDOWN_ACTIONS;
    }
}
