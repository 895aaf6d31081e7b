/*
 * Runs the hide-overlay action against wear device nodes, reusing the parent's configuration, XML
 * handling and editor. In the background, variables in the configured device text are resolved and
 * the text is turned into a list of nodes. Each overlay name is then hidden on each node through
 * WearWidgetOverlayManager. isWearAction returns true, which switches on the device row and the
 * wearDevice XML element in the parent.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.OverlayInfo;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WearWidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayHandler;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * action that hides custom widget overlays on wear devices
 */
public class HideCustomWidgetOverlayWearAction extends HideCustomWidgetOverlayAction {

    private static final Logger logger = Logger.getLogger(HideCustomWidgetOverlayWearAction.class.getName());

    @Override
    protected String buildDefaultName(Context context, String wearDevice, String overlayNames) {
        // The name includes a label that getAllWearDevicesLabel builds from the device text, as
        // well as the overlay names.
        return context.getResources().getString(R.string.action_hide_custom_widget_overlay_wear_default_name, 
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), overlayNames);
    }

    @Override
    protected WidgetOverlayHandler getOverlayHelper() {
        return WearWidgetOverlayManager.INSTANCE;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {

        // The service is fetched once here and shared by node resolution and the hide calls.
        final ActionManagerService service = executionContext.getActionManager();

        new BackgroundTask2<Void>() {

            // Filled by doInBackground and read by onFinished; it is set only if doInBackground
            // runs to that point.
            public ArrayList<Node> wearNodes;

            @Override
            public Void doInBackground() throws Exception {
                // Variables in the device text are resolved against the flow context before nodes
                // are looked up, so the device can come from a flow variable.
                String wearDevice = VariableResolver.formatWithFlowContext(flowContext, HideCustomWidgetOverlayWearAction.this.wearDevice);
                wearNodes = WearMessenger.resolveNodes(service, wearDevice);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();

                    // Names form the outer loop and nodes the inner one. With names a, b and nodes
                    // n1, n2, the calls go a/n1, a/n2, b/n1, b/n2, and the offsets left in the
                    // variables come from the last call that returned info. With no nodes, nothing
                    // is hidden and the action finishes with a null error.
                    for (String overlayName : ListParser.parseLine(overlayNames)) {
                        for (Node wearNode : wearNodes) {
                            OverlayInfo info = getOverlayHelper().hideOverlay(service, wearNode.getId(), overlayName);
                            if (info != null) {
                                flowContext.getVariables().set(Variables.WIDGET_X_OFFSET, Double.valueOf(info.getX()));
                                flowContext.getVariables().set(Variables.WIDGET_Y_OFFSET, Double.valueOf(info.getY()));
                            }
                        }
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, HideCustomWidgetOverlayWearAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, HideCustomWidgetOverlayWearAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, HideCustomWidgetOverlayWearAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    protected boolean isWearAction() {
        // Turns on the device row and the wearDevice XML element, which the parent handles.
        return true;
    }
}
