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

@SuppressWarnings("unchecked")
public final class ComponentRegistry {

    /**
     * Shared single instance; the maps are plain LinkedHashMaps with no synchronization, so
     * concurrent registering and reading is not guarded.
     */
    public static final ComponentRegistry instance = new ComponentRegistry();

    private LinkedHashMap<String, Class<? extends Trigger2>> actionClassesByName = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends Trigger2>> actionClassesByKey = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends Trigger2>> actionClassesByTag = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Trigger2>, String> actionNamesByClass = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Trigger2>, String> actionKeysByClass = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Trigger2>, String> actionLabelsByClass = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends Condition2>> betaClassesByName = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends Condition2>> betaClassesByNameDefault = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends Condition2>> betaClassesByNameChinese = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Condition2>, String> betaNamesByClass = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Condition2>, String> betaNamesByClassDefault = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends Condition2>, String> betaNamesByClassChinese = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByKey2 = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByLabel = new LinkedHashMap<>();
    private LinkedHashMap<String, Class<? extends ActionConfig>> actionClassesByTitle = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends ActionConfig>, String> actionKeysByClass2 = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends ActionConfig>, String> actionLabelsByClass2 = new LinkedHashMap<>();
    private LinkedHashMap<Class<? extends ActionConfig>, String> actionTitlesByClass = new LinkedHashMap<>();
    private LinkedHashMap<Class<?>, ComponentTag[]> categoriesByClass = new LinkedHashMap<>();

