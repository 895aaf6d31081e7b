/*
 * Decides whether any nearby Wi-Fi network whose SSID matches a user-entered pattern list is
 * visible, and reports that verdict to the flow. execute starts a background task that reads the
 * latest scan results. When Wi-Fi is on but no results exist yet, the task forces a fresh scan and
 * waits up to 15 seconds for it. The task also resolves flow variables in the pattern list. Its
 * completion handler then picks the strongest matching access point, stores its details as flow
 * variables and passes true or false to Flow.conditionEvaluated. The single setting, ssidList, is
 * written to and read from XML, edited through an inflated layout, read back by readFromView, and
 * used in equals, hashCode and text search.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WifiAvailableCondition extends Condition {

    private static final Logger logger = Logger.getLogger(WifiAvailableCondition.class.getName());

    /**
     * Raw pattern text as typed, possibly containing flow variables that are resolved only at
     * execution time; it starts as an empty string rather than null because equals, hashCode and
     * the name builder use it directly.
     */
    private String ssidList = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, ssidList);
    }

    /**
     * Takes the list text as a parameter instead of reading the field, so createView can preview
     * the name from the unsaved edit-field text.
     */
    private String buildDefaultName(Context context, String ssidList) {
        return context.getResources().getString(R.string.condition_wifi_available_default_name, ssidList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        final WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        new BackgroundTask2<List<ScanResult>>() {

            // Written on the background thread in doInBackground and read later by onFinished, so
            // the pattern is resolved against the flow context before any scan result is examined.
            private String ssidPattern;

            @Override
            public List<ScanResult> doInBackground() throws InterruptedException {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                int wifiState = wifiManager.getWifiState();

                // A scan is forced only when there are no results at all and Wi-Fi is enabling or
                // enabled. With Wi-Fi off or disabling, the null or empty list is returned as is
                // and later yields false.
                if ((scanResults == null || scanResults.isEmpty()) && (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, WifiAvailableCondition.this) + " No scan result available yet, starting forcing scan and waiting for results");
                    }

                    // no scan results yet, but wifi is on or turning on
                    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, LogFormatter.format(flow, WifiAvailableCondition.this));
                    // The scan-only lock is held across the scan and the wait, and the finally
                    // block releases it even if registration fails or the wait is interrupted.
                    wifiLock.acquire();
                    try {
                        // The receiver sets resultReceived under the lock before notifying, and
                        // the flag is checked before waiting, so a broadcast that has already
                        // arrived skips the wait.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, WifiAvailableCondition.this) + " Got scan result");
                                }
                                synchronized (lock) {
                                    resultReceived = true;
                                    lock.notify();
                                }
                            }
                        };

                        // Registration comes before startScan so the completion broadcast of this
                        // very scan can be caught.
                        service.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                        wifiManager.startScan();

                        if (!resultReceived) {
                            synchronized (lock) {
                                // Waits at most 15000 ms. On timeout the code carries on and
                                // rereads whatever results exist. An InterruptedException leaves
                                // doInBackground after the finally block releases the lock.
                                lock.wait(15000);
                            }
                        }
                        service.unregisterReceiver(receiver);
                    } finally {
                        wifiLock.release();
                    }

                    // Reread after the scan or the timeout; the list may still be null or empty
                    // here.
                    scanResults = wifiManager.getScanResults();
                }

                ssidPattern = VariableResolver.formatWithFlowContext(flowContext, ssidList);
                return scanResults;
            }

            // Shared between the receiver and the background thread: volatile makes the receiver's
            // write visible, and lock is the monitor used for wait and notify.
            volatile boolean resultReceived = false;
            final Object lock = new Object();

            @Override
            protected void onFinished() {
                try {
                    List<ScanResult> scanResults = getResult();
                    // A null list skips every variable update and falls through to a false result.
                    if (scanResults == null) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, WifiAvailableCondition.this) + " No scan result available");
                        }
                    } else {
                        // Every visible SSID is stored, unquoted, whether or not it matches; an
                        // empty scan list stores an empty list.
                        List<String> availableSsids = new ArrayList<String>();
                        for (ScanResult scanResult : scanResults) {
                            availableSsids.add(SsidUtil.unquote(scanResult.SSID));
                        }
                        flowContext.getVariables().set(Variables.AVAILABLE_SSIDS, availableSsids);

                        // Keeps the strongest matching access point. Level is in dBm, so with
                        // matches at -70 and -45 the one at -45 wins, because -45 > -70. Starting
                        // at Integer.MIN_VALUE means the first match is always taken, and the
                        // strict > keeps the earlier entry on a tie.
                        int bestSignalLevel = Integer.MIN_VALUE;
                        ScanResult bestScanResult = null;
                        for (ScanResult scanResult : scanResults) {
                                String ssid = SsidUtil.unquote(scanResult.SSID);
                                if (GlobUtils.matchesAnyGlob(ssid, ssidPattern)) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(flow, WifiAvailableCondition.this) + " SSID matches = " + ssid);
                                    }
                                    if (scanResult.level > bestSignalLevel) {
                                        bestScanResult = scanResult;
                                        bestSignalLevel = scanResult.level;
                                    }
                                }
                        }

                        // Gathers, in scan order, the BSSIDs of every access point broadcasting
                        // the same SSID as the winner, including the winner itself. For example,
                        // two routers both named Home give two entries.
                        List<String> bssidList = new ArrayList<String>();
                        if (bestScanResult != null) {
                            String ssid = SsidUtil.unquote(bestScanResult.SSID);
                            for (ScanResult scanResult2 : scanResults) {
                                if (SsidUtil.unquote(scanResult2.SSID).equals(ssid)) {
                                    bssidList.add(scanResult2.BSSID);
                                }
                            }
                        }

                        // A match sets six variables and reports true; the return keeps the false
                        // report below from also running.
                        if (bestScanResult != null) {
                            flowContext.getVariables().set(Variables.BSSID, bestScanResult.BSSID);
                            flowContext.getVariables().set(Variables.BSSIDS, bssidList);
                            flowContext.getVariables().set(Variables.SSID, SsidUtil.unquote(bestScanResult.SSID));
                            flowContext.getVariables().set(Variables.CAPABILITIES, bestScanResult.capabilities);
                            flowContext.getVariables().set(Variables.FREQUENCY, bestScanResult.frequency);
                            flowContext.getVariables().set(Variables.SIGNAL_STRENGTH_LEVEL, bestScanResult.level);
                            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, WifiAvailableCondition.this, true, null, executionContext);
                            return;
                        }
                    }
                    // Reached when the list is null or nothing matched; in the no-match case
                    // AVAILABLE_SSIDS has still been set.
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, WifiAvailableCondition.this, false, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, WifiAvailableCondition.this) + " Could not check the available networks", t);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, WifiAvailableCondition.this, false, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeSettingsAndValues) throws IOException {
        // Writes the name fields and the pattern list as sibling elements, using the element names
        // readXml looks for.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "ssidList").text(ssidList).endTag("", "ssidList");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads child elements until the closing condition tag or the end of the document.
        // currentName is cleared at every end tag, so whitespace text between elements is not
        // applied to the last field.
        String currentName = null;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("ssid".equals(currentName)) {
                            this.ssidList = text;
                        } else if ("ssidList".equals(currentName)) {
                            this.ssidList = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity activity, ViewGroup container, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.condition_wifi_available, container);

        final EditText ssidListEditText = (EditText) container.findViewById(R.id.ssid_list_edit_text);
        final Button pickSsidButton = (Button) container.findViewById(R.id.pick_ssid_button);

        // Pre-fills the field only when the passed condition is of this type; otherwise the field
        // keeps whatever the layout defines.
        if (condition instanceof WifiAvailableCondition) {
            WifiAvailableCondition wifiAvailableCondition = (WifiAvailableCondition) condition;
            ssidListEditText.setText(String.valueOf(wifiAvailableCondition.ssidList));
        }

        ScriptHelper.attach(activity.getApplicationContext(), ssidListEditText);
        WifiSsidPicker.bindMultiChoiceSsids(activity, ssidListEditText, pickSsidButton);

        // Each text edit recomputes the default name from the current field text; the call after
        // the listener sets it once for the starting text.
        ssidListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, ssidListEditText.getText().toString()));
            }
        });

        activity.setDefaultName(buildDefaultName(activity, ssidListEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup container) {
        EditText ssidListEditText = (EditText) container.findViewById(R.id.ssid_list_edit_text);

        // Stores the field text unchanged; variables in it are resolved only when execute runs.
        ssidList = ssidListEditText.getText().toString();
    }

    /**
     * Equality adds ssidList to the superclass comparison, and hashCode mixes in the same field,
     * so equal conditions hash alike; any new field must be added to both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WifiAvailableCondition that = (WifiAvailableCondition) o;

        if (!ssidList.equals(that.ssidList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ssidList.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Text search looks at the display name and the raw pattern list.
        return stringMatcher.matches(getName(), ssidList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the seven keys the completion handler can set. AVAILABLE_SSIDS is set even when no
        // SSID matches; the others are set only on a match.
        Set<SettingKey> fieldKeys = super.getVariables();
        fieldKeys.add(Variables.AVAILABLE_SSIDS);
        fieldKeys.add(Variables.BSSID);
        fieldKeys.add(Variables.BSSIDS);
        fieldKeys.add(Variables.SSID);
        fieldKeys.add(Variables.CAPABILITIES);
        fieldKeys.add(Variables.FREQUENCY);
        fieldKeys.add(Variables.SIGNAL_STRENGTH_LEVEL);
        return fieldKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup container) {
        // Both location permissions are requested whatever the Android version.
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION);
    }

}
