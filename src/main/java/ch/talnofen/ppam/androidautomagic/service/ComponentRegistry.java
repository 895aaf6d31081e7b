package ch.talnofen.ppam.androidautomagic.service;
import ch.talnofen.ppam.androidautomagic.TaggedComparableItem;
import ch.talnofen.ppam.androidautomagic.model.ComponentTag;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A component registry.
 */
@SuppressWarnings("unchecked")
public final class ComponentRegistry {
  /**
   * Single shared registry, built eagerly when the class is initialized, so the JVM creates it
   * once and publishes it to all threads without extra locking. Only the creation is covered: the
   * maps below are plain LinkedHashMaps with no synchronization, so iterating them follows
   * insertion order, and concurrent writes need outside coordination. For each of triggers,
   * conditions and actions there are three lookups by key, English name and Chinese name, plus three reverse
   * lookups by class. A class registered in one direction is expected to appear in the matching
   * reverse map. categoriesByClass is shared by all three kinds, keyed by class.
   */
  public static final ComponentRegistry INSTANCE = new ComponentRegistry();

    /**
     * Shared single instance; the maps are plain LinkedHashMaps with no synchronization, so
     * concurrent registering and reading is not guarded.
     */
  public static final ComponentRegistry instance = INSTANCE;

  static {
    // The registrations are listed in TypeRegistry, which fills the maps below through the
    // register methods when it is loaded.
    TypeRegistry.load();
  }

  /**
   * triggerClassesByKey: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByKey = new LinkedHashMap<>();

  /**
   * triggerClassesByEnglishName: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByEnglishName = new LinkedHashMap<>();

  /**
   * triggerClassesByChineseName: Map<String, Class<? extends Trigger2>>
   */
  private LinkedHashMap<String, Class<? extends Trigger2>> triggerClassesByChineseName = new LinkedHashMap<>();

  /**
   * triggerKeysByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerKeysByClass = new LinkedHashMap<>();

  /**
   * triggerEnglishNamesByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerEnglishNamesByClass = new LinkedHashMap<>();

  /**
   * triggerChineseNamesByClass: Map<Class<? extends Trigger2>, String>
   */
  private LinkedHashMap<Class<? extends Trigger2>, String> triggerChineseNamesByClass = new LinkedHashMap<>();

  /**
   * conditionClassesByKey: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByKey = new LinkedHashMap<>();

  /**
   * conditionClassesByEnglishName: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByEnglishName = new LinkedHashMap<>();

  /**
   * conditionClassesByChineseName: Map<String, Class<? extends Condition2>>
   */
  private LinkedHashMap<String, Class<? extends Condition2>> conditionClassesByChineseName = new LinkedHashMap<>();

  /**
   * conditionKeysByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionKeysByClass = new LinkedHashMap<>();

  /**
   * conditionEnglishNamesByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionEnglishNamesByClass = new LinkedHashMap<>();

  /**
   * conditionChineseNamesByClass: Map<Class<? extends Condition2>, String>
   */
  private LinkedHashMap<Class<? extends Condition2>, String> conditionChineseNamesByClass = new LinkedHashMap<>();

  /**
   * actionClassesByKey: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByKey = new LinkedHashMap<>();

  /**
   * actionClassesByEnglishName: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByEnglishName = new LinkedHashMap<>();

  /**
   * actionClassesByChineseName: Map<String, Class<? extends ActionConfig>>
   */
  private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByChineseName = new LinkedHashMap<>();

  /**
   * actionKeysByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionKeysByClass = new LinkedHashMap<>();

  /**
   * actionEnglishNamesByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionEnglishNamesByClass = new LinkedHashMap<>();

  /**
   * actionChineseNamesByClass: Map<Class<? extends ActionConfig>, String>
   */
  private LinkedHashMap<Class<? extends ActionConfig>, String> actionChineseNamesByClass = new LinkedHashMap<>();

  /**
   * categoriesByClass: Map<Class<?>, ComponentTag[]>
   */
  private LinkedHashMap<Class<?>, ComponentTag[]> categoriesByClass = new LinkedHashMap<>();


