/*
 * Runs doInBackground on a new thread while a ProgressDialog, shown as soon as the task is
 * constructed, stays on screen. When the work ends, onFinished runs and the dialog is dismissed on
 * the thread that called execute. The result, or any Throwable the work threw, is kept in fields,
 * and getResult either returns the result or rethrows the stored failure unchanged, checked or
 * not. Subclasses supply the work and the completion step, and may react to the user cancelling
 * the dialog.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.httperror.ResultException;

import com.google.android.gms.auth.GoogleAuthException;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task that is run in background.
 */
public abstract class BackgroundTask<T> {
  private static final Logger logger = Logger.getLogger(BackgroundTask.class.getName());

  /**
   * Created and shown by the constructor and dismissed after onFinished; an error while dismissing
   * is only logged.
   */
  protected ProgressDialog progressDialog;
  private transient T result;
  /**
   * Non-null only when doInBackground threw; getResult then rethrows it instead of returning
   * result.
   */
  private transient Throwable failure;

  public BackgroundTask(Context context, String message, boolean cancelable) {
    // Defaults to an indeterminate spinner; the max of 100 is passed but is applied only when the
    // dialog is determinate.
    this(context, message, cancelable, true, 100);
  }

  public BackgroundTask(Context context, String message, boolean cancelable, boolean indeterminate, int maxProgress) {
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(cancelable);
    // Only cancelable dialogs get a listener, and it just calls onCancelled; nothing here touches
    // the background thread.
    if (cancelable) {
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          onCancelled();
        }
      });
    }
    progressDialog.setIndeterminate(indeterminate);
    // A determinate dialog needs the horizontal bar style for its max and progress to be shown.
    if (!indeterminate) {
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setMax(maxProgress);
    }
    progressDialog.show();
  }

  public void execute() {
    // The Handler binds to the Looper of the thread calling execute, so that thread must have one;
    // the completion runnable is posted back to it.
    final Handler handler = new Handler();
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          result = doInBackground();
        } catch (Throwable e) {
          failure = e;
        }

        handler.post(new Runnable() {
          @Override
          public void run() {
            // onFinished runs before the dismiss, so it can still use the dialog.
            onFinished();
            try {
              if (progressDialog != null) {
                progressDialog.dismiss();
              }
            } catch (Exception e) {
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not dismiss progress dialog", e);
              }
            }
          }
        });
      }
    });
    thread.start();
  }

  public void onCancelled() {
    // To be overridden by sub classes
  }

  public abstract T doInBackground() throws AuthException, ApiException, ResultException, GoogleAuthException, JSchException, IOException, InterruptedException,
      ParseException;

  protected abstract void onFinished();

  public T getResult() {
    if (failure != null) {
      // Here the type parameter of rethrowUnchecked is inferred as RuntimeException, so a checked
      // failure escapes without being declared; the throw keyword only satisfies the compiler,
      // since the call never returns normally.
      throw rethrowUnchecked(failure);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }

}
