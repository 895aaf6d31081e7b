/*
 * Configures, stores and runs a flow action that inserts one event into a device calendar.
 * Settings live in the instance fields. createEditorView fills an inflated form from a stored
 * configuration, and readEditorView copies the form back into the fields. writeXml and readXml
 * move the same fields to and from child elements of an action element. At run time execute checks
 * the platform level, then runRecording resolves variables, computes start and end in milliseconds
 * from duration texts or two script expressions, converts reminders to minute offsets and hands
 * everything to CalendarProvider on a background task before reporting back to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.CalendarPickers;
import ch.talnofen.ppam.androidautomagic.util.CalendarProvider;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance is one configured action. The editor methods and readXml overwrite its fields in
 * place, and equals and hashCode cover every setting field plus whatever the superclass compares.
 */
public class CreateCalendarEventAction extends Action {

    private static final Logger LOG = Logger.getLogger(CreateCalendarEventAction.class.getName());

    /**
     * Selects how start and end are computed: RELATIVE adds startIn and duration to the moment of
     * execution, while ABSOLUTE evaluates fromScript and toScript. The constant name is written to
     * XML and the ordinal is the spinner position, so renaming or reordering constants changes
     * both stored files and the editor mapping.
     */
    private enum TimeType {
        RELATIVE,
        ABSOLUTE
    }

    /**
     * Calendar chosen by display name. It is resolved against flow variables at execution and
     * handed to CalendarProvider. It starts empty, which is also what a new editor shows.
     */
    private String calendarDisplayName = "";

    private TimeType timeType = TimeType.RELATIVE;

    /**
     * Duration texts used only in RELATIVE mode. Nothing parses them when they are saved; they are
     * resolved with flow variables and parsed by DurationFormatter only when the action runs.
     */
    private String startIn = "1h";
    private String duration = "30m";
    /**
     * Script expressions used only in ABSOLUTE mode. Each result is truncated to a long and used
     * in the same millisecond scale as the relative branch, which builds its values from
     * System.currentTimeMillis.
     */
    private String fromScript = "triggertime";
    private String toScript = "triggertime";

    /**
     * When set, buildDefaultName uses the all-day name format regardless of timeType, and the flag
     * is passed to CalendarProvider. from and to are still computed by whichever time type is
     * chosen.
     */
    private boolean allDay = false;

    private String title = "";
    private String description = "";
    private String eventLocation = "";

    /**
     * Ordered reminder settings. Their order is kept through XML, the editor rows and equals,
     * which compares the lists element by element.
     */
    private ArrayList<Reminder> reminders = new ArrayList<Reminder>();

