/*
 * Lets a flow check whether a host can be reached, by one of three methods, and stores, edits and
 * names that check. execute hands off to a ping, socket or automatic check by the stored mode;
 * each runs its probe in doInBackground and reports true or false to the flow from onFinished
 * through conditionEvaluated, so execute returns before the answer is known. The mode, host and
 * port are the only state: they are written and read as XML elements, filled from and shown in the
 * editor view, and feed the generated default name, equality, hash and search matching.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("WeakerAccess")
public class HostReachableCondition extends Condition {

    private static final Logger logger = Logger.getLogger(HostReachableCondition.class.getName());

    /**
     * How the check is made; each constant's name is also what the "type" XML element stores, so
     * renaming a constant breaks reading saved conditions.
     */
    private enum CheckMode {
        AUTOMATIC,
        SOCKET,
        PING
    }

    /**
     * New conditions start as AUTOMATIC; readXml and readFromView overwrite it.
     */
    private CheckMode checkMode = CheckMode.AUTOMATIC;

    /**
     * May hold flow variables; they are resolved only when the check runs, so the stored text is
     * not always a literal host name.
     */
    private String host = "";

    /**
     * Kept as text rather than a number so it can hold variables; it is parsed to an int only
     * inside the socket check, and only that mode uses it.
     */
    private String socketPort = "";

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, checkMode, host, socketPort);
    }

    /**
     * Takes the mode, host and port as arguments instead of reading the fields so the editor can
     * show a live name for values not yet saved. For example SOCKET with host "router" and port
     * "80" gives "router:80"; PING gives "ping router"; AUTOMATIC gives just the host.
     */
    private String buildName(Context ctx, HostReachableCondition.CheckMode checkMode, String host, String socketPort) {
        String finalName;
        if (checkMode == CheckMode.PING) {
            finalName = "ping " + host;
        } else if (checkMode == CheckMode.SOCKET) {
            finalName = host + ":" + socketPort;
        } else {
            finalName = host;
        }
        // The built text is placed into a localized resource template, so the final wording
        // depends on the string resource.
        return ctx.getResources().getString(R.string.condition_host_reachable_default_name, finalName);
    }

    /**
     * Any mode other than PING or SOCKET falls through to the automatic check. The result is not
     * returned here; it arrives later through flow.conditionEvaluated.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem caller, final ExecutionContext executionContext) {

        if (checkMode == CheckMode.PING) {
            checkByPing(flow, flowContext, connection, caller, executionContext);
        } else if (checkMode == CheckMode.SOCKET) {
            checkBySocket(flow, flowContext, connection, caller, executionContext);
        } else {
            checkAutomatically(flow, flowContext, connection, caller, executionContext);
        }

    }

    /**
     * Runs the system ping command once and treats exit code 0 as reachable.
     */
    private void checkByPing(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem caller, final ExecutionContext executionContext) {
        new BackgroundTask2<ProcessUtils.ExecResult>() {
            @Override
            public ProcessUtils.ExecResult doInBackground() throws IOException {
                // Variables are resolved at run time, so the same condition can target a different
                // host on each run.
                final String replacedHost = VariableResolver.formatWithFlowContext(flowContext, host);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, HostReachableCondition.this) + " Executing ping to host '" + replacedHost + "'");
                }

                // One echo request ("-c 1") and a 10000 ms limit on the whole process.
                return ProcessUtils.execWithTimeout(new String[]{"ping", "-c", "1", replacedHost}, 10000L);
            }

            @Override
            protected void onFinished() {
                try {
                    ProcessUtils.ExecResult result = Preconditions.requireNonNull(getResult());

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, HostReachableCondition.this) + " stderr =" + result.errorOutput);
                        logger.log(Level.FINE, LogFormatter.format(flow, HostReachableCondition.this) + " stdout =" + result.output);
                        logger.log(Level.FINE, LogFormatter.format(flow, HostReachableCondition.this) + " exitCode =" + result.exitCode);
                    }

                    // A timeout is checked before the exit code, so a killed process is reported
                    // as unreachable with no error attached.
                    if (result.timedOut) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, HostReachableCondition.this) + " Timeout in ping. Treating as unreachable.");
                        }
                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, null, executionContext);
                    } else if (result.exitCode == 0) {
                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, true, null, executionContext);
                    } else {
                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, null, executionContext);
                    }
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, HostReachableCondition.this) + " Could not execute ping command ", e);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Reachable means a TCP connection to host and port can be opened within 10 seconds; no data
     * is sent.
     */
    private void checkBySocket(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem caller, final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() throws IOException {
                String replacedHost = VariableResolver.formatWithFlowContext(flowContext, host);
                // The port is resolved separately from the host, so each may use its own
                // variables.
                String replacedSocketPort = VariableResolver.formatWithFlowContext(flowContext, socketPort);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, HostReachableCondition.this) + " Executing socket check to host '" + replacedHost + "' and port '" + replacedSocketPort + "'");
                }

                Socket s = null;
                try {
                    s = new Socket();
                    // The port text goes through Values.asNumber and is cut to an int, so "8080"
                    // becomes 8080. A port outside 0 to 65535 makes the InetSocketAddress
                    // constructor throw IllegalArgumentException rather than an IOException.
                    s.connect(new InetSocketAddress(replacedHost, Values.asNumber(replacedSocketPort).intValue()), 10000);
                } finally {
                    // The socket is closed whether or not connect succeeded. A failing close is
                    // only logged at FINE, so it never changes the result.
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException e) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Could not close socket", e);
                            }
                        }
                    }
                }

                // Returns nothing; reaching this line means the connect succeeded.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    //noinspection ConstantConditions
                    if (false) {
                        throw new IOException();
                    }

                    getResult();

                    // Reached only when getResult returns normally, so true here means the
                    // connection was made.
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, true, null, executionContext);
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, HostReachableCondition.this) + " Could not connect to host " + host + ":" + socketPort, e);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, HostReachableCondition.this) + " Could not execute ping command ", e);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Leaves the probe method to InetAddress.isReachable, which in the standard library uses ICMP
     * echo when permitted and otherwise tries a TCP connection to the echo port.
     */
    private void checkAutomatically(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem caller, final ExecutionContext executionContext) {
        new BackgroundTask2<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException {
                String replacedHost = VariableResolver.formatWithFlowContext(flowContext, host);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, HostReachableCondition.this) + " Executing automatic check to host '" + replacedHost + "'");
                }

                // Name resolution happens here, before the reachability test; the result is true
                // only if the host answers within 10000 ms.
                return InetAddress.getByName(replacedHost).isReachable(10000);
            }

            @Override
            protected void onFinished() {
                try {
                    //noinspection ConstantConditions
                    if (false) {
                        throw new UnknownHostException();
                    }

                    // The Boolean is unboxed into the flow call, so it must not be null.
                    Boolean result = Preconditions.requireNonNull(getResult());

                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, result, null, executionContext);
                } catch (UnknownHostException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, HostReachableCondition.this) + " Could not resolve host");
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, HostReachableCondition.this) + " Could not execute ping command ", e);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) caller, HostReachableCondition.this, false, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes the element contents only, with no enclosing tag; readXml stops at the closing
     * "condition" tag, so the caller must wrap these elements in one.
     */
    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean localOnly) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Stored as the enum constant name, for example "SOCKET", which readXml turns back with
        // valueOf.
        serializer.startTag("", "type").text(checkMode.name()).endTag("", "type");
        serializer.startTag("", "host").text(host).endTag("", "host");
        serializer.startTag("", "socketPort").text(socketPort).endTag("", "socketPort");
    }

    /**
     * Reads elements in any order until the closing "condition" tag or the end of the document. An
     * element missing from the input leaves that field at its current value.
     */
    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only the latest start tag is remembered; nested structure is not tracked.
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Text after an end tag has currentTag null and is skipped, so whitespace
                    // between elements never overwrites a field.
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("type".equals(currentTag)) {
                            // Unknown text makes valueOf throw IllegalArgumentException, which
                            // ends the read.
                            checkMode = HostReachableCondition.CheckMode.valueOf(text);
                        } else if ("host".equals(currentTag)) {
                            host = text;
                        } else if ("socketPort".equals(currentTag)) {
                            socketPort = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the closing tag of the enclosing condition so the caller's parser
                    // position is left just after it.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag keeps trailing text after an element from being assigned to
                    // it.
                    currentTag = null;
                    break;
            }
        }
    }

    /**
     * Fills the editor from conditionToEdit when it is this type, otherwise from defaults. It then
     * wires listeners so the activity's default name and the port row follow every edit.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup viewGroup, Condition2 conditionToEdit) {
        final LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.condition_host_reachable, viewGroup);

        final RadioButton automatic = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_automatic_radio_button);
        final RadioButton socket = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_socket_radio_button);
        final RadioButton ping = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_ping_radio_button);

        final EditText hostEditText = (EditText) viewGroup.findViewById(R.id.host_edit_text);
        final EditText socketPortEditText = (EditText) viewGroup.findViewById(R.id.socket_port_edit_text);
        final LinearLayout socketLinearLayout = (LinearLayout) viewGroup.findViewById(R.id.socket_linear_layout);

        // Any mode other than AUTOMATIC or SOCKET checks the ping button.
        if (conditionToEdit instanceof HostReachableCondition) {
            HostReachableCondition hostReachableCondition = (HostReachableCondition) conditionToEdit;
            if (hostReachableCondition.checkMode == CheckMode.AUTOMATIC) {
                automatic.setChecked(true);
            } else if (hostReachableCondition.checkMode == CheckMode.SOCKET) {
                socket.setChecked(true);
            } else {
                ping.setChecked(true);
            }
            hostEditText.setText(hostReachableCondition.host);
            socketPortEditText.setText(hostReachableCondition.socketPort);
        } else { // new
            // A new condition starts with the automatic mode, an empty host and port "80".
            automatic.setChecked(true);
            hostEditText.setText("");
            socketPortEditText.setText("80");
        }

        ScriptHelper.attach(conditionActivity.getApplicationContext(), hostEditText);
        ScriptHelper.attach(conditionActivity.getApplicationContext(), socketPortEditText);

        // Sets the port row's starting visibility, before any listener is attached.
        setSocketLayoutVisible(socket, socketLinearLayout);

        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildName(conditionActivity, selectedMode(automatic, socket, ping), hostEditText.getText().toString(), socketPortEditText.getText().toString()));
            }
        };

        // A radio change fires for both the button that is cleared and the one that is checked, so
        // the name is rebuilt twice; each call gives the same result.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setSocketLayoutVisible(socket, socketLinearLayout);
                conditionActivity.setDefaultName(buildName(conditionActivity, selectedMode(automatic, socket, ping), hostEditText.getText().toString(), socketPortEditText.getText().toString()));
            }
        };

        automatic.setOnCheckedChangeListener(checkedChangeListener);
        socket.setOnCheckedChangeListener(checkedChangeListener);
        ping.setOnCheckedChangeListener(checkedChangeListener);

        hostEditText.addTextChangedListener(textWatcher);
        socketPortEditText.addTextChangedListener(textWatcher);

        // Shows the default name for the starting values at once, since no listener has fired yet.
        conditionActivity.setDefaultName(buildName(conditionActivity, selectedMode(automatic, socket, ping), hostEditText.getText().toString(), socketPortEditText.getText().toString()));
    }

    /**
     * Ping wins over socket, and automatic is the fallback even when no button is checked.
     */
    private CheckMode selectedMode(RadioButton automatic, RadioButton socket, RadioButton ping) {
        if (ping.isChecked()) {
            return CheckMode.PING;
        } else if (socket.isChecked()) {
            return CheckMode.SOCKET;
        } else {
            return CheckMode.AUTOMATIC;
        }
    }

    /**
     * The port fields are shown only for the socket mode; GONE also frees their space in the
     * layout.
     */
    private void setSocketLayoutVisible(RadioButton socket, LinearLayout socketLinearLayout) {
        socketLinearLayout.setVisibility(socket.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the current editor values into the fields without checking them, so an empty host or
     * a non-numeric port is stored as typed.
     */
    @Override
    public void readFromView(ViewGroup viewGroup) {
        final RadioButton automatic = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_automatic_radio_button);
        final RadioButton socket = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_socket_radio_button);
        final RadioButton ping = (RadioButton) viewGroup.findViewById(R.id.host_reachable_type_ping_radio_button);
        checkMode = selectedMode(automatic, socket, ping);

        EditText hostEditText = (EditText) viewGroup.findViewById(R.id.host_edit_text);
        host = hostEditText.getText().toString();

        EditText socketPortEditText = (EditText) viewGroup.findViewById(R.id.socket_port_edit_text);
        socketPort = socketPortEditText.getText().toString();
    }

    /**
     * Compares the same three fields that hashCode mixes in, so the equals and hashCode contract
     * holds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Fields held by the superclass are compared there before the fields of this type.
        if (!super.equals(o)) {
            return false;
        }

        HostReachableCondition that = (HostReachableCondition) o;

        if (!host.equals(that.host)) {
            return false;
        }
        if (!socketPort.equals(that.socketPort)) {
            return false;
        }
        return checkMode == that.checkMode;
    }

    /**
     * Combines the superclass hash with mode, host and port using the usual multiplier 31.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + checkMode.hashCode();
        result = 31 * result + host.hashCode();
        result = 31 * result + socketPort.hashCode();
        return result;
    }

    /**
     * Searches the name, host and port text; the check mode is not searched.
     */
    @Override
    public boolean matches(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), host, socketPort);
    }
}
