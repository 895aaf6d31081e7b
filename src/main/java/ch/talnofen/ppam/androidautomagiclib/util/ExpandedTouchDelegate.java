package ch.talnofen.ppam.androidautomagiclib.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

/** 
 * Expands the touch area of a view inside a layout by a given number of pixels
 * on each side.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

	// Bounds for the delegates view
	private Rect hitRect = new Rect();

	// hitRect expended with the configuration settings. This is the area 
	// where touchs are currently delegated
	private Rect touchRect = new Rect();

	// Delegate is pressed
	private boolean pressed;

	// The layout the hit rect is made relative to
	private ViewParent rootParent;

	// The real view we are delegating view to
	private View targetView;

	// movements to apply to the hitRect to compute touchRect
	private int topMargin;
	private int bottomMargin;
	private int leftMargin;
	private int rightMargin;

	public ExpandedTouchDelegate(LinearLayout paramLinearLayout, View paramView, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4) {
		super(new Rect(0, 0, 0, 0), paramView);
		this.rootParent = paramLinearLayout;
		this.targetView = paramView;
		this.topMargin = paramInt1;
		this.bottomMargin = paramInt2;
		this.leftMargin = paramInt3;
		this.rightMargin = paramInt4;
	}

	/** 
	 * Install a new touch delegate with passed margins on the given layout. Note that 
	 * the view MUST be a descendant of the layout.
	 * 
	 * @param paramLinearLayout
	 *            The layout receiving the touch events.
	 * @param budget
	 *            The view whose touch region has to be increased.
	 * @param topMargin
	 *            The top margin to apply to the view hit rect.
	 * @param bottomMargin
	 *            The bottom margin to apply to the view hit rect.
	 * @param leftMargin
	 *            The left margin to apply to the view hit rect.
	 * @param rightMargin
	 *            The right margin to apply to the view hit rect.
	 */
	public static void install(
			LinearLayout paramLinearLayout,
			View budget,
			int topMargin,
			int bottomMargin,
			int leftMargin,
			int rightMargin) {
		ExpandedTouchDelegate localAddMoreTouchRegion = new ExpandedTouchDelegate(
				paramLinearLayout, budget, topMargin, bottomMargin, leftMargin, rightMargin);
		paramLinearLayout.setTouchDelegate(localAddMoreTouchRegion);
	}

	/** 
	 * Refresh the current hit rect of the delegate. All delegates might have 
	 * moved because of a scroll in the current screen
	 */
	private void updateHitRect() {
		this.targetView.getHitRect(this.hitRect);
		int childLeft = 0;
		int childTop = 0;

		// Compute the accumulated offset of the delegated button over the view
		// group it belongs. Position is relative to the group.
		View parent = (View) this.targetView.getParent();
		// Walks up from the target's parent adding each ancestor's offset until the layout is
		// reached, so the target must be a descendant of the layout or the loop runs past the
		// root.
		while (parent != this.rootParent) {
			childLeft += parent.getLeft();
			childTop += parent.getTop();
			parent = (View) parent.getParent();
		}

		// Reflect the offset in hit rect bounds.
		this.hitRect.offset(childLeft, childTop);
		this.touchRect.set(this.hitRect);

		// Apply margins.
		this.touchRect.top -= this.topMargin;
		this.touchRect.left -= this.leftMargin;
		this.touchRect.right += this.rightMargin;
		this.touchRect.bottom += this.bottomMargin;
	}

	@Override
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		// Recomputed on every event because the target may have moved, for example after a scroll.
		updateHitRect();

		boolean touchSent = false;
		View touchReceiver = this.targetView;
		int touchX = (int) paramMotionEvent.getX();
		int touchY = (int) paramMotionEvent.getY();
		boolean touchedInside = true;
		int touchAction = paramMotionEvent.getAction();
		switch (touchAction) {
		case MotionEvent.ACTION_DOWN:
			// Only a down event inside the expanded area starts a delegated gesture; later events
			// follow the pressed flag instead of the area.
			touchedInside = this.touchRect.contains(touchX, touchY);
			if (touchedInside) {
				this.pressed = true;
				touchSent = true;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel is forwarded only if a gesture was started here, and always ends it.
			touchSent = this.pressed;
			this.pressed = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			touchSent = this.pressed;
			// A move or up that leaves the expanded area is still sent, but with an outside
			// location so the target can drop its pressed state.
			if (this.pressed && !this.touchRect.contains(touchX, touchY)) {
				touchedInside = false;
			}
		}

		if (touchSent) {
			if (touchedInside) {
				// Inside touches are moved to the target's center so the target sees them within
				// its own bounds even when they fell in the margin.
				paramMotionEvent.setLocation(touchReceiver.getWidth() / 2,
						touchReceiver.getHeight() / 2);
			} else {
				paramMotionEvent.setLocation(-1.0F, -1.0F);
			}

			return touchReceiver.dispatchTouchEvent(paramMotionEvent);
		}

		return false;
	}
}
