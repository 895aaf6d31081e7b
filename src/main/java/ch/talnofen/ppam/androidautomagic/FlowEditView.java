package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.flow.TriggerGroupNode;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Draws a flow: each element as a box at its bounds with its label, each connection as a line
 * from the source's side to the target's side, colored by its type. A tap selects the element
 * under it alone, a long press adds it to the selection or takes it out; new elements are
 * attached to the element selected by a tap.
 */
public class FlowEditView extends View {

    /** What the view keeps of a connection between draws. */
    public static class ConnectionViewState {
        public FlowConnection connection;
        public final PointF start = new PointF();
        public final PointF end = new PointF();
    }

    private static final float MARGIN = 20f;

    private Flow flow;
    private final float scale;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scratch = new RectF();

    public FlowEditView(Context context) {
        this(context, null);
    }

    public FlowEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * scale);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * scale);
        textPaint.setTextSize(12 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
        refresh();
    }

    /** The element new elements are attached to: the selected one, else none. */
    public FlowItem getSelectedFlowContainer() {
        return flow == null ? null : flow.activeContainer;
    }

    public void setSelectedFlowContainer(FlowItem item) {
        flow.setSelection(Collections.singletonList(item));
        flow.setActiveContainer(item);
        invalidate();
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float right = 0;
        float bottom = 0;
        if (flow != null) {
            for (FlowItem item : flow.getContainers()) {
                right = Math.max(right, item.getBounds().right);
                bottom = Math.max(bottom, item.getBounds().bottom);
            }
        }
        int width = (int) ((right + 2 * MARGIN) * scale);
        int height = (int) ((bottom + 2 * MARGIN) * scale);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private void toView(RectF bounds, RectF out) {
        out.set((bounds.left + MARGIN) * scale, (bounds.top + MARGIN) * scale,
                (bounds.right + MARGIN) * scale, (bounds.bottom + MARGIN) * scale);
    }

    private static void sidePoint(RectF r, Side side, PointF out) {
        switch (side) {
            case NORTH:
                out.set(r.centerX(), r.top);
                break;
            case SOUTH:
                out.set(r.centerX(), r.bottom);
                break;
            case WEST:
                out.set(r.left, r.centerY());
                break;
            default:
                out.set(r.right, r.centerY());
                break;
        }
    }

    private static int connectionColor(ConnectionType type) {
        switch (type) {
            case TRUE:
                return Color.rgb(0x4c, 0xaf, 0x50);
            case FALSE:
                return Color.rgb(0xe5, 0x39, 0x35);
            case EXCEPTION:
                return Color.rgb(0xff, 0x98, 0x00);
            default:
                return Color.GRAY;
        }
    }

    private static int boxColor(FlowItem item) {
        if (item instanceof TriggerGroupNode) {
            return Color.rgb(0xbb, 0xde, 0xfb);
        } else if (item instanceof ConditionElement) {
            return Color.rgb(0xff, 0xf9, 0xc4);
        } else if (item instanceof ActionElement) {
            return Color.rgb(0xc8, 0xe6, 0xc9);
        }
        return Color.rgb(0xee, 0xee, 0xee);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flow == null) {
            return;
        }
        ArrayList<FlowItem> items = flow.getContainers();
        RectF target = new RectF();
        for (FlowItem item : items) {
            toView(item.getBounds(), scratch);
            for (FlowConnection connection : item.getConnections()) {
                ConnectionViewState state = connection.getView();
                toView(connection.getTarget().getBounds(), target);
                sidePoint(scratch, connection.getSourceSide(), state.start);
                sidePoint(target, connection.getTargetSide(), state.end);
                linePaint.setColor(connectionColor(connection.getType()));
                canvas.drawLine(state.start.x, state.start.y, state.end.x, state.end.y, linePaint);
                canvas.drawCircle(state.end.x, state.end.y, 3 * scale, linePaint);
            }
        }
        for (FlowItem item : items) {
            toView(item.getBounds(), scratch);
            boxPaint.setColor(boxColor(item));
            canvas.drawRoundRect(scratch, 6 * scale, 6 * scale, boxPaint);
            borderPaint.setColor(flow.selectedContainers.contains(item) ? Color.rgb(0x21, 0x96, 0xf3) : Color.DKGRAY);
            canvas.drawRoundRect(scratch, 6 * scale, 6 * scale, borderPaint);
            textPaint.setColor(Color.BLACK);
            String label = String.valueOf(TextUtils.ellipsize(item.getLabel(), new android.text.TextPaint(textPaint),
                    scratch.width() - 8 * scale, TextUtils.TruncateAt.END));
            canvas.drawText(label, scratch.centerX(), scratch.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    /** The element at the view point, the topmost one where they overlap. */
    public FlowItem findItemAt(float x, float y) {
        if (flow == null) {
            return null;
        }
        ArrayList<FlowItem> items = flow.getContainers();
        for (int i = items.size() - 1; i >= 0; i--) {
            toView(items.get(i).getBounds(), scratch);
            if (scratch.contains(x, y)) {
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            FlowItem item = findItemAt(event.getX(), event.getY());
            if (item != null && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                if (flow.selectedContainers.contains(item)) {
                    flow.removeFromSelection(item);
                } else {
                    flow.addToSelection(item);
                }
                invalidate();
            } else if (item != null) {
                setSelectedFlowContainer(item);
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
