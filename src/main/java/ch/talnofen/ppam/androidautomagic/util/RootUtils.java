/*
 * Runs shell commands with superuser rights by starting a su process, writing commands line by
 * line to its standard input, ending with exit, and then waiting with a timeout for the exit
 * status. Exit codes 0 and 255 count as success unless a caller passes its own list. Static fields
 * cache the su-flavour and SELinux probes, so later calls skip probing. When the
 * isSuperSuAvailable check holds, single commands are wrapped in a nested su that runs them in the
 * system_app context. Installing and removing the companion root package parse mount output to
 * find /system, remount it read-write when needed, copy or delete the APK, and then restore
 * read-only.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.SpecialCommands;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.LoggingStreamConsumer;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static and the constructor is private, so the class is never instantiated. The
 * two cache fields are shared by all callers in the process.
 */
public final class RootUtils {

    private static final Logger logger = Logger.getLogger(RootUtils.class.getName());

    /**
     * Null until isSuperSu first runs, and afterwards it holds that answer for the life of the
     * process. An IOException while probing stores false, so a failed probe is not retried.
     */
    private static Boolean superSuCache = null;

    /**
     * Null until isSelinuxEnforcing first runs; after that call it is never null again, because
     * every branch there ends by assigning a value.
     */
    private static Boolean selinuxEnforcingCache = null;

    /**
     * Builds a new mutable list on each call, so callers may change it freely. On Gingerbread or
     * later the list also carries a vendor-specific secure-settings permission string; otherwise
     * it holds only the platform permission.
     */
    public static ArrayList<String> getWriteSecureSettingsPermissions() {
        if (SettingsHelper.isGingerbreadOrLater()) {
            return new ArrayList<>(Arrays.asList(
                    Manifest.permission.WRITE_SECURE_SETTINGS,
                    "lineageos.permission.WRITE_SECURE_SETTINGS"
            ));
        } else {
            return new ArrayList<>(Arrays.asList(Manifest.permission.WRITE_SECURE_SETTINGS));
        }
    }

    private RootUtils() {
    }

