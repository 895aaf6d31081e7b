package ch.talnofen.ppam.androidautomagic.model;

import android.view.Gravity;

/**
 * Alignment positions
 */
public enum AlignmentPosition {
  
  /**
   * top left  
   */
  TOP_LEFT(Gravity.LEFT | Gravity.TOP),
  /**
   * top center  
   */
  TOP_CENTER(Gravity.TOP),
  /**
   * top right  
   */
  TOP_RIGHT(Gravity.RIGHT | Gravity.TOP),
  /**
   * center left  
   */
  CENTER_LEFT(Gravity.LEFT),
  /**
   * center center  
   */
  CENTER_CENTER(Gravity.CENTER),
  /**
   * center right  
   */
  CENTER_RIGHT(Gravity.RIGHT),
  /**
   * bottom left  
   */
  BOTTOM_LEFT(Gravity.LEFT | Gravity.BOTTOM),
  /**
   * bottom center  
   */
  BOTTOM_CENTER(Gravity.BOTTOM),
  /**
   * bottom right  
   */
  BOTTOM_RIGHT(Gravity.RIGHT | Gravity.BOTTOM)
  ;
  
  /**
   * Gravity flags are OR-combined; a constant with only one axis flag leaves the other axis to the
   * view's default.
   */
  private int gravity;
  
  private AlignmentPosition(int gravity) {
    this.gravity = gravity;
  }
  
  public int getGravity() {
    return gravity;
  }
  
}
