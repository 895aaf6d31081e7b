/*
 * Records the CDMA cells the phone reports during a collection run and keeps up to 100 distinct
 * cells, ordered from least to most recently seen. startCollection shows a persistent notification
 * and registers a PhoneStateListener. Its callbacks turn each CdmaCellLocation into a CdmaCell,
 * refresh that cell's place in the shared set under the set's lock, and post a change notice to a
 * Handler made on the starting thread. isCollecting reports whether that listener is registered.
 * stopCollection unregisters it, removes the notification and drops the Handler, and registered
 * CellCollectorListener objects hear about cell changes and about starts and stops.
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
import android.telephony.cdma.CdmaCellLocation;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellCdmaTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The private constructor leaves INSTANCE as the only instance, so every caller shares one set of
 * cells and one collection state.
 */
public final class CellCollector {

    private static final Logger logger = Logger.getLogger(CellCollector.class.getName());

    public static final CellCollector INSTANCE = new CellCollector();

    /**
     * A cell's identity is its system, network and base station id (see CdmaCell.equals), and the
     * insertion order doubles as recency order, oldest first. Every read and write synchronizes on
     * this set, because the telephony callbacks and the callers of getCells or clearCells reach it
     * from separate entry points.
     */
    private final LinkedHashSet<CdmaCell> cells = new LinkedHashSet<>();

    /**
     * Made in startCollection on the calling thread and cleared in stopCollection; while it is
     * null, the telephony callbacks record cells but post no change notice.
     */
    private Handler handler;

    /**
     * Non-null exactly while collecting: it is both the registered telephony listener and the flag
     * that isCollecting reads.
     */
    private PhoneStateListener phoneStateListener;

    private ArrayList<CellCollectorListener> listeners = new ArrayList<>();

