/*
 * Holds one integer status code. SoundLevelIndicatorView writes a recorder's state into it on a
 * recording error and reads it while drawing.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class RecordingState
{

  /** Logger used by this class. */
  @NonNls
  private static final Logger LOG = Logger.getLogger(RecordingState.class.getName());

  /**
   * Stays 0 until setStatus is first called.
   */
  private int state;

  public int getStatus()
  {
    return state;
  }

  public void setStatus(int state)
  {
    this.state = state;
  }
}
