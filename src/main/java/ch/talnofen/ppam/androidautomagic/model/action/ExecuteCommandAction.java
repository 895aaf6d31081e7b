/*
 * Defines a flow action that runs a user-written command line through "sh -c" on a background task
 * and stores the process's standard output, standard error and exit code in flow variables whose
 * names are settings of the action. Before each run, the command and working directory are
 * resolved against the flow context. The process is waited on for at most the timeout, and
 * onFinished then reports success or the caught throwable to the flow through actionFinished. The
 * same settings are written to and read from XML, filled into and read back from an editor layout,
 * and used by equals, hashCode, filtering and the variable listing. In the editor, the default
 * name is rebuilt from the command and directory as they are typed, and a directory picker's
 * result comes back through onActivityResult.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action to execute freeform commands via Bourne shell.
 */
public class ExecuteCommandAction extends Action {
	private static final Logger LOGGER = Logger.getLogger(ExecuteCommandAction.class.getName());

	/**
	 * Raw command text; variable references in it are resolved only at run time in doInBackground,
	 * so the stored value keeps them unexpanded.
	 */
	private String command = "";

	/**
	 * An empty string means no directory is passed to Runtime.exec, so the shell starts in the
	 * current process's working directory.
	 */
	private String workingDirectory = "";

	/**
	 * 5 * 1000 * 60 = 300000; the same default is used by readXml, readEditorView and the editor's
	 * timeout field.
	 */
	private long timeout = 5 * 1000 * 60L;

	/**
	 * Names of the flow variables that receive the results; the defaults come from the shared
	 * Variables keys and the user may change them.
	 */
	private String stdoutVariableName = Variables.STDOUT.getKey();

	private String stderrVariableName = Variables.STDERR.getKey();

	private String exitCodeVariableName = Variables.EXIT_CODE.getKey();

	@Override
	public String getDefaultName(Context context) {
		// Uses the stored settings; the editor computes the same name from the live field texts
		// instead.
		return buildDefaultName(context, command, workingDirectory);
	}

	private String buildDefaultName(Context context, String command, String workingDirectory) {
		return context.getResources().getString(R.string.action_execute_command_default_name, command, workingDirectory);
	}

