/*
 * Runs a Callable on the Android main thread and blocks the calling thread until it finishes,
 * returning its result or throwing its failure unchecked. It also offers a sleep that logs and
 * returns early when interrupted.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadUtils
{
  private static final Logger LOGGER = Logger.getLogger(ThreadUtils.class.getName());

  private ThreadUtils()
  {
  }

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex)
    {
      if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "ThreadUtils.sleep ", ex);
    }
  }

  public static <T> T callOnMainThread(final Callable<T> callable)
  {
    try
    {
      // On the main thread the callable runs directly, because posting to the main looper and then
      // waiting here would block the very looper that must run it.
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        return callable.call();
      }
      else
      {
        // One-element arrays let the posted Runnable write back values that the waiting thread
        // reads.
        final T[] result = (T[]) new Object[]{null};
        final Exception[] exception = new Exception[]{null};
        final boolean[] finished = new boolean[]{false};
        final Object lock = new Object();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              result[0] = callable.call();
            }
            catch (Exception ex)
            {
              if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, "Could not execute callable", ex);
              exception[0] = ex;
            }

            synchronized (lock)
            {
              finished[0] = true;
              lock.notifyAll();
            }
          }
        });

        synchronized (lock)
        {
          // The finished flag, set under the same lock, covers both a notify that arrives before
          // this wait and spurious wakeups.
          while (!finished[0])
          {
            lock.wait();
          }
        }

        if (exception[0] != null)
        {
          // Off the main thread a failure arrives wrapped with the message Callable failed. On the
          // main thread it is thrown as it is.
          throw new Exception("Callable failed", exception[0]);
        }

        return result[0];
      }
    }
    catch (Throwable ex)
    {
      throw rethrow(ex);
    }
  }

  /**
   * Rethrows any throwable, including checked exceptions, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X
  {
    // X is inferred as an unchecked type at the call site and the cast is erased, so the original
    // throwable, checked or not, propagates unchanged.
    throw (X) thrown;
  }
}
