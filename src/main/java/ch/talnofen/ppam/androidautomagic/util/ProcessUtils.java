/*
 * Runs shell processes, ends them, and lists running app processes. Two StreamCollector threads
 * drain each started process's output while waitForProcess waits on a helper thread up to a
 * timeout. On timeout it calls killProcess, which works in the background: it interrupts child
 * processes found by parsing ps output, then destroys the process. execWithTimeout bundles the
 * collected output, error text and exit code into an ExecResult. getRunningAppProcesses2 falls
 * back to parsing ps -n when the framework reports only this app's own processes.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.model.action.KillAppProcessAction;
import ch.talnofen.ppam.androidautomagiclib.util.LineConsumer;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProcessUtils {

    private static final Logger LOGGER = Logger.getLogger(ProcessUtils.class.getName());

    private ProcessUtils() {
    }

    /**
     * Parses plain ps output and returns the PID (second column) of every row whose PPID (third
     * column) equals pid. For pid 567, a row "u0_a12 1234 567 ..." adds 1234. The header row and
     * rows with a non-numeric PID are skipped, and the list is empty when nothing matches.
     */
    private static ArrayList<Integer> findChildPids(final int pid) throws IOException {
        final Process process = Runtime.getRuntime().exec("ps");

        // Both streams are drained in parallel so the child cannot block on a full pipe while it
        // is being awaited.
        final StreamCollector outputCollector = new StreamCollector(process.getInputStream());
        outputCollector.start();

        final StreamCollector errorCollector = new StreamCollector(process.getErrorStream());
        errorCollector.start();

        // The exit code is ignored; whatever output was collected is parsed, even after a 15
        // second timeout.
        waitForProcess(process, 15000L, true);

        final ArrayList<Integer> childPids = new ArrayList<Integer>();

        final String output = outputCollector.getOutput();

        final BufferedReader reader = new BufferedReader(new StringReader(output));
        for (; ; ) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }

            final String[] processDetails = line.split("\\s+");
            if (processDetails.length >= 3 && processDetails[2].equals(String.valueOf(pid))) {
                try {
                    final int childPid = Integer.parseInt(processDetails[1]);
                    childPids.add(childPid);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return childPids;
    }

    /**
     * Ends process asynchronously on a new thread and returns at once. With viaShell and pidVar,
     * SIGINT is sent through root to that PID and its direct children, then exit is written to the
     * shell's input. Otherwise the process's private pid field is read by reflection and its
     * direct children get SIGINT. In both cases the line consumers are stopped when given, and the
     * process is destroyed. When not null, lineConsumersVar must hold at least two entries.
     */
    public static void killProcess(final Process process, final boolean viaShell, final Integer pidVar, final LineConsumer[] lineConsumersVar) {
        new Thread() {

            @Override
            public void run() {
                try {
                    // While the process runs, exitValue throws IllegalThreadStateException, a
                    // subclass of IllegalArgumentException. So the ending sequence runs only for a
                    // live process, and a finished one is left alone.
                    process.exitValue();
                } catch (IllegalArgumentException e1) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, "Process is still running, ending now");
                    }
                    if (viaShell) {
                        if (pidVar != null) {
                            // Failures while finding or signalling are swallowed so the exit
                            // command and destroy below still run.
                            try {
                                final ArrayList<Integer> childProcesses = findChildPids(pidVar);
                                // The shell PID itself is signalled along with its children.
                                childProcesses.add(pidVar);

                                RootUtils.killProcesses(Level.FINE, childProcesses, KillAppProcessAction.Signal.INT.getNumber());
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            final OutputStream outputStream = process.getOutputStream();
                            // The newline submits the command, ending the shell if it is still
                            // reading input.
                            final String command = "exit\n";
                            outputStream.write(command.getBytes());
                            outputStream.flush();
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            // pid is a private field of the platform process class; if it is
                            // absent or not an Integer, no children are signalled and only destroy
                            // applies.
                            final Field f = process.getClass().getDeclaredField("pid");
                            f.setAccessible(true);
                            final Object pidObject = f.get(process);
                            if (pidObject instanceof Integer) {
                                final Integer unelevatedPid = (Integer) pidObject;
                                final ArrayList<Integer> childProcessesOfUnelevated = findChildPids(unelevatedPid);
                                for (final Integer pid : childProcessesOfUnelevated) {
                                    if (LOGGER.isLoggable(Level.FINE)) {
                                        LOGGER.log(Level.FINE, "interrupting pid " + pid);
                                    }
                                    android.os.Process.sendSignal(pid, KillAppProcessAction.Signal.INT.getNumber());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (lineConsumersVar != null) {
                        lineConsumersVar[0].stop();
                        lineConsumersVar[1].stop();
                    }
                    try {
                        process.destroy();
                    } catch (Exception ignored) {
                    }
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Process ended");
                    }
                }
            }
        }.start();
    }


    /**
     * Holder for one run: the collected output and errorOutput, the exitCode, and timedOut when
     * the process did not finish in time.
     */
    public static class ExecResult {

        public String output;
        public String errorOutput;
        public int exitCode;
        public boolean timedOut;

        public ExecResult(String output, String errorOutput, int exitCode, boolean timedOut) {
            this.output = output;
            this.errorOutput = errorOutput;
            this.exitCode = exitCode;
            this.timedOut = timedOut;
        }
    }

    /**
     * Runs command directly without a shell, waits up to timeoutInMs, and kills it on timeout. A
     * timeout gives exitCode -1 and timedOut true. A real exit code is reported as is with
     * timedOut false, so -1 alone does not mean a timeout.
     */
    public static ExecResult execWithTimeout(final String[] command, final long timeoutInMs) throws IOException {
        final Process process = Runtime.getRuntime().exec(command);

        final StreamCollector outputCollector = new StreamCollector(process.getInputStream());
        final StreamCollector errorCollector = new StreamCollector(process.getErrorStream());

        outputCollector.start();
        errorCollector.start();

        final Integer exitStatus = waitForProcess(process, timeoutInMs, true);

        final String output = outputCollector.getOutput();
        final String errorOutput = errorCollector.getOutput();

        final boolean timedOut = exitStatus == null;
        final int exitCode = exitStatus != null ? exitStatus : -1;

        return new ExecResult(output, errorOutput, exitCode, timedOut);
    }


    /**
     * Waits for process on a separate thread using join(timeoutMs) and returns its exit code. It
     * returns null when the process has not ended within the timeout or the waiting caller was
     * interrupted. With killProcessOnTimeout, a timeout also starts killProcess. A timeoutMs of 0
     * makes join wait without limit.
     */
    public static Integer waitForProcess(final Process process, final long timeoutMs, final boolean killProcessOnTimeout) {
        // One-element array so the waiting thread can hand its result back; it stays null until
        // waitFor returns.
        final Integer[] exitStatus = new Integer[]{null};

        final Thread waitForProcessThread = new Thread() {

            @Override
            public void run() {
                try {
                    exitStatus[0] = process.waitFor();
                } catch (InterruptedException e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Process took too long (>" + timeoutMs + " ms) to terminate ", e);
                    }
                }
            }
        };
        waitForProcessThread.start();

        try {
            waitForProcessThread.join(timeoutMs);
            if (exitStatus[0] == null && killProcessOnTimeout) {
                killProcess(process, false, null, null);
                exitStatus[0] = null;
            }
        } catch (InterruptedException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Waiting for process has been interrupted", e);
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Process exited with exit_status " + exitStatus[0]);
        }

        return exitStatus[0];
    }

    /**
     * Returns running app processes. Before Android 5.1, or when the framework list includes any
     * process outside this app, a copy of that list is returned (empty if null). Otherwise ps -n
     * is parsed; this includes 5.1 and later when the framework returns null. With useRoot, ps -n
     * runs through su in the shell context. Each row becomes a RunningAppProcessInfo with only
     * pid, uid and processName filled, and any exception yields an empty list.
     */
    public static ArrayList<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses2(final Context context, final boolean useRoot) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> allProcesses = activityManager.getRunningAppProcesses();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || (allProcesses != null && !allProcessesInApp(allProcesses))) {
            if (allProcesses != null) {
                return new ArrayList<ActivityManager.RunningAppProcessInfo>(allProcesses);
            } else {
                return new ArrayList<ActivityManager.RunningAppProcessInfo>();
            }
        }

        try {
            class ProcessEntry {
                int uid;
                private int pid;
                private int ppid;
                String processName;
            }

            final ArrayList<ProcessEntry> processes = new ArrayList<ProcessEntry>();

            String output;
            if (useRoot) {
                output = RootUtils.runSuCommandInContext("ps -n", "u:r:shell:s0");
            } else {
                final Process p = Runtime.getRuntime().exec("ps -n");

                final StreamCollector standardOutputStreamCollector = new StreamCollector(p.getInputStream());
                standardOutputStreamCollector.start();

                final StreamCollector errorOutputStreamCollector = new StreamCollector(p.getErrorStream());
                errorOutputStreamCollector.start();

                waitForProcess(p, 15000L, true);

                output = standardOutputStreamCollector.getOutput();
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Process info:\n" + output);
            }
            // uid, pid and ppid are the first three columns, the process name is the ninth
            final BufferedReader reader = new BufferedReader(new StringReader(output));
            for (; ; ) {
                final String line = reader.readLine();
                if (line == null) {
                    break;
                }

                final String[] processDetails = line.split("\\s+");
                // Rows with fewer than nine columns are skipped.
                if (processDetails.length >= 9) {
                    ProcessEntry e = new ProcessEntry();
                    e.uid = Integer.parseInt(processDetails[0]);
                    e.pid = Integer.parseInt(processDetails[1]);
                    e.ppid = Integer.parseInt(processDetails[2]);
                    e.processName = processDetails[8];
                    processes.add(e);
                }
            }

            // Processes forked from a zygote are app processes. When any zygote is found, every
            // row whose PPID is not a zygote PID is dropped. For example, with a zygote at 600, a
            // row with PPID 600 stays and one with PPID 1 goes. With no zygote found, all rows are
            // kept.
            HashSet<Integer> topLevelFolkPids = new HashSet<Integer>();
            for (ProcessEntry p : processes) {
                if (p.processName.startsWith("zygote")) {
                    topLevelFolkPids.add(p.pid);
                }
            }

            if (!topLevelFolkPids.isEmpty()) {
                for (Iterator<ProcessEntry> iter = processes.iterator(); iter.hasNext(); ) {
                    if (!topLevelFolkPids.contains(iter.next().ppid)) {
                        iter.remove();
                    }
                }
            }

            ArrayList<ActivityManager.RunningAppProcessInfo> results = new ArrayList<ActivityManager.RunningAppProcessInfo>();
            for (final ProcessEntry p : processes) {
                // The constructor arguments are placeholders; the three fields set below are the
                // only ones taken from ps.
                final ActivityManager.RunningAppProcessInfo pI = new ActivityManager.RunningAppProcessInfo("", 0, new String[0]);
                pI.pid = p.pid;
                pI.uid = p.uid;
                pI.processName = p.processName;
                results.add(pI);
            }
            return results;
        } catch (Exception e2) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Problem getting processes", e2);
            }
            return new ArrayList<ActivityManager.RunningAppProcessInfo>();
        }
    }

    /**
     * True when every process name starts with this app's package name; also true for an empty
     * list.
     */
    private static boolean allProcessesInApp(final List<ActivityManager.RunningAppProcessInfo> allProcesses) {
        for (final ActivityManager.RunningAppProcessInfo process : allProcesses) {
            if (!process.processName.startsWith("ch.talnofen.ppam.androidautomagic")) {
                return false;
            }
        }

        return true;
    }

}
