/*
 * Runs flows when an HTTP request arrives on a chosen port and path. register finds or creates the
 * shared HttpServer for the port in the static servers map, checks that the server's WiFi-only
 * binding agrees with this trigger, registers the path and may hold a WiFi lock. unregister undoes
 * these steps and drops the server from the map once no trigger uses it. For each request,
 * handleRequest copies the path, method, remote address, parameters, headers and files into new
 * Variables, may complete the response on its own thread, and posts flow execution to the main
 * looper. The five settings are edited through the settings view and persisted with matching XML
 * tag names.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.http.HttpResponse;
import ch.talnofen.ppam.androidautomagic.util.http.HttpServer;
import ch.talnofen.ppam.androidautomagic.util.http.server.RequestMethod;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only path, port, bindToWifiOnly, acquireWifiLock and finishResponse are configuration, saved to
 * XML and compared in equals. actionManagerService and wifiLock are runtime state that register
 * and unregister manage.
 */
public class HttpRequestTrigger extends Trigger {

    private static final Logger LOG = Logger.getLogger(HttpRequestTrigger.class.getName());

    // one server per port, shared by all triggers listening on that port
    private static HashMap<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

    /**
     * Must start with a slash to pass validatePath. The same default is repeated in validatePath
     * and initSettingsView, so change all three together.
     */
    private String path = "/automagic";

    /**
     * Kept between 1024 and 65535 with 8080 as the fallback, the same arguments readXml,
     * saveSettingsView and the settings preview pass. It is also the key into servers, so triggers
     * with equal ports share one server.
     */
    private int port = 8080;

    /**
     * When true, a server created by register binds to the address from SsidUtil.getIpAddress.
     * Every trigger sharing a port must hold the same value, because register rejects a mismatch.
     */
    private boolean bindToWifiOnly = false;

    /**
     * When true, register holds a full-mode WifiLock until unregister releases it.
     */
    private boolean acquireWifiLock = true;

    /**
     * When true, handleRequest completes the response on a separate thread right away instead of
     * leaving it open while flows run.
     */
    private boolean finishResponse = false;

    /**
     * Set only by register. While it is null, handleRequest answers with an internal error and
     * runs no flows.
     */
    private ActionManagerService actionManagerService;

