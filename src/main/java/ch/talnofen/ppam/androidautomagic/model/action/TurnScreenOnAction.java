/*
 * Wakes the screen as a flow action by acquiring a timed wake lock, and also supplies the action's
 * editor screen and its XML persistence. execute resolves any placeholders in the stored duration
 * text, parses it with DurationFormatter and logs it. It then acquires a wake lock whose flags
 * come from the bright and resetUserActivityTimer fields, and finishes the action immediately
 * rather than waiting for the duration to pass. The editor's radio buttons, duration field and
 * checkbox each rebuild the suggested default name when they change, and readEditorView copies
 * their state back into the three fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action that turns the screen on just for the given amount of time.
 */
public class TurnScreenOnAction extends Action {
    private static final Logger LOGGER = Logger.getLogger(TurnScreenOnAction.class.getName());

    /**
     * Kept as text, not milliseconds, so it can hold variable placeholders. The default is 5000 ms
     * in DurationFormatter's format.
     */
    private String duration = DurationFormatter.format(5000);

    /**
     * True selects SCREEN_BRIGHT_WAKE_LOCK and false selects SCREEN_DIM_WAKE_LOCK.
     */
    private boolean bright = true;

    /**
     * Adds ON_AFTER_RELEASE, which resets the user-activity timer when the lock is released, so
     * the screen does not switch off right away.
     */
    private boolean resetUserActivityTimer = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, bright, duration, resetUserActivityTimer);
    }

    /**
     * The name is built from the localized bright/dim label and the duration text.
     */
    private String buildDefaultName(Context context, boolean bright, String duration, boolean resetUserActivityTimer) {
        return context.getResources().getString(
                R.string.action_turn_screen_on_default_name,
                context.getResources().getString(bright ? R.string.bright : R.string.dim),
                duration);
    }

    @Override
    public void execute(Flow flow, FlowContext context, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        String finalDurationString = duration;
        // Resolution runs only when a placeholder is present; otherwise the stored text is parsed
        // as it is.
        if (VariableResolver.containsPlaceholder(duration)) {
            finalDurationString = VariableResolver.formatWithFlowContext(context, duration);
        }

        long durationMillis;
        // If the text cannot be parsed, the action finishes with an ActionException quoting the
        // text, and it returns before any wake lock is created.
        try {
            durationMillis = new DurationFormatter(finalDurationString).getMillis();
        } catch (Exception e) {
            flow.actionFinished(context, connection, (ActionElement) item, TurnScreenOnAction.this,
                    new ActionException("Invalid duration '" + finalDurationString + "'"), executionContext);
            return;
        }

        // When the entered or resolved text differs from the canonical format of the parsed value,
        // the log shows both as "text (canonical)". Matching text is logged once.
        String humanDurationString = DurationFormatter.format(durationMillis);
        if (!finalDurationString.equals(humanDurationString)) {
            finalDurationString = finalDurationString + " (" + humanDurationString + ")";
        }

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " Turning screen on for " + finalDurationString);
        }

        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on. The tag "AM:" plus
        // the formatted action name identifies the lock.
        PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        PowerManager.WakeLock screenOnLock = powerManager.newWakeLock(
                ((resetUserActivityTimer ? PowerManager.ON_AFTER_RELEASE : 0) |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        (bright ? (PowerManager.SCREEN_BRIGHT_WAKE_LOCK) : (PowerManager.SCREEN_DIM_WAKE_LOCK))),
                "AM:" + LogFormatter.format(flow, this));
        // The timed acquire releases the lock by itself after durationMillis, so this code never
        // calls release.
        screenOnLock.acquire(durationMillis);
        // Finishes right away, while the screen stays on in the background until the timeout.
        flow.actionFinished(context, connection, (ActionElement) item, TurnScreenOnAction.this, null, executionContext);
    }

    /**
     * Writes five elements whose tag names readXml matches exactly. The duration is written as raw
     * text, including any placeholders.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeVersion) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "bright").text(String.valueOf(bright)).endTag("", "bright");
        serializer.startTag("", "duration").text(duration).endTag("", "duration");
        serializer.startTag("", "resetUserActivityTimer").text(String.valueOf(resetUserActivityTimer)).endTag("", "resetUserActivityTimer");
    }

    /**
     * Reads events until the closing "action" tag or the end of the document. Each text event is
     * assigned to the most recently opened tag, and end tags clear it so whitespace between
     * elements is not assigned. Unknown tags are ignored.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("bright".equals(currentTag)) {
                            bright = Boolean.parseBoolean(text);
                        } else if ("duration".equals(currentTag)) {
                            duration = text;
                        } else if ("resetUserActivityTimer".equals(currentTag)) {
                            resetUserActivityTimer = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String tagName = parser.getName();
                    if ("action".equals(tagName)) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup content, ActionConfig existingConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_turn_screen_on, content);

        final RadioButton brightRadioButton = (RadioButton) content.findViewById(R.id.bright_radio_button);
        final RadioButton dimRadioButton = (RadioButton) content.findViewById(R.id.dim_radio_button);
        final EditText durationEdit = (EditText) content.findViewById(R.id.duration_edit_text);
        final CheckBox resetTimerCheckBox = (CheckBox) content.findViewById(R.id.reset_user_activity_timer_check_box);

        // Shows an existing configuration. Otherwise it uses the same defaults as the fields:
        // bright, 5000 ms, and timer reset.
        if (existingConfig instanceof TurnScreenOnAction) {
            TurnScreenOnAction turnScreenOnAction = (TurnScreenOnAction) existingConfig;

            if (turnScreenOnAction.bright) {
                brightRadioButton.setChecked(true);
            } else {
                dimRadioButton.setChecked(true);
            }
            durationEdit.setText(turnScreenOnAction.duration);
            resetTimerCheckBox.setChecked(turnScreenOnAction.resetUserActivityTimer);
        } else {
            brightRadioButton.setChecked(true);
            durationEdit.setText(DurationFormatter.format(5000));
            resetTimerCheckBox.setChecked(true);
        }

        brightRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each of the three listeners rebuilds the name the same way, using the validated
                // duration text.
                activity.setDefaultName(buildDefaultName(activity, brightRadioButton.isChecked(), EditTextValidator.validateDurationField(durationEdit, true), resetTimerCheckBox.isChecked()));
            }
        });

        // ScriptHelper is attached to the duration field, which can hold placeholders.
        ScriptHelper.attach(activity, durationEdit);
        durationEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, brightRadioButton.isChecked(), EditTextValidator.validateDurationField(durationEdit, true), resetTimerCheckBox.isChecked()));

            }
        });

        resetTimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, brightRadioButton.isChecked(), EditTextValidator.validateDurationField(durationEdit, true), resetTimerCheckBox.isChecked()));

            }
        });

        // Set once at startup, because the listeners only fire on later changes.
        activity.setDefaultName(buildDefaultName(activity, brightRadioButton.isChecked(), EditTextValidator.validateDurationField(durationEdit, true), resetTimerCheckBox.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup content) {
        RadioButton brightRadioButton = (RadioButton) content.findViewById(R.id.bright_radio_button);

        // Only the bright button is read. Dim is implied whenever it is unchecked.
        bright = brightRadioButton.isChecked();
        duration = ((EditText) content.findViewById(R.id.duration_edit_text)).getText().toString();
        resetUserActivityTimer = ((CheckBox) content.findViewById(R.id.reset_user_activity_timer_check_box)).isChecked();
    }

    /**
     * Two actions are equal only when the base class fields, both flags and the duration text all
     * match. hashCode combines the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TurnScreenOnAction that = (TurnScreenOnAction) o;

        if (bright != that.bright) return false;
        if (resetUserActivityTimer != that.resetUserActivityTimer) return false;
        //noinspection RedundantIfStatement
        if (!duration.equals(that.duration)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (bright ? 1 : 0);
        result = 31 * result + duration.hashCode();
        result = 31 * result + (resetUserActivityTimer ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher searchTextMatcher) {
        // Searches both the action name and the raw duration text.
        return searchTextMatcher.matches(getName(), duration);
    }
}
