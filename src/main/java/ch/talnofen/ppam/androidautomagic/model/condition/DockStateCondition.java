package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Intent;
import android.content.IntentFilter;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Condition that is true while the device sits in the selected kind of dock, read from the sticky
 * dock broadcast; without one the device counts as undocked.
 */
public class DockStateCondition extends StateCondition<DockStateCondition.DockState> {

    public enum DockState {
        UNDOCKED(Intent.EXTRA_DOCK_STATE_UNDOCKED),
        DESK(Intent.EXTRA_DOCK_STATE_DESK),
        CAR(Intent.EXTRA_DOCK_STATE_CAR),
        LE_DESK(Intent.EXTRA_DOCK_STATE_LE_DESK),
        HE_DESK(Intent.EXTRA_DOCK_STATE_HE_DESK);

        private final int value;

        DockState(int value) {
            this.value = value;
        }
    }

    public DockStateCondition() {
        super(DockState.class, DockState.DESK);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_dock_state_default_name;
    }

    @Override
    protected DockState readState(ActionManagerService service) {
        Intent dockIntent = service.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        int dockState = dockIntent == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED
                : dockIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
        for (DockState s : DockState.values()) {
            if (s.value == dockState) {
                return s;
            }
        }
        return null;
    }
}
