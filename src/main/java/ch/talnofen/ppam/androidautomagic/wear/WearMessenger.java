/*
 * Sends messages and data items from this device to connected Wear nodes through the Google Play
 * Services Wearable API, in blocking, asynchronous and request/response forms. Each blocking send
 * builds a fresh GoogleApiClient, connects with a timeout, checks that the target node is among
 * the connected nodes, optionally puts a data item first, then sends the message and disconnects.
 * The asynchronous variants run that work on a BackgroundTask2 while holding a partial wake lock.
 * Request/response calls add a counter-based id to the path and wait on a listener kept in
 * WearListenerService's shared listener collection. Flow actions are sent as gzip-compressed XML
 * plus local variables, and their outcome is reported back to the flow.
 */
package ch.talnofen.ppam.androidautomagic.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.IndentedXmlSerializer;
import ch.talnofen.ppam.androidautomagic.parse.ParcelableAwareOutputStream;
import ch.talnofen.ppam.androidautomagic.parse.VariableSerializer;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("unused")
public final class WearMessenger {

  private static final Logger logger = Logger.getLogger(WearMessenger.class.getName());

  /**
   * Guards requestCounter so that concurrent request/response calls never get the same id.
   */
  private static final Object counterLock = new Object();
  /**
   * Next request id; the first call gets "10000", the next "10001", and so on.
   */
  private static long requestCounter = 10000;
  /**
   * Sends "/start" with an empty payload and a null node, so it goes to every connected node,
   * using the action manager service as the Context.
   */
  private static Runnable startMessageRunnable = new Runnable() {
    @Override
    public void run() {
      sendMessageAsync(ActionManagerHolder.getService(), null, "/start", new byte[0]);
    }
  };

  private WearMessenger() {
  }

  /**
   * Removing the pending callback before posting again means repeated calls within 500 ms produce
   * one "/start" send, 500 ms after the last call.
   */
  public static void scheduleWearStart() {
    AutomagicApplication.handler.removeCallbacks(startMessageRunnable);
    AutomagicApplication.handler.postDelayed(startMessageRunnable, 500);
  }

  /**
   * Joins two segments with a slash, e.g. ("a", "b") gives "a/b"; when both are equal, the result
   * is "Android Wear/" plus that segment, e.g. ("x", "x") gives "Android Wear/x".
   */
  public static String combinePath(String path1, String path2) {
    if (path1.equals(path2)) {
      return "Android Wear/" + path2;
    } else {
      return path1 + "/" + path2;
    }
  }

  /**
   * Returns the text after the last slash, e.g. "a/b/c" gives "c" and "a/b/" gives "". A blank
   * path gives "", and a non-blank path with no slash gives the literal "000000".
   */
  public static String getLastPathSegment(String path) {
    if ("".equals(path.trim())) {
      return "";
    }
    int indexOfSlash = path.lastIndexOf("/");
    if (indexOfSlash == -1) {
      return "000000";
    } else {
      return path.substring(indexOfSlash + 1);
    }
  }

  /**
   * Opens its own client for a single node query and waits at most one second to connect. Any
   * RuntimeException from the Play Services calls is wrapped in an IOException, so callers only
   * need to handle IOException.
   */
  public static ArrayList<Node> getConnectedNodes(Context context) throws IOException {
    try {
      GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
          .addApi(Wearable.API)
          .build();
      googleApiClient.blockingConnect(1000, TimeUnit.MILLISECONDS);
      if (googleApiClient.isConnected()) {
        try {
          // await() here has no timeout, so this blocks until the node query completes.
          NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
          List<Node> nodeList = nodes.getNodes();
          return new ArrayList<>(nodeList);
        } finally {
          // Disconnect runs whether the query succeeds or throws; it is only reached when the
          // connect succeeded.
          disconnectClient(googleApiClient);
        }
      } else {
        throw new IOException(context.getString(R.string.connection_to_peer_failed));
      }
    } catch (RuntimeException ex) {
      throw new IOException("Could not get connected wear nodes", ex);
    }
  }

