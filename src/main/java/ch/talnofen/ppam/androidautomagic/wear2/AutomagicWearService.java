/*
 * Receives Wearable data-layer messages and peer events on the watch and acts on them: a
 * recognised message path selects one action, such as vibrating, waking the screen, switching
 * wifi, caching a notification image, showing or removing widget overlays, reading or writing
 * Android settings, launching voice input or returning the log. Paths that answer the sender take
 * a message id from the path and reply asynchronously through WearMessenger on "/return/<id>", or
 * on "/returnException/<id>" when handling throws. Overlay display is split between a background
 * fetch thread and the main handler, which coordinate through the overlayThreads map keyed by
 * overlay id. startRunnerService is called on peer connection and for two message paths.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import ch.talnofen.ppam.androidautomagic.cache.ImageCache;
import ch.talnofen.ppam.androidautomagic.wear2.logging.LogFormat;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ThrowableUtil;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.vibration.VibrationPatternParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class AutomagicWearService extends WearableListenerService {

    private static final Logger logger = Logger.getLogger(AutomagicWearService.class.getName());

    /**
     * Maps each overlay id to the one fetch thread that may still show that overlay. Threads
     * compare the entry against themselves by identity. A newer show for the same id replaces the
     * entry, and a hide or remove-all deletes it. Either change makes an older thread give up at
     * its next check or skip its posted display step. Reads happen on fetch threads and writes
     * happen on both fetch threads and the main handler, so a concurrent map is used.
     */
    private final ConcurrentHashMap<String, Thread> overlayThreads = new ConcurrentHashMap<>();

    /**
     * Holds only the partial wake lock of the most recent message. Each call to onMessageReceived
     * overwrites it with a new lock, and each lock ends through its own timeout.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Logging is set up here, before any message or peer callback can log.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AutomagicRunnerService.initLogging();
    }

    /**
     * Data item changes are only logged. No data item is read from the buffer.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "AWS data changed");
        }
    }

    /**
     * Dispatches on the message path with an if/else chain, so at most one branch runs for a
     * message, and an unknown path runs none. Parsing, lookup and platform errors thrown anywhere
     * in the chain all reach the single catch at the end.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // A null path becomes an empty string. That keeps equals and startsWith from failing, and
        // an empty path matches no branch.
        String path = Preconditions.firstNonNull(messageEvent.getPath(), "");

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "AWS message received " + path);
        }

        // A partial wake lock with a 5000 ms timeout keeps the CPU running while the message is
        // handled. It is never released explicitly, so it ends when the timeout expires.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire(5000);

        // Stays null for the fire-and-forget paths, so a failure there is only logged. Paths that
        // expect a reply set it before parsing, so a parse error is still reported back under
        // their id.
        String messageIdToReturn = null;
        try {

            if ("/automagicOnPhoneStarted".equals(path)) {
                // Registering with a null receiver returns the current sticky battery broadcast
                // without subscribing. That intent is serialised as an intent-scheme URI and sent
                // back to the node that sent the message.
                Intent intentBatteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (intentBatteryStatus != null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Sending initial battery information");
                    }
                    WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/stickyBroadcastIntent", intentBatteryStatus.toUri(Intent.URI_INTENT_SCHEME).getBytes());
                }

                startRunnerService();
            } else if ("/start".equals(path)) {
                startRunnerService();
            } else if ("/vibrate".equals(path)) {
                // The payload text is turned into a timing array. A repeat index of -1 plays the
                // pattern once.
                long[] millis = VibrationPatternParser.parse(new String(messageEvent.getData()));
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(millis, -1);
            } else if ("/turnScreenOn".equals(path)) {
                // Payload fields by position: brightness flag, duration in milliseconds,
                // keep-on-after-release flag. A payload with fewer than three fields throws out of
                // parts.get and is only logged.
                final ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));
                final boolean bright = Boolean.parseBoolean(parts.get(0));
                final long duration = Long.parseLong(parts.get(1));
                final boolean keepOnAfterRelease = Boolean.parseBoolean(parts.get(2));

                // Example: bright=true and keepOnAfterRelease=false give SCREEN_BRIGHT_WAKE_LOCK |
                // ACQUIRE_CAUSES_WAKEUP. keepOnAfterRelease=true adds ON_AFTER_RELEASE on top of
                // that.
                int levelAndFlags = bright ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;

                levelAndFlags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
                if (keepOnAfterRelease) {
                    levelAndFlags |= PowerManager.ON_AFTER_RELEASE;
                }
                // The lock is local and acquired with a timeout, so it releases itself after the
                // requested duration.
                final PowerManager.WakeLock localWakeLock = powerManager.newWakeLock(levelAndFlags, path);
                localWakeLock.acquire(duration);
            } else if ("/setWifiState".equals(path)) {
                // Only the first field is used, as the enabled flag.
                final ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));
                final boolean enabled = Boolean.parseBoolean(parts.get(0));

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                // Also turn off the clockwork wifi setting if present
                if (!enabled && android.provider.Settings.System.getString(getContentResolver(), "clockwork_wifi_setting") != null) {
                    android.provider.Settings.System.putString(getContentResolver(), "clockwork_wifi_setting", "off");
                }

                // When wifi is being enabled, a full-mode wifi lock is taken and released at once.
                wifiManager.setWifiEnabled(enabled);

                if (enabled) {
                    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "set wifi state");
                    wifiLock.acquire();
                    wifiLock.release();
                }
            } else if ("/notificationOnScreen".equals(path)) {
                // The raw bytes are kept because the runner service later receives them unchanged,
                // whichever branch runs.
                byte[] data = messageEvent.getData();

                final ArrayList<String> parts = ListParser.parseLine(new String(data));
                // Field 0 says whether this replaces an existing notification. Only a new
                // notification reads field 2, the image id, and fetches an image.
                final boolean isReplace = Boolean.parseBoolean(parts.get(0));

                if (!isReplace) {
                    final String imageId = parts.get(2);
                    Bitmap bitmap = null;
                    final int maxAttempts = 5;
                    // Up to 5 attempts. Each failed fetch sleeps 1000 ms, so the wait lasts about
                    // 5 s plus the time spent fetching. The loop breaks after the first fetch that
                    // does not throw, even if decodeStream returns null.
                    for (int attempt = 0; attempt < maxAttempts; attempt++) {
                        try {
                            InputStream bis = WearMessenger.fetchAssetStream(this, 1000, 1000, messageEvent.getSourceNodeId(), imageId, "image", true);
                            bitmap = BitmapFactory.decodeStream(bis);
                            break;
                        } catch (IOException e) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Notification image is not ready yet");
                            }
                            ThreadUtils.sleep(1000L);
                        }
                    }
                    if (bitmap == null) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Did not receive notification image within time");
                        }
                    }
                    // The cache entry is written even when bitmap is null after all attempts fail.
                    ImageCache.put(imageId, bitmap);
                }

                // Whether or not an image was fetched, the full payload goes to
                // AutomagicRunnerService under the same action name.
                Intent intent = new Intent(this, AutomagicRunnerService.class);
                intent.setAction("/notificationOnScreen");
                intent.putExtra("data", data);
                startService(intent);

            } else if ("/showCustomWidgetOverlay".equals(path)) {
                // Fields by position: id, name, image id, clickable, touchable, opacity, gravity,
                // x, y, width, height, full screen, suppressed package list. Fields 13 to 15 are
                // optional. Fewer than 13 fields throws and the overlay is not scheduled.
                final ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));
                final String overlayId = parts.get(0);
                final String overlayName = parts.get(1);
                final String imageId = parts.get(2);
                final boolean clickable = Boolean.parseBoolean(parts.get(3));
                final boolean touchable = Boolean.parseBoolean(parts.get(4));
                final double opacity = Double.parseDouble(parts.get(5));
                final int gravity = Integer.parseInt(parts.get(6));
                final double x = Double.parseDouble(parts.get(7));
                final double y = Double.parseDouble(parts.get(8));
                final double width = Double.parseDouble(parts.get(9));
                final double height = Double.parseDouble(parts.get(10));
                final boolean fullScreen = Boolean.parseBoolean(parts.get(11));
                // Field 12 is itself a list, parsed a second time into package names.
                final ArrayList<String> suppressedPackageNames = ListParser.parseLine(parts.get(12), true);
                // Defaults for older, shorter payloads. roundCorners is true when there are 13 or
                // fewer fields. hasBorder is false when there are fewer than 15. allowOverDragging
                // is true when there are fewer than 16. Example: a 14-field payload gives
                // roundCorners from field 13, no border, and allowOverDragging=true.
                final boolean roundCorners = parts.size() <= 13 || Boolean.parseBoolean(parts.get(13));
                final boolean hasBorder = parts.size() >= 15 && Boolean.parseBoolean(parts.get(14));
                final boolean allowOverDragging = parts.size() < 16 || parts.size() >= 16 && Boolean.parseBoolean(parts.get(15));

                // Used only to stamp the log lines of this show request.
                final long startTime = System.currentTimeMillis();
                // The image may not be ready on the sending side yet, so the fetch is retried on
                // its own thread. That keeps the callback from blocking for up to a minute.
                Thread showOverlayThread = new Thread() {
                    @Override
                    public void run() {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Starting to wait for overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                        }

                        // Up to 60 attempts, each followed by a 1000 ms sleep on failure, so a
                        // show request waits at most about a minute plus fetch time.
                        final int maxAttempts = 60;
                        for (int attempt = 0; attempt < maxAttempts; attempt++) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Starting to wait for overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                            }

                            // Ownership check before each fetch. If the id no longer maps to this
                            // thread, a hide, a remove-all or a newer show has taken over, and
                            // this thread stops without showing anything.
                            if (!overlayThreads.containsKey(overlayId) || overlayThreads.get(overlayId) !=  this) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Stopping to wait for overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                                }

                                return;
                            }

                            try {
                                // The current service instance is passed as the context, since
                                // this runs inside the anonymous thread.
                                InputStream bis = WearMessenger.fetchAssetStream(AutomagicWearService.this, 1000, 1000, messageEvent.getSourceNodeId(), imageId, "image", true);
                                final Bitmap bitmap = BitmapFactory.decodeStream(bis);

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Got overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                                }

                                // Captured so the main-thread runnable can compare the map entry
                                // with this thread. Inside the Runnable, "this" would refer to the
                                // Runnable instead.
                                final Thread self = this;
                                // The overlay is shown on the main thread via the shared handler.
                                // Hide and remove-all requests are posted to the same handler, so
                                // they run in order with this step.
                                AutomagicWearApplication.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.log(Level.FINE, "Going to show overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                                        }

                                        // The entry may have been removed by a hide or remove-all
                                        // or replaced by a newer show while the bitmap was being
                                        // fetched. Showing only while the id still maps to this
                                        // thread keeps a late or stale image from appearing.
                                        if (overlayThreads.get(overlayId) == self) {
                                            try {
                                                WidgetOverlay.show(AutomagicWearService.this, new WidgetOverlay.OverlayData(bitmap,
                                                                                                                            overlayId,
                                                                                                                            overlayName,
                                                                                                                            gravity,
                                                                                                                            x,
                                                                                                                            y,
                                                                                                                            width,
                                                                                                                            height,
                                                                                                                            hasBorder,
                                                                                                                            opacity,
                                                                                                                            clickable,
                                                                                                                            touchable,
                                                                                                                            allowOverDragging,
                                                                                                                            fullScreen,
                                                                                                                            suppressedPackageNames,
                                                                                                                            roundCorners));

                                                if (logger.isLoggable(Level.FINE)) {
                                                    logger.log(Level.FINE, "Overlay data shown: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                                                }
                                            } catch (Exception e) {
                                                if (logger.isLoggable(Level.SEVERE)) {
                                                    logger.log(Level.SEVERE, "Could not show overlay data: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")", e);
                                                }
                                            }

                                            // Two-argument remove clears the entry only if it
                                            // still maps to this thread. It runs even after a
                                            // failed show, so the id is freed either way.
                                            overlayThreads.remove(overlayId, self);
                                        }
                                    }
                                });
                                // The thread ends once display has been handed to the main thread.
                                // The outer method has long since returned by then.
                                return;
                            } catch (IOException e) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Widget image is not ready yet: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                                }
                                ThreadUtils.sleep(1000L);
                            }
                        }

                        // Reached only when all attempts fail. The entry is removed only if it
                        // still belongs to this thread, so a newer show for the same id keeps its
                        // entry.
                        if (overlayThreads.containsKey(overlayId)) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.log(Level.WARNING, "Did not receive widget image within time: " + imageId + " (" + LogFormat.formatTimestamp(startTime) + ")");
                            }
                            overlayThreads.remove(overlayId, this);
                        }
                    }
                };

                // The entry must exist before the thread starts. Otherwise the first ownership
                // check could find no entry and the thread would quit at once.
                overlayThreads.put(overlayId, showOverlayThread);
                showOverlayThread.start();
            } else if ("/hideCustomWidgetOverlay".equals(path)) {
                // Only field 0, the overlay id, is used.
                final ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));
                final String overlayId = parts.get(0);

                // Removing the entry here stops a pending fetch thread at its next check. It also
                // makes an already posted show step for this id skip display. The hide then runs
                // on the main thread.
                AutomagicWearApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Runnable showOverlayThread = overlayThreads.remove(overlayId);
                            WidgetOverlay.hide(AutomagicWearService.this, overlayId);
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not hide overlay " + overlayId, e);
                            }
                        }
                    }
                });
            } else if ("/removeAllCustomWidgetOverlays".equals(path)) {
                // Clearing every entry makes every pending fetch thread and posted show step give
                // up before all overlays are removed.
                AutomagicWearApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            overlayThreads.clear();
                            WidgetOverlay.removeAll(AutomagicWearService.this);
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not remove the overlays", e);
                            }
                        }
                    }
                });
            } else if ("/removeAllCustomWidgetOverlayPreviews".equals(path)) {
                // Only the map entry under the "$$$preview$$$" key is dropped, and other overlays
                // keep their fetch threads.
                AutomagicWearApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            overlayThreads.remove("$$$preview$$$");
                            WidgetOverlay.removeAllPreviews(AutomagicWearService.this);
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not remove the overlay previews", e);
                            }
                        }
                    }
                });
            } else if (path.startsWith("/getSystemSetting/")) {
                // The message id is everything after the second slash. Example:
                // "/getSystemSetting/42" has its second slash at index 17, giving "42". This also
                // applies to the other reply paths below.
                String messageId = path.substring(path.indexOf('/', 1) + 1);
                messageIdToReturn = messageId;

                ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));

                // Fields by position: scope name, then setting name. An unknown scope name throws
                // from valueOf, and the error goes back on the exception path.
                final EventScope scope = EventScope.valueOf(parts.get(0));
                final String type = parts.get(1);

                String value;
                // Any scope other than SYSTEM or GLOBAL reads from Settings.Secure.
                if (scope == EventScope.SYSTEM) {
                    value = android.provider.Settings.System.getString(getContentResolver(), type);
                } else if (scope == EventScope.GLOBAL) {
                    value = android.provider.Settings.Global.getString(getContentResolver(), type);
                } else {
                    value = android.provider.Settings.Secure.getString(getContentResolver(), type);
                }

                // A missing setting (null) is sent as an empty payload, so the sender cannot tell
                // it apart from an empty value.
                WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/return/" + messageId, Preconditions.firstNonNull(value, "").getBytes());
            } else if (path.startsWith("/setSystemSetting/")) {
                String messageId = path.substring(path.indexOf('/', 1) + 1);
                messageIdToReturn = messageId;

                ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));

                final EventScope scope = EventScope.valueOf(parts.get(0));
                final String type = parts.get(1);
                final String value = parts.get(2);

                // Only SYSTEM scope is written, and the reply carries the previous value. Other
                // scopes write nothing and reply with an empty payload.
                String result = "";
                if (scope == EventScope.SYSTEM) {
                    result = android.provider.Settings.System.getString(getContentResolver(), type);
                    android.provider.Settings.System.putString(getContentResolver(), type, value);
                }

                WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/return/" + messageId, Preconditions.firstNonNull(result, "").getBytes());
            } else if (path.startsWith("/getSystemSettingsByCategory/")) {
                String messageId = path.substring(path.indexOf('/', 1) + 1);
                messageIdToReturn = messageId;

                String scopeAsString = new String(messageEvent.getData());

                final EventScope scope = EventScope.valueOf(scopeAsString);

                android.content.ContentResolver contentResolver = getContentResolver();
                // System is the starting value, so a scope not covered by the switch reads the
                // system table.
                Uri uriToRead = android.provider.Settings.System.CONTENT_URI;
                switch (scope) {
                    case SYSTEM:
                        uriToRead = android.provider.Settings.System.CONTENT_URI;
                        break;
                    case SECURE:
                        uriToRead = android.provider.Settings.Secure.CONTENT_URI;
                        break;
                    case GLOBAL:
                        uriToRead = android.provider.Settings.Global.CONTENT_URI;
                        break;
                }

                ArrayList<ArrayList<?>> result = new ArrayList<>();

                // Null projection, selection and ordering query every row and column. Each row
                // then yields columns 1 and 2, by position, as a name and value pair.
                Cursor cursor = contentResolver.query(uriToRead, null, null, null, null);
                if (cursor != null) {
                    // An empty table skips the loop, and an empty record list is sent.
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(1);
                            String value = cursor.getString(2);
                            ArrayList<String> entry = new ArrayList<>(Arrays.asList(name, value));
                            result.add(entry);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // The records are joined with "," as the separator and sent as a single reply.
                WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/return/" + messageId, ListParser.joinRecords(result, ",").getBytes());
            } else if (path.startsWith("/getVoiceInput/")) {
                String messageId = path.substring(path.indexOf('/', 1) + 1);
                messageIdToReturn = messageId;

                // Field 0 is the language and field 1 is the prompt. Both are passed to the
                // activity unchanged.
                ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()));

                // A bright screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on before
                // the speech activity opens. It ends through its 5000 ms timeout.
                final PowerManager.WakeLock voiceInputWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "/getVoiceInput");
                voiceInputWakeLock.acquire(5000);

                // Nothing is sent back from here when this succeeds. The source node id and
                // message id go to the activity instead.
                Intent intent = new Intent(this, InputSpeechWearActivity.class);
                intent.putExtra("source_node_id", messageEvent.getSourceNodeId());
                intent.putExtra("message_id", messageId);
                intent.putExtra("language", parts.get(0));
                intent.putExtra("prompt", parts.get(1));
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (path.startsWith("/getLog/")) {
                String messageId = path.substring(path.indexOf('/', 1) + 1);
                messageIdToReturn = messageId;

                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gis = new GZIPOutputStream(bos);
                // The log lines are joined into one text and gzip-compressed in memory.
                gis.write(ListParser.joinFieldsRaw(AutomagicRunnerService.getLogLines()).getBytes());
                // close() writes the gzip trailer into bos. Reading the bytes before closing would
                // send an incomplete stream.
                gis.close();
                WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/return/" + messageId, bos.toByteArray());
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "AWS could not process message: " + path, e);
            }
            if (messageIdToReturn != null) {
                String stacktrace = ThrowableUtil.getStackTrace(e);
                // The reply carries two fields, the exception message and the full stack trace, on
                // the "/returnException/" path for the same message id.
                WearMessenger.sendMessageAsync(getApplicationContext(), new WearMessenger.NodeRef(messageEvent.getSourceNodeId()), "/returnException/" + messageIdToReturn, ListParser.joinFieldsRaw(Arrays.asList(e.getMessage(), stacktrace)).getBytes());
            }
        }
    }

    /**
     * A newly connected peer starts the runner service, the same as a "/start" message.
     */
    @Override
    public void onPeerConnected(Node peer) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "AWS peer connected " + peer);
        }

        startRunnerService();
    }

    /**
     * Sent as a plain start intent with no action, unlike the "/notificationOnScreen" forward,
     * which sets an action and data.
     */
    private void startRunnerService() {
        startService(new Intent(this, AutomagicRunnerService.class));
    }

    /**
     * A disconnect is only logged. Running overlay threads and the runner service are left as they
     * are.
     */
    @Override
    public void onPeerDisconnected(Node peer) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "AWS peer disconnected " + peer);
        }
    }

}
