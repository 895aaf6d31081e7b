/*
 * Evaluates whether the signal level of the connected WiFi network is lower than, higher than or
 * equal to a configured level, and stores the measured RSSI and level as flow variables. execute
 * takes one of three paths: a fixed result when WiFi is not connected, the connection info when
 * the screen is on, or an asynchronous scan when the screen is off. In the scan path a broadcast
 * receiver and a 20-second timeout race, and a shared flag lets only the first one finish. Every
 * path ends in one call to flow.conditionEvaluated, most of them through applyResult. signalLevel
 * and operator are saved by writeXml and restored by readXml, and edited through createView and
 * readFromView, where a spinner position equals an operator's ordinal.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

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
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.WifiSignalLevelIndicatorView;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Determines the WiFi signal level
 */
public class WifiSignalLevelCondition extends Condition
{
    private static final Logger LOGGER = Logger.getLogger(WifiSignalLevelCondition.class.getName());
    /**
     * Number of buckets passed to WifiManager.calculateSignalLevel, which returns levels 0 to
     * LEVEL_COUNT - 1. The seek bar in createView uses the same range, so a stored signalLevel is
     * on the same scale as a measured level.
     */
    private static final int LEVEL_COUNT = SsidUtil.getLevelCount();

    /**
     * Comparison that applyResult applies as measured level against signalLevel. createView lists
     * labels in values() order, readFromView maps spinner positions back through values(), and
     * readXml restores constants by name, so reordering or renaming constants changes how stored
     * and edited conditions are read.
     */
    private enum Operator
    {
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL
    }

    /**
     * Threshold on the 0 to LEVEL_COUNT - 1 scale. 2 and LOWER_THAN are also the values createView
     * shows for a new condition.
     */
    private int signalLevel = 2;
    private Operator operator = Operator.LOWER_THAN;

    public WifiSignalLevelCondition()
    {
    }

    @Override
    public String getDefaultName(Context context)
    {
        return buildDefaultName(context, signalLevel, operator);
    }

    /**
     * Takes level and operator as parameters instead of reading the fields, so the editor can
     * preview a name from unsaved widget values. The operator label is looked up under the key
     * WifiSignalLevelCondition.<constant name>.
     */
    private String buildDefaultName(Context context, int signalLevel, final Operator operator)
    {
        return context.getResources().getString(R.string.condition_wifi_signal_level_default_name, LocalizedLabels.getLabel("WifiSignalLevelCondition." + operator.name()), String.valueOf(signalLevel));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, FlowItem flowItem, final ExecutionContext executionContext)
    {
        final ActionManagerService service = executionContext.getActionManager();
        // WiFi connectivity is checked first. If getNetworkInfo returns null or the network is not
        // connected, the final else reports level 0 and rssi -1000 without measuring.
        ConnectivityManager connManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected())
        {
            // This WifiManager is captured by the scan callbacks below, which can run after
            // execute has returned.
            final WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            PowerManager localPowerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);

