/*
 * Sends a Wake-on-LAN packet over UDP as a flow action. Host, port and MAC address are kept as
 * unresolved text, edited in the editor view and persisted by writeXml and readXml. execute
 * resolves them against the flow context inside a background task, builds the 102-byte packet,
 * sends it once, and reports success or the thrown error from onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.MacAddressDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.MacAddresses;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Wake on lan action enables Automagic to send a wake on lan packet.
 */
public class SendWakeOnLanPacketAction extends Action {

    private static final Logger logger = Logger.getLogger(SendWakeOnLanPacketAction.class.getName());

    /**
     * Formatted into the MAC address text used for new actions, both for the field default and in
     * createEditorView.
     */
    private static final byte[] zeroMacAddress = new byte[6];

    /**
     * These are the defaults for a new action, and createEditorView writes the same values when
     * there is no earlier config. The port is text so that it can hold a variable; it is converted
     * to an int only in execute.
     */
    private String host = "192.168.1.255";
    private String port = String.valueOf(9);
    private String macAddress = MacAddresses.format(zeroMacAddress);

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, host, port, macAddress);
    }

    private String buildDisplayName(Context context, String host, String port, String macAddress) {
        return context.getResources().getString(R.string.action_send_wake_on_lan_packet_default_name, host, port, macAddress);
    }

    /**
     * The whole send runs in a BackgroundTask2, so the host lookup and the socket I/O happen off
     * the thread that calls execute.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {

        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() throws IOException {

                String resolvedMacAddress = VariableResolver.formatWithFlowContext(context, macAddress);
                String resolvedHost = VariableResolver.formatWithFlowContext(context, host);
                // The port is resolved as text first, so it may come from a variable, and
                // Values.asInt then turns it into the int the packet needs.
                int resolvedPort = Values.asInt(VariableResolver.formatWithFlowContext(context, port));

                // 6 bytes 0xff followed by the MAC address repeated 16 times
                byte[] wakeOnLanData = new byte[6 + 16 * 6];

                for (int i = 0; i < 6; i++) {
                    wakeOnLanData[i] = (byte) 0xff;
                }

                // The text is normalized before parsing, so the MAC formats accepted are those
                // that MacAddresses.normalize handles.
                byte[] macAddressValue = MacAddresses.parse(MacAddresses.normalize(resolvedMacAddress));

                // Copies the six MAC bytes to offsets 6, 12, …, 96: sixteen copies that end
                // exactly at byte 102, after the 0xff header.
                for (int i = 6; i < wakeOnLanData.length; i += 6) {
                    System.arraycopy(macAddressValue, 0, wakeOnLanData, i, 6);
                }

                // getByName accepts a literal address or a host name and looks names up; an
                // unknown host throws an IOException, which reaches the error branch of
                // onFinished.
                InetAddress inetAddress = InetAddress.getByName(resolvedHost);

                DatagramPacket packet = new DatagramPacket(wakeOnLanData, wakeOnLanData.length, inetAddress, resolvedPort);

                // An unbound DatagramSocket takes an ephemeral local port; the finally block
                // closes it even when send throws.
                DatagramSocket datagramSocket = new DatagramSocket();
                try {
                    datagramSocket.send(packet);
                } finally {
                    datagramSocket.close();
                }

                return null;
            }

            // getResult rethrows any exception from doInBackground, so the success line is reached
            // only after send returned. No reply is awaited, since UDP gives no delivery
            // confirmation.
            @Override
            protected void onFinished() {
                try {

                    getResult();

                    flow.actionFinished(context, connection, (ActionElement) item, SendWakeOnLanPacketAction.this, null, executionContext);

                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SendWakeOnLanPacketAction.this) + " Could not send wake on lan packet", e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SendWakeOnLanPacketAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean exportAsProcedure) throws IOException {
        // All values are written unresolved; port is already a String, so String.valueOf leaves it
        // unchanged.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "host").text(host).endTag("", "host");
        xmlSerializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
        xmlSerializer.startTag("", "macAddress").text(macAddress).endTag("", "macAddress");
    }

    /**
     * Each element's text goes to the field named by the current tag, and the tag is cleared on
     * every end tag. Parsing stops at the closing action tag or at the end of the document. A
     * missing or empty element leaves that field at its current value.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int event = xmlPullParser.next();
            switch (event) {
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String txt = xmlPullParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(txt);
                        } else if ("name".equals(tagName)) {
                            name = txt;
                        } else if ("host".equals(tagName)) {
                            host = txt;
                        } else if ("port".equals(tagName)) {
                            port = txt;
                        } else if ("macAddress".equals(tagName)) {
                            macAddress = txt;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Restores the three fields when oldConfig is a Wake-on-LAN action and writes the defaults
     * otherwise. It then attaches the script helpers, the MAC picker button and one watcher shared
     * by all three fields that rebuilds the default name.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig oldConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_send_wake_on_lan_packet, rootView);

        final EditText hostEditText = (EditText) rootView.findViewById(R.id.host_edit_text);
        final EditText portEditText = (EditText) rootView.findViewById(R.id.port_edit_text);
        final EditText macAddressEditText = (EditText) rootView.findViewById(R.id.mac_address_edit_text);
        Button macAddressPickerButton = (Button) rootView.findViewById(R.id.mac_address_picker_button);

        if (oldConfig instanceof SendWakeOnLanPacketAction) {

            SendWakeOnLanPacketAction oldAction = (SendWakeOnLanPacketAction) oldConfig;

            hostEditText.setText(oldAction.host);
            portEditText.setText(String.valueOf(oldAction.port));
            macAddressEditText.setText(oldAction.macAddress);

        } else {
            hostEditText.setText("192.168.1.255");
            portEditText.setText(String.valueOf(9));
            macAddressEditText.setText(MacAddresses.format(zeroMacAddress));
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), hostEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), macAddressEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), portEditText);

        macAddressPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is given the host text typed so far and the MAC address field itself.
                MacAddressDialogs.showHostAddressDialog(actionActivity, hostEditText.getText().toString(), macAddressEditText);
            }
        });

        SimpleTextWatcher nameUpdateWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The port passes through the same validateIntField call, with the same arguments,
                // as in readEditorView, so the preview shows the port text that would be stored.
                actionActivity.setDefaultName(buildDisplayName(actionActivity,
                        hostEditText.getText().toString(),
                        EditTextValidator.validateIntField(portEditText, 0, 65535, 9, true),
                        macAddressEditText.getText().toString()));
            }
        };

        hostEditText.addTextChangedListener(nameUpdateWatcher);
        portEditText.addTextChangedListener(nameUpdateWatcher);
        macAddressEditText.addTextChangedListener(nameUpdateWatcher);

        // The setText calls above ran before any watcher was attached, so the initial name is set
        // explicitly here.
        actionActivity.setDefaultName(buildDisplayName(actionActivity,
                hostEditText.getText().toString(),
                EditTextValidator.validateIntField(portEditText, 0, 65535, 9, true),
                macAddressEditText.getText().toString()));
    }

    /**
     * Host and MAC are stored as typed, while the port stores the String returned by
     * validateIntField.
     */
    @Override
    public void readEditorView(ViewGroup rootView) {
        host = ((EditText) rootView.findViewById(R.id.host_edit_text)).getText().toString();
        port = EditTextValidator.validateIntField((EditText) rootView.findViewById(R.id.port_edit_text), 0, 65535, 9, true);
        macAddress = ((EditText) rootView.findViewById(R.id.mac_address_edit_text)).getText().toString();
    }

    /**
     * Compares the runtime class, the base state and all three string fields; hashCode mixes the
     * same fields in the same order, so the two stay consistent.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SendWakeOnLanPacketAction that = (SendWakeOnLanPacketAction) o;

        if (!host.equals(that.host)) {
            return false;
        }
        if (!port.equals(that.port)) {
            return false;
        }
        if (!macAddress.equals(that.macAddress)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + host.hashCode();
        result = 31 * result + port.hashCode();
        result = 31 * result + macAddress.hashCode();
        return result;
    }

    /**
     * A search covers the name, host and MAC address text, but not the port.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), host, macAddress);
    }
}
