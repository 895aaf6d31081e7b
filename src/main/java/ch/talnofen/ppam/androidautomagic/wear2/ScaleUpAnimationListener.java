/*
 * Clears the layout's scalingUp flag when the grow animation ends, so a later animated center call
 * can start another grow.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ScaleUpAnimationListener extends AnimatorListenerAdapter {
	final WearableListItemLayout layout;

	ScaleUpAnimationListener(WearableListItemLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		layout.scalingUp = false;
	}
}
