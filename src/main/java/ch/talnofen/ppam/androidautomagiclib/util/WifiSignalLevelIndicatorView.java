/*
 * A bar view for the Wi-Fi signal level. While attached, it registers a WifiSignalReceiver for
 * RSSI_CHANGED_ACTION broadcasts, and that receiver is built with this view. refresh reads the
 * current RSSI from WifiManager at once. Both paths end in setLevel, which schedules a redraw, and
 * onDraw fills a gradient in proportion to level divided by (maxLevel - 1).
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class WifiSignalLevelIndicatorView extends View
{

  private Paint backgroundPaint;

  private Paint outlinePaint;

  private Paint levelPaint;

  /**
   * Volatile because refresh, release and other callers write it while onDraw reads it on the UI
   * thread.
   */
  private volatile int level;

  /**
   * The number of levels, taken from SsidUtil.getLevelCount. Levels run from 0 to maxLevel - 1.
   */
  volatile int maxLevel;

  @NotNull
  private BroadcastReceiver receiver;

  public WifiSignalLevelIndicatorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public WifiSignalLevelIndicatorView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    maxLevel = SsidUtil.getLevelCount();

    backgroundPaint = new Paint();
    backgroundPaint.setARGB(50, 0, 0, 0);
    backgroundPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint();
    outlinePaint.setARGB(20, 255, 255, 255);
    outlinePaint.setStyle(Paint.Style.STROKE);

    levelPaint = new Paint();
    levelPaint.setColor(Color.argb(255, 255, 0, 0));
    levelPaint.setStyle(Paint.Style.FILL);

    level = 0;

    // A single receiver instance serves the view's whole life, so onDetachedFromWindow can
    // unregister the same object it registered.
    receiver = new WifiSignalReceiver(this);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    getContext().registerReceiver(receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Attach and detach come in pairs, so the receiver is registered here. unregisterReceiver
    // throws IllegalArgumentException for a receiver that is not registered.
    getContext().unregisterReceiver(receiver);
    super.onDetachedFromWindow();
  }

  final void setLevel(int level)
  {
    this.level = level;
    postInvalidate();
  }

  /**
   * Shows the current signal level at once, without waiting for the next RSSI change.
   */
  public void refresh()
  {
    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // calculateSignalLevel maps the RSSI to a level from 0 to maxLevel - 1. With 5 levels, that is
    // 0 to 4.
    setLevel(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), maxLevel));
  }

  /**
   * Empties the bar once the editor no longer shows it.
   */
  public void release()
  {
    setLevel(0);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

    levelPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0),
                                            Shader.TileMode.CLAMP));
    // Divides by maxLevel - 1 so the top level fills the bar. For example, a width of 104,
    // maxLevel 5 and level 2 give 100 × 2 / 4 = 50 px.
    float levelWidth = (float) ((getWidth() - 2.0f - 2.0f) * level / (double) (maxLevel - 1));
    canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), levelPaint);
    canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), outlinePaint);
  }
}
