/*
 * A list row that highlights itself when WearableListView reports it at the center: the circle
 * grows to 1.3x and turns blue, and the label brightens to 0.87 alpha. Off center, the circle
 * shrinks back to 1x and turns gray, and the label dims to 0.54. Animated changes run for 100 ms.
 * The scalingUp and scalingDown flags, cleared by the two listener classes, keep repeated
 * callbacks from restarting an animation already under way.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
	private final int grayColor = getResources().getColor(R.color.wl_gray);
	private final int blueColor = getResources().getColor(R.color.wl_blue);

	private ImageView circleView;
	private TextView nameView;

	/**
	 * These are package-private so the end listeners can reset them, and each is true while its
	 * matching animation runs.
	 */
	boolean scalingUp;
	boolean scalingDown;

	public WearableListItemLayout(@NotNull Context context) {
		this(context, null);
	}

	public WearableListItemLayout(@NotNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WearableListItemLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The child views are only available after inflation, and both callbacks use them without
		// null checks, so the inflated layout must contain these ids.
		circleView = (ImageView) findViewById(R.id.circle);
		nameView = (TextView) findViewById(R.id.name);
	}

	@Override
	public void onCenterPosition(boolean animate) {
		if (animate) {
			if (!scalingUp) {
				nameView.setAlpha(0.87f);

				scalingUp = true;

				circleView.animate().scaleX(1.3f).scaleY(1.3f).setInterpolator(new AccelerateDecelerateInterpolator())
						.setDuration(100).setListener(new ScaleUpAnimationListener(this));
			}
		} else {
			nameView.setAlpha(0.87f);
			circleView.setScaleX(1.3f);
			circleView.setScaleY(1.3f);
		}

		// The color is set outside the animate check, so it is applied even when a grow already in
		// progress causes the animation to be skipped.
		GradientDrawable drawableCircle = (GradientDrawable) circleView.getDrawable();
		if (drawableCircle != null) {
			drawableCircle.setColor(blueColor);
		}
	}

	@Override
	public void onNonCenterPosition(boolean animate) {
		if (animate) {
			if (!scalingDown) {
				// Unlike the center case, the color change sits inside the guard, so it is skipped
				// while a shrink is already running.
				GradientDrawable drawableCircle = (GradientDrawable) circleView.getDrawable();
				if (drawableCircle != null) {
					drawableCircle.setColor(grayColor);
				}

				nameView.setAlpha(0.54f);

				scalingDown = true;

				circleView.animate().scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator())
						.setDuration(100).setListener(new ScaleDownAnimationListener(this));
			}
		} else {
			GradientDrawable drawableCircle = (GradientDrawable) circleView.getDrawable();
			if (drawableCircle != null) {
				drawableCircle.setColor(grayColor);
			}

			nameView.setAlpha(0.54f);
			circleView.setScaleX(1f);
			circleView.setScaleY(1f);
		}
	}
}
