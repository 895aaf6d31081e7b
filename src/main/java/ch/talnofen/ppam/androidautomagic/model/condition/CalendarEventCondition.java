/*
 * Implements a flow condition that is true when a calendar event instance falls in a time window
 * around the current moment and passes the configured calendar, title, description, location,
 * event-kind and availability filters. execute queries the calendar on a background task, picks
 * one matching event by the chosen tie rule, writes its details into flow variables and reports
 * the outcome to the flow through conditionEvaluated. The same settings move through writeXml and
 * readXml as one element per field, through createView and readFromView between the fields and the
 * editor widgets, and through buildDescription into the default name. The editor listeners rebuild
 * that name from widget state, so the name shown while editing matches what getDefaultName gives
 * for the same values.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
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

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.InsertPosition;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.CalendarPickers;
import ch.talnofen.ppam.androidautomagic.util.CalendarProvider;
import ch.talnofen.ppam.androidautomagic.util.CalendarProvider.CalendarAvailability;
import ch.talnofen.ppam.androidautomagic.util.CalendarProvider.CalendarEvent;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds its settings as plain mutable fields, which readXml and readFromView write. execute reads
 * some of them at once and the rest only when the background task finishes, so a change in between
 * would mix old and new settings in one evaluation.
 */
public class CalendarEventCondition extends Condition {

  /**
   * Every FINE message in this class is built only after an isLoggable check, so the string
   * concatenation costs nothing when fine logging is off.
   */
  private static final Logger LOG = Logger.getLogger(CalendarEventCondition.class.getName());

  /**
   * BEFORE or AFTER the event start; in execute AFTER subtracts startOffset from the current time
   * to get the window's upper bound, and BEFORE adds it.
   */
  private InsertPosition startOffsetType = InsertPosition.BEFORE;
  /**
   * Added to or subtracted from System.currentTimeMillis(), so it is in milliseconds; 0 is
   * described as exactly at start rather than as a duration.
   */
  private long startOffset;
  /**
   * The same choice for the event end; in execute it shifts the window's lower bound instead of
   * the upper one.
   */
  private InsertPosition endOffsetType = InsertPosition.AFTER;
  /**
   * End offset in the same milliseconds; 0 is described as exactly at end.
   */
  private long endOffset;
  /**
   * Each text filter has an enabled flag and a list text. The text is kept while the flag is off
   * and takes effect only when the flag is on.
   */
  private boolean calendarNameFilterEnabled = false;
  private boolean titleFilterEnabled = false;
  private boolean descriptionFilterEnabled = false;
  private boolean eventLocationFilterEnabled = false;
  /**
   * Raw list text as typed or imported, which may hold variables that execute resolves on each
   * run. The import conversion in readXml treats the calendar list as ListParser fields of the
   * form key:calendar.
   */
  private String calendarNameFilterList = "";
  private String titleFilterList = "";
  private String descriptionFilterList = "";
  private String eventLocationFilterList = "";
  /**
   * Event kinds to include; both flags go to the calendar query and again to matchesFilter.
   */
  private boolean allDayEvents = true;
  private boolean regularEvents = true;
  /**
   * Availability values an event may have and still match; with all three true the description
   * adds no availability labels.
   */
  private boolean availabilityBusy = true;
  private boolean availabilityFree = true;
  private boolean availabilityTentative = true;
  /**
   * Chooses which event to keep when several match in one evaluation.
   */
  private MultipleEventHandling multipleEventHandling = MultipleEventHandling.FIRST;

  /**
   * Passes the stored fields, while the editor listeners pass widget state to the same
   * buildDescription, so both give the same text for the same settings.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildDescription(context,
                            startOffsetType,
                            startOffset,
                            endOffsetType,
                            endOffset,
                            calendarNameFilterEnabled,
                            calendarNameFilterList,
                            titleFilterEnabled,
                            titleFilterList,
                            descriptionFilterEnabled,
                            descriptionFilterList,
                            eventLocationFilterEnabled,
                            eventLocationFilterList,
                            allDayEvents,
                            regularEvents,
                            availabilityFree,
                            availabilityBusy,
                            availabilityTentative);
  }

  /**
   * Takes every setting as a parameter rather than reading the fields, so the editor can preview
   * the name for widget values that are not yet saved. The result is the resource pattern filled
   * with the filter text first and the offset text second.
   */
  private String buildDescription(Context context,
                                  InsertPosition startOffsetType,
                                  long startOffset,
                                  InsertPosition endOffsetType,
                                  long endOffset,
                                  boolean calendarNameFilterEnabled,
                                  String calendarNameFilterList,
                                  boolean titleFilterEnabled,
                                  String titleFilterList,
                                  boolean descriptionFilterEnabled,
                                  String descriptionFilterList,
                                  boolean eventLocationFilterEnabled,
                                  String eventLocationFilterList,
                                  boolean allDayEvents,
                                  boolean regularEvents,
                                  boolean availabilityFree,
                                  boolean availabilityBusy,
                                  boolean availabilityTentative) {

    // All wording comes from string resources, so the description follows the device language;
    // offset-type labels come from LocalizedLabels under "OffsetType." plus the enum constant
    // name.
    final Resources r = context.getResources();

    StringBuilder startOffsetDesc = new StringBuilder(50);
    // A zero offset gets its own phrase. Any non-zero value, negative ones included, is formatted
    // by DurationFormatter and paired with the BEFORE or AFTER label.
    if (startOffset == 0) {
      startOffsetDesc.append(r.getString(R.string.exactly_at_start));
    } else {
      startOffsetDesc.append(r.getString(R.string.calendar_event_start_text,
                                         DurationFormatter.format(startOffset),
                                         LocalizedLabels.getLabel(
                                             "OffsetType." + startOffsetType.name())));
    }
    // The end phrase is appended to the same builder, so startOffsetDesc ends up holding both
    // halves: the start phrase, a comma and space, then the end phrase.
    startOffsetDesc.append(", ");
    if (endOffset == 0) {
      startOffsetDesc.append(r.getString(R.string.exactly_at_end));
    } else {
      startOffsetDesc.append(r.getString(R.string.calendar_event_end_text,
                                         DurationFormatter.format(endOffset),
                                         LocalizedLabels.getLabel("OffsetType." + endOffsetType.name())));
    }

    // Each enabled filter adds its prefix string with the raw, unresolved list text, followed by a
    // space; the final trailing space is removed by trim at the end.
    StringBuilder eventFilterDesc = new StringBuilder(100);
    if (calendarNameFilterEnabled) {
      eventFilterDesc.append(r.getString(R.string.calendar_name_filter_prefix, calendarNameFilterList));
      eventFilterDesc.append(' ');
    }
    if (titleFilterEnabled) {
      eventFilterDesc.append(r.getString(R.string.calendar_title_filter_prefix, titleFilterList));
      eventFilterDesc.append(' ');
    }
    if (descriptionFilterEnabled) {
      eventFilterDesc.append(r.getString(R.string.calendar_description_filter_prefix, descriptionFilterList));
      eventFilterDesc.append(' ');
    }
    if (eventLocationFilterEnabled) {
      eventFilterDesc.append(r.getString(R.string.calendar_location_filter_prefix, eventLocationFilterList));
      eventFilterDesc.append(' ');
    }
    // With no text filter enabled the description says all instead of being empty; kind and
    // availability labels below are still appended after it.
    if (eventFilterDesc.length() == 0) {
      eventFilterDesc.append(r.getString(R.string.all));
    }

    // Kind labels are added only when at least one kind is unchecked: the all-day label if all-day
    // events remain checked, otherwise the regular-events label.
    if (!allDayEvents || !regularEvents) {
      if (allDayEvents) {
        eventFilterDesc.append(' ');
        eventFilterDesc.append(r.getString(R.string.all_day_events_check_box));
      } else {
        eventFilterDesc.append(' ');
        eventFilterDesc.append(r.getString(R.string.regular_events_check_box));
      }
    }

    // When any availability box is unchecked, the labels of those still checked are appended in
    // free, busy, tentative order. Example: busy off gives the free label and then the tentative
    // label.
    if (!availabilityFree || !availabilityBusy || !availabilityTentative) {
      if (availabilityFree) {
        eventFilterDesc.append(' ');
        eventFilterDesc.append(r.getString(R.string.availability_free_check_box));
      }
      if (availabilityBusy) {
        eventFilterDesc.append(' ');
        eventFilterDesc.append(r.getString(R.string.availability_busy_check_box));
      }
      if (availabilityTentative) {
        eventFilterDesc.append(' ');
        eventFilterDesc.append(r.getString(R.string.availability_tentative_check_box));
      }
    }

    // The trimmed filter text fills the first placeholder and the combined offset phrase the
    // second.
    return r.getString(R.string.condition_calendar_event_default_name,
                       eventFilterDesc.toString().trim(),
                       startOffsetDesc.toString());
  }

