package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

/**
 * Condition that is true while the phone's call state is the selected one.
 */
public class CallStateCondition extends StateCondition<CallStateCondition.CallState> {

    public enum CallState {
        IDLE(TelephonyManager.CALL_STATE_IDLE),
        RINGING(TelephonyManager.CALL_STATE_RINGING),
        OFFHOOK(TelephonyManager.CALL_STATE_OFFHOOK);

        private final int value;

        CallState(int value) {
            this.value = value;
        }
    }

    public CallStateCondition() {
        super(CallState.class, CallState.IDLE);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_call_state_default_name;
    }

    @Override
    protected CallState readState(ActionManagerService service) {
        int callState = ((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        for (CallState s : CallState.values()) {
            if (s.value == callState) {
                return s;
            }
        }
        return null;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
        return new RequiredPermissions(Permission.READ_PHONE_STATE);
    }
}
