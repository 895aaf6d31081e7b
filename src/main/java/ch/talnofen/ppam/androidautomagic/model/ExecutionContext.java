package ch.talnofen.ppam.androidautomagic.model;

import android.graphics.Bitmap;
import android.os.Parcelable;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.http.HttpResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context of an action execution.
 */
public class ExecutionContext {
  
  private static final Logger logger = Logger.getLogger(ExecutionContext.class.getName());
  
  /**
   * Holds per-execution state; the HTTP response and tracked bitmaps are cleaned up once the use
   * count drops back to zero.
   */
  private ActionManagerService actionManager;
  private HttpResponse response;
  private String title;
  private Parcelable input;
  private Parcelable output;
  private ArrayList<WeakReference<Bitmap>> bitmaps;
  private int useCount;
  private boolean disposed;
  private boolean rawMode;
  
  public ExecutionContext(ActionManagerService actionManager) {
    this.actionManager = actionManager;
  }
  
  public ActionManagerService getActionManager() {
    return actionManager;
  }

  /** In raw mode, texts keep their {placeholders} as they are. */
  public boolean isRawMode() {
    return rawMode;
  }

  public synchronized void setResponse(HttpResponse response) {
    this.response = response;
  }

  public String getTitle() {
    return title;
  }

  public Parcelable getInput() {
    return input;
  }

  public Parcelable getOutput() {
    return output;
  }

  public void setPayload(String title, Parcelable input, Parcelable output) {
    this.title = title;
    this.input = input;
    this.output = output;
  }
  
  public synchronized HttpResponse getResponse() {
    return response;
  }
  
  /**
   * Only weak references are kept, so tracking never keeps a bitmap alive; bitmaps already
   * collected are skipped on dispose.
   */
  public synchronized void trackBitmap(Bitmap bitmap) {
    if (bitmaps == null) {
      bitmaps = new ArrayList<WeakReference<Bitmap>>();
    }
    
    bitmaps.add(new WeakReference<Bitmap>(bitmap));
  }
  
  public boolean getDisposed() {
    return disposed;
  }

  /**
   * Increase the use count of this context. The use count is increased when work on the context starts and
   * decreased when the work is completed. When the use count reaches zero, the context
   * is automatically disposed.<br>
   * Make sure to balance each acquire with a release!
   */
  public synchronized void acquire() {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Execution context acquire");
    }

    // Synchronized with release, so concurrent acquire and release calls see a consistent count.
    useCount++;
  }

  /**
   * Decrement the use count. See acquire() for more information.
   */
  public synchronized void release() {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Execution context release");
    }

    // Dispose runs only on the exact transition to zero; an extra release drives the count
    // negative and never disposes.
    useCount--;
    if (useCount == 0) {
      dispose();
    }
  }
  
  private synchronized void dispose() {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Disposing execution context");
    }
    
    if (response != null) {
      // Locks the response so no other writer can interleave between the written check and the
      // empty write.
      synchronized (response) {
        if (!response.isCommitted()) {
          try {
            // A client waiting on the response always receives a body, empty if no action wrote
            // one.
            response.write("".getBytes());
          } catch (InterruptedException e) {
            if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, "Could not write empty response", e);
            }
          }
        }
        
        // Finishing runs on its own thread so dispose does not block on the HTTP connection while
        // holding the locks.
        new Thread() {
          @Override
          public void run() {
            try {
              response.cancel();
            } catch (Exception e) {
              if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not finish HTTP response", e);
              }
            }
          }
        }.start();
      }
    }
    
    if (bitmaps != null) {
      for (final WeakReference<Bitmap> bitmapRef : bitmaps) {
        final Bitmap bitmap = bitmapRef.get();
        if (bitmap != null) {
          try {
            if (!bitmap.isRecycled()) {
              bitmap.recycle();
            }
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Recycled bitmap");
            }
          } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Error while recycling bitmap", e);
            }
          }
        }
      }

      // Clearing the list means a later dispose finds nothing left to recycle.
      bitmaps = null;
    }
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ExecutionContext");
    sb.append("{}");
    return sb.toString();
  }
  
}
