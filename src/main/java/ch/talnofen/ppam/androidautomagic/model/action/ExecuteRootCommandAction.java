/*
 * Defines a flow action that runs a shell command with root rights and stores what the command
 * printed and returned. execute first checks that root is enabled. It then starts a background
 * task that launches su with an optional SELinux context and user, writes the resolved command and
 * an exit line to su's stdin, and waits up to the configured timeout. When the task finishes,
 * stdout, stderr and the exit code go into flow variables and completion is reported to the flow.
 * The same settings are persisted by writeXml/readXml, edited by createEditorView/readEditorView
 * and compared by equals/hashCode. Nested picker callbacks fill placeholders in the command
 * snippet templates with a chosen service, option, key or package.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.InsertDialogs;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The ROOT support hint marks the action as needing root. execute also checks this at run time,
 * and refuses to start the command when root is not enabled.
 */
@SupportHint(SupportHintType.ROOT)
public class ExecuteRootCommandAction extends Action {

    /**
     * Shared by the action and its nested pickers. Output is only built when the matching level is
     * loggable, so large command output is never formatted needlessly.
     */
    private static final Logger LOGGER = Logger.getLogger(ExecuteRootCommandAction.class.getName());

    /**
     * The four text settings start as empty strings and must stay non-null. trim, equals and
     * hashCode are called on them without null checks, and an empty command, user, context or
     * directory means "not set" throughout the class.
     */
    private String command = "";
    private String user = "";
    private String seContext = "";
    /**
     * Resolved against flow variables at run time. When it resolves to an empty string, the
     * process is started with a null working directory instead of a File.
     */
    private String workingDirectory = "";
    /**
     * Timeout passed to ProcessUtils.waitForProcess. The default 300 * 1000 = 300000 is also the
     * last argument in every range check below, and values are kept between 100 and
     * Integer.MAX_VALUE.
     */
    private long timeout = 300 * 1000;
    /**
     * Names of the flow variables that receive stdout, stderr and the exit code. They default to
     * the keys of Variables.STDOUT, STDERR and EXIT_CODE, and getVariables declares whatever names
     * are configured.
     */
    private String variableStdout = Variables.STDOUT.getKey();
    private String variableStderr = Variables.STDERR.getKey();
    private String variableExitCode = Variables.EXIT_CODE.getKey();

    @Override
    public Disclaimer createDefaultSettings(Context ctx) {
        // Returns a warning disclaimer carrying an intent that opens the preferences when root is
        // disabled. It returns null when there is nothing to warn about.
        if (!RootUtils.isRootEnabled(ctx)) {
            String s = ctx.getResources().getString(R.string.root_required_disclaimer);
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, s, PreferencesActivity.createIntent(ctx));
        }