	@Override
	public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem previousItem, final ExecutionContext executionContext) {
		// The process runs and is waited on in doInBackground, while the results are published to
		// the flow in onFinished; the three fields below carry the output between those two steps.
		BackgroundTask2<Void> task = new BackgroundTask2<Void>() {
			public String stdout;
			public String stderr;
			public int exitCode;

			@Override
			public Void doInBackground() throws IOException {
				final String resolvedCommand = VariableResolver.formatWithFlowContext(flowContext, command);
				final String resolvedWorkingDirectory = VariableResolver.formatWithFlowContext(flowContext, workingDirectory);

				final Process process;
				// A working directory that resolves to an empty string becomes a null directory,
				// for example when it only names a variable that expands to nothing.
				final File path = "".equals(resolvedWorkingDirectory) ? null : new File(resolvedWorkingDirectory);
				// Running through "sh -c" lets the single string use shell syntax such as pipes
				// and redirections, instead of being split into arguments by Runtime.exec.
				process = Runtime.getRuntime().exec(new String[]{"sh", "-c", resolvedCommand}, null, path);
				final InputStream processInputStream = process.getInputStream();
				final InputStream processErrorStream = process.getErrorStream();

				final StreamCollector stdoutCollector = new StreamCollector(processInputStream);
				final StreamCollector stderrCollector = new StreamCollector(processErrorStream);

				// Both readers are started before waiting, so each stream is drained while the
				// process runs; an undrained pipe can block a process once its buffer fills, and
				// then it would only end at the timeout.
				stdoutCollector.start();
				stderrCollector.start();

				// A null result is treated as failure; the exception type depends on whether the
				// flow was stopped, so a requested stop is reported differently from a timeout or
				// other error.
				Integer resultCode = ProcessUtils.waitForProcess(process, timeout, true);

				if (resultCode == null) {
					if (flowContext.isStopped()) {
						throw new StopRequestedException("Executing command aborted, see log output");
					} else {
						throw new ActionException("Executing command failed, see log output");
					}
				}

				stdout = stdoutCollector.getOutput();
				stderr = stderrCollector.getOutput();
				// Unboxing is safe here because the null case has already thrown above.
				exitCode = resultCode;

				return null;
			}

			@Override
			protected void onFinished() {
				try {
					// The return value is discarded; if this call throws, none of the three
					// variables are set and the catch block reports the throwable to the flow.
					getResult();

					flowContext.getVariables().set(stdoutVariableName, stdout);
					flowContext.getVariables().set(stderrVariableName, stderr);
					// The exit code is stored as a number, which matches the INTEGER type
					// announced for it in getVariables.
					flowContext.getVariables().set(exitCodeVariableName, exitCode);

					// At FINE the full outputs are logged; otherwise INFO logging cuts stdout and
					// stderr to 200 characters each.
					if (LOGGER.isLoggable(Level.FINE)) {
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + stdoutVariableName + "=" + stdout);
						}
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + stderrVariableName + "=" + stderr);
						}
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + exitCodeVariableName + "=" + exitCode);
						}
					} else {
						if (LOGGER.isLoggable(Level.INFO)) {
							LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + stdoutVariableName + "=" + LogFormatter.truncate(stdout, 200));
						}
						if (LOGGER.isLoggable(Level.INFO)) {
							LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + stderrVariableName + "=" + LogFormatter.truncate(stderr, 200));
						}
						if (LOGGER.isLoggable(Level.INFO)) {
							LOGGER.log(Level.INFO, LogFormatter.format(flow, ExecuteCommandAction.this) + " " + exitCodeVariableName + "=" + exitCode);
						}
					}

					// On this path and in the catch block, actionFinished is called with either
					// null or the throwable, so the flow continues in both cases.
					flow.actionFinished(flowContext, connection, (ActionElement) previousItem, ExecuteCommandAction.this, null, executionContext);
				} catch (Throwable t) {
					if (LOGGER.isLoggable(Level.SEVERE)) {
						LOGGER.log(Level.SEVERE, LogFormatter.format(flow, ExecuteCommandAction.this) + " Could not execute command ", t);
					}
					flow.actionFinished(flowContext, connection, (ActionElement) previousItem, ExecuteCommandAction.this, t, executionContext);
				}
			}
		};
		task.start();
		// The running task is registered under the flow context after it has been started.
		WorkerRegistry.getInstance().register(flowContext, task);
	}

	@Override
	public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeNames) throws IOException {
		serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		serializer.startTag("", "name").text(name).endTag("", "name");
		serializer.startTag("", "command").text(command).endTag("", "command");
		serializer.startTag("", "workingDirectory").text(workingDirectory).endTag("", "workingDirectory");
		// Written as a plain number, and read back by readXml with the same bounds and default as
		// the editor uses.
		serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
		serializer.startTag("", "variableStdout").text(stdoutVariableName).endTag("", "variableStdout");
		serializer.startTag("", "variableStderr").text(stderrVariableName).endTag("", "variableStderr");
		serializer.startTag("", "variableExitCode").text(exitCodeVariableName).endTag("", "variableExitCode");
	}

	@Override
	public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
		// Holds the name of the element whose text is expected next; it is null between elements,
		// so whitespace text there is ignored.
		String name = null;

		height:
		while (true) {
			// Runs until the closing action element or the end of the document; elements that are
			// absent keep their current values. An empty element such as <command/> produces no
			// TEXT event, so it leaves the field unchanged too.
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					if (name == null) {
						continue;
					}

					if ("useDefaultName".equals(name)) {
						useDefaultName = Boolean.parseBoolean(text);
						continue;
					}

					if ("name".equals(name)) {
						this.name = text;
						continue;
					}

					if ("command".equals(name)) {
						command = text;
						continue;
					}

					if ("workingDirectory".equals(name)) {
						workingDirectory = text;
						continue;
					}

					if ("timeout".equals(name)) {
						// The text is parsed with a lower bound of 100 and an upper bound of
						// Integer.MAX_VALUE, and 300000 is the fallback value.
						timeout = EditTextValidator.parseLongInRange(text, 100L, Integer.MAX_VALUE, 5 * 1000 * 60L);
						continue;
					}

					if ("variableStdout".equals(name)) {
						stdoutVariableName = text;
						continue;
					}

					if ("variableStderr".equals(name)) {
						stderrVariableName = text;
						continue;
					}

					if ("variableExitCode".equals(name)) {
						exitCodeVariableName = text;
					}

					break;
				case XmlPullParser.END_TAG:
					if ("action".equals(parser.getName())) {
						break height;
					}

					// Cleared after each closing tag, so text following the tag is not assigned to
					// the element just closed.
					name = null;
					break;
				case XmlPullParser.END_DOCUMENT:
					break height;
				default:
					break;
			}
		}
	}

	@Override
	public void createEditorView(final ActionActivity actionActivity, ViewGroup layout, ActionConfig actionConfig) {
		LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.action_execute_command, layout);

		final EditText commandEditText = (EditText) layout.findViewById(R.id.command_edit_text);
		final EditText workingDirectoryEditText = (EditText) layout.findViewById(R.id.working_directory_edit_text);
		EditText timeoutEditText = (EditText) layout.findViewById(R.id.timeout_edit_text);
		EditText stdoutEditText = (EditText) layout.findViewById(R.id.variable_stdout_edit_text);
		EditText stderrEditText = (EditText) layout.findViewById(R.id.variable_stderr_edit_text);
		EditText exitCodeEditText = (EditText) layout.findViewById(R.id.variable_exit_code_edit_text);
		Button filePickerButton = (Button) layout.findViewById(R.id.file_picker_button);

		// Existing settings are shown when editing an action of this type; otherwise the fields
		// start from the same defaults as a new instance.
		if (actionConfig instanceof ExecuteCommandAction) {
			ExecuteCommandAction executeCommandAction = (ExecuteCommandAction) actionConfig;
			commandEditText.setText(executeCommandAction.command);
			workingDirectoryEditText.setText(executeCommandAction.workingDirectory);
			timeoutEditText.setText(DurationFormatter.format(executeCommandAction.timeout));
			stdoutEditText.setText(executeCommandAction.stdoutVariableName);
			stderrEditText.setText(executeCommandAction.stderrVariableName);
			exitCodeEditText.setText(executeCommandAction.exitCodeVariableName);
		} else {
			timeoutEditText.setText(DurationFormatter.format(5 * 1000 * 60L));
			stdoutEditText.setText(Variables.STDOUT.getKey());
			stderrEditText.setText(Variables.STDERR.getKey());
			exitCodeEditText.setText(Variables.EXIT_CODE.getKey());
		}

		// Both fields that go through variable resolution at run time get the script helper; the
		// timeout and variable-name fields do not.
		ScriptHelper.attach(actionActivity.getApplicationContext(), commandEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), workingDirectoryEditText);

		// One watcher is shared by the command and directory fields; either edit rebuilds the
		// default name from both current texts.
		SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				String command = commandEditText.getText().toString();
				String workingDirectory = workingDirectoryEditText.getText().toString();

				actionActivity.setDefaultName(buildDefaultName(actionActivity, command, workingDirectory));
			}
		};

		filePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(actionActivity, FilePickerActivity.class);
				String selectedFile = workingDirectoryEditText.getText().toString();
				// The picker always picks a directory; a path already entered is preselected.
				intent.putExtra("selectDirectories", true);
				intent.putExtra("showFoldersOnly", true);
				// A blank or whitespace-only entry is not passed to the picker as the preselected
				// path.
				if (!"".equals(selectedFile.trim())) {
					intent.putExtra("selectedFile", selectedFile);
				}
				// Request code 9 links this launch to the matching case in onActivityResult.
				ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
			}
		});

		// Listeners are attached after the initial setText calls, so filling the fields does not
		// trigger them.
		commandEditText.addTextChangedListener(textWatcher);
		workingDirectoryEditText.addTextChangedListener(textWatcher);

		timeoutEditText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// The value returned here is discarded; readEditorView reads the field again with
				// the same bounds and default.
				EditTextValidator.readDurationInRange(timeoutEditText, 100L, Integer.MAX_VALUE, 5 * 1000 * 60L);
			}
		});

		String command = commandEditText.getText().toString();
		String workingDirectory = workingDirectoryEditText.getText().toString();

		// Needed once here because the watchers only react to later edits, not to the initial
		// text.
		actionActivity.setDefaultName(buildDefaultName(actionActivity, command, workingDirectory));
	}

	@Override
	public void onActivityResult(ActionActivity actionActivity, ViewGroup layout, int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 9:
					// The picker's result is written into the working directory field only when an
					// intent carrying a selectedFile value comes back.
					if (intent != null) {
						String selectedFile = intent.getStringExtra("selectedFile");

						if (selectedFile != null) {
							EditText workingDirectoryEditText = (EditText) layout.findViewById(R.id.working_directory_edit_text);
							workingDirectoryEditText.setText(selectedFile);
						}
					}
					break;
			}
		}
	}

	@Override
	public void readEditorView(ViewGroup layout) {
		EditText commandEditText = (EditText) layout.findViewById(R.id.command_edit_text);
		command = commandEditText.getText().toString();

		EditText workingDirectoryEditText = (EditText) layout.findViewById(R.id.working_directory_edit_text);
		workingDirectory = workingDirectoryEditText.getText().toString();

		EditText timeoutEditText = (EditText) layout.findViewById(R.id.timeout_edit_text);
		timeout = EditTextValidator.readDurationInRange(timeoutEditText, 100L, Integer.MAX_VALUE, 5 * 1000 * 60L);

		EditText stdoutEditText = (EditText) layout.findViewById(R.id.variable_stdout_edit_text);
		stdoutVariableName = stdoutEditText.getText().toString();

		EditText stderrEditText = (EditText) layout.findViewById(R.id.variable_stderr_edit_text);
		stderrVariableName = stderrEditText.getText().toString();

		EditText exitCodeEditText = (EditText) layout.findViewById(R.id.variable_exit_code_edit_text);
		exitCodeVariableName = exitCodeEditText.getText().toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		if (!super.equals(o)) return false;

		ExecuteCommandAction that = (ExecuteCommandAction) o;

		// Compares every setting that writeXml stores, plus the fields checked by super.equals.
		if (timeout != that.timeout) return false;
		if (!command.equals(that.command)) return false;
		if (!workingDirectory.equals(that.workingDirectory)) return false;
		if (!stdoutVariableName.equals(that.stdoutVariableName)) return false;
		if (!stderrVariableName.equals(that.stderrVariableName)) return false;
		return exitCodeVariableName.equals(that.exitCodeVariableName);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + command.hashCode();
		result = 31 * result + workingDirectory.hashCode();
		// Folds the 64-bit timeout into an int by XOR of its high and low halves, the same way
		// Long.hashCode does, and keeps it consistent with the timeout check in equals.
		result = 31 * result + (int) (timeout ^ (timeout >>> 32));
		result = 31 * result + stdoutVariableName.hashCode();
		result = 31 * result + stderrVariableName.hashCode();
		result = 31 * result + exitCodeVariableName.hashCode();
		return result;
	}

	@Override
	public boolean matchesFilter(StringMatcher matcher) {
		// The timeout is not matched; only the name and the text settings are searched.
		return matcher.matches(getName(), command, workingDirectory, stdoutVariableName, stderrVariableName, exitCodeVariableName);
	}

	@Override
	public Set<SettingKey> getVariables() {
		// The result variables are added to the set from the superclass, so an editor sees them as
		// variables the action produces, with exit code as an integer and both outputs as strings.
		Set<SettingKey> set = super.getVariables();

		set.add(new SettingKey(stdoutVariableName, SettingKey.ValueType.STRING));
		set.add(new SettingKey(stderrVariableName, SettingKey.ValueType.STRING));
		set.add(new SettingKey(exitCodeVariableName, SettingKey.ValueType.INTEGER));

		return set;
	}
}