    /**
     * Each class is entered under three names and in both directions. Registering a class again
     * under new names replaces its reverse entries but leaves its old names in the forward maps,
     * still pointing at it. Reusing a name for a second class makes that name resolve to the
     * second class while the first keeps its reverse entries.
     */
    void registerTrigger(Class<? extends Trigger2> enclosingClass, String key, String englishName, String chineseName, ComponentTag... features) {
        triggerClassesByKey.put(key, enclosingClass);
        triggerClassesByEnglishName.put(englishName, enclosingClass);
        triggerClassesByChineseName.put(chineseName, enclosingClass);
        triggerKeysByClass.put(enclosingClass, key);
        triggerEnglishNamesByClass.put(enclosingClass, englishName);
        triggerChineseNamesByClass.put(enclosingClass, chineseName);

        // The tag map is keyed by Class and shared by all three kinds, so a class registered as
        // two kinds keeps only the tags of its last registration.
        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Same rules as registerTrigger, applied to the Condition2 maps.
     */
    void registerCondition(Class<? extends Condition2> enclosingClass, String key, String englishName, String chineseName, ComponentTag... features) {
        conditionClassesByKey.put(key, enclosingClass);
        conditionClassesByEnglishName.put(englishName, enclosingClass);
        conditionClassesByChineseName.put(chineseName, enclosingClass);
        conditionKeysByClass.put(enclosingClass, key);
        conditionEnglishNamesByClass.put(enclosingClass, englishName);
        conditionChineseNamesByClass.put(enclosingClass, chineseName);

        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Same rules as registerTrigger, applied to the ActionConfig maps.
     */
    void registerAction(Class<? extends ActionConfig> enclosingClass, String key, String englishName, String chineseName, ComponentTag... features) {
        actionClassesByKey.put(key, enclosingClass);
        actionClassesByEnglishName.put(englishName, enclosingClass);
        actionClassesByChineseName.put(chineseName, enclosingClass);
        actionKeysByClass.put(enclosingClass, key);
        actionEnglishNamesByClass.put(enclosingClass, englishName);
        actionChineseNamesByClass.put(enclosingClass, chineseName);

        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Builds a fresh list on each call, so callers may sort or edit it without touching the
     * registry; the registry maps themselves are returned live by the getters below.
     */
    @SafeVarargs
    public final ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> listAvailableActions(Class<? extends ActionConfig>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> avaliableClasses = new ArrayList<>();
        // An empty exclude array leaves every registered class in the list; classes never
        // registered are ignored by the set lookup.
        HashSet<Class<? extends ActionConfig>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        // Names come from the locale-dependent map, so the list and its sort order follow the
        // device language at the moment of the call, not at registration time.
        for (Map.Entry<String, Class<? extends ActionConfig>> classEntry : getLocalizedActionClassesByName().entrySet()) {
            if (!exclude.contains(classEntry.getValue())) {
                avaliableClasses.add(new TaggedComparableItem<>(classEntry.getValue(), classEntry.getKey(), getFeatures(classEntry.getValue())));
            }
        }
        // The sort replaces the registration order kept by the LinkedHashMap with whatever order
        // TaggedComparableItem defines.
        Collections.sort(avaliableClasses);
        return avaliableClasses;
    }

    @SafeVarargs
    public final ArrayList<TaggedComparableItem<Class<? extends Condition2>>> listAvailableConditions(Class<? extends Condition2>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends Condition2>>> avaliableClasses = new ArrayList<>();
        HashSet<Class<? extends Condition2>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        for (Map.Entry<String, Class<? extends Condition2>> classEntry : getLocalizedConditionClassesByName().entrySet()) {
            if (!exclude.contains(classEntry.getValue())) {
                avaliableClasses.add(new TaggedComparableItem<>(classEntry.getValue(), classEntry.getKey(), getFeatures(classEntry.getValue())));
            }
        }
        Collections.sort(avaliableClasses);
        return avaliableClasses;
    }

    @SafeVarargs
    public final ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> listAvailableTriggers(Class<? extends Trigger2>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> avaliableClasses = new ArrayList<>();
        HashSet<Class<? extends Trigger2>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        for (Map.Entry<String, Class<? extends Trigger2>> classEntry : getLocalizedTriggerClassesByName().entrySet()) {
            if (!exclude.contains(classEntry.getValue())) {
                avaliableClasses.add(new TaggedComparableItem<>(classEntry.getValue(), classEntry.getKey(), getFeatures(classEntry.getValue())));
            }
        }
        Collections.sort(avaliableClasses);
        return avaliableClasses;
    }

    /**
     * Returns null for a class that was never registered, and that null is passed on into the
     * TaggedComparableItem.
     */
    private ComponentTag[] getFeatures(Class<?> clazz) {
        return categoriesByClass.get(clazz);
    }

    /**
     * Returns the live internal map, so a caller's changes alter the registry for everyone; the
     * same applies to every getter below.
     */
    public LinkedHashMap<String, Class<? extends Trigger2>> getTriggerClassesByKey() {
        return triggerClassesByKey;
    }

    public LinkedHashMap<Class<? extends Trigger2>, String> getTriggerKeysByClass() {
        return triggerKeysByClass;
    }

    public LinkedHashMap<String, Class<? extends Condition2>> getConditionClassesByKey() {
        return conditionClassesByKey;
    }

    public LinkedHashMap<Class<? extends Condition2>, String> getConditionKeysByClass() {
        return conditionKeysByClass;
    }

    public LinkedHashMap<String, Class<? extends ActionConfig>> getActionClassesByKey() {
        return actionClassesByKey;
    }

    public LinkedHashMap<Class<? extends ActionConfig>, String> getActionKeysByClass() {
        return actionKeysByClass;
    }

    public LinkedHashMap<String, Class<? extends Trigger2>> getLocalizedTriggerClassesByName() {
        // Only the language code is compared, so any "zh" locale, whatever its country or script,
        // gets the Chinese names; every other language falls back to the default-name maps.
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return triggerClassesByChineseName;
        } else {
            return triggerClassesByEnglishName;
        }
    }

    public LinkedHashMap<Class<? extends Trigger2>, String> getLocalizedTriggerNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return triggerChineseNamesByClass;
        } else {
            return triggerEnglishNamesByClass;
        }
    }

    public LinkedHashMap<String, Class<? extends Condition2>> getLocalizedConditionClassesByName() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return conditionClassesByChineseName;
        } else {
            return conditionClassesByEnglishName;
        }
    }

    public LinkedHashMap<Class<? extends Condition2>, String> getLocalizedConditionNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return conditionChineseNamesByClass;
        } else {
            return conditionEnglishNamesByClass;
        }
    }

    public LinkedHashMap<String, Class<? extends ActionConfig>> getLocalizedActionClassesByName() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionClassesByChineseName;
        } else {
            return actionClassesByEnglishName;
        }
    }

    public LinkedHashMap<Class<? extends ActionConfig>, String> getLocalizedActionNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionChineseNamesByClass;
        } else {
            return actionEnglishNamesByClass;
        }
    }
}