    private CellCollector() {
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while the collector keeps
     * adding and evicting cells.
     */
    public LinkedHashSet<CdmaCell> getCells() {
        synchronized (cells) {
            return new LinkedHashSet<>(cells);
        }
    }

    public void addListener(CellCollectorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CellCollectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates over a copy of the listener list, so a listener can add or remove listeners inside
     * its callback without breaking the loop.
     */
    private void notifyCellsChanged() {
        for (CellCollectorListener listener : new ArrayList<>(listeners)) {
            listener.onCellsChanged();
        }
    }

    private void notifyStateChanged() {
        for (CellCollectorListener listener : new ArrayList<>(listeners)) {
            listener.onCollectionStateChanged();
        }
    }

    /**
     * When a listener is already registered, this only notifies the state listeners, so repeated
     * calls neither post a second notification nor register a second telephony listener.
     */
    public void startCollection(final ActionManagerService service, final ThemeStyle themeStyle) {
        if (phoneStateListener == null) {
            final NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping the notification starts ActionManagerService with the stop action. The same
            // number serves as the request code here and as the notification id that
            // stopCollection cancels.
            Intent stopCollectingPhoneCellCdmaIntent = new Intent(service, ActionManagerService.class);
            stopCollectingPhoneCellCdmaIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_COLLECTING_PHONE_CELL_CDMA");
            PendingIntent pendingIntent = PendingIntent.getService(service, 123162314,
                    stopCollectingPhoneCellCdmaIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_celltower);
            notificationBuilder.setTicker(service.getString(R.string.collecting_cdma_cells_notification_title, LocalizedLabels.getLabel("PhoneCellMethod." + themeStyle.name())));
            notificationBuilder.setContentTitle(service.getString(R.string.collecting_cdma_cells_notification_title, LocalizedLabels.getLabel("PhoneCellMethod." + themeStyle.name())));
            notificationBuilder.setContentText(service.getString(R.string.collecting_cells_notification_message));
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);

            // From API 26 a notification is posted through a channel, so the builder is handed to
            // the helper with the channel id CELL_COLLECTION and low importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service, notificationBuilder, "CELL_COLLECTION",
                        service.getString(R.string.notification_channel_cell_collection), null,
                        NotificationManager.IMPORTANCE_LOW, false, false, false);
            }

            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps a clear-all action from removing the notification during
            // collection, while setAutoCancel still removes it when it is tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(123162314, notification);

            // A Handler made this way binds to the looper of the thread that calls
            // startCollection, so the cell-change notices reach listeners there.
            handler = new Handler();
            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged(CellLocation location) {
                    if (location instanceof CdmaCellLocation) {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
                        // CdmaCellLocation reports -1 when the base station id is unknown, and
                        // such readings are ignored without recording a cell.
                        if (cdmaCellLocation.getBaseStationId() == -1) {
                        } else {
                            synchronized (cells) {
                                CdmaCell cdmaCell = new CdmaCell(cdmaCellLocation, System.currentTimeMillis());
                                // Equality ignores the timestamp, so removing and then re-adding
                                // moves a known cell to the end of the order with the new
                                // timestamp. A plain add would keep the old entry, its old
                                // timestamp and its old position.
                                if (cells.remove(cdmaCell)) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, "Updated cell location " + ObjectDumper.describe(location));
                                    }
                                } else {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, "Found a new cell location " + ObjectDumper.describe(location));
                                    }
                                }
                                cells.add(cdmaCell);
                                // keep at most 100 cells, dropping the oldest one
                                if (cells.size() > 100) {
                                    // The iterator's first element is the cell seen least
                                    // recently; adding a 101st distinct cell evicts that one and
                                    // leaves 100.
                                    Iterator<CdmaCell> it = cells.iterator();
                                    it.next();
                                    it.remove();
                                }
                                // Posting runs the listener calls later on the starting thread's
                                // looper instead of inside this synchronized block, and the null
                                // check skips the notice once collection has stopped.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyCellsChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // For theme styles whose isModern is true, on API 17 and later, a
                    // signal-strength or cell-info event prompts a query of the current cell
                    // location. The result goes through onCellLocationChanged, so the same -1
                    // filter and recency update apply.
                    if (themeStyle.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CellLocation location = PhoneCellCdmaTrigger.getCurrentCellLocation(service);
                        if (location != null) {
                            onCellLocationChanged(location);
                        }
                    }
                }

                @Override
                public void onCellInfoChanged(List<CellInfo> cellInfo) {
                    if (themeStyle.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Got cell information " + cellInfo);
                        }
                        CellLocation location = PhoneCellCdmaTrigger.getCurrentCellLocation(service);
                        if (location != null) {
                            onCellLocationChanged(location);
                        }
                    }
                }
            };
            // The event mask comes from the theme style, so the theme decides which of the three
            // callbacks fire.
            telephonyManager.listen(phoneStateListener, themeStyle.getStyleCode());
        }
        notifyStateChanged();
    }

    public boolean isCollecting() {
        return phoneStateListener != null;
    }

    /**
     * Cancels the notification even when no collection is running. LISTEN_NONE unregisters the
     * telephony listener, and clearing handler makes any later callback skip posting; state
     * listeners are told in both cases.
     */
    public void stopCollection(ActionManagerService service) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(123162314);
        if (phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            handler = null;
        }
        notifyStateChanged();
    }

    /**
     * Unlike the posted notices from the telephony callbacks, this calls the listeners directly on
     * the caller's thread while the lock is still held.
     */
    public void clearCells() {
        synchronized (cells) {
            cells.clear();
            notifyCellsChanged();
        }
    }

    /**
     * onCollectionStateChanged follows every startCollection and stopCollection call on that
     * caller's thread. onCellsChanged follows each recorded cell through the handler, and each
     * clearCells call directly.
     */
    public interface CellCollectorListener {
        void onCollectionStateChanged();

        void onCellsChanged();
    }

    /**
     * Holds one CDMA cell. Its identity is the system, network and base station id; the
     * coordinates and the timestamp travel with it, but equals and hashCode ignore them.
     */
    public static class CdmaCell {
        private int baseStationId;
        private int networkId;
        private int systemId;
        private int latitude;
        private int longitude;
        private long timestamp;

        public CdmaCell(int baseStationId, int networkId, int systemId, int latitude, int longitude,
                        long timestamp) {
            this.baseStationId = baseStationId;
            this.networkId = networkId;
            this.systemId = systemId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
        }

        public CdmaCell(CdmaCellLocation cdmaCellLocation, long timestamp) {
            baseStationId = cdmaCellLocation.getBaseStationId();
            networkId = cdmaCellLocation.getNetworkId();
            systemId = cdmaCellLocation.getSystemId();
            latitude = cdmaCellLocation.getBaseStationLatitude();
            longitude = cdmaCellLocation.getBaseStationLongitude();
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Joins the three identity parts with dots in the order system, network, base station; for
         * example, system 4, network 2 and base station 17 give "4.2.17".
         */
        public String getKey() {
            return systemId + "." + networkId + "." + baseStationId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdmaCell cdmaCell = (CdmaCell) o;

            if (baseStationId != cdmaCell.baseStationId) return false;
            if (networkId != cdmaCell.networkId) return false;
            if (systemId != cdmaCell.systemId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = baseStationId;
            result = 31 * result + networkId;
            result = 31 * result + systemId;
            return result;
        }
    }
}
