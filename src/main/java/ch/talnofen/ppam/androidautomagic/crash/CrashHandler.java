/*
 * Records uncaught exceptions to a file and then hands them to the handler that was the default
 * when this one was built. uncaughtException writes a plain-text report with build, device, OS,
 * timestamp and stack trace through writeReport unless isIgnorable matches the throwable, and it
 * calls the saved handler in every case. showPreviousErrorReport reads that file in a
 * BackgroundTask2, deletes it after a successful read, and shows a dialog whose OK button sends
 * the text by email.
 */
package ch.talnofen.ppam.androidautomagic.crash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AndroidRuntimeException;

import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.util.EmailSender;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = Logger.getLogger(CrashHandler.class.getName());

    private VirtualFile errorStore;
    private String lastMessage;
    private long lastReportTime;
    /**
     * Handler that every crash is passed on to after the report step.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(VirtualFile errorStore) {
        this.errorStore = errorStore;

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // When a CrashHandler is already installed, its own saved handler is reused, so installing
        // a second instance does not make one CrashHandler call another.
        if (defaultHandler instanceof CrashHandler) {
            this.defaultHandler = ((CrashHandler) defaultHandler).defaultHandler;
        } else {
            this.defaultHandler = defaultHandler;
        }

        lastMessage = "                                                                                                                 ";
        lastReportTime = System.currentTimeMillis();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (System.currentTimeMillis() - lastReportTime < 1 * 60 * 1000 && lastMessage.equals(throwable.getMessage())) {
            // ignore
        } else {
            lastReportTime = System.currentTimeMillis();
            lastMessage = throwable.getMessage() == null ? "" : throwable.getMessage();
        }

        // Only the report is skipped for ignorable throwables; the delegation below still happens.
        if (!isIgnorable(throwable)) {
            try {
                // Write failures are logged and swallowed, so the default handler is still
                // reached.
                writeReport(errorStore, null, throwable);
            } catch (IOException e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not store error file.", e);
                }
            }
        }

        // Lets the platform's usual crash handling run after the report, including for ignorable
        // throwables.
        defaultHandler.uncaughtException(thread, throwable);
    }

    private boolean isIgnorable(Throwable throwable) {
        // Out-of-memory errors are never written, since building the report would itself allocate
        // strings and buffers.
        if (throwable instanceof OutOfMemoryError) {
            return true;
        }
        // Matches any RuntimeException whose message text mentions DeadSystemException anywhere in
        // it.
        if (throwable instanceof RuntimeException
                && throwable.getMessage() != null
                && throwable.getMessage().contains("DeadSystemException")) {
            return true;
        }
        // Needs all three at once: the type, this exact message, and a frame from
        // Instrumentation.finish.
        if (throwable instanceof SecurityException
                && "Calling from not trusted UID!".equals(throwable.getMessage())
                && hasStackFrame(throwable, "Instrumentation.finish")) {
            return true;
        }
        if (throwable instanceof AndroidRuntimeException
                && "Activity {android/com.android.internal.app.ChooserActivity} did not call through to super.onStop()".equals(throwable.getMessage())) {
            return true;
        }

        return false;
    }

    /**
     * Builds class plus "." plus method for each frame and tests for a substring, so a frame from
     * android.app.Instrumentation with method finish yields android.app.Instrumentation.finish and
     * matches Instrumentation.finish.
     */
    private boolean hasStackFrame(Throwable throwable, String stackFrame) {
        for (StackTraceElement st : throwable.getStackTrace()) {
            final String signature = st.getClassName() + "." + st.getMethodName();
            if (signature.contains(stackFrame)) {
                return true;
            }
        }
        return false;
    }

    private static void writeReport(VirtualFile errorStore, String message, Throwable throwable)
            throws IOException {
        // The capacity is only a starting size; the builder grows to fit longer stack traces.
        StringBuilder errorReport = new StringBuilder(1 * 1000); // Reserve 1K space.

        // The only caller here passes null, so reports of uncaught exceptions contain no Message
        // section.
        if (message != null) {
            errorReport.append("Message: ").append(message).append("\n\n");
        }

        errorReport.append("Version: ").append("1.38.0").append('\n')
                .append("Build: ").append("P-20200802_201222_af0575e").append('\n')
                .append("Package: ").append(FlowListActivity.class.getPackage()).append('\n').append('\n');

        errorReport.append("Brand: ").append(Build.BRAND).append('\n')
                .append("Device: ").append(Build.DEVICE).append('\n')
                .append("Model: ").append(Build.MODEL).append('\n')
                .append("Id: ").append(Build.ID).append('\n')
                .append("Product: ").append(Build.PRODUCT).append('\n').append('\n');

        // Android version
        errorReport.append("SDK: ").append(Build.VERSION.SDK_INT).append('\n')
                .append("Release: ").append(Build.VERSION.RELEASE).append('\n')
                .append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n').append('\n');

        // Timestamp
        errorReport.append("Timestamp: ").append(LogFormatter.formatTime(System.currentTimeMillis())).append('\n');

        {
            // Exception being handled
            final StringWriter stackTrace = new StringWriter();
            final PrintWriter err = new PrintWriter(stackTrace);
            // printStackTrace also writes the chain of causes, so nested exceptions appear in the
            // report.
            throwable.printStackTrace(err);
            errorReport.append('\n').append(stackTrace.getBuffer());
        }

        {
            // OutputStreamWriter here and InputStreamReader in readStoredReport both use the
            // platform default charset, so reading and writing agree.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(errorStore.openOutputStream()), 8 * 1024);
            try {
                bufferedWriter.append(errorReport);
                // Closing inside the try lets a failure while flushing surface as IOException to
                // the caller; the quiet close in finally covers the paths where an exception
                // skipped it.
                FileUtils.close(bufferedWriter);
            } finally {
                FileUtils.closeQuietly(bufferedWriter);
            }
        }
    }

    public static void showPreviousErrorReport(final FlowListActivity activity, final VirtualFile errorStore) {
        final BackgroundTask2 asyncTask = new BackgroundTask2() {
            @Override
            public Object doInBackground() {
                // The result is the report text, or null when there was no file or reading failed.
                return readStoredReport();
            }


            public StringBuilder readStoredReport() {
                final StringBuilder lReport = new StringBuilder(1000);
                boolean isError = false;
                String line;
                BufferedReader reader = null;
                try {
                    reader =
                            new BufferedReader(new InputStreamReader(errorStore.openInputStream()), 8 * 1024);
                    // Lines are rejoined with a newline, so a file lacking a final newline gains
                    // one.
                    while ((line = reader.readLine()) != null) {
                        lReport.append(line).append('\n');
                    }
                    reader.close();
                } catch (FileNotFoundException e) {
                    isError = true;
                } catch (IOException e) {
                    isError = true;
                } finally {
                    FileUtils.closeQuietly(reader);
                }

                // The file is deleted only after a complete read, so a report is shown once and a
                // failed read leaves it for the next attempt.
                if (!isError) {
                    try {
                        // A failed delete still returns the text, so the same report can come up
                        // again on a later call.
                        errorStore.delete();
                    } catch (IOException e) {
                        // ignore, the report was read anyway
                    }
                    return lReport;
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is the object returned by doInBackground, a StringBuilder or null;
                    // null means no dialog.
                    final StringBuilder error = (StringBuilder) getResult();
                    if (error != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Not cancelable and with a single OK button, so dismissing the dialog
                        // always goes through the email step.
                        builder.setTitle(R.string.error_report_dialog_title)
                                .setMessage(R.string.error_report_dialog_description)
                                .setCancelable(false)

                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The report text becomes the message body, and the empty
                                        // list means no files are attached.
                                        EmailSender.send(activity,
                                                activity.getString(R.string.error_report_title),
                                                "support@crash-reports.example",
                                                "message/rfc822",
                                                activity.getString(R.string.error_report_subject),
                                                error.toString(),
                                                new ArrayList<VirtualFile>());
                                    }
                                });

                        builder.create().show();
                    }
                } catch (Throwable t) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Failed checking for error", t);
                    }
                }
            }
        };
        // Reading starts here; the caller returns right away and the dialog appears later, from
        // onFinished.
        asyncTask.start();
    }
}
