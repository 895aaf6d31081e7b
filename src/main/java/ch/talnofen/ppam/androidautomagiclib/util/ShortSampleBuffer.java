package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Fixed-capacity ring of short samples that keeps the most recent ones.
 */
public class ShortSampleBuffer
{

  public short[] samples;

  private int writeIndex;

  public int maxValue;

  private int capacity;

  private boolean ready;

  public ShortSampleBuffer(int capacity, int maxValue)
  {
    this.capacity = capacity;
    this.maxValue = maxValue;
    this.samples = new short[capacity];
    this.writeIndex = 0;
    this.ready = false;
  }

  /**
   * Writes the samples after the previous ones, wrapping at the capacity so the buffer always holds
   * the most recent ones. The buffer is ready once it has been filled completely.
   */
  public void add(short[] values, int offset, int count)
  {
    for (int i = 0; i < count && capacity > 0; i++)
    {
      samples[writeIndex] = values[offset + i];
      writeIndex++;
      if (writeIndex == capacity)
      {
        writeIndex = 0;
        ready = true;
      }
    }
  }

  public short[] getBuffer()
  {
    return samples;
  }

  /**
   * The slot written next, which holds the oldest sample once the buffer is ready.
   */
  public int getWriteIndex()
  {
    return writeIndex;
  }

  public int getCapacity()
  {
    return capacity;
  }

  public boolean isReady()
  {
    return ready;
  }
}
