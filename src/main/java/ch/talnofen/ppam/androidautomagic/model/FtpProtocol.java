package ch.talnofen.ppam.androidautomagic.model;

public enum FtpProtocol {
  /**
   * FTP protocol
   */
  FTP("ftp"),
  /**
   * FTP over TLS/SSL (FTPS) protocol: implicit TLS/SSL
   */
  FTPS("ftps"),
  /**
   * FTP over TLS/SSL (FTPES) protocol: explicit TLS/SSL as upgrade
   */
  FTPES("ftpes")
  ;

  private String value;

  FtpProtocol(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Unknown or null values fall back to FTP instead of failing.
   */
  public static FtpProtocol fromValue(String value) {
    for (FtpProtocol protocol : values()) {
      if (protocol.value.equals(value)) {
        return protocol;
      }
    }
    return FTP;
  }

}
