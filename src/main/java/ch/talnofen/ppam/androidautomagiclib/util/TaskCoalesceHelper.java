package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.Handler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class, which makes sure, that the last submitted task is executed later, after a pause. If a new task was
 * posted in the mean time, the old one is ignored and discarded.
 */
public class TaskCoalesceHelper
{
  /**
   * The logger
   */
  private static final Logger LOGGER = Logger.getLogger(TaskCoalesceHelper.class.getName());

  /**
   * A lock for synchronized access
   */
  private final Object lock;
  /**
   * A background thread, which posts the pending task to the handler once the delay has passed
   */
  private Thread thread;
  /**
   * The delay after the last submit until the pending task is posted
   */
  private long delayMillis;

  /**
   * Neither volatile nor guarded by the lock at the loop in run, so another thread may not see the
   * change promptly.
   */
  private boolean stopped;

  private transient CoalesceTask pendingTask;
  private transient long lastUpdateTime;

  /**
   * Starts the worker thread immediately; call stop to let it end.
   */
  public TaskCoalesceHelper(long delayMillis, final Handler handler)
  {
    this.delayMillis = delayMillis;
    lock = new Object();

    thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        while (!stopped)
        {
          try
          {
            CoalesceTask task = takeNextTask();
            if (task != null)
            {
              handler.post(task);
            }
          }
          catch (Throwable ex)
          {
            if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "TaskCoalesceHelper.run ", ex);
          }
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  public void stop()
  {
    stopped = true;

    synchronized (lock)
    {
      lock.notifyAll();
    }
  }

  /**
   * Waits for a notify only while no task is pending, so a task submitted before this call is
   * picked up without another notify. It then keeps sleeping until delayMillis have passed since the
   * latest submit; a submit made meanwhile moves the deadline and replaces the task. Example:
   * delay 500 with submits at 0 and 300 posts only the second task, at about 800.
   */
  public CoalesceTask takeNextTask()
  {
    synchronized (lock)
    {
      while (!stopped)
      {
        try
        {
          if (pendingTask == null) lock.wait();
          if (pendingTask != null)
          {
            // Submits arrive under the same lock, so lastUpdateTime cannot change between the wait
            // and this computation.
            long waitTime = delayMillis - (System.currentTimeMillis() - lastUpdateTime);

            while (waitTime > 0)
            {
              lock.wait(waitTime);
              waitTime = delayMillis - (System.currentTimeMillis() - lastUpdateTime);
            }

            CoalesceTask t = pendingTask;
            pendingTask = null;
            return t;
          }
        }
        catch (InterruptedException ex)
        {
          if (LOGGER.isLoggable(Level.FINER)) LOGGER.log(Level.FINER, "TaskCoalesceHelper.getNextTask ", ex);
        }
      }
      // Returns null only after stop; run then ends its loop.
      return null;
    }
  }

  /**
   * Replaces any pending task that has not been posted yet; only the most recent submit runs.
   */
  public void submit(CoalesceTask task)
  {
    synchronized (lock)
    {
      lastUpdateTime = System.currentTimeMillis();
      pendingTask = task;

      lock.notifyAll();
    }
  }

  public static abstract class CoalesceTask implements Runnable
  {

    protected CoalesceTask()
    {
    }
  }
}
