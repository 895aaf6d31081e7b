/*
 * A RectF whose moves and resizes can be undone. It keeps a baseline of the last recorded edges.
 * offsetTo and setSize compare the new edges with that baseline and record a step only when some
 * edge moved by more than one unit. Other RectF mutators are not overridden and record nothing.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import android.graphics.RectF;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class UndoableRectF extends RectF {
    /**
     * These fields hold the edges as of the last recorded change. They start equal to the
     * constructor values.
     */
    private float lastTop;
    private float lastLeft;
    private float lastRight;
    private float lastBottom;

    public UndoableRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        lastTop = top;
        lastLeft = left;
        lastRight = right;
        lastBottom = bottom;
    }

    @Override
    public void offsetTo(float newLeft, float newTop) {
        super.offsetTo(newLeft, newTop);
        recordChange();
    }

    /**
     * Suppose the baseline left is 0 and a drag moves left to 0.6: nothing is recorded. A further
     * move to 1.2 exceeds one unit, so a single step is recorded from 0 to 1.2.
     */
    private void recordChange() {
        final float oldTop = lastTop;
        final float oldLeft = lastLeft;
        final float oldRight = lastRight;
        final float oldBottom = lastBottom;

        // Changes of at most one unit on every edge record nothing and keep the baseline, so small
        // drags add up until they exceed one unit and then record one undo step.
        if (MathUtils.isWithin(oldTop, this.top, 1.0)
                && MathUtils.isWithin(oldLeft, this.left, 1.0)
                && MathUtils.isWithin(oldRight, this.right, 1.0)
                && MathUtils.isWithin(oldBottom, this.bottom, 1.0)) {
            return;
        }

        // The baseline moves before the undo-manager check, so while the manager is absent or busy
        // the change is absorbed without a step.
        lastTop = top;
        lastLeft = left;
        lastRight = right;
        lastBottom = bottom;

        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager == null || undoManager.isBusy()) {
            return;
        }

        final float newTop = lastTop;
        final float newLeft = lastLeft;
        final float newRight = lastRight;
        final float newBottom = lastBottom;

        String title = undoManager.begin("move widget element");
        undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
            @Override
            public void undo() {
                // The fields are set directly rather than through offsetTo, so undo and redo do
                // not call recordChange. The baseline is reset along with them.
                UndoableRectF.this.top = lastTop = oldTop;
                UndoableRectF.this.left = lastLeft = oldLeft;
                UndoableRectF.this.right = lastRight = oldRight;
                UndoableRectF.this.bottom = lastBottom = oldBottom;
            }

            @Override
            public void redo() {
                UndoableRectF.this.top = lastTop = newTop;
                UndoableRectF.this.left = lastLeft = newLeft;
                UndoableRectF.this.right = lastRight = newRight;
                UndoableRectF.this.bottom = lastBottom = newBottom;
            }
        });
        undoManager.end(title);
    }

    /**
     * Left and top stay fixed. For example, with left 130, a width of 140 puts right at 270.
     */
    public void setSize(float width, float height) {
        this.right = this.left + width;
        this.bottom = this.top + height;
        recordChange();
    }
}
