/*
 * Runs the flows attached to this trigger when the accessibility button broadcast arrives, on
 * Android 8.0 (API 26) and later. register adds the trigger as a listener to ActionManagerService,
 * raises a static counter shared by all instances, and asks a running AccessibilityService to
 * refresh its button; unregister undoes all three. handleIntent matches the action, checks the
 * enabled flag and hands a new execution context and variables to Trigger.executeFlows.
 * checkCompatibility reports what keeps the trigger from working.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accessibility button trigger
 */
public class AccessibilityButtonTrigger extends NamedTrigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(AccessibilityButtonTrigger.class.getName());

	/**
	 * getActions returns this array as-is, so all instances share it; handleIntent compares
	 * against the same action string.
	 */
	private static final String[] intentActions = new String[] { "ch.talnofen.ppam.androidautomagic.intent.action.TriggerAccessibilityButton" };

	/**
	 * Counts the instances registered on API 26 and up. register and unregister change it only on
	 * those versions, so it stays balanced when each successful register is followed by exactly
	 * one unregister.
	 */
	public static int registeredCount = 0;

	public AccessibilityButtonTrigger() {
		super();
	}

	@Override
	public Disclaimer checkCompatibility(Context context) {
		// The checks run in order. An old Android version is reported first, as a warning; only on
		// API 26 and up does a stopped accessibility service give an info that carries an intent
		// to its settings. A null result means no disclaimer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return new Disclaimer(
					Disclaimer.DisclaimerType.WARNING, 
					context.getString(R.string.trigger_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")
			);
		}
		if (!AccessibilityService.isRunning()) {
			return new Disclaimer(
					Disclaimer.DisclaimerType.INFO, 
					context.getResources().getString(R.string.enable_accessibility), 
					PreferencesActivity.getAccessibilitySettingsIntent(context)
			);
		}
		return null;
	}

	@Override
	public String getDefaultName(Context context) {
		return buildDefaultName(context);
	}

	private String buildDefaultName(Context context) {
		return context.getResources().getString(R.string.trigger_accessibility_button_default_name);
	}

	@Override
	public boolean register(ActionManagerService actionManagerService) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 8.0 (Oreo, API 26)");
			}
			// The error notification is tied to the first flow in iteration order, or to no flow
			// when none is attached.
			Flow defaultFlow = getFlows().isEmpty() ? null : getFlows().iterator().next();
			actionManagerService.showErrorNotification(
					actionManagerService.getString(R.string.error_title), 
					actionManagerService.getString(R.string.option_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"),
					defaultFlow, 
					-1
			);
			// Returning false here leaves the listener unadded and registeredCount unchanged.
			return false;
		}
		
		actionManagerService.addTriggerListener((TriggerListener) this);
		registeredCount++;
		// The button is refreshed after the count has changed; when no service instance exists,
		// nothing is refreshed.
		AccessibilityService accessibilityService = AccessibilityService.instance;
		if (accessibilityService != null) {
			accessibilityService.updateAccessibilityButton();
		}

		return true;
	}

	@Override
	public void unregister(ActionManagerService actionManagerService) {
		// This uses the same version test as register, so a trigger that register refused never
		// lowers the count.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			actionManagerService.removeTriggerListener((TriggerListener) this);
			registeredCount--;
			AccessibilityService accessibilityService = AccessibilityService.instance;
			if (accessibilityService != null) {
				accessibilityService.updateAccessibilityButton();
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	@Override
	public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
		if ("ch.talnofen.ppam.androidautomagic.intent.action.TriggerAccessibilityButton".equals(intent.getAction())) {
			// A disabled trigger returns false, so the intent is reported as not handled.
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}
			// Each matching broadcast gets a fresh context and variables layered on the global
			// ones, with this trigger as their owner.
			ExecutionContext executionContext = new ExecutionContext(actionManagerService);
			Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
			Trigger.executeFlows(executionContext, this, variables);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String[] getActions() {
		return intentActions;
	}

}
