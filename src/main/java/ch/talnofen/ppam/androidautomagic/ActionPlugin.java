package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.HashSet;

/**
 * A trigger, condition or action that refers to other actions by name, for example the buttons of
 * a notification. Exports, usage counts and renames follow these references.
 */
public interface ActionPlugin {

    /**
     * The referenced actions that still exist; names that no longer resolve are left out.
     */
    HashSet<ActionConfig> getReferencedActions(ActionManagerService actionManagerService);

    /**
     * Whether any reference of this element points at the given action.
     */
    boolean referencesAction(ActionConfig actionConfig);

    /**
     * Points the references to oldActionConfig at newActionConfig.
     */
    void replaceActionReference(ActionConfig oldActionConfig, ActionConfig newActionConfig);
}