  /**
   * Returns at once when the calendar is available; the result reaches the flow later through
   * conditionEvaluated from the background task. When it is not available, the condition is
   * reported false straight away with an ActionError and no query is made.
   */
  @Override
  public void execute(final Flow flow,
                       final FlowContext context,
                       final FlowConnection connection,
                       final FlowItem item,
                       final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();
    CalendarAvailability calendarAvailability = CalendarProvider.checkCalendarAvailability(service);
    if (calendarAvailability == CalendarAvailability.AVAILABLE) {

      // The window is anchored at the current time: the end offset moves the lower bound and the
      // start offset the upper bound. With the editor defaults, 5m BEFORE start and 5m AFTER end,
      // and now = T, from = T - 300000 ms and to = T + 300000 ms.
      long tempStartOffset = System.currentTimeMillis();
      // AFTER subtracts and BEFORE adds, and a negative offset reverses the shift: an end offset
      // of -5m with AFTER gives from = now + 5 minutes.
      if (endOffsetType == InsertPosition.AFTER) {
        tempStartOffset -= endOffset;
      } else {
        tempStartOffset += endOffset;
      }
      final long from = tempStartOffset;

      // currentTimeMillis is read a second time, so the two bounds can be apart from their offsets
      // by the few milliseconds between the two calls.
      long tempEndOffset = System.currentTimeMillis();
      if (startOffsetType == InsertPosition.AFTER) {
        tempEndOffset -= startOffset;
      } else {
        tempEndOffset += startOffset;
      }
      final long to = tempEndOffset;

      // The task keeps the resolved filter text in its own fields: doInBackground fills them and
      // onFinished reads them, so variables are resolved once per evaluation.
      new BackgroundTask2<ArrayList<CalendarEvent>>() {

        private String calendarNameFilterText;
        private String titleFilterText;
        private String descriptionFilterText;
        private String locationFilterText;

        @Override
        public ArrayList<CalendarEvent> doInBackground() {
          // Variables in the filter lists are resolved against this flow's context, so stored
          // lists can hold placeholders whose values change per run; the condition's own list
          // fields are not changed.
          calendarNameFilterText = VariableResolver.formatWithFlowContext(context, calendarNameFilterList);
          titleFilterText = VariableResolver.formatWithFlowContext(context, titleFilterList);
          descriptionFilterText = VariableResolver.formatWithFlowContext(context, descriptionFilterList);
          locationFilterText = VariableResolver.formatWithFlowContext(context, eventLocationFilterList);

          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE,
                    LogFormatter.format(flow, CalendarEventCondition.this) + " checking date range = " + new Date(from) + " to " + new Date(to));
          }

          // Only the time window and the two kind flags go to the query; the text and availability
          // filters are applied per event afterwards in onFinished.
          return CalendarProvider.getEventInstances(service,
                                    from,
                                    to,
                                    regularEvents,
                                    allDayEvents);
        }

        @Override
        protected void onFinished() {
          // Any Throwable from reading the result, filtering or writing variables is caught below
          // and reported as a false result carrying that throwable, so the flow hears the outcome
          // on both paths.
          try {
            ArrayList<CalendarEvent> calendarEvents = Preconditions.requireNonNull(getResult());

            if (LOG.isLoggable(Level.FINE)) {
              LOG.log(Level.FINE, LogFormatter.format(flow, CalendarEventCondition.this) + " Found " + calendarEvents.size() + " potential events: " + calendarEvents);
            }

            // These blocks only log the resolved filter text; the filtering itself happens in the
            // loop below.
            if (calendarNameFilterEnabled) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE,
                        LogFormatter.format(flow, CalendarEventCondition.this) + " Going to evaluate calendar name filter: " + calendarNameFilterText);
              }
            }

