/*
 * Clears the layout's scalingDown flag when the shrink animation ends, so a later animated
 * non-center call can start another shrink.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ScaleDownAnimationListener extends AnimatorListenerAdapter {
	final WearableListItemLayout layout;

	ScaleDownAnimationListener(WearableListItemLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		layout.scalingDown = false;
	}
}
