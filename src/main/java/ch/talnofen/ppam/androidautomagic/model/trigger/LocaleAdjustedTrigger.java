package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trigger that runs its flows whenever the system broadcasts a locale change, passing the new
 * locale as a variable.
 */
public class LocaleAdjustedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(LocaleAdjustedTrigger.class.getName());

    /**
     * Actions this listener subscribes to; onReceive still checks the action itself and ignores
     * any other intent it is handed.
     */
    private static String[] actions = new String[]{"android.intent.action.LOCALE_CHANGED"};

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_locale_adjusted_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        // Registration only adds this trigger as a listener, so it always reports success and
        // registering needs no state of its own.
        actionManager.addTriggerListener((TriggerListener) this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        actionManager.removeTriggerListener((TriggerListener) this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManger, BroadcastReceiver broadcastReceiver, Intent intent) {
        // The action is checked before the enabled flag, so unrelated intents return false without
        // writing a log entry.
        if (!"android.intent.action.LOCALE_CHANGED".equals(intent.getAction())) {
            // Returning false tells the caller this trigger did not handle the intent, both for
            // other actions and while disabled.
            return false;
        }
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        // A new context and a new variable set are built for each broadcast.
        ExecutionContext executionContext = new ExecutionContext(actionManger);
        Variables triggerVariables = new Variables(actionManger.getGlobalVariables(), this);

        // The locale is read from the service's current configuration rather than from the intent.
        // If it has none, the JVM default locale is used so toString never sees null.
        Configuration configuration = actionManger.getResources().getConfiguration();
        Locale locale = configuration.locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Stored in Locale.toString form, for example "de_CH", with language and country joined by
        // an underscore.
        triggerVariables.set(Variables.LOCALE, locale.toString());

        Trigger.executeFlows(executionContext, this, triggerVariables);
        // True is returned after the flows have been handed to executeFlows, which marks the
        // intent as handled.
        return true;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    /**
     * Must list every variable handleIntent sets, so adding a variable there means adding it here
     * too.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();
        settingKeys.add(Variables.LOCALE);
        return settingKeys;
    }

}
