package ch.talnofen.ppam.androidautomagic.wear;

import android.content.Intent;
import android.net.Uri;

import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalBroadcasts;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The phone's end of the connection to the wear devices. It turns what a watch sends into the
 * broadcasts and events that the wear triggers and conditions wait for, hands the replies to
 * requests to the senders waiting for them, and publishes the shortcut titles that the watch
 * lists.
 */
public class WearListenerService extends WearableListenerService {

    /**
     * Logs only when the level is enabled, so the message strings are not built otherwise.
     */
    private static final Logger logger = Logger.getLogger(WearListenerService.class.getName());

    /**
     * Prefix of the intent actions that the wear triggers receive.
     */
    private static final String ACTION_PREFIX = "ch.talnofen.ppam.androidautomagic.intent.action.";

    /**
     * Callers lock on the list while they change it.
     */
    private static final List<WearResponseListener> responseListeners = new ArrayList<>();

    /**
     * Copy-on-write, so a handler can be added or removed while onMessageReceived iterates without
     * any lock.
     */
    private static final List<WearEventHandler> eventHandlers = new CopyOnWriteArrayList<>();

    /** Refreshes run on threads of their own: a snapshot older than the one published is dropped. */
    private static final AtomicInteger refreshes = new AtomicInteger();
    /**
     * Read and written only while holding the lock on refreshes.
     */
    private static int publishedRefresh;

    public static List<WearResponseListener> getResponseListeners() {
        return responseListeners;
    }

    public static void addWearEventHandler(WearEventHandler handler) {
        eventHandlers.add(handler);
    }

    public static void removeWearEventHandler(WearEventHandler handler) {
        eventHandlers.remove(handler);
    }

    /**
     * Publishes the titles of the shortcut triggers that are listening, sorted, as the data item
     * "/shortcutTitles" that the watch reads.
     */
    public static void refresh() {
        final ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService == null) {
            return;
        }
        final ArrayList<String> titles = new ArrayList<>();
        for (Trigger2 trigger : actionManagerService.getTriggers().values()) {
            if (trigger instanceof ShortcutWearTrigger && trigger.isActive()) {
                titles.add(((ShortcutWearTrigger) trigger).getTitle());
            }
        }
        Collections.sort(titles);
        // Numbered before the task starts; a task that gets the lock after a newer one has
        // published drops its older list.
        final int refresh = refreshes.incrementAndGet();

        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                // One publish at a time. The data item at the same path is replaced, so the watch
                // sees the last list.
                synchronized (refreshes) {
                    if (refresh < publishedRefresh) {
                        return null;
                    }
                    publishedRefresh = refresh;
                    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(actionManagerService)
                            .addApi(Wearable.API)
                            .build();
                    // Waits up to one second. When not connected, nothing is published and no
                    // error is raised.
                    googleApiClient.blockingConnect(1000, TimeUnit.MILLISECONDS);
                    if (googleApiClient.isConnected()) {
                        try {
                            PutDataRequest request = PutDataRequest.create("/shortcutTitles").setData(ListParser.joinFieldsRaw(titles).getBytes());
                            // Marked urgent so the watch gets the list without the usual batching
                            // delay.
                            request.setUrgent();
                            // Waits up to five seconds; the result is not checked.
                            Wearable.DataApi.putDataItem(googleApiClient, request).await(5000, TimeUnit.MILLISECONDS);
                        } finally {
                            googleApiClient.disconnect();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not publish the shortcut titles", e);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        String nodeId = messageEvent.getSourceNodeId();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Wear message " + path + " from " + nodeId);
        }
        try {
            if ("/takeNote".equals(path)) {
                Intent intent = new Intent(ACTION_PREFIX + "TAKE_NOTE_WEAR");
                // The payload is decoded with the platform's default charset.
                intent.putExtra("text", new String(messageEvent.getData()));
                sendToTriggers(intent, nodeId);
            } else if ("/shortcut".equals(path)) {
                Intent intent = new Intent(ACTION_PREFIX + "TRIGGER_SHORTCUT_WEAR");
                intent.putExtra("title", new String(messageEvent.getData()));
                sendToTriggers(intent, nodeId);
            } else if ("/stickyBroadcastIntent".equals(path) || "/broadcastIntent".equals(path)) {
                // The watch's own broadcast, e.g. android.intent.action.BATTERY_CHANGED, goes to the
                // triggers as wear.android.intent.action.BATTERY_CHANGED; a sticky one is also kept
                // with the data wear://node for the filters by device.
                Intent watchIntent = Intent.parseUri(new String(messageEvent.getData()), Intent.URI_INTENT_SCHEME);
                Intent intent = new Intent("wear." + watchIntent.getAction());
                if (watchIntent.getExtras() != null) {
                    intent.putExtras(watchIntent.getExtras());
                }
                sendToTriggers(intent, nodeId);
                if ("/stickyBroadcastIntent".equals(path)) {
                    Intent stickyIntent = new Intent(intent);
                    stickyIntent.setData(new Uri.Builder().scheme("wear").authority(nodeId).build());
                    LocalBroadcasts.getInstance(this).sendStickyBroadcast(stickyIntent);
                }
            } else if ("/systemSettingChanged".equals(path)) {
                // The payload is one CSV line: scope, name, old value, new value. Fewer fields or
                // an unknown scope throw and are logged below.
                ArrayList<String> parts = ListParser.parseLine(new String(messageEvent.getData()), true);
                EventScope scope = EventScope.valueOf(parts.get(0));
                for (WearEventHandler handler : eventHandlers) {
                    handler.onSettingChanged(nodeId, scope, parts.get(1), parts.get(2), parts.get(3));
                }
            } else if (path.startsWith("/return/")) {
                // The rest of the path is the request id. A reply carries data and no error text;
                // an exception reply carries the text and null data.
                notifyResponseListeners(path.substring("/return/".length()), messageEvent.getData(), null);
            } else if (path.startsWith("/returnException/")) {
                notifyResponseListeners(path.substring("/returnException/".length()), null, new String(messageEvent.getData()));
            }
        } catch (URISyntaxException | RuntimeException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not process wear message " + path, e);
            }
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        // Connect and disconnect carry the peer's node id like every other trigger intent.
        sendToTriggers(new Intent(ACTION_PREFIX + "TRIGGER_ANDROID_WEAR_DEVICE_CONNECTED"), peer.getId());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        sendToTriggers(new Intent(ACTION_PREFIX + "TRIGGER_ANDROID_WEAR_DEVICE_DISCONNECTED"), peer.getId());
    }

    /**
     * The triggers listen through the receiver of the ActionManagerService.
     */
    private void sendToTriggers(Intent intent, String nodeId) {
        // Limited to this app's package, so only its own receivers see the watch's data.
        intent.putExtra("wear_node", nodeId);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Every listener gets every reply and picks out its own request id.
     */
    private static void notifyResponseListeners(String requestId, byte[] data, String errorText) {
        ArrayList<WearResponseListener> listeners;
        synchronized (responseListeners) {
            listeners = new ArrayList<>(responseListeners);
        }
        // Outside the lock, as a listener removes itself when the reply is its own.
        for (WearResponseListener listener : listeners) {
            listener.onResponseReceived(requestId, data, errorText);
        }
    }
}
