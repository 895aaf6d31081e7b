/*
 * Runs this trigger's flows when the system reports a time zone change and exposes the new zone to
 * those flows as a variable. register and unregister add or remove this object as a listener on
 * ActionManagerService, which passes intents to handleIntent, and getActions names the single
 * broadcast action to listen for. The flows run synchronously inside handleIntent.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimezoneAdjustedTrigger extends NamedTrigger implements TriggerListener {

  private static final Logger logger = Logger.getLogger(TimezoneAdjustedTrigger.class.getName());

  private static String[] actions = {
      Intent.ACTION_TIMEZONE_CHANGED,
  };

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.trigger_timezone_adjusted_default_name);
  }

  @Override
  public boolean register(ActionManagerService service) {
    service.addTriggerListener((TriggerListener) this);

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " registered");
    }
    return true;
  }

  @Override
  public void unregister(ActionManagerService service) {
    service.removeTriggerListener((TriggerListener) this);

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  @Override
  public boolean handleIntent(ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
    String intentAction = intent.getAction();

    if (Intent.ACTION_TIMEZONE_CHANGED.equals(intentAction)) {
      // A disabled trigger reports the intent as not handled, so false covers both a foreign
      // action and a disabled trigger.
      if (!isEnabled()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
      }

      ExecutionContext executionContext = new ExecutionContext(service);
      Variables variables = new Variables(service.getGlobalVariables(), this);
      // The zone id is read from the broadcast's time-zone extra; if that extra is absent,
      // getStringExtra yields null and null is what gets passed to set.
      variables.set(Variables.TIMEZONE, intent.getStringExtra("time-zone"));
      Trigger.executeFlows(executionContext, this, variables);

      return true;
    } else {
      return false;
    }
  }

  @Override
  public String[] getActions() {
    return actions;
  }

  @Override
  public Set<SettingKey> getVariables() {
    // Adds TIMEZONE to the variables declared by the superclass, so the variable filled in by
    // handleIntent is declared alongside the inherited ones; the set returned by super is modified
    // in place.
    Set<SettingKey> settingKeys = super.getVariables();
    settingKeys.add(Variables.TIMEZONE);
    return settingKeys;
  }

}
