package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Fixed-capacity float sample store that starts empty and not ready.
 */
public class FloatSampleBuffer
{

  public float[] samples;

  private int writeIndex;

  public int maxValue;

  private int capacity;

  private boolean ready;

  public FloatSampleBuffer(int capacity, int maxValue)
  {
    this.capacity = capacity;
    this.maxValue = maxValue;
    this.samples = new float[capacity];
    this.writeIndex = 0;
    this.ready = false;
  }

  /**
   * Stores the value over the oldest one; the buffer is ready once every slot has been written.
   */
  public void add(float value)
  {
    if (capacity == 0)
    {
      return;
    }
    samples[writeIndex] = value;
    writeIndex++;
    if (writeIndex == capacity)
    {
      writeIndex = 0;
      ready = true;
    }
  }

  /**
   * The mean of the values written so far (of all slots once ready); 0 while empty.
   */
  public float getAverage()
  {
    int count = ready ? capacity : writeIndex;
    if (count == 0)
    {
      return 0;
    }
    float sum = 0;
    for (int i = 0; i < count; i++)
    {
      sum += samples[i];
    }
    return sum / count;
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
