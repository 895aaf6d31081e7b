package ch.talnofen.ppam.androidautomagic.model;

/**
 * Message Formats
 */
public enum MessageFormat { 
   
  /**
   * text in standard format
   */
  TEXT_PLAIN,
  
  /**
   * text in HTML format
   */
  TEXT_HTML

}
