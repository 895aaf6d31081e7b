/*
 * Runs this trigger's flows whenever the app's own voice-command broadcast action arrives and the
 * trigger is enabled. It passes only Variables built over the service's global variables, with no
 * event-specific values. register and unregister add and remove it as a listener on the service.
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

public class VoiceCommandRequestedTrigger extends NamedTrigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(VoiceCommandRequestedTrigger.class.getName());

	@Override
	public String getDefaultName(Context context) {
		return resolveDefaultName(context);
	}

	private String resolveDefaultName(Context context) {
		return context.getResources().getString(R.string.trigger_voice_command_requested_default_name);
	}

	@Override
	public boolean register(ActionManagerService actionManagerService) {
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
		if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_VOICE_COMMAND_REQUESTED".equals(intent.getAction())) {
			// A disabled trigger returns false just like an unmatched action, so the two cases
			// can't be told apart from the return value.
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}

			// A new ExecutionContext and Variables are built for every matching broadcast. Unlike
			// the user-present trigger, no state limits how often the flows run.
			ExecutionContext executionContext = new ExecutionContext(actionManagerService);

			Trigger.executeFlows(executionContext, this, new Variables(actionManagerService.getGlobalVariables(), this));
			return true;
		}

		return false;
	}

	@Override
	public String[] getActions() {
		// No broadcast actions are listed here; handleIntent compares the custom action string
		// directly.
		return EMPTY_STRINGS;
	}

}