        return null;
    }


    @Override
    public String getDefaultName(Context ctx) {
        // Uses the stored settings. createEditorView calls buildDescription with the live field
        // texts instead, so both paths produce the same naming scheme.
        return buildDescription(ctx, command, user, seContext, workingDirectory);
    }

    /**
     * Builds a display name from the raw, unresolved settings. Only non-blank user and context add
     * anything. For example, command "ls", context "c" and user "root" pass "ls (c)" followed by
     * the user suffix and "root" as the first format argument, with workingDirectory as the
     * second.
     */
    private String buildDescription(Context ctx, String command, String user, String seContext, String workingDirectory) {
        String userDescription = "";
        if (!"".equals(user.trim())) {
            userDescription = "，用户为" + user;
        }

        if (!"".equals(seContext.trim())) {
            return ctx.getResources().getString(R.string.action_execute_root_command_default_name, command + " (" + seContext + ")" + userDescription, workingDirectory);
        } else {
            return ctx.getResources().getString(R.string.action_execute_root_command_default_name, command + userDescription, workingDirectory);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {

        final ActionManagerService am = executionContext.getActionManager();

        // Root is checked before any background work starts. On failure the flow is told at once,
        // with an ActionException carrying the localized message, and no task is created.
        if (!RootUtils.isRootEnabled(am)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(am.getString(R.string.root_must_be_enabled)), executionContext);
            return;
        }

        // The task writes its three result fields in doInBackground and reads them in onFinished,
        // so the fields carry the outcome from the worker to the completion callback.
        final BackgroundTask2<Void> task = new BackgroundTask2<Void>() {

            public String stdout;
            public String stderr;
            public int exitCode;

            @Override
            public Void doInBackground() throws IOException {
                // Variables are resolved here, on the worker and at execution time, so each run
                // sees the current flow values rather than those present when the action was
                // configured.
                String c = VariableResolver.formatWithFlowContext(flowContext, command);
                String wd = VariableResolver.formatWithFlowContext(flowContext, workingDirectory);
                File workingDirectory = null;
                if (!"".equals(wd)) {
                    workingDirectory = new File(wd);
                }
                String usr = VariableResolver.formatWithFlowContext(flowContext, user).trim();
                String sec = VariableResolver.formatWithFlowContext(flowContext, seContext).trim();

                // Builds su's argument list. The command itself is not part of it. A context adds
                // "--context <ctx>" and a user is appended last. For example, user "shell" with no
                // context gives ["su", "shell"], and neither set gives just ["su"].
                ArrayList<String> commandArgs = new ArrayList<String>();
                commandArgs.add("su");
                if (!"".equals(sec)) {
                    commandArgs.add("--context");
                    commandArgs.add(sec);
                }
                if (!"".equals(usr)) {
                    commandArgs.add(usr);
                }

                if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, "Executing command: " + StringUtils.join(commandArgs, " "));

                // No environment array is passed (null). The working directory is null unless one
                // was configured.
                final Process p = Runtime.getRuntime().exec(commandArgs.toArray(new String[commandArgs.size()]), null, workingDirectory);

                // Both collectors are started before anything is written to stdin. Output is then
                // drained while the shell runs, and a filled pipe would otherwise block the
                // process before it reads the command.
                StreamCollector stdoutCollector = new StreamCollector(p.getInputStream());
                StreamCollector stderrCollector = new StreamCollector(p.getErrorStream());

                stdoutCollector.start();
                stderrCollector.start();

                // the command itself is fed to the su shell through its stdin
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));

                if (LOGGER.isLoggable(Level.INFO)) LOGGER.log(Level.INFO, "Executing command: " + c);

                // The command is followed by a newline and flushed before "exit" is written. su
                // therefore runs it and then terminates, and waitForProcess can return once the
                // shell exits.
                out.append(c).append('\n').flush();
                out.append("exit\n").flush();

                // A null result is treated as failure. The flow's stop state decides whether it is
                // reported as a user stop (StopRequestedException) or as an ActionException. A
                // non-null value is the exit code.
                Integer exitCode = ProcessUtils.waitForProcess(p, timeout, true);

                if (exitCode == null) {
                    if (flowContext.isStopped()) {
                        throw new StopRequestedException("Executing root command aborted, see log output");
                    } else {
                        throw new ActionException("Executing root command failed, see log output");
                    }
                }

                // The collectors are read only after the process has ended, so the captured text
                // covers all output up to the exit.
                this.stdout = stdoutCollector.getOutput();
                this.stderr = stderrCollector.getOutput();
                this.exitCode = exitCode;

                return null;
            }

            @Override
            protected void onFinished() {
                // Any Throwable here, including one raised by getResult, is logged and passed to
                // actionFinished. Every run therefore reports back to the flow exactly once from
                // this callback.
                try {
                    // Called before any variable is set, so that if it throws, the catch below
                    // reports the failure and no partial results are published.
                    getResult();

                    // The exit code is stored as an int, even though getVariables declares all
                    // three names with the STRING value type.
                    flowContext.getVariables().set(variableStdout, stdout);
                    flowContext.getVariables().set(variableStderr, stderr);
                    flowContext.getVariables().set(variableExitCode, exitCode);

                    // At FINE the full output is logged. Otherwise, at INFO, stdout and stderr are
                    // cut to 200 characters by LogFormatter.truncate, and the exit code is logged
                    // as is.
                    if (LOGGER.isLoggable(Level.FINE)) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableStdout + '=' + stdout);
                        }
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableStderr + '=' + stderr);
                        }
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableExitCode + '=' + exitCode);
                        }
                    } else {
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableStdout + '=' + LogFormatter.truncate(stdout, 200));
                        }
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableStderr + '=' + LogFormatter.truncate(stderr, 200));
                        }
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " " + variableExitCode + '=' + exitCode);
                        }
                    }

                    // A null error signals success to the flow, which then follows the connection
                    // onward.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteRootCommandAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE))
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, ExecuteRootCommandAction.this) + " Could not execute command ", e);
                    flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteRootCommandAction.this, e, executionContext);
                }
            }
        };

        // The task is registered with the WorkerRegistry under this flow context right after it
        // starts. This ties the running command to the flow that launched it.
        task.start();
        WorkerRegistry.getInstance().register(flowContext, task);
    }

    @Override
    public void writeXml(ActionManagerService am, XmlSerializer s, boolean forExport) throws IOException {
        // Writes every setting as a child element, in a fixed order. Tag names must match the
        // names readXml compares against, or those values are lost on import.
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");
        s.startTag("", "command").text(command).endTag("", "command");
        s.startTag("", "user").text(user).endTag("", "user");
        s.startTag("", "seContext").text(seContext).endTag("", "seContext");
        s.startTag("", "workingDirectory").text(workingDirectory).endTag("", "workingDirectory");
        // Serialized as a plain decimal number. readXml parses it back with the same bounds the
        // editor uses.
        s.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
        s.startTag("", "variableStdout").text(variableStdout).endTag("", "variableStdout");
        s.startTag("", "variableStderr").text(variableStderr).endTag("", "variableStderr");
        s.startTag("", "variableExitCode").text(variableExitCode).endTag("", "variableExitCode");
    }

    @Override
    public void readXml(ActionManagerService am, XmlPullParser pp, ImportState importState) throws IOException, XmlPullParserException {

        // Tracks the element whose text is being read. It is set on START_TAG and cleared on
        // END_TAG, so text appearing outside a known setting element is ignored.
        String currentName = null;
        int eventType;
        // Reads until the closing "action" tag returns early. END_DOCUMENT only ends the loop when
        // that tag never appears. Unknown tags are skipped, and a setting whose element yields no
        // TEXT event keeps its current value.
        while ((eventType = pp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = pp.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = pp.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("command".equals(currentName)) {
                            command = text;
                        } else if ("user".equals(currentName)) {
                            user = text;
                        } else if ("seContext".equals(currentName)) {
                            seContext = text;
                        } else if ("workingDirectory".equals(currentName)) {
                            workingDirectory = text;
                        } else if ("timeout".equals(currentName)) {
                            // A stored timeout goes through parseLongInRange with the same bounds
                            // (100 to Integer.MAX_VALUE) and the same 300000 as the editor's
                            // validation, so imports and edits obey one rule.
                            timeout = EditTextValidator.parseLongInRange(text, 100, Integer.MAX_VALUE, 300 * 1000);
                        } else if ("variableStdout".equals(currentName)) {
                            variableStdout = text;
                        } else if ("variableStderr".equals(currentName)) {
                            variableStderr = text;
                        } else if ("variableExitCode".equals(currentName)) {
                            variableExitCode = text;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    currentName = null;
                    // Only the action's own closing tag stops parsing. Nested END_TAG events just
                    // clear currentName and the loop goes on.
                    if ("action".equals(pp.getName())) {
                        return;
                    }

                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup view, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the editor layout into the given container. All findViewById lookups below and
        // in readEditorView rely on the ids in this layout.
        inflater.inflate(R.layout.action_execute_root_command, view);

        final EditText commandEdit = (EditText) view.findViewById(R.id.command_edit_text);
        final Button pickSnippetButton = (Button) view.findViewById(R.id.pick_snippet_button);
        final EditText userEdit = (EditText) view.findViewById(R.id.user_edit_text);
        final Button pickUserButton = (Button) view.findViewById(R.id.pick_user_button);
        final EditText seContextEdit = (EditText) view.findViewById(R.id.se_context_edit_text);
        final Button pickSeContextButton = (Button) view.findViewById(R.id.pick_se_context_button);
        final EditText workingDirectoryEdit = (EditText) view.findViewById(R.id.working_directory_edit_text);
        final EditText timeoutEdit = (EditText) view.findViewById(R.id.timeout_edit_text);
        final EditText variableStdoutEdit = (EditText) view.findViewById(R.id.variable_stdout_edit_text);
        final EditText variableStderrEdit = (EditText) view.findViewById(R.id.variable_stderr_edit_text);
        final EditText variableExitCodeEdit = (EditText) view.findViewById(R.id.variable_exit_code_edit_text);

        final Button filePickerButton = (Button) view.findViewById(R.id.file_picker_button);

        // Only an existing ExecuteRootCommandAction pre-fills every field. Any other config leaves
        // command, user, context and directory empty and shows the defaults for timeout and output
        // variable names.
        if (actionConfig instanceof ExecuteRootCommandAction) {
            ExecuteRootCommandAction ea = (ExecuteRootCommandAction) actionConfig;
            commandEdit.setText(ea.command);
            userEdit.setText(ea.user);
            seContextEdit.setText(ea.seContext);
            workingDirectoryEdit.setText(ea.workingDirectory);
            // The stored timeout is shown through DurationFormatter. readDurationInRange turns the
            // text back into a number when the editor is read.
            timeoutEdit.setText(DurationFormatter.format(ea.timeout));
            variableStdoutEdit.setText(ea.variableStdout);
            variableStderrEdit.setText(ea.variableStderr);
            variableExitCodeEdit.setText(ea.variableExitCode);
        } else {
            timeoutEdit.setText(DurationFormatter.format(300 * 1000));
            variableStdoutEdit.setText(Variables.STDOUT.getKey());
            variableStderrEdit.setText(Variables.STDERR.getKey());
            variableExitCodeEdit.setText(Variables.EXIT_CODE.getKey());
        }

        // Script helpers are attached only to the four inputs that are resolved with
        // VariableResolver at run time. The timeout and output variable names are not resolved.
        ScriptHelper.attach(actionActivity.getApplicationContext(), commandEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), userEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), seContextEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), workingDirectoryEdit);

        // Recomputes the default name from the live field texts. It is attached to the command and
        // working directory inputs, so editing either updates the activity's default name.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String description = buildDescription(actionActivity, commandEdit.getText().toString(), userEdit.getText().toString(), seContextEdit.getText().toString(), workingDirectoryEdit.getText().toString());
                actionActivity.setDefaultName(description);
            }
        };

        pickSnippetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths for the screenshot and recording snippets, placed in external storage.
                // Their getPath values are baked into the template strings.
                VirtualFile screenshotFileEntry = new VirtualFile(Environment.getExternalStorageDirectory(), "screenshot.png");
                VirtualFile screenRecordingFileEntry = new VirtualFile(Environment.getExternalStorageDirectory(), "video.mp4");
                // One PackagePicker is shared by the pm and am templates. The deviceidle templates
                // further down each get a new instance.
                PackagePicker packagePicker = new PackagePicker();
                ArrayList<PickerDialog> pickerDialogs = new ArrayList<PickerDialog>();
                // Each template with a placeholder carries the character range of that
                // placeholder. For example, "input text " is 11 characters and "<text>" ends at
                // 17, so 11..17 covers "<text>". Templates without a range are inserted as they
                // are.
                pickerDialogs.add(new PickerDialog("input text <text>", 11, 17));
                // The key code template passes true to KeyPicker, and the key name template below
                // passes false. The key name variant is only offered from Ice Cream Sandwich on.
                pickerDialogs.add(new PickerDialog("input keyevent <key code>", 15, 25, new KeyPicker(true)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    pickerDialogs.add(new PickerDialog("input keyevent <key name>", 15, 25, new KeyPicker(false)));
                }
                pickerDialogs.add(new PickerDialog("input tap <x> <y>", 10, 17));
                pickerDialogs.add(new PickerDialog("input swipe <x1> <y1> <x2> <y2>", 12, 31));
                pickerDialogs.add(new PickerDialog("input roll <dx> <dy>", 11, 20));

                pickerDialogs.add(new PickerDialog("pm disable <package name>", 11, 25, packagePicker));
                pickerDialogs.add(new PickerDialog("pm enable <package name>", 10, 24, packagePicker));

                // pm hide and unhide are only listed from Lollipop on. Likewise, screenrecord
                // requires KitKat and the battery and deviceidle templates require Marshmallow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pickerDialogs.add(new PickerDialog("pm hide <package name>", 8, 22, packagePicker));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pickerDialogs.add(new PickerDialog("pm unhide <package name>", 10, 24, packagePicker));
                }

                pickerDialogs.add(new PickerDialog("am kill <package name>", 8, 22, packagePicker));
                pickerDialogs.add(new PickerDialog("am kill-all"));
                pickerDialogs.add(new PickerDialog("am force-stop <package name>", 14, 28, packagePicker));

                pickerDialogs.add(new PickerDialog("pm clear <package name>", 9, 23, packagePicker));
                pickerDialogs.add(new PickerDialog("dumpsys"));
                // ServicePicker fills "<service>". "dumpsys " is 8 characters and "<service>" is
                // 9, so the range is 8..17.
                pickerDialogs.add(new PickerDialog("dumpsys <service>", 8, 17, new ServicePicker()));
                pickerDialogs.add(new PickerDialog("screencap -p " + screenshotFileEntry.getPath()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    pickerDialogs.add(new PickerDialog("screenrecord --time-limit 10 " + screenRecordingFileEntry.getPath()));
                }

                pickerDialogs.add(new PickerDialog("busybox killall system_server"));
                pickerDialogs.add(new PickerDialog("getevent -c 1 /dev/input/event2"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The range 16..25 marks "<command>" after "dumpsys battery ". OptionsPicker
                    // replaces it with one fixed subcommand, such as "set level 50".
                    pickerDialogs.add(new PickerDialog("dumpsys battery <command>", 16, 25, new OptionsPicker("unplug", "set ac 0", "set ac 1", "set usb 0", "set usb 1", "set wireless 0", "set wireless 1", "set level 50", "reset")));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickerDialogs.add(new PickerDialog("dumpsys deviceidle <command>", 19, 28, new OptionsPicker("enable", "disable", "step", "force-idle")));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The range 30..39 starts after the "+", so the sign stays and only
                    // "<package>" is replaced by the chosen package name. The "-" variant below
                    // works the same way.
                    pickerDialogs.add(new PickerDialog("dumpsys deviceidle whitelist +<package>", 30, 39, new PackagePicker()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickerDialogs.add(new PickerDialog("dumpsys deviceidle whitelist -<package>", 30, 39, new PackagePicker()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickerDialogs.add(new PickerDialog("dumpsys deviceidle tempwhitelist <package>", 33, 42, new PackagePicker()));
                }

                // Hands the list to the shared snippet dialog. The chosen template, with its
                // placeholder filled, ends up in commandEdit.
                InsertDialogs.showSnippetDialog(actionActivity, actionActivity.getString(R.string.select_command_title), commandEdit, pickerDialogs, true);
            }
        });

        pickSeContextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts an empty entry first so the user can clear the context. The current field
                // text is passed as the preselected item.
                ArrayList<String> knownContexts = RootUtils.getSeLinuxContextNames();
                knownContexts.add(0, "");

                SelectionDialogs.showListSingleSelectDialog(actionActivity, new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String selectedItem) {
                        seContextEdit.setText(selectedItem);
                    }
                }, actionActivity.getString(R.string.select_se_context_title), knownContexts, false, seContextEdit.getText().toString());
            }
        });

        pickUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed list of user names offered in the dialog. The leading empty string lets
                // the user pick "no user", which omits the user argument for su.
                ArrayList<String> users = new ArrayList<String>(Arrays.asList("", "root", "system", "shell", "bluetooth", "camera", "drm", "gps", "keystore", "logd", "media", "media_rw", "nfc", "nobody", "radio", "wifi"));

                SelectionDialogs.showListSingleSelectDialog(actionActivity, new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String selectedItem) {
                        userEdit.setText(selectedItem);
                    }
                }, actionActivity.getString(R.string.select_user_title), users, false, userEdit.getText().toString());
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file picker in directory mode. Request code 9 is the one
                // onActivityResult matches to update the working directory field.
                Intent intent = new Intent(actionActivity, FilePickerActivity.class);

                String workingDir = workingDirectoryEdit.getText().toString();
                // The picker always picks a directory; a working directory already set is
                // preselected.
                intent.putExtra("selectDirectories", true);
                intent.putExtra("showFoldersOnly", true);
                // A blank field is not passed as a preselection, so the picker starts at its own
                // default location.
                if (!"".equals(workingDir.trim())) {
                    intent.putExtra("selectedFile", workingDir);
                }

                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
            }
        });

        commandEdit.addTextChangedListener(textWatcher);
        workingDirectoryEdit.addTextChangedListener(textWatcher);
        // Re-validates the timeout text on each edit with the same bounds that readEditorView
        // applies.
        timeoutEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.readDurationInRange(timeoutEdit, 100, Integer.MAX_VALUE, 300 * 1000);
            }
        });

        // Sets the default name once right away, because the text watcher only fires on later
        // edits.
        actionActivity.setDefaultName(buildDescription(actionActivity, commandEdit.getText().toString(), userEdit.getText().toString(), seContextEdit.getText().toString(), workingDirectoryEdit.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup view, int requestCode, int resultCode, Intent data) {
        // Canceled results and unknown request codes are ignored. A missing intent or a missing
        // "selectedFile" extra leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // result of the working directory picker
                case 9:
                    if (data == null) {
                        return;
                    }

                    String filePath = data.getStringExtra("selectedFile");

                    if (filePath != null) {
                        EditText fileNameEdit = (EditText) view.findViewById(R.id.working_directory_edit_text);
                        fileNameEdit.setText(filePath);
                    }
                    break;
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup view) {
        // Copies the editor fields back into the settings without trimming. Blank user, context
        // and directory are handled by the trim checks in execute and buildDescription.
        command = ((EditText) view.findViewById(R.id.command_edit_text)).getText().toString();
        user = ((EditText) view.findViewById(R.id.user_edit_text)).getText().toString();
        seContext = ((EditText) view.findViewById(R.id.se_context_edit_text)).getText().toString();
        workingDirectory = ((EditText) view.findViewById(R.id.working_directory_edit_text)).getText().toString();
        // The timeout text is parsed as a duration and kept between 100 and Integer.MAX_VALUE. The
        // same 300000 is passed as the last argument here as in readXml.
        timeout = EditTextValidator.readDurationInRange((EditText) view.findViewById(R.id.timeout_edit_text), 100, Integer.MAX_VALUE, 300 * 1000);
        variableStdout = ((EditText) view.findViewById(R.id.variable_stdout_edit_text)).getText().toString();
        variableStderr = ((EditText) view.findViewById(R.id.variable_stderr_edit_text)).getText().toString();
        variableExitCode = ((EditText) view.findViewById(R.id.variable_exit_code_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class state is compared first. All eight settings of this class must then match as
        // well.
        if (!super.equals(o)) return false;

        ExecuteRootCommandAction that = (ExecuteRootCommandAction) o;

        if (timeout != that.timeout) return false;
        if (!command.equals(that.command)) return false;
        if (!user.equals(that.user)) return false;
        if (!seContext.equals(that.seContext)) return false;
        if (!workingDirectory.equals(that.workingDirectory)) return false;
        if (!variableStdout.equals(that.variableStdout)) return false;
        if (!variableStderr.equals(that.variableStderr)) return false;
        return variableExitCode.equals(that.variableExitCode);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + command.hashCode();
        result = 31 * result + user.hashCode();
        result = 31 * result + seContext.hashCode();
        result = 31 * result + workingDirectory.hashCode();
        // Folds the 64-bit timeout into an int by XORing its high and low halves, the usual
        // java.lang.Long hash scheme.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + variableStdout.hashCode();
        result = 31 * result + variableStderr.hashCode();
        result = 31 * result + variableExitCode.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher sm) {
        // The filter can match the name or any stored setting, including the output variable
        // names.
        return sm.matches(getName(), command, user, seContext, workingDirectory, variableStdout, variableStderr, variableExitCode);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the three output variable names, each typed as STRING, to whatever the base class
        // reports.
        Set<SettingKey> result = super.getVariables();
        result.add(new SettingKey(variableStdout, SettingKey.ValueType.STRING));
        result.add(new SettingKey(variableStderr, SettingKey.ValueType.STRING));
        result.add(new SettingKey(variableExitCode, SettingKey.ValueType.STRING));
        return result;
    }

    /**
     * Shows a fixed list of dumpsys service names. The choice is put in place of the template's
     * placeholder.
     */
    private static class ServicePicker implements PickerDialog.PickerCallback {
        @Override
        public void insert(final PickerDialog picker, final Activity activity, final EditText editText) {
            ArrayList<String> services = new ArrayList<String>();
            services.add("DockObserver");
            services.add("SurfaceFlinger");
            services.add("accessibility");
            services.add("account");
            services.add("activity");
            services.add("alarm");
            services.add("android.security.keystore");
            services.add("android.service.gatekeeper.IGateKeeperService");
            services.add("appops");
            services.add("appwidget");
            services.add("assetatlas");
            services.add("audio");
            services.add("backup");
            services.add("battery");
            services.add("batteryproperties");
            services.add("batterypropreg");
            services.add("batterystats");
            services.add("batteryinfo");
            services.add("bluetooth_manager");
            services.add("carrier_config");
            services.add("clipboard");
            services.add("commontime_management");
            services.add("connectivity");
            services.add("consumer_ir");
            services.add("content");
            services.add("country_detector");
            services.add("cpuinfo");
            services.add("dbinfo");
            services.add("device_policy");
            services.add("deviceidle");
            services.add("devicestoragemonitor");
            services.add("diskstats");
            services.add("display");
            services.add("display.qservice");
            services.add("dreams");
            services.add("drm.drmManager");
            services.add("dropbox");
            services.add("ethernet");
            services.add("fingerprint");
            services.add("entropy");
            services.add("gfxinfo");
            services.add("graphicsstats");
            services.add("hardware");
            services.add("imms");
            services.add("input");
            services.add("input_method");
            services.add("iphonesubinfo");
            services.add("isms");
            services.add("isub");
            services.add("jobscheduler");
            services.add("launcherapps");
            services.add("location");
            services.add("lock_settings");
            services.add("media.audio_flinger");
            services.add("media.audio_policy");
            services.add("media.camera");
            services.add("media.camera.proxy");
            services.add("media.player");
            services.add("media.radio");
            services.add("media.resource_manager");
            services.add("media.sound_trigger_hw");
            services.add("media_projection");
            services.add("media_router");
            services.add("media_session");
            services.add("meminfo");
            services.add("midi");
            services.add("mount");
            services.add("netpolicy");
            services.add("netstats");
            services.add("network_management");
            services.add("network_score");
            services.add("nfc");
            services.add("notification");
            services.add("package");
            services.add("permission");
            services.add("phone");
            services.add("power");
            services.add("print");
            services.add("processinfo");
            services.add("procstats");
            services.add("samplingprofiler");
            services.add("scheduling_policy");
            services.add("search");
            services.add("sensorservice");
            services.add("serial");
            services.add("servicediscovery");
            services.add("simphonebook");
            services.add("sip");
            services.add("statusbar");
            services.add("telecom");
            services.add("telephony.registry");
            services.add("textservices");
            services.add("trust");
            services.add("uimode");
            services.add("updatelock");
            services.add("usagestats");
            services.add("usb");
            services.add("user");
            services.add("vibrator");
            services.add("voiceinteraction");
            services.add("wallpaper");
            services.add("wifi");
            services.add("wifip2p");
            services.add("wifiscanner");
            services.add("window");

            // The template text and its selection offsets come from the PickerDialog. For "dumpsys
            // <service>" with range 8..17 and choice "battery", the prefix "dumpsys " and the
            // empty suffix give "dumpsys battery", which is written to editText.
            SelectionDialogs.showListSingleSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String selectedItem) {
                    String text = picker.getText();
                    String prefix = text.substring(0, picker.getSelectionStartOffset());
                    String suffix = text.substring(picker.getSelectionEndOffset(), text.length());

                    editText.setText(prefix + selectedItem + suffix);
                }
            }, activity.getString(R.string.select_service_title), services, true, "");
        }
    }

    /**
     * Offers a fixed set of strings given at construction and puts the chosen one in place of the
     * template's placeholder.
     */
    private static class OptionsPicker implements PickerDialog.PickerCallback {

        private ArrayList<String> options;

        public OptionsPicker(String... optionArgs) {
            // The varargs array is copied into a new list, which is then passed to the selection
            // dialog.
            this.options = new ArrayList<String>(Arrays.asList(optionArgs));
        }

        @Override
        public void insert(final PickerDialog picker, final Activity activity, final EditText editText) {
            SelectionDialogs.showListSingleSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String selectedItem) {
                    String text = picker.getText();
                    String prefix = text.substring(0, picker.getSelectionStartOffset());
                    String suffix = text.substring(picker.getSelectionEndOffset(), text.length());

                    editText.setText(prefix + selectedItem + suffix);
                }
            }, activity.getString(R.string.select_value_title), options, false, "");
        }
    }

    /**
     * Lists key names from ReflectionUtils and puts the chosen entry in place of the placeholder.
     * The extended flag is passed straight to getKeyCodeNames.
     */
    private static class KeyPicker implements PickerDialog.PickerCallback {
        private boolean extended;

        public KeyPicker(boolean extended) {
            this.extended = extended;
        }

        @Override
        public void insert(final PickerDialog picker, final Activity activity, final EditText editText) {
            // The LinkedHashMap keeps the order returned by ReflectionUtils. The dialog used is
            // the sorted-map variant.
            LinkedHashMap<String, String> keyNames = ReflectionUtils.getKeyCodeNames(extended);

            SelectionDialogs.showSortedMapSingleChoiceDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                @Override
                public void onItemChosen(String selectedItem) {
                    String text = picker.getText();
                    String prefix = text.substring(0, picker.getSelectionStartOffset());
                    String suffix = text.substring(picker.getSelectionEndOffset(), text.length());

                    editText.setText(prefix + selectedItem + suffix);
                }
            }, activity.getString(R.string.pick_key), keyNames, false, "");
        }
    }

    /**
     * Loads the installed packages in the background behind a progress dialog, then shows a
     * package list. The chosen package name replaces the template's placeholder.
     */
    public static class PackagePicker implements PickerDialog.PickerCallback {

        @Override
        public void insert(final PickerDialog picker, final Activity activity, final EditText editText) {
            final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_loading_packages_title), activity.getString(R.string.progress_loading_packages_message));

            new BackgroundTask2<ArrayList<AppPicker.AppInfo>>(){
                @Override
                public ArrayList<AppPicker.AppInfo> doInBackground() {
                    return loadPackages();
                }

                // Packages without an ApplicationInfo are skipped. A null label becomes an empty
                // name, and a null package list yields an empty result.
                public ArrayList<AppPicker.AppInfo> loadPackages(){
                    ArrayList<AppPicker.AppInfo> packages = new ArrayList<AppPicker.AppInfo>();

                    PackageManager packageManager = activity.getPackageManager();
                    List<PackageInfo> pInfo = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
                    if (pInfo != null) {
                        for (PackageInfo pi : pInfo) {
                            ApplicationInfo applicationInfo = pi.applicationInfo;
                            if (applicationInfo != null) {
                                CharSequence appName = applicationInfo.loadLabel(packageManager);
                                packages.add(new AppPicker.AppInfo(pi.packageName, appName != null ? appName.toString() : ""));
                            }
                        }
                    }

                    return packages;
                }

                @Override
                protected void onFinished() {
                    try {
                        // The progress dialog is dismissed before the result is read, so it closes
                        // even if getResult throws. Such failures are only logged.
                        progressDialog.dismiss();

                        ArrayList<AppPicker.AppInfo> result = getResult();

                        if (result != null) {
                            AppPicker.showPackageList(activity, activity.getString(R.string.select_package_title), result, true, new AppPicker.PackageSelectionListener() {
                                @Override
                                public void onPackageSelected(final AppPicker.AppInfo appInfo) {
                                    // A null selection inserts an empty string. For "pm clear
                                    // <package name>" with range 9..23 this leaves "pm clear " in
                                    // place.
                                    String appName = appInfo != null ? appInfo.packageName : "";

                                    String text = picker.getText();
                                    String prefix = text.substring(0, picker.getSelectionStartOffset());
                                    String suffix = text.substring(picker.getSelectionEndOffset(), text.length());

                                    editText.setText(prefix + appName + suffix);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not load packages", e);
                    }

                }
            }.start();
        }

    }
}
