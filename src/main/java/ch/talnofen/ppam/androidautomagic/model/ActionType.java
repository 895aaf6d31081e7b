/*
 * Contract for an action kind: list its options in a service context, check whether an option is
 * available, and create an instance for an option and id.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.LinkedHashSet;

public interface ActionType {

  LinkedHashSet<String> getOptions(ActionManagerService context);

  boolean isAvailable(ActionManagerService context, String option);

  ActionType createInstance(ActionManagerService context, String option, String id);

}
