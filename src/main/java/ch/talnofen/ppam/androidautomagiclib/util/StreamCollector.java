/*
 * Drains an input stream into a text buffer on a background daemon thread and hands the text to a
 * caller that waits for the end of the stream. start must be called exactly once before getOutput,
 * which joins the reader thread and then checks the size limit.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamCollector
{
  private static final Logger LOGGER = Logger.getLogger(StreamCollector.class.getName());

  private Thread thread;
  private long maxSize;
  private InputStream stream;
  private volatile StringBuilder output;

  public StreamCollector(InputStream stream)
  {
    this(stream, Long.MAX_VALUE);
  }

  public StreamCollector(InputStream stream, long maxSize)
  {
    this.stream = stream;
    this.maxSize = maxSize;
    output = new StringBuilder(100);
  }

  public void start()
  {
    if (thread != null)
    {
      throw new IllegalStateException("Consumer can only be executed once");
    }

    Thread t = new Thread()
    {
      @Override
      public void run()
      {
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        try
        {
          char[] buffer = new char[8192];
          int readCount;
          // Reading continues to the end of the stream even after the limit is passed, and the
          // extra chunks are discarded. The check runs before appending, so the buffer can
          // overshoot: with maxSize 10000, chunks of 8192 give 8192 and then 16384.
          while ((readCount = inputStreamReader.read(buffer)) != -1)
          {
            if (output.length() <= maxSize)
            {
              output.append(buffer, 0, readCount);
            }
          }
        }
        catch (IOException ex)
        {
          if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not read from stream", ex);
        }
        finally
        {
          FileUtils.closeQuietly(inputStreamReader);
        }
      }
    };
    t.setDaemon(true);
    t.start();
    thread = t;
  }

  public String getOutput()
  {
    Thread t = thread;
    if (t == null)
    {
      throw new IllegalStateException("Consumer was not executed yet");
    }
    try
    {
      t.join();
    }
    catch (InterruptedException ex)
    {
      if (LOGGER.isLoggable(Level.WARNING)) LOGGER.log(Level.WARNING, "Consumer has been interrupted", ex);
    }

    // An overshoot past maxSize becomes an ActionException rather than truncated text.
    if (output.length() > maxSize)
    {
      throw new ActionException("Output exceeded maximum size of " + DataSizes.formatSize(maxSize));
    }
    return output.toString();
  }
}
