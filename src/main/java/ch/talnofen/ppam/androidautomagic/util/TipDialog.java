/*
 * Shows a one-time tip in an AlertDialog unless the user ticked its don't-show-again box earlier,
 * and tells an optional callback how the tip ended. The flag is kept in the default
 * SharedPreferences under the caller's key. Closing or cancelling the dialog writes the box's
 * current state there. A tip that was already dismissed skips the dialog and calls back at once.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;

public final class TipDialog {

    /**
     * accepted is true when the dialog was shown and then closed by the button or cancelled, and
     * false when it was skipped because the tip was already dismissed.
     */
    public interface Callback {
        void onTipClosed(boolean accepted);
    }

    /**
     * Same as showOverlayTipDialog with overlay false, i.e. an ordinary dialog window for the
     * given context.
     */
    public static void showTipDialog(final Context context,
                                     int titleResourceId,
                                     int tipResourceId,
                                     final String tipKey,
                                     final Callback callback) {
        showOverlayTipDialog(context, titleResourceId, tipResourceId, tipKey, false, callback);
    }

    public static void showOverlayTipDialog(final Context context,
                                            int titleResourceId,
                                            int tipResourceId,
                                            final String tipKey,
                                            boolean overlay,
                                            final Callback callback) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the tip keeps appearing until its checkbox has been
        // saved as ticked.
        boolean seenTip = preferences.getBoolean(tipKey, false);

        if (!seenTip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleResourceId);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.tip_dialog, null);
            TextView textView = dialog.findViewById(R.id.tip_message_text_view);
            textView.setText(tipResourceId);

            final CheckBox dontShowAgainCheckBox = dialog.findViewById(R.id.dont_show_again_check_box);

            builder.setView(dialog);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The box's state is stored either way, so leaving it unticked stores false
                    // and the tip appears again next time; a ticked box makes the next call go
                    // straight to onTipClosed(false).
                    PreferencesUtils.saveEditor(PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(tipKey, dontShowAgainCheckBox.isChecked()));

                    if (callback != null) {
                        callback.onTipClosed(true);
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back press or a tap outside is handled like the close button: the checkbox
                    // is saved and true is reported.
                    PreferencesUtils.saveEditor(PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(tipKey, dontShowAgainCheckBox.isChecked()));

                    if (callback != null) {
                        callback.onTipClosed(true);
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            // An overlay window lets the dialog appear above other apps. Android O and later
            // require TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT, and both types need
            // the draw-over-other-apps permission.
            if (overlay) {
                Window alertDialogWindow = Preconditions.requireNonNull(alertDialog.getWindow());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    alertDialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    alertDialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            alertDialog.show();
        } else {
            if (callback != null) {
                callback.onTipClosed(false);
            }
        }
    }

}
