/*
 * Sampling rates as intervals; a higher rate has a smaller interval, each step ten times shorter,
 * from 1000000 to 100.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * The rate of taking values
 */
public enum SamplingRate {
  
  VERY_LOW(1000000),
  LOW(100000),
  MEDIUM(10000),
  HIGH(1000),
  VERY_HIGH(100)
  ;
  
  private int interval;
  
  private SamplingRate(int interval) {
    this.interval = interval;
  }
  
  public int getInterval() {
    return interval;
  }
  
}
