/*
 * Interface for named action configurations that report their variables, names, editability and
 * wrapped entries.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;

import java.util.ArrayList;
import java.util.Set;

public interface ActionConfiguration extends Nameable {

  Set<SettingKey> getVariables();

  boolean isEditable();

  Set<String> getVariableNames();

  ArrayList<AffixWrapper> getEntries();

}
