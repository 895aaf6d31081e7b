package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The in-process Wearable network behind the Play services stand-in. A device is an app process
 * (android:process in the manifest): a phone app and its watch app in one test are two devices
 * connected to each other. A device takes part through its created WearableListenerService. Messages are handed to the listener of the target node on the
 * sender's thread; data items are kept per owning node under wear://node/path.
 */
final class WearableNetwork {

    private static final Logger LOGGER = Logger.getLogger(WearableNetwork.class.getName());

    /** Play services' status code for a message to a node that is not connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    static final Nodes NODES = new Nodes();
    static final Messages MESSAGES = new Messages();
    static final Data DATA = new Data();

    private static final List<WearableListenerService> endpoints = new CopyOnWriteArrayList<>();
    private static final Map<String, String> processByPackage = new HashMap<>();
    private static final Map<String, StoredItem> items = Collections.synchronizedMap(new LinkedHashMap<String, StoredItem>());

    /** The application whose devices make up the network; a new one starts an empty network. */
    private static Context application;

    private WearableNetwork() {
    }

    private static synchronized void join(Context context) {
        Context current = context.getApplicationContext();
        if (current != application) {
            application = current;
            endpoints.clear();
            items.clear();
            synchronized (processByPackage) {
                processByPackage.clear();
            }
        }
    }

    static void attach(WearableListenerService service) {
        join(service);
        DeviceNode node = nodeOf(service);
        for (WearableListenerService other : endpoints) {
            DeviceNode otherNode = nodeOf(other);
            if (!otherNode.equals(node)) {
                other.onPeerConnected(node);
                service.onPeerConnected(otherNode);
            }
        }
        endpoints.add(service);
    }

    static void detach(WearableListenerService service) {
        endpoints.remove(service);
        DeviceNode node = nodeOf(service);
        for (WearableListenerService other : endpoints) {
            if (!nodeOf(other).equals(node)) {
                other.onPeerDisconnected(node);
            }
        }
    }

    /**
     * The device of a listener service: the process that the manifest gives it.
     */
    static DeviceNode nodeOf(WearableListenerService endpoint) {
        try {
            return new DeviceNode(endpoint.getPackageManager().getServiceInfo(new ComponentName(endpoint, endpoint.getClass()), 0).processName);
        } catch (PackageManager.NameNotFoundException e) {
            // a service missing from the manifest runs in the application's process
            return new DeviceNode(endpoint.getApplicationInfo().processName);
        }
    }

