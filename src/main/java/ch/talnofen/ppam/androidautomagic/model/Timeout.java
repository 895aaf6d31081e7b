/*
 * Timeout choices with their length in milliseconds, from none (0) to ten seconds.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * Timeout
 */
public enum Timeout {
  NO(0),
  SECOND_1(1000),
  SECOND_5(5000),
  SECOND_10(10000)
  ;
  
  private int millis;
  
  private Timeout(int millis) {
    this.millis = millis;
  }
  
  public int getMillis() {
    return millis;
  }

}
