package ch.talnofen.ppam.androidautomagic.parse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What an import did: the names imported, the names that already existed with equal content, the
 * names renamed because of a clash (old name to new name), and the types that are not known here.
 */
public class ImportResult {

    /**
     * The lists and maps are returned directly, not as copies, so the reading code fills them
     * through the getters.
     */
    private final ArrayList<String> importedTriggers = new ArrayList<String>();
    private final ArrayList<String> importedConditions = new ArrayList<String>();
    private final ArrayList<String> importedActions = new ArrayList<String>();
    private final ArrayList<String> importedFlows = new ArrayList<String>();
    private final ArrayList<String> importedWidgets = new ArrayList<String>();

    /**
     * readWidget adds a widget's name here when that name is already taken and the import does not
     * overwrite. The widget read from the file is then dropped.
     */
    private final ArrayList<String> existingTriggers = new ArrayList<String>();
    private final ArrayList<String> existingConditions = new ArrayList<String>();
    private final ArrayList<String> existingActions = new ArrayList<String>();
    private final ArrayList<String> existingFlows = new ArrayList<String>();
    private final ArrayList<String> existingWidgets = new ArrayList<String>();

    /**
     * Flows read the renamed names from here, so their containers point at the renamed elements.
     */
    private final HashMap<String, String> renamedTriggers = new HashMap<String, String>();
    /**
     * Keys are the names as written in the file; values are the names the elements were given
     * here.
     */
    private final HashMap<String, String> renamedConditions = new HashMap<String, String>();
    private final HashMap<String, String> renamedActions = new HashMap<String, String>();

    /**
     * Type names that could not be matched, so the caller can report what was skipped. Lists can
     * hold the same name more than once.
     */
    private final ArrayList<String> unknownTriggerTypes = new ArrayList<String>();
    private final ArrayList<String> unknownConditionTypes = new ArrayList<String>();
    private final ArrayList<String> unknownActionTypes = new ArrayList<String>();

    public ArrayList<String> getImportedTriggers() {
        return importedTriggers;
    }

    public ArrayList<String> getImportedConditions() {
        return importedConditions;
    }

    public ArrayList<String> getImportedActions() {
        return importedActions;
    }

    public ArrayList<String> getImportedFlows() {
        return importedFlows;
    }

    public ArrayList<String> getImportedWidgets() {
        return importedWidgets;
    }

    public ArrayList<String> getExistingTriggers() {
        return existingTriggers;
    }

    public ArrayList<String> getExistingConditions() {
        return existingConditions;
    }

    public ArrayList<String> getExistingActions() {
        return existingActions;
    }

    public ArrayList<String> getExistingFlows() {
        return existingFlows;
    }

    public ArrayList<String> getExistingWidgets() {
        return existingWidgets;
    }

    public HashMap<String, String> getRenamedTriggers() {
        return renamedTriggers;
    }

    public HashMap<String, String> getRenamedConditions() {
        return renamedConditions;
    }

    public HashMap<String, String> getRenamedActions() {
        return renamedActions;
    }

    public ArrayList<String> getUnknownTriggerTypes() {
        return unknownTriggerTypes;
    }

    public ArrayList<String> getUnknownConditionTypes() {
        return unknownConditionTypes;
    }

    public ArrayList<String> getUnknownActionTypes() {
        return unknownActionTypes;
    }

    @Override
    public String toString() {
        // Only part of the state is included; the imported and existing triggers, conditions and
        // actions are left out.
        return "ImportResult{flows=" + importedFlows + ", existingFlows=" + existingFlows
                + ", widgets=" + importedWidgets + ", renamedTriggers=" + renamedTriggers
                + ", renamedConditions=" + renamedConditions + ", renamedActions=" + renamedActions
                + ", unknownTriggerTypes=" + unknownTriggerTypes + ", unknownConditionTypes=" + unknownConditionTypes
                + ", unknownActionTypes=" + unknownActionTypes + "}";
    }
}
