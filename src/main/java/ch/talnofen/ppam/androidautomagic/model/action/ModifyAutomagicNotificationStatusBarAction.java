package ch.talnofen.ppam.androidautomagic.model.action;

/**
 * Modifies the notification that Automagic shows for its own foreground service: the notification
 * action with the foreground-service flag set.
 */
public class ModifyAutomagicNotificationStatusBarAction extends NotificationStatusBarAction
{
    /**
     * Always true, so this action only ever targets the foreground-service notification.
     */
    @Override
    public boolean isForegroundService()
    {
        return true;
    }
}
