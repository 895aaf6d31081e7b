/*
 * Runs this trigger's flows once when the user-present broadcast arrives, then ignores further
 * user-present broadcasts until a screen-off broadcast re-arms it. register arms the trigger and
 * adds it as a listener on the service, and unregister removes it. handleIntent takes both actions
 * that getActions reports. User-present executes flows with a fresh ExecutionContext and with
 * Variables built over the service's global variables, while screen-off resets lastTriggerTime,
 * the only state.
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

public class UserPresentTrigger extends NamedTrigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(UserPresentTrigger.class.getName());

	private static String[] actions = new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF};
	// -1 while the trigger may fire; set on execution and reset when the screen turns off
	private long lastTriggerTime;

	@Override
	public String getDefaultName(Context context) {
		return resolveDefaultName(context);
	}

	private String resolveDefaultName(Context context) {
		return context.getResources().getString(R.string.trigger_user_present_default_name);
	}

	@Override
	public boolean register(ActionManagerService actionManagerService) {
		// Arming on every registration means a re-registered trigger can fire on the next
		// user-present even if it fired before it was removed.
		lastTriggerTime = -1;
		actionManagerService.addTriggerListener(this);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " registered");
		}

		return true;
	}

	@Override
	public void unregister(ActionManagerService actionManagerService) {
		actionManagerService.removeTriggerListener(this);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	@Override
	public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}

			// The stored time is never compared against a window and only appears in the log. Any
			// value other than -1 blocks, so two unlocks with no screen-off between them run the
			// flows once.
			if (lastTriggerTime != -1) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " trigger recently executed (" + LogFormatter.formatTime(lastTriggerTime) + "), ignoring event");
				}
			} else {
				lastTriggerTime = System.currentTimeMillis();
				Trigger.executeFlows(new ExecutionContext(actionManagerService), this, new Variables(actionManagerService.getGlobalVariables(), this));
			}
			// Returns true for a matched user-present event even when it was ignored as a repeat.
			return true;
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// This branch does not check isEnabled, so re-arming happens even while the trigger is
			// disabled, and screen-off still returns false below.
			lastTriggerTime = -1;

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " screen off received, accepting events again");
			}
		}

		return false;
	}

	@Override
	public String[] getActions() {
		return actions;
	}
}
