package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fires its flows once per onActionMatched call while registered with the service; the other
 * listener callbacks are left empty.
 */
public class AutomagicStartupTrigger extends NamedTrigger implements TriggerListener2 {

    private static final Logger logger = Logger.getLogger(AutomagicStartupTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        // Always the default name from resources, whatever name was set on this trigger.
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_automagic_startup_default_name);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // The cast picks the TriggerListener2 overload of addTriggerListener;
        // removeTriggerListener below uses the same cast so the same listener is removed.
        service.addTriggerListener((TriggerListener2) this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        // Registration always reports success.
        return true;
    }

    @Override
    public void unregister(final ActionManagerService service) {
        service.removeTriggerListener((TriggerListener2) this);
        
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Enabled state is checked when the match arrives, not when the posted task runs. Disabling
     * the trigger in between does not stop flows already posted.
     */
    @Override
    public void onActionMatched(final ActionManagerService service) {
        // A disabled trigger posts nothing, so no flows run for this match.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        // The check and logging run on the calling thread, but the flows always run later on the
        // main thread, after this method has returned.
        Handler handler = new Handler(Looper.getMainLooper());

        // flows are started on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                ExecutionContext context = new ExecutionContext(service);
                // Global variables are read when the posted task runs, not when the action
                // matched.
                Variables variables = new Variables(service.getGlobalVariables(), AutomagicStartupTrigger.this);
                // AutomagicStartupTrigger.this is the trigger; a plain this here would be the
                // Runnable.
                Trigger.executeFlows(context, AutomagicStartupTrigger.this, variables);
            }
        });
    }

    /**
     * Lifecycle, flow and variable events need no handling here.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Toggling enabled does not register or unregister anything; isEnabled is checked on each
     * match instead.
     */
    @Override
    public void onEnabledChanged(boolean newEnabledState) {
    }









}
