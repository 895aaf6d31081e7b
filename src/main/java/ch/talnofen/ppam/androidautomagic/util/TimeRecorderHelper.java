/*
 * Supports flows and triggers that react to a time-recording app. readRecordingProperties reads
 * that app's key/value properties through a content provider into a map; applyRecordingToFlow
 * copies the current recording from that map into flow variables, and matchesRecordingFilter tests
 * each running recording in it against glob filters. matchesDomainProjectTaskFilter applies the
 * same filters to one given domain, project and task. waitForRateLimit shares a static timestamp,
 * guarded by lock, across all callers to space out updates.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.database.Cursor;
import android.net.Uri;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.HashMap;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;

public final class TimeRecorderHelper {
	private static final Logger logger = Logger.getLogger(TimeRecorderHelper.class.getName());

	private static final Object lock = new Object();
	/**
	 * Starts at 0, so on the first call the elapsed time is far above 4000 ms and no wait happens.
	 */
	private static long lastUpdateTime = 0L;

	private TimeRecorderHelper() {
	}

	// Ensures at least 4 seconds pass between consecutive updates
	public static void waitForRateLimit() {
		long wait;
		synchronized (lock) {
			// The variable wait holds the time elapsed since the last update, not the time still
			// to wait.
			wait = System.currentTimeMillis() - lastUpdateTime;
		}

		if (wait < 4000) {
			try {
				if (logger.isLoggable(FINE)) {
					logger.log(FINE, "Waiting necessary last update " + wait + " ms ago");
				}
				// Sleeps only for the remainder: an update 1500 ms ago gives a sleep of 2500 ms.
				// The lock is not held while sleeping.
				Thread.sleep(4000 - wait);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the timestamp below is still set, so a cut-short
				// wait still counts as an update.
				if (logger.isLoggable(SEVERE)) {
					logger.log(SEVERE, "Wait interrupted ", e);
				}
			}
		}

		synchronized (lock) {
			lastUpdateTime = System.currentTimeMillis();
		}
	}


	public static void applyRecordingToFlow(HashMap<String, String> properties, FlowContext flowContext) {
		flowContext.getVariables().set(Variables.RECORDING, properties.get("recording"));
		// Only the domain falls back to an empty string; the other variables receive null when
		// their key is missing from the map.
		flowContext.getVariables().set(Variables.RECORDING_DOMAIN_NAME, Preconditions.firstNonNull(properties.get("recordingDomainName"), ""));
		flowContext.getVariables().set(Variables.RECORDING_PROJECT_TITLE, properties.get("recordingProjectTitle"));
		flowContext.getVariables().set(Variables.RECORDING_TASK_NAME, properties.get("recordingTaskName"));
		flowContext.getVariables().set(Variables.RECORDING_START, properties.get("recordingStart"));
	}

	public static HashMap<String, String> readRecordingProperties(ActionManagerService actionManagerService) {
		Uri uri = Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/property");

		// Each row's key and value columns become one map entry, and a later row with the same key
		// overwrites an earlier one.
		Cursor cursor = actionManagerService.getContentResolver().query(uri, null, null, null, null);
		HashMap<String, String> properties = new HashMap<String, String>();

		// A null cursor, as when no provider answers the URI, leaves the map empty, so callers
		// find no "recording" key.
		if (cursor != null) {
			try {
				int keyColumn = cursor.getColumnIndex("key");
				int valueColumn = cursor.getColumnIndex("value");
				while (cursor.moveToNext()) {
					String key = cursor.getString(keyColumn);
					String value = cursor.getString(valueColumn);
					properties.put(key, value);
				}
			} finally {
				// Closing in finally releases the cursor even when reading a row throws.
				cursor.close();
			}
		}

		return properties;
	}

	public static boolean matchesRecordingFilter(Flow flow,
	                                             Nameable nameable,
	                                             HashMap<String, String> recordingProperties,
	                                             boolean domainFilterEnabled,
	                                             String domainFilter,
	                                             boolean projectFilterEnabled,
	                                             String projectFilter,
	                                             boolean taskFilterEnabled,
	                                             String taskFilter) {

		// A missing value or one other than "true" (compared ignoring case) means nothing is
		// recording, so no filter is checked.
		if (!Boolean.parseBoolean(recordingProperties.get("recording"))) {
			return false;
		}

		// additional running recordings are stored with a numeric key suffix
		for (int i = 0; i < 100; i++) {
			// Index 0 uses the plain keys and index i adds ".i", so index 2 reads
			// "recordingTaskName.2"; indices 0 to 99 are possible.
			String domainRecordingKey = "recordingDomainName";
			String projectRecordingKey = "recordingProjectTitle";
			String taskRecordingKey = "recordingTaskName";

			if (i > 0) {
				domainRecordingKey += "." + i;
				projectRecordingKey += "." + i;
				taskRecordingKey += "." + i;
			}

			String currentDomain = Preconditions.firstNonNull(recordingProperties.get(domainRecordingKey), "");
			String currentProject = recordingProperties.get(projectRecordingKey);
			String currentTask = recordingProperties.get(taskRecordingKey);

			// The first index lacking a project or task ends the search with false, so with
			// entries at 0 and 1 and none at 2, only 0 and 1 are tested.
			if (currentProject == null || currentTask == null) {
				return false;
			}

			boolean domainMatches = true;
			if (domainFilterEnabled) {
				boolean globMatches = false;
				// One glob is enough to match, and String.matches needs the whole name to fit the
				// pattern. An enabled filter that yields no globs matches nothing.
				for (String domainMatchGlob : ListParser.parseLine(domainFilter)) {
					String pattern = GlobUtils.globToRegex(domainMatchGlob);
					if (currentDomain.matches(pattern)) {
						globMatches = true;
					}
				}
				if (!globMatches) {
					domainMatches = false;
					if (logger.isLoggable(FINE)) {
						logger.log(FINE, LogFormatter.format(flow, nameable) + " Recording domain '" + currentDomain + "' does not match the filter.");
					}
				}
			}

			boolean projectMatches = true;
			if (projectFilterEnabled) {
				boolean globMatches = false;
				for (String projectMatchGlob : ListParser.parseLine(projectFilter)) {
					String pattern = GlobUtils.globToRegex(projectMatchGlob);
					if (currentProject.matches(pattern)) {
						globMatches = true;
					}
				}
				if (!globMatches) {
					projectMatches = false;
					if (logger.isLoggable(FINE)) {
						logger.log(FINE, LogFormatter.format(flow, nameable) + " Recording project '" + currentProject + "' does not match the filter.");
					}
				}
			}

			boolean taskMatches = true;
			if (taskFilterEnabled) {
				boolean globMatches = false;
				// Only the task filter is trimmed before parsing; the domain and project filters
				// are parsed as given.
				for (String taskMatchGlob : ListParser.parseLine(taskFilter.trim())) {
					String pattern = GlobUtils.globToRegex(taskMatchGlob);
					if (currentTask.matches(pattern)) {
						globMatches = true;
					}
				}
				if (!globMatches) {
					taskMatches = false;
					if (logger.isLoggable(FINE)) {
						logger.log(FINE, LogFormatter.format(flow, nameable) + " Recording task '" + currentTask + "' does not match the filter.");
					}
				}
			}

			// Disabled filters always pass. The first recording that passes all filters returns
			// true; otherwise the next index is tried.
			if (domainMatches && projectMatches && taskMatches) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same three glob tests as matchesRecordingFilter, but on one given domain, project
	 * and task, and it logs with the trigger.
	 */
	public static boolean matchesDomainProjectTaskFilter(Trigger2 trigger,
	                                                     String domainName,
	                                                     String projectTitle,
	                                                     String taskName,
	                                                     boolean domainFilterEnabled,
	                                                     String domainFilter,
	                                                     boolean projectFilterEnabled,
	                                                     String projectFilter,
	                                                     boolean taskFilterEnabled,
	                                                     String taskFilter) {
		boolean domainMatches = true;
		if (domainFilterEnabled) {
			boolean globMatches = false;
			for (String domainMatchGlob : ListParser.parseLine(domainFilter)) {
				String pattern = GlobUtils.globToRegex(domainMatchGlob);
				if (domainName.matches(pattern)) {
					globMatches = true;
				}
			}
			if (!globMatches) {
				domainMatches = false;
				if (logger.isLoggable(FINE)) {
					logger.log(FINE, LogFormatter.format(trigger) + " Domain '" + domainName + "' does not match the filter.");
				}
			}
		}

		boolean projectMatches = true;
		if (projectFilterEnabled) {
			boolean globMatches = false;
			for (String projectMatchGlob : ListParser.parseLine(projectFilter)) {
				String pattern = GlobUtils.globToRegex(projectMatchGlob);
				if (projectTitle.matches(pattern)) {
					globMatches = true;
				}
			}
			if (!globMatches) {
				projectMatches = false;
				if (logger.isLoggable(FINE)) {
					logger.log(FINE, LogFormatter.format(trigger) + " Project '" + projectTitle + "' does not match the filter.");
				}
			}
		}

		boolean taskMatches = true;
		if (taskFilterEnabled) {
			boolean globMatches = false;
			for (String taskMatchGlob : ListParser.parseLine(taskFilter.trim())) {
				String pattern = GlobUtils.globToRegex(taskMatchGlob);
				if (taskName.matches(pattern)) {
					globMatches = true;
				}
			}
			if (!globMatches) {
				taskMatches = false;
				if (logger.isLoggable(FINE)) {
					logger.log(FINE, LogFormatter.format(trigger) + " Task '" + taskName + "' does not match the filter.");
				}
			}
		}

		// For example, with the domain filter off, a matching project and a task that fits no
		// glob, the flags are true, true and false, so the result is false.
		return domainMatches && projectMatches && taskMatches;
	}
}
