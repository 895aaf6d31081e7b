/*
 * Acts as NotificationStatusBarAction but reports running as a foreground service.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

public class SimpleAction extends NotificationStatusBarAction {

  @Override
  public boolean isForegroundService() {
    return true;
  }

}