    /**
     * Each class is entered under three names and in both directions. Registering a class again
     * under new names replaces its reverse entries but leaves its old names in the forward maps,
     * still pointing at it. Reusing a name for a second class makes that name resolve to the
     * second class while the first keeps its reverse entries.
     */
    private void registerAlpha(Class<? extends Trigger2> enclosingClass, String classDisplayName, String classDisplayNameDefault, String classDisplayNameChinese, ComponentTag... features) {
        actionClassesByName.put(classDisplayName, enclosingClass);
        actionClassesByKey.put(classDisplayNameDefault, enclosingClass);
        actionClassesByTag.put(classDisplayNameChinese, enclosingClass);
        actionNamesByClass.put(enclosingClass, classDisplayName);
        actionKeysByClass.put(enclosingClass, classDisplayNameDefault);
        actionLabelsByClass.put(enclosingClass, classDisplayNameChinese);

        // The tag map is keyed by Class and shared by all three kinds, so a class registered as
        // two kinds keeps only the tags of its last registration.
        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Same rules as registerAlpha, applied to the Condition2 maps.
     */
    private void registerBeta(Class<? extends Condition2> enclosingClass, String classDisplayName, String classDisplayNameDefault, String classDisplayNameChinese, ComponentTag... features) {
        betaClassesByName.put(classDisplayName, enclosingClass);
        betaClassesByNameDefault.put(classDisplayNameDefault, enclosingClass);
        betaClassesByNameChinese.put(classDisplayNameChinese, enclosingClass);
        betaNamesByClass.put(enclosingClass, classDisplayName);
        betaNamesByClassDefault.put(enclosingClass, classDisplayNameDefault);
        betaNamesByClassChinese.put(enclosingClass, classDisplayNameChinese);

        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Same rules as registerAlpha, applied to the ActionConfig maps.
     */
    private void registerGamma(Class<? extends ActionConfig> enclosingClass, String classDisplayName, String classDisplayNameDefault, String classDisplayNameChinese, ComponentTag... features) {
        actionClassesByKey2.put(classDisplayName, enclosingClass);
        actionClassesByLabel.put(classDisplayNameDefault, enclosingClass);
        actionClassesByTitle.put(classDisplayNameChinese, enclosingClass);
        actionKeysByClass2.put(enclosingClass, classDisplayName);
        actionLabelsByClass2.put(enclosingClass, classDisplayNameDefault);
        actionTitlesByClass.put(enclosingClass, classDisplayNameChinese);

        categoriesByClass.put(enclosingClass, features);
    }

    /**
     * Builds a fresh list on each call, so callers may sort or edit it without touching the
     * registry; the registry maps themselves are returned live by the getters below.
     */
    @SafeVarargs
    public final ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> listAvailableGamma(Class<? extends ActionConfig>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> avaliableClasses = new ArrayList<>();
        // An empty exclude array leaves every registered class in the list; classes never
        // registered are ignored by the set lookup.
        HashSet<Class<? extends ActionConfig>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        // Names come from the locale-dependent map, so the list and its sort order follow the
        // device language at the moment of the call, not at registration time.
        for (Map.Entry<String, Class<? extends ActionConfig>> classEntry : getLocalizedGammaClassesByName().entrySet()) {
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
    public final ArrayList<TaggedComparableItem<Class<? extends Condition2>>> listAvailableBeta(Class<? extends Condition2>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends Condition2>>> avaliableClasses = new ArrayList<>();
        HashSet<Class<? extends Condition2>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        for (Map.Entry<String, Class<? extends Condition2>> classEntry : getLocalizedBetaClassesByName().entrySet()) {
            if (!exclude.contains(classEntry.getValue())) {
                avaliableClasses.add(new TaggedComparableItem<>(classEntry.getValue(), classEntry.getKey(), getFeatures(classEntry.getValue())));
            }
        }
        Collections.sort(avaliableClasses);
        return avaliableClasses;
    }

    @SafeVarargs
    public final ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> listAvailableAlpha(Class<? extends Trigger2>... excludeClasses) {
        ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> avaliableClasses = new ArrayList<>();
        HashSet<Class<? extends Trigger2>> exclude = new HashSet<>(Arrays.asList(excludeClasses));
        for (Map.Entry<String, Class<? extends Trigger2>> classEntry : getLocalizedAlphaClassesByName().entrySet()) {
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
    public LinkedHashMap<String, Class<? extends Trigger2>> getAlphaClassesByName() {
        return actionClassesByName;
    }

    public LinkedHashMap<Class<? extends Trigger2>, String> getAlphaNamesByClass() {
        return actionNamesByClass;
    }

    public LinkedHashMap<String, Class<? extends Condition2>> getBetaClassesByName() {
        return betaClassesByName;
    }

    public LinkedHashMap<Class<? extends Condition2>, String> getBetaNamesByClass() {
        return betaNamesByClass;
    }

    public LinkedHashMap<String, Class<? extends ActionConfig>> getGammaClassesByName() {
        return actionClassesByKey2;
    }

    public LinkedHashMap<Class<? extends ActionConfig>, String> getGammaNamesByClass() {
        return actionKeysByClass2;
    }

    public LinkedHashMap<String, Class<? extends Trigger2>> getLocalizedAlphaClassesByName() {
        // Only the language code is compared, so any "zh" locale, whatever its country or script,
        // gets the Chinese names; every other language falls back to the default-name maps.
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionClassesByTag;
        } else {
            return actionClassesByKey;
        }
    }

    public LinkedHashMap<Class<? extends Trigger2>, String> getLocalizedAlphaNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionLabelsByClass;
        } else {
            return actionKeysByClass;
        }
    }

    public LinkedHashMap<String, Class<? extends Condition2>> getLocalizedBetaClassesByName() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return betaClassesByNameChinese;
        } else {
            return betaClassesByNameDefault;
        }
    }

    public LinkedHashMap<Class<? extends Condition2>, String> getLocalizedBetaNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return betaNamesByClassChinese;
        } else {
            return betaNamesByClassDefault;
        }
    }

    public LinkedHashMap<String, Class<? extends ActionConfig>> getLocalizedGammaClassesByName() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionClassesByTitle;
        } else {
            return actionClassesByLabel;
        }
    }

    public LinkedHashMap<Class<? extends ActionConfig>, String> getLocalizedGammaNamesByClass() {
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return actionTitlesByClass;
        } else {
            return actionLabelsByClass2;
        }
    }
}
