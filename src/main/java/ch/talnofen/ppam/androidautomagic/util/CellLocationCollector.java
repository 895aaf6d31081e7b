/*
 * A single shared instance that, while running, records distinct GSM cells (LAC plus CID) reported
 * by TelephonyManager. It keeps them in a bounded, insertion-ordered set and tells registered
 * listeners when cells change and when collection starts or stops. startCollecting posts an
 * ongoing notification whose tap sends a stop action to ActionManagerService, creates a Handler,
 * and registers a PhoneStateListener with the event mask from the ThemeStyle. stopCollecting
 * cancels the notification and unregisters the listener. Cell updates reach listeners by being
 * posted through the Handler. The set is guarded by synchronizing on itself, and readers receive
 * copies.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellGsmTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CellLocationCollector {

    private static final Logger LOG = Logger.getLogger(CellLocationCollector.class.getName());

    public static final CellLocationCollector INSTANCE = new CellLocationCollector();

    /**
     * The same value serves as the notification id and the PendingIntent request code, so start
     * and stop refer to the same notification.
     */
    private static final int NOTIFICATION_ID = 123162313;

    /**
     * Entries are keyed by LAC and CID only and kept in insertion order. Because a known cell is
     * removed and re-added, the oldest entry is always the cell seen least recently, and each
     * entry's timestamp is when its cell was last seen.
     */
    private final LinkedHashSet<CellLocationEntry> cellLocations;

    private CellLocationCollector() {
        cellLocations = new LinkedHashSet<>();
        listeners = new ArrayList<>();
    }

    /**
     * Non-null exactly while collecting. isCollecting and the guard in startCollecting both depend
     * on this.
     */
    private PhoneStateListener phoneStateListener;

    private Handler handler;

    public LinkedHashSet<CellLocationEntry> getCellLocations() {
        synchronized (cellLocations) {
            // The copy is made under the lock, so callers can iterate over it while the phone
            // listener keeps changing the live set.
            return new LinkedHashSet<>(cellLocations);
        }
    }

    private ArrayList<CellLocationListener> listeners;

    public void addListener(CellLocationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CellLocationListener listener) {
        listeners.remove(listener);
    }

    private void notifyCellLocationUpdated() {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (CellLocationListener listener : new ArrayList<>(listeners)) {
            listener.onCellLocationUpdated();
        }
    }

    private void notifyCollectionStateChanged() {
        for (CellLocationListener listener : new ArrayList<>(listeners)) {
            listener.onCollectionStateChanged();
        }
    }

    /**
     * A second call while already collecting registers nothing and posts no new notification, but
     * it still notifies listeners of the state. The calling thread needs a Looper, because new
     * Handler() binds to that thread's Looper.
     */
    public void startCollecting(final ActionManagerService actionManagerService,
                                final ThemeStyle style) {
        if (phoneStateListener == null) {
            final NotificationManager notificationManager
                    = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(actionManagerService, ActionManagerService.class);
            intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_COLLECTING_PHONE_CELL_GSM");
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code
            // before this one is created.
            PendingIntent pendingIntent = PendingIntent.getService(
                    actionManagerService,
                    NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManagerService);
            builder.setSmallIcon(R.drawable.ic_stat_celltower);
            builder.setTicker((CharSequence) actionManagerService.getString(R.string.collecting_gsm_cells_notification_title,
                    LocalizedLabels.getLabel("PhoneCellMethod." + style.name())));
            builder.setContentTitle((CharSequence) actionManagerService.getString(R.string.collecting_gsm_cells_notification_title,
                    LocalizedLabels.getLabel("PhoneCellMethod." + style.name())));
            builder.setContentText((CharSequence) actionManagerService.getString(R.string.collecting_cells_notification_message));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // On API 26 and later the notification needs a channel, so NotificationHelper sets up
            // the low-importance "CELL_COLLECTION" channel on the builder before build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(actionManagerService, builder, "CELL_COLLECTION",
                        actionManagerService.getString(R.string.notification_channel_cell_collection),
                        null, NotificationManager.IMPORTANCE_LOW, false, false, false);
            }
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps clear-all from removing the notification. setAutoCancel still
            // dismisses it when the user taps it.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager.notify(NOTIFICATION_ID, notification);

            handler = new Handler();

            final TelephonyManager telephonyManager
                    = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged(final CellLocation location) {
                    // Only GSM locations are counted. Any other CellLocation subtype is ignored.
                    if (!(location instanceof GsmCellLocation)) {
                        return;
                    }
                    GsmCellLocation gsmLocation = (GsmCellLocation) location;
                    if (gsmLocation.getCid() == -1) {
                        // this is not a valid cell
                        return;
                    }

                    synchronized (cellLocations) {
                        CellLocationEntry entry
                                = new CellLocationEntry(gsmLocation.getLac(), gsmLocation.getCid(), System.currentTimeMillis());
                        // Removing and re-adding moves a known cell to the end with a fresh
                        // timestamp. A plain add would leave the old entry in place, because
                        // equals ignores the timestamp. For example, reports A, B, A leave the
                        // order B, A.
                        if (cellLocations.remove(entry)) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "Updated cell location " + ObjectDumper.describe(location));
                            }
                        } else {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "Found a new cell location " + ObjectDumper.describe(location));
                            }
                        }
                        cellLocations.add(entry);

                        // drop the oldest entry once more than 100 cells are known
                        if (cellLocations.size() > 100) {
                            // The first element in iteration order is the least recently seen
                            // cell, so a 101st distinct cell evicts it.
                            Iterator<CellLocationEntry> iterator = cellLocations.iterator();
                            iterator.next();
                            iterator.remove();
                        }

                        // handler is null after stopCollecting. A callback that arrives late still
                        // updates the set but notifies nobody.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyCellLocationUpdated();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // For modern styles on API 17 and later, signal changes also trigger a poll of
                    // the current cell. The result goes through onCellLocationChanged, so the same
                    // GSM check and de-duplication apply.
                    if (style.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CellLocation location = PhoneCellGsmTrigger.getCurrentCellLocation(actionManagerService);
                        if (location != null) {
                            onCellLocationChanged(location);
                        }
                    }
                }

                @Override
                public void onCellInfoChanged(List<CellInfo> cellInfo) {
                    if (style.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "Got cell information " + cellInfo);
                        }

                        // A null current location is skipped, so no entry is recorded.
                        CellLocation location = PhoneCellGsmTrigger.getCurrentCellLocation(actionManagerService);
                        if (location != null) {
                            onCellLocationChanged(location);
                        }
                    }
                }
            };
            // The style code is used directly as the PhoneStateListener event mask, so it decides
            // which of the callbacks above fire.
            telephonyManager.listen(phoneStateListener, style.getStyleCode());
        }

        notifyCollectionStateChanged();
    }

    public boolean isCollecting() {
        return phoneStateListener != null;
    }

    /**
     * The notification is cancelled and listeners are notified even when collection was not
     * running.
     */
    public void stopCollecting(ActionManagerService actionManagerService) {
        final NotificationManager notificationManager
                = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        if (phoneStateListener != null) {
            TelephonyManager telephonyManager
                    = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;

            handler = null;
        }

        notifyCollectionStateChanged();
    }

    /**
     * Unlike cell updates, listeners are called directly on the calling thread while the set's
     * lock is held.
     */
    public void clearCellLocations() {
        synchronized (cellLocations) {
            cellLocations.clear();
            notifyCellLocationUpdated();
        }
    }

    public interface CellLocationListener {

        void onCollectionStateChanged();

        void onCellLocationUpdated();
    }

    /**
     * Identifies a cell by LAC and CID. The timestamp is ignored by equals and hashCode, so a
     * newer sighting of the same cell matches the stored entry.
     */
    public static class CellLocationEntry {

        private int lac;

        private int cid;

        private long timestamp;

        public CellLocationEntry(int lac, int cid, long timestamp) {
            this.lac = lac;
            this.cid = cid;
            this.timestamp = timestamp;
        }

        public int getLac() {
            return lac;
        }

        public int getCid() {
            return cid;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CellLocationEntry that = (CellLocationEntry) o;

            if (cid != that.cid) return false;
            return lac == that.lac;
        }

        @Override
        public int hashCode() {
            // Computes 31 × lac + cid, the same two fields equals compares. For example, lac 2 and
            // cid 5 hash to 67.
            int result = lac;
            return 31 * result + cid;
        }

    }

}
