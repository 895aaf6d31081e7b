/*
 * Watches the output of a long-running shell command and runs the trigger's flows whenever an
 * output line matches a text rule. register starts a background task that launches the command and
 * attaches two LineConsumers, one to stdout and one to stderr. Each line is tested against a
 * substring, glob or regex rule, and a match is posted to the service's main looper, where
 * notifyMatch builds the variables and runs the flows. unregister releases the optional wake lock,
 * detaches the task under the object's lock and kills the process. The remaining methods persist
 * the settings as XML and bind them to the settings screen.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.AppLogHandler;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.logging.ProcessLogActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.LineConsumer;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Configuration fields are filled by readXml or saveSettingsView. The runtime fields (service,
 * pid, process, commandTask, streamReaders, wakeLock) are only meaningful between register and
 * unregister.
 */
public class CommandOutputTrigger extends Trigger {

    private static final Logger LOG = Logger.getLogger(CommandOutputTrigger.class.getName());

    /**
     * Set by register and read by notifyMatch, which does nothing while it is null.
     */
    private ActionManagerService service;

    /**
     * Without root, this is the whole script given to sh -c. With root, it is written as one line
     * into the su shell's stdin, after the PID echo.
     */
    private String command = "";

    private boolean root = false;

    /**
     * Only used when root is set. It is trimmed first, and when blank, su is started without
     * --context.
     */
    private String seContext = "";

    /**
     * The empty string means null is passed to Runtime.exec, so the child inherits the app
     * process's working directory.
     */
    private String workingDirectory = "";

    private MatchType textMatchType = MatchType.CONTAINS_TEXT;

    /**
     * Read as a plain substring, a glob or a regex, depending on textMatchType. The glob and regex
     * forms are compiled once per register call, not once per line.
     */
    private String containedString = "";

    /**
     * When true, lines that arrive within skipInitialOutputMillis of the task's start time are
     * neither logged nor matched.
     */
    private boolean skipInitialOutput = false;

    /**
     * The comparison in the listener is strict. With 5000, a line at 4000 ms or at exactly 5000 ms
     * is dropped, and a line at 5001 ms is evaluated.
     */
    private long skipInitialOutputMillis = 5000L;

    /**
     * When true, register acquires a wake lock that is held until unregister.
     */
    private boolean keepDeviceAwake = false;

    /**
     * When true, every evaluated line is published to the app's AppLogHandler, prefixed with the
     * trigger and the stream name.
     */
    private boolean logOutput = false;

    /**
     * The root shell's PID, parsed from its first stdout line. It is handed to
     * ProcessUtils.killProcess on unregister and stays null without root or when parsing fails.
     */
    private Integer pid;

    /**
     * Handed over between the background task and unregister inside synchronized(this) blocks.
     */
    private Process process;

    /**
     * Identifies the current run. The task compares itself with this field to detect an unregister
     * that happened while exec was still starting the process.
     */
    private BackgroundTask2<Object> commandTask;

    /**
     * Index 0 reads stdout and index 1 reads stderr. The shared listener tells the streams apart
     * by comparing identity with index 0.
     */
    private LineConsumer[] streamReaders;

    /**
     * Stored only after acquire succeeds, so unregister releases a lock only when one is actually
     * held.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, root, command, textMatchType, containedString);
    }

    /**
     * Shared by getDefaultName and the settings listeners, so the live name preview uses the same
     * format as saved triggers. For example, root with command "top", CONTAINS_TEXT and "x" passes
     * "top (root)" and the localized label followed by " x" to the format string.
     */
    private String buildDefaultName(Context context,
                                    boolean root,
                                    String command,
                                    MatchType textMatchType,
                                    String containedString) {
        if (root) {
            return context.getResources().getString(R.string.trigger_command_output_default_name, command + " (root)", LocalizedLabels.getLabel("TextMatchType." + textMatchType.name()) + " " + containedString);
        } else {
            return context.getResources().getString(R.string.trigger_command_output_default_name, command, LocalizedLabels.getLabel("TextMatchType." + textMatchType.name()) + " " + containedString);
        }
    }

