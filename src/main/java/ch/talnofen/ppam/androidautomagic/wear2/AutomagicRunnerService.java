/*
 * Runs as a started, sticky service that watches device state and forwards changes through
 * WearMessenger, and shows toast or image popups when asked. initLogging sets up java.util.logging
 * once per process: recent lines go to a MemoryLogHandler that getLogLines reads, and root-logger
 * output goes to a RemoteLogHandler. Each onStartCommand holds a partial wake lock, registers the
 * timezone, battery and power receivers and the three settings observers if they are not yet
 * registered, then handles a "/notificationOnScreen" request. onDestroy unregisters all of them.
 * Each settings observer keeps a snapshot of its table and sends only the keys whose value
 * differs.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.cache.ImageCache;
import ch.talnofen.ppam.androidautomagic.wear2.logging.LogFormat;
import ch.talnofen.ppam.androidautomagic.wear2.logging.MemoryLogHandler;
import ch.talnofen.ppam.androidautomagic.wear2.logging.RemoteLogHandler;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.CalendarHelper;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectEquality;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AutomagicRunnerService extends Service {
    private static final Logger logger = Logger.getLogger(AutomagicRunnerService.class.getName());
    /**
     * Process-wide flag, set before the handlers are built, so later calls to initLogging from any
     * new service instance do nothing.
     */
    private static boolean loggingReady;
    private static MemoryLogHandler logHandler;
    /**
     * These receiver and observer fields are null while unregistered; onStartCommand registers
     * only when they are null, and onDestroy sets them back to null.
     */
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver powerReceiver;
    private ContentObserver secureSettingsObserver;
    private ContentObserver globalSettingsObserver;
    private ContentObserver systemSettingsObserver;

    private BroadcastReceiver timezoneReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Because initLogging is static and guarded, a service recreated in the same process
        // reuses the handlers already installed.
        initLogging();
    }

    public static void initLogging() {
        if (!loggingReady) {
            loggingReady = true;

            logHandler = new MemoryLogHandler();
            // Each record becomes the LogFormat timestamp of its millis, a space, then the message
            // with its parameters filled in by formatMessage.
            logHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return LogFormat.formatTimestamp(record.getMillis()) + " " + formatMessage(record);
                }
            });
            logHandler.setLevel(Level.ALL);
            // Clearing this logger's handlers leaves the memory handler as its only one; by
            // default its records still pass up to the root logger's handlers as well.
            Logger ppamLogger = Logger.getLogger("ch.talnofen");
            Handler[] handlers = ppamLogger.getHandlers();
            for (Handler handler : handlers) {
                ppamLogger.removeHandler(handler);
            }
            ppamLogger.addHandler(logHandler);

            {
                // The root logger is emptied too, so after this step the remote handler added
                // below is its only handler.
                Handler[] rootHandlers = Logger.getLogger("").getHandlers();
                for (Handler handler : rootHandlers) {
                    Logger.getLogger("").removeHandler(handler);
                }
            }

            RemoteLogHandler remoteLogHandler = new RemoteLogHandler();
            remoteLogHandler.setLevel(Level.ALL);
            // Root level ALL lets FINE records pass, so the isLoggable(Level.FINE) checks in this
            // class return true unless a level is changed elsewhere.
            Logger.getLogger("").setLevel(Level.ALL);
            Logger.getLogger("").addHandler(remoteLogHandler);

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Logging initialised (20181025_212332_5d0bac6)");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Debug Log active");
            }
        }
    }

    /**
     * Before initLogging has run, logHandler is still null, so this returns an empty list instead
     * of reading from it.
     */
    public static ArrayList<String> getLogLines() {
        if (loggingReady) {
            return logHandler.getLines();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock starts as null so the finally block releases it only if newWakeLock succeeded.
        PowerManager.WakeLock wl = null;
        try {
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ARS onStartCommand");
            // Acquired with no timeout; the finally block is what releases it on every exit,
            // including exceptions.
            wl.acquire();

            // A null intent is what a START_STICKY restart delivers, so it is only logged and the
            // registrations below still run.
            if (intent != null) {
                if (logger.isLoggable(Level.FINE)) {
                    String action = intent.getAction();
                    logger.log(Level.FINE, "ARS received action " + (action != null ? action : ""));
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "ARS probably restarted");
                }
            }

            // Registration happens here and not in onCreate; the null checks make repeated start
            // commands register each receiver only once.
            if (timezoneReceiver == null) {
                registerTimezoneReceiver();
            }


            // Both the battery and power receivers are keyed on batteryReceiver alone, so they are
            // always registered together.
            if (batteryReceiver == null) {
                registerBatteryReceiver();
                registerPowerReceiver();
            }

            // All three observers are keyed on systemSettingsObserver; each one reads its first
            // snapshot while it is being built.
            if (systemSettingsObserver == null) {
                systemSettingsObserver = createSettingsObserver(this, EventScope.SYSTEM, Settings.System.CONTENT_URI);
                globalSettingsObserver = createSettingsObserver(this, EventScope.GLOBAL, Settings.Global.CONTENT_URI);
                secureSettingsObserver = createSettingsObserver(this, EventScope.SECURE, Settings.Secure.CONTENT_URI);
            }

            if (intent != null) {
                if ("/notificationOnScreen".equals(intent.getAction())) {
                    // The payload is one CSV line parsed by ListParser. If the extra is absent or
                    // a field is missing or not numeric, the exception goes to the catch below,
                    // which logs it.
                    byte[] data = intent.getByteArrayExtra("data");

                    ArrayList<String> values = ListParser.parseLine(new String(data));

                    // parseBoolean yields true only for "true", ignoring case; any other first
                    // field takes the image branch.
                    boolean isAToast = Boolean.parseBoolean(values.get(0));

                    if (isAToast) {
                        // Text layout: index 1 is the text, index 2 the duration flag, and indexes
                        // 3 to 5 the optional x, y and gravity.
                        String notificationText = values.get(1);
                        boolean isLong = Boolean.parseBoolean(values.get(2));

                        int length = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(getApplicationContext(), notificationText, length);

                        // Once the list holds more than 3 fields, all of indexes 3, 4 and 5 are
                        // read, so a line of 4 or 5 fields throws and is logged.
                        if (values.size() > 3) {
                            int x = Integer.parseInt(values.get(3));
                            int y = Integer.parseInt(values.get(4));
                            int gravity = Integer.parseInt(values.get(5));

                            toast.setGravity(gravity, x, y);
                        }

                        toast.show();
                    } else {
                        // Image layout: index 2 is the cached image uid, 3 the duration flag, 4
                        // the aspect flag, 5 and 6 the pixel size, 7 the opacity, and 8 to 10 the
                        // optional position.
                        String imageUid = values.get(2);
                        boolean isLong = Boolean.parseBoolean(values.get(3));
                        boolean ignoreAspectRatio = Boolean.parseBoolean(values.get(4));
                        double width = Double.parseDouble(values.get(5));
                        double height = Double.parseDouble(values.get(6));
                        double opacity = Double.parseDouble(values.get(7));

                        int length = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        Toast toast = new Toast(this);

                        // Inflated with a null parent, so the layout params of the root view are
                        // not applied; the image view gets explicit params below.
                        View customView = inflater.inflate(R.layout.custom_appwidget, null);

                        ImageView imageView = (ImageView) customView.findViewById(R.id.image_view);
                        imageView.setImageBitmap(ImageCache.get(imageUid));
                        // FIT_XY stretches the bitmap to fill the width and height exactly, while
                        // FIT_CENTER keeps its proportions inside them.
                        imageView.setScaleType(ignoreAspectRatio ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
                        // The doubles are truncated to whole pixels, for example 120.7 becomes
                        // 120.
                        imageView.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) height));

                        toast.setView(customView);
                        toast.setDuration(length);
                        // Opacity is scaled to the 0 to 255 alpha range, for example 0.5 gives
                        // 127.5, which the cast turns into 127.
                        imageView.setImageAlpha((int) (255 * opacity));

                        if (values.size() > 8) {
                            int x = Integer.parseInt(values.get(8));
                            int y = Integer.parseInt(values.get(9));
                            int gravity = Integer.parseInt(values.get(10));

                            toast.setGravity(gravity, x, y);
                        }

                        toast.show();
                    }
                }
            }

            // Both the normal and the failing path return START_STICKY, so a bad request does not
            // change the restart policy.
            return START_STICKY;
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "ARS failed to handle intent " + intent, e);
            }

            return START_STICKY;
        } finally {
            if (wl != null) {
                // The release has its own try so an error here is logged rather than thrown out of
                // finally, where it would replace the return value.
                try {
                    wl.release();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "ARS failed to release wake lock", e);
                    }
                }
            }
        }
    }


    protected void registerTimezoneReceiver() {
        timezoneReceiver = new BroadcastReceiver() {
            // Seeded with the zone that is current at registration and updated only when a
            // different ID arrives.
            private String lastTimeZoneId = TimeZone.getDefault().getID();

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    String timeZoneId = TimeZone.getDefault().getID();
                    // A broadcast that leaves the default zone ID unchanged is ignored, so the two
                    // helpers below are reset only on a real change.
                    if (!ObjectEquality.equal(lastTimeZoneId, timeZoneId)) {
                        lastTimeZoneId = timeZoneId;

                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Timezone changes to " + timeZoneId + ".");
                        }

                        CalendarHelper.resetTimeZone();
                        LogFormat.onTimeZoneChanged();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        registerReceiver(timezoneReceiver, filter);
    }


    @Override
    public void onDestroy() {
        // Each unregister has its own try, so one failure is logged without skipping the rest; a
        // field is set back to null only after its unregister succeeds.
        super.onDestroy();

        try {
            if (timezoneReceiver != null) {
                unregisterReceiver(timezoneReceiver);
                timezoneReceiver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }

        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }

        try {
            if (powerReceiver != null) {
                unregisterReceiver(powerReceiver);
                powerReceiver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }

        try {
            if (systemSettingsObserver != null) {
                getContentResolver().unregisterContentObserver(systemSettingsObserver);
                systemSettingsObserver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }

        try {
            if (globalSettingsObserver != null) {
                getContentResolver().unregisterContentObserver(globalSettingsObserver);
                globalSettingsObserver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }

        try {
            if (secureSettingsObserver != null) {
                getContentResolver().unregisterContentObserver(secureSettingsObserver);
                secureSettingsObserver = null;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not properly destroy runner service", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    protected void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {

            // The -1 defaults match the getIntExtra fallbacks below. The sticky battery broadcast
            // that arrives on registration is therefore sent, unless both extras are missing.
            int lastBatteryLevel = -1;
            int lastBatteryStatus = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                    // Only level or status changes are forwarded; for example level 80 and status
                    // 2 arriving again with a new voltage sends nothing.
                    if (lastBatteryLevel != batteryLevel || lastBatteryStatus != status) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "Sending battery update (" + batteryLevel + ", " + status + ")");
                        }
                        // The whole intent is sent as an intent-scheme URI, turned into bytes with
                        // the platform default charset.
                        WearMessenger.sendMessageAsync(context, null, "/stickyBroadcastIntent", intent.toUri(Intent.URI_INTENT_SCHEME).getBytes());
                        lastBatteryStatus = status;
                        lastBatteryLevel = batteryLevel;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(batteryReceiver, filter);
    }

    protected void registerPowerReceiver() {
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Registering a null receiver registers nothing and just returns the current
                    // sticky battery intent, or null if there is none.
                    Intent ibatteryStatus = registerReceiver(null, ifilter);

                    // Both messages go in one batch, with the battery snapshot first and the power
                    // event second.
                    ArrayList<WearMessenger.MessagePayload> messages = new ArrayList<>();

                    // Without a battery snapshot, only the power event message is sent.
                    if (ibatteryStatus != null) {

                        int status = ibatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        int batteryLevel = ibatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "Sending battery power update (" + batteryLevel + ", " + status + ")");
                        }
                        messages.add(new WearMessenger.MessagePayload("/stickyBroadcastIntent", ibatteryStatus.toUri(Intent.URI_INTENT_SCHEME).getBytes()));
                    }

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Sending power " + (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) ? "connected" : "disconnected"));
                    }
                    // The power event uses "/broadcastIntent", while battery snapshots use
                    // "/stickyBroadcastIntent".
                    messages.add(new WearMessenger.MessagePayload("/broadcastIntent", intent.toUri(Intent.URI_INTENT_SCHEME).getBytes()));

                    WearMessenger.sendMessagesAsync(context, null, messages);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(powerReceiver, filter);
    }

    /**
     * new Handler() binds to the looper of the calling thread; onStartCommand runs on the main
     * thread, so onChange callbacks run there too.
     */
    private static ContentObserver createSettingsObserver(Context context, EventScope type, Uri uri) {
        ContentObserver settingsObserver = new ContentObserver(new android.os.Handler()) {

            private HashMap<String, String> cachedSettings = new HashMap<>();

            {
                cachedSettings = readSettings(context, type, uri, cachedSettings, false);
            }

            @Override
            public void onChange(boolean selfChange, Uri changedUri) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Change detected in " + changedUri);
                }
                cachedSettings = readSettings(context, type, uri, cachedSettings, true);
            }

            @Override
            public void onChange(boolean selfChange) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Change detected in " + uri);
                }
                cachedSettings = readSettings(context, type, uri, cachedSettings, true);
            }
        };

        // notifyForDescendants is true, so a change to any single setting URI under this table
        // triggers the observer.
        context.getContentResolver().registerContentObserver(uri, true, settingsObserver);

        return settingsObserver;
    }

    /**
     * Reads every row into a new map and, when sendSettings is true, sends each key whose value
     * differs from cachedSettings. The returned map becomes the caller's new cache. Keys that
     * disappear from the table are not reported, because only the new entries are walked.
     */
    private static HashMap<String, String> readSettings(Context context, EventScope type, Uri uri, HashMap<String, String> cachedSettings, boolean sendSettings) {
        ContentResolver contentResolver = context.getContentResolver();
        HashMap<String, String> newSettings = new HashMap<>();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        // A null cursor gives an empty map, which then replaces the cache; on the next successful
        // read every key counts as changed, with an empty old value.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // column 1 holds the setting name, column 2 its value
                    newSettings.put(cursor.getString(1), cursor.getString(2));
                    cursor.moveToNext();
                }
            }
            // The cursor is closed only when the query returned one.
            cursor.close();
        }

        if (sendSettings) {
            for (Map.Entry<String, String> entry : newSettings.entrySet()) {
                String value = entry.getValue();
                String oldValue = cachedSettings.get(entry.getKey());
                // Compared with ObjectEquality.equal, so a key that is new in this read counts as
                // a change, since its old value is null.
                if (!ObjectEquality.equal(value, oldValue)) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Settings change detected " + type + "/" + entry.getKey() + " (" + oldValue + "-->" + value + ")");
                    }

                    // Nulls become empty strings only after logging, so the log shows null but the
                    // message does not. For example, a new key x with value 1 sends fields SYSTEM,
                    // x, empty and 1.
                    if (oldValue == null) {
                        oldValue = "";
                    }
                    if (value == null) {
                        value = "";
                    }

                    WearMessenger.sendMessageAsync(context, null, "/systemSettingChanged",
                            ListParser.joinFieldsRaw(Arrays.asList(type.name(), entry.getKey(), oldValue, value)).getBytes());
                }
            }
        }

        return newSettings;
    }
}
