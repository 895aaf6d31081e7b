/*
 * Two privacy modes, each with a one-letter code used to find a mode.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * Privacy modes
 */
public enum PrivacyMode {
  CLEAR("C"),
  PRIVATE("P")
  ;
  
  private String code;
  
  private PrivacyMode(String code) {
    this.code = code;
  }
  
  public String getCode() {
    return code;
  }
  
  /**
   * Any code other than "C" or "P", including null, falls back to CLEAR.
   */
  public static PrivacyMode fromCode(String code) {
    for (PrivacyMode mode : values()) {
      if (mode.code.equals(code)) {
        return mode;
      }
    }
    return CLEAR;
  }
  
}
