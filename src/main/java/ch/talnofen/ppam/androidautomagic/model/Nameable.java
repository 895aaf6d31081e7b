package ch.talnofen.ppam.androidautomagic.model;

/**
 * Nameable objects have a name that can be changed and retrieved.
 */
public interface Nameable {
  
  /**
   * Callers may change a name after creation, so it cannot serve as a fixed key.
   */
  void setName(String name);
  
  String getName();

}
