/*
 * Action kinds report through isSupported whether an action string applies, and create returns a
 * definition built from an id and an argument.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

public interface ActionDefinition {

    boolean isSupported(ActionManagerService actionManagerService, String action);
    ActionDefinition create(ActionManagerService actionManagerService, String id, String argument);

}