  /**
   * Returns everything before the last slash, e.g. "a/b/c" gives "a/b"; a path without a slash is
   * returned unchanged.
   */
  public static String getParentPath(String path) {
    int indexOfSlash = path.lastIndexOf("/");
    if (indexOfSlash == -1) {
      return path;
    } else {
      return path.substring(0, indexOfSlash);
    }
  }

  /**
   * Matches ids without regard to case. If nothing matches, a blank id with allowFirst set falls
   * back to the first connected node; every other miss, including having no connected nodes,
   * throws.
   */
  public static Node findNodeById(Context context, String nodeId, boolean allowFirst) throws IOException {
    ArrayList<Node> nodes = getConnectedNodes(context);
    for (Node node : nodes) {
      if (nodeId.equalsIgnoreCase(node.getId())) {
        return node;
      }
    }
    if (allowFirst && "".equals(nodeId.trim()) && !nodes.isEmpty()) {
      return nodes.get(0);
    } else {
      throw new IOException(context.getString(R.string.connection_to_peer_failed));
    }
  }

  /**
   * The wake lock is taken before the task starts and released in onFinished, so the device stays
   * awake for the whole send. A null node means broadcast to every connected node.
   */
  public static void sendMessageAsync(final Context context, final Node node, final String path, final byte[] data) {
    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:sendMessageAsync");
    wakeLock.acquire();
    new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() {
        try {
          if (node != null) {
            // Uses a 1 s connect timeout and a 5 s send timeout.
            sendMessageWithTimeout(context, node, 1000, 5000, path, data);
          } else {
            // The IOException is caught outside the loop, so the first failing node ends the
            // broadcast and later nodes are not sent to.
            for (Node node : getConnectedNodes(context)) {
              sendMessageWithTimeout(context, node, 1000, 5000, path, data);
            }
          }
        } catch (IOException e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not send message to device " + path, e);
          }
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // Called inside a try so that anything it throws is logged and the wake lock release
          // below still runs.
          getResult();
        } catch (Throwable throwable) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not send message to device " + path, throwable);
          }
        }
        wakeLock.release();
      }
    }.start();
  }

  /**
   * Works like sendMessageAsync, but passes the given data request straight to
   * sendMessageBlocking. The reliability preference is not consulted here, so a null request means
   * no data item is put.
   */
  public static void sendDataMessageAsync(final Context context, final Node node, final PutDataRequest request, final String path, final byte[] data) {
    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:sendDataMessageAsync");
    wakeLock.acquire();
    new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() {
        try {
          if (node != null) {
            sendMessageBlocking(context, node, 1000, 5000, request, path, data);
          } else {
            for (Node node : getConnectedNodes(context)) {
              sendMessageBlocking(context, node, 1000, 5000, request, path, data);
            }
          }
        } catch (IOException e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not send data and message to device " + path, e);
          }
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
        } catch (Throwable throwable) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not send message to device", throwable);
          }
        }
        wakeLock.release();
      }
    }.start();
  }

  /**
   * A blank path resolves to all connected nodes, which may be an empty list. Otherwise, the last
   * path segment is taken as an exact node id (no first-node fallback), and a miss throws.
   */
  public static ArrayList<Node> resolveNodes(Context context, String nodePath) throws IOException, InterruptedException {
    ArrayList<Node> l = new ArrayList<>();
    if ("".equals(nodePath.trim())) {
      Iterable<Node> connectedNodes = getConnectedNodes(context);
      for (Node node : connectedNodes) {
        l.add(node);
      }
    } else {
      final String nodeId = getLastPathSegment(nodePath);
      l.add(findNodeById(context, nodeId, false));
    }
    return l;
  }

  /**
   * Uses the same resolution as resolveNodes, but hands each node to the callback as it is found
   * instead of collecting them. An exception from the callback stops further nodes.
   */
  public static void forEachResolvedNode(Context context, String nodePath,
                                         NodeCallback callback) throws IOException, InterruptedException {
    if ("".equals(nodePath.trim())) {
      Iterable<Node> connectedNodes = getConnectedNodes(context);
      for (Node node : connectedNodes) {
        callback.accept(node);
      }
    } else {
      final String nodeId = getLastPathSegment(nodePath);
      callback.accept(findNodeById(context, nodeId, false));
    }
  }

  /**
   * Builds an urgent data item whose path includes the node's string form and whose map holds the
   * current time. Each call therefore carries a new value, so the item differs from any previously
   * stored one.
   */
  private static PutDataRequest createPingRequest(Node node) {
    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/dummy/" + node);
    dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
    PutDataRequest request = dataMapRequest.asPutDataRequest();
    request.setUrgent();
    return request;
  }

  /**
   * Like every other synchronized static method here, this locks on the class, so blocking sends
   * from different threads run one at a time. The call into sendMessageBlocking re-enters the same
   * lock.
   */
  public static synchronized void sendMessage(Context context, Node node, String path, byte[] data) throws IOException {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // When this preference is on, a ping data item is put before each message; when it is off,
    // only the message is sent.
    boolean reliabilityWorkaround = sharedPreferences.getBoolean("android_wear_reliability_workaround", false);

    PutDataRequest request;
    if (reliabilityWorkaround) {
      request = createPingRequest(node);
    } else {
      request = null;
    }
    sendMessageBlocking(context, node, 1000, 5000, request, path, data);
  }

  public static synchronized void sendMessageWithTimeout(Context context, Node node, long connectTimeoutMs, long sendTimeoutMs, String path, byte[] data) throws IOException {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean reliabilityWorkaround = sharedPreferences.getBoolean("android_wear_reliability_workaround", false);

    PutDataRequest request;
    if (reliabilityWorkaround) {
      request = createPingRequest(node);
    } else {
      request = null;
    }
    sendMessageBlocking(context, node, connectTimeoutMs, sendTimeoutMs, request, path, data);
  }

  /**
   * An explicitly passed request always wins; a ping request is only created when none is given
   * and the preference is on.
   */
  public static synchronized void sendDataMessage(Context context, Node node, PutDataRequest requestGiven, String path, byte[] data) throws IOException {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean reliabilityWorkaround = sharedPreferences.getBoolean("android_wear_reliability_workaround", false);

    PutDataRequest request;
    if (requestGiven == null && reliabilityWorkaround) {
      request = createPingRequest(node);
    } else {
      request = requestGiven;
    }
    sendMessageBlocking(context, node, 1000, 5000, request, path, data);
  }

  /**
   * Holds the class lock for the full connect, data-put and send, which can take up to the connect
   * timeout plus two send timeouts plus the unbounded node query.
   */
  public static synchronized void sendMessageBlocking(Context context, Node node,
                                                      long connectTimeoutMs, long sendTimeoutMs,
                                                      PutDataRequest request,
                                                      String path, byte[] data) throws IOException {
    try {
      GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
          .addApi(Wearable.API)
          .build();
      googleApiClient.blockingConnect(connectTimeoutMs, TimeUnit.MILLISECONDS);
      if (googleApiClient.isConnected()) {
        try {
          NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();

          List<Node> connectedNodes = nodes.getNodes();
          // An empty list is reported as "peer not connected" before any lookup is attempted.
          if (connectedNodes.isEmpty()) {
            throw new IOException(context.getString(R.string.peer_not_connected));
          }

          // The id must match exactly, including case, unlike findNodeById. This lets a SimpleNode
          // built from a stored id stand in for a live Node.
          Node nodeInfo = findMatchingNode(context, node, connectedNodes);

          // The data item is put before the message, so when both are sent, the item is written
          // first.
          if (request != null) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Storing data for wearable");
            }
            DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(googleApiClient, request).await(sendTimeoutMs, TimeUnit.MILLISECONDS);
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Stored data for wearable with " + dataItemResult.getStatus());
            }
          }

          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Sending message to peer, path=" + path);
          }
          // The result status is only logged; a non-success status or a timed-out await does not
          // throw here.
          MessageApi.SendMessageResult messageResult = Wearable.MessageApi.sendMessage(googleApiClient, nodeInfo.getId(), path, data).await(sendTimeoutMs, TimeUnit.MILLISECONDS);
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Sent message with " + messageResult.getStatus());
          }
        } finally {
          disconnectClient(googleApiClient);
        }
      } else {
        throw new IOException(context.getString(R.string.connection_to_peer_failed));
      }
    } catch (RuntimeException ex) {
      throw new IOException("Could not send wear message", ex);
    }
  }

  /**
   * Returns the connected instance rather than the one passed in, and throws "peer not connected"
   * when no id matches.
   */
  private static Node findMatchingNode(Context context, Node node, List<Node> connectedNodes) throws IOException {
    for (Node n : connectedNodes) {
      if (n.getId().equals(node.getId())) {
        return n;
      }
    }
    throw new IOException(context.getString(R.string.peer_not_connected));
  }

  /**
   * Disconnect failures are logged at WARNING level and swallowed, so they never replace the
   * exception or result of the send in progress.
   */
  private static void disconnectClient(GoogleApiClient googleApiClient) {
    try {
      googleApiClient.disconnect();
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "Could not disconnect from Google Play Services", e);
      }
    }
  }

  /**
   * Sends requestData to path + "/" + id and blocks until WearListenerService delivers a response
   * with the same id or timeoutMs runs out. For example, path "/foo" with id 10000 is sent as
   * "/foo/10000".
   */
  public static byte[] sendRequestAndAwaitResponse(final Context context,
                                                   final Node node,
                                                   final String path,
                                                   final long timeoutMs,
                                                   final byte[] requestData) throws IOException, InterruptedException {
    final String requestId;
    synchronized (counterLock) {
      requestId = String.valueOf(requestCounter++);
    }
    // Single-element arrays let the anonymous listener write results into effectively final
    // locals.
    final byte[][] responseHolder = new byte[][]{null};
    final String[] errorTextHolder = new String[]{null};

    final boolean[] responseReceived = new boolean[]{false};
    WearResponseListener listener = new WearResponseListener() {
      @Override
      public void onResponseReceived(String responseRequestId,
                                     byte[] data,
                                     String errorText) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "ResponseReceived for " + responseRequestId);
        }
        // Responses for other ids are ignored, because every pending request's listener sees every
        // response.
        if (responseRequestId.equals(requestId)) {
          responseHolder[0] = data;
          errorTextHolder[0] = errorText;
          //noinspection SynchronizationOnLocalVariableOrMethodParameter
          synchronized (WearListenerService.getResponseListeners()) {
            WearListenerService.getResponseListeners().remove(this);
          }
          //noinspection SynchronizationOnLocalVariableOrMethodParameter
          synchronized (responseReceived) {
            responseReceived[0] = true;
            responseReceived.notifyAll();
          }
        }
      }
    };
    try {
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (WearListenerService.getResponseListeners()) {
        // Registered before sending, so a fast response cannot arrive before the listener exists.
        WearListenerService.getResponseListeners().add(listener);
      }
      String pathWithRequestId = path + "/" + requestId;
      sendMessage(context, node, pathWithRequestId, requestData);
      long startTime = System.currentTimeMillis();
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (responseReceived) {
        // The loop re-checks the flag after each wakeup and waits only for the time still
        // remaining, so the total wait stays within timeoutMs of startTime.
        while (!responseReceived[0]) {
          if (System.currentTimeMillis() >= startTime + timeoutMs) {
            throw new ActionException(context.getString(R.string.timeout_while_waiting_for_response, pathWithRequestId));
          }
          responseReceived.wait(startTime + timeoutMs - System.currentTimeMillis());
        }
      }
      String errorText = errorTextHolder[0];
      if (errorText != null) {
        // The error text is read as one CSV line whose first field is the title and whose second
        // is the message. The title goes into the outer exception, and the message goes into the
        // nested cause.
        ArrayList<String> stringArrayList = ListParser.parseLine(errorText);
        String title = stringArrayList.get(0);
        String message = stringArrayList.get(1);
        throw new ActionException(context.getString(R.string.aborted_with_error, title), new ActionException(message));
      } else {
        return responseHolder[0];
      }
    } finally {
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (WearListenerService.getResponseListeners()) {
        // Removes the listener on every exit path, including a timeout or a send failure; removing
        // it again after the listener already removed itself has no further effect.
        WearListenerService.getResponseListeners().remove(listener);
      }
    }
  }

  /**
   * Runs the action on the given node, or on every connected node when node is null, in the
   * background. Success or failure is always reported back through flow.actionFinished.
   */
  public static void sendActionToWear(final Node node,
                                      final Flow flow,
                                      final FlowContext context,
                                      final FlowConnection connection,
                                      final FlowItem item,
                                      final ExecutionContext executionContext,
                                      final ActionConfig actionConfig) {
    final ActionManagerService actionManager = executionContext.getActionManager();
    final BackgroundTask2<Void> task = new BackgroundTask2<Void>() {

      @Override
      public Void doInBackground() throws IOException {
        return serializeAndSend();
      }

      public Void serializeAndSend() throws IOException {
        XmlSerializer serializer = new IndentedXmlSerializer();
        // Indentation is turned off so that the XML payload is compact.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serializer.setOutput(baos, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "action");
        // The type attribute carries the registry key for the config's class, and writeXml then
        // adds the config's own content inside the action element.
        String name = ComponentRegistry.INSTANCE.getActionKeysByClass().get(actionConfig.getClass());
        serializer.attribute("", "type", name);
        actionConfig.writeXml(actionManager, serializer, false);
        serializer.endTag("", "action");
        serializer.endDocument();
        serializer.flush();

        HashMap<String, Object> localVariablesCopy = context.getVariables().copyLocal();
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        // The payload is the XML bytes followed by the local variables, all in one gzip stream.
        ParcelableAwareOutputStream os = new ParcelableAwareOutputStream(new GZIPOutputStream(boas));
        os.writeObject(baos.toByteArray());

        VariableSerializer.writeVariables(os, localVariablesCopy);

        // Closing writes the gzip trailer; the byte array must be read only after this, or it
        // would be truncated.
        os.close();

        if (node == null) {
          // The first node whose send throws ends the loop, and the exception reaches onFinished
          // as a failure.
          for (Node n : getConnectedNodes(actionManager)) {
            sendMessage(actionManager, n, "/executeAction", boas.toByteArray());
          }
        } else {
          sendMessage(actionManager, node, "/executeAction", boas.toByteArray());
        }
        return null;
      }

      @SuppressWarnings("Duplicates")
      @Override
      protected void onFinished() {
        try {
          // Rethrows any background failure so that it takes the catch path and is passed to the
          // flow as the error.
          getResult();
          // A null error tells the flow the action finished successfully; item is assumed to be an
          // ActionElement.
          flow.actionFinished(context, connection, (ActionElement) item, actionConfig, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, actionConfig) + " failed", e);
          }
          flow.actionFinished(context, connection, (ActionElement) item, actionConfig, e, executionContext);
        }
      }
    };
    task.start();
  }

  /**
   * Callback for forEachResolvedNode; it may throw IOException or InterruptedException, which
   * propagate to the caller.
   */
  public interface NodeCallback {
    void accept(Node node) throws IOException, InterruptedException;
  }

  /**
   * A Node built from an id alone: its display name is the id, and it always reports itself as
   * nearby. Sends compare only ids, so it can be used to address a node by its stored id.
   */
  public static class SimpleNode implements Node {

    private String nodeId;

    public SimpleNode(String nodeId) {
      this.nodeId = nodeId;
    }

    @Override
    public String getId() {
      return nodeId;
    }

    @Override
    public String getDisplayName() {
      return nodeId;
    }

    @Override
    public boolean isNearby() {
      return true;
    }

  }

}
