/*
 * Static helpers for talking to other Wear nodes through the Google Play services Wearable API.
 * Each network method builds its own GoogleApiClient, connects with a timeout, checks isConnected,
 * and disconnects in a finally block through disconnectClient; RuntimeExceptions from the API are
 * rethrown as IOException so callers handle one checked exception. sendMessage and
 * sendMessageTimed delegate to sendMessageWithData, which resolves the given Node, possibly a
 * NodeRef holding just an id, against the currently connected nodes before sending. The async
 * variants hold a partial wake lock while a BackgroundTask2 sends, and the synchronized methods
 * share the class lock, so calls from different threads run one at a time.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WearMessenger {

    private static final Logger LOGGER = Logger.getLogger(WearMessenger.class.getName());

    private WearMessenger() {
    }

    /**
     * Connects for at most 1000 ms, then waits without a timeout for the node list and returns it
     * copied into a new ArrayList.
     */
    public static ArrayList<Node> getConnectedNodes(Context context) throws IOException {
        try {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
            googleApiClient.blockingConnect(1000, TimeUnit.MILLISECONDS);
            if (!googleApiClient.isConnected()) {
                throw new IOException(context.getString(R.string.connection_to_peer_failed));
            }

            try {
                NodeApi.GetConnectedNodesResult nodeResults = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                return new ArrayList<>(nodeResults.getNodes());
            } finally {
                disconnectClient(googleApiClient);
            }
        } catch (RuntimeException e) {
            throw new IOException("Could not get connected wear nodes", e);
        }
    }

    /**
     * Matches preferredNodeId case-insensitively. With no match, the first connected node is
     * returned only when firstIfUnknown is set and the id is blank (e.g. "  " trims to ""); an
     * unknown non-blank id such as "abc" throws IOException even with firstIfUnknown, as does a
     * blank id with no nodes.
     */
    public static Node findNode(Context context, String preferredNodeId, boolean firstIfUnknown) throws IOException {
        ArrayList<Node> nodes = getConnectedNodes(context);
        for (Node node : nodes) {
            if (preferredNodeId.equalsIgnoreCase(node.getId())) {
                return node;
            }
        }

        if (firstIfUnknown && "".equals(preferredNodeId.trim()) && !nodes.isEmpty()) {
            return nodes.get(0);
        } else {
            throw new IOException(context.getString(R.string.connection_to_peer_failed));
        }
    }

    /**
     * A Node built from an id alone, letting callers target a node by id; getDisplayName returns
     * the id and isNearby is always true. sendMessageWithData swaps it for the matching connected
     * Node before sending.
     */
    public static class NodeRef implements Node {

        private String id;

        public NodeRef(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return id;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    }

    /**
     * Sends each payload to each target node, where a null node means all connected nodes. A
     * failed send is logged and the remaining payloads and nodes are still tried. The wake lock is
     * acquired before the task starts and released in onFinished.
     */
    public static void sendMessagesAsync(final Context context, final Node node, final ArrayList<MessagePayload> payloads) {

        final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sendMessageAsync");
        wakeLock.acquire();

        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() throws IOException {
                ArrayList<Node> nodes;
                if (node != null) {
                    nodes = new ArrayList<>(Collections.singletonList(node));
                } else {
                    nodes = getConnectedNodes(context);
                }

                getConnectedNodes(context);
                for (Node connectedNode : nodes) {
                    for (MessagePayload messagePayload : payloads) {
                        try {
                            // Each send gets a 1000 ms connect and 1000 ms result timeout.
                            sendMessageTimed(context, connectedNode, 1000, 1000, messagePayload.path, messagePayload.data);
                        } catch (IOException e) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "Could not send message to device " + messagePayload.path, e);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not send messages to device", e);
                    }
                }
                // Released after the failure handling, so the wake lock is dropped whether or not
                // the task threw.
                wakeLock.release();
            }
        }.start();
    }

    /**
     * Single-payload variant: a null node means all connected nodes. Here the first IOException is
     * caught inside doInBackground and ends the loop, so later nodes are skipped; onFinished only
     * sees other throwables.
     */
    public static void sendMessageAsync(final Context context, final Node node, final String path, final byte[] data) {

        final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sendMessageAsync");
        wakeLock.acquire();

        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() {
                try {
                    if (node != null) {
                        sendMessageTimed(context, node, 1000, 1000, path, data);
                    } else {
                        ArrayList<Node> connectedNodes = getConnectedNodes(context);
                        for (Node connectedNode : connectedNodes) {
                            sendMessageTimed(context, connectedNode, 1000, 1000, path, data);
                        }
                    }
                } catch (IOException e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not send message to device " + path, e);
                    }
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not send message to device " + path, e);
                    }
                }
                wakeLock.release();
            }
        }.start();
    }

    /**
     * Fixed 1000 ms connect and result timeouts, no data item.
     */
    public static synchronized void sendMessage(Context context, Node node, String path, byte[] data) throws IOException {
        sendMessageWithData(context, node, 1000, 1000, null, path, data);
    }

    public static synchronized void sendMessageTimed(Context context, Node node, long connectTimeoutMs, long resultTimeoutMs, String path, byte[] data) throws IOException {
        sendMessageWithData(context, node, connectTimeoutMs, resultTimeoutMs, null, path, data);
    }

    /**
     * Connects, lists connected nodes (waiting without a timeout), throws peer_not_connected when
     * the list is empty, then resolves the target. If putDataRequest is given it is stored before
     * the message is sent, each step waiting up to resultTimeoutMs. The statuses of putDataItem
     * and sendMessage are only logged; a non-success status raises no exception.
     */
    public static synchronized void sendMessageWithData(Context context, Node node, long connectTimeoutMs, long resultTimeoutMs, final PutDataRequest putDataRequest,
                                                        String path, byte[] data) throws IOException {

        try {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
            googleApiClient.blockingConnect(connectTimeoutMs, TimeUnit.MILLISECONDS);

            if (!googleApiClient.isConnected()) {
                throw new IOException(context.getString(R.string.connection_to_peer_failed));
            }

            try {
                NodeApi.GetConnectedNodesResult nodeResults = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                List<Node> connectedNodes = nodeResults.getNodes();

                if (connectedNodes.isEmpty()) {
                    throw new IOException(context.getString(R.string.peer_not_connected));
                }

                // node.getId() is read here, so node must be non-null; ids are compared exactly,
                // unlike the case-insensitive match in findNode.
                Node targetNode = findConnectedNode(context, node, connectedNodes);

                if (putDataRequest != null) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Storing data for wearable");
                    }
                    DataApi.DataItemResult putDataResult = Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).await(resultTimeoutMs, TimeUnit.MILLISECONDS);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Stored data for wearable with " + putDataResult.getStatus());
                    }
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Sending message to peer, path=" + path);
                }

                MessageApi.SendMessageResult sendMessageResult = Wearable.MessageApi.sendMessage(googleApiClient, targetNode.getId(), path, data).await(resultTimeoutMs, TimeUnit.MILLISECONDS);

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Sent message with " + sendMessageResult.getStatus());
                }
            } finally {
                disconnectClient(googleApiClient);
            }
        } catch (RuntimeException e) {
            throw new IOException("Could not send wear message", e);
        }
    }

    /**
     * Returns the connected instance whose id equals node's id, or throws IOException with
     * peer_not_connected.
     */
    private static Node findConnectedNode(Context context, Node node, List<Node> connectedNodes) throws IOException {

        for (Node connectedNode : connectedNodes) {
            if (connectedNode.getId().equals(node.getId())) {
                return connectedNode;
            }
        }
        throw new IOException(context.getString(R.string.peer_not_connected));
    }

    public static synchronized InputStream fetchAssetStream(Context context, long connectTimeoutMs, long resultTimeoutMs, String nodeId, String path, String assetName,
                                                            boolean deleteAfterwards) throws IOException {

        final InputStream result;

        try {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
            googleApiClient.blockingConnect(connectTimeoutMs, TimeUnit.MILLISECONDS);

            if (!googleApiClient.isConnected()) {
                throw new IOException(context.getString(R.string.connection_to_peer_failed));
            }
            try {
                // findNode opens its own client through getConnectedNodes while this one stays
                // connected.
                Node targetNode = findNode(context, nodeId, false);

                Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .authority(targetNode.getId())
                        .path(path)
                        .build();

                DataApi.DataItemResult getResult = Wearable.DataApi.getDataItem(googleApiClient, uri).await(resultTimeoutMs, TimeUnit.MILLISECONDS);
                DataMapItem map = DataMapItem.fromDataItem(getResult.getDataItem());

                Asset asset = map.getDataMap().getAsset(assetName);

                // Waits without a timeout for the asset's file descriptor.
                DataApi.GetFdForAssetResult assetResult = Wearable.DataApi.getFdForAsset(googleApiClient, asset).await();

                result = assetResult.getInputStream();

                if (deleteAfterwards) {
                    DataApi.DeleteDataItemsResult deleteDataItemsResult = Wearable.DataApi.deleteDataItems(googleApiClient, uri).await(resultTimeoutMs, TimeUnit.MILLISECONDS);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Deleted data with " + deleteDataItemsResult.getStatus());
                    }
                }
            } finally {
                disconnectClient(googleApiClient);
            }
        } catch (RuntimeException e) {
            // Runtime failures from any step, including a missing data item or asset, surface as
            // IOException with the could_not_send_message_to_peer text.
            throw new IOException(context.getString(R.string.could_not_send_message_to_peer), e);
        }
        return result;
    }

    /**
     * Swallows and logs disconnect errors so a failure in a finally block does not replace the
     * exception or result already on its way out.
     */
    private static void disconnectClient(GoogleApiClient client) {
        try {
            client.disconnect();
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "Could not disconnect from Google Play Services", e);
            }
        }
    }

    /**
     * Path and data for one message, consumed by sendMessagesAsync, which reads the private fields
     * directly from the enclosing class.
     */
    public static class MessagePayload {
        private final String path;
        private final byte[] data;

        public MessagePayload(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }
}