    /**
     * Set by register and cleared by unregister. The null check in register keeps a repeated
     * register from creating a second lock.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public String getDefaultName(Context context) {
        // For example, path "/automagic" and port 8080 are passed as "/automagic" and "8080" into
        // the format resource.
        return buildDefaultName(context, path, port);
    }

    /**
     * Takes path and port as arguments rather than reading the fields, so the settings view can
     * preview a name from input that has not been saved yet.
     */
    private String buildDefaultName(Context context, String path, int port) {
        return context.getResources().getString(R.string.trigger_http_response_default_name, path, String.valueOf(port));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        this.actionManagerService = actionManagerService;
        // Servers are shared per port, so a second trigger on the same port reuses the first
        // trigger's server and its binding mode.
        HttpServer server = servers.get(port);

        if (server == null) {
            if (bindToWifiOnly) {
                WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The value from SsidUtil.getIpAddress becomes the server's bind address. Null is
                // taken to mean WiFi is not available.
                String ssid = SsidUtil.getIpAddress(wifiInfo);
                if (ssid == null) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(this) + " Could not register trigger, WiFi is not available");
                    }
                    Flow flow = null;
                    if (!getFlows().isEmpty()) {
                        flow = getFlows().iterator().next();
                    }
                    actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                            actionManagerService.getString(R.string.could_not_register_trigger_http_request_wifi_not_available), flow, -1);
                    // Only this failure disables the trigger's flows. The mismatch and exception
                    // failures below return false but leave the flows enabled.
                    actionManagerService.setFlowsEnabled(getFlows(), false);
                    return false;
                }

                server = new HttpServer(ssid, port);
                // The server goes into the map before the binding check and path registration, so
                // later triggers on this port find it.
                servers.put(port, server);
            } else {
                server = new HttpServer(null, port);
                servers.put(port, server);
            }
        }

        try {
            // A server is in WiFi-only mode exactly when it was built with a non-null bind
            // address. Example: the first trigger on 8080 binds to WiFi only and a second one on
            // 8080 does not; for the second, true != false, so it is not registered.
            boolean serverBindsToWifiOnly = server.getBindAddress() != null;
            if (serverBindsToWifiOnly != bindToWifiOnly) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, LogFormatter.format(this) + " Could not register trigger HTTP Request since another trigger for the same port has a mismatching " +
                            "setting to bind to WiFi interface only");
                }
                Flow flow = null;
                if (!getFlows().isEmpty()) {
                    flow = getFlows().iterator().next();
                }
                actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title), actionManagerService.getString(R.string.could_not_register_trigger_http_request_wifi_only_mismatch),
                        flow, -1);
                return false;
            }

            // Any exception thrown here or above inside the try ends registration through the
            // catch below.
            server.registerTrigger(path, this);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, LogFormatter.format(this) + " Could not register HTTP server", e);
            }
            Flow flow = null;
            if (!getFlows().isEmpty()) {
                flow = getFlows().iterator().next();
            }
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title), actionManagerService.getString(R.string.could_not_register_trigger_http_request), flow, -1);
            return false;
        }

        // A failure to create or acquire the lock is only logged. The method still returns true.
        if (acquireWifiLock && wifiLock == null) {
            try {
                WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The lock is tagged with this trigger's log text so it can be told apart from
                // other locks.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, LogFormatter.format(this));
                wifiLock.acquire();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, LogFormatter.format(this) + " Could not acquire wifi lock", e);
                }
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Returns the response at once, before any flow has run. The same object is placed in the
     * ExecutionContext, so the flows that run later on the main thread still reach it. The
     * parameter, header and file maps must be non-null, since each is iterated.
     */
    public HttpResponse handleRequest(Socket socket, String requestUri, final RequestMethod requestMethod, Map<String, String> requestHeaders, Map<String, String> parameters, Map<String, String> files) {
        // No service means register has not run for this instance. The request gets a 500
        // text/plain response and no flows start.
        if (actionManagerService == null) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, LogFormatter.format(this) + " AMS is not set");
            }

            HttpResponse response = new HttpResponse();
            response.setStatus(HttpStatusCode.INTERNAL_ERROR.getCode());
            response.setMimeType("text/plain");
            return response;
        }
        final HttpResponse response = new HttpResponse();
        final ExecutionContext executionContext = new ExecutionContext(actionManagerService);
        executionContext.setResponse(response);

        // Request data is layered over the global variables, so each request gets its own variable
        // set.
        Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
        variables.set(Variables.REQUEST_PATH, requestUri);
        variables.set(Variables.METHOD, requestMethod);

        SocketAddress socketAddress = socket.getRemoteSocketAddress();
        // Remote host and port are set only for socket addresses of this type. The host is the
        // numeric address when one is resolved, otherwise the host name.
        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
            InetAddress address = inetSocketAddress.getAddress();
            variables.set(Variables.REMOTE_HOST, (address != null) ? address.getHostAddress() : inetSocketAddress.getHostName());
            variables.set(Variables.REMOTE_PORT, Long.valueOf(inetSocketAddress.getPort()));
        }

        // The LinkedHashMap keeps the order in which the incoming map yields entries. Every
        // parameter lands here under its original key, even when its variable name is rejected.
        LinkedHashMap<String, String> sortedParams = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> parameterEntry : parameters.entrySet()) {
            // Example: parameter "UserId" becomes "param_userid". Keys that differ only by case
            // map to the same variable name.
            String variableName = "param_" + parameterEntry.getKey().toLowerCase();

            if (VariableResolver.isValidVariableName(variableName)) {
                variables.set(variableName, parameterEntry.getValue());

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Parameter " + parameterEntry.getKey() + "=" + parameterEntry.getValue());
                }
            } else {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(this) + "Parameter " + variableName + " is not a valid variable name, discarding");
                }
            }

            sortedParams.put(parameterEntry.getKey(), parameterEntry.getValue());
        }

        LinkedHashMap<String, String> sortedHeaders = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
            String headerKey = headerEntry.getKey();
            // Dashes become underscores before lowercasing. For example, "Accept-Encoding" becomes
            // "header_accept_encoding", one of the names advertised in getVariables.
            String variableName = "header_" + headerKey.replace('-', '_').toLowerCase();

            if (VariableResolver.isValidVariableName(variableName)) {
                variables.set(variableName, headerEntry.getValue());

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Header " + headerKey + "=" + headerEntry.getValue());
                }
            } else {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(this) + " Header " + variableName + " is not a valid variable name, discarding");
                }
            }

            sortedHeaders.put(headerEntry.getKey(), headerEntry.getValue());
        }

        LinkedHashMap<String, String> sortedFiles = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> fileEntry : files.entrySet()) {
            // The variable holds whatever value the server put into the files map for that key.
            String variableName = "file_" + fileEntry.getKey().toLowerCase();

            if (VariableResolver.isValidVariableName(variableName)) {
                variables.set(variableName, fileEntry.getValue());

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " File " + fileEntry.getKey() + "=" + fileEntry.getValue());
                }
            } else {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(this) + "File " + variableName + " is not a valid variable name, discarding");
                }
            }

            sortedFiles.put(fileEntry.getKey(), fileEntry.getValue());
        }

        // These collection variables keep the original, unprefixed keys, so flows can read names
        // that were rejected as single variables.
        variables.set(Variables.HTTP_HEADERS, sortedHeaders);
        variables.set(Variables.HTTP_PARAMS, sortedParams);
        variables.set(Variables.HTTP_FILES, sortedFiles);

        if (finishResponse) {
            // complete the response right away, with an empty body unless data was already set
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Holding the response's monitor makes the commit check and the write one
                        // step against any other code that locks the same object.
                        synchronized (response) {
                            if (!response.isCommitted()) {
                                response.write("".getBytes());
                            }
                            // cancel is called whether or not the empty body was written.
                            response.cancel();
                        }
                    } catch (InterruptedException e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(HttpRequestTrigger.this) + " failed finishing response", e);
                        }
                    }
                }
            };
            thread.start();
        }

        // Flows always run on the main thread and asynchronously. The request thread never waits
        // for them, which is why finishResponse decides when the response is done.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Trigger.executeFlows(executionContext, HttpRequestTrigger.this, variables);
            }
        });

        return response;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, LogFormatter.format(this) + " Releasing wifi lock failed", e);
                }
            }
            // Cleared even when release throws, so a later register creates a new lock.
            wifiLock = null;
        }
        HttpServer server = servers.get(port);
        if (server != null) {
            server.unregisterTrigger(this);
            if (!server.hasTriggers()) {
                servers.remove(port);
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean privateInfo) throws IOException {
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "enabled");
        serializer.text(String.valueOf(enabled));
        serializer.endTag("", "enabled");

        serializer.startTag("", "path");
        serializer.text(path);
        serializer.endTag("", "path");

        serializer.startTag("", "port");
        serializer.text(String.valueOf(port));
        serializer.endTag("", "port");

        serializer.startTag("", "bindToWifiOnly");
        serializer.text(String.valueOf(bindToWifiOnly));
        serializer.endTag("", "bindToWifiOnly");

        serializer.startTag("", "acquireWifiLock");
        serializer.text(String.valueOf(acquireWifiLock));
        serializer.endTag("", "acquireWifiLock");

        serializer.startTag("", "finishResponse");
        serializer.text(String.valueOf(finishResponse));
        serializer.endTag("", "finishResponse");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping here leaves the parser positioned after this trigger's element for the
                // caller.
                if ("trigger".equals(xmlPullParser.getName())) {
                    break;
                } else {
                    // text between elements belongs to no setting
                    currentTag = null;
                    continue;
                }
            }

            // Only text events carry values; start tags only record which setting comes next.
            if (eventType != XmlPullParser.TEXT) {
                continue;
            }

            String text = xmlPullParser.getText();

            if (currentTag != null) {
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    // The name is taken verbatim. An empty name element produces no text event, so
                    // the previous name is kept.
                    name = text;
                } else if ("enabled".equals(currentTag)) {
                    enabled = Boolean.parseBoolean(text);
                } else if ("path".equals(currentTag)) {
                    path = text;
                } else if ("port".equals(currentTag)) {
                    // Uses the same 1024, 65535 and 8080 arguments as the settings view, so
                    // imported and edited ports follow one rule.
                    port = EditTextValidator.parseIntInRange(text, 1024, 65535, 8080);
                } else if ("acquireWifiLock".equals(currentTag)) {
                    acquireWifiLock = Boolean.parseBoolean(text);
                } else if ("bindToWifiOnly".equals(currentTag)) {
                    bindToWifiOnly = Boolean.parseBoolean(text);
                } else if ("finishResponse".equals(currentTag)) {
                    finishResponse = Boolean.parseBoolean(text);
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootView, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_http_request, rootView);

        final EditText pathEditText = (EditText) triggerActivity.findViewById(R.id.path_edit_text);

        final EditText portEditText = (EditText) rootView.findViewById(R.id.port_edit_text);
        final TextView exampleUrlTextView = (TextView) triggerActivity.findViewById(R.id.example_url_text_view);
        final CheckBox bindToWifiOnlyCheckBox = (CheckBox) triggerActivity.findViewById(R.id.bind_to_wifi_only_check_box);
        final CheckBox acquireWifiLockCheckBox = (CheckBox) triggerActivity.findViewById(R.id.acquire_wifi_lock_check_box);
        final CheckBox finishResponseCheckBox = (CheckBox) triggerActivity.findViewById(R.id.finish_response_check_box);

        // The passed trigger can be of another type, for example when this trigger type is newly
        // chosen. Then the defaults below are shown instead.
        if (trigger instanceof HttpRequestTrigger) {
            HttpRequestTrigger httpRequestTrigger = (HttpRequestTrigger) trigger;
            pathEditText.setText(httpRequestTrigger.path);
            portEditText.setText(String.valueOf(httpRequestTrigger.port));
            bindToWifiOnlyCheckBox.setChecked(httpRequestTrigger.bindToWifiOnly);
            acquireWifiLockCheckBox.setChecked(httpRequestTrigger.acquireWifiLock);
            finishResponseCheckBox.setChecked(httpRequestTrigger.finishResponse);
        } else {
            // These defaults mirror the field initializers and should be changed together with
            // them.
            pathEditText.setText("/automagic");
            portEditText.setText("8080");
            bindToWifiOnlyCheckBox.setChecked(false);
            acquireWifiLockCheckBox.setChecked(true);
            finishResponseCheckBox.setChecked(false);
        }

        // Path and port edits affect both the URL preview and the default name. The name never
        // includes the WiFi flag, so the checkbox listener below refreshes only the URL.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateExampleUrl(triggerActivity, exampleUrlTextView, pathEditText.getText().toString(),
                        EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080), bindToWifiOnlyCheckBox.isChecked());
                // validatePath also sets or clears the error marker on the path field, so this
                // call flags bad input while the user types.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, validatePath(triggerActivity, pathEditText),
                        EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080)));
            }
        };

        bindToWifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateExampleUrl(triggerActivity, exampleUrlTextView, pathEditText.getText().toString(),
                        EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080), bindToWifiOnlyCheckBox.isChecked());
            }
        });

        pathEditText.addTextChangedListener(textWatcher);
        portEditText.addTextChangedListener(textWatcher);

        // Initial refresh so the preview and name appear before any edit.
        updateExampleUrl(triggerActivity, exampleUrlTextView, pathEditText.getText().toString(),
                EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080), bindToWifiOnlyCheckBox.isChecked());
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, validatePath(triggerActivity, pathEditText),
                EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080)));
    }

    /**
     * Returns the typed path when valid, otherwise "/automagic" with an error set on the field.
     * For example, "automagic" fails the slash check and "/a b" fails the pattern because of the
     * space; "/run/1" passes and clears the error.
     */
    private String validatePath(Context context, EditText pathEditText) {
        String pathString = pathEditText.getText().toString();
        if (!pathString.startsWith("/")) {
            pathEditText.setError(context.getString(R.string.path_must_start_with_slash));
            return "/automagic";
        }

        // Allows letters, digits, "/", "%", and the characters . - _ ~ ! $ & ' ( ) * + , ; = : @.
        // An empty remainder is allowed, so "/" alone passes.
        if (!pathString.matches("[a-zA-Z0-9.\\-_~!$&'()\\*\\+,;=:@/%]*")) {
            pathEditText.setError(context.getString(R.string.path_is_not_valid));
            return "/automagic";
        }

        pathEditText.setError(null);
        return pathString;
    }

    /**
     * In WiFi-only mode it shows one URL built from the SsidUtil.getIpAddress value, or a
     * placeholder host. Otherwise it lists one URL per non-loopback IPv4 address across all
     * interfaces, one per line, with trim removing the final newline. Any exception is logged and
     * leaves the previous text in place.
     */
    private void updateExampleUrl(Context context, TextView exampleUrlTextView, String path, int port, boolean bindToWifiOnly) {
        try {
            if (bindToWifiOnly) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = SsidUtil.getIpAddress(wifiInfo);
                if (ssid != null) {
                    exampleUrlTextView.setText("http://" + ssid + ":" + port + path);
                } else {
                    exampleUrlTextView.setText("http://<no WiFi available>:" + port + path);
                }
            } else {
                StringBuilder exampleUrl = new StringBuilder(100);
                for (Enumeration<NetworkInterface> enableInterfaces = NetworkInterface.getNetworkInterfaces(); enableInterfaces.hasMoreElements(); ) {
                    NetworkInterface networkInterface = enableInterfaces.nextElement();
                    for (Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses(); enumInetAddress.hasMoreElements(); ) {
                        InetAddress inetAddress = enumInetAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            exampleUrl.append("http://" + inetAddress.getHostAddress() + ":" + port + path);
                            exampleUrl.append('\n');
                        }
                    }
                }

                exampleUrlTextView.setText(exampleUrl.toString().trim());
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not create example URL", e);
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup rootView) {
        final EditText pathEditText = (EditText) rootView.findViewById(R.id.path_edit_text);
        final EditText portEditText = (EditText) rootView.findViewById(R.id.port_edit_text);
        final CheckBox bindToWifiOnlyCheckBox = (CheckBox) rootView.findViewById(R.id.bind_to_wifi_only_check_box);
        final CheckBox acquireWifiLockCheckBox = (CheckBox) rootView.findViewById(R.id.acquire_wifi_lock_check_box);
        final CheckBox finishResponseCheckBox = (CheckBox) rootView.findViewById(R.id.finish_response_check_box);

        Context context = rootView.getContext();
        path = validatePath(context, pathEditText);
        port = EditTextValidator.readIntInRange(portEditText, 1024, 65535, 8080);
        bindToWifiOnly = bindToWifiOnlyCheckBox.isChecked();
        acquireWifiLock = acquireWifiLockCheckBox.isChecked();
        finishResponse = finishResponseCheckBox.isChecked();
    }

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

        HttpRequestTrigger that = (HttpRequestTrigger) o;

        if (port != that.port) {
            return false;
        }
        if (bindToWifiOnly != that.bindToWifiOnly) {
            return false;
        }
        if (acquireWifiLock != that.acquireWifiLock) {
            return false;
        }
        if (finishResponse != that.finishResponse) {
            return false;
        }
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal triggers hash alike.
        int result = super.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + port;
        result = 31 * result + (bindToWifiOnly ? 1 : 0);
        result = 31 * result + (acquireWifiLock ? 1 : 0);
        result = 31 * result + (finishResponse ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), path);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> defaultVariables = super.getVariables();
        defaultVariables.add(Variables.REQUEST_PATH);
        defaultVariables.add(Variables.METHOD);
        defaultVariables.add(Variables.HTTP_HEADERS);
        defaultVariables.add(Variables.HTTP_PARAMS);
        defaultVariables.add(Variables.HTTP_FILES);
        defaultVariables.add(new SettingKey("header_host", SettingKey.ValueType.STRING));
        defaultVariables.add(new SettingKey("header_accept", SettingKey.ValueType.STRING));
        defaultVariables.add(new SettingKey("header_accept_encoding", SettingKey.ValueType.STRING));
        defaultVariables.add(new SettingKey("header_accept_language", SettingKey.ValueType.STRING));

        return defaultVariables;
    }

}
