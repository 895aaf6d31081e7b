/*
 * Runs one command on a remote host over SSH through JSch, then hands its standard output,
 * standard error and exit status to later flow actions. execute resolves the configured server,
 * user, command and paths against the flow's variables. It connects on a background task
 * registered with WorkerRegistry and polls until the channel closes or the timeout passes.
 * onFinished then writes the results to flow variables and reports success or a mapped error
 * through flow.actionFinished. writeXml and readXml persist the settings as XML, with the password
 * and passphrase kept encrypted in a private SharedPreferences file keyed by getName().
 * createEditorView, onActivityResult and readEditorView fill and read back the editor form, and
 * testConnection tries a login with the form's current values and shows the outcome in a dialog.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SshKeys;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every setting is a plain field that readXml, readEditorView, equals, hashCode and matchesFilter
 * all read or write. A new setting has to be added in each of them, and in writeXml, or it is
 * silently lost on save or ignored on compare.
 */
public class ExecuteSshCommandAction extends Action {

  private static final Logger logger = Logger.getLogger(ExecuteSshCommandAction.class.getName());

  /**
   * Selects which branch of execute and testConnection supplies credentials: PASSWORD sets the
   * stored password on the session, KEY loads a key pair through SshKeys.addIdentity. writeXml
   * stores the constant's name() and readXml parses it back with valueOf, so renaming a constant
   * makes older saved actions throw IllegalArgumentException while loading.
   */
  private enum AuthType {PASSWORD, KEY}

  /**
   * JSch callback object used by testConnection. Each prompt here only logs its message at FINE
   * and answers true. The values JSch asks for come from the password and passphrase fields, and
   * testConnection subclasses it to replace the yes/no and password prompts.
   */
  private static class SshUserInfo implements UserInfo {

    private String password;
    private String passphrase;

    @Override
    public String getPassphrase() {
      return passphrase;
    }

    @Override
    public String getPassword() {
      return password;
    }

    /**
     * testConnection calls this with the form's password text before handing the object to the
     * session, so getPassword returns what the user typed.
     */
    public void setPassword(String password) {
      this.password = password;
    }
    
