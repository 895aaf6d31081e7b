/*
 * Synchronized map of global variables keyed by name, with change listeners per key or for all
 * keys and a dirty flag. Every public method locks the store, so reads, writes and listener
 * changes do not interleave. Writes go through set and remove, which update the map, mark it dirty
 * and fire a change event with the old and new value. Callers poll consumeDirty to learn whether
 * the store was touched since the last poll.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VariableStore {
  
  private static final Logger logger = Logger.getLogger(VariableStore.class.getName());
  
  private final HashMap<String, Object> values;
  private final PropertyChangeSupport changeSupport;
  private boolean dirty;
  
  public VariableStore() {
    values = new HashMap<String, Object>();
    changeSupport = new PropertyChangeSupport(this);
    // Starts dirty, so the first consumeDirty call returns true.
    dirty = true;
  }
  
  public VariableStore(HashMap<String, Object> values) {
    // The given map is used as is, not copied, so later changes made through the caller's
    // reference show up here.
    this.values = values;
    changeSupport = new PropertyChangeSupport(this);
    dirty = true;
  }
  
  /**
   * Returns a copy, so callers can iterate without holding the lock.
   */
  public synchronized Set<String> getKeys() {
    return new HashSet<String>(values.keySet());
  }
  
  public synchronized Object get(String key) {
    // A plain read also marks the store dirty, so consumeDirty reports true after any get, not
    // only after writes.
    dirty = true;
    return values.get(key);
  }
  
  public synchronized HashMap<String, Object> getSnapshot() {
    return new HashMap<String, Object>(values);
  }
  
  public synchronized HashSet<SettingKey> getTypes() {
    final HashSet<SettingKey> result = new HashSet<SettingKey>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      // A null value is typed as Object; otherwise the key uses the value's runtime class.
      result.add(new SettingKey(entry.getKey(), 
          entry.getValue() == null ? Object.class : entry.getValue().getClass()));
    }
    return result;
  }
  
  public synchronized void set(String key, Object value) {
    // Only names starting with global_ are accepted: "global_x" is stored, while "x" throws before
    // the map changes.
    if (!key.startsWith("global_")) {
      throw new ActionException("Illegal key '" + key + "' for a global variable. New value would have been: " + value);
    }
    final Object oldValue = values.get(key);
    values.put(key, value);
    dirty = true;
    // Listeners run synchronously while the lock is held; no event fires when the old and new
    // values are equal and non-null.
    changeSupport.firePropertyChange(key, oldValue, value);
  }
  
  public synchronized void remove(String key) {
    // Unlike set, a name without the prefix is only logged and is still removed.
    if (!key.startsWith("global_")) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "Illegal key '" + key + "' for a global variable.");
      }
    }
    final Object oldValue = values.get(key);
    values.remove(key);
    dirty = true;
    changeSupport.firePropertyChange(key, oldValue, null);
  }
  
  public synchronized void addListener(String key, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(key, listener);
  }
  
  public synchronized void addListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public synchronized void removeListener(String key, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(key, listener);
  }
  
  public synchronized void removeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
  
  public synchronized String serialize() {
    return Variables.formatVariables(values);
  }
  
  public synchronized boolean consumeDirty() {
    // Reading and clearing happen in one locked step, so only one caller sees true for a given
    // change.
    if (dirty) {
      dirty = false;
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public synchronized String toString() {
    return values.toString();
  }

}
