package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Fixed-capacity ring of long values, such as sample times, that keeps the most recent ones.
 */
public class LongRingBuffer
{

  public long[] buffer;

  private int index;

  public long maxValue;

  private int capacity;

  private boolean wrapped;

  public LongRingBuffer(int capacity, long maxValue)
  {
    this.capacity = capacity;
    this.maxValue = maxValue;
    this.buffer = new long[capacity];
  }

  /**
   * Stores the value over the oldest one once every slot has been written.
   */
  public void add(long value)
  {
    // A ring of capacity 0 stores nothing; without this the write below would index past the empty
    // array.
    if (capacity == 0)
    {
      return;
    }
    buffer[index] = value;
    index++;
    // Example with capacity 3: the third add puts index back to 0 and sets wrapped, so the fourth
    // overwrites slot 0.
    if (index == capacity)
    {
      index = 0;
      wrapped = true;
    }
  }

  /**
   * The slot written next; the slots below it hold the newest values.
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * True once the ring has been filled, so the slots from getIndex() up hold older values.
   */
  public boolean isWrapped()
  {
    return wrapped;
  }

  public int getCapacity()
  {
    return capacity;
  }
}
