/*
 * Implements a flow action that pauses the flow for a configurable duration and then reports
 * completion through flow.actionFinished. The duration is stored as text, may contain variable
 * placeholders, and is resolved and parsed only when the action runs. When keepDeviceAwake is set,
 * a background thread sleeps while the flow's wake lock is left alone. Otherwise the wake lock is
 * released and a one-shot alarm broadcast resumes the flow, unless a stop request ends it first.
 * The class also handles XML persistence, the editor view, and the equality used by the
 * surrounding model.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.ReceiverUnregistrar;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.IdGenerator;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SleepAction extends Action {

    /**
     * A single logger is shared by every instance; each message is prefixed with
     * LogFormatter.format(flow, action) so lines can be traced to a flow.
     */
    private static final Logger logger = Logger.getLogger(SleepAction.class.getName());

    /**
     * Duration text as the user entered it, possibly with placeholders. It defaults to the
     * formatted form of 5000 ms, the same value createEditorView shows for a new action.
     */
    private String duration = DurationFormatter.format(5000);

    /**
     * Chooses between the thread-sleep path (true) and the alarm path (false) in execute, and
     * between the two default-name strings.
     */
    private boolean keepDeviceAwake = true;

    /**
     * Passed to AlarmScheduler.schedule on the alarm path only. The editor shows this option only
     * while keepDeviceAwake is unchecked.
     */
    private boolean allowWakeupFromDeviceIdle = false;

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, duration, keepDeviceAwake);
    }

    /**
     * Takes its values as parameters rather than reading the fields, so the editor can preview a
     * name from unsaved widget state.
     */
    private String buildDefaultName(final Context context, String duration, boolean keepDeviceAwake) {
        if (keepDeviceAwake) {
            return context.getResources().getString(R.string.action_sleep_default_name, duration);
        } else {
            return context.getResources().getString(R.string.action_sleep_allow_sleep_default_name, duration);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // Placeholders are resolved against the flow context only when present. A plain value is
        // parsed exactly as stored.
        String actualDuration = duration;
        if (VariableResolver.containsPlaceholder(actualDuration)) {
            actualDuration = VariableResolver.formatWithFlowContext(flowContext, duration);
        }

        final long millis;
        try {
            // A parse failure ends the action with an error naming the resolved text, and nothing
            // is scheduled.
            millis = new DurationFormatter(actualDuration).getMillis();
        } catch (Exception e) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException("Invalid duration '" + actualDuration + "'"), executionContext);
            return;
        }

        String infoDuration;
        // Rebuilds the canonical text from the parsed millis. If the resolved text differs from
        // it, for example because it came from a variable, the log shows both as "text
        // (canonical)".
        String millisDuration = DurationFormatter.format(millis);
        if (!actualDuration.equals(millisDuration)) {
            infoDuration = actualDuration + " (" + millisDuration + ')';
        } else {
            infoDuration = actualDuration;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " Sleeping for " + infoDuration + (keepDeviceAwake ? " (keep device awake)" : " (allow device sleep" + (allowWakeupFromDeviceIdle ? "/wakeup from idle" : "") + ')'));
        }

        // Zero or a negative duration finishes at once without an error, so no thread, alarm or
        // receiver is created.
        if (millis <= 0) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
        } else {
            if (keepDeviceAwake) {
                // Keep-awake path: the wait happens on a worker thread, so the caller is not
                // blocked. The wake lock is neither touched nor released here.
                BackgroundTask2<Void> sleepTask = new BackgroundTask2<Void>() {

                    @Override
                    public Void doInBackground() throws InterruptedException {
                        //noinspection BusyWait
                        Thread.sleep(millis);
                        return null;
                    }

                    @Override
                    protected void onFinished() {
                        // getResult rethrows what doInBackground threw. An interrupted sleep is
                        // logged at INFO and any other throwable at FINE. In every case the action
                        // still finishes without an error, so the flow continues.
                        try {
                            getResult();
                        } catch (InterruptedException e) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, SleepAction.this) + " sleep interrupted");
                            }
                        } catch (Throwable t) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, SleepAction.this), t);
                            }
                        }

                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SleepAction.this, null, executionContext);
                    }
                };
                sleepTask.start();
                // The task is recorded against this flow context, so other code can reach the
                // running sleep through the registry.
                WorkerRegistry.getInstance().register(flowContext, sleepTask);
            } else {
                ActionManagerService actionManager = executionContext.getActionManager();
                // Remembers whether the wake lock was held, so that it is reacquired on resume or
                // stop only when this action released it.
                final boolean releaseWakeLock = flowContext.getWakeLock().isHeld();

                if (releaseWakeLock) {
                    flowContext.getWakeLock().release(false, true);
                }

                final AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

                // The unique request code and the action string (current time plus id, e.g. time
                // 1000 and id 7 give "...ACTION_SLEEP_1000_7") keep concurrent sleeps from
                // matching the same PendingIntent or receiver filter.
                final int uniquePendingIntentId = IdGenerator.instance.next();
                final String action = "ch.talnofen.ppam.androidautomagic.model.action.ACTION_SLEEP_" + System.currentTimeMillis() + '_' + uniquePendingIntentId;
                Intent intent = new Intent(action);
                intent.setPackage("ch.talnofen.ppam.androidautomagic");
                // FLAG_ONE_SHOT lets the broadcast fire once. requireNonNull rejects a null result
                // from getBroadcast before it is handed to the alarm manager.
                final PendingIntent pendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager, uniquePendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT));

                // One-element array used as a mutable flag shared by the stop callback and the
                // receiver. Whichever runs first sets it, so actionFinished is called at most once
                // by these two.
                final boolean[] stopped = { false };

                // Holder that lets stopCall refer to the receiver, which is created after the
                // callback.
                final BroadcastReceiver[] broadcastReceiver = new BroadcastReceiver[1];
                // Stop path: cancels the pending alarm, reacquires the wake lock if it was
                // released, detaches itself and finishes the action without an error.
                final FlowContext.StopCallback stopCall = new FlowContext.StopCallback() {
                    @Override
                    public void onStop() {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, SleepAction.this) + " Stop requested");
                        }
                        if (!stopped[0]) {
                            stopped[0] = true;

                            alarmManager.cancel(pendingIntent);
                            pendingIntent.cancel();

                            if (releaseWakeLock) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, SleepAction.this) + " Reacquiring wake lock");
                                }
                                flowContext.getWakeLock().acquire();
                            }
                            flowContext.removeStopListener(this);

                            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SleepAction.this, null, executionContext);
                        }
                        // Runs even when the receiver already fired, so the receiver is passed to
                        // the unregister helper on every stop.
                        ReceiverUnregistrar.unregister(actionManager, broadcastReceiver[0]);
                    }
                };

                broadcastReceiver[0] = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, SleepAction.this) + " Received intent to continue");
                        }

                        // Only the broadcast carrying this action's unique action string resumes
                        // the flow.
                        if (action.equals(intent.getAction())) {
                            if (!stopped[0]) {
                                stopped[0] = true;

                                // Removes the stop listener first, so a later stop request does
                                // not finish the action a second time.
                                flowContext.removeStopListener(stopCall);

                                alarmManager.cancel(pendingIntent);
                                pendingIntent.cancel();

                                if (releaseWakeLock) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(flow, SleepAction.this) + " Reacquiring wake lock");
                                    }
                                    flowContext.getWakeLock().acquire();
                                }

                                flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SleepAction.this, null, executionContext);
                            }

                            ReceiverUnregistrar.unregister(actionManager, this);
                        }
                    }
                };

                // The receiver is registered before the alarm is scheduled, so it is in place
                // whenever the broadcast arrives.
                actionManager.registerReceiver(broadcastReceiver[0], new IntentFilter(action));

                // RTC_WAKEUP with a wall-clock deadline of now plus millis. For example, 5000 ms
                // fires five seconds after scheduling, even if the device has gone to sleep
                // meanwhile.
                AlarmScheduler.schedule(alarmManager, true, allowWakeupFromDeviceIdle, false, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);

                // The stop listener is added last, after the receiver and the alarm exist for it
                // to cancel.
                flowContext.addStopListener(stopCall);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean isExport) throws IOException {
        // Writes one child element per setting, using the same tag names that readXml recognises.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "duration").text(duration).endTag("", "duration");
        serializer.startTag("", "keepDeviceAwake").text(String.valueOf(keepDeviceAwake)).endTag("", "keepDeviceAwake");
        serializer.startTag("", "allowWakeupFromDeviceIdle").text(String.valueOf(allowWakeupFromDeviceIdle)).endTag("", "allowWakeupFromDeviceIdle");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String name = null;
        // Text is taken only while a start tag is open. name is cleared at each end tag, so
        // whitespace between elements is not assigned to the previous setting.
        while (true) {
            int next = parser.next();

            switch (next) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("millis".equals(name)) {
                            // This is for backward compatibility
                            duration = DurationFormatter.format(EditTextValidator.parseLongInRange(text, 0, Long.MAX_VALUE, 5000L));
                        } else if ("duration".equals(name)) {
                            // Stored raw, with no validation. Bad text surfaces only as the parse
                            // error in execute.
                            duration = text;
                        } else if ("keepDeviceAwake".equals(name)) {
                            keepDeviceAwake = Boolean.parseBoolean(text);
                        } else if ("allowWakeupFromDeviceIdle".equals(name)) {
                            allowWakeupFromDeviceIdle = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionEditGroup, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_sleep, actionEditGroup);

        final EditText millisecondsEditText = (EditText) actionEditGroup.findViewById(R.id.duration_edit_text);
        final CheckBox keepDeviceAwake = (CheckBox) actionEditGroup.findViewById(R.id.keep_device_awake_check_box);
        final CheckBox allowWakeupFromDeviceIdle = (CheckBox) actionEditGroup.findViewById(R.id.allow_wakeup_from_device_idle_check_box);

        if (config instanceof SleepAction) {
            SleepAction actionConfig = (SleepAction) config;
            millisecondsEditText.setText(actionConfig.duration);
            keepDeviceAwake.setChecked(actionConfig.keepDeviceAwake);
            allowWakeupFromDeviceIdle.setChecked(actionConfig.allowWakeupFromDeviceIdle);
        } else {
            millisecondsEditText.setText(DurationFormatter.format(5000));
            //noinspection ConstantConditions
            keepDeviceAwake.setChecked(true);
            //noinspection ConstantConditions
            allowWakeupFromDeviceIdle.setChecked(false);
        }

        // Gives the duration field the app's scripting support, so placeholders can be entered.
        ScriptHelper.attach(actionActivity, millisecondsEditText);

        updateDeviceIdleVisibility(keepDeviceAwake, allowWakeupFromDeviceIdle);

        millisecondsEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // validateDurationField supplies the text used in the name preview on each edit.
                // The keep-awake checkbox picks which name template is used.
                actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateDurationField(millisecondsEditText, true), keepDeviceAwake.isChecked()));
            }
        });

        keepDeviceAwake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateDurationField(millisecondsEditText, true), keepDeviceAwake.isChecked()));
                updateDeviceIdleVisibility(keepDeviceAwake, allowWakeupFromDeviceIdle);
            }
        });

        // Sets the preview once for the initial widget state, since the listeners fire only on
        // later changes.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateDurationField(millisecondsEditText, true), keepDeviceAwake.isChecked()));
    }

    /**
     * Hides the idle-wakeup option while keep awake is checked, because only the alarm path uses
     * it.
     */
    private void updateDeviceIdleVisibility(CheckBox keepDeviceAwake, CheckBox allowWakeupFromDeviceIdle) {
        allowWakeupFromDeviceIdle.setVisibility(
                !keepDeviceAwake.isChecked() ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public void readEditorView(ViewGroup actionEditGroup) {
        final EditText millisecondsEditText = (EditText) actionEditGroup.findViewById(R.id.duration_edit_text);
        duration = millisecondsEditText.getText().toString();

        final CheckBox keepDeviceAwake = (CheckBox) actionEditGroup.findViewById(R.id.keep_device_awake_check_box);
        this.keepDeviceAwake = keepDeviceAwake.isChecked();

        final CheckBox allowWakeupFromDeviceIdle = (CheckBox) actionEditGroup.findViewById(R.id.allow_wakeup_from_device_idle_check_box);
        this.allowWakeupFromDeviceIdle = allowWakeupFromDeviceIdle.isChecked();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SleepAction that = (SleepAction) o;

        if (keepDeviceAwake != that.keepDeviceAwake) return false;
        if (allowWakeupFromDeviceIdle != that.allowWakeupFromDeviceIdle) return false;
        if (!duration.equals(that.duration)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + duration.hashCode();
        result = 31 * result + (keepDeviceAwake ? 1 : 0);
        result = 31 * result + (allowWakeupFromDeviceIdle ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), duration);
    }

}