            if (titleFilterEnabled) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(flow, CalendarEventCondition.this) + " Going to evaluate title filter: " + titleFilterText);
              }
            }

            if (descriptionFilterEnabled) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(flow, CalendarEventCondition.this) + " Going to evaluate description filter: " + descriptionFilterText);
              }
            }

            if (eventLocationFilterEnabled) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(flow, CalendarEventCondition.this) + " Going to evaluate location filter: " + locationFilterText);
              }
            }

            // Stays null until the first match; a non-null value after the loop is what makes the
            // condition true.
            CalendarEvent preferredCalendarEvent = null;

            // Events are visited in the order the provider returned them. The first match is kept,
            // and a later match replaces it only on a strict comparison, so on a tie the earlier
            // event in list order wins.
            for (CalendarEvent calendarEvent : calendarEvents) {
              // matchesFilter gets the resolved text and every flag, including the two kind flags
              // that already narrowed the query.
              boolean matches = CalendarProvider.matchesFilter(calendarEvent,
                                                   calendarNameFilterEnabled,
                                                   calendarNameFilterText,
                                                   titleFilterEnabled,
                                                   titleFilterText,
                                                   descriptionFilterEnabled,
                                                   descriptionFilterText,
                                                   eventLocationFilterEnabled,
                                                   locationFilterText,
                                                   allDayEvents,
                                                   regularEvents,
                                                   availabilityBusy,
                                                   availabilityFree,
                                                   availabilityTentative);
              if (matches) {
                if (preferredCalendarEvent == null) {
                  preferredCalendarEvent = calendarEvent;
                  if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE,
                            LogFormatter.format(flow, CalendarEventCondition.this) + " " + calendarEvent + " matches filter");
                  }
                } else {
                  // FIRST keeps the earliest start time. Example: matches starting at 10:00 and
                  // then 09:30 end with the 09:30 event kept.
                  if (multipleEventHandling == MultipleEventHandling.FIRST) {
                    if (calendarEvent.getStartTime() < preferredCalendarEvent.getStartTime()) {
                      preferredCalendarEvent = calendarEvent;
                      if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE,
                                LogFormatter.format(flow, CalendarEventCondition.this) + " " + calendarEvent + " matches filter, preferred (first)");
                      }
                    }
                  } else if (multipleEventHandling == MultipleEventHandling.LAST) {
                    // LAST keeps the latest start time under the same strict rule.
                    if (calendarEvent.getStartTime() > preferredCalendarEvent.getStartTime()) {
                      preferredCalendarEvent = calendarEvent;
                      if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE,
                                LogFormatter.format(flow, CalendarEventCondition.this) + " " + calendarEvent + " matches filter, preferred (last)");
                      }
                    }
                  } else if (multipleEventHandling == MultipleEventHandling.SHORTEST) {
                    // SHORTEST compares getDuration values: with 60- and 30-minute matches the
                    // 30-minute event is kept, and a second 30-minute event would not replace it.
                    if (calendarEvent.getDuration() < preferredCalendarEvent.getDuration()) {
                      preferredCalendarEvent = calendarEvent;
                      if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE,
                                LogFormatter.format(flow, CalendarEventCondition.this) + " " + calendarEvent + " matches filter, preferred (shortest)");
                      }
                    }
                  } else if (multipleEventHandling == MultipleEventHandling.LONGEST) {
                    // LONGEST keeps the greatest duration, again only on a strict comparison.
                    if (calendarEvent.getDuration() > preferredCalendarEvent.getDuration()) {
                      preferredCalendarEvent = calendarEvent;
                      if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE,
                                LogFormatter.format(flow, CalendarEventCondition.this) + " " + calendarEvent + " matches filter, preferred (longest)");
                      }
                    }
                  }
                }
              }
            }

            // Event variables are written only when an event was chosen; when none matches this
            // method writes none of them, so values from an earlier evaluation in the same context
            // are not overwritten here.
            if (preferredCalendarEvent != null) {
              // These are the ten keys getVariables lists; a variable added here has to be added
              // there as well.
              context.getVariables().set(Variables.EVENT_ID, preferredCalendarEvent.getId());
              context.getVariables().set(Variables.ACCOUNT_TYPE, preferredCalendarEvent.getAccountTypeName());
              context.getVariables().set(Variables.EVENT_CALENDAR, preferredCalendarEvent.getCalendarDisplayName());
              context.getVariables().set(Variables.EVENT_TITLE, preferredCalendarEvent.getTitle());
              context.getVariables().set(Variables.EVENT_DESCRIPTION, preferredCalendarEvent.getDescription());
              context.getVariables().set(Variables.EVENT_LOCATION, preferredCalendarEvent.getEventLocation());
              context.getVariables().set(Variables.EVENT_START, preferredCalendarEvent.getStartTime());
              context.getVariables().set(Variables.EVENT_END, preferredCalendarEvent.getEndTime());
              context.getVariables().set(Variables.EVENT_ALL_DAY, preferredCalendarEvent.isAllDay());
              context.getVariables().set(Variables.EVENT_AVAILABILITY, preferredCalendarEvent.getAvailability());
            }

            // Reports true exactly when an event was chosen, with no error. The item is cast to
            // ConditionElement, so execute relies on being called with one.
            flow.conditionEvaluated(context, connection, (ConditionElement) item, CalendarEventCondition.this, preferredCalendarEvent != null, null, executionContext);
          } catch (Throwable t) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, LogFormatter.format(flow, CalendarEventCondition.this) + " Could not access calendar", t);
            }
            // The failure path reports false and passes the throwable on, so the flow receives the
            // cause and not a plain non-match.
            flow.conditionEvaluated(context, connection, (ConditionElement) item, CalendarEventCondition.this, false, t, executionContext);
          }
        }
      }.start();
    } else {
      // A notification is shown using the same string for title and text, then the condition is
      // reported false.
      service.showErrorNotification(service.getString(R.string.calendar_incompatible_message),
                service.getString(R.string.calendar_incompatible_message),
                flow,
                -2);
      final ActionError error = new ActionError("Calendar is not available");
      flow.conditionEvaluated(context, connection, (ConditionElement) item, this, false, error, executionContext);
    }
  }

  /**
   * Writes one element per setting, with booleans and longs as String.valueOf text and enums by
   * name(). The tag names must match those readXml checks; the calendar name filter is stored
   * under calendarDisplayNameFilterEnabled and calendarDisplayNameFilterList, not under its field
   * names.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "startOffsetType").text(String.valueOf(startOffsetType.name())).endTag("", "startOffsetType");
    // Offsets are written as the plain long value from String.valueOf.
    serializer.startTag("", "startOffset").text(String.valueOf(startOffset)).endTag("", "startOffset");
    serializer.startTag("", "endOffsetType").text(String.valueOf(endOffsetType.name())).endTag("", "endOffsetType");
    serializer.startTag("", "endOffset").text(String.valueOf(endOffset)).endTag("", "endOffset");
    serializer.startTag("", "calendarDisplayNameFilterEnabled").text(String.valueOf(calendarNameFilterEnabled)).endTag("", "calendarDisplayNameFilterEnabled");
    serializer.startTag("", "calendarDisplayNameFilterList").text(calendarNameFilterList).endTag("", "calendarDisplayNameFilterList");
    serializer.startTag("", "titleFilterEnabled").text(String.valueOf(titleFilterEnabled)).endTag("", "titleFilterEnabled");
    serializer.startTag("", "titleFilterList").text(titleFilterList).endTag("", "titleFilterList");
    serializer.startTag("", "descriptionFilterEnabled").text(String.valueOf(descriptionFilterEnabled)).endTag("", "descriptionFilterEnabled");
    serializer.startTag("", "descriptionFilterList").text(descriptionFilterList).endTag("", "descriptionFilterList");
    serializer.startTag("", "eventLocationFilterEnabled").text(String.valueOf(eventLocationFilterEnabled)).endTag("", "eventLocationFilterEnabled");
    serializer.startTag("", "eventLocationFilterList").text(eventLocationFilterList).endTag("", "eventLocationFilterList");
    serializer.startTag("", "allDayEvents").text(String.valueOf(allDayEvents)).endTag("", "allDayEvents");
    serializer.startTag("", "regularEvents").text(String.valueOf(regularEvents)).endTag("", "regularEvents");
    serializer.startTag("", "availabilityBusy").text(String.valueOf(availabilityBusy)).endTag("", "availabilityBusy");
    serializer.startTag("", "availabilityFree").text(String.valueOf(availabilityFree)).endTag("", "availabilityFree");
    serializer.startTag("", "availabilityTentative").text(String.valueOf(availabilityTentative)).endTag("", "availabilityTentative");
    // Stored by constant name, so renaming a MultipleEventHandling constant breaks reading of
    // stored conditions: valueOf in readXml throws IllegalArgumentException for an unknown name.
    serializer.startTag("", "multipleEventHandling").text(multipleEventHandling.name()).endTag("", "multipleEventHandling");
  }

  /**
   * Reads child elements until the end tag named condition, or the end of the document, assigning
   * each text value to the field its tag names. Tags may come in any order, unknown tags are
   * skipped, and a missing or empty element leaves the field unchanged, since an empty element
   * yields no TEXT event.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // The type attribute of the current element marks two older kinds of calendar condition; their
    // settings are turned into a calendar-name filter once the whole element has been read.
    final String specialEventType = parser.getAttributeValue("", "type");
    boolean isGoogleEvent = "google_calendar_event".equals(specialEventType);
    boolean isLocalEvent = "local_calendar_event".equals(specialEventType);
    String localAccountKey = null;

    // Holds the most recent start tag and is cleared at every end tag, so whitespace text between
    // elements is not assigned to the previous field.
    String lastTagName = null;
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        lastTagName = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        // The conversion runs here, after all children are read, because it uses the calendar
        // filter fields read from the element.
        if ("condition".equals(parser.getName())) {
          if (isGoogleEvent) {
            // The account type is replaced by its label when AccountPickerHelper has one;
            // otherwise the raw type string becomes the prefix.
            HashMap<String, String> accountTypeLabels = AccountPickerHelper.getAccountTypeLabels(service);
            String googleAccountKey = accountTypeLabels.get("com.google");
            if (googleAccountKey == null) {
              googleAccountKey = "com.google";
            }

            // Each listed calendar path gets the prefix unless it already starts with it, so a
            // path is never prefixed twice. Example: with prefix K, paths Work and K:Home become
            // K:Work and K:Home.
            if (calendarNameFilterEnabled) {
              List<String> paths = ListParser.parseLine(calendarNameFilterList);
              List<String> fixedPaths = new ArrayList<>();
              for (String path : paths) {
                if (path.startsWith(googleAccountKey + ":")) {
                  fixedPaths.add(path);
                } else {
                  fixedPaths.add(googleAccountKey + ':' + path);
                }
              }
              calendarNameFilterList = ListParser.joinFields(fixedPaths);
            } else {
              // With no calendar filter set, the converted condition is limited to the account by
              // turning the filter on with the prefix followed by :*.
              calendarNameFilterEnabled = true;
              calendarNameFilterList = googleAccountKey + ":*";
            }
          } else if (isLocalEvent) {
            HashMap<String, String> accountTypeLabels = AccountPickerHelper.getAccountTypeLabels(service);
            // The local key is looked up in order: the label of another account type, tried only
            // when hasLocalCalendar is false, then the label for LOCAL, then the literal LOCAL.
            if (!CalendarProvider.hasLocalCalendar(service)) {
              localAccountKey = accountTypeLabels.get("com.sonyericsson.localcalendar");
            }
            if (localAccountKey == null) {
              localAccountKey = accountTypeLabels.get("LOCAL");
            }

            if (localAccountKey == null) {
              localAccountKey = "LOCAL";
            }

            // Same prefixing as in the branch above, with the local key.
            if (calendarNameFilterEnabled) {
              List<String> paths = ListParser.parseLine(calendarNameFilterList);
              List<String> fixedPaths = new ArrayList<>();
              for (String path : paths) {
                if (path.startsWith(localAccountKey + ":")) {
                  fixedPaths.add(path);
                } else {
                  fixedPaths.add(localAccountKey + ':' + path);
                }
              }
              calendarNameFilterList = ListParser.joinFields(fixedPaths);
            } else {
              calendarNameFilterEnabled = true;
              calendarNameFilterList = localAccountKey + ":*";
            }
          }
          // Returning here leaves the parser on the condition end tag, so the caller continues
          // after this element.
          return;
        }
        lastTagName = null;
      } else if (eventType == XmlPullParser.TEXT) {
        // Text is used untrimmed, so whitespace inside an element stays in string fields and
        // reaches the parse calls below.
        final String value = parser.getText();
        if (lastTagName != null) {
          if ("useDefaultName".equals(lastTagName)) {
            useDefaultName = Boolean.parseBoolean(value);
          } else if ("name".equals(lastTagName)) {
            name = value;
          } else if ("startOffsetType".equals(lastTagName)) {
            // valueOf throws IllegalArgumentException for a name that is not an InsertPosition
            // constant; nothing here catches it.
            startOffsetType = InsertPosition.valueOf(value);
          } else if ("startOffset".equals(lastTagName)) {
            startOffset = EditTextValidator.parseDurationInRange(value, Long.MIN_VALUE, Long.MAX_VALUE, 0L);
          } else if ("endOffsetType".equals(lastTagName)) {
            endOffsetType = InsertPosition.valueOf(value);
          } else if ("endOffset".equals(lastTagName)) {
            endOffset = EditTextValidator.parseDurationInRange(value, Long.MIN_VALUE, Long.MAX_VALUE, 0L);
          } else if ("calendarDisplayNameFilterEnabled".equals(lastTagName)) {
            calendarNameFilterEnabled = Boolean.parseBoolean(value);
          } else if ("calendarDisplayNameFilterList".equals(lastTagName)) {
            calendarNameFilterList = value;
          } else if ("titleFilterEnabled".equals(lastTagName)) {
            titleFilterEnabled = Boolean.parseBoolean(value);
          } else if ("titleFilterList".equals(lastTagName)) {
            titleFilterList = value;
          } else if ("descriptionFilterEnabled".equals(lastTagName)) {
            descriptionFilterEnabled = Boolean.parseBoolean(value);
          } else if ("descriptionFilterList".equals(lastTagName)) {
            descriptionFilterList = value;
          } else if ("eventLocationFilterEnabled".equals(lastTagName)) {
            eventLocationFilterEnabled = Boolean.parseBoolean(value);
          } else if ("eventLocationFilterList".equals(lastTagName)) {
            eventLocationFilterList = value;
          } else if ("allDayEvents".equals(lastTagName)) {
            allDayEvents = Boolean.parseBoolean(value);
          } else if ("regularEvents".equals(lastTagName)) {
            regularEvents = Boolean.parseBoolean(value);
          } else if ("availabilityBusy".equals(lastTagName)) {
            availabilityBusy = Boolean.parseBoolean(value);
          } else if ("availabilityFree".equals(lastTagName)) {
            availabilityFree = Boolean.parseBoolean(value);
          } else if ("availabilityTentative".equals(lastTagName)) {
            availabilityTentative = Boolean.parseBoolean(value);
          } else if ("multipleEventHandling".equals(lastTagName)) {
            multipleEventHandling = MultipleEventHandling.valueOf(value);
          }
        }
      }
    }
  }

  /**
   * Builds the editor inside parent, fills it from condition when that is a CalendarEventCondition
   * or with defaults otherwise, and wires listeners that keep the filter fields enabled in step
   * with their boxes and refresh the activity's default name. readFromView later finds the same
   * widgets by the same ids.
   */
  @Override
  public void createView(final ConditionActivity activity,
                           ViewGroup parent,
                           Condition2 condition) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.condition_calendar_event, parent);

    // Labels are added in InsertPosition.values() order, so a spinner position equals the
    // constant's ordinal; setSelection(ordinal) below and values()[position] in readFromView and
    // the listeners rely on this.
    InsertPosition[] allValues = InsertPosition.values();
    List<String> localizedLabels = new ArrayList<>();
    for (InsertPosition insertPosition : allValues) {
      localizedLabels.add(LocalizedLabels.getLabel("OffsetType." + insertPosition.name()));
    }
    // One adapter serves both offset spinners, since they offer the same choices.
    ArrayAdapter<String> offsetTypeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, localizedLabels);
    offsetTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final EditText startDurationEditText = (EditText) parent.findViewById(R.id.start_duration_offset_edit_text);
    final Spinner startOffsetTypeSpinner = (Spinner) parent.findViewById(R.id.start_offset_type_spinner);
    startOffsetTypeSpinner.setAdapter(offsetTypeAdapter);

    final EditText endDurationEditText = (EditText) parent.findViewById(R.id.end_duration_offset_edit_text);
    final Spinner endOffsetTypeSpinner = (Spinner) parent.findViewById(R.id.end_offset_type_spinner);
    endOffsetTypeSpinner.setAdapter(offsetTypeAdapter);

    final CheckBox calendarFilterCheckBox = (CheckBox) parent.findViewById(R.id.calendar_display_name_filter_check_box);
    final EditText calendarFilterText = (EditText) parent.findViewById(R.id.calendar_display_name_filter_edit_text);
    final Button selectCalendarButton = (Button) parent.findViewById(R.id.calendar_display_name_filter_button);

    final CheckBox titleFilterCheckBox = (CheckBox) parent.findViewById(R.id.title_filter_check_box);
    final EditText titleFilterText = (EditText) parent.findViewById(R.id.title_filter_edit_text);
    final Button selectTitleButton = (Button) parent.findViewById(R.id.title_filter_button);

    final CheckBox descriptionFilterCheckBox = (CheckBox) parent.findViewById(R.id.description_filter_check_box);
    final EditText descriptionFilterText = (EditText) parent.findViewById(R.id.description_filter_edit_text);

    final CheckBox eventLocationFilterCheckBox = (CheckBox) parent.findViewById(R.id.event_location_filter_check_box);
    final EditText eventLocationFilterText = (EditText) parent.findViewById(R.id.event_location_filter_edit_text);
    final Button selectEventLocationButton = (Button) parent.findViewById(R.id.event_location_filter_button);

    final CheckBox allDayEventsCheckBox = (CheckBox) parent.findViewById(R.id.all_day_events_check_box);
    final CheckBox regularEventsCheckBox = (CheckBox) parent.findViewById(R.id.regular_events_check_box);
    final CheckBox availableCheckBox = (CheckBox) parent.findViewById(R.id.availability_free_check_box);
    final CheckBox busyCheckBox = (CheckBox) parent.findViewById(R.id.availability_busy_check_box);
    final CheckBox tentativeCheckBox = (CheckBox) parent.findViewById(R.id.availability_tentative_check_box);
    final Spinner multipleEventsSpinner = (Spinner) parent.findViewById(R.id.multiple_event_handling_spinner);
    // readFromView maps the selected position back through MultipleEventHandling.values(), so this
    // spinner has to list the constants in declaration order.
    SpinnerUtils.populateEnumSpinner(activity, multipleEventsSpinner, "MultipleEventHandling.", MultipleEventHandling.class);

    // Prefill happens before any listener is attached, so these setText and setChecked calls
    // trigger no name refresh; the name is set once at the end instead.
    if (condition instanceof CalendarEventCondition) {
      final CalendarEventCondition calendarEventCondition = (CalendarEventCondition) condition;

      startDurationEditText.setText(DurationFormatter.format(calendarEventCondition.startOffset));
      startOffsetTypeSpinner.setSelection(calendarEventCondition.startOffsetType.ordinal());
      endDurationEditText.setText(DurationFormatter.format(calendarEventCondition.endOffset));
      endOffsetTypeSpinner.setSelection(calendarEventCondition.endOffsetType.ordinal());
      calendarFilterCheckBox.setChecked(calendarEventCondition.calendarNameFilterEnabled);
      calendarFilterText.setText(String.valueOf(calendarEventCondition.calendarNameFilterList));
      titleFilterCheckBox.setChecked(calendarEventCondition.titleFilterEnabled);
      titleFilterText.setText(String.valueOf(calendarEventCondition.titleFilterList));
      descriptionFilterCheckBox.setChecked(calendarEventCondition.descriptionFilterEnabled);
      descriptionFilterText.setText(String.valueOf(calendarEventCondition.descriptionFilterList));
      eventLocationFilterCheckBox.setChecked(calendarEventCondition.eventLocationFilterEnabled);
      eventLocationFilterText.setText(String.valueOf(calendarEventCondition.eventLocationFilterList));
      allDayEventsCheckBox.setChecked(calendarEventCondition.allDayEvents);
      regularEventsCheckBox.setChecked(calendarEventCondition.regularEvents);
      busyCheckBox.setChecked(calendarEventCondition.availabilityBusy);
      availableCheckBox.setChecked(calendarEventCondition.availabilityFree);
      tentativeCheckBox.setChecked(calendarEventCondition.availabilityTentative);
      multipleEventsSpinner.setSelection(calendarEventCondition.multipleEventHandling.ordinal());
    } else {
      // A new condition shows 5 minutes before start and 5 minutes after end, while the offset
      // fields stay 0 until readFromView stores what the editor shows.
      startDurationEditText.setText("5m");
      startOffsetTypeSpinner.setSelection(InsertPosition.BEFORE.ordinal());
      endDurationEditText.setText("5m");
      endOffsetTypeSpinner.setSelection(InsertPosition.AFTER.ordinal());
      calendarFilterCheckBox.setChecked(false);
      titleFilterCheckBox.setChecked(false);
      descriptionFilterCheckBox.setChecked(false);
      eventLocationFilterCheckBox.setChecked(false);
      allDayEventsCheckBox.setChecked(true);
      regularEventsCheckBox.setChecked(true);
      busyCheckBox.setChecked(true);
      availableCheckBox.setChecked(true);
      tentativeCheckBox.setChecked(true);
      multipleEventsSpinner.setSelection(MultipleEventHandling.FIRST.ordinal());
    }

    // Attached to the four filter fields, the ones whose text execute resolves as variables.
    ScriptHelper.attach(activity.getApplicationContext(), calendarFilterText);
    ScriptHelper.attach(activity.getApplicationContext(), titleFilterText);
    ScriptHelper.attach(activity.getApplicationContext(), descriptionFilterText);
    ScriptHelper.attach(activity.getApplicationContext(), eventLocationFilterText);

    // Applied once after prefill so text fields and picker buttons start enabled or disabled to
    // match their boxes; checkListener repeats it on every change.
    setFilterFieldsEnabled(calendarFilterCheckBox,
                           calendarFilterText,
                           selectCalendarButton,
                           titleFilterCheckBox,
                           titleFilterText,
                           selectTitleButton,
                           descriptionFilterCheckBox,
                           descriptionFilterText,
                           eventLocationFilterCheckBox,
                           eventLocationFilterText,
                           selectEventLocationButton);

    // Each picker writes into its own filter field; the description filter has no picker button.
    selectCalendarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CalendarPickers.selectCalendars(activity, calendarFilterText);
      }
    });
    selectTitleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CalendarPickers.selectEventTitles(activity, titleFilterText);
      }
    });
    selectEventLocationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CalendarPickers.selectEventLocations(activity, eventLocationFilterText);
      }
    });

    // One watcher serves all text fields. It reads every widget, not only the edited one, so the
    // name reflects the whole editor state.
    TextWatcher updateTextWatcher = new SimpleTextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDescription(activity,
                                    InsertPosition.values()[startOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(startDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    InsertPosition.values()[endOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(endDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    calendarFilterCheckBox.isChecked(),
                                    calendarFilterText.getText().toString(),
                                    titleFilterCheckBox.isChecked(),
                                    titleFilterText.getText().toString(),
                                    descriptionFilterCheckBox.isChecked(),
                                    descriptionFilterText.getText().toString(),
                                    eventLocationFilterCheckBox.isChecked(),
                                    eventLocationFilterText.getText().toString(),
                                    allDayEventsCheckBox.isChecked(),
                                    regularEventsCheckBox.isChecked(),
                                    availableCheckBox.isChecked(),
                                    busyCheckBox.isChecked(),
                                    tentativeCheckBox.isChecked()));
      }

    };
    startDurationEditText.addTextChangedListener(updateTextWatcher);
    endDurationEditText.addTextChangedListener(updateTextWatcher);
    calendarFilterText.addTextChangedListener(updateTextWatcher);
    titleFilterText.addTextChangedListener(updateTextWatcher);
    descriptionFilterText.addTextChangedListener(updateTextWatcher);
    eventLocationFilterText.addTextChangedListener(updateTextWatcher);
    startDurationEditText.addTextChangedListener(updateTextWatcher);
    endDurationEditText.addTextChangedListener(updateTextWatcher);

    // Any box change first updates the enabled states and then the name; the kind and availability
    // boxes share this listener though they control no fields.
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setFilterFieldsEnabled(calendarFilterCheckBox,
                               calendarFilterText,
                               selectCalendarButton,
                               titleFilterCheckBox,
                               titleFilterText,
                               selectTitleButton,
                               descriptionFilterCheckBox,
                               descriptionFilterText,
                               eventLocationFilterCheckBox,
                               eventLocationFilterText,
                               selectEventLocationButton);
        activity.setDefaultName(buildDescription(activity,
                                    InsertPosition.values()[startOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(startDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    InsertPosition.values()[endOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(endDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    calendarFilterCheckBox.isChecked(),
                                    calendarFilterText.getText().toString(),
                                    titleFilterCheckBox.isChecked(),
                                    titleFilterText.getText().toString(),
                                    descriptionFilterCheckBox.isChecked(),
                                    descriptionFilterText.getText().toString(),
                                    eventLocationFilterCheckBox.isChecked(),
                                    eventLocationFilterText.getText().toString(),
                                    allDayEventsCheckBox.isChecked(),
                                    regularEventsCheckBox.isChecked(),
                                    availableCheckBox.isChecked(),
                                    busyCheckBox.isChecked(),
                                    tentativeCheckBox.isChecked()));
      }
    };

    // Spinners need their own listener to refresh the description
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

      // The arguments are ignored; the name is rebuilt from all widgets, as in the text watcher.
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View arg1, int arg2, long arg3) {
        activity.setDefaultName(buildDescription(activity,
                                    InsertPosition.values()[startOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(startDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    InsertPosition.values()[endOffsetTypeSpinner.getSelectedItemPosition()],
                                    EditTextValidator.readDurationInRange(endDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                    calendarFilterCheckBox.isChecked(),
                                    calendarFilterText.getText().toString(),
                                    titleFilterCheckBox.isChecked(),
                                    titleFilterText.getText().toString(),
                                    descriptionFilterCheckBox.isChecked(),
                                    descriptionFilterText.getText().toString(),
                                    eventLocationFilterCheckBox.isChecked(),
                                    eventLocationFilterText.getText().toString(),
                                    allDayEventsCheckBox.isChecked(),
                                    regularEventsCheckBox.isChecked(),
                                    availableCheckBox.isChecked(),
                                    busyCheckBox.isChecked(),
                                    tentativeCheckBox.isChecked()));
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
        // Ignore
      }

    };

    // The multiple-event spinner gets no listener, since buildDescription takes no multiple-event
    // setting.
    startOffsetTypeSpinner.setOnItemSelectedListener(spinnerListener);
    endOffsetTypeSpinner.setOnItemSelectedListener(spinnerListener);
    calendarFilterCheckBox.setOnCheckedChangeListener(checkListener);
    titleFilterCheckBox.setOnCheckedChangeListener(checkListener);
    descriptionFilterCheckBox.setOnCheckedChangeListener(checkListener);
    eventLocationFilterCheckBox.setOnCheckedChangeListener(checkListener);
    allDayEventsCheckBox.setOnCheckedChangeListener(checkListener);
    regularEventsCheckBox.setOnCheckedChangeListener(checkListener);
    busyCheckBox.setOnCheckedChangeListener(checkListener);
    availableCheckBox.setOnCheckedChangeListener(checkListener);
    tentativeCheckBox.setOnCheckedChangeListener(checkListener);

    // Sets the initial name, because the prefill above ran before the listeners existed.
    activity.setDefaultName(buildDescription(activity,
                                InsertPosition.values()[startOffsetTypeSpinner.getSelectedItemPosition()],
                                EditTextValidator.readDurationInRange(startDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                InsertPosition.values()[endOffsetTypeSpinner.getSelectedItemPosition()],
                                EditTextValidator.readDurationInRange(endDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0),
                                calendarFilterCheckBox.isChecked(),
                                calendarFilterText.getText().toString(),
                                titleFilterCheckBox.isChecked(),
                                titleFilterText.getText().toString(),
                                descriptionFilterCheckBox.isChecked(),
                                descriptionFilterText.getText().toString(),
                                eventLocationFilterCheckBox.isChecked(),
                                eventLocationFilterText.getText().toString(),
                                allDayEventsCheckBox.isChecked(),
                                regularEventsCheckBox.isChecked(),
                                availableCheckBox.isChecked(),
                                busyCheckBox.isChecked(),
                                tentativeCheckBox.isChecked()));
  }

  /**
   * Enables each filter's text field, and its picker button where one exists, exactly when its box
   * is checked. Disabled text is kept, so readFromView still stores it along with the unchecked
   * flag.
   */
  private void setFilterFieldsEnabled(CheckBox calendarFilterCheckBox,
                                      EditText calendarFilterText,
                                      Button selectCalendarButton,
                                      CheckBox titleFilterCheckBox,
                                      EditText titleFilterText,
                                      Button selectTitleButton,
                                      CheckBox descriptionFilterCheckBox,
                                      EditText descriptionFilterText,
                                      CheckBox eventLocationFilterCheckBox,
                                      EditText eventLocationFilterText,
                                      Button selectEventLocationButton) {
    calendarFilterText.setEnabled(calendarFilterCheckBox.isChecked());
    selectCalendarButton.setEnabled(calendarFilterCheckBox.isChecked());

    titleFilterText.setEnabled(titleFilterCheckBox.isChecked());
    selectTitleButton.setEnabled(titleFilterCheckBox.isChecked());

    descriptionFilterText.setEnabled(descriptionFilterCheckBox.isChecked());

    eventLocationFilterText.setEnabled(eventLocationFilterCheckBox.isChecked());
    selectEventLocationButton.setEnabled(eventLocationFilterCheckBox.isChecked());
  }

  /**
   * Copies every widget into the fields, finding them by the ids createView used. Filter lists are
   * stored as typed, with variables still unresolved.
   */
  @Override
  public void readFromView(final ViewGroup parent) {
    final EditText startDurationEditText = (EditText) parent.findViewById(R.id.start_duration_offset_edit_text);
    final Spinner startOffsetTypeSpinner = (Spinner) parent.findViewById(R.id.start_offset_type_spinner);
    final EditText endDurationEditText = (EditText) parent.findViewById(R.id.end_duration_offset_edit_text);
    final Spinner endOffsetTypeSpinner = (Spinner) parent.findViewById(R.id.end_offset_type_spinner);
    final CheckBox calendarFilterCheckBox = (CheckBox) parent.findViewById(R.id.calendar_display_name_filter_check_box);
    final EditText calendarFilterText = (EditText) parent.findViewById(R.id.calendar_display_name_filter_edit_text);
    final CheckBox titleFilterCheckBox = (CheckBox) parent.findViewById(R.id.title_filter_check_box);
    final EditText titleFilterText = (EditText) parent.findViewById(R.id.title_filter_edit_text);
    final CheckBox descriptionFilterCheckBox = (CheckBox) parent.findViewById(R.id.description_filter_check_box);
    final EditText descriptionFilterText = (EditText) parent.findViewById(R.id.description_filter_edit_text);
    final CheckBox eventLocationFilterCheckBox = (CheckBox) parent.findViewById(R.id.event_location_filter_check_box);
    final EditText eventLocationFilterText = (EditText) parent.findViewById(R.id.event_location_filter_edit_text);
    final CheckBox allDayEventsCheckBox = (CheckBox) parent.findViewById(R.id.all_day_events_check_box);
    final CheckBox regularEventsCheckBox = (CheckBox) parent.findViewById(R.id.regular_events_check_box);
    final CheckBox availableCheckBox = (CheckBox) parent.findViewById(R.id.availability_free_check_box);
    final CheckBox busyCheckBox = (CheckBox) parent.findViewById(R.id.availability_busy_check_box);
    final CheckBox tentativeCheckBox = (CheckBox) parent.findViewById(R.id.availability_tentative_check_box);
    final Spinner multipleEventHandlingSpinner = (Spinner) parent.findViewById(R.id.multiple_event_handling_spinner);

    // The bounds are the full long range, so the range check excludes no value.
    startOffset = EditTextValidator.readDurationInRange(startDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0);
    startOffsetType = InsertPosition.values()[startOffsetTypeSpinner.getSelectedItemPosition()];
    endOffset = EditTextValidator.readDurationInRange(endDurationEditText, Long.MIN_VALUE, Long.MAX_VALUE, 0);
    endOffsetType = InsertPosition.values()[endOffsetTypeSpinner.getSelectedItemPosition()];
    calendarNameFilterEnabled = calendarFilterCheckBox.isChecked();
    calendarNameFilterList = calendarFilterText.getText().toString();
    titleFilterEnabled = titleFilterCheckBox.isChecked();
    titleFilterList = titleFilterText.getText().toString();
    descriptionFilterEnabled = descriptionFilterCheckBox.isChecked();
    descriptionFilterList = descriptionFilterText.getText().toString();
    eventLocationFilterEnabled = eventLocationFilterCheckBox.isChecked();
    eventLocationFilterList = eventLocationFilterText.getText().toString();
    allDayEvents = allDayEventsCheckBox.isChecked();
    regularEvents = regularEventsCheckBox.isChecked();
    availabilityFree = availableCheckBox.isChecked();
    availabilityBusy = busyCheckBox.isChecked();
    availabilityTentative = tentativeCheckBox.isChecked();
    // Maps the position back through values(), which relies on the spinner order set up in
    // createView.
    multipleEventHandling = MultipleEventHandling.values()[multipleEventHandlingSpinner.getSelectedItemPosition()];
  }

  /**
   * Equal only for the same runtime class, when super.equals holds and every setting matches; the
   * list texts are compared by content.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    CalendarEventCondition that = (CalendarEventCondition) o;

    return allDayEvents == that.allDayEvents
           && availabilityBusy == that.availabilityBusy
           && availabilityFree == that.availabilityFree
           && availabilityTentative == that.availabilityTentative
           && calendarNameFilterEnabled == that.calendarNameFilterEnabled
           && descriptionFilterEnabled == that.descriptionFilterEnabled
           && endOffset == that.endOffset
           && eventLocationFilterEnabled == that.eventLocationFilterEnabled
           && regularEvents == that.regularEvents
           && startOffset == that.startOffset
           && titleFilterEnabled == that.titleFilterEnabled
           && calendarNameFilterList.equals(that.calendarNameFilterList)
           && descriptionFilterList.equals(that.descriptionFilterList)
           && endOffsetType == that.endOffsetType
           && eventLocationFilterList.equals(that.eventLocationFilterList)
           && multipleEventHandling == that.multipleEventHandling
           && startOffsetType == that.startOffsetType
           && titleFilterList.equals(that.titleFilterList);
  }

  /**
   * Uses the same fields as equals, so equal conditions hash alike. Each long is folded as its
   * high half XOR its low half: a 5-minute offset, 300000 ms, has a zero high half and contributes
   * 300000.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + startOffsetType.hashCode();
    result = 31 * result + (int) (startOffset ^ (startOffset >>> 32));
    result = 31 * result + endOffsetType.hashCode();
    result = 31 * result + (int) (endOffset ^ (endOffset >>> 32));
    result = 31 * result + (calendarNameFilterEnabled ? 1 : 0);
    result = 31 * result + (titleFilterEnabled ? 1 : 0);
    result = 31 * result + (descriptionFilterEnabled ? 1 : 0);
    result = 31 * result + (eventLocationFilterEnabled ? 1 : 0);
    result = 31 * result + calendarNameFilterList.hashCode();
    result = 31 * result + titleFilterList.hashCode();
    result = 31 * result + descriptionFilterList.hashCode();
    result = 31 * result + eventLocationFilterList.hashCode();
    result = 31 * result + (allDayEvents ? 1 : 0);
    result = 31 * result + (regularEvents ? 1 : 0);
    result = 31 * result + (availabilityBusy ? 1 : 0);
    result = 31 * result + (availabilityFree ? 1 : 0);
    result = 31 * result + (availabilityTentative ? 1 : 0);
    result = 31 * result + multipleEventHandling.hashCode();
    return result;
  }

  /**
   * Searches the name and the four raw filter lists, so a condition can be found by a term in its
   * filters; offsets and flags are not searched.
   */
  @Override
  public boolean matches(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(),
                           calendarNameFilterList,
                           titleFilterList,
                           descriptionFilterList,
                           eventLocationFilterList);
  }

  /**
   * Adds to the set from super the ten event keys that execute writes when an event matches.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> variables = super.getVariables();
    variables.add(Variables.EVENT_ID);
    variables.add(Variables.ACCOUNT_TYPE);
    variables.add(Variables.EVENT_CALENDAR);
    variables.add(Variables.EVENT_TITLE);
    variables.add(Variables.EVENT_DESCRIPTION);
    variables.add(Variables.EVENT_LOCATION);
    variables.add(Variables.EVENT_START);
    variables.add(Variables.EVENT_END);
    variables.add(Variables.EVENT_ALL_DAY);
    variables.add(Variables.EVENT_AVAILABILITY);
    return variables;
  }

  /**
   * READ_CALENDAR is required whatever the editor shows; parent is not consulted.
   */
  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
    return new RequiredPermissions(Permission.READ_CALENDAR);
  }

  /**
   * Tie rule for several matches: FIRST and LAST compare start times, SHORTEST and LONGEST
   * durations. Constant order sets spinner positions and ordinals, and names are stored in XML, so
   * reordering or renaming changes both.
   */
  private enum MultipleEventHandling {
    FIRST,
    LAST,
    SHORTEST,
    LONGEST
  }
}
