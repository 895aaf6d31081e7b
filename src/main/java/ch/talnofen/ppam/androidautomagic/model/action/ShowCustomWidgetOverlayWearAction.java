/*
 * Runs the custom-widget overlay action against connected wear devices instead of the phone. Every
 * overlay call goes through getOverlayService, which returns the WearWidgetOverlayManager
 * singleton. Each operation (execute, preview, hide and hide-button refresh) uses a
 * BackgroundTask2. It resolves the wear-device setting to nodes in doInBackground, then in
 * onFinished calls getResult inside a try before looping over the nodes. execute also resolves
 * flow variables in the widget name, size, offsets and opacity, and falls back to the widget
 * definition's size when none is given. create and isSupported accept only a component name equal
 * to this action's widgetName.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import java.io.IOException;
import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.OverlayInfo;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WearWidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayHandler;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionDefinition;
import ch.talnofen.ppam.androidautomagic.model.AlignmentPosition;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.UNOFFICIAL)
public class ShowCustomWidgetOverlayWearAction extends ShowCustomWidgetOverlayAction implements ActionDefinition {

    /**
     * Used for SEVERE logs of failed execution, preview, hide and hide-button state lookups.
     */
    private static final Logger logger = Logger.getLogger(ShowCustomWidgetOverlayWearAction.class.getName());

    /**
     * All show, hide and query calls in this class route through this singleton, so overlays are
     * addressed per wear node id, not on the phone.
     */
    @Override
    protected WidgetOverlayHandler getOverlayService() {
        return WearWidgetOverlayManager.INSTANCE;
    }

    @Override
    protected String buildDescription(Context context, String wearDevice, String customWidgetName, String name, AlignmentPosition alignmentPosition, String width, String height) {
        // The size part is only added when both width and height are set: width "100" with an
        // empty height gives an empty string, while "100" and "80" give "(100*80)".
        String wh = "(" + width + "*" + height + ")";
        return context.getResources().getString(R.string.action_show_custom_widget_overlay_wear_default_name,
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice),
                customWidgetName,
                name,
                "".equals(width) || "".equals(height) ? "" : wh,
                LocalizedLabels.getLabel("GravityType." + alignmentPosition.name()));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection conflictedFlowConnection, final FlowItem source, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // Resolving nodes and flow variables happens in doInBackground; showing overlays and
        // finishing the action happen in onFinished.
        new BackgroundTask2<Void>() {

            // These task fields carry the resolved values from doInBackground to onFinished.
            // widgetName, width and friends shadow the action's own unresolved fields of the same
            // names.
            ArrayList<Node> nodes;
            String widgetName;
            double width;
            double height;
            double xOffset;
            double yOffset;
            double opacity;

            @Override
            public Void doInBackground() throws IOException, InterruptedException {
                String resolvedWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
                // The device setting may contain flow variables, so it is resolved before being
                // turned into wear nodes.
                nodes = WearMessenger.resolveNodes(service, resolvedWearDevice);

                widgetName = VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.widgetName);
                // An empty setting becomes the sentinel -1. Otherwise the resolved text is parsed
                // and clamped to at least 1, so "0.4" yields 1 and "120" yields 120.
                width = "".equals(ShowCustomWidgetOverlayWearAction.this.width) ? -1 : Math.max(1, Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.width)));
                height = "".equals(ShowCustomWidgetOverlayWearAction.this.height) ? -1 : Math.max(1, Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.height)));
                // Offsets and opacity have no empty-value sentinel and are passed to
                // Values.asDouble as resolved.
                xOffset = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.xOffset));
                yOffset = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.yOffset));
                opacity = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, ShowCustomWidgetOverlayWearAction.this.opacity));

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try, so whatever it throws for the background
                    // step lands in the catch and fails the action.
                    getResult();

                    // without an explicit size, fall back to the widget's own size
                    if (width < 0) {
                        Widget widget = executionContext.getActionManager()
                                .getWidgets().get(widgetName);

                        if (widget != null) {
                            width = widget.getWidth();
                        } else {
                            width = 200;
                        }
                    }

                    // Height falls back the same way, to the widget's height or 250, with its own
                    // lookup of the widget.
                    if (height < 0) {
                        Widget widget = executionContext.getActionManager()
                                .getWidgets().get(widgetName);

                        if (widget != null) {
                            height = widget.getHeight();
                        } else {
                            height = 250;
                        }
                    }

                    // One showOverlay call is made per node. If no node was resolved, nothing is
                    // shown but the action still finishes with success.
                    for (Node node : nodes) {
                        // The OverlayInfo takes the resolved size, offsets and opacity, while the
                        // boolean options come straight from the configured fields; the last three
                        // flags are always false here.
                        getOverlayService().showOverlay(service, node.getId(),
                                new OverlayInfo(overlayName,
                                        widgetName,
                                        gravityType.getGravity(),
                                        width,
                                        height,
                                        xOffset,
                                        yOffset,
                                        draggable,
                                        opacity,
                                        clickable,
                                        stretchToFillArea,
                                        showOnTop,
                                        false,
                                        false,
                                        false),
                                null);
                    }

                    flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, ShowCustomWidgetOverlayWearAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ShowCustomWidgetOverlayWearAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, ShowCustomWidgetOverlayWearAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    protected void showPreview(final ActionActivity activity, final EditText wearDeviceField, final OverlayInfo overlayInfo) {
        BackgroundTask2<Object> task = new BackgroundTask2<Object>() {

            public ArrayList<Node> nodes;

            @Override
            public Object doInBackground() throws IOException, InterruptedException {
                nodes = WearMessenger.resolveNodes(activity, wearDeviceField.getText().toString());
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    for (Node node : nodes) {
                        getOverlayService().showOverlay(activity.getActionManagerService(), node.getId(), overlayInfo, null);
                    }
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not show overlay", t);
                    }
                }
            }
        };
        task.start();
    }

    @Override
    protected void refreshPreview(final ActionActivity activity, final EditText wearDeviceField, final AutoCompleteTextView widgetField, final Button hideButton) {
        // Both field texts are read on the calling thread before the task starts, so the task
        // works with the values present at the time of the call.
        final String wearDevice = wearDeviceField.getText().toString();
        final String name = widgetField.getText().toString();
        BackgroundTask2<Object> task = new BackgroundTask2<Object>() {

            public ArrayList<Node> nodes;

            @Override
            public Object doInBackground() throws IOException, InterruptedException {
                nodes = WearMessenger.resolveNodes(activity, wearDevice);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    for (Node node : nodes) {
                        // The overlay is hidden by the widget field's text on each node. The hide
                        // button is then refreshed through updateHideButton, which resolves the
                        // nodes again in its own task.
                        getOverlayService().hideOverlay(activity.getActionManagerService(), node.getId(), name);
                    }
                    updateHideButton(activity, wearDeviceField, widgetField, hideButton);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not hide overlay", t);
                    }
                }
            }
        };
        task.start();
    }

    @Override
    protected void updateHideButton(final ActionActivity activity, EditText wearDeviceField, final EditText widgetField, final Button hideButton) {
        final String wearDevice = wearDeviceField.getText().toString();
        final String name = widgetField.getText().toString();
        BackgroundTask2<Void> task = new BackgroundTask2<Void>() {

            public ArrayList<Node> nodes;
            // Starts false and is ORed over all nodes, so the button shows if any node has the
            // overlay and stays hidden when no node is resolved.
            private boolean visible = false;

            @Override
            public Void doInBackground() throws IOException, InterruptedException {
                nodes = WearMessenger.resolveNodes(activity, wearDevice);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    for (Node node : nodes) {
                        visible |= getOverlayService().hasOverlay(node.getId(), name);
                    }
                    hideButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not determine state of overlay", t);
                    }
                }
            }
        };
        task.start();
    }

    @Override
    public ActionDefinition create(ActionManagerService actionManager, String componentName, String classifier) {
        if (widgetName.equals(componentName)) {
            ShowCustomWidgetOverlayWearAction result = new ShowCustomWidgetOverlayWearAction();
            result.wearDevice = wearDevice;
            result.widgetName = classifier;
            result.overlayName = overlayName;
            result.gravityType = gravityType;
            result.width = width;
            result.height = height;
            result.xOffset = xOffset;
            result.yOffset = yOffset;
            result.draggable = draggable;
            result.opacity = opacity;
            result.clickable = clickable;
            result.stretchToFillArea = stretchToFillArea;
            result.showOnTop = showOnTop;
            result.useAccessibilityService = useAccessibilityService;
            // A default name is recomputed after all fields are copied, so it reflects the copy's
            // settings; a custom name is carried over as is.
            if (isUseDefaultName()) {
                result.setUseDefaultName(true);
                result.setName(result.getDefaultName(actionManager));
            } else {
                result.setUseDefaultName(false);
                result.setName(getName());
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public boolean isSupported(ActionManagerService actionManager, String componentName) {
        // Uses the same condition as create, so create returns a copy exactly when this returns
        // true.
        return widgetName.equals(componentName);
    }

    @Override
    protected boolean usesWearDevice() {
        // Tells the shared overlay action code that this variant has a wear-device setting.
        return true;
    }
}
