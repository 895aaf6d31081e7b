package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

class WifiSignalReceiver extends BroadcastReceiver
{

  final WifiSignalLevelIndicatorView view;

  WifiSignalReceiver(WifiSignalLevelIndicatorView view)
  {
    this.view = view;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // A broadcast without the RSSI extra shows an empty bar.
    int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
    // calculateSignalLevel maps the RSSI to 0 through maxLevel - 1, with maxLevel passed as the
    // number of levels.
    view.setLevel(rssi == Integer.MIN_VALUE ? 0 : WifiManager.calculateSignalLevel(rssi, view.maxLevel));
  }
}
