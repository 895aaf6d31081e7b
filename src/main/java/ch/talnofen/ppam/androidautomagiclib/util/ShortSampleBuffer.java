package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Fixed-capacity short sample store. Nothing shown sets ready to true.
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

  public int getCapacity()
  {
    return capacity;
  }

  public boolean isReady()
  {
    return ready;
  }
}
