package ch.talnofen.ppam.androidautomagic.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Base64;

import android.content.BroadcastReceiver;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SettingsWriter {

	private static final Logger logger = Logger.getLogger(SettingsWriter.class.getName());

	private SettingsWriter() {
	}

    public static String decodeSetting(String encodedSetting) {
        // "-" stands for an empty value, so a command argument is never empty; encodeSetting
        // produces it.
        if ("-".equals(encodedSetting)) {
            return "";
        } else {
            // Both directions use the platform default charset, so the round trip holds only on
            // the same device setup.
            return new String(Base64.decode(encodedSetting.getBytes(), Base64.NO_WRAP));
        }
    }

    public static String encodeSetting(String setting) {
        if ("".equals(setting)) {
            return "-";
        } else {
            return Base64.encodeToString(setting.getBytes(), Base64.NO_WRAP);
        }
    }

	private static void runSystemSettingWorkaround(Context context, String key, String value) throws PackageManager.NameNotFoundException, IOException {
		RootUtils.runSpecialCommand(
				context,
				new String[]{"setSystemSetting", encodeSetting(key), encodeSetting(value)});
	}

	/**
	 * Only system settings have a fallback; global and secure writes fail straight away.
	 */
	public static class SystemSettingsWriter {
		/**
		 * Changes a system setting.
		 * 
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setSystemSetting(final Context context, final String key, final String value) {
			try {
				if (!Settings.System.putString(context.getContentResolver(), key, value)) {
					throw new ActionException("Could not set system setting for "
							+ key + " to " + value);
				}
			} catch (IllegalArgumentException e) {
				// Only these two messages start a fallback; any other IllegalArgumentException is
				// rethrown unchanged.
				if ("You cannot change private secure settings.".equalsIgnoreCase(e.getMessage())
						|| "You cannot keep your settings in the secure settings.".equalsIgnoreCase(e.getMessage())) {

					int workaroundsVersionCode = WorkaroundsVersionHelper.getWorkaroundsVersionCode(context);
					// Any code other than -1 sends the change to the workarounds app as an ordered
					// broadcast and waits for its answer.
					if (workaroundsVersionCode != -1) {

						Intent intent = new Intent();
						intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagicworkarounds",
                                "ch.talnofen.ppam.androidautomagicworkarounds.WorkaroundExecuter"));
						intent.setAction("ch.talnofen.ppam.androidautomagicworkarounds.intent.action.WORKAROUND");
						intent.putExtra("command", "Settings.System.putString");
						intent.putExtra("key", key);
						intent.putExtra("value", value);

						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
							intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
						}

						// Single-element arrays let the anonymous receiver write results back to
						// this method.
						final boolean[] processed = {false};
						final boolean[] done = {false};
						final Object lock = new Object();
						// The reply is delivered on its own thread because this thread blocks
						// below; a reply on the waiting thread could never run.
						HandlerThread handlerThread = new HandlerThread("Settings Handler");
						handlerThread.start();

						Handler handler = new Handler(Preconditions.requireNonNull(handlerThread.getLooper()));
						context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								// Passing true yields an empty bundle when no extras came back, so
								// "processed" stays false.
								Bundle resultExtras = getResultExtras(true);

								if (resultExtras != null) {
									processed[0] = resultExtras.getBoolean("processed");
								}

								logger.log(Level.FINE, "Workaround for system setting returned "
                                        + ObjectDumper.describe(resultExtras, true));

								synchronized (lock) {
									done[0] = true;
									lock.notifyAll();
								}
							}
						}, handler, - 1, null, null);

						// Wait up to a minute for the workarounds app to answer
						long startTimestamp = System.currentTimeMillis();
						// The loop covers early wake-ups; the whole wait is capped at 60,000 ms
						// from the start.
						while (!done[0] && System.currentTimeMillis() - startTimestamp < 60 * 1000) {
							synchronized (lock) {
								try {
									lock.wait(60 * 1000);
								} catch (InterruptedException e1) {
                                    // NOP
                                }
							}
						}

						handlerThread.quit();

						// A timeout and an unhandled request both end here.
						if (!processed[0]) {
							throw new ActionException("Failed to change system setting '" + key + "' to '" + value + "'.");
						}

					} else if (!RootUtils.isRootEnabled(context)) {
						throw new FlowError(
								context.getString(R.string.could_not_change_system_setting_install_workaround),
								"market://details?id=ch.talnofen.ppam.androidautomagicworkarounds",
                                context.getString(R.string.open_google_play_button),
								R.drawable.ic_stat_av_play);
					} else {
						try {
							// With root, key and value are passed Base64-encoded so that any
							// characters survive as command arguments.
							runSystemSettingWorkaround(context, key, value);
						} catch (Exception e1) {
							throw new FlowError(
									context.getString(R.string.could_not_change_system_setting_install_workaround),
									"market://details?id=ch.talnofen.ppam.androidautomagicworkarounds",
                                    context.getString(R.string.open_google_play_button),
									R.drawable.ic_stat_av_play, e1);
						}
					}
				} else {
					throw e;
				}
			}
		}

		/**
		 * Changes a system setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setSystemSetting(final Context context, final String key, final int value) {
			setSystemSetting(context, key, Integer.toString(value));
		}

		/**
		 * Changes a system setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setSystemSetting(final Context context, final String key, final float value) {
			setSystemSetting(context, key, Float.toString(value));
		}
	}

	public static class GlobalSettingsWriter {
		/**
		 * Changes a global setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setGlobalSetting(final Context context, final String key, final String value) {
			if (!Settings.Global.putString(context.getContentResolver(), key, value)) {
				throw new ActionException("Could not set global setting for "
						+ key + " to " + value);
			}
		}

		/**
		 * Changes a global setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setGlobalSetting(final Context context, final String key, final int value) {
			setGlobalSetting(context, key, String.valueOf(value));
		}
	}

	public static class SecureSettings {
		/**
		 * Changes a secure setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setSecureSetting(final Context context, final String key, final String value) {
			if (!Settings.Secure.putString(context.getContentResolver(), key, value)) {
				throw new ActionException("Could not set secure setting for "
						+ key + " to " + value);
			}
		}

		/**
		 * Changes a secure setting.
		 *
		 * @param context the context
		 * @param key the settings key
		 * @param value the value to set
		 */
		public static void setSecureSetting(final Context context, final String key, final int value) {
			setSecureSetting(context, key, String.valueOf(value));
		}
	}
}
