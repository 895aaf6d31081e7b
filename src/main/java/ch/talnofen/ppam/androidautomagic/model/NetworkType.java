/*
 * Network types, each paired with an integer type code.
 */
package ch.talnofen.ppam.androidautomagic.model;

/**
 * Network types
 */
public enum NetworkType {
  /**
   * Codes run from 0 to 15 in declaration order, so each constant's code equals its ordinal; a new
   * constant added mid-list breaks this.
   */
  DATANETWORK_TYPE_UNKNOWN(0),
  DATANETWORK_TYPE_GPRS(1),
  DATANETWORK_TYPE_EDGE(2),
  DATANETWORK_TYPE_UMTS(3),
  DATANETWORK_TYPE_CDMA(4),
  DATANETWORK_TYPE_EVDO_0(5),
  DATANETWORK_TYPE_EVDO_A(6),
  DATANETWORK_TYPE_1xRTT(7),
  DATANETWORK_TYPE_HSDPA(8),
  DATANETWORK_TYPE_HSUPA(9),
  DATANETWORK_TYPE_HSPA(10),
  DATANETWORK_TYPE_IDEN(11),
  DATANETWORK_TYPE_EVDO_B(12),
  DATANETWORK_TYPE_LTE(13),
  DATANETWORK_TYPE_EHRPD(14),
  DATANETWORK_TYPE_HSPAP(15);
  
  private int typeCode;
  
  private NetworkType(int typeCode) {
    this.typeCode = typeCode;
  }

}