    /**
     * Both values are stored by constant name in XML and by ordinal in the editor spinners, with
     * the same reordering concern as TimeType.
     */
    private CalendarProvider.Availability availability = CalendarProvider.Availability.BUSY;
    private CalendarProvider.AccessLevel accessLevel = CalendarProvider.AccessLevel.DEFAULT;

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Before API 14 this only returns a warning disclaimer and the action is still created;
        // execute repeats the same version check at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                                  context.getString(R.string.action_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored field values. The editor listeners call buildDefaultName with live
        // widget contents instead, so the shown name follows unsaved edits.
        return buildDefaultName(context, calendarDisplayName, timeType, startIn, duration, fromScript, toScript, allDay, title, this.description);
    }

    /**
     * Every input is a parameter rather than a field read, so the same code renders both stored
     * settings and editor contents. It picks one of three string resources: all-day first,
     * otherwise relative or absolute by timeType. The description goes through
     * collapseAndTruncateWithSuffix with limit 50 and the two scripts with limit 30 each. startIn
     * and duration are inserted as given, and eventLocation never appears in the name.
     */
    private String buildDefaultName(Context context,
                                    String calendarDisplayName,
                                    TimeType timeType,
                                    String startIn,
                                    String duration,
                                    String fromScript,
                                    String toScript,
                                    boolean allDay,
                                    String title,
                                    String description) {

        // All-day is tested before timeType, so switching between relative and absolute leaves the
        // name unchanged while allDay is set.
        if (allDay) {
            return context.getResources().getString(R.string.action_create_calendar_event_all_day_default_name,
                                                    calendarDisplayName,
                                                    title,
                                                    FormatUtils.collapseAndTruncateWithSuffix(description, 50, "..."));
        } else {
            if (timeType == TimeType.RELATIVE) {
                return context.getResources().getString(R.string.action_create_calendar_event_relative_default_name,
                                                        calendarDisplayName,
                                                        startIn,
                                                        duration,
                                                        title,
                                                        FormatUtils.collapseAndTruncateWithSuffix(description, 50, "..."));
            } else {
                // Script texts appear raw, not evaluated, each shortened with a limit of 30, below
                // the 50 used for the description.
                return context.getResources().getString(R.string.action_create_calendar_event_absolute_default_name,
                                                        calendarDisplayName,
                                                        FormatUtils.collapseAndTruncateWithSuffix(fromScript, 30, "..."),
                                                        FormatUtils.collapseAndTruncateWithSuffix(toScript, 30, "..."),
                                                        title,
                                                        FormatUtils.collapseAndTruncateWithSuffix(description, 50, "..."));

            }
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Fetched before the version check because the failure message comes from its string
        // resources.
        final ActionManagerService service = executionContext.getActionManager();

        // Below API 14 the calendar is never touched. The flow still gets its actionFinished call,
        // carrying an ActionException, so it is notified exactly as for any other failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 4.0 (Ice Cream Sandwich, API 14)");
            }
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.action_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)")), executionContext);
        } else {
            // runRecording returns at once after starting its task; completion is reported later
            // from that task.
            runRecording(flow, flowContext, connection, item, executionContext);
        }
    }

    /**
     * Runs the work on a BackgroundTask2: doInBackground resolves the settings and inserts the
     * event, and onFinished reports success or the caught Throwable to the flow. The settings are
     * read from the enclosing instance when the task body runs, not when start is called.
     */
    private void runRecording(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // Void result: the task is run only for its side effect and for any exception it raises.
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() throws Exception {

                // These locals shadow the fields with resolved copies. The stored templates stay
                // untouched, so each run resolves afresh against its own flow context.
                String calendarDisplayName = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.calendarDisplayName);

                long from, to;
                // One clock reading anchors both relative times, so from and to cannot drift apart
                // between two calls.
                long now = System.currentTimeMillis();
                // Relative example: if startIn parses to 3,600,000 ms and duration to 1,800,000
                // ms, from is now + 3,600,000 and to is from + 1,800,000, so the event ends
                // 5,400,000 ms after execution. The end is chained on from, not on now.
                if (timeType == TimeType.RELATIVE) {
                    String startIn = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.startIn);
                    String duration = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.duration);

                    DurationFormatter startInDuration = new DurationFormatter(startIn);
                    from = now + startInDuration.getMillis();

                    DurationFormatter durationDuration = new DurationFormatter(duration);
                    to = from + durationDuration.getMillis();
                } else {
                    // Absolute mode ignores now. Each script is evaluated with the execution
                    // context and flow variables, converted by Values.asNumber, and truncated by
                    // longValue, so 1500.9 becomes 1500. The scripts go straight to evaluation
                    // without VariableResolver.
                    from = Values.asNumber(Values.evaluate(fromScript, executionContext, flowContext.getVariables())).longValue();
                    to = Values.asNumber(Values.evaluate(toScript, executionContext, flowContext.getVariables())).longValue();
                }

                // Text settings are resolved like the calendar name. eventLocation is resolved
                // here even though it never appears in the default name.
                String title = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.title);
                String description = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.description);
                String eventLocation = VariableResolver.formatWithFlowContext(flowContext, CreateCalendarEventAction.this.eventLocation);

                // A fresh list is built for each run, so the configured reminders are never
                // changed. Each offset is resolved, parsed and converted to whole minutes before
                // being paired with its method.
                ArrayList<CalendarProvider.CalendarReminder> reminders = new ArrayList<CalendarProvider.CalendarReminder>();
                for (Reminder reminder : CreateCalendarEventAction.this.reminders) {
                    String reminderAlarmOffset = VariableResolver.formatWithFlowContext(flowContext, reminder.offset);
                    DurationFormatter reminderAlarmOffsetDuration = new DurationFormatter(reminderAlarmOffset);
                    // The division by 60000 is integer division and drops partial minutes: 90,000
                    // ms gives 1 and 59,000 ms gives 0. The long quotient is cast to int only
                    // after dividing.
                    int minutes = (int) (reminderAlarmOffsetDuration.getMillis() / 60000);

                    CalendarProvider.CalendarReminder calendarReminder = new CalendarProvider.CalendarReminder(minutes, reminder.method);
                    reminders.add(calendarReminder);
                }

                // The insert runs on the background thread with the service as Context. Any
                // exception here, or earlier while resolving or parsing, leaves doInBackground
                // before the return.
                CalendarProvider.insertCalendarEntry(service,
                                             calendarDisplayName,
                                             title,
                                             description,
                                             eventLocation,
                                             allDay,
                                             availability,
                                             from,
                                             to,
                                             reminders,
                                             accessLevel);
                return null;
            }

            // Reports the outcome to the flow. The success call comes after getResult inside the
            // try, so when getResult throws, control skips it and only the failure call in the
            // catch runs.
            @Override
            protected void onFinished() {
                try {
                    // Called only for its effect: the value is discarded, and the flow sees
                    // success only when this call returns normally.
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, CreateCalendarEventAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, CreateCalendarEventAction.this) + " Could not start recording", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, CreateCalendarEventAction.this, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes one child element per setting into an element opened by the caller. readXml looks
     * elements up by tag name, not by position.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer s, boolean forExport) throws IOException {
        // The base action's useDefaultName and name go first, under the same tag names readXml
        // checks.
        s.startTag("", "useDefaultName")
         .text(String.valueOf(this.useDefaultName))
         .endTag("", "useDefaultName");
        s.startTag("", "name")
         .text(this.name)
         .endTag("", "name");

        s.startTag("", "calendarDisplayName").text(calendarDisplayName).endTag("", "calendarDisplayName");
        // The tag is calendarEventTimeType, not the field name, and readXml must keep reading that
        // tag. The content is the enum constant name, so TimeType.valueOf can restore it.
        s.startTag("", "calendarEventTimeType").text(timeType.name()).endTag("", "calendarEventTimeType");

        s.startTag("", "startIn").text(startIn).endTag("", "startIn");
        s.startTag("", "duration").text(duration).endTag("", "duration");

        s.startTag("", "fromScript").text(fromScript).endTag("", "fromScript");
        s.startTag("", "toScript").text(toScript).endTag("", "toScript");

        s.startTag("", "allDay").text(String.valueOf(allDay)).endTag("", "allDay");

        s.startTag("", "title").text(title).endTag("", "title");
        s.startTag("", "description").text(description).endTag("", "description");
        s.startTag("", "eventLocation").text(eventLocation).endTag("", "eventLocation");

        // One element per reminder, in list order, with the method constant name as an attribute
        // and the raw offset text as content. An empty list writes no elements, which readXml
        // turns back into an empty list.
        for (Reminder reminder : reminders) {
            s.startTag("", "calendarReminder").attribute("", "method", reminder.method.name()).text(reminder.offset).endTag("", "calendarReminder");
        }

        s.startTag("", "availability").text(availability.name()).endTag("", "availability");
        s.startTag("", "accessLevel").text(accessLevel.name()).endTag("", "accessLevel");
    }

    /**
     * Reads until the end tag of the enclosing action element or the end of the document. Only
     * reminders is reset first. Every other field keeps its current value unless a matching
     * element with text arrives, so an empty or missing element leaves the earlier value in place.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser in, ImportState importState) throws IOException, XmlPullParserException {
        this.reminders = new ArrayList<Reminder>();

        // tag names the element whose text is expected and is cleared at every end tag, so text
        // between elements is ignored. method carries the attribute of the latest calendarReminder
        // start tag to that element's text.
        String tag = null;
        String method = "";
        while (true) {
            int eventType = in.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tag = in.getName();

                    if ("calendarReminder".equals(tag)) {
                        // getAttributeValue returns null when the attribute is missing.
                        // Enum.valueOf then throws a NullPointerException when the text is
                        // applied, and an unknown name throws an IllegalArgumentException.
                        method = in.getAttributeValue("", "method");
                    }

                    break;
                case XmlPullParser.TEXT:
                    // values are applied as soon as the text of the current element arrives
                    String value = in.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            this.useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tag)) {
                            this.name = value;
                        } else if ("calendarDisplayName".equals(tag)) {
                            this.calendarDisplayName = value;
                        } else if ("calendarEventTimeType".equals(tag)) {
                            // valueOf needs the exact constant name written by writeXml; any other
                            // text throws IllegalArgumentException and ends the read with that
                            // exception.
                            this.timeType = TimeType.valueOf(value);
                        } else if ("startIn".equals(tag)) {
                            this.startIn = value;
                        } else if ("duration".equals(tag)) {
                            this.duration = value;
                        } else if ("fromScript".equals(tag)) {
                            this.fromScript = value;
                        } else if ("toScript".equals(tag)) {
                            this.toScript = value;
                        } else if ("allDay".equals(tag)) {
                            this.allDay = Boolean.parseBoolean(value);
                        } else if ("title".equals(tag)) {
                            this.title = value;
                        } else if ("description".equals(tag)) {
                            this.description = value;
                        } else if ("eventLocation".equals(tag)) {
                            this.eventLocation = value;
                        } else if ("calendarReminder".equals(tag)) {
                            // One reminder is added per text event of a calendarReminder element.
                            // An element with empty content produces no text event and so adds no
                            // reminder.
                            reminders.add(new Reminder(value, CalendarProvider.ReminderMethod.valueOf(method)));
                        } else if ("availability".equals(tag)) {
                            this.availability = CalendarProvider.Availability.valueOf(value);
                        } else if ("accessLevel".equals(tag)) {
                            this.accessLevel = CalendarProvider.AccessLevel.valueOf(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Closing the surrounding action element ends the read. For any other end tag,
                    // tag is cleared so later text is not applied to the element just closed.
                    if ("action".equals(in.getName())) {
                        return;
                    }
                    tag = null;
                    break;
            }
        }
    }

    /**
     * Inflates the form into parent and fills every widget, either from actionConfig when it is
     * this action type or from this instance's values, and then wires the listeners. The watchers
     * are attached after the initial setText calls, so filling the form triggers no default-name
     * update; the single call at the end sets the first name instead.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_create_calendar_event, parent);

        final EditText calendarDisplayNameEditText = (EditText) parent.findViewById(R.id.calendar_display_name_edit_text);
        Button calendarDisplayNameButton = (Button) parent.findViewById(R.id.calendar_display_name_button);

        final Spinner timeTypeSpinner = (Spinner) parent.findViewById(R.id.calendar_event_time_type_spinner);
        // Selection by ordinal here and values()[position] in readEditorView both assume that
        // spinner position i holds enum constant i.
        SpinnerUtils.populateEnumSpinner(actionActivity, timeTypeSpinner, "CalendarEventTimeType.", TimeType.class);
        final LinearLayout timeTypeRelativeLinearLayout = (LinearLayout) parent.findViewById(R.id.calendar_event_time_type_relative_linear_layout);
        final EditText startCalenderEventInEditText = (EditText) parent.findViewById(R.id.start_calender_event_in_edit_text);
        final EditText durationEditText = (EditText) parent.findViewById(R.id.duration_edit_text);
        final LinearLayout timeTypeAbsoluteLinearLayout = (LinearLayout) parent.findViewById(R.id.calendar_event_time_type_absolute_linear_layout);
        final TextView fromScriptTextView = (TextView) parent.findViewById(R.id.from_script_text_view);
        final EditText fromScriptEditText = (EditText) parent.findViewById(R.id.from_script_edit_text);
        Button fromScriptButton = (Button) parent.findViewById(R.id.from_script_button);
        final TextView toScriptTextView = (TextView) parent.findViewById(R.id.to_script_text_view);
        final EditText toScriptEditText = (EditText) parent.findViewById(R.id.to_script_edit_text);
        Button toScriptButton = (Button) parent.findViewById(R.id.to_script_button);

        final CheckBox allDayEventsCheckBox = (CheckBox) parent.findViewById(R.id.all_day_events_check_box);

        final EditText titleEditText = (EditText) parent.findViewById(R.id.title_edit_text);
        final EditText descriptionEditText = (EditText) parent.findViewById(R.id.description_edit_text);
        final EditText eventLocationEditText = (EditText) parent.findViewById(R.id.event_location_edit_text);
        Button eventLocationButton = (Button) parent.findViewById(R.id.event_location_button);

        final LinearLayout remindersLinearLayout = (LinearLayout) parent.findViewById(R.id.reminders_linear_layout);
        Button addReminderButton = (Button) parent.findViewById(R.id.add_reminder_button);

        final Spinner eventAvailabilitySpinner = (Spinner) parent.findViewById(R.id.event_availability_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, eventAvailabilitySpinner, "CalendarUtils.Availability.", CalendarProvider.Availability.class);
        final Spinner eventAccessLevelSpinner = (Spinner) parent.findViewById(R.id.event_access_level_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, eventAccessLevelSpinner, "CalendarUtils.AccessLevel.", CalendarProvider.AccessLevel.class);

        // A stored configuration of this type supplies every widget value.
        if (actionConfig instanceof CreateCalendarEventAction) {
            CreateCalendarEventAction createCalendarEventAction = (CreateCalendarEventAction) actionConfig;

            calendarDisplayNameEditText.setText(createCalendarEventAction.calendarDisplayName);

            timeTypeSpinner.setSelection(createCalendarEventAction.timeType.ordinal());

            startCalenderEventInEditText.setText(createCalendarEventAction.startIn);
            durationEditText.setText(createCalendarEventAction.duration);

            fromScriptEditText.setText(createCalendarEventAction.fromScript);
            toScriptEditText.setText(createCalendarEventAction.toScript);

            allDayEventsCheckBox.setChecked(createCalendarEventAction.allDay);

            titleEditText.setText(createCalendarEventAction.title);
            descriptionEditText.setText(createCalendarEventAction.description);
            eventLocationEditText.setText(createCalendarEventAction.eventLocation);

            // The reminders are copied one by one before the rows are built. The rows only read
            // offset and method, and readEditorView builds a brand-new list, so saving replaces
            // the stored list rather than editing it.
            ArrayList<Reminder> itemReminders = createCalendarEventAction.reminders;
            ArrayList<Reminder> reminders = new ArrayList<Reminder>();
            for (Reminder reminder : itemReminders) {
                Reminder clone = new Reminder(reminder);
                reminders.add(clone);
            }
            addReminders(actionActivity, remindersLinearLayout, reminders);

            eventAvailabilitySpinner.setSelection(createCalendarEventAction.availability.ordinal());
            eventAccessLevelSpinner.setSelection(createCalendarEventAction.accessLevel.ordinal());
        } else {
            // Without a stored configuration, the time settings and allDay come from this
            // instance's fields while the free-text fields start empty.
            calendarDisplayNameEditText.setText("");

            timeTypeSpinner.setSelection(TimeType.RELATIVE.ordinal());

            startCalenderEventInEditText.setText(this.startIn);
            durationEditText.setText(this.duration);

            fromScriptEditText.setText(this.fromScript);
            toScriptEditText.setText(this.toScript);

            allDayEventsCheckBox.setChecked(this.allDay);

            titleEditText.setText("");
            descriptionEditText.setText("");
            eventLocationEditText.setText("");

            // An empty list still goes through addReminders so the container is cleared.
            addReminders(actionActivity, remindersLinearLayout, new ArrayList<Reminder>());

            eventAvailabilitySpinner.setSelection(availability.ordinal());
            eventAccessLevelSpinner.setSelection(accessLevel.ordinal());
        }

        // Runs once for the initial selection; the spinner listener repeats it on every change.
        updateVisibility(timeTypeSpinner, timeTypeRelativeLinearLayout, timeTypeAbsoluteLinearLayout);

        // Script support for the plain text fields; the two script fields get highlighting and
        // syntax checks further down instead.
        ScriptHelper.attach(actionActivity.getApplicationContext(), calendarDisplayNameEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), startCalenderEventInEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), durationEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), titleEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), descriptionEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), eventLocationEditText);

        final CheckBox allDayRef = allDayEventsCheckBox;
        final EditText toScriptRef = toScriptEditText;
        final EditText titleRef = titleEditText;
        final EditText descriptionRef = descriptionEditText;
        final LinearLayout remindersRef = remindersLinearLayout;

        final LinearLayout timeTypeRelativeLayoutRef = timeTypeRelativeLinearLayout;
        final LinearLayout timeTypeAbsoluteLayoutRef = timeTypeAbsoluteLinearLayout;

        // The value 11 passed here, and 12 for the end field, match the request codes handled in
        // onActivityResult.
        ScriptHelper.attachHighlighter(actionActivity,
                                           fromScriptTextView,
                                           fromScriptEditText,
                                           11,
                                           true,
                                           false,
                                           false,
                                           false
        );
        fromScriptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Snippets use today's date. Calendar.MONTH is zero-based, so one is added to get
                // the calendar month number: 2 becomes 3.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Start snippets use hour 8, or 13 in the 24-hour pattern, one hour before the
                // matching end snippets offered for toScript.
                final List<String> expressions = Arrays.asList("getDate(triggertime, 8, 0, 0)",
                                                               "getDate(" + year + ", " + month + ", " + day + ", 8, 0, 0)",
                                                               "getDate(\"" + month + "/" + day + "/" + year + " 8:00am\", \"MM/dd/yyyy hh:mma\")",
                                                               "getDate(\"" + day + "." + month + "." + year + " 13:00\", \"dd.MM.yyyy HH:mm\")"
                );
                // The dialog receives the field and its current text; putting the chosen snippet
                // into the field is up to SelectionDialogs.
                SelectionDialogs.showSingleSelectDialog(actionActivity,
                                                        fromScriptEditText,
                                                        actionActivity.getString(R.string.insert_snippet_title),
                                                        expressions,
                                                        fromScriptEditText.getText().toString());

            }
        });
        // Parse diagnostics become the field's error marker. An empty list clears it with null;
        // otherwise the list's toString is shown.
        ScriptHelper.addSyntaxCheck(actionActivity.getApplicationContext(), new BuiltinFunctions(), fromScriptEditText, false, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                ArrayList<Diagnostic> diagnostics = parseResult.getErrors();
                fromScriptEditText.setError(diagnostics.isEmpty() ? null : diagnostics.toString());
            }
        });

        ScriptHelper.attachHighlighter(actionActivity,
                                           toScriptTextView,
                                           toScriptRef,
                                           12,
                                           true,
                                           false,
                                           false,
                                           false
        );
        toScriptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // End snippets mirror the start ones with hours 9 and 14, so picking matching
                // entries gives a one-hour event.
                final List<String> expressions = Arrays.asList("getDate(triggertime, 9, 0, 0)",
                                                               "getDate(" + year + ", " + month + ", " + day + ", 9, 0, 0)",
                                                               "getDate(\"" + month + "/" + day + "/" + year + " 9:00am\", \"MM/dd/yyyy hh:mma\")",
                                                               "getDate(\"" + day + "." + month + "." + year + " 14:00\", \"dd.MM.yyyy HH:mm\")"
                );
                SelectionDialogs.showSingleSelectDialog(actionActivity,
                                                        toScriptRef,
                                                        actionActivity.getString(R.string.insert_snippet_title),
                                                        expressions,
                                                        toScriptRef.getText().toString());

            }
        });
        // Same syntax check as for fromScript, applied to the end expression field.
        ScriptHelper.addSyntaxCheck(actionActivity.getApplicationContext(), new BuiltinFunctions(), toScriptRef, false, new ScriptListener() {
            @Override
            public void onParsed(ParseResult<Node2> parseResult) {
                ArrayList<Diagnostic> diagnostics = parseResult.getErrors();
                toScriptRef.setError(diagnostics.isEmpty() ? null : diagnostics.toString());
            }
        });

        final EditText fromScriptRef = fromScriptEditText;
        // Both script fields take their editor settings from the default shared preferences.
        ScriptHelper.applyEditorPreferences(fromScriptRef, PreferenceManager.getDefaultSharedPreferences(actionActivity));
        ScriptHelper.applyEditorPreferences(toScriptRef, PreferenceManager.getDefaultSharedPreferences(actionActivity));

        // The calendar picker is given the name field as its target.
        calendarDisplayNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarPickers.selectCalendarNames(actionActivity, calendarDisplayNameEditText);
            }
        });

        // One watcher serves seven fields and rebuilds the whole name from current widget values
        // on each change. The duration fields go through EditTextValidator.validateDurationField,
        // and the string it returns is what the name shows.
        SimpleTextWatcher calenderDisplayNameFieldsValidatorTextWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Indexing TimeType.values with the spinner position gives the mode currently
                // selected in the form, not the stored one.
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                                                               calendarDisplayNameEditText.getText().toString(),
                                                               TimeType.values()[timeTypeSpinner.getSelectedItemPosition()],
                                                               EditTextValidator.validateDurationField(startCalenderEventInEditText, true),
                                                               EditTextValidator.validateDurationField(durationEditText, true),
                                                               fromScriptRef.getText().toString(),
                                                               toScriptRef.getText().toString(),
                                                               allDayRef.isChecked(),
                                                               titleRef.getText().toString(),
                                                               descriptionRef.getText().toString()));
            }
        };
        // eventLocation gets no watcher because buildDefaultName does not use it. The checkbox and
        // the spinner fire no text events, so they get their own listeners below.
        calendarDisplayNameEditText.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        startCalenderEventInEditText.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        durationEditText.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        fromScriptRef.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        toScriptRef.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        titleRef.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);
        descriptionRef.addTextChangedListener(calenderDisplayNameFieldsValidatorTextWatcher);

        // A checkbox change fires no text watcher, so this listener keeps the name current when
        // allDay is toggled.
        allDayRef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                                                               calendarDisplayNameEditText.getText().toString(),
                                                               TimeType.values()[timeTypeSpinner.getSelectedItemPosition()],
                                                               EditTextValidator.validateDurationField(startCalenderEventInEditText, true),
                                                               EditTextValidator.validateDurationField(durationEditText, true),
                                                               fromScriptRef.getText().toString(),
                                                               toScriptRef.getText().toString(),
                                                               allDayRef.isChecked(),
                                                               titleRef.getText().toString(),
                                                               descriptionRef.getText().toString()));
            }
        });

        final Spinner timeTypeSpinnerRef = timeTypeSpinner;
        // Changing the time type swaps the visible field group and rebuilds the name, since the
        // name format depends on timeType.
        timeTypeSpinnerRef.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                updateVisibility(timeTypeSpinnerRef, timeTypeRelativeLayoutRef, timeTypeAbsoluteLayoutRef);
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                                                               calendarDisplayNameEditText.getText().toString(),
                                                               TimeType.values()[timeTypeSpinner.getSelectedItemPosition()],
                                                               EditTextValidator.validateDurationField(startCalenderEventInEditText, true),
                                                               EditTextValidator.validateDurationField(durationEditText, true),
                                                               fromScriptRef.getText().toString(),
                                                               toScriptRef.getText().toString(),
                                                               allDayRef.isChecked(),
                                                               titleRef.getText().toString(),
                                                               descriptionRef.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The location field is the target of CalendarPickers.selectEventTitles.
        eventLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarPickers.selectEventTitles(actionActivity, eventLocationEditText);
            }
        });

        // New rows start with offset 10m and the ALERT method. They exist only as views until
        // readEditorView collects them.
        addReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReminderRow(actionActivity, remindersRef, new Reminder("10m", CalendarProvider.ReminderMethod.ALERT));
            }
        });

        // Sets the first default name from the filled form, because the initial setText calls ran
        // before any watcher was attached.
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
                                                       calendarDisplayNameEditText.getText().toString(),
                                                       TimeType.values()[timeTypeSpinnerRef.getSelectedItemPosition()],
                                                       EditTextValidator.validateDurationField(startCalenderEventInEditText, true),
                                                       EditTextValidator.validateDurationField(durationEditText, true),
                                                       fromScriptRef.getText().toString(),
                                                       toScriptRef.getText().toString(),
                                                       allDayRef.isChecked(),
                                                       titleRef.getText().toString(),
                                                       descriptionRef.getText().toString()));
    }

    /**
     * Shows exactly one of the two groups: a position equal to RELATIVE's ordinal shows the
     * relative fields, and any other position shows the absolute ones.
     */
    private void updateVisibility(Spinner timeTypeSpinner, LinearLayout timeTypeRelativeLinearLayout, LinearLayout timeTypeAbsoluteLinearLayout) {
        if (timeTypeSpinner.getSelectedItemPosition() == TimeType.RELATIVE.ordinal()) {
            timeTypeRelativeLinearLayout.setVisibility(View.VISIBLE);
            timeTypeAbsoluteLinearLayout.setVisibility(View.GONE);
        } else {
            timeTypeRelativeLinearLayout.setVisibility(View.GONE);
            timeTypeAbsoluteLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears existing rows first, so calling it again does not duplicate reminders; an empty list
     * leaves an empty container.
     */
    private void addReminders(Context context, final LinearLayout remindersLinearLayout, ArrayList<Reminder> reminders) {
        remindersLinearLayout.removeAllViews();

        for (final Reminder reminder : reminders) {
            addReminderRow(context, remindersLinearLayout, reminder);
        }
    }

    /**
     * Builds one row and appends it. The row keeps no link to the Reminder once its values are
     * copied into the widgets.
     */
    private void addReminderRow(final Context context, final LinearLayout remindersLinearLayout, Reminder reminder) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, then attached by addView at the end.
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.action_create_calendar_event_reminder_row, null);
        final EditText offsetEditText = (EditText) row.findViewById(R.id.offset_edit_text);
        Spinner reminderMethodSpinner = (Spinner) row.findViewById(R.id.reminder_method_spinner);
        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete_button);

        ScriptHelper.attach(context.getApplicationContext(), offsetEditText);
        // The validator watcher is attached before the setText below, so the initial offset is
        // validated as soon as the row is filled.
        offsetEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validateDurationField(offsetEditText, true);
            }
        });

        SpinnerUtils.populateEnumSpinner(context, reminderMethodSpinner, "CalendarUtils.ReminderMethod.", CalendarProvider.ReminderMethod.class);

        offsetEditText.setText(reminder.offset);
        reminderMethodSpinner.setSelection(reminder.method.ordinal());

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view is the whole delete; readEditorView reads whichever rows
                // remain.
                remindersLinearLayout.removeView(row);
            }
        });

        remindersLinearLayout.addView(row);
    }

    /**
     * Accepts only RESULT_OK with non-null data. The returned text extra replaces the field
     * content, and setText also fires that field's default-name watcher.
     */
    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // request code 11 belongs to the from script editor, 12 to the to script editor
        if (resultCode == Activity.RESULT_OK && requestCode == 11 && data != null) {

            EditText fromScriptEditText = (EditText) parent.findViewById(R.id.from_script_edit_text);
            String text = data.getStringExtra("text");
            fromScriptEditText.setText(text);
            fromScriptEditText.requestFocus();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 12 && data != null) {

            EditText toScriptEditText = (EditText) parent.findViewById(R.id.to_script_edit_text);
            String text = data.getStringExtra("text");
            toScriptEditText.setText(text);
            toScriptEditText.requestFocus();
        }
    }

    /**
     * Copies the form into the fields, the inverse of createEditorView. Values are copied as typed
     * with no parsing or evaluation, so durations and scripts are only checked when the action
     * runs.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        EditText calendarDisplayNameEditText = (EditText) parent.findViewById(R.id.calendar_display_name_edit_text);
        this.calendarDisplayName = calendarDisplayNameEditText.getText().toString();

        Spinner timeTypeSpinner = (Spinner) parent.findViewById(R.id.calendar_event_time_type_spinner);
        // The spinner position maps back through values()[position], the counterpart of
        // setSelection(ordinal).
        this.timeType = TimeType.values()[timeTypeSpinner.getSelectedItemPosition()];

        EditText startCalendarEventInEditText = (EditText) parent.findViewById(R.id.start_calender_event_in_edit_text);
        this.startIn = startCalendarEventInEditText.getText().toString();

        EditText durationEditText = (EditText) parent.findViewById(R.id.duration_edit_text);
        this.duration = durationEditText.getText().toString();

        EditText fromScriptEditText = (EditText) parent.findViewById(R.id.from_script_edit_text);
        this.fromScript = fromScriptEditText.getText().toString();

        EditText toScriptEditText = (EditText) parent.findViewById(R.id.to_script_edit_text);
        this.toScript = toScriptEditText.getText().toString();

        CheckBox allDayEventsCheckBox = (CheckBox) parent.findViewById(R.id.all_day_events_check_box);
        this.allDay = allDayEventsCheckBox.isChecked();

        EditText titleEditText = (EditText) parent.findViewById(R.id.title_edit_text);
        this.title = titleEditText.getText().toString();

        EditText descriptionEditText = (EditText) parent.findViewById(R.id.description_edit_text);
        this.description = descriptionEditText.getText().toString();

        EditText eventLocationEditText = (EditText) parent.findViewById(R.id.event_location_edit_text);
        this.eventLocation = eventLocationEditText.getText().toString();

        // Reminders are rebuilt from the row views in on-screen order, each offset taken as typed
        // and each method from its spinner position. A deleted row is simply no longer a child.
        ArrayList<Reminder> newReminders = new ArrayList<Reminder>();
        LinearLayout remindersLinearLayout = (LinearLayout) parent.findViewById(R.id.reminders_linear_layout);
        for (int i = 0; i < remindersLinearLayout.getChildCount(); i++) {
            LinearLayout reminderLayout = (LinearLayout) remindersLinearLayout.getChildAt(i);
            EditText alarmOffsetEditText = (EditText) reminderLayout.findViewById(R.id.offset_edit_text);
            Spinner reminderMethodSpinner = (Spinner) reminderLayout.findViewById(R.id.reminder_method_spinner);
            newReminders.add(new Reminder(alarmOffsetEditText.getText().toString(), CalendarProvider.ReminderMethod.values()[reminderMethodSpinner.getSelectedItemPosition()]));
        }

        this.reminders = newReminders;

        Spinner availabilitySpinner = (Spinner) parent.findViewById(R.id.event_availability_spinner);
        this.availability = CalendarProvider.Availability.values()[availabilitySpinner.getSelectedItemPosition()];

        Spinner accessLevelSpinner = (Spinner) parent.findViewById(R.id.event_access_level_spinner);
        this.accessLevel = CalendarProvider.AccessLevel.values()[accessLevelSpinner.getSelectedItemPosition()];
    }

    /**
     * Compares every setting after the superclass check. The String fields are dereferenced on
     * this side, so they are expected never to be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CreateCalendarEventAction that = (CreateCalendarEventAction) o;

        if (allDay != that.allDay) return false;
        if (!calendarDisplayName.equals(that.calendarDisplayName)) return false;
        if (timeType != that.timeType) return false;
        if (!startIn.equals(that.startIn)) return false;
        if (!duration.equals(that.duration)) return false;
        if (!fromScript.equals(that.fromScript)) return false;
        if (!toScript.equals(that.toScript)) return false;
        if (!title.equals(that.title)) return false;
        if (!description.equals(that.description)) return false;
        if (!eventLocation.equals(that.eventLocation)) return false;
        // ArrayList equality is ordered, so the same reminders in a different order make two
        // actions unequal.
        if (!reminders.equals(that.reminders)) return false;
        if (availability != that.availability) return false;
        if (accessLevel != that.accessLevel) return false;

        return true;
    }

    /**
     * Combines the same fields as equals with the usual multiplier of 31, so equal actions hash
     * equally.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + calendarDisplayName.hashCode();
        result = 31 * result + timeType.hashCode();
        result = 31 * result + startIn.hashCode();
        result = 31 * result + duration.hashCode();
        result = 31 * result + fromScript.hashCode();
        result = 31 * result + toScript.hashCode();
        result = 31 * result + (allDay ? 1 : 0);
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + eventLocation.hashCode();
        result = 31 * result + reminders.hashCode();
        result = 31 * result + availability.hashCode();
        result = 31 * result + accessLevel.hashCode();
        return result;
    }

    /**
     * Filter text is matched against the name and four text settings; durations, scripts and
     * reminders are not searched.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), calendarDisplayName, title, description, eventLocation);
    }

    /**
     * One reminder as entered. offset stays raw text, possibly with variables, and is resolved and
     * converted to minutes only when the action runs.
     */
    private static class Reminder {

        String offset;
        CalendarProvider.ReminderMethod method;

        public Reminder(String alarmOffset, CalendarProvider.ReminderMethod reminderMethod) {
            this.offset = alarmOffset;
            this.method = reminderMethod;
        }

        /**
         * Copy constructor used by the editor to duplicate stored reminders.
         */
        public Reminder(Reminder reminder) {
            this.offset = reminder.offset;
            this.method = reminder.method;
        }

        /**
         * Value equality on offset text and method, which lets the outer equals compare reminder
         * lists.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Reminder reminder = (Reminder) o;

            if (!offset.equals(reminder.offset)) return false;
            if (method != reminder.method) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = offset.hashCode();
            result = 31 * result + method.hashCode();
            return result;
        }
    }

    /**
     * Calendar read and write permissions are requested for every configuration, whatever the
     * editor contains.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(false, false, new Permission[]{Permission.READ_CALENDAR, Permission.WRITE_CALENDAR});
    }
}
