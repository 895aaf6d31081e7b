/*
 * Reads the hardware keyboard state from a Configuration; when hardKeyboardHidden is
 * HARDKEYBOARDHIDDEN_UNDEFINED both methods return false, so neither is the negation of the other.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.res.Configuration;

public class HardKeyboardUtils {
	@SuppressWarnings("WeakerAccess")
	public static boolean isHardKeyboardVisible(Configuration configuration) {
		return configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	@SuppressWarnings({"WeakerAccess", "unused"})
	public static boolean isHardKeyboardHidden(Configuration configuration) {
		return configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}

}
