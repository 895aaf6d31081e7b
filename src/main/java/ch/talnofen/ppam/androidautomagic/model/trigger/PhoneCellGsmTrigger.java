/*
 * Runs a trigger's flows when the phone's GSM-style cell location (LAC and CID) changes, either on
 * entering or leaving a configured cell area or on every cell change. register installs a
 * PhoneStateListener whose onCellLocationChanged is the single decision point. In the modern
 * method, signal and cell-info callbacks poll getAllCellInfo and feed that same path. An optional
 * repeating RTC_WAKEUP alarm comes back through handleIntent, which holds a wake lock, re-reads
 * the cell on a background task and posts it to a main-looper handler into the same listener.
 * lastCellLocation is the state shared between events. Settings persist through writeXml/readXml
 * and are edited through the settings-view methods, which also subscribe to the shared
 * CellLocationCollector.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.TextWatcher;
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
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.CellUpdateMode;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.CellLocationCollector;
import ch.talnofen.ppam.androidautomagic.util.CellLocationPickers;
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
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType.WARNING;

/**
 * Implements TriggerListener so that register can add this instance to the service with
 * addTriggerListener; handleIntent then receives service intents, including this trigger's own
 * wake alarm.
 */
public class PhoneCellGsmTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(PhoneCellGsmTrigger.class.getName());

    /**
     * When set, isInsideArea tests the cell's LAC against lacList; a LAC match alone counts as
     * inside.
     */
    private boolean lacListEnabled;
    /**
     * When set, isInsideArea tests the cell's CID against cidList; a LAC match and a CID match are
     * combined with OR.
     */
    private boolean cidListEnabled;

    /**
     * Chooses how cells are observed: getStyleCode is the event mask given to
     * TelephonyManager.listen, and isModern makes the signal and cell-info callbacks re-read the
     * cell from getAllCellInfo, which register refuses below API 17.
     */
    private ThemeStyle phoneCellMethod = ThemeStyle.CLASSIC;
    /**
     * CELL_AREA fires only on inside/outside transitions; any other value fires whenever LAC or
     * CID differs from the previous cell.
     */
    private CellUpdateMode phoneCellTriggerType = CellUpdateMode.CELL_AREA;
    /**
     * Comma-separated glob patterns, which may contain variable templates; the templates are
     * resolved again on every check, so the area can follow variables at run time.
     */
    private String lacList = "";
    private String cidList = "";
    /**
     * Cells whose CID matches cidIgnoreList are dropped before the area test and never become
     * lastCellLocation; this applies only in CELL_AREA mode.
     */
    private boolean cidIgnoreListEnabled = false;
    private String cidIgnoreList = "";
    /**
     * In CELL_AREA mode, connected enables firing on entering the area and disconnected enables
     * firing on leaving it; with both false nothing ever fires.
     */
    private boolean connected;
    private boolean disconnected;
    private boolean wakeDevice = false;
    /**
     * Alarm period in milliseconds. readXml and saveSettingsView pass it through range helpers
     * with a lower bound of 60 000 ms and 300 000 ms as their default argument.
     */
    private long wakeDeviceInterval = 300000L;// 5 minutes
    /**
     * Selects a screen-dim wake lock that also wakes the screen instead of a partial one, and
     * skips the explicit cell re-read in handleIntent.
     */
    private boolean turnScreenOn = false;
    /**
     * Adds a temporary proximity alert to the location manager for the five-second wake period in
     * handleIntent.
     */
    private boolean forceCellUpdate = false;

    /**
     * Last cell accepted by onCellLocationChanged, used as the "before" side of every comparison.
     * It is reset to null in register, so the first cell after registering is compared against
     * nothing.
     */
    private GsmCellLocation lastCellLocation;
    /**
     * Kept so unregister can stop listening and so posted runnables can deliver cells into the
     * same listener.
     */
    private PhoneStateListener phoneStateListener;
    /**
     * Non-null while the settings view is subscribed to the shared collector; the null check in
     * registerCollectionListener prevents a second subscription.
     */
    private CellLocationCollector.CellLocationListener cellCollectionListener;
    /**
     * Created only when wakeDevice is set and cleared in unregister; the post helpers do nothing
     * while it is null.
     */
    private Handler handler;
    /**
     * Pending intent of the repeating wake alarm, kept so unregister can cancel exactly what
     * register scheduled.
     */
    private PendingIntent alarmIntent;

    /**
     * The CDMA check comes first, so a CDMA phone gets that warning even with location off. On API
     * 27 and later, a warning carrying a location-settings intent is returned when neither the
     * network nor the GPS provider is enabled. Otherwise no disclaimer is returned.
     */
    @Nullable
    @Override
    public Disclaimer checkCompatibility(@NotNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return new Disclaimer(WARNING, context.getResources().getString(R.string.use_cdma_trigger));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return new Disclaimer(
                        WARNING,
                        context.getResources().getString(R.string.location_mode_should_be_turned_on),
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                );
            }
        }

        return null;
    }

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Built from the saved fields; the settings UI calls buildDefaultName with unsaved widget
        // values instead.
        return buildDefaultName(context, phoneCellTriggerType, lacListEnabled, lacList, cidListEnabled, cidList, connected, disconnected);
    }

    /**
     * Takes all inputs as parameters so it can run on live widget state as well as on the saved
     * fields. In CELL_AREA mode, the connected and disconnected labels are joined with ", " and
     * passed with the enabled lists into one of three templates. Example: connected and
     * disconnected checked with only the CID list "123" enabled gives the CID template filled with
     * both labels joined and "123". Any other mode gets the fixed on-every-change name, whatever
     * the lists hold.
     */
    @NotNull
    private String buildDefaultName(@NotNull Context context, CellUpdateMode phoneCellTriggerType, boolean lacListEnabled,
            String lacList, boolean cidListEnabled, String cidList, boolean connected, boolean disconnected) {
        StringBuilder typeBuilder = new StringBuilder(128);
        if (phoneCellTriggerType == CellUpdateMode.CELL_AREA) {
            if (connected) {
                typeBuilder.append(context.getString(R.string.connected_label));
            }
            if (disconnected) {
                // The separator is added only when the connected label is already present, so a
                // lone disconnected label has no leading comma.
                if (typeBuilder.length() > 0) {
                    typeBuilder.append(", ");
                }
                typeBuilder.append(context.getString(R.string.disconnected_label));

            }
            // Checked in this order, so with both lists enabled both values appear in one name
            // rather than the LAC-only or CID-only form.
            if (lacListEnabled && cidListEnabled) {
                return context.getResources().getString(R.string.trigger_phone_cell_gsm_lac_or_cid_default_name, typeBuilder.toString(), lacList,
                        cidList);
            } else if (lacListEnabled) {
                return context.getResources().getString(R.string.trigger_phone_cell_gsm_lac_default_name, typeBuilder.toString(), lacList);
            } else if (cidListEnabled) {
                return context.getResources().getString(R.string.trigger_phone_cell_gsm_cid_default_name, typeBuilder.toString(), cidList);
            } else {
                // With neither list enabled, isInsideArea is always false, so in CELL_AREA mode no
                // transition can ever fire; the name reflects that.
                return context.getResources().getString(R.string.trigger_phone_cell_gsm_never_default_name);
            }
        } else {
            return context.getResources().getString(R.string.trigger_phone_cell_gsm_on_every_change_default_name);
        }
    }

    /**
     * Returns false without adding the listener or any alarm when the modern method runs below API
     * 17, and shows an error notification instead. Otherwise it adds itself as trigger listener,
     * clears lastCellLocation, starts the phone state listener and, if wakeDevice is set,
     * schedules the repeating alarm before returning true.
     */
    @Override
    public boolean register(@NotNull final ActionManagerService service) {
        if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this) + " modern method does not work on Android API version < 4.2 (Jelly Bean, API 17)");
            }

            // The notification is tied to the first flow of this trigger, or to no flow when the
            // trigger has none.
            Flow flow = null;
            if (!getFlows().isEmpty()) {
                flow = getFlows().iterator().next();
            }

            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"), flow, -1);
            return false;
        }
        // Done before the alarm is scheduled, so the alarm's service intent has a listener to
        // reach handleIntent.
        service.addTriggerListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Forces the first callback to be compared against null; in CELL_AREA mode that counts as
        // coming from outside, so starting inside the area fires connected once.
        lastCellLocation = null;

        // Register the listener for the telephony manager
        phoneStateListener = new PhoneStateListener() {
            // Only GsmCellLocation is handled; other location types are ignored and leave
            // lastCellLocation unchanged. A fresh ExecutionContext and Variables are built per
            // event, so variables set by one firing do not leak into the next.
            @Override
            public void onCellLocationChanged(CellLocation location) {
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) location;

                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(PhoneCellGsmTrigger.this) + " got new cell: " + gsmCellLocation);
                    }

                    ExecutionContext executionContext = new ExecutionContext(service);
                    Variables variables = new Variables(service.getGlobalVariables(), PhoneCellGsmTrigger.this);

                    if (phoneCellTriggerType == CellUpdateMode.CELL_AREA) {
                        // Returning here skips the update of lastCellLocation, so the ignored cell
                        // is invisible. Example: inside on cell A, then ignored cell X, then cell
                        // B outside is evaluated as A to B and fires disconnected.
                        if (cidIgnoreListEnabled) {
                            final String resolvedCidIgnoreList = VariableResolver.formatTemplate(executionContext, variables, cidIgnoreList);
                            if (matchesAnyPattern(String.valueOf(gsmCellLocation.getCid()), resolvedCidIgnoreList)) {
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, LogFormatter.format(PhoneCellGsmTrigger.this) + " " + gsmCellLocation + " is ignored");
                                }
                                return;
                            }
                        }

                        // Both sides are evaluated with lists resolved now, so a variable change
                        // between events can itself flip wasInside.
                        final boolean wasInside = isInsideArea(executionContext, variables, lastCellLocation);
                        final boolean isInside = isInsideArea(executionContext, variables, gsmCellLocation);
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(PhoneCellGsmTrigger.this) + " inside before " + wasInside + ", inside now " + isInside);
                        }
                        // Fires only on a change of side, and only if that direction is enabled.
                        // Example: wasInside true and isInside false with disconnected set fires
                        // with connected false and disconnected true; staying on the same side
                        // fires nothing.
                        if (wasInside && !isInside) {
                            if (disconnected) {
                                fireCellChange(executionContext, variables, lastCellLocation, gsmCellLocation, false, true);
                            }
                        } else if (!wasInside && isInside) {
                            if (connected) {
                                fireCellChange(executionContext, variables, lastCellLocation, gsmCellLocation, true, false);
                            }
                        }
                    } else {
                        // Fires on the first cell after register and whenever LAC or CID differs;
                        // repeated reports of the same cell, as produced by the polling callbacks
                        // below, are dropped. Firing always reports connected true.
                        if (lastCellLocation == null || lastCellLocation.getCid() != gsmCellLocation.getCid()
                                || lastCellLocation.getLac() != gsmCellLocation.getLac()) {
                            fireCellChange(executionContext, variables, lastCellLocation, gsmCellLocation, true,
                                    false);
                        }
                    }
                    // Stored after firing, so fireCellChange sees the previous cell as the old
                    // one; ignored cells never reach here.
                    lastCellLocation = gsmCellLocation;
                }
            }

            // In the modern method, signal-strength updates serve as a polling tick. The current
            // cell is read from getAllCellInfo and fed into onCellLocationChanged, whose change
            // detection filters out repeats. A null reading is skipped.
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final CellLocation location = getCurrentCellLocation(service);
                    if (location != null) {
                        onCellLocationChanged(location);
                    }
                }
            }

            // The list passed in is not used; the cell is re-read through getCurrentCellLocation
            // so both callbacks apply the same selection rules.
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final CellLocation location = getCurrentCellLocation(service);
                    if (location != null) {
                        onCellLocationChanged(location);
                    }
                }
            }
        };
        // The style's code decides which of the callbacks above the system actually delivers.
        telephonyManager.listen(phoneStateListener, phoneCellMethod.getStyleCode());

        if (wakeDevice) {
            // Posts from the background task in handleIntent go through this handler, so listener
            // calls happen on the main looper and not on the worker thread.
            handler = new Handler(Looper.getMainLooper());

            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " registering with wake device options. interval: " + wakeDeviceInterval + ", turn screen on: "
                        + turnScreenOn + ", force cell update: " + forceCellUpdate);
            }

            // The schedule is anchored at today's 00:00:00 plus 50 ms, and the first alarm is set
            // one interval later. Example: an interval of 300 000 gives a first alarm at
            // 00:05:00.050 today, then every five minutes. A first time already in the past is
            // delivered at once by AlarmManager.
            long startTime = DateFormatUtil.withTimeOfDay(System.currentTimeMillis(), 0, 0, 0) + 50L;
            AlarmManager alarmService = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // The request code is the hash of the trigger name, the same key unregister uses for
            // its FLAG_NO_CREATE lookup. FLAG_CANCEL_CURRENT replaces any earlier intent with the
            // same code, so re-registering does not stack alarms.
            alarmIntent = PendingIntent.getService(service, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC_WAKEUP wakes the device for each delivery, which is what allows handleIntent to
            // acquire its wake lock.
            alarmService.setRepeating(AlarmManager.RTC_WAKEUP, startTime + wakeDeviceInterval, wakeDeviceInterval, alarmIntent);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Returns false for any intent whose action and trigger.source differ from this trigger's own
     * alarm intent, and also when the trigger is disabled. Otherwise it acquires a wake lock and
     * starts a background task. The task reads and posts the current cell, waits five seconds,
     * then releases the lock, and the method returns true.
     */
    @Override
    public boolean handleIntent(@NotNull final ActionManagerService service, @NotNull BroadcastReceiver broadcastReceiver, @NotNull final Intent intent) {
        Intent triggerIntent = createTriggerIntent();

        // The source extra holds the trigger name, which tells apart several cell triggers sharing
        // the same action.
        if (Preconditions.requireNonNull(triggerIntent.getAction()).equals(intent.getAction()) && triggerIntent.getStringExtra("trigger.source")
                .equals(intent.getStringExtra("trigger.source"))) {
            if (!isEnabled()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " handling wake device request (turn screen on " + turnScreenOn + ")");
            }

            final PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // With turnScreenOn, a dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the display
            // on; otherwise a partial lock keeps only the CPU running.
            final int flags = turnScreenOn ? (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP) : PowerManager.PARTIAL_WAKE_LOCK;
            final String tag = "AM:" + LogFormatter.format(this);
            // The tracker owns the lock from here on; onFinished releases it.
            final WakeLockTracker wakeLockTracker = new WakeLockTracker(service, pm.newWakeLock(flags, tag), tag);
            wakeLockTracker.acquire();

            new BackgroundTask2<Void>() {
                @Nullable
                @Override
                public Void doInBackground() {
                    // The modern method on API 17 and later reads getAllCellInfo, and the classic
                    // method reads getCellLocation. When turnScreenOn is set, no cell is read
                    // here; the lock is simply held for the wait below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && phoneCellMethod.isModern() && !turnScreenOn) {
                        postCurrentCellLocation(service);
                    } else if (phoneCellMethod.isClassic() && !turnScreenOn) {
                        postLastKnownCellLocation(service);
                    }

                    // Stays null unless forceCellUpdate adds the alert below.
                    PendingIntent fakeProximityAlertPendingIntent = null;

                    if (forceCellUpdate) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(PhoneCellGsmTrigger.this) + " force cell update");
                        }
                        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                        final String proximityIntentAction = "Supertubos";
                        // The request code is the hash of a fixed action string, so every trigger
                        // shares one pending intent. FLAG_CANCEL_CURRENT replaces a previous one.
                        fakeProximityAlertPendingIntent = PendingIntent.getBroadcast(service, proximityIntentAction.hashCode(),
                                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

                        // temporary proximity alert, removed again after the wait below
                        locationManager.addProximityAlert(39.349208, -9.366263, 100, 365 * 86_400_000L, fakeProximityAlertPendingIntent);
                    }

                    // Holds the wake lock, and the proximity alert if any, for five seconds before
                    // cleanup.
                    ThreadUtils.sleep(5_000L);

                    // Removes the temporary alert and cancels its pending intent, so it does not
                    // outlive this wake period.
                    if (forceCellUpdate) {
                        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                        locationManager.removeProximityAlert(fakeProximityAlertPendingIntent);
                        if (fakeProximityAlertPendingIntent != null) {
                            fakeProximityAlertPendingIntent.cancel();
                        }
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                    } catch (Throwable t) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(PhoneCellGsmTrigger.this) + " Problem while waking device", t);
                        }
                    }
                    wakeLockTracker.release(true, false);
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     * Scans getAllCellInfo in list order and returns the first registered cell with a usable
     * identity, converted to a GsmCellLocation. Returns null when the list is null, when no cell
     * is registered, or when every identity is unknown. -1 and Integer.MAX_VALUE both mean
     * unknown. LTE reports TAC as lac and CI as cid, so the lists match those values on LTE.
     */
    @Nullable
    public static CellLocation getCurrentCellLocation(@NotNull ActionManagerService service) {
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
        // getAllCellInfo can return null, which results in null here.
        if (allCellInfo != null) {
            for (CellInfo cellInfo : allCellInfo) {
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoGsm) {
                        final CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                        // A GSM identity with an unknown CID is skipped and the scan continues
                        // with the next registered cell.
                        if (cellIdentity.getCid() != -1 && cellIdentity.getCid() != Integer.MAX_VALUE) {
                            final GsmCellLocation gsmCellLocation = new GsmCellLocation();
                            gsmCellLocation.setLacAndCid(cellIdentity.getLac(), cellIdentity.getCid());
                            return gsmCellLocation;
                        }
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                        int ci = cellIdentity.getCi();
                        if (ci != -1 && ci != Integer.MAX_VALUE) {
                            // The values go in through a Bundle with keys "lac" and "cid", which
                            // the GsmCellLocation(Bundle) constructor reads.
                            Bundle bundle = new Bundle();
                            bundle.putInt("lac", cellIdentity.getTac());
                            bundle.putInt("cid", cellIdentity.getCi());
                            return new GsmCellLocation(bundle);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        final CellLocation location = getWcdmaCellLocation(cellInfo);
                        if (location != null) {
                            return location;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles WCDMA and also stores its primary scrambling code under "psc", which putPsc later
     * reads back through getPsc. Any other type is passed on to the NR/TD-SCDMA helper on API 29
     * and later, and null is returned when nothing matches.
     */
    @Nullable
    @TargetApi(18)
    private static CellLocation getWcdmaCellLocation(@NotNull CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
            int cid = cellIdentity.getCid();
            if (cid != -1 && cid != Integer.MAX_VALUE) {
                Bundle bundle = new Bundle();
                bundle.putInt("lac", cellIdentity.getLac());
                bundle.putInt("cid", cellIdentity.getCid());
                bundle.putInt("psc", cellIdentity.getPsc());
                return new GsmCellLocation(bundle);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getNrOrTdscdmaCellLocation(cellInfo);
        }
        return null;
    }

    /**
     * Converts NR and TD-SCDMA cells on API 29 and later. For NR, validity is checked on the TAC
     * rather than on the NCI.
     */
    @Nullable
    @TargetApi(29)
    private static CellLocation getNrOrTdscdmaCellLocation(@NotNull CellInfo cellInfo) {

        if (cellInfo instanceof CellInfoNr) {
            // getCellIdentity on CellInfoNr is declared with the general CellIdentity type, hence
            // the cast to CellIdentityNr.
            CellIdentityNr cellIdentity = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity());
            int tac = cellIdentity.getTac();
            if (tac != -1 && tac != Integer.MAX_VALUE) {
                Bundle bundle = new Bundle();
                bundle.putInt("lac", cellIdentity.getTac());
                // NCI is a 36-bit long that does not fit an int; its low 32 bits become "cid" and
                // its upper bits go into "psc". Example: NCI 0x1_0000_0002 gives cid 2 and psc 1.
                bundle.putInt("cid", (int) cellIdentity.getNci());
                bundle.putInt("psc", (int) (cellIdentity.getNci() >> 32));
                return new GsmCellLocation(bundle);
            }
        } else if (cellInfo instanceof CellInfoTdscdma) {
            CellIdentityTdscdma cellIdentity = ((CellInfoTdscdma) cellInfo).getCellIdentity();
            int cid = cellIdentity.getCid();
            if (cid != -1 && cid != Integer.MAX_VALUE) {
                Bundle bundle = new Bundle();
                bundle.putInt("lac", cellIdentity.getLac());
                bundle.putInt("cid", cellIdentity.getCid());
                return new GsmCellLocation(bundle);
            }
        }
        return null;
    }

    /**
     * Runs on the background task's thread. The handler is copied to a local first, so an
     * unregister that nulls the field meanwhile cannot cause a null dereference. With no handler,
     * or no current cell, nothing is posted.
     */
    @TargetApi(17)
    private void postCurrentCellLocation(@NotNull final ActionManagerService service) {
        final Handler h = handler;
        if (h != null) {
            final CellLocation location = getCurrentCellLocation(service);
            if (location != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs on the main looper, not when it is
                        // posted.
                        if (phoneStateListener != null) {
                            phoneStateListener.onCellLocationChanged(location);
                        }
                    }
                });
            }
        }
    }

    /**
     * Classic counterpart of postCurrentCellLocation, using TelephonyManager.getCellLocation. It
     * follows the same handler and null rules.
     */
    private void postLastKnownCellLocation(@NotNull final ActionManagerService service) {
        final Handler h = handler;
        if (h != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

            final CellLocation location = telephonyManager.getCellLocation();
            if (location != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (phoneStateListener != null) {
                            phoneStateListener.onCellLocationChanged(location);
                        }
                    }
                });
            }
        }
    }

    @Override
    @NotNull
    public String[] getActions() {
        // No broadcast actions are declared; the wake alarm instead uses the explicit service
        // intent from createTriggerIntent.
        return EMPTY_STRINGS;
    }

    /**
     * Used both to schedule the alarm and to recognise it in handleIntent, so the action,
     * component and extra must stay identical in both places. PendingIntent matching ignores
     * extras, so separate triggers' alarms are kept apart by the name-hash request code.
     */
    @NotNull
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PHONE_CELL_GSM");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(335544324);
        return intent;
    }

    @Override
    public void unregister(@NotNull ActionManagerService service) {
        // lastCellLocation is not cleared here; register does that on the next registration.
        service.removeTriggerListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            // LISTEN_NONE stops every callback of this listener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The stored intent is used first. When there is none, a matching pending intent is looked
        // up with FLAG_NO_CREATE, which returns null rather than creating one, so no stray intent
        // is made just to cancel it.
        PendingIntent pendingIntent = this.alarmIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(service, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            AlarmManager alarmService = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // Cancels the alarm first and then the pending intent itself.
            alarmService.cancel(pendingIntent);
            pendingIntent.cancel();
            this.alarmIntent = null;
        }
        // Background tasks still running check this field and skip their post once it is null.
        handler = null;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns false for a null cell, which makes the first cell after register count as coming
     * from outside. Returns true if the LAC matches an enabled LAC list or the CID matches an
     * enabled CID list. Example: LAC list "100, 200" and CID list "7" make a cell with LAC 200 and
     * CID 9 inside, through the LAC.
     */
    private boolean isInsideArea(@NotNull ExecutionContext executionContext, @NotNull Variables variables, @Nullable GsmCellLocation cellLocation) {
        if (cellLocation == null) {
            return false;
        }
        if (lacListEnabled) {
            final String resolvedLacList = VariableResolver.formatTemplate(executionContext, variables, lacList);
            if (matchesAnyPattern(String.valueOf(cellLocation.getLac()), resolvedLacList)) {
                return true;
            }
        }
        if (cidListEnabled) {
            final String resolvedCidList = VariableResolver.formatTemplate(executionContext, variables, cidList);
            if (matchesAnyPattern(String.valueOf(cellLocation.getCid()), resolvedCidList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the list with ListParser, trims each entry, turns it into a regex and requires
     * String.matches, which must match the whole string, not a substring. Example: s "102" against
     * "101, 102" matches the second entry once " 102" is trimmed. An empty list matches nothing.
     */
    private boolean matchesAnyPattern(String s, String patterns) {
        final List<String> patternsList = ListParser.parseLine(patterns);
        for (String localPattern : patternsList) {
            if (s.matches(GlobUtils.globToRegex(localPattern.trim()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the trigger variables and runs the flows. The last LAC, CID and PSC are -1 when there
     * is no previous cell, as on the first event after register. In every-change mode, inside is
     * always true and outside false.
     */
    private void fireCellChange(@NotNull ExecutionContext executionContext, @NotNull Variables variables, @Nullable GsmCellLocation oldCellLocation,
            @NotNull GsmCellLocation newCellLocation, boolean inside, boolean outside) {
        if (oldCellLocation != null) {
            variables.set(Variables.LAST_LAC, oldCellLocation.getLac());
            variables.set(Variables.LAST_CID, oldCellLocation.getCid());
            putPsc(variables, Variables.LAST_PSC.getKey(), oldCellLocation);
        } else {
            variables.set(Variables.LAST_LAC, -1);
            variables.set(Variables.LAST_CID, -1);
            variables.set(Variables.LAST_PSC, -1);
        }
        variables.set(Variables.LAC, newCellLocation.getLac());
        variables.set(Variables.CID, newCellLocation.getCid());
        putPsc(variables, Variables.PSC.getKey(), newCellLocation);

        variables.set(Variables.CONNECTED, inside);
        variables.set(Variables.DISCONNECTED, outside);

        Trigger.executeFlows(executionContext, this, variables);
    }

    /**
     * Reads the PSC by reflectively calling getPsc, found through the class hierarchy, on the
     * location. Any failure, including a missing method or a null return in the Integer unboxing,
     * gives -1 and is logged at FINE. Below API 9, -1 is used without trying.
     */
    private void putPsc(@NotNull Variables variables, @NotNull String key, @NotNull GsmCellLocation gsmCellLocation) {
        int psc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Method getCellLocation = ReflectionUtils.findMethodInHierarchy(gsmCellLocation.getClass(), "getPsc");
                psc = (Integer) getCellLocation.invoke(gsmCellLocation);
            } catch (Exception e) {
                psc = -1;
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Could not access psc", e);
                }
            }
        } else {
            psc = -1;
        }
        variables.set(key, psc);
    }

    /**
     * Writes each setting as a child element. The element names must match the ones readXml
     * compares against, or the setting falls back to its field default on import.
     */
    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer xmlSerializer, boolean isCopy) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "phoneCellMethod").text(phoneCellMethod.name()).endTag("", "phoneCellMethod");
        xmlSerializer.startTag("", "phoneCellTriggerType").text(phoneCellTriggerType.name()).endTag("", "phoneCellTriggerType");
        xmlSerializer.startTag("", "lacListEnabled").text(String.valueOf(lacListEnabled)).endTag("", "lacListEnabled");
        xmlSerializer.startTag("", "lacList").text(lacList).endTag("", "lacList");
        xmlSerializer.startTag("", "cidListEnabled").text(String.valueOf(cidListEnabled)).endTag("", "cidListEnabled");
        xmlSerializer.startTag("", "cidList").text(cidList).endTag("", "cidList");
        xmlSerializer.startTag("", "cidIgnoreListEnabled").text(String.valueOf(cidIgnoreListEnabled)).endTag("", "cidIgnoreListEnabled");
        xmlSerializer.startTag("", "cidIgnoreList").text(cidIgnoreList).endTag("", "cidIgnoreList");
        xmlSerializer.startTag("", "connected").text(String.valueOf(connected)).endTag("", "connected");
        xmlSerializer.startTag("", "disconnected").text(String.valueOf(disconnected)).endTag("", "disconnected");
        xmlSerializer.startTag("", "wakeDevice").text(String.valueOf(wakeDevice)).endTag("", "wakeDevice");
        xmlSerializer.startTag("", "wakeDeviceInterval").text(String.valueOf(wakeDeviceInterval)).endTag("", "wakeDeviceInterval");
        xmlSerializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
        xmlSerializer.startTag("", "forceCellUpdate").text(String.valueOf(forceCellUpdate)).endTag("", "forceCellUpdate");
    }

    /**
     * Reads events until the END_TAG named "trigger" or the end of the document. START_TAG
     * remembers the element name, and TEXT assigns the field for that name. Unknown names are
     * ignored, and elements that never appear keep the field defaults. An empty element produces
     * no TEXT event, so it also leaves the default. An enum name unknown to valueOf throws
     * IllegalArgumentException.
     */
    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        outer:
        do {
            switch (parser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("phoneCellMethod".equals(currentTag)) {
                            phoneCellMethod = ThemeStyle.valueOf(text);
                        } else if ("phoneCellTriggerType".equals(currentTag)) {
                            phoneCellTriggerType = CellUpdateMode.valueOf(text);
                        } else if ("lacListEnabled".equals(currentTag)) {
                            lacListEnabled = Boolean.parseBoolean(text);
                        } else if ("lacList".equals(currentTag)) {
                            lacList = text;
                        } else if ("cidListEnabled".equals(currentTag)) {
                            cidListEnabled = Boolean.parseBoolean(text);
                        } else if ("cidList".equals(currentTag)) {
                            cidList = text;
                        } else if ("cidIgnoreListEnabled".equals(currentTag)) {
                            cidIgnoreListEnabled = Boolean.parseBoolean(text);
                        } else if ("cidIgnoreList".equals(currentTag)) {
                            cidIgnoreList = text;
                        } else if ("connected".equals(currentTag)) {
                            connected = Boolean.parseBoolean(text);
                        } else if ("disconnected".equals(currentTag)) {
                            disconnected = Boolean.parseBoolean(text);
                        } else if ("wakeDevice".equals(currentTag)) {
                            wakeDevice = Boolean.parseBoolean(text);
                        } else if ("wakeDeviceInterval".equals(currentTag)) {
                            // The interval is parsed with the same bounds as the settings screen,
                            // 60 000 up to Long.MAX_VALUE, with 300 000 as the default argument.
                            wakeDeviceInterval = EditTextValidator.parseLongInRange(text, 60_000L, Long.MAX_VALUE, 300_000L);
                        } else if ("turnScreenOn".equals(currentTag)) {
                            turnScreenOn = Boolean.parseBoolean(text);
                        } else if ("forceCellUpdate".equals(currentTag)) {
                            forceCellUpdate = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        break outer;
                    }
                    // Clearing the name stops whitespace between elements from being assigned to
                    // the element that just closed.
                    currentTag = null;
                    break;
            }
        } while (true);
    }

    /**
     * Inflates the settings layout and fills it from the trigger under edit, or with defaults for
     * a new one. It wires listeners that keep widget enablement and the suggested default name in
     * step with the widgets, then subscribes to the shared cell collector.
     */
    @Override
    public void initSettingsView(@NotNull final TriggerActivity activity, @NotNull final ViewGroup layout,
            @NotNull final Trigger2 triggerUnderEdit) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_phone_cell_gsm, layout);

        final Spinner phoneCellMethodSpinner = layout.findViewById(R.id.phone_cell_method_spinner);
        SpinnerUtils.populateEnumSpinner(activity, phoneCellMethodSpinner, "PhoneCellMethod.Long.", ThemeStyle.class);

        final Spinner phoneCellTriggerTypeSpinner = layout.findViewById(R.id.phone_cell_trigger_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, phoneCellTriggerTypeSpinner, "PhoneCellTriggerType.", CellUpdateMode.class);

        final LinearLayout cellAreaLayout = layout.findViewById(R.id.cell_area_linear_layout);
        final Button collectButton = layout.findViewById(R.id.start_collect_cells_button);
        final Button stopCollectButton = layout.findViewById(R.id.stop_collect_cells_button);
        final TextView collectedCellsTextView = layout.findViewById(R.id.collected_cells_text_view);
        final Button clearCollectedCellsButton = layout.findViewById(R.id.clear_collected_cells_button);
        final CheckBox lacListEnabledCheckBox = layout.findViewById(R.id.lac_list_enabled_check_box);
        final EditText lacListEditText = layout.findViewById(R.id.lac_list_edit_text);
        final Button lacPickerButton = layout.findViewById(R.id.lac_picker_button);
        final CheckBox cidListEnabledCheckBox = layout.findViewById(R.id.cid_list_enabled_check_box);
        final EditText cidListEditText = layout.findViewById(R.id.cid_list_edit_text);
        final Button cidPickerButton = layout.findViewById(R.id.cid_picker_button);
        final CheckBox cidIgnoreListEnabledCheckBox = layout.findViewById(R.id.cid_ignore_list_enabled_check_box);
        final EditText cidIgnoreListEditText = layout.findViewById(R.id.cid_ignore_list_edit_text);
        final Button cidIgnorePickerButton = layout.findViewById(R.id.cid_ignore_picker_button);
        final CheckBox connectedCheckBox = layout.findViewById(R.id.connected_check_box);
        final CheckBox disconnectedCheckBox = layout.findViewById(R.id.disconnected_check_box);
        final CheckBox wakeDeviceCheckBox = layout.findViewById(R.id.wake_device_check_box);
        final EditText wakeDeviceIntervalEditText = layout.findViewById(R.id.wake_device_interval_edit_text);
        final CheckBox turnScreenOnCheckBox = layout.findViewById(R.id.turn_screen_on_check_box);
        final CheckBox forceCellUpdateCheckBox = layout.findViewById(R.id.force_cell_update_check_box);

        // Any trigger that is not a PhoneCellGsmTrigger, such as a new one, gets defaults: CID
        // list and connected checked, interval five minutes. The LAC and disconnected checkboxes
        // keep their layout state.
        if (triggerUnderEdit instanceof PhoneCellGsmTrigger) {
            PhoneCellGsmTrigger phoneCellTriggerUnderEdit = (PhoneCellGsmTrigger) triggerUnderEdit;
            // Selecting by ordinal, and reading back with values()[position] in saveSettingsView,
            // both assume the spinner lists enum constants in declaration order.
            phoneCellMethodSpinner.setSelection(phoneCellTriggerUnderEdit.phoneCellMethod.ordinal());
            phoneCellTriggerTypeSpinner.setSelection(phoneCellTriggerUnderEdit.phoneCellTriggerType.ordinal());
            lacListEnabledCheckBox.setChecked(phoneCellTriggerUnderEdit.lacListEnabled);
            lacListEditText.setText(phoneCellTriggerUnderEdit.lacList);
            cidListEnabledCheckBox.setChecked(phoneCellTriggerUnderEdit.cidListEnabled);
            cidListEditText.setText(phoneCellTriggerUnderEdit.cidList);
            cidIgnoreListEnabledCheckBox.setChecked(phoneCellTriggerUnderEdit.cidIgnoreListEnabled);
            cidIgnoreListEditText.setText(phoneCellTriggerUnderEdit.cidIgnoreList);
            connectedCheckBox.setChecked(phoneCellTriggerUnderEdit.connected);
            disconnectedCheckBox.setChecked(phoneCellTriggerUnderEdit.disconnected);
            wakeDeviceCheckBox.setChecked(phoneCellTriggerUnderEdit.wakeDevice);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(phoneCellTriggerUnderEdit.wakeDeviceInterval));
            turnScreenOnCheckBox.setChecked(phoneCellTriggerUnderEdit.turnScreenOn);
            forceCellUpdateCheckBox.setChecked(phoneCellTriggerUnderEdit.forceCellUpdate);
        } else {
            phoneCellMethodSpinner.setSelection(ThemeStyle.CLASSIC.ordinal());
            phoneCellTriggerTypeSpinner.setSelection(CellUpdateMode.CELL_AREA.ordinal());
            cidListEnabledCheckBox.setChecked(true);
            cidIgnoreListEnabledCheckBox.setChecked(false);
            connectedCheckBox.setChecked(true);
            wakeDeviceCheckBox.setChecked(false);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(300_000L));
            turnScreenOnCheckBox.setChecked(false);
            forceCellUpdateCheckBox.setChecked(false);
        }

        // Applies enablement once before any listener is attached, since setting the initial
        // values above triggers no handler yet.
        updateViewState(phoneCellTriggerTypeSpinner, cellAreaLayout, lacListEnabledCheckBox, lacListEditText, lacPickerButton, cidListEnabledCheckBox,
                cidListEditText, cidPickerButton, cidIgnoreListEnabledCheckBox, cidIgnoreListEditText, cidIgnorePickerButton, wakeDeviceCheckBox,
                wakeDeviceIntervalEditText, turnScreenOnCheckBox, forceCellUpdateCheckBox);

        ScriptHelper.attach(activity.getApplicationContext(), lacListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), cidListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), cidIgnoreListEditText);
        // Reflects the collector's current state, which may already be collecting from an earlier
        // screen.
        collectButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
        collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the method selected in the spinner, not the saved field, so collecting
                // follows the user's unsaved choice.
                final ThemeStyle phoneCellMethod = ThemeStyle.values()[phoneCellMethodSpinner.getSelectedItemPosition()];
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DialogUtils.showMessageDialog(activity, activity.getString(R.string.info),
                            activity.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
                } else if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION,
                        Permission.READ_CALL_LOG))) {
                    CellLocationCollector.INSTANCE.startCollecting(activity.getActionManagerService(), phoneCellMethod);
                }
            }
        });
        stopCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CellLocationCollector.INSTANCE.stopCollecting(activity.getActionManagerService());
            }
        });
        clearCollectedCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation because the collected cells live in the shared collector
                // singleton; clearing them affects every screen that shows them.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear)
                        .setMessage(R.string.clear_collected_cells_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                CellLocationCollector.INSTANCE.clearCellLocations();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // Rebuilds the default name from the live widgets on each edit, through the same
        // buildDefaultName used for saved triggers.
        final TextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(@NotNull Editable editable) {
                activity.setDefaultName(buildDefaultName(activity, CellUpdateMode.values()[phoneCellTriggerTypeSpinner.getSelectedItemPosition()], lacListEnabledCheckBox.isChecked(),
                        lacListEditText.getText().toString(), cidListEnabledCheckBox.isChecked(), cidListEditText.getText().toString(),
                        connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }
        };

        // Shared by the list and connected/disconnected checkboxes: it refreshes enablement and
        // then the default name, since both depend on these boxes.
        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateViewState(phoneCellTriggerTypeSpinner, cellAreaLayout, lacListEnabledCheckBox, lacListEditText, lacPickerButton,
                        cidListEnabledCheckBox, cidListEditText, cidPickerButton, cidIgnoreListEnabledCheckBox, cidIgnoreListEditText, cidIgnorePickerButton,
                        wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox, forceCellUpdateCheckBox);

                activity.setDefaultName(buildDefaultName(activity, CellUpdateMode.values()[phoneCellTriggerTypeSpinner.getSelectedItemPosition()], lacListEnabledCheckBox.isChecked(),
                        lacListEditText.getText().toString(), cidListEnabledCheckBox.isChecked(), cidListEditText.getText().toString(),
                        connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }
        };

        // A change of mode shows or hides the area section and switches between the area names and
        // the every-change name.
        final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                updateViewState(phoneCellTriggerTypeSpinner, cellAreaLayout, lacListEnabledCheckBox, lacListEditText, lacPickerButton,
                        cidListEnabledCheckBox, cidListEditText, cidPickerButton, cidIgnoreListEnabledCheckBox, cidIgnoreListEditText, cidIgnorePickerButton,
                        wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox, forceCellUpdateCheckBox);

                activity.setDefaultName(buildDefaultName(activity, CellUpdateMode.values()[phoneCellTriggerTypeSpinner.getSelectedItemPosition()], lacListEnabledCheckBox.isChecked(),
                        lacListEditText.getText().toString(), cidListEnabledCheckBox.isChecked(), cidListEditText.getText().toString(),
                        connectedCheckBox.isChecked(), disconnectedCheckBox.isChecked()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        phoneCellTriggerTypeSpinner.setOnItemSelectedListener(itemSelectedListener);

        lacPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellLocationPickers.showLacPicker(activity, lacListEditText);
            }
        });

        cidPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellLocationPickers.showCellIdWithLacPicker(activity, cidListEditText);
            }
        });

        cidIgnorePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CellLocationPickers.showCellIdWithLacPicker(activity, cidIgnoreListEditText);
            }
        });

        // Validates on each edit. The result is not used here, because saveSettingsView reads the
        // field again with the same bounds.
        wakeDeviceIntervalEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60_000L, Long.MAX_VALUE, 300_000L);
            }
        });

        // Only enablement changes, because the wake options do not appear in the default name.
        wakeDeviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateViewState(phoneCellTriggerTypeSpinner, cellAreaLayout, lacListEnabledCheckBox, lacListEditText, lacPickerButton,
                        cidListEnabledCheckBox, cidListEditText, cidPickerButton, cidIgnoreListEnabledCheckBox, cidIgnoreListEditText, cidIgnorePickerButton,
                        wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox, forceCellUpdateCheckBox);
            }
        });

        lacListEditText.addTextChangedListener(textWatcher);
        cidListEditText.addTextChangedListener(textWatcher);
        cidIgnoreListEditText.addTextChangedListener(textWatcher);
        lacListEnabledCheckBox.setOnCheckedChangeListener(checkedListener);
        cidListEnabledCheckBox.setOnCheckedChangeListener(checkedListener);
        cidIgnoreListEnabledCheckBox.setOnCheckedChangeListener(checkedListener);
        connectedCheckBox.setOnCheckedChangeListener(checkedListener);
        disconnectedCheckBox.setOnCheckedChangeListener(checkedListener);

        // Sets the initial suggested name from the widget state just populated.
        activity.setDefaultName(buildDefaultName(activity, CellUpdateMode.values()[phoneCellTriggerTypeSpinner.getSelectedItemPosition()], lacListEnabledCheckBox.isChecked(),
                lacListEditText.getText().toString(), cidListEnabledCheckBox.isChecked(), cidListEditText.getText().toString(), connectedCheckBox.isChecked(),
                disconnectedCheckBox.isChecked()));

        // Subscribing may refresh the cell count; the button states are re-applied afterwards from
        // the collector's current state.
        registerCollectionListener(activity, layout);

        collectButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
    }

    /**
     * Changes only visibility and enabled state, never values. The area section is hidden outside
     * CELL_AREA mode, each list field and picker follows its checkbox, and the wake options follow
     * the wake checkbox.
     */
    private void updateViewState(@NotNull Spinner phoneCellTriggerTypeSpinner, @NotNull LinearLayout cellAreaLayout, @NotNull CheckBox lacListEnabledCheckBox,
            @NotNull EditText lacListEditText, @NotNull Button lacPickerButton, @NotNull CheckBox cidListEnabledCheckBox,
            @NotNull EditText cidListEditText, @NotNull Button cidPickerButton, @NotNull CheckBox cidIgnoreListEnabledCheckBox,
            @NotNull EditText cidIgnoreListEditText, @NotNull Button cidIgnorePickerButton, @NotNull CheckBox wakeDeviceCheckBox,
            @NotNull EditText wakeDeviceIntervalEditText, CheckBox turnScreenOnCheckBox, CheckBox forceCellUpdateCheckBox) {

        boolean inCellAreaMode = CellUpdateMode.values()[phoneCellTriggerTypeSpinner.getSelectedItemPosition()] == CellUpdateMode.CELL_AREA;
        cellAreaLayout.setVisibility(inCellAreaMode ? View.VISIBLE : View.GONE);
        lacListEditText.setEnabled(lacListEnabledCheckBox.isChecked());
        lacPickerButton.setEnabled(lacListEnabledCheckBox.isChecked());
        cidListEditText.setEnabled(cidListEnabledCheckBox.isChecked());
        cidPickerButton.setEnabled(cidListEnabledCheckBox.isChecked());
        cidIgnoreListEditText.setEnabled(cidIgnoreListEnabledCheckBox.isChecked());
        cidIgnorePickerButton.setEnabled(cidIgnoreListEnabledCheckBox.isChecked());
        wakeDeviceIntervalEditText.setEnabled(wakeDeviceCheckBox.isChecked());
        turnScreenOnCheckBox.setVisibility(wakeDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        forceCellUpdateCheckBox.setVisibility(wakeDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void fillSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout layout, @NotNull Trigger2 trigger) {
        // Drops the collector subscription, whose listener holds views from the previous layout.
        unregisterCollectionListener();
    }

    /**
     * Re-subscribes and refreshes the collect buttons, since collection may have started or
     * stopped while the view was away.
     */
    @Override
    public void updateSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout layout, @NotNull Trigger2 triggerUnderEdit) {
        registerCollectionListener(activity, layout);
        final Button collectButton = layout.findViewById(R.id.start_collect_cells_button);
        final Button stopCollectButton = layout.findViewById(R.id.stop_collect_cells_button);
        collectButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
    }

    /**
     * Does nothing if already subscribed. The listener captures the views of this layout, so it
     * must be removed with unregisterCollectionListener before the layout is rebuilt, as
     * createSettingsView and fillSettingsView do. The count is set immediately as well, so the
     * text is current before the first update arrives.
     */
    private void registerCollectionListener(@NotNull final TriggerActivity activity, @NotNull ViewGroup layout) {
        if (cellCollectionListener == null) {
            final TextView collectedCellsTextView = layout.findViewById(R.id.collected_cells_text_view);
            final Button collectButton = layout.findViewById(R.id.start_collect_cells_button);
            final Button stopCollectButton = layout.findViewById(R.id.stop_collect_cells_button);
            cellCollectionListener = new CellLocationCollector.CellLocationListener() {
                @Override
                public void onCollectionStateChanged() {
                    collectButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
                    stopCollectButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
                }

                @Override
                public void onCellLocationUpdated() {
                    collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));
                }
            };
            collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));
            CellLocationCollector.INSTANCE.addListener(cellCollectionListener);
        }
    }

    /**
     * Clearing the field allows the next registerCollectionListener call to subscribe again.
     */
    private void unregisterCollectionListener() {
        if (cellCollectionListener != null) {
            CellLocationCollector.INSTANCE.removeListener(cellCollectionListener);
            cellCollectionListener = null;
        }
    }

    @Override
    public void createSettingsView(@NotNull TriggerActivity activity, @NotNull LinearLayout layout) {
        // Starts a new view without the previous collector subscription.
        unregisterCollectionListener();
    }

    /**
     * Copies the widgets back into the fields. The spinners map positions to enum constants by
     * ordinal, and the interval is read with bounds 60 000 to Long.MAX_VALUE and 300 000 as the
     * default argument.
     */
    @Override
    public void saveSettingsView(@NotNull ViewGroup layout) {
        phoneCellMethod = ThemeStyle.values()[((Spinner) layout.findViewById(R.id.phone_cell_method_spinner)).getSelectedItemPosition()];
        phoneCellTriggerType = CellUpdateMode.values()[((Spinner) layout.findViewById(R.id.phone_cell_trigger_type_spinner)).getSelectedItemPosition()];
        lacListEnabled = ((CheckBox) layout.findViewById(R.id.lac_list_enabled_check_box)).isChecked();
        lacList = ((EditText) layout.findViewById(R.id.lac_list_edit_text)).getText().toString();
        cidListEnabled = ((CheckBox) layout.findViewById(R.id.cid_list_enabled_check_box)).isChecked();
        cidList = ((EditText) layout.findViewById(R.id.cid_list_edit_text)).getText().toString();
        cidIgnoreListEnabled = ((CheckBox) layout.findViewById(R.id.cid_ignore_list_enabled_check_box)).isChecked();
        cidIgnoreList = ((EditText) layout.findViewById(R.id.cid_ignore_list_edit_text)).getText().toString();
        connected = ((CheckBox) layout.findViewById(R.id.connected_check_box)).isChecked();
        disconnected = ((CheckBox) layout.findViewById(R.id.disconnected_check_box)).isChecked();
        wakeDevice = ((CheckBox) layout.findViewById(R.id.wake_device_check_box)).isChecked();
        wakeDeviceInterval = EditTextValidator.readDurationInRange((EditText) layout.findViewById(R.id.wake_device_interval_edit_text), 60_000L, Long.MAX_VALUE, 300_000L);
        turnScreenOn = ((CheckBox) layout.findViewById(R.id.turn_screen_on_check_box)).isChecked();
        forceCellUpdate = ((CheckBox) layout.findViewById(R.id.force_cell_update_check_box)).isChecked();
    }

    /**
     * Compares the superclass state and every persisted setting. The runtime fields (last cell,
     * listeners, handler, alarm intent) are left out, so a registered trigger equals an
     * unregistered copy with the same settings.
     */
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

        PhoneCellGsmTrigger that = (PhoneCellGsmTrigger) o;

        if (lacListEnabled != that.lacListEnabled) {
            return false;
        }
        if (cidListEnabled != that.cidListEnabled) {
            return false;
        }
        if (cidIgnoreListEnabled != that.cidIgnoreListEnabled) {
            return false;
        }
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
        if (!lacList.equals(that.lacList)) {
            return false;
        }
        if (!cidList.equals(that.cidList)) {
            return false;
        }
        return cidIgnoreList.equals(that.cidIgnoreList);
    }

    @Override
    public int hashCode() {
        // Hashes the same settings that equals compares, keeping the two consistent.
        int result = super.hashCode();
        result = 31 * result + phoneCellMethod.hashCode();
        result = 31 * result + phoneCellTriggerType.hashCode();
        result = 31 * result + (lacListEnabled ? 1 : 0);
        result = 31 * result + lacList.hashCode();
        result = 31 * result + (cidListEnabled ? 1 : 0);
        result = 31 * result + cidList.hashCode();
        result = 31 * result + (cidIgnoreListEnabled ? 1 : 0);
        result = 31 * result + cidIgnoreList.hashCode();
        result = 31 * result + (connected ? 1 : 0);
        result = 31 * result + (disconnected ? 1 : 0);
        result = 31 * result + (wakeDevice ? 1 : 0);
        // Folds the 64-bit interval into 32 bits by XOR-ing its high half into the low half, the
        // same way Long.hashCode does.
        result = 31 * result + (int) (wakeDeviceInterval ^ (wakeDeviceInterval >>> 32));
        result = 31 * result + (turnScreenOn ? 1 : 0);
        result = 31 * result + (forceCellUpdate ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(@NotNull StringMatcher stringMatcher) {
        // Searches the name and the three pattern lists; LAC, CID and ignore patterns can
        // therefore be found with the trigger filter.
        return stringMatcher.matches(getName(), lacList, cidList, cidIgnoreList);
    }

    @NotNull
    @Override
    public Set<SettingKey> getVariables() {
        // Adds the eight keys that fireCellChange sets before it runs the flows.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.LAC);
        result.add(Variables.CID);
        result.add(Variables.PSC);
        result.add(Variables.LAST_LAC);
        result.add(Variables.LAST_CID);
        result.add(Variables.LAST_PSC);
        result.add(Variables.CONNECTED);
        result.add(Variables.DISCONNECTED);
        return result;
    }

    @NotNull
    @Override
    public RequiredPermissions getRequiredPermissions(@NotNull ViewGroup viewGroup) {
        // On API 28 and later, READ_CALL_LOG is required along with coarse location; earlier
        // versions need only coarse location. The view group is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.READ_CALL_LOG);
        } else {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
        }
    }
}
