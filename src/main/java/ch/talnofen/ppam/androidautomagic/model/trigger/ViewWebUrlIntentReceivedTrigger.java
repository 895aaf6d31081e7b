/*
 * Runs this trigger's flows when the app's own broadcast action arrives carrying another Intent in
 * its "intent" extra. It copies that inner Intent's data string, categories, scheme and type into
 * flow variables. register and unregister add and remove it as a listener on the service.
 * getVariables reports the same four keys that handleIntent fills, so the two must be changed
 * together.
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

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewWebUrlIntentReceivedTrigger extends NamedTrigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(ViewWebUrlIntentReceivedTrigger.class.getName());

	@Override
	public String getDefaultName(Context context) {
		return resolveDefaultName(context);
	}

	private String resolveDefaultName(Context context) {
		return context.getResources().getString(R.string.trigger_view_web_url_intent_received_default_name);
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
		if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_VIEW_WEB_URL_INTENT_RECEIVED".equals(intent.getAction())) {
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}

			// Without the extra nothing runs and the method falls through to return false, even
			// though the action matched and the trigger is enabled.
			Intent webIntent = intent.getParcelableExtra("intent");
			if (webIntent != null) {
				ExecutionContext executionContext = new ExecutionContext(actionManagerService);

				Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
				// Data string, scheme and type are set even when the inner Intent returns null for
				// them.
				variables.set(Variables.DATA_STRING, webIntent.getDataString());

				// Categories are null when the inner Intent has none. In that case CATEGORIES is
				// left unset rather than set to an empty list.
				if (webIntent.getCategories() != null) {
					// Copied into a new list, so the variable does not hold the Intent's own
					// category set.
					variables.set(Variables.CATEGORIES, new ArrayList(webIntent.getCategories()));
				}
				variables.set(Variables.SCHEME, webIntent.getScheme());
				variables.set(Variables.TYPE, webIntent.getType());

				Trigger.executeFlows(executionContext, this, variables);
				return true;
			}

		}

		return false;
	}

	@Override
	public String[] getActions() {
		// No broadcast actions are listed here; handleIntent matches the custom action string
		// itself.
		return EMPTY_STRINGS;
	}

	@Override
	public Set<SettingKey> getVariables() {
		// Adds to the set returned by the superclass and returns it, so callers see the inherited
		// keys plus these four.
		Set<SettingKey> requiredKeys = super.getVariables();
		requiredKeys.add(Variables.DATA_STRING);
		requiredKeys.add(Variables.CATEGORIES);
		requiredKeys.add(Variables.SCHEME);
		requiredKeys.add(Variables.TYPE);
		return requiredKeys;
	}
}