    /**
     * The device of the app code that calls the Wearable API: the process of the manifest
     * components in the package of the first caller of the app, or else the application's
     * process. Two apps in one process are told apart by their code, as an app's contexts (its
     * application, its receivers' contexts) are shared with the other app.
     */
    static DeviceNode callerNode(Context context) {
        join(context);
        String appPackage = context.getPackageName() + ".";
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            if (className.startsWith(appPackage)) {
                String process = processOfPackage(context, className.substring(0, className.lastIndexOf('.')));
                if (process != null) {
                    return new DeviceNode(process);
                }
                break;
            }
        }
        return new DeviceNode(context.getApplicationInfo().processName);
    }

    private static String processOfPackage(Context context, String codePackage) {
        synchronized (processByPackage) {
            if (!processByPackage.containsKey(codePackage)) {
                String process = null;
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                    List<ComponentInfo> components = new ArrayList<>();
                    if (info.activities != null) {
                        components.addAll(Arrays.asList(info.activities));
                    }
                    if (info.services != null) {
                        components.addAll(Arrays.asList(info.services));
                    }
                    for (ComponentInfo component : components) {
                        if (component.name.substring(0, component.name.lastIndexOf('.')).equals(codePackage)) {
                            process = component.processName;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // no components to go by
                }
                processByPackage.put(codePackage, process);
            }
            return processByPackage.get(codePackage);
        }
    }

    /** The devices with a listener, other than the client's own. */
    static List<DeviceNode> peersOf(GoogleApiClient client) {
        client.checkConnected();
        DeviceNode local = callerNode(client.getContext());
        List<DeviceNode> peers = new ArrayList<>();
        for (WearableListenerService endpoint : endpoints) {
            DeviceNode node = nodeOf(endpoint);
            if (!node.equals(local) && !peers.contains(node)) {
                peers.add(node);
            }
        }
        return peers;
    }

    private static String key(Uri uri) {
        String path = uri.getPath() == null ? "/" : uri.getPath();
        return "wear://" + uri.getAuthority() + (path.startsWith("/") ? path : "/" + path);
    }

    static final class DeviceNode implements Node {

        private final String processName;
        private final String id;

        DeviceNode(String processName) {
            this.processName = processName;
            this.id = String.format("%08x", processName.hashCode());
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return processName;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DeviceNode && ((DeviceNode) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + processName + ", id=" + id + "}";
        }
    }

    static final class StoredItem implements DataItem {

        private final Uri uri;
        private final byte[] data;
        final DataMap dataMap;

        StoredItem(Uri uri, byte[] data, DataMap dataMap) {
            this.uri = uri;
            this.data = data;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    private static final class NodesResult implements NodeApi.GetConnectedNodesResult {

        private final List<DeviceNode> nodes;

        NodesResult(List<DeviceNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public List<Node> getNodes() {
            return new ArrayList<Node>(nodes);
        }
    }

    private static class StatusResult implements MessageApi.SendMessageResult, DataApi.DeleteDataItemsResult {

        private final Status status;

        StatusResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final class ItemResult extends StatusResult implements DataApi.DataItemResult {

        private final DataItem item;

        ItemResult(DataItem item) {
            super(Status.SUCCESS);
            this.item = item;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private static final class AssetResult implements DataApi.GetFdForAssetResult {

        private final InputStream stream;

        AssetResult(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public InputStream getInputStream() {
            return stream;
        }
    }

    static final class Nodes implements NodeApi {

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(connectedNodes(client));
        }

        private NodesResult connectedNodes(GoogleApiClient client) {
            return new NodesResult(peersOf(client));
        }
    }

    static final class Messages implements MessageApi {

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            return new PendingResult<SendMessageResult>(send(client, nodeId, path, data));
        }

        private StatusResult send(GoogleApiClient client, String nodeId, String path, byte[] data) {
            client.checkConnected();
            final String sourceNodeId = callerNode(client.getContext()).getId();
            boolean delivered = false;
            for (WearableListenerService endpoint : endpoints) {
                if (nodeOf(endpoint).getId().equals(nodeId)) {
                    delivered = true;
                    try {
                        endpoint.onMessageReceived(new Event(path, data, sourceNodeId));
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.WARNING, "Listener failed on message " + path, e);
                    }
                }
            }
            return new StatusResult(delivered ? Status.SUCCESS : new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED"));
        }
    }

    static final class Data implements DataApi {

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            return new PendingResult<DataItemResult>(put(client, request));
        }

        private ItemResult put(GoogleApiClient client, PutDataRequest request) {
            client.checkConnected();
            Uri uri = new Uri.Builder().scheme("wear").authority(callerNode(client.getContext()).getId()).path(request.path).build();
            StoredItem item = new StoredItem(uri, request.data, request.dataMap);
            items.put(key(uri), item);
            for (WearableListenerService endpoint : endpoints) {
                endpoint.onDataChanged(new DataEventBuffer());
            }
            return new ItemResult(item);
        }

        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
            client.checkConnected();
            join(client.getContext());
            synchronized (items) {
                return new PendingResult<DataItemBuffer>(new DataItemBuffer(new ArrayList<DataItem>(items.values())));
            }
        }

        @Override
        public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
            client.checkConnected();
            join(client.getContext());
            return new PendingResult<DataItemResult>(new ItemResult(items.get(key(uri))));
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
            client.checkConnected();
            return new PendingResult<GetFdForAssetResult>(new AssetResult(new ByteArrayInputStream(asset.data)));
        }

        @Override
        public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
            client.checkConnected();
            items.remove(key(uri));
            return new PendingResult<DeleteDataItemsResult>(new StatusResult(Status.SUCCESS));
        }
    }

    private static final class Event implements MessageEvent {

        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Event(String path, byte[] data, String sourceNodeId) {
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }
}
