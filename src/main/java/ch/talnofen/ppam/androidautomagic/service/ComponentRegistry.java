package ch.talnofen.ppam.androidautomagic.service;
import ch.talnofen.ppam.androidautomagic.model.ComponentTag;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import java.util.LinkedHashMap;

/**
 * A component registry.
 */
public final class ComponentRegistry {
  /**
   * Single shared registry, built eagerly when the class is initialized, so the JVM creates it
   * once and publishes it to all threads without extra locking. Only the creation is covered: the
   * maps below are plain LinkedHashMaps with no synchronization, so iterating them follows
   * insertion order, and concurrent writes need outside coordination. For each of triggers,
   * conditions and actions there are three lookups by name, key and tag, plus three reverse
   * lookups by class. A class registered in one direction is expected to appear in the matching
   * reverse map. categoriesByClass is shared by all three kinds, keyed by class.
   */
  public static final ComponentRegistry INSTANCE = new ComponentRegistry();

  /**
   * triggerClassesByName: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByName = new LinkedHashMap<>();

  /**
   * triggerClassesByKey: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByKey = new LinkedHashMap<>();

  /**
   * triggerClassesByTag: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByTag = new LinkedHashMap<>();

  /**
   * triggerNamesByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerNamesByClass = new LinkedHashMap<>();

  /**
   * triggerKeysByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerKeysByClass = new LinkedHashMap<>();

  /**
   * triggerTagsByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerTagsByClass = new LinkedHashMap<>();

  /**
   * conditionClassesByName: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByName = new LinkedHashMap<>();

  /**
   * conditionClassesByKey: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByKey = new LinkedHashMap<>();

  /**
   * conditionClassesByTag: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByTag = new LinkedHashMap<>();

  /**
   * conditionNamesByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionNamesByClass = new LinkedHashMap<>();

  /**
   * conditionKeysByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionKeysByClass = new LinkedHashMap<>();

  /**
   * conditionTagsByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionTagsByClass = new LinkedHashMap<>();

  /**
   * actionClassesByName: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByName = new LinkedHashMap<>();

  /**
   * actionClassesByKey: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByKey = new LinkedHashMap<>();

  /**
   * actionClassesByTag: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByTag = new LinkedHashMap<>();

  /**
   * actionNamesByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionNamesByClass = new LinkedHashMap<>();

  /**
   * actionKeysByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionKeysByClass = new LinkedHashMap<>();

  /**
   * actionTagsByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionTagsByClass = new LinkedHashMap<>();

  /**
   * categoriesByClass: Map<Class<?>, ComponentTag[]>
   */
  private LinkedHashMap<Class<?>, ComponentTag[]> categoriesByClass = new LinkedHashMap<>();

}