    @Override
    public boolean register(final ActionManagerService service) {
        this.service = service;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Trigger Command Output: registered");
        }

        // Picks the last AppLogHandler attached to the "ch.talnofen" logger. The handler is
        // captured once here; if none is found, logOutput publishes nothing for this run.
        AppLogHandler setupOutputHandler = null;
        for (Handler handler : Logger.getLogger("ch.talnofen").getHandlers()) {
            if (handler instanceof AppLogHandler) {
                setupOutputHandler = (AppLogHandler) handler;
            }
        }
        // A final copy so that the anonymous listener can capture it.
        final AppLogHandler outputHandler = setupOutputHandler;

        commandTask = new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws IOException {
                File workingDir;
                // An empty path maps to null so that exec falls back to the inherited directory
                // instead of resolving an empty File.
                if ("".equals(workingDirectory)) {
                    workingDir = null;
                } else {
                    workingDir = new File(workingDirectory);
                }

                // With root, su is started as an interactive shell with no arguments. The actual
                // command reaches it later through stdin, after the PID echo.
                if (root) {
                    String trimmedSeContext = seContext.trim();

                    if ("".equals(trimmedSeContext)) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "Executing command: su");
                        }
                        process = Runtime.getRuntime().exec("su", null, workingDir);
                    } else {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "Executing command: su --context " + trimmedSeContext);
                        }
                        // The context is passed as a separate argument array element, so spaces
                        // inside it are not split again.
                        process = Runtime.getRuntime().exec(new String[]{"su", "--context", trimmedSeContext}, null, workingDir);
                    }
                } else {
                    // Without root, sh -c receives the whole string, so shell syntax such as the
                    // ";" in the logcat templates works.
                    process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command}, null, workingDir);
                }

                // A local snapshot, because unregister may clear the field concurrently.
                Process startedProcess = process;
                // If unregister ran while exec was starting the process, commandTask is no longer
                // this task. The new process is destroyed, and the field is cleared only if it
                // still holds that process, so a process stored by a later run is left alone.
                synchronized (CommandOutputTrigger.this) {
                    if (commandTask != this) {
                        if (startedProcess != null) {
                            startedProcess.destroy();
                            if (process == startedProcess) {
                                process = null;
                            }
                        }
                        return null;
                    }
                }

                // Both GLOB and REGEX end up as a Pattern. CONTAINS_TEXT leaves the pattern null
                // and is handled with String.contains in the listener.
                final Pattern regexPattern;
                if (textMatchType == MatchType.GLOB) {
                    regexPattern = Pattern.compile(GlobUtils.globToRegex(containedString));
                } else if (textMatchType == MatchType.REGEX) {
                    regexPattern = Pattern.compile(containedString);
                } else {
                    regexPattern = null;
                }

                // The start time is taken after exec has returned, so the skip window counts from
                // the moment the process is running.
                final long startDelayMillis = skipInitialOutput ? skipInitialOutputMillis : 0L;
                final long startTime = System.currentTimeMillis();
                // A one-element array so the anonymous listener can change the flag. Only the root
                // path reads it.
                final boolean[] pidReadFlag = {false};
                streamReaders = new LineConsumer[2];
                LineConsumer.LineListener lineListener =
                        new LineConsumer.LineListener() {
                            @Override
                            public void onLine(LineConsumer reader, final String line) {
                                // A snapshot, because unregister nulls the field. Once it is null,
                                // lines are dropped instead of being matched against readers that
                                // are being torn down.
                                final LineConsumer[] myStreamReaders = streamReaders;

                                // the first stdout line of the root shell is its PID (see "echo $$" below)
                                if (root && !pidReadFlag[0] && myStreamReaders != null && reader == myStreamReaders[0]) {
                                    // The flag is set before parsing, so only one stdout line is
                                    // ever tried as the PID. If parsing fails, that line falls
                                    // through and is treated as ordinary output.
                                    pidReadFlag[0] = true;

                                    try {
                                        pid = Integer.valueOf(line);
                                        return;
                                    } catch (Exception e) {
                                        if (LOG.isLoggable(Level.FINE)) {
                                            LOG.log(Level.FINE, "Could not read PID (got " + line + ")", e);
                                        }
                                    }
                                }

                                long currentTime = System.currentTimeMillis();

                                if (currentTime - startTime > startDelayMillis) {
                                    if (myStreamReaders != null) {
                                        // Anything not read by the stdout reader is treated as
                                        // stderr.
                                        boolean standardOut = (reader == myStreamReaders[0]);
                                        if (logOutput) {
                                            if (outputHandler != null) {
                                                outputHandler.publish(new LogRecord(Level.INFO, LogFormatter.format(CommandOutputTrigger.this) + ' ' + (standardOut ? "stdout: " : "stderr: ") + line));
                                            }
                                        }

                                        boolean lineMatches = false;
                                        // The substring test matches every line when
                                        // containedString is empty. GLOB and REGEX use matches(),
                                        // so the whole line must match: regex "err" does not match
                                        // "some error", but ".*err.*" does.
                                        if (textMatchType == MatchType.CONTAINS_TEXT) {
                                            lineMatches = line.contains(containedString);
                                        } else if (regexPattern != null) {
                                            Matcher matcher = regexPattern.matcher(line);
                                            lineMatches = matcher.matches();
                                        }

                                        if (lineMatches) {
                                            // The buffered lines of both readers are read on the
                                            // reader thread, before posting, and passed to
                                            // notifyMatch together with the matched line.
                                            final ArrayList<String> stdOut = myStreamReaders[0].getLines();
                                            final ArrayList<String> stdErr = myStreamReaders[1].getLines();
                                            final boolean finalStandardOut = standardOut;

                                            // Flows run on the service's main looper, not on the
                                            // reader thread. The enabled check happens there, at
                                            // delivery time.
                                            new android.os.Handler(service.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyMatch(finalStandardOut, line, stdOut, stdErr);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };

                // This check comes after the cancellation check, so a run cancelled during exec
                // returns quietly, while a missing process otherwise fails the task with an
                // ActionException.
                if (process == null) {
                    throw new ActionException("Process could not be created");
                }

                // Both readers share one listener, which uses the reader argument to tell the
                // streams apart.
                streamReaders[0] = new LineConsumer(process.getInputStream(), 10, lineListener);
                streamReaders[1] = new LineConsumer(process.getErrorStream(), 10, lineListener);

                streamReaders[0].start();
                streamReaders[1].start();

                // In the root shell, "echo $$" is written first so that the shell's PID becomes
                // the first stdout line. The command follows as a second line. Each write is
                // flushed so the shell receives it immediately.
                if (root) {
                    OutputStream os = process.getOutputStream();
                    pidReadFlag[0] = false;

                    os.write("echo $$\n".getBytes());
                    os.flush();

                    os.write((command + "\n").getBytes());
                    os.flush();
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (Throwable e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Command failed", e);
                    }
                }
            }
        };
        commandTask.start();

        if (keepDeviceAwake) {
            PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP is combined with PARTIAL_WAKE_LOCK, and the tag includes the
            // formatted trigger so the lock can be identified.
            PowerManager.WakeLock myWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "AM:" + LogFormatter.format(this));
            myWakeLock.acquire();
            wakeLock = myWakeLock;
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            try {
                // A failed release is only logged, and the field is cleared either way so the next
                // register starts clean.
                wakeLock.release();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }

            this.wakeLock = null;
        }

        BackgroundTask2<Object> oldCommandTask;
        Process oldProcess;
        synchronized (this) {
            oldCommandTask = this.commandTask;
            this.commandTask = null;
            oldProcess = this.process;
        }
        if (oldProcess != null) {
            this.process = null;

            // Receives the root flag, the parsed PID and the readers, so the kill can also target
            // the root shell by PID when one was read.
            ProcessUtils.killProcess(oldProcess, root, pid, streamReaders);
            pid = null;
            streamReaders = null;
        }

        if (oldCommandTask != null) {
            // The thread can be null, for example after the task has already finished.
            Thread thread = oldCommandTask.getThread();
            if (thread != null) {
                thread.interrupt();
            }
            this.commandTask = null;
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Trigger Command Output: deregistered");
        }
    }

    /**
     * Runs on the main looper after a match. Both a disabled trigger and a missing service end the
     * call without running flows.
     */
    private void notifyMatch(boolean standardOut, String line, ArrayList<String> stdOut, ArrayList<String> stdErr) {
        if (!isEnabled()) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Trigger Command Output: not enabled -> not processing");
            }
            return;
        }

        if (service != null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Trigger Command Output: action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(service);
            // The four variables match the keys that getVariables advertises. MATCHED_STREAM holds
            // the key string of STDOUT or STDERR, not the stream contents.
            Variables variables = new Variables(service.getGlobalVariables(), this);
            variables.set(Variables.STDOUT, joinLines(stdOut));
            variables.set(Variables.STDERR, joinLines(stdErr));
            variables.set(Variables.MATCHED_LINE, line);
            variables.set(Variables.MATCHED_STREAM, standardOut ? Variables.STDOUT.getKey() : Variables.STDERR.getKey());

            executeFlows(executionContext, this, variables);
        }
    }

    /**
     * Each line is followed by '\n', so ["a","b"] becomes "a\nb\n" and an empty list becomes "".
     * The capacity assumes about 20 characters per line.
     */
    private String joinLines(ArrayList<String> lines) {
        StringBuilder builder = new StringBuilder(lines.size() * 20);

        for (String line : lines) {
            builder.append(line);
            builder.append('\n');
        }

        return builder.toString();
    }

    @Override
    public void writeXml(ActionManagerService service,
                          XmlSerializer serializer,
                          boolean exportReferencedResources) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "command").text(command).endTag("", "command");

        serializer.startTag("", "root").text(String.valueOf(root)).endTag("", "root");

        serializer.startTag("", "seContext").text(seContext).endTag("", "seContext");

        serializer.startTag("", "workingDirectory").text(workingDirectory).endTag("", "workingDirectory");

        serializer.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");

        serializer.startTag("", "containedString").text(containedString).endTag("", "containedString");

        serializer.startTag("", "skipInitialOutput").text(String.valueOf(skipInitialOutput)).endTag("", "skipInitialOutput");

        serializer.startTag("", "skipInitialOutputMillis").text(String.valueOf(skipInitialOutputMillis)).endTag("", "skipInitialOutputMillis");

        serializer.startTag("", "keepDeviceAwake").text(String.valueOf(keepDeviceAwake)).endTag("", "keepDeviceAwake");

        serializer.startTag("", "logOutput").text(String.valueOf(logOutput)).endTag("", "logOutput");
    }

    @Override
    public void readXml(ActionManagerService service,
                            XmlPullParser parser,
                            ImportState importState) throws IOException, XmlPullParserException {
        String currentPropertyName = null;

        while (true) {
            int event = parser.next();

            switch (event) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentPropertyName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentPropertyName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentPropertyName != null) {
                        if ("useDefaultName".equals(currentPropertyName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentPropertyName)) {
                            name = text;
                        } else if ("enabled".equals(currentPropertyName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("command".equals(currentPropertyName)) {
                            command = text;
                        } else if ("root".equals(currentPropertyName)) {
                            root = Boolean.parseBoolean(text);
                        } else if ("seContext".equals(currentPropertyName)) {
                            seContext = text;
                        } else if ("workingDirectory".equals(currentPropertyName)) {
                            workingDirectory = text;
                        } else if ("textMatchType".equals(currentPropertyName)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // MatchType constant, which aborts the read.
                            textMatchType = MatchType.valueOf(text);
                        } else if ("containedString".equals(currentPropertyName)) {
                            containedString = text;
                        } else if ("skipInitialOutput".equals(currentPropertyName)) {
                            skipInitialOutput = Boolean.parseBoolean(text);
                        } else if ("skipInitialOutputMillis".equals(currentPropertyName)) {
                            // Bounded to 0..Long.MAX_VALUE, with 5000 passed as the fallback, the
                            // same values that saveSettingsView uses.
                            skipInitialOutputMillis = EditTextValidator.parseLongInRange(text, 0L, Long.MAX_VALUE, 5000L);
                        } else if ("keepDeviceAwake".equals(currentPropertyName)) {
                            keepDeviceAwake = Boolean.parseBoolean(text);
                        } else if ("logOutput".equals(currentPropertyName)) {
                            logOutput = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity,
                                   ViewGroup parent,
                                   Trigger2 abstractTrigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_command_output, parent);

        final EditText commandEditText = (EditText) parent.findViewById(R.id.command_edit_text);
        Button commandPickerButton = (Button) parent.findViewById(R.id.command_picker_button);
        final CheckBox rootCheckBox = (CheckBox) parent.findViewById(R.id.root_check_box);
        final LinearLayout seContextLayout = (LinearLayout) parent.findViewById(R.id.se_context_linear_layout);
        final EditText seContextEditText = (EditText) parent.findViewById(R.id.se_context_edit_text);
        Button pickSeContextButton = (Button) parent.findViewById(R.id.pick_se_context_button);
        Button testCommandButton = (Button) parent.findViewById(R.id.test_command_button);
        final EditText workingDirectoryEditText = (EditText) parent.findViewById(R.id.working_directory_edit_text);
        Button workingDirectoryPickerButton = (Button) parent.findViewById(R.id.file_picker_button);
        final Spinner textMatchTypeSpinner = (Spinner) parent.findViewById(R.id.text_match_type_spinner);
        // The spinner is filled in MatchType declaration order. Every read and write of its
        // position goes through ordinal() or values()[position], so the two orders must stay
        // aligned.
        SpinnerUtils.populateEnumSpinner(activity, textMatchTypeSpinner, "TextMatchType.", MatchType.class);
        final EditText containedStringEditText = (EditText) parent.findViewById(R.id.contained_string_edit_text);
        final CheckBox skipInitialOutputCheckBox = (CheckBox) parent.findViewById(R.id.skip_initial_output_check_box);
        final EditText skipInitialOutputEditText = (EditText) parent.findViewById(R.id.skip_initial_output_edit_text);
        CheckBox keepDeviceAwakeCheckBox = (CheckBox) parent.findViewById(R.id.keep_device_awake_check_box);
        CheckBox logOutputCheckBox = (CheckBox) parent.findViewById(R.id.log_output_check_box);

        if (abstractTrigger instanceof CommandOutputTrigger) {
            CommandOutputTrigger trigger = (CommandOutputTrigger) abstractTrigger;
            commandEditText.setText(trigger.command);
            rootCheckBox.setChecked(trigger.root);
            seContextEditText.setText(trigger.seContext);
            workingDirectoryEditText.setText(trigger.workingDirectory);
            textMatchTypeSpinner.setSelection(trigger.textMatchType.ordinal());
            containedStringEditText.setText(trigger.containedString);
            skipInitialOutputCheckBox.setChecked(trigger.skipInitialOutput);
            skipInitialOutputEditText.setText(DurationFormatter.format(trigger.skipInitialOutputMillis));
            keepDeviceAwakeCheckBox.setChecked(trigger.keepDeviceAwake);
            logOutputCheckBox.setChecked(trigger.logOutput);
        } else {
            commandEditText.setText("");
            rootCheckBox.setChecked(false);
            textMatchTypeSpinner.setSelection(MatchType.CONTAINS_TEXT.ordinal());
            containedStringEditText.setText("");
            skipInitialOutputCheckBox.setChecked(false);
            skipInitialOutputEditText.setText(DurationFormatter.format(5000L));
            keepDeviceAwakeCheckBox.setChecked(false);
            logOutputCheckBox.setChecked(false);
        }

        // Sets the initial visibility directly, because the root listener is attached only later.
        updateSeContextVisibility(rootCheckBox, seContextLayout);

        // Starts ProcessLogActivity with the command, working directory and root flag currently on
        // screen, so a command can be tried before it is saved.
        testCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProcessLogActivity.class);

                intent.putExtra("command", commandEditText.getText().toString());
                intent.putExtra("workingDirectory", workingDirectoryEditText.getText().toString());
                intent.putExtra("root", rootCheckBox.isChecked());

                activity.startActivity(intent);
            }
        });
        pickSeContextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry at index 0 lets the user choose "no context", which makes
                // register start su without --context.
                ArrayList<String> items = RootUtils.getSeLinuxContextNames();
                items.add(0, "");

                SelectionDialogs.showListSingleSelectDialog(activity,
                        new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String o) {
                                seContextEditText.setText(o);
                            }
                        },
                        activity.getString(R.string.select_se_context_title),
                        items,
                        false,
                        seContextEditText.getText().toString());
            }
        });

        // One watcher, attached to both the command field and the text field, recomputes the
        // default name on every edit.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        rootCheckBox.isChecked(),
                        commandEditText.getText().toString(),
                        MatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        containedStringEditText.getText().toString())
                );
            }
        };
        // Only toggles whether the duration field can be edited. The saved duration is read
        // regardless of the checkbox.
        skipInitialOutputCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                skipInitialOutputEditText.setEnabled(skipInitialOutputCheckBox.isChecked());
            }
        });
        // Toggling root changes both the SELinux row visibility and the " (root)" suffix in the
        // default name.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSeContextVisibility(rootCheckBox, seContextLayout);
                activity.setDefaultName(buildDefaultName(
                        activity,
                        rootCheckBox.isChecked(),
                        commandEditText.getText().toString(),
                        MatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        containedStringEditText.getText().toString())
                );
            }
        };
        // The match type label is part of the default name, so a new selection refreshes it.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        rootCheckBox.isChecked(),
                        commandEditText.getText().toString(),
                        MatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        containedStringEditText.getText().toString())
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        textMatchTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
        rootCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Picking one of the fixed templates replaces the whole command text.
        commandPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<String>();

                items.add("ping -i 5 192.168.1.1");
                items.add("top");
                items.add("logcat -c; logcat -v time *:D");
                items.add("logcat -c; logcat -v threadtime *:D");
                items.add("logcat -c; logcat -v time *:I");
                items.add("logcat -c; logcat -v time *:W");
                items.add("logcat -c; logcat -v time *:E");
                items.add("logcat -c; logcat -v time *:F");
                items.add("dmesg");
                items.add("logcat -b radio");

                final String[] itemsArray = items.toArray(new String[items.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.pick_template_button)
                        .setItems(itemsArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                commandEditText.setText(itemsArray[which]);
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Request code 9 is what handleActivityResult checks to recognize this picker's result.
        workingDirectoryPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);

                String selectedDir = workingDirectoryEditText.getText().toString();
                // The picker always picks a directory; a directory already filled in is
                // preselected.
                intent.putExtra("selectDirectories", true);
                intent.putExtra("showFoldersOnly", true);
                if (!"".equals(selectedDir.trim())) {
                    intent.putExtra("selectedFile", selectedDir);
                }

                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });
        commandEditText.addTextChangedListener(simpleTextWatcher);
        containedStringEditText.addTextChangedListener(simpleTextWatcher);

        // Computed once after the fields are filled, so the name is correct before the user edits
        // anything.
        activity.setDefaultName(buildDefaultName(
                activity,
                rootCheckBox.isChecked(),
                commandEditText.getText().toString(),
                MatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                containedStringEditText.getText().toString())
        );
    }

    /**
     * GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
     */
    private void updateSeContextVisibility(CheckBox rootCheckBox, LinearLayout seContextLayout) {
        seContextLayout.setVisibility(rootCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleActivityResult(final TriggerActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            String newWorkingDir = data.getStringExtra("selectedFile");
            if (newWorkingDir != null) {
                EditText workingDirectoryEditText = ((EditText) parent.findViewById(R.id.working_directory_edit_text));
                workingDirectoryEditText.setText(newWorkingDir);
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        command = ((EditText) parent.findViewById(R.id.command_edit_text)).getText().toString();
        root = ((CheckBox) parent.findViewById(R.id.root_check_box)).isChecked();
        seContext = ((EditText) parent.findViewById(R.id.se_context_edit_text)).getText().toString();
        workingDirectory = ((EditText) parent.findViewById(R.id.working_directory_edit_text)).getText().toString();
        containedString = ((EditText) parent.findViewById(R.id.contained_string_edit_text)).getText().toString();
        Spinner textMatchTypeSpinner = (Spinner) parent.findViewById(R.id.text_match_type_spinner);
        textMatchType = MatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()];
        skipInitialOutput = ((CheckBox) parent.findViewById(R.id.skip_initial_output_check_box)).isChecked();
        // The duration is read with the same range and default that readXml uses.
        skipInitialOutputMillis = EditTextValidator.readDurationInRange((EditText) parent.findViewById(R.id.skip_initial_output_edit_text), 0L, Long.MAX_VALUE, 5000L);
        keepDeviceAwake = ((CheckBox) parent.findViewById(R.id.keep_device_awake_check_box)).isChecked();
        logOutput = ((CheckBox) parent.findViewById(R.id.log_output_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CommandOutputTrigger that = (CommandOutputTrigger) o;

        if (keepDeviceAwake != that.keepDeviceAwake) return false;
        if (logOutput != that.logOutput) return false;
        if (root != that.root) return false;
        if (skipInitialOutput != that.skipInitialOutput) return false;
        if (skipInitialOutputMillis != that.skipInitialOutputMillis) return false;
        if (!command.equals(that.command)) return false;
        if (!containedString.equals(that.containedString)) return false;
        if (!seContext.equals(that.seContext)) return false;
        if (textMatchType != that.textMatchType) return false;
        if (!workingDirectory.equals(that.workingDirectory)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + command.hashCode();
        result = 31 * result + (root ? 1 : 0);
        result = 31 * result + seContext.hashCode();
        result = 31 * result + workingDirectory.hashCode();
        result = 31 * result + textMatchType.hashCode();
        result = 31 * result + containedString.hashCode();
        result = 31 * result + (skipInitialOutput ? 1 : 0);
        result = 31 * result + (int) (skipInitialOutputMillis ^ (skipInitialOutputMillis >>> 32));
        result = 31 * result + (keepDeviceAwake ? 1 : 0);
        result = 31 * result + (logOutput ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        return filter.matches(getName(), command, seContext, workingDirectory, containedString);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();

        keys.add(Variables.STDOUT);
        keys.add(Variables.STDERR);
        keys.add(Variables.MATCHED_LINE);
        keys.add(Variables.MATCHED_STREAM);

        return keys;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Constant order drives the spinner positions, and constant names drive both the XML values
     * and the "TextMatchType." label keys. Renaming or reordering constants affects saved data and
     * the screen.
     */
    private enum MatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }

}