    /**
     * Reads the user's switch from the default shared preferences. The key defaults to false when
     * it was never written, so root features stay off until enabled.
     */
    public static boolean isRootEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("root_enabled", false);
    }

    /**
     * Null counts as failure. Besides 0, status 255 is also accepted. Every helper here that
     * checks a fixed status uses this test, while runSuCommandsWithExitCodes takes its own list.
     */
    private static boolean isAcceptedExitStatus(Integer exitStatus) {
        if (exitStatus == null) {
            return false;
        } else {
            return (exitStatus == 0) || (exitStatus == 255);
        }
    }

    /**
     * Probes root by starting su, sending id and then exit, and checking that the collected stdout
     * contains uid=0. Both streams are drained by collector threads started before anything is
     * written, so a full pipe cannot stall the child. Returns false on IOException, on a rejected
     * exit status, or on output without uid=0.
     */
    public static boolean hasRootAccess() {
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Executing command: su");
            }
            Process process = Runtime.getRuntime().exec("su");
            StreamCollector errorStreamCollector = new StreamCollector(process.getErrorStream());
            StreamCollector outputStreamCollector = new StreamCollector(process.getInputStream());
            outputStreamCollector.start();
            errorStreamCollector.start();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Executing command: id");
            }
            // id prints the shell's effective uid, which is 0 only when su granted root.
            writer.append("id\n").flush();

            // exit ends the su shell, so the wait can return a real exit status instead of running
            // for the full 15000 ms.
            writer.append("exit\n").flush();

            Integer exitStatus = ProcessUtils.waitForProcess(process, 15000, false);

            // stdout is inspected only after an accepted exit, so a denied su yields false even if
            // something was printed.
            if (!isAcceptedExitStatus(exitStatus)) {
                return false;
            }

            String stdout = outputStreamCollector.getOutput();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "stderr = " + errorStreamCollector.getOutput());
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "stdout = " + stdout);
            }
            return stdout.contains("uid=0");
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not execute su command", e);
            }
            return false;
        }
    }

    /**
     * Returns the versionCode of the installed companion package, or -1 when the package manager
     * does not know it. installRootApp and uninstallRootApp call this after their commands to log
     * whether they succeeded.
     */
    public static int getRootAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("ch.talnofen.ppam.androidautomagicroot", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not determine installed version, AutomagicRoot seems not to be installed.");
            }
            return -1;
        }
    }

    /**
     * Copies the bundled APK from assets to a data file, then uses a single su shell for the rest.
     * That shell remounts /system read-write if needed, streams the file into a temporary name
     * under /system/app, sets mode 644, renames it into place and restores the original mount
     * mode. Writing a command does not wait for it to run, so the sleeps space the steps out. The
     * extracted copy is deleted in the finally block whether or not installation succeeded.
     */
    public static void installRootApp(Context context) throws IOException {
        VirtualFile rootApkFile = ActionManagerService.getDataFile(context, "AutomagicRoot-release.apk");
        extractRootApk(context, rootApkFile);

        // findMountPoint returns {device, mount path, fstype, options}. A missing /system entry
        // throws before any su process is started.
        String[] mountPoint = findMountPoint("/system");
        if (mountPoint == null) {
            throw new ActionException("Did not find /system mount point");
        }
        String blockDevice = mountPoint[0];
        String mountOnPath = mountPoint[1];
        String mountType = mountPoint[2];
        String options = mountPoint[3];

        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: su");
            }
            Process process = Runtime.getRuntime().exec("su");
            // stdout is only drained and logged here, while the stderr consumer is kept so its
            // collected text can be searched after the copy.
            new LoggingStreamConsumer(process.getInputStream(), "", false, true).start();
            LoggingStreamConsumer errorStreamConsumer = new LoggingStreamConsumer(process.getErrorStream(), "", false, true);
            errorStreamConsumer.start();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

            // Only a read-only mount is remounted, and the matching check below restores ro, so a
            // mount that was already rw is left as it was. The options are split on commas:
            // "ro,seclabel,relatime" contains ro, while "rw,nosuid" does not.
            if (Arrays.asList(options.split(",")).contains("ro")) {
                String mountCommand = "mount -o remount,rw -t " + mountType + " " + blockDevice + " " + mountOnPath;
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Executing command: " + mountCommand);
                }
                writer.append(mountCommand).append('\n').flush();
            }

            // Gives the remount a second to take effect before anything is written under /system.
            ThreadUtils.sleep(1000);

            // The path goes unquoted into the shell line, so spaces are backslash-escaped; for
            // example, /sdcard/my dir/x.apk becomes /sdcard/my\ dir/x.apk.
            String apkEscapedPath = rootApkFile.getPath().replace(" ", "\\ ");

            // Copying to a .tmp name and renaming it afterwards means the final APK path never
            // holds a partly written file.
            String catCommand = "cat " + apkEscapedPath + " > /system/app/ch.talnofen.ppam.androidautomagicroot.apk.tmp";
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: " + catCommand);
            }
            writer.append(catCommand).append('\n').flush();

            ThreadUtils.sleep(100);

            // After 100 ms the collected stderr is searched case-insensitively. If cat reported a
            // missing file and the path lies under /storage/emulated/0/, the copy is written a
            // second time with that prefix replaced.
            if ((errorStreamConsumer.getOutput().toLowerCase().contains("no such file or directory")) && (apkEscapedPath.contains("/storage/emulated/0/"))) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Probably running on CM (/storage/emulated/0/ is not accessible), trying alternate directory");
                }

                // For example, /storage/emulated/0/x.apk becomes /data/media/0/x.apk, with spaces
                // escaped as before.
                apkEscapedPath = rootApkFile.getPath().replace("/storage/emulated/0/", "/data/media/0/").replace(" ", "\\ ");

                catCommand = "cat " + apkEscapedPath + " > /system/app/ch.talnofen.ppam.androidautomagicroot.apk.tmp";
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Executing command: " + catCommand);
                }
                writer.append(catCommand).append('\n').flush();
            }

            ThreadUtils.sleep(1000);

            // The variable catCommand is reused for the chmod and mv lines. Mode 644 gives the
            // owner read-write and everyone else read-only.
            catCommand = "chmod 644 /system/app/ch.talnofen.ppam.androidautomagicroot.apk.tmp";
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: " + catCommand);
            }
            writer.append(catCommand).append('\n').flush();

            ThreadUtils.sleep(100);

            catCommand = "mv /system/app/ch.talnofen.ppam.androidautomagicroot.apk.tmp /system/app/ch.talnofen.ppam.androidautomagicroot.apk";
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: " + catCommand);
            }
            writer.append(catCommand).append('\n').flush();

            ThreadUtils.sleep(100);

            // Restores read-only only when the mount was read-only at the start, which matches the
            // earlier remount.
            if (Arrays.asList(options.split(",")).contains("ro")) {
                String mountCommand = "mount -o remount,ro -t " + mountType + " " + blockDevice + " " + mountOnPath;
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Executing command: " + mountCommand);
                }
                writer.append(mountCommand).append('\n').flush();
            }

            // Waits 4 s before asking the package manager; a versionCode of exactly 8 is logged as
            // success. The outcome is only logged and never thrown.
            ThreadUtils.sleep(4000);
            if (getRootAppVersionCode(context) == 8) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "AutomagicRoot successfully installed");
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "AutomagicRoot could not be installed");
                }
            }

            // exit is sent only after the version check, so the shell stays open during the wait.
            // A rejected status then throws ActionException, even if success was logged.
            writer.append("exit\n").flush();

            Integer exitStatus = ProcessUtils.waitForProcess(process, 15000, false);

            if (!isAcceptedExitStatus(exitStatus)) {
                throw new ActionException("executing root commands failed, see log output");
            }
        } finally {
            // deleted stays false only when delete throws IOException. Any other exception from
            // delete leaves the finally block and replaces whatever exception was already in
            // flight.
            boolean deleted = false;
            try {
                rootApkFile.delete();
                deleted = true;
            } catch (IOException e) {
                // ignore
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Temporary AutomagicRoot " + (deleted ? "" : "NOT ") + "successfully deleted from external memory.");
            }
        }
    }

    /**
     * Mirrors installRootApp for removal. It remounts /system rw if it was ro, removes the APK
     * from /system/app, and restores ro. After 4 s a versionCode of -1 is logged as removed. The
     * exit status is still checked and can throw ActionException.
     */
    public static void uninstallRootApp(Context context) throws IOException {
        String[] mountPoint = findMountPoint("/system");
        if (mountPoint == null) {
            throw new ActionException("Did not find /system mount point");
        }
        String blockDevice = mountPoint[0];
        String mountOnPath = mountPoint[1];
        String mountType = mountPoint[2];
        String options = mountPoint[3];

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Executing command: su");
        }
        Process process = Runtime.getRuntime().exec("su");
        new LoggingStreamConsumer(process.getInputStream()).start();
        new LoggingStreamConsumer(process.getErrorStream()).start();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        if (Arrays.asList(options.split(",")).contains("ro")) {
            String mountCommand = "mount -o remount,rw -t " + mountType + " " + blockDevice + " " + mountOnPath;
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: " + mountCommand);
            }
            writer.append(mountCommand).append('\n').flush();
        }

        // Writing a command does not wait for it to run, so the one-second pause lets the remount
        // finish before rm is queued.
        ThreadUtils.sleep(1000);

        String rmCommand = "rm /system/app/ch.talnofen.ppam.androidautomagicroot.apk";
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Executing command: " + rmCommand);
        }
        writer.append(rmCommand).append('\n').flush();

        ThreadUtils.sleep(1000);

        if (Arrays.asList(options.split(",")).contains("ro")) {
            String mountCommand = "mount -o remount,ro -t " + mountType + " " + blockDevice + " " + mountOnPath;
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Executing command: " + mountCommand);
            }
            writer.append(mountCommand).append('\n').flush();
        }

        ThreadUtils.sleep(4000);

        if (getRootAppVersionCode(context) == -1) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "AutomagicRoot successfully removed");
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "AutomagicRoot could not be removed");
            }
        }

        writer.append("exit\n").flush();

        Integer exitStatus = ProcessUtils.waitForProcess(process, 15000, false);

        if (!isAcceptedExitStatus(exitStatus)) {
            throw new ActionException("executing root commands failed, see log output");
        }
    }

    /**
     * All three conditions must hold: API 21 or later, SELinux enforcing, and a positive isSuperSu
     * probe. && short-circuits, so su -v is run only when the first two pass, and both probes
     * cache their answers.
     */
    public static boolean isSuperSuAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isSelinuxEnforcing() && isSuperSu();
    }

    /**
     * Runs su -v, ignores its exit status, and caches true exactly when the trimmed stdout ends
     * with SUPERSU. For example, "x:SUPERSU\n" gives true and "x:OTHER" gives false. Later calls
     * return the cached value without starting a process.
     */
    public static boolean isSuperSu() {
        if (superSuCache == null) {
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Executing command: su -v");
                }
                Process suVProcess = Runtime.getRuntime().exec("su -v");
                StreamCollector errorStreamCollector = new StreamCollector(suVProcess.getErrorStream());
                final StreamCollector outputStreamCollector =new StreamCollector(suVProcess.getInputStream());
                outputStreamCollector.start();
                errorStreamCollector.start();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(suVProcess.getOutputStream()));
                try {
                    // Write failures are ignored, and the writer is closed in every case, which
                    // gives the child end of input.
                    writer.append("exit\n").flush();
                } catch (IOException e) {
                    // ignore
                } finally {
                    FileUtils.closeQuietly(writer);
                }

                ProcessUtils.waitForProcess(suVProcess, 15000, false);

                String out = outputStreamCollector.getOutput();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "stderr = " + errorStreamCollector.getOutput());
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "stdout = " + out);
                }
                if (out.trim().endsWith("SUPERSU")) {
                    superSuCache = true;
                } else {
                    superSuCache = false;
                }
            } catch (IOException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not execute su command", e);
                }
                superSuCache = false;
            }
        }
        return superSuCache;
    }

    /**
     * On API 17 or later this reads /sys/fs/selinux/enforce, where exactly "1" after trimming
     * means enforcing. If the file is missing, unreadable or yields null, the value is set to true
     * from API 19 on and false before that. Below API 17 false is stored directly.
     */
    public static boolean isSelinuxEnforcing() {
        if (selinuxEnforcingCache == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                VirtualFile selinuxEnforceFile = new VirtualFile("/sys/fs/selinux/enforce");
                if (selinuxEnforceFile.exists()) {
                    try {
                        String selinuxEnforceStatus = FileUtils.readString(selinuxEnforceFile, "UTF-8");
                        if (selinuxEnforceStatus != null) {
                            selinuxEnforcingCache = "1".equals(selinuxEnforceStatus.trim());
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                if (selinuxEnforcingCache == null) {
                    selinuxEnforcingCache = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT); // guess value
                }
            }
            if (selinuxEnforcingCache == null) {
                selinuxEnforcingCache = false;
            }
        }
        return selinuxEnforcingCache;
    }

    /**
     * Runs all the commands in one su shell with no delay between them, accepting exit codes 0 or
     * 255.
     */
    public static void runSuCommands(Level logLevel, String... commands) throws IOException {
        runSuCommandsWithDelay(logLevel, 0, null, commands);
    }

    /**
     * Uses the default 15000 ms timeout without killing, and runs no su arguments.
     */
    public static Thread startSuCommandThread(final Level logLevel, final String command, final String safeCommandForLog) {
        return startSuCommandThreadWithArgs(logLevel, null, command, safeCommandForLog);
    }

    public static Thread startSuCommandThreadWithArgs(final Level logLevel, final String suArgs, final String command, final String safeCommandForLog) {
        return startSuCommandThreadWithTimeout(logLevel, suArgs, command, safeCommandForLog, 15000, false);
    }

    /**
     * Runs one su command on a new, already started thread and returns that thread. Any exception
     * is logged at SEVERE and the output is discarded, so callers can join the thread but cannot
     * learn the result.
     */
    public static Thread startSuCommandThreadWithTimeout(final Level logLevel, final String suArgs, final String command, final String safeCommandForLog, final long timeout, final boolean killOnTimeout) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSuCommandForOutputWithTimeout(logLevel, suArgs, command, safeCommandForLog, timeout, killOnTimeout);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Failed to execute asynchronous call", e);
                    }
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Runs the command in a root shell and returns its stdout. su gets --context only when
     * isSuperSuAvailable holds and contextName is non-null. It waits up to 5 minutes with the kill
     * flag set, and ignores the exit status, so a failing command still returns whatever it
     * printed.
     */
    public static String runSuCommandInContext(final String command, final String contextName) throws IOException {
        Process process;
        if (isSuperSuAvailable() && (contextName != null)) {
            // The array form of exec passes the context name as one argument, without whitespace
            // splitting.
            process = Runtime.getRuntime().exec(new String[] {"su", "--context", contextName}, null, null);
        } else {
            process = Runtime.getRuntime().exec(new String[] {"su"}, null, null);
        }
        StreamCollector outputStreamCollector = new StreamCollector(process.getInputStream());
        StreamCollector errorStreamCollector = new StreamCollector(process.getErrorStream());
        outputStreamCollector.start();
        errorStreamCollector.start();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        writer.append(command).append('\n').flush();

        writer.append("exit\n").flush();

        ProcessUtils.waitForProcess(process, 5 * 60 * 1000, true);

        return outputStreamCollector.getOutput();
    }

    public static String runSuCommandForOutput(Level logLevel, String command, String safeCommandForLog) throws IOException {
        return runSuCommandForOutputWithArgs(logLevel, null, command, safeCommandForLog);
    }

    public static String runSuCommandForOutputWithArgs(Level logLevel, String suArgs, String command, String safeCommandForLog) throws IOException {
        return runSuCommandForOutputWithTimeout(logLevel, suArgs, command, safeCommandForLog, 15000, false);
    }

    public static void runSuCommandWithTimeout(Level logLevel, String command, String safeCommandForLog, long timeout, boolean killProcessOnTimeout) throws IOException {
        runSuCommandForOutputWithTimeout(logLevel, null, command, safeCommandForLog, timeout, killProcessOnTimeout);
    }

    /**
     * Chooses by isSuperSuAvailable: the system-context wrapper when it holds, a plain su shell
     * otherwise. Both paths end in runDirectSuCommand, which returns the collected stdout.
     */
    public static String runSuCommandForOutputWithTimeout(Level logLevel, String suArgs, String command, String safeCommandForLog, long timeout, boolean killProcessOnTimeout) throws IOException {
        if (isSuperSuAvailable()) {
            return runSuSystemContextCommand(logLevel, suArgs, command, safeCommandForLog, timeout, killProcessOnTimeout);
        } else {
            return runDirectSuCommand(logLevel, suArgs, command, safeCommandForLog, timeout, killProcessOnTimeout);
        }
    }

    /**
     * Builds a shell line that points CLASSPATH at this app's installed APK and execs app_process
     * with SpecialCommands as its main class, running that class in the root shell. Arguments are
     * joined with leading spaces and no quoting: {"a","b c"} gives " a b c", which the shell
     * splits into three words. Only "sc" plus the arguments is logged.
     */
    public static String runSpecialCommand(Context context, String[] commandArgs) throws PackageManager.NameNotFoundException, IOException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo("ch.talnofen.ppam.androidautomagic", 0);

        StringBuilder params = new StringBuilder();
        for (String commandArg : commandArgs) {
            params.append(' ').append(commandArg);
        }
        return runSuCommandForOutput(Level.FINE, "export CLASSPATH=\"" + applicationInfo.sourceDir + "\";exec app_process /system/bin " + SpecialCommands.class.getName() + params, "sc" + params);
    }

    /**
     * Starts su, writes the command and then exit, and returns what the stdout consumer collected;
     * stderr goes to a consumer with default settings. A status other than 0 or 255 throws
     * ActionException.
     */
    public static String runDirectSuCommand(Level logLevel, String suArgs, String command, String safeCommandForLog, long timeout, boolean killProcessOnTimeout) throws IOException {
        if (logger.isLoggable(logLevel)) {
            logger.log(logLevel, "Executing command: su");
        }
        // suArgs is joined into one string, which exec splits on whitespace. For example, "-mm"
        // gives su -mm, and null gives plain su.
        Process process = Runtime.getRuntime().exec("su" + (suArgs == null ? "" : " " + suArgs));
        LoggingStreamConsumer loggingStderrConsumer = new LoggingStreamConsumer(process.getInputStream(), "", false, true);
        loggingStderrConsumer.start();

        new LoggingStreamConsumer(process.getErrorStream()).start();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        // Only safeCommandForLog is logged, so the text actually written to the shell does not
        // appear in the log.
        if (logger.isLoggable(logLevel)) {
            logger.log(logLevel, "Executing command: " + safeCommandForLog);
        }
        writer.append(command).append('\n').flush();

        writer.append("exit\n").flush();

        Integer exitStatus = ProcessUtils.waitForProcess(process, timeout, killProcessOnTimeout);

        if (!isAcceptedExitStatus(exitStatus)) {
            throw new ActionException("Executing root commands failed, see log output");
        }
        return loggingStderrConsumer.getOutput();
    }

    /**
     * Delegates with a fresh list holding 0 and 255 as the accepted exit codes.
     */
    public static void runSuCommandsWithDelay(Level logLevel, long delay, String suArgs, String... commands) throws IOException {
        runSuCommandsWithExitCodes(logLevel, delay, new ArrayList<>(Arrays.asList(0, 255)), suArgs, commands);
    }

    /**
     * Runs every command in one su shell, sleeping delay ms after each one, then sends exit.
     * Throws ActionException unless the status is in acceptedExitCodes; a null status fails unless
     * the list itself holds null.
     */
    public static void runSuCommandsWithExitCodes(Level logLevel, long delay, ArrayList<Integer> acceptedExitCodes, String suArgs, String... commands) throws IOException {
        if (logger.isLoggable(logLevel)) {
            logger.log(logLevel, "Executing command: su");
        }
        Process process = Runtime.getRuntime().exec("su" + (suArgs == null ? "" : " " + suArgs));
        new LoggingStreamConsumer(process.getInputStream()).start();
        new LoggingStreamConsumer(process.getErrorStream()).start();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        for (String command : commands) {
            if (logger.isLoggable(logLevel)) {
                logger.log(logLevel, "Executing command: " + command);
            }
            // Each command is flushed at once, so the following sleep spaces the commands apart in
            // time.
            writer.append(command).append('\n').flush();

            ThreadUtils.sleep(delay);
        }

        writer.append("exit\n").flush();

        Integer exitStatus = ProcessUtils.waitForProcess(process, 15000, false);

        if (!acceptedExitCodes.contains(exitStatus)) {
            throw new ActionException("Executing root commands failed, see log output");
        }
    }

    /**
     * Runs the command through runSuSystemCommand with no su arguments, so it always takes the
     * system_app context path.
     */
    public static void runSuCommandWithDelay(Level logLevel, String command, long timeout, boolean killProcessOnTimeout) throws IOException {
        runSuSystemCommand(logLevel, null, command, timeout, killProcessOnTimeout);
    }

    /**
     * The one string serves as both the real command and its log text, so whatever it contains is
     * logged.
     */
    public static void runSuSystemCommand(Level logLevel, String suArgs, String safeCommandForLog, long timeout, boolean killProcessOnTimeout) throws IOException {
        runSuSystemContextCommand(logLevel, suArgs, safeCommandForLog, safeCommandForLog, timeout, killProcessOnTimeout);
    }

    /**
     * Wraps the command in a nested su that switches to the system_app context. Double quotes are
     * backslash-escaped, the command is quoted after -c, and stdin comes from /dev/null, so the
     * inner su does not consume the outer shell's later input such as exit. For example, echo "hi"
     * becomes su --context u:r:system_app:s0 -c "echo \"hi\"" < /dev/null. suArgs are applied to
     * both the outer and the inner su.
     */
    public static String runSuSystemContextCommand(Level logLevel, String suArgs, String command, String safeCommandForLog, long timeout, boolean killProcessOnTimeout) throws IOException {
        final String system_app_label = "--context u:r:system_app:s0";

        if (command.contains("\"")) {
            command = command.replace("\"", "\\\"");
        }

        return runDirectSuCommand(logLevel, suArgs, "su" + (suArgs == null ? "" : " " + suArgs) + " " + system_app_label + " -c \"" + command + "\" < /dev/null", safeCommandForLog, timeout, killProcessOnTimeout);
    }

    /**
     * Removal runs first, so a failed install leaves the package absent. Each step opens its own
     * su shell.
     */
    public static void reinstallRootApp(Context context) throws IOException {
        uninstallRootApp(context);
        installRootApp(context);
    }

    /**
     * Sends pm grant for each permission in one su shell, pausing 100 ms between them. When
     * isSuperSuAvailable holds, each grant is wrapped in a nested su in the system_app context
     * with stdin from /dev/null. The exit status is not checked, so failures show only in the log.
     */
    public static void grantPermissions(String packageName, ArrayList<String> permissions) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Executing command: su");
        }
        Process process = Runtime.getRuntime().exec("su");
        new LoggingStreamConsumer(process.getInputStream(), "", false, true).start();
        new LoggingStreamConsumer(process.getErrorStream(), "", false, true).start();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        if (!RootUtils.isSuperSuAvailable()) {
            for (String permission : permissions) {
                String grantPermissionCommand = "pm grant " + packageName + " " + permission;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Requesting permission (no SE)");
                }
                writer.append(grantPermissionCommand).append('\n').flush();

                ThreadUtils.sleep(100);
            }
        } else {
            for (String permission : permissions) {
                String grantPermissionCommand = "su --context u:r:system_app:s0 -c \"pm grant " + packageName + " " + permission + "\" < /dev/null";
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Requesting permission (SE)");
                }
                writer.append(grantPermissionCommand).append('\n').flush();

                ThreadUtils.sleep(100);
            }
        }

        writer.append("exit\n").flush();

        ProcessUtils.waitForProcess(process, 15000, false);
    }

    /**
     * Streams the asset into the target in 8 KiB chunks, closes the output before checking that
     * the file exists, and throws ActionException if it is absent. The finally block closes both
     * streams quietly, which also covers failures before the copy completes.
     */
    private static void extractRootApk(Context context, VirtualFile rootApk) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open("AutomagicRoot-release.apk");
            byte[] buffer = new byte[8192];
            outputStream = rootApk.openFileOutputStream();

            int n;
            // read returns -1 at the end of the stream, and only the n bytes actually read are
            // written.
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            FileUtils.close(outputStream);

            if (rootApk.exists()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Successfully extracted root tools APK to " + rootApk);
                }
            } else {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not extract the root tools APK to " + rootApk);
                }
                throw new ActionException("Could not extract the root tools APK to " + rootApk);
            }
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Runs mount without su, waits up to 15 s, logs the exit status without checking it, and hands
     * stdout to parseMountEntry. The result is null when no line names fileName as its mount path.
     */
    private static String[] findMountPoint(String fileName) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Executing command: mount");
        }
        Process process = Runtime.getRuntime().exec("mount");

        StreamCollector outputStreamCollector = new StreamCollector(process.getInputStream());
        outputStreamCollector.start();

        StreamCollector errorStreamCollector = new StreamCollector(process.getErrorStream());
        errorStreamCollector.start();

        Integer exitStatus = ProcessUtils.waitForProcess(process, 15000, false);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "mount exit_status = " + exitStatus);
        }

        String stdout = outputStreamCollector.getOutput();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "stderr = " + errorStreamCollector.getOutput());
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "stdout = " + stdout);
        }

        return parseMountEntry(fileName, stdout);
    }

    /**
     * Returns the first line whose second field equals fileName, split on single whitespace
     * characters. Lines in the "device on path type fstype (options)" form are rewritten first.
     * For example, "/dev/block/sda1 on /system type ext4 (ro,seclabel)" becomes
     * {"/dev/block/sda1", "/system", "ext4", "ro,seclabel"}. Lines already shaped "device path
     * fstype options" are returned as split.
     */
    private static String[] parseMountEntry(String fileName, String mountResult) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(mountResult));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] entry = line.split("\\s");

            // "device on path type fstype (options)" format: drop "on" and "type" and strip the parentheses
            if ((entry.length >= 4) && ("on".equals(entry[1])) && ("type".equals(entry[3]))) {
                ArrayList<String> entry2 = new ArrayList<>(Arrays.asList(entry));
                // Index 3 is removed before index 1, because removing index 1 first would shift
                // "type" down to index 2.
                entry2.remove(3);
                entry2.remove(1);
                entry = entry2.toArray(new String[entry2.size()]);
                entry[3] = entry[3].replace("(", "").replace(")", "");
            }

            if (fileName.equals(entry[1])) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Sends a single kill line through runSuCommands; for example, signal 9 and pid 1234 give
     * "kill -9 1234".
     */
    public static void killProcess(Level logLevel, int pid, int signal) throws IOException {
        runSuCommands(logLevel, "kill -" + signal + " " + pid);
    }

    /**
     * Builds one kill line per pid and runs them all in one su shell, 100 ms apart. An empty list
     * still starts su and only sends exit.
     */
    public static void killProcesses(Level logLevel, ArrayList<Integer> pids, int signal) throws IOException {
        ArrayList<String> killCommands = new ArrayList<>();
        for (Integer pid : pids) {
            killCommands.add("kill -" + signal + " " + pid);
        }
        runSuCommandsWithDelay(logLevel, 100, null, killCommands.toArray(new String[killCommands.size()]));
    }

    /**
     * Returns a new list of the same six SELinux context names, in a fixed order, on every call.
     */
    public static ArrayList<String> getSeLinuxContextNames() {
        ArrayList<String> contextNames = new ArrayList<>();
        contextNames.add("u:r:untrusted_app:s0");
        contextNames.add("u:r:system_app:s0");
        contextNames.add("u:r:platform_app:s0");
        contextNames.add("u:r:shell:s0");
        contextNames.add("u:r:recovery:s0");
        contextNames.add("u:r:system_server:s0");
        return contextNames;
    }

    /**
     * Tries reflection first. If that throws anything, it runs SpecialCommands as root with
     * getServiceParcelCode, the class name, the method name and each argument type's getName, then
     * parses the trimmed stdout as an int. For example, two argument types give an array of 5
     * strings. Any failure in this fallback becomes an UnsupportedOperationException that wraps
     * the second cause.
     */
    public static int getTransactionCode(Context context, String className, String methodName, Class<?>... argumentTypes) {
        try {
            return getTransactionCodeFromStub(className, methodName, argumentTypes);
        } catch (Exception e) {
            try {
                int numberOfArgs = argumentTypes.length + 3;
                String[] args = new String[numberOfArgs];
                args[0] = "getServiceParcelCode";
                args[1] = className;
                args[2] = methodName;
                for (int i = 0; i < argumentTypes.length; ++i) {
                    args[i + 3] = argumentTypes[i].getName();
                }
                return Integer.parseInt(runSpecialCommand(context, args).trim());
            } catch (Exception e2) {
                throw new UnsupportedOperationException("Operation is not supported on this device", e2);
            }
        }
    }

    /**
     * Loads the interface and calls findMethodInHierarchy, whose NoSuchMethodException is caught
     * below; its return value is not used. It then reads a static int field from the nested $Stub
     * class. Each reflection failure, and a missing field, becomes UnsupportedOperationException.
     */
    public static int getTransactionCodeFromStub(String className, String methodName, Class<?>... argumentTypes) {
        try {
            Class interfaceClass = Class.forName(className);
            ReflectionUtils.findMethodInHierarchy(interfaceClass, methodName, argumentTypes);
            String stubFieldName = "TRANSACTION_" + methodName;

            String stubClassName = className + "$Stub";
            Class<?> stubClass = Class.forName(stubClassName);

            // accepts TRANSACTION_name as well as numbered variants like TRANSACTION_name_1
            Field transactionField = null;
            // For method foo, TRANSACTION_foo and TRANSACTION_foo_2 match, but TRANSACTION_foo_x
            // and TRANSACTION_fooBar do not. Every field is scanned and the last match in
            // getDeclaredFields order is kept.
            for (Field field : stubClass.getDeclaredFields()) {
                if (field.getName().equals(stubFieldName) || ((field.getName().startsWith(stubFieldName + "_")) && (field.getName().substring(stubFieldName.length() + 1).matches("\\d+")))) {
                    transactionField = field;
                }
            }
            if (transactionField != null) {
                transactionField.setAccessible(true);
                // Passing null to getInt reads a static field, and setAccessible allows reading it
                // even when it is not public.
                return transactionField.getInt(null);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, stubClassName + "." + stubFieldName + " is not available");
                }
                throw new UnsupportedOperationException("Operation is not supported on this device");
            }
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("Operation is not supported on this device", e);
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException("Operation is not supported on this device", e);
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException("Operation is not supported on this device", e);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException("Operation is not supported on this device", e);
        }
    }

}
