/*
 * A bar view that shows the cellular signal strength of one SIM. While the view is attached, start
 * registers a SignalStrengthListener with that SIM's TelephonyManager. The listener passes each
 * ASU level to setLevel, and onDraw fills a red-to-yellow gradient in proportion to level divided
 * by maxLevel. Every call to start first calls stop, so changing the SIM re-registers instead of
 * adding a second registration.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;

import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;

import org.jetbrains.annotations.NotNull;

public class SignalStrengthIndicatorView extends View
{

  private Paint backgroundPaint;

  private Paint outlinePaint;

  private Paint levelPaint;

  /**
   * Volatile because the listener callback writes it and onDraw reads it on the UI thread.
   */
  private volatile double level;

  private volatile double maxLevel;

  @NotNull
  private PhoneStateListener listener;

  private String sim = "";

  /**
   * Non-null only while the listener is registered. stop relies on this to unregister exactly
   * once.
   */
  private TelephonyManager telephonyManager;

  public SignalStrengthIndicatorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public SignalStrengthIndicatorView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    maxLevel = 31.0;

    backgroundPaint = new Paint();
    backgroundPaint.setARGB(50, 0, 0, 0);
    backgroundPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint();
    outlinePaint.setARGB(20, 255, 255, 255);
    outlinePaint.setStyle(Paint.Style.STROKE);

    levelPaint = new Paint();
    levelPaint.setColor(Color.argb(255, 255, 0, 0));
    levelPaint.setStyle(Paint.Style.FILL);

    // Until the first update or setMaxLevel, the bar shows 10000 out of 32767, which is about 30%
    // full.
    level = 10000;
    maxLevel = 32767;

    // A single listener instance serves the view's whole life, so stop can unregister the same
    // object that start registered.
    listener = new SignalStrengthListener(this);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    start();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    stop();
    super.onDetachedFromWindow();
  }

  /**
   * The SIM whose signal is shown, as the SIM field names it ("" for the default SIM).
   */
  public void setSim(String sim)
  {
    this.sim = sim;
    // Restarts only when a listener is already registered. Otherwise the next onAttachedToWindow
    // picks up the new SIM.
    if (telephonyManager != null)
    {
      start();
    }
  }

  public void setMaxLevel(double maxLevel)
  {
    this.maxLevel = maxLevel;
    postInvalidate();
  }

  /**
   * Listens to the signal strength of the SIM; a SIM that can't be found shows an empty bar.
   */
  public void start()
  {
    stop();
    try
    {
      TelephonyManager simTelephonyManager = SimSubscriptionHelper.getTelephonyManager(getContext(), sim);
      SimSubscriptionHelper.setListenerSubscriptionId(listener, SimSubscriptionHelper.getSubscriptionId(getContext(), sim));
      simTelephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      // Stored only after listen succeeds. If a step fails, this field stays null and stop does
      // nothing.
      telephonyManager = simTelephonyManager;
    }
    catch (RuntimeException e)
    {
      // Any RuntimeException while looking up or listening to the SIM leaves no registration and
      // empties the bar.
      setLevel(0);
    }
  }

  public void stop()
  {
    if (telephonyManager != null)
    {
      // LISTEN_NONE removes every registration of this listener.
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
      telephonyManager = null;
    }
  }

  /**
   * Called from the listener. postInvalidate may be used off the UI thread, and it schedules a
   * redraw.
   */
  final void setLevel(int level)
  {
    this.level = level;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

    levelPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0),
                                            Shader.TileMode.CLAMP));
    // The bar is inset 2 px on each side. For example, a width of 104, level 15 and maxLevel 31
    // give 100 × 15 / 31 ≈ 48.4 px.
    float levelWidth = (float) ((getWidth() - 2.0f - 2.0f) * level / maxLevel);
    canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), levelPaint);
    canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), outlinePaint);
  }
}
