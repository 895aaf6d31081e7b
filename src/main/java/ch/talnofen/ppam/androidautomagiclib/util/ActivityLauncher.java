/*
 * Starts Android activities while catching any exception the launch throws, so a missing or
 * refused target only produces a log entry instead of a crash. The settings helper chains two
 * attempts, and its fallback goes through the same catching launcher.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActivityLauncher
{
  private static final Logger LOGGER = Logger.getLogger(ActivityLauncher.class.getName());

  private ActivityLauncher()
  {
  }

  public static void startActivitySafely(Context context, Intent intent)
  {
    try
    {
      context.startActivity(intent);
    }
    catch (Exception ex)
    {
      if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not start activity with intent " + intent, ex);
    }
  }

  public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode)
  {
    try
    {
      activity.startActivityForResult(intent, requestCode);
    }
    catch (Exception ex)
    {
      if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not start activity for result with intent " + intent, ex);
    }
  }

  public static void openNotificationListenerSettings(Context context)
  {
    try
    {
      // The first attempt uses the settings action string. If no activity handles it, the catch
      // below tries an explicit settings component instead, and a failure of that second launch is
      // only logged.
      context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }
    catch (Exception e)
    {
      if (LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.log(Level.FINE, "Could not start notification listener settings page, trying alternate approach", e);
      }

      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
      ActivityLauncher.startActivitySafely(context, intent);
    }
  }
}