    /**
     * Under JSch's UserInfo contract, true means a password is available, after which JSch reads
     * it through getPassword.
     */
    @Override
    public boolean promptPassword(String message) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "SSH prompt password: " + message);
      }
      
      return true;
    }

    /**
     * Same contract as promptPassword: true lets JSch continue and read getPassphrase.
     */
    @Override
    public boolean promptPassphrase(String message) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "SSH prompt passphrase: " + message);
      }
      return true;
    }

    /**
     * JSch asks yes/no questions here, for example whether to accept a host key it has not seen;
     * true answers yes. testConnection replaces this with a dialog.
     */
    @Override
    public boolean promptYesNo(String message) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "SSH prompt yes/no: " + message);
      }
      return true;
    }

    @Override
    public void showMessage(String message) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "SSH message: " + message);
      }
    }
  }

  /**
   * May hold variable placeholders; execute resolves it through VariableResolver on every run,
   * while testConnection uses the raw text.
   */
  private String server = "";
  
  /**
   * Used as given, with no variable resolution. readXml keeps it in 1..65535 with 22 as the
   * fallback.
   */
  private int port = 22;

  /**
   * Controls two settings in execute together: StrictHostKeyChecking "yes" plus the app's
   * known_hosts file when true, and "no" plus an empty known-hosts stream when false.
   */
  private boolean validateHostKey = true;

  private String username = "";
  
  private AuthType authType = AuthType.PASSWORD;

  /**
   * Used as given, without variable resolution. writeXml leaves it out of the XML and stores it
   * encrypted in SharedPreferences under getName() + ".password".
   */
  private String password = "";

  /**
   * Read only when authType is KEY; resolved for variables in execute. onActivityResult also fills
   * publicKeyPath when a file with ".pub" appended exists next to the chosen key.
   */
  private String privateKeyPath = "";
  
  private String publicKeyPath = "";
  
  /**
   * An empty string means no passphrase: execute and testConnection then pass null bytes to
   * SshKeys.addIdentity instead of an empty array. It is persisted encrypted like the password.
   */
  private String passphrase = "";
  
  private String command = "";
  
  /**
   * When true, the file at inputFilePath is opened and set as the remote command's standard input.
   */
  private boolean feedInputFile = false;

  private String inputFilePath = "";
  
  /**
   * Milliseconds. It serves both as the JSch socket timeout and as the total time budget of the
   * polling loop in execute. readXml and the editor keep it in 100..Integer.MAX_VALUE, so the cast
   * to int in execute keeps the value.
   */
  private long timeout = 60000L;

  /**
   * True collects stdout into the variable named by variableStdout; false streams it to the file
   * at pathStdout instead. stderr and the exit code always go to variables.
   */
  private boolean storeStdoutInVariable = true;
  
  private String pathStdout = "";
  
  /**
   * Names of the flow variables that onFinished writes. getVariables declares the same names so
   * other parts of the flow can see them.
   */
  private String variableStdout = Variables.STDOUT.getKey();

  private String variableStderr = Variables.STDERR.getKey();

  private String variableExitCode = Variables.EXIT_CODE.getKey();

  @Override
  public String getDefaultName(Context context) {
    // Built from the stored fields, whereas the editor passes live form values to the same helper.
    return buildDescription(context, server, port, username, command, feedInputFile, inputFilePath);
  }

  private String buildDescription(Context context, String server, int port, String username, String command, boolean feedInputFile, String inputFilePath) {
    if (feedInputFile) {
      return context.getResources().getString(R.string.action_execute_ssh_command_default_name, "ssh://" + username + "@" + server + ":" + port + " \"" + command + "\" (" + inputFilePath + ")");
    } else {
      return context.getResources().getString(R.string.action_execute_ssh_command_default_name, "ssh://" + username + "@" + server + ":" + port + " " + command);
    }
  }

  /**
   * Returns at once: the SSH work runs in doInBackground on the task's thread, and the outcome
   * reaches the flow only through flow.actionFinished in onFinished, on both success and failure.
   */
  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext context) {
    // stdout, stderr and exitCode are written by doInBackground and read by onFinished, so they
    // carry the results between the two phases of the task.
    final BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {

      public String stdout;
      public String stderr;
      public int exitCode;
      // Kept as a field rather than a local so cancel, which runs on another thread, can
      // disconnect the same session; it stays null until getSession returns.
      Session session;

      @Override
      public Void doInBackground() throws JSchException, IOException, InterruptedException {
        // The deadline counts from here, so variable resolution, connecting and authentication all
        // spend the same timeout budget that the polling loop later checks.
        long start = System.currentTimeMillis();

        // Only these text settings, and later the key, input and output paths, are resolved for
        // variables; port, password and passphrase are used literally.
        String resolvedServer = VariableResolver.formatWithFlowContext(flowContext, server);
        String resolvedUsername = VariableResolver.formatWithFlowContext(flowContext, username);
        String resolvedCommand = VariableResolver.formatWithFlowContext(flowContext, command);

        JSch jSch = SshKeys.createJSch();

        session = jSch.getSession(resolvedUsername, resolvedServer, port);
        // The JSch socket timeout bounds single blocking reads and the connect; the overall limit
        // on a running command is enforced by the polling loop below.
        session.setTimeout((int) timeout);
        
        if (authType == AuthType.PASSWORD) {
          session.setPassword(password);
        } else {
          String resolvedPrivateKeyPath = VariableResolver.formatWithFlowContext(flowContext, privateKeyPath);
          String resolvedPublicKeyPath = VariableResolver.formatWithFlowContext(flowContext, publicKeyPath);
          
          byte[] bytesPassphrase;
          // An empty passphrase becomes null so the key is loaded without one; any other text is
          // encoded as UTF-8 bytes.
          if ("".equals(passphrase)) {
            bytesPassphrase = null;
          } else {
            bytesPassphrase = passphrase.getBytes("UTF-8");
          }
          
          VirtualFile privateKeyFile = new VirtualFile(resolvedPrivateKeyPath); 
          VirtualFile publicKeyFile = new VirtualFile(resolvedPublicKeyPath);
          
          SshKeys.addIdentity(jSch, privateKeyFile, publicKeyFile, bytesPassphrase);
        }

        // With "yes", JSch rejects a host whose key is not in the known-hosts data. With "no",
        // JSch accepts any host key.
        session.setConfig("StrictHostKeyChecking", validateHostKey ? "yes" : "no");

        // The known_hosts file sits in the service's private files directory, the same file
        // testConnection creates and fills when the user accepts a host key.
        VirtualFile knownHostsFile = new VirtualFile(flowContext.getService().getFileStreamPath("known_hosts"));
        
        // When the file does not exist yet, the path is rebuilt from its parent directory and the
        // same name. Preconditions.requireNonNull stops the run if there is no parent.
        if (!knownHostsFile.exists()) {
          knownHostsFile = new VirtualFile(Preconditions.requireNonNull(knownHostsFile.getParent()), "known_hosts");
        }
        
        // Only strict checking reads the file. Otherwise an empty stream is loaded so no stored
        // keys are consulted at all.
        if (validateHostKey) {
          jSch.setKnownHosts(knownHostsFile.getPath());
        } else {
          jSch.setKnownHosts(new ByteArrayInputStream(new byte[0]));
        }

        // Blocks until the connection is set up and authenticated. Failures arrive as
        // JSchException, whose exact messages onFinished turns into readable errors.
        session.connect();

        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " connected");
        }

        // From here on the session is open, and the finally block disconnects it on every exit:
        // normal return, timeout, interruption or an I/O failure.
        try {
          // An "exec" channel runs a single command string on the remote side, unlike an
          // interactive shell channel.
          ChannelExec channel = (ChannelExec) session.openChannel("exec");
          channel.setCommand(resolvedCommand);
          
          if (feedInputFile) {
            String resolvedInputFilePath = VariableResolver.formatWithFlowContext(flowContext, inputFilePath);

            VirtualFile inputFileEntry = new VirtualFile(resolvedInputFilePath);
            // The stream is opened before channel.connect; JSch reads from it as the remote side
            // consumes its stdin.
            InputStream inputStream = inputFileEntry.openInputStream();
            
            channel.setInputStream(inputStream);
          }
          
          // A one-element array lets the file-streaming thread pass its IOException back to this
          // thread, which checks it only after join so the write is visible.
          final Exception[] outputStreamingException = new Exception[1];

          Thread outputStreamingThread = null;
          StreamCollector stdOutCollector = null;
          // Both output streams are taken before channel.connect, as JSch expects, so no early
          // output is lost. The collector is given 1024 * 1024 as its size argument.
          if (storeStdoutInVariable) {
            stdOutCollector = new StreamCollector(channel.getInputStream(), 1024 * 1024);
            stdOutCollector.start();
          } else {
            // Only in file mode is pathStdout resolved and a separate thread started to copy the
            // remote stdout into that file.
            final VirtualFile outputFile = new VirtualFile(VariableResolver.formatWithFlowContext(flowContext, pathStdout));

            outputStreamingThread = new Thread() {

              @Override
              public void run() {
                OutputStream outputStream = null;
                try {
                  outputStream = outputFile.openOutputStream(false);

                  // The copy stops early when the flow is stopped, checked through the condition
                  // below; otherwise it runs until the remote stdout ends.
                  FileUtils.copyCancellable(channel.getInputStream(), outputStream, new Condition() {
                    @Override
                    public boolean isMet() {
                      return flowContext.isStopped();
                    }
                  });
                } catch (IOException e) {
                  if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " Failed to stream output to " + outputFile, e);
                  }

                  // The error is only recorded here; doInBackground turns it into an
                  // ActionException after join.
                  outputStreamingException[0] = e;
                } finally {
                  // Closing runs whether the copy finished or failed. A close failure is logged
                  // but not recorded as the action's error.
                  try {
                    FileUtils.close(outputStream);
                  } catch (IOException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                      logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " Could not close output stream to " + outputFile, e);
                    }
                  }
                }
              }
            };

            outputStreamingThread.start();
          }

          // stderr is always collected into memory, whichever mode is chosen for stdout.
          StreamCollector stdErrCollector = new StreamCollector(channel.getErrStream(), 1024 * 1024);
          stdErrCollector.start();

          channel.connect();

          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " channel connected");
          }

          // Polls every 100 ms. With a timeout of 60000 and a channel still open 60001 ms after
          // start, StopRequestedException is thrown and the finally block disconnects the session.
          // Time spent connecting counts toward the same limit.
          while (!channel.isClosed()) {
            if (System.currentTimeMillis() - start > timeout) {
              throw new StopRequestedException("SSH command timed out");
            }
            Thread.sleep(100);
          }
          // Read only after the channel has closed, when JSch has received the remote exit status.
          exitCode = channel.getExitStatus();

          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " command exited with " + exitCode);
          }

          // In file mode the join waits until every byte has been copied, so a run is never
          // reported finished while the file is still being written.
          if (outputStreamingThread != null) {
            outputStreamingThread.join();
          } else {
            // stdOutCollector is non-null here because the file-mode branch is the only one that
            // leaves it null, and it sets outputStreamingThread.
            stdout = stdOutCollector.getOutput();
          }

          if (outputStreamingException[0] != null) {
            // A failed file write makes the whole action fail even though the remote command ran,
            // so stderr and the exit code are not stored in that case.
            throw new ActionException("Storing output in file failed", outputStreamingException[0]);
          }

          stderr = stdErrCollector.getOutput();
        } finally {
          session.disconnect();
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " disconnected");
          }
        }
        return null;
      }

      // Runs the disconnect on a new thread so the canceling caller does not block on network
      // teardown. Closing the session closes the channel, which ends the polling loop in
      // doInBackground. If cancel arrives before getSession has returned, session is still null
      // and nothing is disconnected.
      @Override
      public void cancel() {
        super.cancel();

        new Thread() {
          @Override
          public void run() {
            if (session != null) {
              session.disconnect();
            }
          }
        }.start();
      }

      // getResult rethrows whatever doInBackground threw. Variables are set only when it returns
      // normally, and every path ends in exactly one flow.actionFinished call, with a null error
      // only on success.
      @Override
      protected void onFinished() {
        try {
          getResult();

          // In file mode stdout is never collected, so the variable is not written and keeps any
          // earlier value.
          if (storeStdoutInVariable) {
            flowContext.getVariables().set(variableStdout, stdout);
          }
          flowContext.getVariables().set(variableStderr, stderr);
          flowContext.getVariables().set(variableExitCode, exitCode);

          // At FINE the full values are logged. Otherwise each output is cut to 200 characters and
          // logged at INFO.
          if (logger.isLoggable(Level.FINE)) {
            if (storeStdoutInVariable) {
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableStdout + "=" + stdout);
              }
            }
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableStderr + "=" + stderr);
            }
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableExitCode + "=" + exitCode);
            }
          } else {
            if (storeStdoutInVariable) {
              if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableStdout + "=" + LogFormatter.truncate(stdout, 200));
              }
            }
            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableStderr + "=" + LogFormatter.truncate(stderr, 200));
            }
            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " " + variableExitCode + "=" + exitCode);
            }
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, null, context);
        } catch (JSchException e) {
          if (flowContext.isStopped()) {
            ActionException actionException = new ActionException("SSH command aborted", e);

            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " SSH command aborted", actionException);
            }

            flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, actionException, context);
          } else {
            ActionException actionException = new ActionException(e.getMessage(), e);
            
            // These comparisons match JSch's exact message texts. Any other message passes through
            // unchanged as the ActionException text.
            if ("Session.connect: java.net.SocketTimeoutException".equals(e.getMessage())) {
              actionException = new ActionException("Timeout while establishing SSH connection", e);
            } else if ("Auth cancel".equals(e.getMessage())) {
              actionException = new ActionException(flowContext.getService().getString(R.string.authentication_failed), e);
            } else if ("Auth fail".equals(e.getMessage())) {
              actionException = new ActionException(flowContext.getService().getString(R.string.authentication_failed), e);
            }
            
            if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " Could not execute command ", actionException);
            }

            flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, actionException, context);
          }
        } catch (InterruptedException e) {
          if (flowContext.isStopped()) {
            ActionException actionException = new ActionException("SSH command aborted", e);

            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " SSH command aborted", actionException);
            }

            flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, actionException, context);
          } else {
            if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " Could not execute command ", e);
            }

            flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, e, context);
          }
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, ExecuteSshCommandAction.this) + " Could not execute command ", e);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, ExecuteSshCommandAction.this, e, context);
        }
      }
    };

    // The task is started first and then registered with WorkerRegistry under flowContext.
    backgroundTask.start();

    WorkerRegistry.getInstance().register(flowContext, backgroundTask);
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isExport) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "server").text(server).endTag("", "server");
    serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
    serializer.startTag("", "validateHostKey").text(String.valueOf(validateHostKey)).endTag("", "validateHostKey");
    serializer.startTag("", "username").text(username).endTag("", "username");
    serializer.startTag("", "sshAuthType").text(authType.name()).endTag("", "sshAuthType");
    serializer.startTag("", "privateKeyPath").text(privateKeyPath).endTag("", "privateKeyPath");
    serializer.startTag("", "publicKeyPath").text(publicKeyPath).endTag("", "publicKeyPath");
    serializer.startTag("", "command").text(command).endTag("", "command");
    serializer.startTag("", "feedInputFile").text(String.valueOf(feedInputFile)).endTag("", "feedInputFile");
    serializer.startTag("", "inputFilePath").text(inputFilePath).endTag("", "inputFilePath");
    serializer.startTag("", "storeStdoutInVariable").text(String.valueOf(storeStdoutInVariable)).endTag("", "storeStdoutInVariable");
    serializer.startTag("", "pathStdout").text(pathStdout).endTag("", "pathStdout");
    serializer.startTag("", "variableStdout").text(variableStdout).endTag("", "variableStdout");
    serializer.startTag("", "variableStderr").text(variableStderr).endTag("", "variableStderr");
    serializer.startTag("", "variableExitCode").text(variableExitCode).endTag("", "variableExitCode");
    serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
    
    // Errors while storing the secrets are logged and swallowed, so the XML is still complete.
    // Each secret has its own try block so a failure with one does not skip the other.
    try {
      SharedPreferences prefs = service.getSharedPreferences("ActionExecuteSSHCommand", Context.MODE_PRIVATE);
      
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionExecuteSSHCommand", password));
      
      PreferencesUtils.saveEditor(edit);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
    
    try {
      SharedPreferences prefs = service.getSharedPreferences("ActionExecuteSSHCommand", Context.MODE_PRIVATE);
      
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString(PreferencesUtils.flattenNewlines(getName() + ".passphrase"), CryptoUtils.encrypt("ActionExecuteSSHCommand", passphrase));
      
      PreferencesUtils.saveEditor(edit);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
    String tagName = null;
    while (true) {
      int event = parser.next();
      switch (event) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // text between tags belongs to no setting
          tagName = null;
          break;
        case XmlPullParser.TEXT:
          String value = parser.getText();
          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(tagName)) {
              // The stored secrets are looked up as soon as the name is known, because their
              // preference keys are built from getName(). A missing entry leaves the field
              // unchanged, and a decryption error is only logged.
              name = value;
              try {
                SharedPreferences prefs = service.getSharedPreferences("ActionExecuteSSHCommand", Context.MODE_PRIVATE);
                String encryptedPassword = prefs.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                if (encryptedPassword != null) {
                  password = CryptoUtils.decrypt("ActionExecuteSSHCommand", encryptedPassword);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(this), e);
                }
              }
              try {
                SharedPreferences prefs = service.getSharedPreferences("ActionExecuteSSHCommand", Context.MODE_PRIVATE);
                String encryptedPassphrase = prefs.getString(PreferencesUtils.flattenNewlines(getName() + ".passphrase"), null);
                if (encryptedPassphrase != null) {
                  passphrase = CryptoUtils.decrypt("ActionExecuteSSHCommand", encryptedPassphrase);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(this), e);
                }
              }
            } else if ("server".equals(tagName)) {
              server = value;
            } else if ("port".equals(tagName)) {
              // Unparseable or out-of-range text goes through parseIntInRange with 1..65535 and a
              // fallback of 22.
              port = EditTextValidator.parseIntInRange(value, 1, 65535, 22);
            } else if ("validateHostKey".equals(tagName)) {
              validateHostKey = Boolean.parseBoolean(value);
            } else if ("username".equals(tagName)) {
              username = value;
            } else if ("password".equals(tagName)) {
              // Accepts a plain password tag if one is present. A later tag overrides a value
              // decrypted at the name tag, and the other way round, depending on tag order.
              password = value;
            } else if ("sshAuthType".equals(tagName)) {
              // valueOf throws IllegalArgumentException for a name that is not a constant, and
              // that exception leaves readXml.
              authType = AuthType.valueOf(value);
            } else if ("privateKeyPath".equals(tagName)) {
              privateKeyPath = value;
            } else if ("publicKeyPath".equals(tagName)) {
              publicKeyPath = value;
            } else if ("command".equals(tagName)) {
              command = value;
            } else if ("feedInputFile".equals(tagName)) {
              feedInputFile = Boolean.parseBoolean(value); 
            } else if ("inputFilePath".equals(tagName)) {
              inputFilePath = value;
            } else if ("storeStdoutInVariable".equals(tagName)) {
              storeStdoutInVariable = Boolean.parseBoolean(value);
            } else if ("pathStdout".equals(tagName)) {
              pathStdout = value;
            } else if ("variableStdout".equals(tagName)) {
              variableStdout = value;
            } else if ("variableStderr".equals(tagName)) {
              variableStderr = value;
            } else if ("variableExitCode".equals(tagName)) {
              variableExitCode = value;
            } else if ("timeout".equals(tagName)) {
              // Kept within 100..Integer.MAX_VALUE milliseconds with 60000 as the fallback,
              // matching the range the editor uses.
              timeout = EditTextValidator.parseLongInRange(value, 100L, Integer.MAX_VALUE, 60000L);
            }
          }
          break;
      }
    }
  }

  /**
   * Removes only the stored password entry; the stored passphrase remains. The key is built from
   * the current getName(), so the name must still be the one used when writeXml stored it.
   */
  public void clearStoredPassword(ActionManagerService service) {
    try {
      SharedPreferences prefs = service.getSharedPreferences("ActionExecuteSSHCommand", Context.MODE_PRIVATE);
      PreferencesUtils.saveEditor(prefs.edit().remove(PreferencesUtils.flattenNewlines(getName() + ".password")));
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.action_execute_ssh_command, parent);

    final EditText serverEditText = (EditText) parent.findViewById(R.id.server_edit_text);
    final EditText portEditText = (EditText) parent.findViewById(R.id.port_edit_text);
    final CheckBox validateHostKeyCheckBox = (CheckBox) parent.findViewById(R.id.validate_host_key_check_box);
    final EditText usernameEditText = (EditText) parent.findViewById(R.id.username_edit_text);
    final RadioButton passwordAuthRadioButton = (RadioButton) parent.findViewById(R.id.password_auth_radio_button);
    final RadioButton keyAuthRadioButton = (RadioButton) parent.findViewById(R.id.key_auth_radio_button);
    final LinearLayout passwordAuthLinearLayout = (LinearLayout) parent.findViewById(R.id.password_auth_linear_layout);
    final EditText passwordEditText = (EditText) parent.findViewById(R.id.password_edit_text);
    final LinearLayout publicKeyAuthLinearLayout = (LinearLayout) parent.findViewById(R.id.public_key_auth_linear_layout);
    final EditText privateKeyPathEditText = (EditText) parent.findViewById(R.id.private_key_path_edit_text);
    Button privateKeyPathPickerButton = (Button) parent.findViewById(R.id.private_key_path_picker_button);
    final EditText publicKeyPathEditText = (EditText) parent.findViewById(R.id.public_key_path_edit_text);
    Button publicKeyPathPickerButton = (Button) parent.findViewById(R.id.public_key_path_picker_button);
    final EditText passphraseEditText = (EditText) parent.findViewById(R.id.passphrase_edit_text);
    Button testConnectionButton = (Button) parent.findViewById(R.id.test_connection_button);
    final EditText commandEditText = (EditText) parent.findViewById(R.id.command_edit_text);
    final CheckBox feedInputFileCheckBox = (CheckBox) parent.findViewById(R.id.feed_input_file_check_box);
    final LinearLayout inputFileLinearLayout = (LinearLayout) parent.findViewById(R.id.input_file_linear_layout);
    final EditText inputFilePathEditText = (EditText) parent.findViewById(R.id.input_file_path_edit_text);
    Button inputFilePickerButton = (Button) parent.findViewById(R.id.input_file_picker_button);
    final EditText timeoutEditText = (EditText) parent.findViewById(R.id.timeout_edit_text);
    final RadioButton storeStdOutInVariableRadioButton = (RadioButton) parent.findViewById(R.id.store_stdout_in_variable_radio_button);
    final RadioButton storeStdOutInFileRadioButton = (RadioButton) parent.findViewById(R.id.store_stdout_in_file_radio_button);
    final LinearLayout variableStdOutLinearLayout = (LinearLayout) parent.findViewById(R.id.variable_stdout_linear_layout);
    final EditText variableStdOutEditText = (EditText) parent.findViewById(R.id.variable_stdout_edit_text);
    final LinearLayout pathStdOutLinearLayout = (LinearLayout) parent.findViewById(R.id.file_stdout_linear_layout);
    final EditText pathStdOutEditText = (EditText) parent.findViewById(R.id.path_stdout_edit_text);
    Button pathStdOutPickerButton = (Button) parent.findViewById(R.id.path_stdout_picker_button);
    final EditText variableStderrEditText = (EditText) parent.findViewById(R.id.variable_stderr_edit_text);
    final EditText variableExitCodeEditText = (EditText) parent.findViewById(R.id.variable_exit_code_edit_text);

    // Values are copied before any listener is attached, so filling the form does not trigger
    // setDefaultName once per field.
    if (config instanceof ExecuteSshCommandAction) {
      ExecuteSshCommandAction action = (ExecuteSshCommandAction) config;
      
      serverEditText.setText(action.server);
      portEditText.setText(String.valueOf(action.port));
      validateHostKeyCheckBox.setChecked(action.validateHostKey);
      usernameEditText.setText(action.username);
      if (action.authType == AuthType.PASSWORD) {
        passwordAuthRadioButton.setChecked(true);
      } else {
        keyAuthRadioButton.setChecked(true);
      }
      passwordEditText.setText(action.password);
      privateKeyPathEditText.setText(action.privateKeyPath);
      publicKeyPathEditText.setText(action.publicKeyPath);
      passphraseEditText.setText(action.passphrase);
      commandEditText.setText(action.command);
      feedInputFileCheckBox.setChecked(action.feedInputFile);
      inputFilePathEditText.setText(action.inputFilePath);
      timeoutEditText.setText(DurationFormatter.format(action.timeout));
      if (action.storeStdoutInVariable) {
        storeStdOutInVariableRadioButton.setChecked(true);
      } else {
        storeStdOutInFileRadioButton.setChecked(true);
      }
      pathStdOutEditText.setText(action.pathStdout);
      variableStdOutEditText.setText(action.variableStdout);
      variableStderrEditText.setText(action.variableStderr);
      variableExitCodeEditText.setText(action.variableExitCode);
    } else {
      // These defaults mirror the field initializers: port 22, host key checking on, password
      // auth, no input file, 60000 ms, stdout into STDOUT.
      portEditText.setText(String.valueOf(22));
      validateHostKeyCheckBox.setChecked(true);
      passwordAuthRadioButton.setChecked(true);
      feedInputFileCheckBox.setChecked(false);
      timeoutEditText.setText(DurationFormatter.format(60000L));
      storeStdOutInVariableRadioButton.setChecked(true);
      variableStdOutEditText.setText(Variables.STDOUT.getKey());
      variableStderrEditText.setText(Variables.STDERR.getKey());
      variableExitCodeEditText.setText(Variables.EXIT_CODE.getKey());
    }

    // Called once here for the initial state; afterwards only checkedChangeListener calls it
    // again.
    updateVisibility(passwordAuthRadioButton, passwordAuthLinearLayout, publicKeyAuthLinearLayout, storeStdOutInVariableRadioButton, variableStdOutLinearLayout, pathStdOutLinearLayout, feedInputFileCheckBox, inputFileLinearLayout);

    testConnectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        testConnection(activity, serverEditText, portEditText, usernameEditText, passwordAuthRadioButton, passwordEditText, privateKeyPathEditText, publicKeyPathEditText, passphraseEditText);
      }
    });
    
    // Attached to the seven text fields that execute resolves through VariableResolver.
    ScriptHelper.attach(activity.getApplicationContext(), serverEditText);
    ScriptHelper.attach(activity.getApplicationContext(), usernameEditText);
    ScriptHelper.attach(activity.getApplicationContext(), privateKeyPathEditText);
    ScriptHelper.attach(activity.getApplicationContext(), publicKeyPathEditText);
    ScriptHelper.attach(activity.getApplicationContext(), commandEditText);
    ScriptHelper.attach(activity.getApplicationContext(), inputFilePathEditText);
    ScriptHelper.attach(activity.getApplicationContext(), pathStdOutEditText);
    
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      // Recomputes the default name on each edit of the fields that appear in it. The port goes
      // through readIntInRange with 22 as the fallback argument, so incomplete input still yields
      // a number.
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDescription(activity, serverEditText.getText().toString(), EditTextValidator.readIntInRange(portEditText, 1, 65535, 22), usernameEditText.getText().toString(), commandEditText.getText().toString(), feedInputFileCheckBox.isChecked(), inputFilePathEditText.getText().toString()));
      }
    };

    // Each radio button of a pair gets this listener, so whichever button toggles, both visibility
    // and default name are refreshed.
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateVisibility(passwordAuthRadioButton, passwordAuthLinearLayout, publicKeyAuthLinearLayout, storeStdOutInVariableRadioButton, variableStdOutLinearLayout, pathStdOutLinearLayout, feedInputFileCheckBox, inputFileLinearLayout);
        activity.setDefaultName(buildDescription(activity, serverEditText.getText().toString(), EditTextValidator.readIntInRange(portEditText, 1, 65535, 22), usernameEditText.getText().toString(), commandEditText.getText().toString(), feedInputFileCheckBox.isChecked(), inputFilePathEditText.getText().toString()));
      }
    };

    passwordAuthRadioButton.setOnCheckedChangeListener(checkedChangeListener);
    keyAuthRadioButton.setOnCheckedChangeListener(checkedChangeListener);
    feedInputFileCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    storeStdOutInVariableRadioButton.setOnCheckedChangeListener(checkedChangeListener);
    storeStdOutInFileRadioButton.setOnCheckedChangeListener(checkedChangeListener);

    serverEditText.addTextChangedListener(textWatcher);
    portEditText.addTextChangedListener(textWatcher);
    usernameEditText.addTextChangedListener(textWatcher);
    commandEditText.addTextChangedListener(textWatcher);
    inputFilePathEditText.addTextChangedListener(textWatcher);

    privateKeyPathPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each picker passes the current path in the "selectedFile" extra and uses its own request
        // code, 9 to 12, which onActivityResult matches to fill the right field.
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        filePickerIntent.putExtra("selectedFile", privateKeyPathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
      }
    });

    publicKeyPathPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        filePickerIntent.putExtra("selectedFile", publicKeyPathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 10);
      }
    });

    inputFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        filePickerIntent.putExtra("selectedFile", inputFilePathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 11);
      }
    });

    pathStdOutPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        filePickerIntent.putExtra("selectedFile", pathStdOutEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 12);
      }
    });

    timeoutEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // The returned value is unused here; readEditorView makes the same call with the same
        // range and keeps the value.
        EditTextValidator.readDoubleInRange(timeoutEditText, 100L, Integer.MAX_VALUE, 60000L);
      }
    });
    
    // Sets the name once from the filled form, since setting the initial text happened before the
    // watchers were attached.
    activity.setDefaultName(buildDescription(activity, serverEditText.getText().toString(), EditTextValidator.readIntInRange(portEditText, 1, 65535, 22), usernameEditText.getText().toString(), commandEditText.getText().toString(), feedInputFileCheckBox.isChecked(), inputFilePathEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 9) && (data != null)) {
      String path = data.getStringExtra("selectedFile");
      if (path != null) {    
        EditText privateKeyPathEditText = (EditText) parent.findViewById(R.id.private_key_path_edit_text);
        privateKeyPathEditText.setText(path);
        
        // Tries the usual key-pair naming: choosing "/sdcard/id_rsa" also fills
        // "/sdcard/id_rsa.pub" when that file exists, and leaves the public key field alone
        // otherwise.
        String publicKeyPath = path + ".pub";
        VirtualFile file = new VirtualFile(publicKeyPath);
        if (file.exists()) {
          EditText publicKeyPathEditText = (EditText) parent.findViewById(R.id.public_key_path_edit_text);
          publicKeyPathEditText.setText(publicKeyPath);
        }
      }
    }
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 10) && (data != null)) {
      String path = data.getStringExtra("selectedFile");
      if (path != null) {  
        EditText publicKeyPathEditText = (EditText) parent.findViewById(R.id.public_key_path_edit_text);
        publicKeyPathEditText.setText(path);
      }
    }
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 11) && (data != null)) {
      String path = data.getStringExtra("selectedFile");
      if (path != null) {
        EditText inputFilePathEditText = (EditText) parent.findViewById(R.id.input_file_path_edit_text);
        inputFilePathEditText.setText(path);
      }
    }
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 12) && (data != null)) {
      String path = data.getStringExtra("selectedFile");
      if (path != null) {
        EditText pathStdOutEditText = (EditText) parent.findViewById(R.id.path_stdout_edit_text);
        pathStdOutEditText.setText(path);
      }
    }
  }

  /**
   * Each pair of sections is driven by one control. For example, with the file radio button
   * checked, the variable section is hidden and the path section shown.
   */
  private void updateVisibility(RadioButton passwordAuthRadioButton, LinearLayout passwordAuthLinearLayout, LinearLayout publicKeyAuthLinearLayout, RadioButton storeStdOutInVariableRadioButton, LinearLayout variableStdOutLinearLayout, LinearLayout pathStdOutLinearLayout, CheckBox feedInputFileCheckBox, LinearLayout inputFileLinearLayout) {
    passwordAuthLinearLayout.setVisibility(passwordAuthRadioButton.isChecked() ? View.VISIBLE : View.GONE);
    publicKeyAuthLinearLayout.setVisibility(passwordAuthRadioButton.isChecked() ? View.GONE : View.VISIBLE);
    
    variableStdOutLinearLayout.setVisibility(storeStdOutInVariableRadioButton.isChecked() ? View.VISIBLE : View.GONE);
    pathStdOutLinearLayout.setVisibility(storeStdOutInVariableRadioButton.isChecked() ? View.GONE : View.VISIBLE);

    inputFileLinearLayout.setVisibility(feedInputFileCheckBox.isChecked() ? View.VISIBLE : View.GONE);
  }

  /**
   * Tries a login with the raw form text, without variable resolution, a fixed 20-second timeout
   * and no command, then disconnects. No StrictHostKeyChecking is set here, so JSch's default asks
   * about unknown hosts through promptYesNo; the answer decides whether the key is added to the
   * shared known_hosts file.
   */
  private void testConnection(final ActionActivity activity, final EditText server, final EditText port, final EditText username, final RadioButton passwordAuthRadioButton, final EditText password, final EditText privateKeyPath, final EditText publicKeyPath, final EditText passphrase) {
    new BackgroundTask<Void>(activity, activity.getString(R.string.progress_please_wait_message), false) {
      @Override
      public Void doInBackground() throws JSchException, IOException {
        JSch jSch = SshKeys.createJSch();

        String resolvedServer = server.getText().toString();
        // The same port reading as the default name, with 22 as the fallback argument.
        int resolvedPort = EditTextValidator.readIntInRange(port, 1, 65535, 22);
        String resolvedUsername = username.getText().toString();
        String resolvedPassword = password.getText().toString();
        
        Session session = jSch.getSession(resolvedUsername, resolvedServer, resolvedPort);

        session.setTimeout(20000);

        if (passwordAuthRadioButton.isChecked()) {
          session.setPassword(resolvedPassword);
        } else {
          String resolvedPassphrase = passphrase.getText().toString();
          
          String resolvedPrivateKeyPath = privateKeyPath.getText().toString();
          String resolvedPublicKeyPath = publicKeyPath.getText().toString();
          
          byte[] bytesPassphrase;
          if ("".equals(resolvedPassphrase)) {
            bytesPassphrase = null;
          } else {
            bytesPassphrase = resolvedPassphrase.getBytes("UTF-8");
          }
          
          VirtualFile privateKeyFile = new VirtualFile(resolvedPrivateKeyPath); 
          VirtualFile publicKeyFile = new VirtualFile(resolvedPublicKeyPath);
          
          SshKeys.addIdentity(jSch, privateKeyFile, publicKeyFile, bytesPassphrase);
        }
        
        File knownHostsFile = activity.getApplicationContext().getFileStreamPath("known_hosts");
        // The file is created if missing so JSch has a path to store an accepted host key in.
        // Failure to create it stops the test with an ActionException.
        if (!knownHostsFile.exists() && !knownHostsFile.createNewFile()) {
          throw new ActionException("Could not create file to store known hosts: " + knownHostsFile);
        }
        jSch.setKnownHosts(knownHostsFile.getAbsolutePath());
        
        // Replaces the yes/no prompt with a real dialog so the user decides about an unknown host
        // key, and declines JSch's password prompt.
        UserInfo userInfo = new SshUserInfo() {
          @Override
          public boolean promptYesNo(final String message) {
            // Single-element arrays are shared between this background thread and the UI thread.
            // answered is set by each of the three ways the dialog can close.
            final boolean[] yesNoResponse = new boolean[]{false};
            final boolean[] answered = new boolean[]{false};

            // Dialogs can only be shown from the UI thread, so the dialog is posted there while
            // this thread waits.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final AlertDialog creatingDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.question_label)
                        .setMessage(message)
                        .setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            yesNoResponse[0] = true;
                            answered[0] = true;
                          }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            yesNoResponse[0] = false;
                            answered[0] = true;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialogInterface) {
                            yesNoResponse[0] = false;
                            answered[0] = true;
                          }
                        })
                        .create();
                creatingDialog.show();
              }
            });

            // wait on the background thread until the user has answered the dialog
            while (!answered[0]) {
              // Checks every 500 ms; the wait lasts as long as the dialog stays open.
              ThreadUtils.sleep(500L);
            }

            return yesNoResponse[0];
          }

          @Override
          public boolean promptPassword(String message) {
            // Declines any password request from JSch, so only the password set on the session is
            // offered.
            return false;
          }
        };
        
        ((SshUserInfo) userInfo).setPassword(resolvedPassword);
        
        session.setUserInfo(userInfo);

        // A successful connect proves reachability, host key acceptance and authentication; the
        // session is closed right away since no command is run.
        session.connect();

        session.disconnect();
        
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // lets the compiler accept the JSchException handler below
          if (false) {
            throw (JSchException) null;
          }
          getResult();

          DialogUtils.showMessageDialog(activity, activity.getString(R.string.info), activity.getString(R.string.connection_successful));
        } catch (JSchException e) {
          if ("Auth cancel".equals(e.getMessage())) {
            DialogUtils.showValidationDialog(activity, activity.getString(R.string.authentication_failed));
          } else if ("Auth fail".equals(e.getMessage())) {
            DialogUtils.showValidationDialog(activity, activity.getString(R.string.authentication_failed));
          } else if ("Passphrase is wrong".equals(e.getMessage())) {
            DialogUtils.showValidationDialog(activity, activity.getString(R.string.wrong_passphrase));
          } else {
            DialogUtils.showValidationDialog(activity, activity.getString(R.string.connection_failed, e.getMessage()));
          }

          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not connect to server", e);
          }
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not connect to server", e);
          }

          DialogUtils.showValidationDialog(activity, e.getMessage());
        }
      }
    }.execute();
  }

  @Override
  public void readEditorView(ViewGroup parent) {
    this.server = ((EditText) parent.findViewById(R.id.server_edit_text)).getText().toString();
    this.port = EditTextValidator.parseIntOrDefault(((EditText) parent.findViewById(R.id.port_edit_text)).getText().toString(), 22);
    this.validateHostKey = ((CheckBox) parent.findViewById(R.id.validate_host_key_check_box)).isChecked();
    this.username = ((EditText) parent.findViewById(R.id.username_edit_text)).getText().toString();
    this.authType = ((RadioButton) parent.findViewById(R.id.password_auth_radio_button)).isChecked() ? AuthType.PASSWORD : AuthType.KEY;
    this.password = ((EditText) parent.findViewById(R.id.password_edit_text)).getText().toString();
    this.privateKeyPath = ((EditText) parent.findViewById(R.id.private_key_path_edit_text)).getText().toString();
    this.publicKeyPath = ((EditText) parent.findViewById(R.id.public_key_path_edit_text)).getText().toString();
    this.passphrase = ((EditText) parent.findViewById(R.id.passphrase_edit_text)).getText().toString();
    this.command = ((EditText) parent.findViewById(R.id.command_edit_text)).getText().toString();
    this.feedInputFile = ((CheckBox) parent.findViewById(R.id.feed_input_file_check_box)).isChecked();
    this.inputFilePath = ((EditText) parent.findViewById(R.id.input_file_path_edit_text)).getText().toString();
    this.timeout = (long) EditTextValidator.readDoubleInRange((EditText) parent.findViewById(R.id.timeout_edit_text), 100L, Integer.MAX_VALUE, 60000L);
    this.storeStdoutInVariable = ((RadioButton) parent.findViewById(R.id.store_stdout_in_variable_radio_button)).isChecked();
    this.pathStdout = ((EditText) parent.findViewById(R.id.path_stdout_edit_text)).getText().toString();
    this.variableStdout = ((EditText) parent.findViewById(R.id.variable_stdout_edit_text)).getText().toString();
    this.variableStderr = ((EditText) parent.findViewById(R.id.variable_stderr_edit_text)).getText().toString();
    this.variableExitCode = ((EditText) parent.findViewById(R.id.variable_exit_code_edit_text)).getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    ExecuteSshCommandAction that = (ExecuteSshCommandAction) o;

    if (feedInputFile != that.feedInputFile) return false;
    if (port != that.port) return false;
    if (storeStdoutInVariable != that.storeStdoutInVariable) return false;
    if (timeout != that.timeout) return false;
    if (!command.equals(that.command)) return false;
    if (!inputFilePath.equals(that.inputFilePath)) return false;
    if (!passphrase.equals(that.passphrase)) return false;
    if (!password.equals(that.password)) return false;
    if (!pathStdout.equals(that.pathStdout)) return false;
    if (!privateKeyPath.equals(that.privateKeyPath)) return false;
    if (!publicKeyPath.equals(that.publicKeyPath)) return false;
    if (!server.equals(that.server)) return false;
    if (authType != that.authType) return false;
    if (!username.equals(that.username)) return false;
    if (!variableExitCode.equals(that.variableExitCode)) return false;
    if (!variableStderr.equals(that.variableStderr)) return false;
    return variableStdout.equals(that.variableStdout);

  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination. The long timeout is folded by XOR of its upper and lower
    // 32 bits before being added.
    int result = super.hashCode();
    result = 31 * result + server.hashCode();
    result = 31 * result + port;
    result = 31 * result + username.hashCode();
    result = 31 * result + authType.hashCode();
    result = 31 * result + password.hashCode();
    result = 31 * result + privateKeyPath.hashCode();
    result = 31 * result + publicKeyPath.hashCode();
    result = 31 * result + passphrase.hashCode();
    result = 31 * result + command.hashCode();
    result = 31 * result + (feedInputFile ? 1 : 0);
    result = 31 * result + inputFilePath.hashCode();
    result = 31 * result + (storeStdoutInVariable ? 1 : 0);
    result = 31 * result + variableStdout.hashCode();
    result = 31 * result + pathStdout.hashCode();
    result = 31 * result + variableStderr.hashCode();
    result = 31 * result + variableExitCode.hashCode();
    result = 31 * result + (int) (timeout ^ (timeout >>> 32));
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), username, privateKeyPath, publicKeyPath, server, command, inputFilePath, variableStdout, pathStdout, variableStderr, variableExitCode);
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> keys = super.getVariables();
    if (storeStdoutInVariable) {
      keys.add(new SettingKey(variableStdout, SettingKey.ValueType.STRING));
    }
    keys.add(new SettingKey(variableStderr, SettingKey.ValueType.STRING));
    keys.add(new SettingKey(variableExitCode, SettingKey.ValueType.INTEGER));
    return keys;
  }
}
