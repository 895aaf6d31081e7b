package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.res.Configuration;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Condition that is true while the hardware keyboard is exposed or hidden, as selected, read from
 * the current configuration.
 */
public class HardwareKeyboardStateCondition extends StateCondition<HardwareKeyboardStateCondition.KeyboardState> {

    public enum KeyboardState {
        EXPOSED(Configuration.HARDKEYBOARDHIDDEN_NO),
        HIDDEN(Configuration.HARDKEYBOARDHIDDEN_YES);

        private final int value;

        KeyboardState(int value) {
            this.value = value;
        }
    }

    public HardwareKeyboardStateCondition() {
        super(KeyboardState.class, KeyboardState.EXPOSED);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_hardware_keyboard_state_default_name;
    }

    @Override
    protected KeyboardState readState(ActionManagerService service) {
        int hidden = service.getResources().getConfiguration().hardKeyboardHidden;
        for (KeyboardState s : KeyboardState.values()) {
            if (s.value == hidden) {
                return s;
            }
        }
        return null;
    }
}
