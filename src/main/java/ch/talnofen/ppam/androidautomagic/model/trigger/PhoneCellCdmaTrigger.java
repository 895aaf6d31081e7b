/*
 * Runs flows when the phone's cell changes, either when the cell enters or leaves a set of cell
 * patterns or on every change of cell key. register installs a PhoneStateListener whose
 * onCellLocationChanged compares the previous cell, kept in lastCellLocation, with the new one
 * against the glob lists cellList and cellIgnoreList, fills the cell variables and executes the
 * flows. With wakeDevice set, register also schedules a repeating alarm whose intent comes back
 * through handleIntent, which holds a wake lock and may read the current cell and post it to the
 * same listener through the main-looper handler. unregister stops the listener, cancels the alarm
 * and drops the handler, so register and unregister must be called in pairs. The rest persists the
 * settings as XML, builds the editor view and writes the widget values back into the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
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
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.CellUpdateMode;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.CellCollector;
import ch.talnofen.ppam.androidautomagic.util.CellCollector.CdmaCell;
import ch.talnofen.ppam.androidautomagic.util.CellCollector.CellCollectorListener;
import ch.talnofen.ppam.androidautomagic.util.CellIdPickers;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

/**
 * Implements TriggerListener so that register can add it to the service and unregister can remove
 * it; while added, intents sent by the wake alarm are offered to handleIntent. Fields split into
 * saved settings (method, mode, lists, flags, interval), which take part in equals, hashCode and
 * the XML, and runtime state (listener, pending intent, handler, last cell), which exists only
 * between register and unregister.
 */
