/*
 * Navigation choice: leave it unspecified, hide it, or show it.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum NavigationVisibility {
  UNSPECIFIED,
  HIDE_NAVIGATION,
  SHOW_NAVIGATION
}
