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
}
