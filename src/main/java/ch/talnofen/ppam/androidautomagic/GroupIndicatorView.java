package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small triangle in front of a group header: it points right while the group is closed and down
 * while it is open.
 */
public class GroupIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean open;

    public GroupIndicatorView(Context context) {
        this(context, null);
    }

    public GroupIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        if (this.open != open) {
            this.open = open;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        path.reset();
        if (open) {
            path.moveTo(cx - size / 2f, cy - size / 4f);
            path.lineTo(cx + size / 2f, cy - size / 4f);
            path.lineTo(cx, cy + size / 4f);
        } else {
            path.moveTo(cx - size / 4f, cy - size / 2f);
            path.lineTo(cx + size / 4f, cy);
            path.lineTo(cx - size / 4f, cy + size / 2f);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
