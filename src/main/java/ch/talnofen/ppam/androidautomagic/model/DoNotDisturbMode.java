/*
 * Pairs each do-not-disturb mode with an integer value and an interruption filter number, and
 * finds a mode from its filter.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * Android do not disturb modes
 */
public enum DoNotDisturbMode {
  OFF(0, 1),
  IMPORTANT_INTERRUPTIONS(1, 2),
  NO_INTERRUPTIONS(2, 3),
  ALARMS_ONLY(3, 4),
  ;

  int value;
  int interruptionFilter;

  private DoNotDisturbMode(int value, int interruptionFilter) {
    this.value = value;
    this.interruptionFilter = interruptionFilter;
  }

  public int getValue() {
    return value;
  }

  public int getInterruptionFilter() {
    return interruptionFilter;
  }

  /**
   * Scans the four constants in order. For example, filter 2 gives IMPORTANT_INTERRUPTIONS, while
   * 0 or 5 match nothing and return null, so callers must check for null.
   */
  public static DoNotDisturbMode fromInterruptionFilter(int interruptionFilter) {
    for (DoNotDisturbMode mode : values()) {
      if (interruptionFilter == mode.interruptionFilter) {
        return mode;
      }
    }

    return null;
  }

}
