/*
 * Wraps an Android wake lock with diagnostics: a name, the creation time and stack, and the time
 * and stack of the most recent check, all printed by toString. Construction registers the tracker
 * with the ActionManagerService. release can unregister it and can keep the device awake for five
 * more seconds through a second partial wake lock.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WakeLockTracker {

    private static final Logger LOGGER = Logger.getLogger(WakeLockTracker.class.getName());

    private WakeLock wakeLock;
    private String name;
    private long creationTimeMillis;
    private long lastCheckTimeMillis;

    /**
     * Never thrown; these only capture stack traces for toString. lastCheckThrowable starts as the
     * same object as creationThrowable until recordLastCheck replaces it.
     */
    private Throwable creationThrowable;
    private Throwable lastCheckThrowable;
    /**
     * Replaced on each delayed release and never released here, so it lapses through its 5000 ms
     * timeout.
     */
    private WakeLock wakeLock2;

    private ActionManagerService actionManager;

    public WakeLockTracker(ActionManagerService actionManager,
                           WakeLock wakeLock, String name) {
        this.actionManager = actionManager;
        this.wakeLock = wakeLock;
        this.name = name;
        creationThrowable = new Throwable("Creation hint");
        lastCheckThrowable = creationThrowable;
        creationTimeMillis = System.currentTimeMillis();
        lastCheckTimeMillis = creationTimeMillis;

        // The tracker registers itself, so each constructed tracker stays known to the service
        // until release is called with removeFromActionManager set.
        actionManager.registerWakeLockTracker(this);
    }

    public String getName() {
        return name;
    }

    /**
     * Captures the caller's stack and the tag from Values.getActiveTag. For check "timer" with no
     * active tag the message reads "Last check timer, current locker:  none", with two spaces
     * coming from the literal.
     */
    public void recordLastCheck(String check) {
        String currentLocker = Values.getActiveTag();
        lastCheckThrowable = new Throwable("Last check " + check +
                ", current locker: " + (currentLocker == null ? " none" : currentLocker));
        lastCheckTimeMillis = System.currentTimeMillis();
    }

    public long getLastCheckTimeMillis() {
        return lastCheckTimeMillis;
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void acquire(long timeout) {
        wakeLock.acquire(timeout);
    }

    /**
     * Defaults to a delayed release, so the extra five-second wake lock is taken.
     */
    public void release(boolean removeFromActionManager) {
        release(removeFromActionManager, true);
    }

    public void release(boolean removeFromActionManager, boolean doNotReleaseImmediately) {
        // The new partial wake lock uses the same name and is acquired before the tracked lock is
        // released below, so the device is never left without a wake lock in between.
        if (doNotReleaseImmediately) {
            PowerManager powerManager = (PowerManager) actionManager.getSystemService(Context.POWER_SERVICE);
            wakeLock2 = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            wakeLock2.acquire(5000);
        }
        if (removeFromActionManager) {
            actionManager.unregisterWakeLockTracker(this);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Removed wake lock tracker " + name);
            }
        }

        // Only a held lock is released, so a second release call just logs that it was already
        // released.
        if (wakeLock.isHeld()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Releasing wake lock tracker " + name);
            }
            wakeLock.release();
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Wake lock tracker " + name + " has already been released");
            }
        }
    }

    public boolean isHeld() {
        return wakeLock.isHeld();
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        //noinspection HardCodedStringLiteral
        writer.write("WakeLockTracker{creationTimeMillis=" + new Date(creationTimeMillis) + ", wakeLock=" + wakeLock +
                ", name='" + name + '\'' + ", lastCheckTimeMillis=" + new Date(lastCheckTimeMillis));
        //noinspection HardCodedStringLiteral
        writer.write(", createdThrowable=");
        creationThrowable.printStackTrace(new PrintWriter(writer));

        //noinspection HardCodedStringLiteral
        writer.write(", lastCheckThrowable=");
        // Identity comparison: if recordLastCheck was never called, a back-reference is written
        // instead of printing the same stack twice.
        if (lastCheckThrowable == creationThrowable) {
            writer.write("=createdThrowable");
        } else {
            lastCheckThrowable.printStackTrace(new PrintWriter(writer));
        }
        writer.write('\n');
        writer.write('}');
        return writer.toString();
    }
}
