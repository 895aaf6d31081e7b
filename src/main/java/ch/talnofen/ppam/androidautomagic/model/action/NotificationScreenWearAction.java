/*
 * Shows a notification on connected wear devices as a flow action, either as plain text or as a
 * rendered widget image. execute resolves the device name from the flow context. For each node
 * that WearMessenger resolves, it builds a list of string fields, joins it with ListParser and
 * sends it as the payload of a "/notificationOnScreen" message. Text mode sends the flag "true",
 * the resolved text and the duration. Widget mode sends "false", the widget name, a per-node data
 * path, duration, stretch, size and opacity, and attaches the widget bitmap under that path; with
 * custom positioning, x offset, y offset and gravity are appended in both modes.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.graphics.Bitmap;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationScreenWearAction extends NotificationScreenAction {

    private final static Logger logger = Logger.getLogger(NotificationScreenWearAction.class.getName());

    // cycles through 0..4 so only a few image data items exist per node
    private static synchronized int nextId() {
        int nextId = nextIdCounter++;
        nextIdCounter = nextIdCounter % 5;
        return nextId;
    }

    @Override
    protected String buildDefaultName(final Context context, final String wearDevice, final boolean showText, final String text, final String widgetName, final boolean buildDefaultNameForTask) {
        if (showText) {
            if (buildDefaultNameForTask) {
                return context.getResources().getString(R.string.action_notification_screen_long_wear_default_name, WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), text);
            } else {
                return context.getResources().getString(R.string.action_notification_screen_wear_default_name, WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), text);
            }
        } else {
            if (buildDefaultNameForTask) {
                return context.getResources().getString(R.string.action_notification_screen_long_wear_default_name, WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), "\u7ec4\u4ef6" + widgetName);
            } else {
                return context.getResources().getString(R.string.action_notification_screen_wear_default_name, WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), "\u7ec4\u4ef6" + widgetName);
            }
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2() {

            @Override
            public Object doInBackground() throws IOException, InterruptedException {
                if (logger.isLoggable(Level.INFO)) {
                    // The configured text is logged before variable resolution, and it is logged
                    // in widget mode too.
                    logger.log(Level.INFO, LogFormatter.format(flow, NotificationScreenWearAction.this) + " Showing wear toast text '" + text + "'.");
                }

                String wearDeviceName = VariableResolver.formatWithFlowContext(context, wearDevice);
                WearMessenger.forEachResolvedNode(executionContext.getActionManager(), wearDeviceName, new WearMessenger.NodeCallback() {

                    @Override
                    public void accept(final Node node) throws IOException {
                        // The position of each field forms the payload layout: text mode gives
                        // three fields and widget mode eight, plus three more when customPosition
                        // is set.
                        final ArrayList<String> data = new ArrayList<>();
                        PutDataRequest asset = null;
                        if (showText) {
                            data.add("true");
                            data.add(VariableResolver.formatWithFlowContext(context, text));
                            data.add(String.valueOf(durationLong));
                        } else {
                            String widgetNameString = VariableResolver.formatWithFlowContext(context, widgetName);
                            Widget widget = executionContext.getActionManager().getWidgets().get(widgetNameString);
                            // A widget name that resolves to no stored widget aborts the action
                            // with an ActionException.
                            if (widget == null) {
                                throw new ActionException("Widget with name " + widgetNameString + " does not exist");
                            }

                            String deviceName = node.toString();

                            // Gives a path such as "/notificationOnScreen/<node>-3", built from
                            // the node's string form and the counter from nextId; the same string
                            // is sent in the fields and used as the data item path.
                            String notificationId = "/notificationOnScreen/" + deviceName + "-" + nextId();

                            data.add("false");
                            data.add(widgetNameString);
                            data.add(notificationId);
                            data.add(String.valueOf(durationLong));
                            data.add(String.valueOf(stretchToFillArea));
                            // Width and height are clamped to at least 1, so "0" or "-3" are sent
                            // as 1.0; opacity is sent unclamped.
                            data.add(String.valueOf(Math.max(1d, Values.asDouble(VariableResolver.formatWithFlowContext(context, width)))));
                            data.add(String.valueOf(Math.max(1d, Values.asDouble(VariableResolver.formatWithFlowContext(context, height)))));
                            data.add(String.valueOf(Values.asDouble(VariableResolver.formatWithFlowContext(context, opacity))));

                            // The widget is rendered, PNG-encoded at quality 100 and wrapped as an
                            // Asset under the notification path; the data request is marked
                            // urgent.
                            Bitmap bitmap = widget.renderToBitmap(null);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] byteArray = baos.toByteArray();
                            Asset bitmapAsset = Asset.createFromBytes(byteArray);

                            PutDataMapRequest dataMapRequest = PutDataMapRequest.create(notificationId);
                            dataMapRequest.getDataMap().putAsset("image", bitmapAsset);
                            asset = dataMapRequest.asPutDataRequest();
                            asset.setUrgent();
                        }
                        if (customPosition) {
                            // Offsets are converted with intValue, which drops any fraction; for
                            // example, "12.7" becomes 12.
                            data.add(String.valueOf(Values.asNumber(VariableResolver.formatWithFlowContext(context, xOffset)).intValue()));
                            data.add(String.valueOf(Values.asNumber(VariableResolver.formatWithFlowContext(context, yOffset)).intValue()));
                            data.add(String.valueOf(gravityType.getGravity()));
                        }

                        // In text mode asset is still null when the message is sent.
                        WearMessenger.sendDataMessage(executionContext.getActionManager(),
                                node, asset, "/notificationOnScreen", ListParser.joinFieldsRaw(data).getBytes());
                    }

                });
                return null;
            }

            @Override
            protected void onFinished() {
                try {

                    getResult();

                    flow.actionFinished(context, connection, (ActionElement) item, NotificationScreenWearAction.this, null, executionContext);

                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, NotificationScreenWearAction.this) + " failed", e);
                    }

                    // Any failure is logged at SEVERE and passed to the flow unwrapped, unlike in
                    // actions that wrap it in an ActionException.
                    flow.actionFinished(context, connection, (ActionElement) item, NotificationScreenWearAction.this, e, executionContext);
                }
            }

        }.start();
    }


    @Override
    protected boolean supportsWearDevice() {
        return true;
    }

    /**
     * Shared by every instance of this class, and read or changed only inside the synchronized
     * nextId.
     */
    private static int nextIdCounter = 0;


}
