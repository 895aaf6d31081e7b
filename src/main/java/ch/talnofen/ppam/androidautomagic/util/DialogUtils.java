/*
 * Groups static helpers for OK-only dialogs, for a version check of one fixed external package
 * with a dialog offering its store page, and for checking a file path typed into an EditText. The
 * version helpers share getTimeRecorderVersionCode, which yields null when the package is missing,
 * and both callers treat null as below any minimum. Path validation returns its verdict and posts
 * the matching error text, or a cleared error, onto the field.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class handling different kinds of dialogs, time recorder version checks and file path validation.
 */
public final class DialogUtils {

    private static final Logger logger = Logger.getLogger(DialogUtils.class.getName());

    private DialogUtils() {
    }

    /**
     * Creates and shows a simple dialog containing a message and an OK button. There's a dummy
     * click listener on the OK button.
     *
     * @param context the context to use
     * @param title   the title of the dialog
     * @param message the message
     */
    public static void showMessageDialog(final Context context, final String title, final String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dummy, just to give the OK button
                    }
                })
                .show();
    }

    /**
     * Like showMessageDialog but with the fixed validation title resource; the message is a
     * CharSequence, so styled text can be passed.
     */
    public static void showValidationDialog(final Context context, final CharSequence message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.validation_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dummy, just to give the OK button
                    }
                })
                .show();
    }

    /**
     * Returns the versionCode of the fixed package, or null when the package manager reports it
     * not found; flags 0 asks for no extra package details.
     */
    public static Integer getTimeRecorderVersionCode(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("ch.talnofen.pbtm.androidtimerecorder", 0);
            if (packageInfo != null) {
                // Boxed to Integer so that null can signal absence to both callers.
                return packageInfo.versionCode;
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Package ch.talnofen.pbtm.androidtimerecorder not found.");
            }
            return null;
        }
    }

    /**
     * A missing package counts as too old, since null short-circuits to false; e.g. installed 12
     * with minimum 15 gives false, installed 15 gives true.
     */
    public static boolean isTimeRecorderVersionAtLeast(final Context context, final int expectedMinimalVersionCode) {

        Integer installedVersionCode = getTimeRecorderVersionCode(context);
        return installedVersionCode != null && installedVersionCode >= expectedMinimalVersionCode;
    }

    /**
     * Shows nothing when the installed version already meets the minimum; the first two int
     * parameters are string resource ids, and the minimum is compared against the installed
     * versionCode.
     */
    public static void showUpdateRequiredDialog(final Context context,
                                                final int messageBoxVersionNotInstalledMessage,
                                                final int messageBoxVersionTooOldMessage,
                                                final int expectedMinimalVersionCode) {
        Integer installedVersionCode = getTimeRecorderVersionCode(context);
        if (installedVersionCode == null || installedVersionCode < expectedMinimalVersionCode) {
            int message;
            // Null means not installed, so the not-installed text is chosen; e.g. installed 3 with
            // minimum 5 selects the too-old text.
            if (installedVersionCode != null) {
                message = messageBoxVersionTooOldMessage;
            } else {
                message = messageBoxVersionNotInstalledMessage;
            }

            new AlertDialog.Builder(context)
                    .setTitle(R.string.validation_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.visit_market_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A market URI resolves only where a store app can handle it; a failed
                            // launch is logged instead of crashing the click handler.
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "ch.talnofen.pbtm.androidtimerecorder")));
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not open market url", e);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    /**
     * Validates a file path by checking whether it can be written to
     *
     * @param editText The EditText containing the filepath
     * @return {@code true} if the file can be written to, {@code false} otherwise
     */
    public static boolean validateFilePath(final EditText editText) {
        // Order of checks matters: a path with placeholders is accepted before any file system
        // test is made.
        final String filePath = editText.getText().toString();

        if (VariableResolver.containsPlaceholder(filePath)) {
            // The error is set through post, so it runs on the view's message queue; each branch
            // sets or clears the error to match the value it returns.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setError(null);
                }
            });
            return true;
        }

        // A directory is rejected outright, whether or not it is writable.
        final VirtualFile file = new VirtualFile(filePath);
        if (file.isDirectory()) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setError(editText.getResources().getString(R.string.file_must_not_be_directory));
                }
            });
            return false;
        }

        // exists() is tested first, so a path to a file not yet created is accepted; only an
        // existing file that cannot be written fails here.
        if (file.exists() && !file.canWrite()) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setError(editText.getResources().getString(R.string.file_can_not_be_written));
                }
            });
            return false;
        }

        // Clears any error left on the field by an earlier failed validation.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setError(null);
            }
        });
        return true;
    }
}
