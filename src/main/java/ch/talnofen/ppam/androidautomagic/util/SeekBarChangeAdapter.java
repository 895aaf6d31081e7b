/*
 * Supplies empty bodies for all three SeekBar listener callbacks, so subclasses override only the
 * ones they use.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.widget.SeekBar;

public abstract class SeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
