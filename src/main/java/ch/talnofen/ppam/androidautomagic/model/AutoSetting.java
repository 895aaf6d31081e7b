/*
 * Three-way setting, with each constant carrying an integer code from 0 to 2.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * Auto settings
 */
public enum AutoSetting {
  AUTO(0),
  NO(1),
  YES(2);

  private int code;

  private AutoSetting(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
