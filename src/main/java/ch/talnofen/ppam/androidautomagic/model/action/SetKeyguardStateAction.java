/*
 * Disables or re-enables the lock screen through a single static KeyguardManager.KeyguardLock
 * shared by every instance of this action. Disabling creates and stores the lock; re-enabling, or
 * calling releaseKeyguard, re-enables it and clears the field. Execution only undoes a lock this
 * class created, otherwise it logs and changes nothing, and it reports success to the flow either
 * way. The on/off setting and its editor come from SetBooleanStateAction through the inherited
 * enabled field.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetKeyguardStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetKeyguardStateAction.class.getName());

    /**
     * A non-null value means the keyguard is currently disabled by this class. Because the field
     * is static, any instance can undo another's disable.
     */
    private static KeyguardManager.KeyguardLock keyguardLock;

    public static void releaseKeyguard() {
        // When no lock is held this does nothing, so a second call after a release has no effect.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    public SetKeyguardStateAction() {
        // A new action defaults to disabling the keyguard.
        enabled = false;
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.action_can_cause_black_screen_on_lollipop));
        } else {
            return null;
        }
    }

    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_keyguard_state_default_name, context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    public void execute(Flow flow, FlowContext currentFlowContext, FlowConnection currentFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }
        // Re-enabling works only through the stored lock. Without one, it logs instead of acting
        // on a keyguard this class did not disable.
        if (enabled) {
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Can not reenable keyguard since the keyguard was not disabled by Automagic.");
                }
            }
        } else {
            // A lock is created only when none is held. Overwriting the field would drop the only
            // reference to the earlier lock, and that lock could then no longer be re-enabled.
            if (keyguardLock == null) {
                KeyguardManager keyguardManager = (KeyguardManager) executionContext.getActionManager().getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock("Automagic");
                keyguardLock.disableKeyguard();
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Can not disable keyguard since it is already disabled.");
                }
            }
        }
        // Success is reported even when the action changed nothing.
        flow.actionFinished(currentFlowContext, currentFlowConnection, (ActionElement) flowItem, this, null, executionContext);
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_keyguard_state_label);
    }
}
