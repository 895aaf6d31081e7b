/*
 * Reacts to the system broadcast sent when the wall-clock time is set by running the flows
 * attached to this trigger. register and unregister add or remove this object as a listener on
 * ActionManagerService, which then passes intents to handleIntent, and getActions names the one
 * broadcast action of interest. A matching intent is not executed at once. It is posted to the
 * main thread with a delay, and the handler and pending task fields carry that state between
 * calls.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeAdjustedTrigger extends NamedTrigger implements TriggerListener {

  private static final Logger logger = Logger.getLogger(TimeAdjustedTrigger.class.getName());

  /**
   * Created lazily on the first matching intent and bound to the main looper, so the delayed flow
   * execution runs on the main thread.
   */
  private Handler handler;

  /**
   * The scheduled but not yet run execution, or null once it has run; kept so a newer broadcast
   * can cancel it.
   */
  private Runnable pendingRunnable;

  private static String[] actions = {
      Intent.ACTION_TIME_CHANGED,
  };

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.trigger_time_adjusted_default_name);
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
  public boolean handleIntent(final ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
    String intentAction = intent.getAction();

    if (Intent.ACTION_TIME_CHANGED.equals(intentAction)) {
      if (!isEnabled()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
      }

      // wait a few milliseconds before executing the flow
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      // Removing the earlier task coalesces bursts: two time-change broadcasts 200 ms apart give a
      // single execution, 500 ms after the second one.
      if (pendingRunnable != null) {
        handler.removeCallbacks(pendingRunnable);
      }
      pendingRunnable = new Runnable() {
        @Override
        public void run() {
          Trigger.executeFlows(new ExecutionContext(service), TimeAdjustedTrigger.this, new Variables(service.getGlobalVariables(), TimeAdjustedTrigger.this));
          pendingRunnable = null;
        }
      };
      // Returns true right away although the flows run later; the enabled check above happens when
      // the intent arrives, not when the task runs.
      handler.postDelayed(pendingRunnable, 500);

      return true;
    } else {
      return false;
    }
  }

  @Override
  public String[] getActions() {
    return actions;
  }

}
