/*
 * Watches the device calendar and runs flows at a set offset before or after the start and/or end
 * of matching event instances. register adds the trigger as a service listener, observes the
 * calendar events URI and starts a background query; the query finds the earliest upcoming fire
 * time, records that event in scheduledEvents, and sets a wake-up alarm plus a daily refresh
 * alarm. When an alarm intent reaches handleIntent, flows run for the recorded event after any
 * earlier recorded events whose time has passed, and register is called again to schedule the next
 * one. Settings are stored as XML elements and edited through a view that previews the default
 * name live.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.InsertPosition;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.CalendarPickers;
import ch.talnofen.ppam.androidautomagic.util.CalendarProvider;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CalendarEventTrigger extends Trigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(CalendarEventTrigger.class.getName());

	/**
	 * When true, a fire time is computed from each matching event's start time, shifted by
	 * startOffset in the direction given by startOffsetType.
	 */
	private boolean notifyStart = true;
	/**
	 * Offset in milliseconds, since it is added to event timestamps and compared with
	 * System.currentTimeMillis; AFTER adds it, any other type subtracts it (see
	 * findNextExecutionTime).
	 */
	private long startOffset;
	private InsertPosition startOffsetType = InsertPosition.BEFORE;

	/**
	 * Same as notifyStart but relative to the event's end time; off by default, so a new trigger
	 * fires only around starts.
	 */
	private boolean notifyEnd = false;
	private long endOffset;
	private InsertPosition endOffsetType = InsertPosition.AFTER;

	/**
	 * Each text filter is a flag plus a list string; the lists are passed to
	 * CalendarProvider.matchesFilter only through these pairs, and the calendar name list holds
	 * "account:calendar" entries after readXml converts older trigger types.
	 */
	private boolean calendarDisplayNameFilterEnabled = false;
	private String calendarDisplayNameFilterList = "";

	private boolean titleFilterEnabled = false;
	private String titleFilterList = "";

	private boolean descriptionFilterEnabled = false;
	private String descriptionFilterList = "";

	private boolean eventLocationFilterEnabled = false;
	private String eventLocationFilterList = "";

	/**
	 * Both flags go to the instance query and to the filter, so clearing one limits which kinds of
	 * event are considered at all.
	 */
	private boolean allDayEvents = true;
	private boolean regularEvents = true;

	/**
	 * Availability flags are passed to CalendarProvider.matchesFilter; with all three true the
	 * description adds no availability qualifier.
	 */
	private boolean availabilityBusy = true;
	private boolean availabilityFree = true;
	private boolean availabilityTentative = true;

	/**
	 * This flag and likeAlarmClock are passed to AlarmScheduler only for the event alarm; the
	 * daily refresh alarm always uses false for both.
	 */
	private boolean allowInDeviceIdle = true;

	private boolean likeAlarmClock = false;

	/**
	 * Non-null only between register and unregister, which lets register be called again after
	 * every fire without adding a second observer.
	 */
	private ContentObserver calendarObserver;
	/**
	 * The most recent calendar query; scheduleNextCheck cancels it before starting a replacement,
	 * so only the latest query sets alarms.
	 */
	private BackgroundTask2<Long> queryTask;
	/**
	 * Fire time to event, kept in ascending key order by the TreeMap; findNextExecutionTime adds
	 * entries, handleIntent and triggerMissedEvents remove them once handled, and unregister drops
	 * the whole map.
	 */
	private TreeMap<Long, CalendarProvider.CalendarEvent> scheduledEvents;
	/**
	 * PendingIntents of the event alarm and the refresh alarm, kept so unregister can cancel them;
	 * they use request codes getName().hashCode() and that value plus one.
	 */
	private PendingIntent nextExecutionIntent;
	private PendingIntent nextUpdateIntent;

	/**
	 * Builds the name from the saved fields; note the availability arguments are passed in free,
	 * busy, tentative order to match the parameter list, not the field order.
	 */
	@Override
	public String getDefaultName(Context context) {
		return buildDescription(context,
				notifyStart, startOffsetType, startOffset,
				notifyEnd, endOffsetType, endOffset,
				calendarDisplayNameFilterEnabled, calendarDisplayNameFilterList,
				titleFilterEnabled, titleFilterList,
				descriptionFilterEnabled, descriptionFilterList,
				eventLocationFilterEnabled, eventLocationFilterList,
				allDayEvents, regularEvents,
				availabilityFree, availabilityBusy, availabilityTentative);
	}

	/**
	 * Takes every setting as a parameter instead of reading fields so the settings view can
	 * preview names from unsaved control values. Example: start notification with offset 0, no end
	 * notification, no filters and all event kinds gives the exactly-at-start text as the second
	 * argument and the "all" text as the first argument of the name format.
	 */
	private String buildDescription(Context context,
									boolean notifyStart, InsertPosition startOffsetType, long startOffset,
									boolean notifyEnd, InsertPosition endOffsetType, long endOffset,
									boolean calendarDisplayNameFilterEnabled, String calendarDisplayNameFilterList,
									boolean titleFilterEnabled, String titleFilterList,
									boolean descriptionFilterEnabled, String descriptionFilterList,
									boolean eventLocationFilterEnabled, String eventLocationFilterList,
									boolean allDayEvents, boolean regularEvents,
									boolean availabilityFree, boolean availabilityBusy, boolean availabilityTentative) {
		Resources resources = context.getResources();

		StringBuilder startStringBuilder = new StringBuilder(50);
		if (notifyStart) {
			if (startOffset == 0) {
				startStringBuilder.append(resources.getString(R.string.exactly_at_start));
			} else {
				startStringBuilder.append(resources.getString(R.string.calendar_event_start_text,
						DurationFormatter.format(startOffset),
						LocalizedLabels.getLabel("OffsetType." + startOffsetType.name())));
			}
			// The separator is written only when both parts follow, so a single part carries no
			// trailing comma.
			if (notifyEnd) {
				startStringBuilder.append(", ");
			}
		}
		if (notifyEnd) {
			if (endOffset == 0) {
				startStringBuilder.append(resources.getString(R.string.exactly_at_end));
			} else {
				startStringBuilder.append(resources.getString(R.string.calendar_event_end_text,
						DurationFormatter.format(endOffset),
						LocalizedLabels.getLabel("OffsetType." + endOffsetType.name())));
			}
		}

		StringBuilder filterStringBuilder = new StringBuilder(100);
		if (calendarDisplayNameFilterEnabled) {
			filterStringBuilder.append(resources.getString(R.string.calendar_name_filter_prefix, calendarDisplayNameFilterList));
			filterStringBuilder.append(' ');
		}
		if (titleFilterEnabled) {
			filterStringBuilder.append(resources.getString(R.string.calendar_title_filter_prefix, titleFilterList));
			filterStringBuilder.append(' ');
		}
		if (descriptionFilterEnabled) {
			filterStringBuilder.append(resources.getString(R.string.calendar_description_filter_prefix, descriptionFilterList));
			filterStringBuilder.append(' ');
		}
		if (eventLocationFilterEnabled) {
			filterStringBuilder.append(resources.getString(R.string.calendar_location_filter_prefix, eventLocationFilterList));
			filterStringBuilder.append(' ');
		}
		// "all" stands in only when no text filter is enabled; event kind and availability
		// qualifiers are still appended after it.
		if (filterStringBuilder.length() == 0) {
			filterStringBuilder.append(resources.getString(R.string.all));
		}
		// Runs when at least one kind is off; it appends the all-day label when all-day events are
		// on and the regular label otherwise.
		if (!(allDayEvents && regularEvents)) {
			if (allDayEvents) {
				filterStringBuilder.append(' ');
				filterStringBuilder.append(resources.getString(R.string.all_day_events_check_box));
			} else {
				filterStringBuilder.append(' ');
				filterStringBuilder.append(resources.getString(R.string.regular_events_check_box));
			}
		}
		// When any availability is off, every availability that is still on is listed, each
		// preceded by a space.
		if (!(availabilityFree && availabilityBusy && availabilityTentative)) {
			if (availabilityFree) {
				filterStringBuilder.append(' ');
				filterStringBuilder.append(resources.getString(R.string.availability_free_check_box));
			}
			if (availabilityBusy) {
				filterStringBuilder.append(' ');
				filterStringBuilder.append(resources.getString(R.string.availability_busy_check_box));
			}
			if (availabilityTentative) {
				filterStringBuilder.append(' ');
				filterStringBuilder.append(resources.getString(R.string.availability_tentative_check_box));
			}
		}

		// trim drops the trailing space left by the last filter prefix and any leading space from
		// qualifiers appended to an empty builder.
		return resources.getString(R.string.trigger_calendar_event_default_name,
				filterStringBuilder.toString().trim(), startStringBuilder.toString());
	}

	/**
	 * Order matters: the listener is added before scheduling so alarm intents reach handleIntent,
	 * and the observer is created only once per registration cycle. Always returns true;
	 * scheduling failures surface later in the background task.
	 */
	@Override
	public boolean register(final ActionManagerService service) {
		service.addTriggerListener(this);

		scheduleNextCheck(service);

		if (calendarObserver == null) {
			// new Handler() binds to the looper of the thread calling register, so onChange runs
			// on that thread.
			calendarObserver = new ContentObserver(new Handler()) {
				@Override
				public boolean deliverSelfNotifications() {
					return true;
				}

				@Override
				public void onChange(boolean selfChange) {
					// The service is looked up at change time rather than captured from register,
					// since the observer lives across many calls; with no service available the
					// change is only logged.
					ActionManagerService service = ActionManagerHolder.getService();
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " Updating trigger due to possible calendar changes");
					}
					if (service != null) {
						try {
							scheduleNextCheck(service);
						} catch (Exception e) {
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, LogFormatter.format(CalendarEventTrigger.this) + " Could not register next execution", e);
							}
							// Failures are reported to the user as a notification titled with the
							// error string and carrying the trigger name.
							service.showNotification(service.getString(R.string.error_title), getName(), null, -1);
						}
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " Could not update registration, service is not available");
						}
					}
				}
			};
			// With notifyForDescendants false, the platform notifies this observer for changes to
			// the exact events URI or its ancestors.
			service.getContentResolver().registerContentObserver(Uri.parse("content://com.android.calendar/events"), false, calendarObserver);
		}

		return true;
	}

	/**
	 * Acquires a partial wake lock before starting the query and releases it only at the end of
	 * onFinished, so the device stays awake through the query, the missed-event replay and the
	 * alarm setup.
	 */
	private void scheduleNextCheck(final ActionManagerService service) {
		// keep the device awake while the calendar is queried and the alarms are set
		PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		// The tag ties the wake lock to this trigger in WakeLockTracker output.
		final String wakeLockTag = "AM:" + LogFormatter.format(this);
		final WakeLockTracker wakeLockTracker = new WakeLockTracker(service, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag), wakeLockTag);
		wakeLockTracker.acquire();
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " acquired lock");
		}

		// Cancelling the old task and installing the new one happen under one class-wide lock, so
		// two callers (observer and handleIntent) cannot both leave a live task behind.
		synchronized (CalendarEventTrigger.class) {
			if (queryTask != null) {
				// A cancelled task still runs onFinished: getResult then throws
				// InterruptedException, which is logged below, and its own wake lock is still
				// released.
				queryTask.cancel();
			}

			queryTask = new BackgroundTask2<Long>() {
				@Override
				public Long doInBackground() throws InterruptedException {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " starting calendar query");
					}
					// The one-second pause gives a following change in a burst of calendar updates
					// the chance to cancel this task before it queries the provider.
					Thread.sleep(1000);
					return findNextExecutionTime(service);
				}

				@Override
				protected void onFinished() {
					try {
						Long nextExecutionTime = getResult();
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " got next execution time: " + nextExecutionTime);
						}
						AlarmManager alarmManager = ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
						// event_time carries the exact fire time so handleIntent can look the
						// event up in scheduledEvents under the same key.
						Intent triggerIntent = createTriggerIntent();
						if (nextExecutionTime != null) {
							triggerIntent.putExtra("event_time", nextExecutionTime.longValue());
						}
						// FLAG_UPDATE_CURRENT with the name-derived request code reuses the
						// existing PendingIntent and replaces its extras, so a reschedule replaces
						// the previous alarm instead of adding one.
						nextExecutionIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode(), triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
						if (nextExecutionTime != null) {
							// trigger missed events of the past
							triggerMissedEvents(service, System.currentTimeMillis());

							AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, likeAlarmClock,
									AlarmManager.RTC_WAKEUP, nextExecutionTime.longValue(), nextExecutionIntent);
							if (logger.isLoggable(Level.FINE)) {
								logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this)
										+ " register next execution at " + DateFormatUtil.formatDateTime(service, nextExecutionTime.longValue()));
							}
						} else {
							if (logger.isLoggable(Level.FINE)) {
								logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " no next execution time found");
							}
						}

						// The refresh alarm is set whether or not an event was found, so a trigger
						// with nothing in the scanned window still rescans a day later. Its
						// request code is one above the event alarm's, keeping the two
						// PendingIntents apart, and its trigger.update extra makes handleIntent
						// only reschedule.
						Intent triggerIntentUpdate = createTriggerIntent();
						triggerIntentUpdate.putExtra("trigger.update", true);
						nextUpdateIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, triggerIntentUpdate, PendingIntent.FLAG_UPDATE_CURRENT));
						// INTERVAL_DAY is 86,400,000 ms, so the refresh fires one day after this
						// query finished.
						long nextUpdate = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
						AlarmScheduler.schedule(alarmManager, true, false, false, AlarmManager.RTC_WAKEUP, nextUpdate, nextUpdateIntent);
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " register next update at " + DateFormatUtil.formatDateTime(service, nextUpdate));
						}

					} catch (InterruptedException ignored) {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " one more update detected, cancelled reading calendar entries");
						}
					} catch (Throwable e) {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE, LogFormatter.format(CalendarEventTrigger.this) + " could not read calendar entries", e);
						}
						service.showNotification(service.getString(R.string.error_title), getName(), null, -1);
					}

					// Placed after the try/catch so every outcome, including cancellation and
					// errors, releases the lock taken in scheduleNextCheck.
					wakeLockTracker.release(true, false);
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(CalendarEventTrigger.this) + " released lock");
					}
				}
			};

			queryTask.start();
		}
	}

	/**
	 * Tears down in reverse of register: stops the query, removes the observer, cancels both
	 * alarms, removes the listener and forgets recorded events.
	 */
	@Override
	public void unregister(ActionManagerService service) {
		if (queryTask != null) {
			queryTask.cancel();
		}

		if (calendarObserver != null) {
			service.getContentResolver().unregisterContentObserver(calendarObserver);
			calendarObserver = null;
		}

		PendingIntent triggerIntent = nextExecutionIntent;
		// Without a stored PendingIntent, FLAG_NO_CREATE fetches an existing matching one built
		// from the same request code and intent, or yields null when none exists, so nothing new
		// is created just to cancel it.
		if (triggerIntent == null) {
			triggerIntent = PendingIntent.getService(service, getName().hashCode(),
					createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
		}
		if (triggerIntent != null) {
			AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(triggerIntent);
			// Cancelling both the alarm and the PendingIntent itself keeps a later FLAG_NO_CREATE
			// lookup from finding it again.
			triggerIntent.cancel();
			nextExecutionIntent = null;
		}

		triggerIntent = nextUpdateIntent;
		if (triggerIntent == null) {
			// Rebuilds the refresh intent exactly as scheduleNextCheck does, including the update
			// extra, so the lookup matches what was scheduled.
			Intent triggerIntentUpdate = createTriggerIntent();
			triggerIntentUpdate.putExtra("trigger.update", true);
			triggerIntent = PendingIntent.getService(service, getName().hashCode() + 1, triggerIntentUpdate, PendingIntent.FLAG_NO_CREATE);
		}
		if (triggerIntent != null) {
			AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(triggerIntent);
			triggerIntent.cancel();
			nextUpdateIntent = null;
		}

		service.removeTriggerListener(this);

		// Recorded events are discarded, so events missed while unregistered are not replayed
		// after the next register.
		scheduledEvents = null;

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	/**
	 * Queries event instances in a window shifted by the offsets and returns the earliest future
	 * fire time over all matching starts and ends, or null. The window starts at now minus
	 * endOffset for AFTER (now plus it otherwise), so an event that ended shortly before can still
	 * yield a future end time; it ends two days (172,800,000 ms) past now shifted by the start
	 * offset. Example: start offset 300,000 ms BEFORE and an event starting at now+600,000 gives a
	 * candidate at now+300,000.
	 */
	private synchronized Long findNextExecutionTime(ActionManagerService service) {
		long currentTime = System.currentTimeMillis();
		long queryStartTime = System.currentTimeMillis() + ((endOffsetType == InsertPosition.AFTER) ? -endOffset : endOffset);
		long queryEndTime = System.currentTimeMillis() + ((startOffsetType == InsertPosition.AFTER) ? -startOffset : startOffset) + 1000 * 60 * 60 * 24 * 2;

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " Scanning range from " + LogFormatter.formatTime(queryStartTime) + " to " + LogFormatter.formatTime(queryEndTime));
		}
		ArrayList<CalendarProvider.CalendarEvent> calendarEvents = CalendarProvider.getEventInstances(service, queryStartTime, queryEndTime, regularEvents, allDayEvents);
		long nextTimestamp = Long.MAX_VALUE;
		CalendarProvider.CalendarEvent nextCalendarEvent = null;
		// Created lazily so entries from earlier queries stay in place for triggerMissedEvents to
		// replay.
		if (scheduledEvents == null) {
			scheduledEvents = new TreeMap<>();
		}
		for (CalendarProvider.CalendarEvent calendarEvent : calendarEvents) {
			boolean filterMatches = CalendarProvider.matchesFilter(calendarEvent,
					calendarDisplayNameFilterEnabled, calendarDisplayNameFilterList,
					titleFilterEnabled, titleFilterList, descriptionFilterEnabled, descriptionFilterList,
					eventLocationFilterEnabled, eventLocationFilterList, allDayEvents, regularEvents,
					availabilityBusy, availabilityFree, availabilityTentative);
			if (filterMatches) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " Filter matches " + calendarEvent);
				}
				if (notifyStart) {
					long nextStartTimestamp = calendarEvent.getStartTime() + (startOffsetType == InsertPosition.AFTER ? startOffset : -startOffset);
					// Strictly later than now: a time equal to or before the current moment is
					// never scheduled, and with equal candidates the first event iterated is kept.
					if ((nextStartTimestamp > currentTime) && (nextStartTimestamp < nextTimestamp)) {
						nextTimestamp = nextStartTimestamp;
						nextCalendarEvent = calendarEvent;
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(this) + " Potential next execution found at start " + LogFormatter.formatTime(nextStartTimestamp));
						}
					}
				}
				// Checked after the start, so an end time replaces a start candidate only when
				// strictly earlier, possibly for the same event.
				if (notifyEnd) {
					long nextEndTimestamp = calendarEvent.getEndTime() + (endOffsetType == InsertPosition.AFTER ? endOffset : -endOffset);
					if ((nextEndTimestamp > currentTime) && (nextEndTimestamp < nextTimestamp)) {
						nextTimestamp = nextEndTimestamp;
						nextCalendarEvent = calendarEvent;
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(this) + " Potential next execution found at end " + LogFormatter.formatTime(nextEndTimestamp));
						}
					}
				}
			}
		}

		// Only the single earliest event is recorded per query; the map key is the fire time, so a
		// second event at the same time cannot be stored alongside it.
		if (nextCalendarEvent != null) {
			scheduledEvents.put(nextTimestamp, nextCalendarEvent);
		}

		// Long.MAX_VALUE remains only when no candidate was found, which the caller treats as
		// nothing to schedule.
		return (nextTimestamp == Long.MAX_VALUE) ? null : nextTimestamp;
	}

	/**
	 * Explicit component routes the alarm to ActionManagerService; the trigger.source extra
	 * holding the name is what handleIntent uses to tell calendar triggers apart, so renaming a
	 * trigger changes which intents it accepts.
	 */
	private Intent createTriggerIntent() {
		Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_CALENDAR_EVENT");
		intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
		intent.putExtra("trigger.source", getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
		return intent;
	}

	/**
	 * Accepts only intents with this action and this trigger's name. A disabled trigger returns
	 * false without rescheduling. A refresh intent only reschedules; an event intent first replays
	 * older recorded events, then runs the one stored at event_time, and finally calls register to
	 * schedule the next fire.
	 */
	@Override
	public boolean handleIntent(final ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
		Intent triggerIntent = createTriggerIntent();
		if (triggerIntent.getAction().equals(intent.getAction())
				&& triggerIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}

			boolean updateTrigger = intent.getBooleanExtra("trigger.update", false);

			// With no map, for example before any query completed on this instance, no flows run
			// but the trigger is still rescheduled below.
			if (scheduledEvents != null && !updateTrigger) {
				// Missed events are those strictly before this alarm's time; the entry at exactly
				// this time is handled just below. Without an event_time extra the current time is
				// used, which rarely equals a stored key.
				long timestamp = intent.getLongExtra("event_time", System.currentTimeMillis());
				triggerMissedEvents(service, timestamp);

				ExecutionContext executionContext = new ExecutionContext(service);
				final Variables values = new Variables(service.getGlobalVariables(), this);
				// The entry is removed whether or not the event still exists, so one alarm runs
				// its flows at most once, and only when the provider still contains the event.
				CalendarProvider.CalendarEvent calendarEvent = scheduledEvents.remove(timestamp);
				if (calendarEvent != null && CalendarProvider.containsEvent(service, calendarEvent)) {
					values.set(Variables.EVENT_ID, calendarEvent.getId());
					values.set(Variables.EVENT_CALENDAR, calendarEvent.getCalendarDisplayName());
					values.set(Variables.EVENT_TITLE, calendarEvent.getTitle());
					values.set(Variables.EVENT_DESCRIPTION, calendarEvent.getDescription());
					values.set(Variables.EVENT_LOCATION, calendarEvent.getEventLocation());
					values.set(Variables.EVENT_AVAILABILITY, calendarEvent.getAvailability());
					values.set(Variables.EVENT_START, calendarEvent.getStartTime());
					values.set(Variables.EVENT_END, calendarEvent.getEndTime());
					values.set(Variables.EVENT_ALL_DAY, calendarEvent.isAllDay());
					values.set(Variables.EVENT_ACCOUNT_NAME, calendarEvent.getAccountTypeName());
					executeFlows(executionContext, this, values);
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(this) + " event to trigger is not available anymore: " + timestamp);
					}
				}
			}

			// Re-registering adds the listener again and schedules the next check; the observer is
			// kept because its field is already set.
			register(service);

			return true;
		}
		return false;
	}

	/**
	 * Runs flows for every recorded event whose fire time is strictly before the given time, in
	 * ascending time order, and removes each such entry whether or not the event still exists.
	 * Example: entries {1000: A, 2000: B} with argument 2000 run A only and leave B.
	 */
	private void triggerMissedEvents(ActionManagerService service, long currentEventTimestamp) {
		// A local copy keeps the loop on one map even if unregister nulls the field meanwhile.
		TreeMap<Long, CalendarProvider.CalendarEvent> scheduledEvents = this.scheduledEvents;
		if (scheduledEvents != null) {
			for (Iterator<Map.Entry<Long, CalendarProvider.CalendarEvent>> iterator = scheduledEvents.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Long, CalendarProvider.CalendarEvent> entry = iterator.next();
				CalendarProvider.CalendarEvent calendarEvent = entry.getValue();
				long timestamp = entry.getKey();
				// Keys are ascending, but the loop still visits later keys; they are simply kept.
				if (timestamp < currentEventTimestamp) {
					if (CalendarProvider.containsEvent(service, calendarEvent)) {
						ExecutionContext executionContext = new ExecutionContext(service);
						Variables values = new Variables(service.getGlobalVariables(), this);
						values.set(Variables.EVENT_ID, calendarEvent.getId());
						values.set(Variables.EVENT_CALENDAR, calendarEvent.getCalendarDisplayName());
						values.set(Variables.EVENT_TITLE, calendarEvent.getTitle());
						values.set(Variables.EVENT_DESCRIPTION, calendarEvent.getDescription());
						values.set(Variables.EVENT_LOCATION, calendarEvent.getEventLocation());
						values.set(Variables.EVENT_AVAILABILITY, calendarEvent.getAvailability());
						values.set(Variables.EVENT_START, calendarEvent.getStartTime());
						values.set(Variables.EVENT_END, calendarEvent.getEndTime());
						values.set(Variables.EVENT_ALL_DAY, calendarEvent.isAllDay());
						values.set(Variables.EVENT_ACCOUNT_NAME, calendarEvent.getAccountTypeName());

						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(this)
									+ " previous event was not triggered on time probably due to power saving features of the device: " + entry.getKey());
						}
						executeFlows(executionContext, this, values);
					}
					iterator.remove();
				}
			}
		}
	}

	/**
	 * No broadcast actions are listened for; alarm intents reach this trigger through handleIntent
	 * instead.
	 */
	@Override
	public String[] getActions() {
		return EMPTY_STRINGS;
	}

	/**
	 * Writes one element per setting with offset types by enum name; readXml dispatches by tag
	 * name, so the element order here is not relied upon.
	 */
	@Override
	public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer,
						  boolean fullSerialization) throws IOException {
		xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		xmlSerializer.startTag("", "name").text(name).endTag("", "name");
		xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
		xmlSerializer.startTag("", "notifyStart").text(String.valueOf(notifyStart)).endTag("", "notifyStart");
		xmlSerializer.startTag("", "startOffsetType").text(String.valueOf(startOffsetType.name())).endTag("", "startOffsetType");
		xmlSerializer.startTag("", "startOffset").text(String.valueOf(startOffset)).endTag("", "startOffset");
		xmlSerializer.startTag("", "notifyEnd").text(String.valueOf(notifyEnd)).endTag("", "notifyEnd");
		xmlSerializer.startTag("", "endOffsetType").text(String.valueOf(endOffsetType.name())).endTag("", "endOffsetType");
		xmlSerializer.startTag("", "endOffset").text(String.valueOf(endOffset)).endTag("", "endOffset");
		xmlSerializer.startTag("", "calendarDisplayNameFilterEnabled").text(String.valueOf(calendarDisplayNameFilterEnabled)).endTag("", "calendarDisplayNameFilterEnabled");
		xmlSerializer.startTag("", "calendarDisplayNameFilterList").text(calendarDisplayNameFilterList).endTag("", "calendarDisplayNameFilterList");
		xmlSerializer.startTag("", "titleFilterEnabled").text(String.valueOf(titleFilterEnabled)).endTag("", "titleFilterEnabled");
		xmlSerializer.startTag("", "titleFilterList").text(titleFilterList).endTag("", "titleFilterList");
		xmlSerializer.startTag("", "descriptionFilterEnabled").text(String.valueOf(descriptionFilterEnabled)).endTag("", "descriptionFilterEnabled");
		xmlSerializer.startTag("", "descriptionFilterList").text(descriptionFilterList).endTag("", "descriptionFilterList");
		xmlSerializer.startTag("", "eventLocationFilterEnabled").text(String.valueOf(eventLocationFilterEnabled)).endTag("", "eventLocationFilterEnabled");
		xmlSerializer.startTag("", "eventLocationFilterList").text(eventLocationFilterList).endTag("", "eventLocationFilterList");
		xmlSerializer.startTag("", "allDayEvents").text(String.valueOf(allDayEvents)).endTag("", "allDayEvents");
		xmlSerializer.startTag("", "regularEvents").text(String.valueOf(regularEvents)).endTag("", "regularEvents");
		xmlSerializer.startTag("", "availabilityBusy").text(String.valueOf(availabilityBusy)).endTag("", "availabilityBusy");
		xmlSerializer.startTag("", "availabilityFree").text(String.valueOf(availabilityFree)).endTag("", "availabilityFree");
		xmlSerializer.startTag("", "availabilityTentative").text(String.valueOf(availabilityTentative)).endTag("", "availabilityTentative");
		xmlSerializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
		xmlSerializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
	}

	/**
	 * Reads settings until the closing "trigger" tag, routing each text node to the field named by
	 * the most recent start tag; unknown tags are ignored and missing elements keep field
	 * defaults. The type attribute is read from the parser's current start tag before the loop
	 * advances, and older typed triggers are converted into a calendar name filter at the end.
	 */
	@Override
	public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
			throws IOException, XmlPullParserException {
		final String type = parser.getAttributeValue("", "type");
		boolean googleCalendarEventTrigger = "google_calendar_event".equals(type);
		boolean localCalendarEventTrigger = "local_calendar_event".equals(type);

		String currentTag = null;
		String accountFilter = null;
		int eventType;
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {
				currentTag = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				// Conversion happens at the closing tag so it sees the final filter values read
				// from all elements.
				if ("trigger".equals(parser.getName())) {
					// older google/local calendar triggers are converted to a calendar name filter
					if (googleCalendarEventTrigger) {
						// The account filter is the display label for the account type when one is
						// known, else the raw account type string.
						HashMap<String, String> accountLabelMap = AccountPickerHelper.getAccountTypeLabels(service);
						accountFilter = accountLabelMap.get("com.google");
						if (accountFilter == null) {
							accountFilter = "com.google";
						}
						// Entries lacking the account prefix gain it. Example: with label "Acc",
						// the list "Work,Home" becomes "Acc:Work,Acc:Home", while "Acc:Work" stays
						// unchanged.
						if (calendarDisplayNameFilterEnabled) {
							ArrayList<String> paths = ListParser.parseLine(calendarDisplayNameFilterList);
							ArrayList<String> fixedPaths = new ArrayList<>();
							for (String path : paths) {
								if (!path.startsWith(accountFilter + ":")) {
									fixedPaths.add(accountFilter + ":" + path);
								} else {
									fixedPaths.add(path);
								}
							}
							calendarDisplayNameFilterList = ListParser.joinFields(fixedPaths);
						} else {
							// With no name filter set, the trigger is limited to every calendar of
							// that account via the "*" entry.
							calendarDisplayNameFilterEnabled = true;
							calendarDisplayNameFilterList = accountFilter + ":*";
						}
					} else if (localCalendarEventTrigger) {
						HashMap<String, String> accountLabelMap = AccountPickerHelper.getAccountTypeLabels(service);
						// On a non-default calendar provider another account type label is tried
						// first; otherwise, or if it is missing, the LOCAL label, then the raw
						// "LOCAL" string.
						if (!CalendarProvider.isDefaultCalendarProvider(service)) {
							accountFilter = accountLabelMap.get("com.sonyericsson.localcalendar");
						}
						if (accountFilter == null) {
							accountFilter = accountLabelMap.get("LOCAL");
						}
						if (accountFilter == null) {
							accountFilter = "LOCAL";
						}
						if (calendarDisplayNameFilterEnabled) {
							ArrayList<String> paths = ListParser.parseLine(calendarDisplayNameFilterList);
							ArrayList<String> fixedPaths = new ArrayList<>();
							for (String path : paths) {
								if (!path.startsWith(accountFilter + ":")) {
									fixedPaths.add(accountFilter + ":" + path);
								} else {
									fixedPaths.add(path);
								}
							}
							calendarDisplayNameFilterList = ListParser.joinFields(fixedPaths);
						} else {
							calendarDisplayNameFilterEnabled = true;
							calendarDisplayNameFilterList = accountFilter + ":*";
						}

					}
					break;
				} else {
					// Clearing the tag on any other end tag keeps whitespace between elements from
					// being assigned to the previous field.
					currentTag = null;
					continue;
				}
			}

			if (eventType == XmlPullParser.TEXT) {
				String string = parser.getText();

				if (currentTag != null) {
					if ("useDefaultName".equals(currentTag)) {
						useDefaultName = Boolean.parseBoolean(string);
					} else if ("name".equals(currentTag)) {
						name = string;
					} else if ("enabled".equals(currentTag)) {
						enabled = Boolean.parseBoolean(string);
					} else if ("notifyStart".equals(currentTag)) {
						notifyStart = Boolean.parseBoolean(string);
					} else if ("startOffsetType".equals(currentTag)) {
						// Enum.valueOf throws IllegalArgumentException for a name that is not an
						// InsertPosition constant.
						startOffsetType = InsertPosition.valueOf(string);
					} else if ("startOffset".equals(currentTag)) {
						// Parsed over the full long range with 0 given as the default value.
						startOffset = EditTextValidator.parseLongInRange(string, Long.MIN_VALUE, Long.MAX_VALUE, 0);
					} else if ("notifyEnd".equals(currentTag)) {
						notifyEnd = Boolean.parseBoolean(string);
					} else if ("endOffsetType".equals(currentTag)) {
						endOffsetType = InsertPosition.valueOf(string);
					} else if ("endOffset".equals(currentTag)) {
						endOffset = EditTextValidator.parseLongInRange(string, Long.MIN_VALUE, Long.MAX_VALUE, 0);
					} else if ("calendarDisplayNameFilterEnabled".equals(currentTag)) {
						calendarDisplayNameFilterEnabled = Boolean.parseBoolean(string);
					} else if ("calendarDisplayNameFilterList".equals(currentTag)) {
						calendarDisplayNameFilterList = string;
					} else if ("titleFilterEnabled".equals(currentTag)) {
						titleFilterEnabled = Boolean.parseBoolean(string);
					} else if ("titleFilterList".equals(currentTag)) {
						titleFilterList = string;
					} else if ("descriptionFilterEnabled".equals(currentTag)) {
						descriptionFilterEnabled = Boolean.parseBoolean(string);
					} else if ("descriptionFilterList".equals(currentTag)) {
						descriptionFilterList = string;
					} else if ("eventLocationFilterEnabled".equals(currentTag)) {
						eventLocationFilterEnabled = Boolean.parseBoolean(string);
					} else if ("eventLocationFilterList".equals(currentTag)) {
						eventLocationFilterList = string;
					} else if ("allDayEvents".equals(currentTag)) {
						allDayEvents = Boolean.parseBoolean(string);
					} else if ("regularEvents".equals(currentTag)) {
						regularEvents = Boolean.parseBoolean(string);
					} else if ("availabilityBusy".equals(currentTag)) {
						availabilityBusy = Boolean.parseBoolean(string);
					} else if ("availabilityFree".equals(currentTag)) {
						availabilityFree = Boolean.parseBoolean(string);
					} else if ("availabilityTentative".equals(currentTag)) {
						availabilityTentative = Boolean.parseBoolean(string);
					} else if ("allowInDeviceIdle".equals(currentTag)) {
						allowInDeviceIdle = Boolean.parseBoolean(string);
					} else if ("likeAlarmClock".equals(currentTag)) {
						likeAlarmClock = Boolean.parseBoolean(string);
					}
				}
			}
		}
	}

	/**
	 * Inflates the layout into root and fills it from the edited trigger when it is a
	 * CalendarEventTrigger, otherwise with defaults. Spinner labels are built in
	 * InsertPosition.values() order, so a spinner position is the enum ordinal; the listeners and
	 * saveSettingsView convert positions back by indexing values().
	 */
	@Override
	public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup root, final Trigger2 trigger) {
		LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(R.layout.trigger_calendar_event, root);

		final InsertPosition[] insertPositions = InsertPosition.values();
		List<String> labels = new ArrayList<>();
		for (InsertPosition insertPosition : insertPositions) {
			labels.add(LocalizedLabels.getLabel("OffsetType." + insertPosition.name()));
		}

		// One adapter serves both spinners; both show the same offset type labels.
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(triggerActivity, android.R.layout.simple_spinner_item,
				labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final CheckBox notifyStartBox = root.findViewById(R.id.notify_start_check_box);
		final EditText startOffsetEdit = root.findViewById(R.id.start_duration_offset_edit_text);
		final Spinner startOffsetSpinner = root.findViewById(R.id.start_offset_type_spinner);
		startOffsetSpinner.setAdapter(adapter);

		final CheckBox notifyEndBox = root.findViewById(R.id.notify_end_check_box);
		final EditText endOffsetEdit = root.findViewById(R.id.end_duration_offset_edit_text);
		final Spinner endOffsetSpinner = root.findViewById(R.id.end_offset_type_spinner);
		endOffsetSpinner.setAdapter(adapter);

		final CheckBox calendarNameBox = root.findViewById(R.id.calendar_display_name_filter_check_box);
		final EditText calendarNameEdit = root.findViewById(R.id.calendar_display_name_filter_edit_text);
		final Button calendarNameButton = root.findViewById(R.id.calendar_display_name_filter_button);

		final CheckBox titleBox = root.findViewById(R.id.title_filter_check_box);
		final EditText titleEdit = root.findViewById(R.id.title_filter_edit_text);
		final Button titleButton = root.findViewById(R.id.title_filter_button);

		final CheckBox descriptionBox = root.findViewById(R.id.description_filter_check_box);
		final EditText descriptionEdit = root.findViewById(R.id.description_filter_edit_text);

		final CheckBox locationBox = root.findViewById(R.id.event_location_filter_check_box);
		final EditText locationEdit = root.findViewById(R.id.event_location_filter_edit_text);
		final Button locationButton = root.findViewById(R.id.event_location_filter_button);

		final CheckBox allDayBox = root.findViewById(R.id.all_day_events_check_box);
		final CheckBox regularBox = root.findViewById(R.id.regular_events_check_box);

		final CheckBox availabilityFreeBox = root.findViewById(R.id.availability_free_check_box);
		final CheckBox availabilityBusyBox = root.findViewById(R.id.availability_busy_check_box);
		final CheckBox availabilityTentativeBox = root.findViewById(R.id.availability_tentative_check_box);

		final CheckBox allowInDeviceIdleBox = root.findViewById(R.id.allow_in_device_idle_check_box);
		final CheckBox likeAlarmClockBox = root.findViewById(R.id.like_alarm_clock_check_box);

		if (trigger instanceof CalendarEventTrigger) {
			CalendarEventTrigger calendarEventTrigger = (CalendarEventTrigger) trigger;
			notifyStartBox.setChecked(calendarEventTrigger.notifyStart);
			startOffsetEdit.setText(DurationFormatter.format(calendarEventTrigger.startOffset));
			startOffsetSpinner.setSelection(calendarEventTrigger.startOffsetType.ordinal());
			notifyEndBox.setChecked(calendarEventTrigger.notifyEnd);
			endOffsetEdit.setText(DurationFormatter.format(calendarEventTrigger.endOffset));
			endOffsetSpinner.setSelection(calendarEventTrigger.endOffsetType.ordinal());
			calendarNameBox.setChecked(calendarEventTrigger.calendarDisplayNameFilterEnabled);
			calendarNameEdit.setText(String.valueOf(calendarEventTrigger.calendarDisplayNameFilterList));
			titleBox.setChecked(calendarEventTrigger.titleFilterEnabled);
			titleEdit.setText(String.valueOf(calendarEventTrigger.titleFilterList));
			descriptionBox.setChecked(calendarEventTrigger.descriptionFilterEnabled);
			descriptionEdit.setText(String.valueOf(calendarEventTrigger.descriptionFilterList));
			locationBox.setChecked(calendarEventTrigger.eventLocationFilterEnabled);
			locationEdit.setText(String.valueOf(calendarEventTrigger.eventLocationFilterList));
			allDayBox.setChecked(calendarEventTrigger.allDayEvents);
			regularBox.setChecked(calendarEventTrigger.regularEvents);
			availabilityBusyBox.setChecked(calendarEventTrigger.availabilityBusy);
			availabilityFreeBox.setChecked(calendarEventTrigger.availabilityFree);
			availabilityTentativeBox.setChecked(calendarEventTrigger.availabilityTentative);
			allowInDeviceIdleBox.setChecked(calendarEventTrigger.allowInDeviceIdle);
			likeAlarmClockBox.setChecked(calendarEventTrigger.likeAlarmClock);
		} else {
			// New triggers start with a five minute offset before the start and the end
			// notification off, matching the field defaults except for the offset.
			startOffsetEdit.setText("5m");
			notifyStartBox.setChecked(true);
			startOffsetSpinner.setSelection(InsertPosition.BEFORE.ordinal());
			endOffsetEdit.setText("5m");
			notifyEndBox.setChecked(false);
			endOffsetSpinner.setSelection(InsertPosition.AFTER.ordinal());
			calendarNameBox.setChecked(false);
			titleBox.setChecked(false);
			descriptionBox.setChecked(false);
			locationBox.setChecked(false);
			allDayBox.setChecked(true);
			regularBox.setChecked(true);
			availabilityBusyBox.setChecked(true);
			availabilityFreeBox.setChecked(true);
			availabilityTentativeBox.setChecked(true);
			allowInDeviceIdleBox.setChecked(true);
			likeAlarmClockBox.setChecked(false);
		}

		// Enabled state is applied once before listeners are attached, so controls of unchecked
		// options start disabled.
		updateEnabledState(notifyStartBox, startOffsetEdit, startOffsetSpinner, notifyEndBox, endOffsetEdit, endOffsetSpinner,
				calendarNameBox, calendarNameEdit, calendarNameButton,
				titleBox, titleEdit, titleButton,
				descriptionBox, descriptionEdit,
				locationBox, locationEdit, locationButton);

		calendarNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarPickers.selectCalendars(triggerActivity, calendarNameEdit);
			}
		});

		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarPickers.selectEventTitles(triggerActivity, titleEdit);
			}
		});

		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalendarPickers.selectEventLocations(triggerActivity, locationEdit);
			}
		});

		// Every text change recomputes the default name from the current, unsaved control values
		// rather than from the trigger's fields.
		SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				TriggerActivity activity = triggerActivity;
				activity.setDefaultName(buildDescription(activity,
						notifyStartBox.isChecked(),
						InsertPosition.values()[startOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(startOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						notifyEndBox.isChecked(),
						InsertPosition.values()[endOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(endOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						calendarNameBox.isChecked(), calendarNameEdit.getText().toString(),
						titleBox.isChecked(), titleEdit.getText().toString(),
						descriptionBox.isChecked(), descriptionEdit.getText().toString(),
						locationBox.isChecked(), locationEdit.getText().toString(),
						allDayBox.isChecked(), regularBox.isChecked(),
						availabilityFreeBox.isChecked(), availabilityBusyBox.isChecked(), availabilityTentativeBox.isChecked()));
			}
		};
		startOffsetEdit.addTextChangedListener(textWatcher);
		endOffsetEdit.addTextChangedListener(textWatcher);
		calendarNameEdit.addTextChangedListener(textWatcher);
		titleEdit.addTextChangedListener(textWatcher);
		descriptionEdit.addTextChangedListener(textWatcher);
		locationEdit.addTextChangedListener(textWatcher);
		startOffsetEdit.addTextChangedListener(textWatcher);
		endOffsetEdit.addTextChangedListener(textWatcher);

		// Toggling a box refreshes enabled state first, then the preview name; the idle and alarm
		// clock boxes get no listener since they do not affect the name.
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateEnabledState(notifyStartBox, startOffsetEdit, startOffsetSpinner, notifyEndBox, endOffsetEdit, endOffsetSpinner,
						calendarNameBox, calendarNameEdit, calendarNameButton,
						titleBox, titleEdit, titleButton,
						descriptionBox, descriptionEdit,
						locationBox, locationEdit, locationButton);

				TriggerActivity activity = triggerActivity;
				activity.setDefaultName(buildDescription(activity,
						notifyStartBox.isChecked(),
						InsertPosition.values()[startOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(startOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						notifyEndBox.isChecked(),
						InsertPosition.values()[endOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(endOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						calendarNameBox.isChecked(), calendarNameEdit.getText().toString(),
						titleBox.isChecked(), titleEdit.getText().toString(),
						descriptionBox.isChecked(), descriptionEdit.getText().toString(),
						locationBox.isChecked(), locationEdit.getText().toString(),
						allDayBox.isChecked(), regularBox.isChecked(),
						availabilityFreeBox.isChecked(), availabilityBusyBox.isChecked(), availabilityTentativeBox.isChecked()));
			}
		};

		// Changing an offset type only changes the preview name.
		AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TriggerActivity activity = triggerActivity;
				activity.setDefaultName(buildDescription(activity,
						notifyStartBox.isChecked(),
						InsertPosition.values()[startOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(startOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						notifyEndBox.isChecked(),
						InsertPosition.values()[endOffsetSpinner.getSelectedItemPosition()],
						EditTextValidator.readDurationInRange(endOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
						calendarNameBox.isChecked(), calendarNameEdit.getText().toString(),
						titleBox.isChecked(), titleEdit.getText().toString(),
						descriptionBox.isChecked(), descriptionEdit.getText().toString(),
						locationBox.isChecked(), locationEdit.getText().toString(),
						allDayBox.isChecked(), regularBox.isChecked(),
						availabilityFreeBox.isChecked(), availabilityBusyBox.isChecked(), availabilityTentativeBox.isChecked()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		startOffsetSpinner.setOnItemSelectedListener(itemSelectedListener);
		endOffsetSpinner.setOnItemSelectedListener(itemSelectedListener);

		notifyStartBox.setOnCheckedChangeListener(onCheckedChangeListener);
		notifyEndBox.setOnCheckedChangeListener(onCheckedChangeListener);
		calendarNameBox.setOnCheckedChangeListener(onCheckedChangeListener);
		titleBox.setOnCheckedChangeListener(onCheckedChangeListener);
		descriptionBox.setOnCheckedChangeListener(onCheckedChangeListener);
		locationBox.setOnCheckedChangeListener(onCheckedChangeListener);
		allDayBox.setOnCheckedChangeListener(onCheckedChangeListener);
		regularBox.setOnCheckedChangeListener(onCheckedChangeListener);
		availabilityBusyBox.setOnCheckedChangeListener(onCheckedChangeListener);
		availabilityFreeBox.setOnCheckedChangeListener(onCheckedChangeListener);
		availabilityTentativeBox.setOnCheckedChangeListener(onCheckedChangeListener);

		// Sets the preview name once after filling the controls.
		triggerActivity.setDefaultName(this.buildDescription(triggerActivity,
				notifyStartBox.isChecked(),
				InsertPosition.values()[startOffsetSpinner.getSelectedItemPosition()],
				EditTextValidator.readDurationInRange(startOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
				notifyEndBox.isChecked(),
				InsertPosition.values()[endOffsetSpinner.getSelectedItemPosition()],
				EditTextValidator.readDurationInRange(endOffsetEdit, Long.MIN_VALUE, Long.MAX_VALUE, 0),
				calendarNameBox.isChecked(), calendarNameEdit.getText().toString(),
				titleBox.isChecked(), titleEdit.getText().toString(),
				descriptionBox.isChecked(), descriptionEdit.getText().toString(),
				locationBox.isChecked(), locationEdit.getText().toString(),
				allDayBox.isChecked(), regularBox.isChecked(),
				availabilityFreeBox.isChecked(), availabilityBusyBox.isChecked(), availabilityTentativeBox.isChecked()));
	}

	/**
	 * Each input and its picker button are enabled only while their checkbox is checked; the
	 * description filter has no picker button.
	 */
	private void updateEnabledState(CheckBox notifyStartBox, EditText startOffsetEdit, Spinner startOffsetSpinner,
									CheckBox notifyEndBox, EditText endOffsetEdit, Spinner endOffsetSpinner,
									CheckBox calendarNameBox, EditText calendarNameEdit, Button calendarNameButton,
									CheckBox titleBox, EditText titleEdit, Button titleButton,
									CheckBox descriptionBox, EditText descriptionEdit,
									CheckBox locationBox, EditText locationEdit, Button locationButton) {
		startOffsetEdit.setEnabled(notifyStartBox.isChecked());
		startOffsetSpinner.setEnabled(notifyStartBox.isChecked());

		endOffsetEdit.setEnabled(notifyEndBox.isChecked());
		endOffsetSpinner.setEnabled(notifyEndBox.isChecked());

		calendarNameEdit.setEnabled(calendarNameBox.isChecked());
		calendarNameButton.setEnabled(calendarNameBox.isChecked());

		titleEdit.setEnabled(titleBox.isChecked());
		titleButton.setEnabled(titleBox.isChecked());

		descriptionEdit.setEnabled(descriptionBox.isChecked());

		locationEdit.setEnabled(locationBox.isChecked());
		locationButton.setEnabled(locationBox.isChecked());
	}

	/**
	 * Copies control values into the fields; offset types come from spinner positions indexed into
	 * InsertPosition.values(), matching the label order built in initSettingsView.
	 */
	@Override
	public void saveSettingsView(ViewGroup root) {
		notifyStart = ((CheckBox) root.findViewById(R.id.notify_start_check_box)).isChecked();
		startOffset = EditTextValidator.readDurationInRange((EditText) root.findViewById(R.id.start_duration_offset_edit_text),
				Long.MIN_VALUE, Long.MAX_VALUE, 0);
		startOffsetType = InsertPosition.values()[((Spinner) root.findViewById(R.id.start_offset_type_spinner)).getSelectedItemPosition()];
		notifyEnd = ((CheckBox) root.findViewById(R.id.notify_end_check_box)).isChecked();
		endOffset = EditTextValidator.readDurationInRange((EditText) root.findViewById(R.id.end_duration_offset_edit_text),
				Long.MIN_VALUE, Long.MAX_VALUE, 0);
		endOffsetType = InsertPosition.values()[((Spinner) root.findViewById(R.id.end_offset_type_spinner)).getSelectedItemPosition()];
		calendarDisplayNameFilterEnabled = ((CheckBox) root.findViewById(R.id.calendar_display_name_filter_check_box)).isChecked();
		calendarDisplayNameFilterList = ((EditText) root.findViewById(R.id.calendar_display_name_filter_edit_text)).getText().toString();
		titleFilterEnabled = ((CheckBox) root.findViewById(R.id.title_filter_check_box)).isChecked();
		titleFilterList = ((EditText) root.findViewById(R.id.title_filter_edit_text)).getText().toString();
		descriptionFilterEnabled = ((CheckBox) root.findViewById(R.id.description_filter_check_box)).isChecked();
		descriptionFilterList = ((EditText) root.findViewById(R.id.description_filter_edit_text)).getText().toString();
		eventLocationFilterEnabled = ((CheckBox) root.findViewById(R.id.event_location_filter_check_box)).isChecked();
		eventLocationFilterList = ((EditText) root.findViewById(R.id.event_location_filter_edit_text)).getText().toString();
		allDayEvents = ((CheckBox) root.findViewById(R.id.all_day_events_check_box)).isChecked();
		regularEvents = ((CheckBox) root.findViewById(R.id.regular_events_check_box)).isChecked();
		availabilityFree = ((CheckBox) root.findViewById(R.id.availability_free_check_box)).isChecked();
		availabilityBusy = ((CheckBox) root.findViewById(R.id.availability_busy_check_box)).isChecked();
		availabilityTentative = ((CheckBox) root.findViewById(R.id.availability_tentative_check_box)).isChecked();
		allowInDeviceIdle = ((CheckBox) root.findViewById(R.id.allow_in_device_idle_check_box)).isChecked();
		likeAlarmClock = ((CheckBox) root.findViewById(R.id.like_alarm_clock_check_box)).isChecked();
	}

	/**
	 * Compares the stored settings plus the superclass state; runtime state such as the observer,
	 * task, recorded events and PendingIntents is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		CalendarEventTrigger that = (CalendarEventTrigger) o;

		if (notifyStart != that.notifyStart) return false;
		if (startOffset != that.startOffset) return false;
		if (notifyEnd != that.notifyEnd) return false;
		if (endOffset != that.endOffset) return false;
		if (calendarDisplayNameFilterEnabled != that.calendarDisplayNameFilterEnabled) return false;
		if (titleFilterEnabled != that.titleFilterEnabled) return false;
		if (descriptionFilterEnabled != that.descriptionFilterEnabled) return false;
		if (eventLocationFilterEnabled != that.eventLocationFilterEnabled) return false;
		if (allDayEvents != that.allDayEvents) return false;
		if (regularEvents != that.regularEvents) return false;
		if (availabilityBusy != that.availabilityBusy) return false;
		if (availabilityFree != that.availabilityFree) return false;
		if (availabilityTentative != that.availabilityTentative) return false;
		if (allowInDeviceIdle != that.allowInDeviceIdle) return false;
		if (likeAlarmClock != that.likeAlarmClock) return false;
		if (startOffsetType != that.startOffsetType) return false;
		if (endOffsetType != that.endOffsetType) return false;
		if (!calendarDisplayNameFilterList.equals(that.calendarDisplayNameFilterList)) return false;
		if (!titleFilterList.equals(that.titleFilterList)) return false;
		if (!descriptionFilterList.equals(that.descriptionFilterList)) return false;
		//noinspection RedundantIfStatement
		if (!eventLocationFilterList.equals(that.eventLocationFilterList)) return false;

		return true;
	}

	/**
	 * Uses the same settings as equals, folding each long offset by XORing its upper and lower 32
	 * bits.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (notifyStart ? 1 : 0);
		result = 31 * result + startOffsetType.hashCode();
		result = 31 * result + (int) (startOffset ^ (startOffset >>> 32));
		result = 31 * result + (notifyEnd ? 1 : 0);
		result = 31 * result + endOffsetType.hashCode();
		result = 31 * result + (int) (endOffset ^ (endOffset >>> 32));
		result = 31 * result + (calendarDisplayNameFilterEnabled ? 1 : 0);
		result = 31 * result + (titleFilterEnabled ? 1 : 0);
		result = 31 * result + (descriptionFilterEnabled ? 1 : 0);
		result = 31 * result + (eventLocationFilterEnabled ? 1 : 0);
		result = 31 * result + calendarDisplayNameFilterList.hashCode();
		result = 31 * result + titleFilterList.hashCode();
		result = 31 * result + descriptionFilterList.hashCode();
		result = 31 * result + eventLocationFilterList.hashCode();
		result = 31 * result + (allDayEvents ? 1 : 0);
		result = 31 * result + (regularEvents ? 1 : 0);
		result = 31 * result + (availabilityBusy ? 1 : 0);
		result = 31 * result + (availabilityFree ? 1 : 0);
		result = 31 * result + (availabilityTentative ? 1 : 0);
		result = 31 * result + (allowInDeviceIdle ? 1 : 0);
		result = 31 * result + (likeAlarmClock ? 1 : 0);
		return result;
	}

	/**
	 * Searches the name and the four filter lists, so a search can find a trigger by a calendar,
	 * title, description or location it filters on.
	 */
	@Override
	public boolean matchesFilter(StringMatcher stringMatcher) {
		return stringMatcher.matches(getName(),
				calendarDisplayNameFilterList, titleFilterList, descriptionFilterList, eventLocationFilterList);
	}

	/**
	 * Adds the event variables that handleIntent and triggerMissedEvents set before running flows.
	 */
	@Override
	public Set<SettingKey> getVariables() {
		Set<SettingKey> keys = super.getVariables();
		keys.add(Variables.EVENT_ID);
		keys.add(Variables.EVENT_CALENDAR);
		keys.add(Variables.EVENT_TITLE);
		keys.add(Variables.EVENT_DESCRIPTION);
		keys.add(Variables.EVENT_LOCATION);
		keys.add(Variables.EVENT_AVAILABILITY);
		keys.add(Variables.EVENT_START);
		keys.add(Variables.EVENT_END);
		keys.add(Variables.EVENT_ALL_DAY);
		keys.add(Variables.EVENT_ACCOUNT_NAME);
		return keys;
	}

	/**
	 * Calendar read permission is required regardless of the settings in root, since every query
	 * reads event instances.
	 */
	@Override
	public RequiredPermissions getRequiredPermissions(ViewGroup root) {
		return new RequiredPermissions(Permission.READ_CALENDAR);
	}
}
