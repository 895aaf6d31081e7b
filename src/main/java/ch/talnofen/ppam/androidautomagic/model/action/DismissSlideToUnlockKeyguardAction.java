/*
 * Dismisses the keyguard by starting DismissSlideToUnlockKeyguardActivity from the action service,
 * first waking the screen when it is off. The action reports itself finished right after starting
 * the activity, without waiting for it, and holds no settings of its own.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.DismissSlideToUnlockKeyguardActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

@SupportHints({
        @SupportHint(SupportHintType.UNOFFICIAL)
})
public class DismissSlideToUnlockKeyguardAction extends NamedAction {

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.action_dismiss_slide_to_unlock_keyguard_default_name);
    }

    @Override
    public void execute(final Flow flow, FlowContext context, FlowConnection connection,
                        FlowItem item, ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // isScreenOn decides both the intent extra and whether a wake lock is taken.
        PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);
        //noinspection ConstantConditions
        boolean isScreenOn = powerManager.isScreenOn();

        Intent intent = new Intent(actionManagerService, DismissSlideToUnlockKeyguardActivity.class);
        if (!isScreenOn) {
            intent.putExtra("turn_screen_on", true);

            // Wakes the screen at full brightness, and ON_AFTER_RELEASE keeps it on a little after
            // the lock ends; the tag names the flow and action the lock belongs to.
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "AM:" + LogFormatter.format(flow, this));

            // The timeout releases the lock by itself after 5000 ms, so nothing here releases it.
            wakeLock.acquire(5000);
        }
        // Starting an activity from a service rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionManagerService.startActivity(intent);

        flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup infoLayout) {
        // The second flag is true only on Android 10 (API level Q) and later; the first is always
        // false.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }
}
