/*
 * Checks whether Google Play services can be used on the device and, if not, tries to lead the
 * user to a remedy from the given activity. The first choice is the error dialog that the Play
 * services library builds for the returned status code. Only if building or showing that dialog
 * throws does it open the services' store page, and a toast replaces that page when no installed
 * app can open it.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;

public final class GooglePlayServicesChecker {

	private static final Logger logger = Logger.getLogger(GooglePlayServicesChecker.class.getName());

	private GooglePlayServicesChecker() {
	}

	public static void checkGooglePlayServices(Activity activity) {
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		// Any other code, such as missing, disabled or outdated services, takes the remedy path
		// below; success only logs.
		if (errorCode == ConnectionResult.SUCCESS) {
			if (logger.isLoggable(FINE)) {
				logger.log(FINE, "Google Play services available");
			}
		} else {
			if (logger.isLoggable(FINE)) {
				logger.log(FINE, "Google Play services not available");
			}
			try {
				Dialog googlePlayErrorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);

				// A null dialog ends the method quietly, without the store fallback.
				if (googlePlayErrorDialog != null) {
					googlePlayErrorDialog.show();
				}
			} catch (Throwable t) {
				if (logger.isLoggable(SEVERE)) {
					logger.log(SEVERE, "Could not show built in error dialog, forwarding to market", t);
				}
				Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=com.google.android.gms"));
				// The intent starts only after at least one activity resolves it, so the toast
				// stays the last resort when no store app is installed.
				if (activity.getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
					ActivityLauncher.startActivitySafely(activity, marketIntent);
				} else {
					if (logger.isLoggable(INFO)) {
						logger.log(INFO, "Google Play is not available");
					}
					Toast.makeText(activity, R.string.please_enable_install_update_google_play_services, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