            // With the screen on, the RSSI of the current connection is read synchronously, and
            // the condition is evaluated before execute returns.
            if (localPowerManager.isScreenOn())
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                {
                    int rssi = wifiInfo.getRssi();
                    int level = WifiManager.calculateSignalLevel(rssi, LEVEL_COUNT);
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, this) + " Screen is on. Rssi = " + rssi + ", level = " + level);
                    }
                    applyResult(level, rssi, flow, flowContext, flowConnection, flowItem, executionContext);
                }
                else
                {
                    // Without connection info there is no level to compare, so the condition is
                    // reported false with an ActionException as the error.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, new ActionException("Failed to get Wifi RSSI"), executionContext);
                }
            }
            else
            {
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.log(Level.FINE, LogFormatter.format(flow, this) + " Screen is off. Starting scan to determine rssi");
                }

                // Screen is off: start a scan and take the level of the connected SSID from the results
                final WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null)
                {
                    // The SSID from getSSID goes through SsidUtil.unquote before the receiver
                    // compares it with ScanResult.SSID.
                    String ssid = SsidUtil.unquote(info.getSSID());

                    // One-element arrays let the anonymous Runnable and BroadcastReceiver share
                    // mutable state. Both run on the main thread: the Handler uses the main
                    // looper, and registerReceiver without a handler dispatches there. So the
                    // check-then-set of alreadyFinished cannot interleave, and only the first
                    // callback evaluates the condition.
                    final boolean[] alreadyFinished = new boolean[]
                            {
                                    false
                            };

                    // A scan-only WiFi lock is held while waiting for results. Whichever callback
                    // runs first releases it, guarded by isHeld.
                    final WifiManager.WifiLock locker = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, LogFormatter.format(flow, this));
                    locker.acquire();

                    // Holds the receiver so the timeout Runnable, which is created before the
                    // receiver exists, can unregister it. The null check in the Runnable covers
                    // the case where the receiver has not been assigned yet.
                    final BroadcastReceiver[] receiver = new BroadcastReceiver[]
                            {
                                    null
                            };

                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Timeout fallback: if no scan-results broadcast has arrived, it uses the RSSI
                    // of the current connection, or reports false with an error when connection
                    // info is unavailable.
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!alreadyFinished[0])
                            {
                                alreadyFinished[0] = true;

                                if (locker.isHeld())
                                {
                                    locker.release();
                                }
                                if (receiver[0] != null)
                                {
                                    service.unregisterReceiver(receiver[0]);
                                }

                                WifiInfo currentInfo = wifiManager.getConnectionInfo();
                                if (currentInfo != null)
                                {
                                    int rssi = currentInfo.getRssi();
                                    int level = WifiManager.calculateSignalLevel(rssi, LEVEL_COUNT);
                                    if (LOGGER.isLoggable(Level.FINE))
                                    {
                                        LOGGER.log(Level.FINE, LogFormatter.format(flow, WifiSignalLevelCondition.this) + " timeout while waiting for wifi scan results, using most current known value. Rssi = " + rssi + ", level = " + level);
                                    }
                                    applyResult(level, rssi, flow, flowContext, flowConnection, flowItem, executionContext);
                                }
                                else
                                {
                                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, WifiSignalLevelCondition.this, false, new ActionException("Failed to get Wifi RSSI"), executionContext);
                                }
                            }
                        }
                    };
                    // stop waiting for scan results after 20 seconds
                    handler.postDelayed(runnable, 20000);

                    // Receiver for SCAN_RESULTS_AVAILABLE_ACTION. It cancels the pending timeout
                    // and unregisters itself before reading results, so neither callback can
                    // evaluate the condition a second time.
                    receiver[0] = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context c, Intent i)
                        {
                            if (!alreadyFinished[0])
                            {
                                alreadyFinished[0] = true;

                                if (locker.isHeld())
                                {
                                    locker.release();
                                }

                                handler.removeCallbacks(runnable);
                                service.unregisterReceiver(this);

                                // If getScanResults throws SecurityException, the exception is
                                // logged and scanResults stays null. That leads to the
                                // connection-info fallback below.
                                List<ScanResult> scanResults = null;
                                try
                                {
                                    scanResults = wifiManager.getScanResults();
                                }
                                catch (SecurityException e)
                                {
                                    if (LOGGER.isLoggable(Level.SEVERE))
                                    {
                                        LOGGER.log(Level.SEVERE, "Could not get scan results", e);
                                    }
                                }

                                boolean done = false;

                                if (scanResults != null)
                                {
                                    // Only the first result whose SSID matches is used, so with
                                    // several access points of one network the list order decides.
                                    // Example: results A at -80 and then B at -55 for the same
                                    // SSID give rssi -80.
                                    for (ScanResult scanResult : scanResults)
                                    {
                                        if (scanResult.SSID.equals(ssid))
                                        {
                                            done = true;

                                            int rssi = scanResult.level;
                                            int level = WifiManager.calculateSignalLevel(rssi, LEVEL_COUNT);
                                            if (LOGGER.isLoggable(Level.FINE))
                                            {
                                                LOGGER.log(Level.FINE, LogFormatter.format(flow, WifiSignalLevelCondition.this) + " Got wifi scan result. Rssi = " + rssi + ", level = " + level);
                                            }
                                            applyResult(level, rssi, flow, flowContext, flowConnection, flowItem, executionContext);

                                            break;
                                        }
                                    }
                                }

                                // Reached when scanResults is null or no result matches the SSID.
                                // It falls back to the connection's own RSSI, as the timeout path
                                // does.
                                if (!done)
                                {
                                    WifiInfo currentInfo = wifiManager.getConnectionInfo();
                                    if (currentInfo != null)
                                    {
                                        int rssi = currentInfo.getRssi();
                                        int level = WifiManager.calculateSignalLevel(rssi, LEVEL_COUNT);
                                        if (LOGGER.isLoggable(Level.FINE))
                                        {
                                            LOGGER.log(Level.FINE, LogFormatter.format(flow, WifiSignalLevelCondition.this) + " SSID not found in scan results. Rssi = " + rssi + ", level = " + level);
                                        }
                                        applyResult(level, rssi, flow, flowContext, flowConnection, flowItem, executionContext);
                                    }
                                    else
                                    {
                                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, WifiSignalLevelCondition.this, false, new ActionException("Failed to get Wifi RSSI"), executionContext);
                                    }
                                }
                            }
                        }
                    };
                    // The receiver is registered before startScan so that a broadcast caused by
                    // this scan finds it in place. execute then returns, and one of the two
                    // callbacks evaluates the condition later.
                    service.registerReceiver(receiver[0], new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    wifiManager.startScan();
                }
                else
                {
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, new ActionException("Failed to get Wifi RSSI"), executionContext);
                }
            }
        }
        else
        {
            if (LOGGER.isLoggable(Level.INFO))
            {
                LOGGER.log(Level.INFO, "Wifi is not connected. Using level 0 and rssi -1000");
            }
            // These fixed values are also stored as variables. With the defaults LOWER_THAN and 2,
            // a disconnected network evaluates to true, since 0 < 2.
            applyResult(0, -1000, flow, flowContext, flowConnection, flowItem, executionContext);
        }
    }

    /**
     * Compares the measured level with signalLevel under the chosen operator, stores RSSI and
     * level in the flow variables, then reports the result with no error. Example: with
     * HIGHER_THAN and signalLevel 2, level 3 gives true and level 2 gives false; only EQUAL
     * matches 2.
     */
    private void applyResult(int level, int rssi, Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext)
    {
        boolean result = false;
        switch (operator)
        {
            case LOWER_THAN:
                result = level < signalLevel;
                break;
            case HIGHER_THAN:
                result = level > signalLevel;
                break;
            case EQUAL:
                result = level == signalLevel;
                break;
        }

        flowContext.getVariables().set(Variables.RSSI, rssi);
        flowContext.getVariables().set(Variables.WIFI_SIGNAL_LEVEL, level);
        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean fullDump) throws IOException
    {
        // These element names are the keys that readXml matches, so the two methods must change
        // together. The operator is written by constant name under the tag
        // wifiSignalLevelCondition.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "signalLevel").text(String.valueOf(signalLevel)).endTag("", "signalLevel");
        xmlSerializer.startTag("", "wifiSignalLevelCondition").text(operator.name()).endTag("", "wifiSignalLevelCondition");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException
    {
        // Pull loop over the condition's child elements. START_TAG records the element name, TEXT
        // assigns to the matching field, and END_TAG clears the name so whitespace between
        // elements is ignored. The closing condition tag ends reading. Elements absent from the
        // input leave the current field values, and invalid text makes Integer.parseInt or
        // Operator.valueOf throw.
        String currentName = null;
        while (true)
        {
            int next = xmlPullParser.next();
            switch (next)
            {
                case XmlPullParser.START_TAG:
                    currentName = xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    final String name = xmlPullParser.getName();
                    if ("condition".equals(name))
                    {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentName != null)
                    {
                        if ("useDefaultName".equals(currentName))
                        {
                            useDefaultName = Boolean.parseBoolean(text);
                        }
                        else if ("name".equals(currentName))
                        {
                            this.name = text;
                        }
                        else if ("signalLevel".equals(currentName))
                        {
                            signalLevel = Integer.parseInt(text);
                        }
                        else if ("wifiSignalLevelCondition".equals(currentName))
                        {
                            operator = Operator.valueOf(text);
                        }
                    }
                    break;
            }
            // Leaves the loop at end of document when no closing condition tag was met, since
            // further next() calls would keep returning END_DOCUMENT.
            if (next == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup viewGroup, Condition2 currentCondition)
    {
        // Spinner entries are built in values() order, so a spinner position equals an Operator
        // ordinal. The setSelection calls and operators[position] lookups below rely on this.
        final Operator[] operators = Operator.values();
        List<CharSequence> entries = new ArrayList<CharSequence>();
        for (Operator operator : operators)
        {
            entries.add(LocalizedLabels.getLabel("WifiSignalLevelCondition." + operator.name()));
        }

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_wifi_signal_level, viewGroup);

        final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.wifi_signal_level_condition_spinner);
        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(conditionActivity, android.R.layout.simple_spinner_item, entries);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        final SeekBar seekBar = (SeekBar) viewGroup.findViewById(R.id.wifi_signal_level_seek_bar);
        // Progress runs from 0 to LEVEL_COUNT - 1, the range calculateSignalLevel returns, so
        // readFromView stores the progress directly as signalLevel.
        seekBar.setMax(LEVEL_COUNT - 1);

        final WifiSignalLevelIndicatorView wifiSignalLevelIndicatorView = (WifiSignalLevelIndicatorView) viewGroup.findViewById(R.id.wifi_signal_level_indicator_view);

        // An existing condition of this type preloads its own settings; otherwise the widgets show
        // the field defaults LOWER_THAN and 2.
        if (currentCondition instanceof WifiSignalLevelCondition)
        {
            final WifiSignalLevelCondition wifiSignalLevelCondition = (WifiSignalLevelCondition) currentCondition;
            spinner.setSelection(wifiSignalLevelCondition.operator.ordinal());
            seekBar.setProgress(wifiSignalLevelCondition.signalLevel);
        }
        else
        {
            spinner.setSelection(Operator.LOWER_THAN.ordinal());
            seekBar.setProgress(2);
        }

        // Both listeners rebuild the default name from the current spinner and seek bar values.
        // The preview therefore follows every change before readFromView copies the values into
        // the fields.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                int level = seekBar.getProgress();
                int selectedPosition = spinner.getSelectedItemPosition();
                final Operator operator = operators[selectedPosition];
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity, level, operator));
            }

            public void onNothingSelected(AdapterView<?> parentView)
            {
            }

        });

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int level = seekBar.getProgress();
                int selectedPosition = spinner.getSelectedItemPosition();
                final Operator operator = operators[selectedPosition];
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity, level, operator));
            }

        });

        // Sets the default name once from the initial widget values, so a name is present without
        // waiting for a listener to fire.
        int level = seekBar.getProgress();
        int selectedPosition = spinner.getSelectedItemPosition();
        final Operator operator = operators[selectedPosition];
        conditionActivity.setDefaultName(buildDefaultName(conditionActivity, level, operator));

        // createView calls refresh on the indicator view; addView later calls release on the view
        // with the same id.
        wifiSignalLevelIndicatorView.refresh();
    }

    @Override
    public void addView(final ConditionActivity conditionActivity, LinearLayout viewGroup)
    {
        final WifiSignalLevelIndicatorView wifiSignalLevelIndicatorView = (WifiSignalLevelIndicatorView) viewGroup.findViewById(R.id.wifi_signal_level_indicator_view);
        wifiSignalLevelIndicatorView.release();
    }

    @Override
    public void readFromView(ViewGroup viewGroup)
    {
        final SeekBar seekBar = (SeekBar) viewGroup.findViewById(R.id.wifi_signal_level_seek_bar);
        // Copies widget state into the fields. The spinner position maps back to an Operator
        // through values(), relying on the label order built in createView.
        this.signalLevel = seekBar.getProgress();


        final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.wifi_signal_level_condition_spinner);
        final Operator operator = Operator.values()[spinner.getSelectedItemPosition()];
        this.operator = operator;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality adds signalLevel and operator to the base comparison, and hashCode mixes in the
        // same two fields, so equal conditions hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WifiSignalLevelCondition that = (WifiSignalLevelCondition) o;

        return signalLevel == that.signalLevel
                && operator == that.operator;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + signalLevel;
        result = 31 * result + operator.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables()
    {
        // Extends the base class's variable set with RSSI and WIFI_SIGNAL_LEVEL, the two variables
        // applyResult writes.
        final Set<SettingKey> requiredStates = super.getVariables();
        requiredStates.add(Variables.RSSI);
        requiredStates.add(Variables.WIFI_SIGNAL_LEVEL);
        return requiredStates;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup)
    {
        // Returns the same coarse and fine location permissions whatever viewGroup is passed. The
        // screen-off path reads WiFi scan results, and getScanResults there is wrapped in a
        // SecurityException handler.
        return new RequiredPermissions(new Permission[]{Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION});
    }

}