public class PhoneCellCdmaTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(PhoneCellCdmaTrigger.class.getName());

    /**
     * Action of the explicit intent built by createTriggerIntent; handleIntent accepts an intent
     * only when both this action and the "trigger.source" extra match.
     */
    private static final String TRIGGER_PHONE_CELL_CDMA_INTENT_ACTION = "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PHONE_CELL_CDMA";

    /**
     * Selects how cells are read: getStyleCode gives the event mask passed to
     * TelephonyManager.listen, and with the modern style the signal-strength and cell-info
     * callbacks re-read the cell through getAllCellInfo. The modern style needs API 17 or higher,
     * which register checks.
     */
    private ThemeStyle phoneCellMethod = ThemeStyle.CLASSIC;
    /**
     * CELL_AREA fires on entering or leaving the cells in cellList; any other mode fires whenever
     * the cell key differs from the previous one and ignores both lists and both flags.
     */
    private CellUpdateMode phoneCellTriggerType = CellUpdateMode.CELL_AREA;

    /**
     * Pattern list as typed by the user; it is parsed by ListParser and may hold variable
     * templates, which are resolved again for every cell event, so a change in a variable's value
     * takes effect on the next event without registering again.
     */
    private String cellList = "";
    /**
     * Cells whose key matches this list are dropped before any comparison, and lastCellLocation is
     * not updated for them, so a cell inside the ignore list is invisible to the enter and leave
     * logic. This list only applies in CELL_AREA mode.
     */
    private String cellIgnoreList = "";

    /**
     * Choose which CELL_AREA transitions run the flows: connected for outside to inside,
     * disconnected for inside to outside. If both are false, no transition fires, although
     * lastCellLocation is still tracked.
     */
    private boolean connected;
    private boolean disconnected;

    private boolean wakeDevice = false;
    /**
     * 5 * 60 * 1000 = 300000 ms. readXml and saveSettingsView both read it with a lower bound of
     * 60000 ms, and 300000 ms is passed as the default.
     */
    private long wakeDeviceInterval = 5 * 60 * 1000L; // 5 minutes default
    private boolean turnScreenOn = false;
    private boolean forceCellUpdate = false;

    /**
     * Non-null only while bindCollectButtons has registered it with CellCollector;
     * unbindCollectButtons removes it and sets it back to null.
     */
    @Nullable private CellCollectorListener cellCollectorListener;

    /**
     * Created anew in each register. The runnables posted by requestCurrentCell and
     * requestCellLocation read this field when they run, not when they are posted.
     */
    @Nullable private PhoneStateListener phoneStateListener;
    /**
     * Pending intent of the repeating wake alarm, set in register only when wakeDevice is true.
     * unregister cancels it, or looks it up by request code when this instance holds none.
     */
    @Nullable private PendingIntent wakeIntent;

    /**
     * Main-looper handler created in register only when wakeDevice is set. Both request methods do
     * nothing while it is null, so cell reads from handleIntent happen only between such a
     * register and unregister.
     */
    @Nullable private Handler handler;

    /**
     * Last cell the listener accepted, or null before the first event. register resets it, so
     * after registering, the first cell inside the list counts as entering.
     */
    @Nullable private CdmaCellLocation lastCellLocation;

    /**
     * Returns a warning that points to the GSM trigger when the phone type is GSM. On API 27
     * (O_MR1) and higher, it returns a warning with an intent to the location source settings when
     * neither the network nor the GPS provider is enabled. Otherwise it returns null, meaning no
     * disclaimer.
     */
    @Nullable
    @Override
    public Disclaimer checkCompatibility(@NotNull Context context) {
        if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.use_gsm_trigger));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.location_mode_should_be_turned_on),
                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
        return null;
    }

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        return buildDescription(context, phoneCellTriggerType, cellList, connected, disconnected);
    }

    /**
     * Used both with the saved fields, from getDefaultName, and with live widget values, from the
     * editor listeners, so the proposed name follows the editor as the user types. In CELL_AREA
     * mode the connection text joins the enabled labels with ", ". For example, both flags give
     * "<connected>, <disconnected>", only disconnected gives "<disconnected>", and neither gives
     * an empty string; the cell list is inserted as typed, without resolving templates. Any other
     * mode gives a fixed string.
     */
    @NotNull
    private String buildDescription(
            @NotNull Context context, @NotNull CellUpdateMode phoneCellTriggerType, @NotNull String cellList, boolean connected, boolean disconnected) {
        StringBuilder connectionString = new StringBuilder(128);
        if (phoneCellTriggerType == CellUpdateMode.CELL_AREA) {
            if (connected) {
                connectionString.append(context.getString(R.string.connected_label));
            }

            if (disconnected) {
                if (connectionString.length() > 0) {
                    connectionString.append(", ");
                }
                connectionString.append(context.getString(R.string.disconnected_label));
            }
            return context.getResources().getString(R.string.trigger_phone_cell_cdma_default_name, connectionString.toString(), cellList);
        } else {
            return context.getResources().getString(R.string.trigger_phone_cell_cdma_on_every_change_default_name);
        }
    }

    /**
     * Returns false, without listening or scheduling anything, when the modern method is chosen on
     * an API level below 17. The error notification is tied to the first flow, or to no flow when
     * the trigger has none. On success it returns true after the listener and, if enabled, the
     * alarm are in place.
     */
    @Override
    public boolean register(@NotNull final ActionManagerService service) {
        if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this) + " modern method does not work on Android API version < 4.2 (Jelly Bean, API 17)");
            }
            @Nullable Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"), flow, -1);
            return false;
        }

        // Added before the alarm is scheduled, so handleIntent can receive the very first wake
        // intent.
        service.addTriggerListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        // Cleared so that a cell seen before a previous unregister cannot count as the "before"
        // side of the first comparison.
        lastCellLocation = null;

        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCellLocationChanged(@NotNull CellLocation cellLocation) {
                // Only CdmaCellLocation is handled; other CellLocation subclasses passed by the
                // platform fall through without any effect, and lastCellLocation stays as it was.
                if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation currentCellLocation = (CdmaCellLocation) cellLocation;

                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " got new cell: " + currentCellLocation);
                    }

                    // A new ExecutionContext and Variables are built for every event, so the
                    // values that applyCellValues sets belong to this one run of the flows.
                    ExecutionContext executionContext = new ExecutionContext(service);
                    Variables variables = new Variables(service.getGlobalVariables(), PhoneCellCdmaTrigger.this);

                    if (phoneCellTriggerType == CellUpdateMode.CELL_AREA) {
                        // A blank or whitespace-only ignore list skips template resolution and
                        // matching altogether. The key of the current cell is compared, not the
                        // key of the previous one.
                        if (!"".equals(cellIgnoreList.trim())) {
                            String cellIgnoreListRun = VariableResolver.formatTemplate(executionContext, variables, cellIgnoreList);
                            String cellKey = new CdmaCell(currentCellLocation, System.currentTimeMillis()).getKey();
                            if (matchesCellList(cellKey, cellIgnoreListRun)) {
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " " + cellLocation + " is ignored");
                                }
                                // Returning here also skips the assignment to lastCellLocation at
                                // the end. For example, after being in A, then ignored cell I,
                                // then B, the comparison is made between A and B.
                                return;
                            }
                        }

                        // isInside returns false for a null previous cell, so the first event
                        // after register with a listed cell counts as entering.
                        boolean insideBefore = isInside(executionContext, variables, lastCellLocation);
                        boolean insideAfter = isInside(executionContext, variables, currentCellLocation);

                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " inside before " + insideBefore + ", inside now " + insideAfter);
                        }

                        // Only a change of the inside state fires. For example, inside then
                        // outside with disconnected set runs the flows with CONNECTED false and
                        // DISCONNECTED true; inside then inside, or outside then outside, runs
                        // nothing even when the cell key changes.
                        if (insideBefore && !insideAfter) {
                            if (disconnected) {
                                applyCellValues(executionContext, variables, lastCellLocation, currentCellLocation, false, true);
                            }
                        } else if (!insideBefore && insideAfter) {
                            if (connected) {
                                applyCellValues(executionContext, variables, lastCellLocation, currentCellLocation, true, false);
                            }
                        }
                    } else {
                        // Every-change mode: fires for the first cell after register or whenever
                        // the key of the new cell differs from that of the previous one, always
                        // reported as connected. The same cell delivered twice fires nothing.
                        if (lastCellLocation == null || !new CdmaCell(lastCellLocation, System.currentTimeMillis()).getKey()
                                .equals(new CdmaCell(currentCellLocation, System.currentTimeMillis()).getKey())) {
                            applyCellValues(executionContext, variables, lastCellLocation, currentCellLocation, true, false);
                        }
                    }

                    // Stored only after evaluation, so that the next event compares against this
                    // cell.
                    lastCellLocation = currentCellLocation;
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Modern method: a signal-strength or cell-info callback re-reads the registered
                // cell and feeds it to onCellLocationChanged. Repeated callbacks for the same cell
                // fire nothing, because neither the inside state nor the key changes. The API
                // check matches the one in register.
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    CellLocation currentCellLocation = getCurrentCellLocation(service);
                    if (currentCellLocation != null) {
                        onCellLocationChanged(currentCellLocation);
                    }
                }
            }

            @Override
            public void onCellInfoChanged(@Nullable List<CellInfo> cellInfos) {
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    CellLocation currentCellLocation = getCurrentCellLocation(service);
                    if (currentCellLocation != null) {
                        onCellLocationChanged(currentCellLocation);
                    }
                }
            }
        };

        // The event mask depends on phoneCellMethod, so changing the method needs a new register
        // for the listener to receive the other callbacks.
        telephonyManager.listen(phoneStateListener, phoneCellMethod.getStyleCode());

        // The wake alarm and the handler exist only when wakeDevice is set; without it, only
        // platform callbacks drive the trigger.
        if (wakeDevice) {
            handler = new Handler(Looper.getMainLooper());

            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " registering with wake device options. interval: " + wakeDeviceInterval + ", turn screen on: "
                        + turnScreenOn + ", force cell update: " + forceCellUpdate);
            }
            // Time of day set to 0:00:00 plus 50 ms. The first alarm goes off one interval after
            // that, so a 300000 ms interval gives 00:05:00.050 and then every 5 minutes. A first
            // trigger time already in the past is delivered by AlarmManager right away.
            long startTriggerMillis = DateFormatUtil.withTimeOfDay(System.currentTimeMillis(), 0, 0, 0) + 50;

            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // The request code comes from getName().hashCode() because PendingIntent matching
            // ignores extras; it tells triggers with the same action apart, and unregister
            // rebuilds the same code to find the alarm. FLAG_CANCEL_CURRENT replaces any pending
            // intent left from an earlier registration.
            wakeIntent = PendingIntent.getService(service, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTriggerMillis + wakeDeviceInterval, wakeDeviceInterval, wakeIntent);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Returns true only when the intent carries this trigger's action and this trigger's name as
     * "trigger.source", and the trigger is enabled. Intents for other triggers, or a disabled
     * trigger, give false. When it accepts, a wake lock is held for the background task and
     * released in onFinished.
     */
    @Override
    public boolean handleIntent(@NotNull final ActionManagerService service, @NotNull BroadcastReceiver broadcastReceiver, @NotNull Intent intent) {
        final Intent matchingIntent = createTriggerIntent();
        if (Preconditions.requireNonNull(matchingIntent.getAction()).equals(intent.getAction())) {
            String matchingSource = matchingIntent.getStringExtra("trigger.source");
            String intentSource = intent.getStringExtra("trigger.source");
            // matchingSource comes from getName(), so renaming a trigger while an alarm is pending
            // makes the old alarm's intents no longer match.
            if (matchingSource.equals(intentSource)) {
                if (!isEnabled()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " not enabled -> not processing");
                    }
                    return false;
                }

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " handling wake device request (turn screen on " + turnScreenOn + ")");
                }

                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                // With turnScreenOn set, the lock is a dim-screen lock with ACQUIRE_CAUSES_WAKEUP,
                // so acquiring it turns the screen on; otherwise a partial lock keeps only the CPU
                // running.
                int wakeLockType = (turnScreenOn ? PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP : PowerManager.PARTIAL_WAKE_LOCK);
                String tag = "AM:" + LogFormatter.format(this);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockType, tag);
                // The tracker is acquired here and released only in onFinished, after the 5 s
                // wait, so the wake lock covers the whole task.
                final WakeLockTracker tracker = new WakeLockTracker(service, wakeLock, tag);
                tracker.acquire();

                new BackgroundTask2<Void>() {

                    @Override
                    public Void doInBackground() {
                        // The cell is read actively only when turnScreenOn is false; with the
                        // screen option set, this task does no read and only keeps the wake lock
                        // through the wait. Modern needs API 17 or higher; otherwise the classic
                        // check decides.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && phoneCellMethod.isModern()) {
                            if (!turnScreenOn) {
                                requestCurrentCell(service);
                            }
                        } else if (phoneCellMethod.isClassic()) {
                            if (!turnScreenOn) {
                                requestCellLocation(service);
                            }
                        }

                        @Nullable PendingIntent pendingIntent = null;

                        if (forceCellUpdate) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " force cell update");
                            }
                            LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                            // The request code is the hash of a fixed string, and the broadcast
                            // intent is empty. FLAG_CANCEL_CURRENT drops any earlier pending
                            // intent with that code before this one is created.
                            pendingIntent = PendingIntent.getBroadcast(service, "Supertubos".hashCode(), new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                            // Radius 100 m and an expiry of 365 * 24 * 60 * 60 * 1000 =
                            // 31536000000 ms. The alert is removed after the wait below, so it
                            // stays registered only for the duration of this task.
                            locationManager.addProximityAlert(39.349208, -9.366263, 100, 365 * 24 * 60 * 60 * 1000L, pendingIntent);
                        }

                        // Runs on the background thread while the wake lock is held; the posted
                        // cell, if any, is handled on the main looper during this time.
                        ThreadUtils.sleep(5 * 1000);

                        // Removes and cancels exactly the pending intent created above;
                        // forceCellUpdate is read again rather than testing pendingIntent.
                        if (forceCellUpdate) {
                            LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                            locationManager.removeProximityAlert(pendingIntent);
                            if (pendingIntent != null) {
                                pendingIntent.cancel();
                            }
                        }

                        return null;
                    }

                    // Any failure that getResult surfaces is logged. Because the catch takes
                    // Throwable, the wake lock release after it runs in every case.
                    @Override
                    protected void onFinished() {
                        try {
                            getResult();
                        } catch (Throwable e) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " Problem while waking device", e);
                            }
                        }

                        tracker.release(true, false);
                    }
                }.start();

                return true;
            }
        }
        return false;
    }

    /**
     * Walks getAllCellInfo in list order and returns the first registered cell whose identifier is
     * neither -1 nor Integer.MAX_VALUE, as a CdmaCellLocation. CDMA cells keep their own base
     * station, position, system and network ids. LTE and, on API 18 and higher, WCDMA cells are
     * mapped with position 0/0, MCC as system id and MNC as network id; for example, LTE ci 12345,
     * mcc 310 and mnc 260 give base station 12345, system 310 and network 260. Returns null if the
     * list is null or no cell qualifies.
     */
    @Nullable
    public static CellLocation getCurrentCellLocation(@NotNull ActionManagerService service) {
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
        if (cellInfos != null) {
            for (CellInfo cellInfo : cellInfos) {
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoCdma) {
                        CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                        if (cellIdentityCdma.getBasestationId() != -1 && cellIdentityCdma.getBasestationId() != Integer.MAX_VALUE) {
                            CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
                            cdmaCellLocation.setCellLocationData(cellIdentityCdma.getBasestationId(), cellIdentityCdma.getLatitude(), cellIdentityCdma.getLongitude(),
                                    cellIdentityCdma.getSystemId(), cellIdentityCdma.getNetworkId());
                            return cdmaCellLocation;
                        }
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                        if (cellIdentityLte.getCi() != -1 && cellIdentityLte.getCi() != Integer.MAX_VALUE) {
                            CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
                            cdmaCellLocation.setCellLocationData(cellIdentityLte.getCi(), 0, 0, cellIdentityLte.getMcc(), cellIdentityLte.getMnc());
                            return cdmaCellLocation;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        CellLocation wcdmaCellLocation = getWcdmaCellLocation(cellInfo);
                        if (wcdmaCellLocation != null) {
                            return wcdmaCellLocation;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Kept in a separate method annotated for API 18 so that CellInfoWcdma is referenced only from
     * the call site guarded by JELLY_BEAN_MR2. Returns null for any other CellInfo type or an
     * invalid cid.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static CellLocation getWcdmaCellLocation(@NotNull CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
            if (cellIdentityWcdma.getCid() != -1 && cellIdentityWcdma.getCid() != Integer.MAX_VALUE) {
                CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
                cdmaCellLocation.setCellLocationData(cellIdentityWcdma.getCid(), 0, 0, cellIdentityWcdma.getMcc(), cellIdentityWcdma.getMnc());
                return cdmaCellLocation;
            }
        }
        return null;
    }

    /**
     * Reads the cell on the calling background thread, then posts the call to
     * onCellLocationChanged to the main looper, so the listener's comparison and its update of
     * lastCellLocation run there. It does nothing without a handler or when no cell is found.
     */
    private void requestCurrentCell(@NotNull final ActionManagerService service) {
        Handler handler = this.handler;
        if (handler != null) {
            final CellLocation cellLocation = getCurrentCellLocation(service);

            if (cellLocation != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (phoneStateListener != null) {
                            phoneStateListener.onCellLocationChanged(cellLocation);
                        }
                    }
                });
            }
        }
    }

    /**
     * Classic counterpart of requestCurrentCell: it reads the deprecated
     * TelephonyManager.getCellLocation and posts it to the listener on the main looper in the same
     * way. A non-CDMA location is posted too, but the listener ignores it.
     */
    @SuppressWarnings("deprecation")
    private void requestCellLocation(@NotNull final ActionManagerService service) {
        Handler handler = this.handler;
        if (handler != null) {
            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

            final CellLocation cellLocation = telephonyManager.getCellLocation();

            if (cellLocation != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (phoneStateListener != null) {
                            phoneStateListener.onCellLocationChanged(cellLocation);
                        }
                    }
                });
            }
        }
    }

    /**
     * Declares no actions; the only intents this trigger consumes are its own wake intents,
     * checked in handleIntent.
     */
    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Explicit intent to ActionManagerService carrying this trigger's name. register and
     * unregister build the same intent and request code, so the pending intents match, and
     * handleIntent compares against a new copy of it.
     */
    @NotNull
    private Intent createTriggerIntent() {
        Intent intent = new Intent(TRIGGER_PHONE_CELL_CDMA_INTENT_ACTION);
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Undoes register: removes the trigger listener, sets the phone listener's mask to
     * LISTEN_NONE, cancels the wake alarm and drops the handler so that no further cell reads are
     * posted. It is safe to call when register returned false, since every step checks for null
     * first.
     */
    @Override
    public void unregister(@NotNull ActionManagerService service) {
        service.removeTriggerListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // When this instance holds no pending intent, FLAG_NO_CREATE looks up one created with the
        // same name hash and intent; it yields null when none exists, and then nothing is
        // cancelled.
        PendingIntent intent = wakeIntent != null ? wakeIntent : PendingIntent.getService(
                service, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intent);
            intent.cancel();
            wakeIntent = null;
        }

        handler = null;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(PhoneCellCdmaTrigger.this) + " deregistered");
        }
    }

    /**
     * A null cell is never inside. The list templates are resolved on every call, so two calls
     * within one event resolve them twice.
     */
    private boolean isInside(@NotNull ExecutionContext executionContext, @NotNull Variables variables, @Nullable CdmaCellLocation cellLocation) {
        if (cellLocation == null) {
            return false;
        }
        String cellListRun = VariableResolver.formatTemplate(executionContext, variables, cellList);

        String cellKey = new CdmaCell(cellLocation, System.currentTimeMillis()).getKey();
        return matchesCellList(cellKey, cellListRun);
    }

    /**
     * Each entry of the parsed list is trimmed and turned into a regex by GlobUtils.
     * String.matches needs the whole key to match, so a pattern with no wildcard must equal the
     * key exactly. Returns true on the first matching entry, and false for an empty list.
     */
    private boolean matchesCellList(@NotNull String cellKey, @NotNull String cellList) {
        List<String> parsedCellList = ListParser.parseLine(cellList);
        for (String pattern : parsedCellList) {
            String regExPattern = GlobUtils.globToRegex(pattern.trim());
            if (cellKey.matches(regExPattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the current-cell variables from newCell and the LAST_ variables from originalCell.
     * When there is no previous cell, the LAST_ values are null for the cell id, -1 for the ids,
     * and Integer.MAX_VALUE for latitude and longitude. It then sets the two flags and runs the
     * flows with these variables.
     */
    private void applyCellValues(@NotNull ExecutionContext executionContext, @NotNull Variables variables, @Nullable CdmaCellLocation originalCell,
            @NotNull CdmaCellLocation newCell, boolean enter, boolean exit) {
        if (originalCell != null) {
            String secondToLastCell = new CdmaCell(originalCell,System.currentTimeMillis()).getKey();
            variables.set(Variables.LAST_CELL_ID, secondToLastCell);
            variables.set(Variables.LAST_BASE_STATION_ID, originalCell.getBaseStationId());
            variables.set(Variables.LAST_NETWORK_ID, originalCell.getNetworkId());
            variables.set(Variables.LAST_SYSTEM_ID, originalCell.getSystemId());
            variables.set(Variables.LAST_BASE_STATION_LATITUDE, originalCell.getBaseStationLatitude());
            variables.set(Variables.LAST_BASE_STATION_LONGITUDE, originalCell.getBaseStationLongitude());
        } else {
            variables.set(Variables.LAST_CELL_ID, null);
            variables.set(Variables.LAST_BASE_STATION_ID, -1);
            variables.set(Variables.LAST_NETWORK_ID, -1);
            variables.set(Variables.LAST_SYSTEM_ID, -1);
            variables.set(Variables.LAST_BASE_STATION_LATITUDE, Integer.MAX_VALUE);
            variables.set(Variables.LAST_BASE_STATION_LONGITUDE, Integer.MAX_VALUE);
        }

        String lastCell = new CdmaCell(newCell,System.currentTimeMillis()).getKey();
        variables.set(Variables.CELL_ID, lastCell);
        variables.set(Variables.BASE_STATION_ID, newCell.getBaseStationId());
        variables.set(Variables.NETWORK_ID, newCell.getNetworkId());
        variables.set(Variables.SYSTEM_ID, newCell.getSystemId());
        variables.set(Variables.BASE_STATION_LATITUDE, newCell.getBaseStationLatitude());
        variables.set(Variables.BASE_STATION_LONGITUDE, newCell.getBaseStationLongitude());

        variables.set(Variables.CONNECTED, enter);
        variables.set(Variables.DISCONNECTED, exit);

        Trigger.executeFlows(executionContext, this, variables);
    }

    /**
     * Writes one element per setting with the values as text; the enums are written by name, which
     * readXml turns back with valueOf.
     */
    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer, boolean includePositionAndFlows) throws IOException {
        serializer
                .startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName")
                .startTag("", "name").text(name).endTag("", "name")
                .startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled")
                .startTag("", "phoneCellMethod").text(phoneCellMethod.name()).endTag("", "phoneCellMethod")
                .startTag("", "phoneCellTriggerType").text(phoneCellTriggerType.name()).endTag("", "phoneCellTriggerType")
                .startTag("", "cellList").text(cellList).endTag("", "cellList")
                .startTag("", "cellIgnoreList").text(cellIgnoreList).endTag("", "cellIgnoreList")
                .startTag("", "connected").text(String.valueOf(connected)).endTag("", "connected")
                .startTag("", "disconnected").text(String.valueOf(disconnected)).endTag("", "disconnected")
                .startTag("", "wakeDevice").text(String.valueOf(wakeDevice)).endTag("", "wakeDevice")
                .startTag("", "wakeDeviceInterval").text(String.valueOf(wakeDeviceInterval)).endTag("", "wakeDeviceInterval")
                .startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn")
                .startTag("", "forceCellUpdate").text(String.valueOf(forceCellUpdate)).endTag("", "forceCellUpdate");
    }

    /**
     * Reads until the closing "trigger" tag, so element order does not matter and unknown elements
     * are skipped. tagName is cleared at each end tag so that whitespace between elements is not
     * assigned to the last field. An element with no text produces no TEXT event, and its field
     * keeps its current value. An enum name that valueOf does not know makes the import fail with
     * an exception.
     */
    @Override
    public void readXml(
            @NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        while ((eventType = parser.next()) != END_DOCUMENT) {
            switch (eventType) {
                case START_TAG:
                    tagName = parser.getName();
                    break;
                case TEXT:
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("phoneCellMethod".equals(tagName)) {
                            phoneCellMethod = ThemeStyle.valueOf(text);
                        } else if ("phoneCellTriggerType".equals(tagName)) {
                            phoneCellTriggerType = CellUpdateMode.valueOf(text);
                        } else if ("cellList".equals(tagName)) {
                            cellList = text;
                        } else if ("cellIgnoreList".equals(tagName)) {
                            cellIgnoreList = text;
                        } else if ("connected".equals(tagName)) {
                            connected = Boolean.parseBoolean(text);
                        } else if ("disconnected".equals(tagName)) {
                            disconnected = Boolean.parseBoolean(text);
                        } else if ("wakeDevice".equals(tagName)) {
                            wakeDevice = Boolean.parseBoolean(text);
                        } else if ("wakeDeviceInterval".equals(tagName)) {
                            // The stored interval is read with the same bounds as the editor: at
                            // least 60000 ms, with 300000 ms passed as the default.
                            wakeDeviceInterval = EditTextValidator.parseLongInRange(text, 60000, Long.MAX_VALUE, 300000);
                        } else if ("turnScreenOn".equals(tagName)) {
                            turnScreenOn = Boolean.parseBoolean(text);
                        } else if ("forceCellUpdate".equals(tagName)) {
                            forceCellUpdate = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
            }
        }
    }

    /**
     * Inflates the editor and fills it from an existing trigger of this type, or else with
     * defaults, then wires the listeners that keep visibility and the proposed default name in
     * sync with the widgets. Spinner positions are set from enum ordinals and read back with
     * values()[position], so populateEnumSpinner must list the constants in declaration order.
     */
    @Override
    public void initSettingsView(@NotNull final TriggerActivity activity, @NotNull ViewGroup editor, @Nullable Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.trigger_phone_cell_cdma, editor);

        final Spinner methodSpinner = (Spinner) editor.findViewById(R.id.phone_cell_method_spinner);
        SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "PhoneCellMethod.Long.", ThemeStyle.class);

        final Spinner triggerTypeSpinner = (Spinner) editor.findViewById(R.id.phone_cell_trigger_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, triggerTypeSpinner, "PhoneCellTriggerType.", CellUpdateMode.class);

        final LinearLayout cellAreaLinearLayout = (LinearLayout) editor.findViewById(R.id.cell_area_linear_layout);

        final Button startCollectCellsButton = (Button) editor.findViewById(R.id.start_collect_cells_button);
        final Button stopCollectCellsButton = (Button) editor.findViewById(R.id.stop_collect_cells_button);
        TextView collectedCellsTextView = (TextView) editor.findViewById(R.id.collected_cells_text_view);
        Button clearCollectedCellsButton = (Button) editor.findViewById(R.id.clear_collected_cells_button);

        final EditText cellListEditText = (EditText) editor.findViewById(R.id.cell_list_edit_text);
        Button cellPickerButton = (Button) editor.findViewById(R.id.cell_picker_button);

        final EditText cellIgnoreListEditText = (EditText) editor.findViewById(R.id.cell_ignore_list_edit_text);
        Button cellIgnorePickerButton = (Button) editor.findViewById(R.id.cell_ignore_picker_button);

        final CheckBox connectedCheckBox = (CheckBox) editor.findViewById(R.id.connected_check_box);
        final CheckBox disconnectedCheckBox = (CheckBox) editor.findViewById(R.id.disconnected_check_box);

        final CheckBox wakeDeviceCheckBox = (CheckBox) editor.findViewById(R.id.wake_device_check_box);
        final EditText wakeDeviceIntervalEditText = (EditText) editor.findViewById(R.id.wake_device_interval_edit_text);
        final CheckBox turnScreenOnCheckBox = (CheckBox) editor.findViewById(R.id.turn_screen_on_check_box);
        final CheckBox forceCellUpdateCheckBox = (CheckBox) editor.findViewById(R.id.force_cell_update_check_box);

        if (trigger instanceof PhoneCellCdmaTrigger) {
            //noinspection ConstantConditions
            PhoneCellCdmaTrigger trigger1 = (PhoneCellCdmaTrigger) trigger;

            methodSpinner.setSelection(trigger1.phoneCellMethod.ordinal());
            triggerTypeSpinner.setSelection(trigger1.phoneCellTriggerType.ordinal());
            cellListEditText.setText(trigger1.cellList);
            cellIgnoreListEditText.setText(trigger1.cellIgnoreList);
            connectedCheckBox.setChecked(trigger1.connected);
            disconnectedCheckBox.setChecked(trigger1.disconnected);
            wakeDeviceCheckBox.setChecked(trigger1.wakeDevice);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(trigger1.wakeDeviceInterval));
            turnScreenOnCheckBox.setChecked(trigger1.turnScreenOn);
            forceCellUpdateCheckBox.setChecked(trigger1.forceCellUpdate);
        } else {
            // Defaults for a new trigger: the connected flag is checked, while the disconnected
            // box and both list fields keep their inflated state.
            methodSpinner.setSelection(ThemeStyle.CLASSIC.ordinal());
            triggerTypeSpinner.setSelection(CellUpdateMode.CELL_AREA.ordinal());
            connectedCheckBox.setChecked(true);
            wakeDeviceCheckBox.setChecked(false);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(5 * 60 * 1000));
            turnScreenOnCheckBox.setChecked(false);
            forceCellUpdateCheckBox.setChecked(false);
        }

        updateVisibility(
                triggerTypeSpinner, cellAreaLinearLayout, wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox, forceCellUpdateCheckBox);

        ScriptHelper.attach(activity.getApplicationContext(), cellListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), cellIgnoreListEditText);

        // Set from the collector's state before and again after bindCollectButtons, since
        // collection may be running from an earlier editor session.
        startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());

        collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));

        startCollectCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method comes from the spinner rather than the saved field, so collection
                // uses the method currently selected even before saving.
                ThemeStyle selectedMethod = ThemeStyle.values()[methodSpinner.getSelectedItemPosition()];
                if (selectedMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DialogUtils.showMessageDialog(activity, activity.getString(R.string.info),
                            activity.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
                } else {
                    // Collection starts only when checkPermissions reports that the coarse
                    // location, fine location and call-log permissions are granted.
                    if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION,
                            Permission.ACCESS_FINE_LOCATION, Permission.READ_CALL_LOG))) {
                        CellCollector.INSTANCE.startCollection(activity.getActionManagerService(), selectedMethod);
                    }
                }
            }
        });

        stopCollectCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellCollector.INSTANCE.stopCollection(activity.getActionManagerService());
            }
        });

        clearCollectedCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear)
                        .setMessage(R.string.clear_collected_cells_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CellCollector.INSTANCE.clearCells();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // Both watchers rebuild the default name from the live spinner, list text and check boxes,
        // not from the saved fields.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(@Nullable Editable s) {
                activity.setDefaultName(buildDescription(activity, CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()],
                        cellListEditText.getText().toString(), connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDescription(activity, CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()],
                        cellListEditText.getText().toString(), connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }
        };

        // A change of mode shows or hides the cell-area section and refreshes the default name,
        // because the name text differs by mode.
        triggerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                updateVisibility(triggerTypeSpinner, cellAreaLinearLayout, wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox,
                        forceCellUpdateCheckBox);
                activity.setDefaultName(buildDescription(activity, CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()],
                        cellListEditText.getText().toString(), connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        cellPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellIdPickers.showCellIdPicker(activity, cellListEditText);
            }
        });

        cellIgnorePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellIdPickers.showCellIdPicker(activity, cellIgnoreListEditText);
            }
        });

        // Called for its effect on the field only; the parsed value is discarded here and read
        // again in saveSettingsView.
        wakeDeviceIntervalEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(@Nullable Editable s) {
                EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60 * 1000, Long.MAX_VALUE, 5 * 60 * 1000);
            }
        });
        // Toggling the wake option enables the interval field and shows its two sub-options, or
        // disables and hides them.
        wakeDeviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(triggerTypeSpinner, cellAreaLinearLayout, wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox,
                        forceCellUpdateCheckBox);
            }
        });

        cellListEditText.addTextChangedListener(simpleTextWatcher);
        cellIgnoreListEditText.addTextChangedListener(simpleTextWatcher);
        connectedCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        disconnectedCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sets an initial name once the widgets hold their starting values, before any listener
        // has fired.
        activity.setDefaultName(buildDescription(activity, CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()],
                cellListEditText.getText().toString(), connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));

        // Registers the collector listener if none is bound yet, so the cell count and the start
        // and stop buttons follow collection changes.
        bindCollectButtons(activity, editor);

        startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
    }

    /**
     * Shows the cell-area section only when the spinner is on CELL_AREA. The interval field is
     * enabled, and the screen and force-update options are visible, only while the wake box is
     * checked.
     */
    private void updateVisibility(@NotNull Spinner triggerTypeSpinner, @NotNull LinearLayout cellAreaLinearLayout, @NotNull CheckBox wakeDeviceCheckBox,
            @NotNull EditText wakeDeviceIntervalEditText, @NotNull CheckBox turnScreenOnCheckBox, @NotNull CheckBox forceCellUpdateCheckBox) {
        cellAreaLinearLayout
                .setVisibility(CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()] == CellUpdateMode.CELL_AREA ? View.VISIBLE : View.GONE);
        wakeDeviceIntervalEditText.setEnabled(wakeDeviceCheckBox.isChecked());
        turnScreenOnCheckBox.setVisibility(wakeDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        forceCellUpdateCheckBox.setVisibility(wakeDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unbinds the collector listener so that it does not keep references to an editor's widgets
     * once the view is recreated.
     */
    @Override
    public void createSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout editor) {
        unbindCollectButtons();
    }

    /**
     * Rebinds the collector listener to this editor's widgets and refreshes the two buttons from
     * the collector's current state.
     */
    @Override
    public void updateSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout editor, @Nullable Trigger2 trigger) {
        bindCollectButtons(activity, editor);

        Button startCollectCellsButton = (Button) editor.findViewById(R.id.start_collect_cells_button);
        Button stopCollectCellsButton = (Button) editor.findViewById(R.id.stop_collect_cells_button);

        startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
    }

    /**
     * Binds only when no listener is registered; a second call is ignored until
     * unbindCollectButtons clears it, so rebinding to a new editor needs an unbind first. The
     * listener captures this editor's widgets and updates the buttons on state changes and the
     * count text on cell changes.
     */
    private void bindCollectButtons(@NotNull final TriggerActivity activity, @NotNull ViewGroup editor) {
        if (cellCollectorListener == null) {
            final TextView collectedCellsTextView = (TextView) editor.findViewById(R.id.collected_cells_text_view);
            final Button startCollectCellsButton = (Button) editor.findViewById(R.id.start_collect_cells_button);
            final Button stopCollectCellsButton = (Button) editor.findViewById(R.id.stop_collect_cells_button);

            cellCollectorListener = new CellCollectorListener() {
                @Override
                public void onCollectionStateChanged() {
                    startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
                    stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
                }

                @Override
                public void onCellsChanged() {
                    collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));
                }
            };

            collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));

            CellCollector.INSTANCE.addListener(cellCollectorListener);
        }
    }

    /**
     * Removes the listener from the CellCollector singleton and clears the field, so the next
     * bindCollectButtons registers afresh.
     */
    private void unbindCollectButtons() {
        if (cellCollectorListener != null) {
            CellCollector.INSTANCE.removeListener(cellCollectorListener);
            cellCollectorListener = null;
        }
    }

    /**
     * Like createSettingsView, it only releases the collector listener.
     */
    @Override
    public void fillSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout editor, @Nullable Trigger2 trigger) {
        unbindCollectButtons();
    }

    /**
     * Copies every widget back into its field. Spinner positions map to enum constants by
     * declaration order, and the interval is parsed with a minimum of 60000 ms and a default of
     * 300000 ms.
     */
    @Override
    public void saveSettingsView(@NotNull ViewGroup editor) {
        Spinner methodSpinner = (Spinner) editor.findViewById(R.id.phone_cell_method_spinner);
        phoneCellMethod = ThemeStyle.values()[methodSpinner.getSelectedItemPosition()];

        Spinner triggerTypeSpinner = (Spinner) editor.findViewById(R.id.phone_cell_trigger_type_spinner);
        phoneCellTriggerType = CellUpdateMode.values()[triggerTypeSpinner.getSelectedItemPosition()];

        EditText cellListEditText = (EditText) editor.findViewById(R.id.cell_list_edit_text);
        cellList = cellListEditText.getText().toString();

        EditText cellIgnoreListEditText = (EditText) editor.findViewById(R.id.cell_ignore_list_edit_text);
        cellIgnoreList = cellIgnoreListEditText.getText().toString();

        CheckBox connectedCheckBox = (CheckBox) editor.findViewById(R.id.connected_check_box);
        connected = connectedCheckBox.isChecked();

        CheckBox disconnectedCheckBox = (CheckBox) editor.findViewById(R.id.disconnected_check_box);
        disconnected = disconnectedCheckBox.isChecked();

        CheckBox wakeDeviceCheckBox = (CheckBox) editor.findViewById(R.id.wake_device_check_box);
        wakeDevice = wakeDeviceCheckBox.isChecked();

        EditText wakeDeviceIntervalEditText = (EditText) editor.findViewById(R.id.wake_device_interval_edit_text);
        wakeDeviceInterval = EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60 * 1000, Long.MAX_VALUE, 5 * 60 * 1000);

        CheckBox turnScreenOnCheckBox = (CheckBox) editor.findViewById(R.id.turn_screen_on_check_box);
        turnScreenOn = turnScreenOnCheckBox.isChecked();

        CheckBox forceCellUpdateCheckBox = (CheckBox) editor.findViewById(R.id.force_cell_update_check_box);
        forceCellUpdate = forceCellUpdateCheckBox.isChecked();
    }

    /**
     * Compares the superclass state and every saved setting; runtime state such as the listener,
     * handler, pending intent and last cell is not compared.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        PhoneCellCdmaTrigger that = (PhoneCellCdmaTrigger) o;

        if (connected != that.connected) {
            return false;
        }
        if (disconnected != that.disconnected) {
            return false;
        }
        if (wakeDevice != that.wakeDevice) {
            return false;
        }
        if (wakeDeviceInterval != that.wakeDeviceInterval) {
            return false;
        }
        if (turnScreenOn != that.turnScreenOn) {
            return false;
        }
        if (forceCellUpdate != that.forceCellUpdate) {
            return false;
        }
        if (phoneCellMethod != that.phoneCellMethod) {
            return false;
        }
        if (phoneCellTriggerType != that.phoneCellTriggerType) {
            return false;
        }
        if (!cellList.equals(that.cellList)) {
            return false;
        }
        return cellIgnoreList.equals(that.cellIgnoreList);

    }

    /**
     * Uses the same fields as equals, so equal triggers get equal hashes. The long interval is
     * folded into an int by XORing its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + phoneCellMethod.hashCode();
        result = 31 * result + phoneCellTriggerType.hashCode();
        result = 31 * result + cellList.hashCode();
        result = 31 * result + cellIgnoreList.hashCode();
        result = 31 * result + (connected ? 1 : 0);
        result = 31 * result + (disconnected ? 1 : 0);
        result = 31 * result + (wakeDevice ? 1 : 0);
        result = 31 * result + (int) (wakeDeviceInterval ^ (wakeDeviceInterval >>> 32));
        result = 31 * result + (turnScreenOn ? 1 : 0);
        result = 31 * result + (forceCellUpdate ? 1 : 0);
        return result;
    }

    /**
     * Filter text is matched against the name and both raw lists, including any unresolved
     * templates.
     */
    @Override
    public boolean matchesFilter(@NotNull StringMatcher filter) {
        return filter.matches(getName(), cellList, cellIgnoreList);
    }

    /**
     * Adds the 14 variables that applyCellValues sets, six for the new cell, six for the previous
     * one and the two flags, to those of the superclass.
     */
    @NotNull
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variableNames = super.getVariables();
        variableNames.add(Variables.CELL_ID);
        variableNames.add(Variables.BASE_STATION_ID);
        variableNames.add(Variables.NETWORK_ID);
        variableNames.add(Variables.SYSTEM_ID);
        variableNames.add(Variables.BASE_STATION_LATITUDE);
        variableNames.add(Variables.BASE_STATION_LONGITUDE);
        variableNames.add(Variables.LAST_CELL_ID);
        variableNames.add(Variables.LAST_BASE_STATION_ID);
        variableNames.add(Variables.LAST_NETWORK_ID);
        variableNames.add(Variables.LAST_SYSTEM_ID);
        variableNames.add(Variables.LAST_BASE_STATION_LATITUDE);
        variableNames.add(Variables.LAST_BASE_STATION_LONGITUDE);
        variableNames.add(Variables.CONNECTED);
        variableNames.add(Variables.DISCONNECTED);
        return variableNames;
    }

    /**
     * On API 28 (P) and higher, READ_CALL_LOG is required in addition to coarse location.
     */
    @NotNull
    @Override
    public RequiredPermissions getRequiredPermissions(@NotNull ViewGroup editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.READ_CALL_LOG);
        } else {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
        }
    }
}
