/*
 * Passes each signal-strength update to its view as an ASU level from SignalStrengthUtils. The
 * values 99 and 255 fail isValidSignal and become 0, so the bar shows no signal.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener extends PhoneStateListener
{

  /**
   * The view that receives each level through setLevel.
   */
  final SignalStrengthIndicatorView view;

  SignalStrengthListener(SignalStrengthIndicatorView view)
  {
    this.view = view;
  }

  @Override
  public void onSignalStrengthsChanged(SignalStrength signalStrength)
  {
    int newLevel = SignalStrengthUtils.getSignalLevel(signalStrength);
    if (!SignalStrengthUtils.isValidSignal(newLevel))
    {
      newLevel = 0;
    }
    view.setLevel(newLevel);
  }
}
