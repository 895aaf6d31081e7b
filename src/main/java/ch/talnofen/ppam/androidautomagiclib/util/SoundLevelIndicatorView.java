/*
 * A sound level meter fed by an AudioRecorder. While the view is attached and has a recorder,
 * onAudioData keeps the last 1024 samples in a ShortSampleBuffer, and after every further 1024
 * received samples it takes calculateRms of that window. The newest value is drawn as a narrow
 * marker, and the mean of the last samplesToAverage values, kept in a FloatSampleBuffer, is drawn
 * as the bar. A recording error copies the recorder's state into RecordingState, and state 3 adds
 * a cross. setAudioRecorder and reset replace the buffers instead of clearing them.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SoundLevelIndicatorView extends View implements AudioRecorder.AudioRecorderListener
{

  /** Logger used by this class. */
  @NonNls
  private static final Logger LOG = Logger.getLogger(SoundLevelIndicatorView.class.getName());

  private Paint backgroundPaint;

  private Paint peakPaint;

  private Paint outlinePaint;

  private Paint levelPaint;

  /**
   * The averaged value drawn as the bar.
   */
  private volatile double level;

  private volatile double maxLevel;

  /**
   * The newest block value, drawn as the peak marker.
   */
  private volatile float currentLevel;

  private int sizeHint;

  /**
   * Capacity 0 until a recorder is set. At capacity 0 nothing is stored and no block value is ever
   * computed.
   */
  @NotNull
  private ShortSampleBuffer sampleBuffer = new ShortSampleBuffer(0, 1024);

  /**
   * Capacity 0 until setSamplesToAverage is called. At capacity 0, add stores nothing and
   * getAverage returns 0, so the bar drops to 0 after the first block.
   */
  private FloatSampleBuffer levelBuffer = new FloatSampleBuffer(0, 0);

  private RecordingState recordingState;

  private AudioRecorder audioRecorder;

  /**
   * Counts the samples received since the last block value.
   */
  private int receivedSamples;

  public SoundLevelIndicatorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public SoundLevelIndicatorView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    backgroundPaint = new Paint();
    backgroundPaint.setARGB(50, 0, 0, 0);
    backgroundPaint.setStyle(Paint.Style.FILL);

    peakPaint = new Paint();
    peakPaint.setARGB(50, 255, 255, 255);
    peakPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint();
    outlinePaint.setARGB(20, 255, 255, 255);
    outlinePaint.setStyle(Paint.Style.STROKE);

    levelPaint = new Paint();
    levelPaint.setColor(Color.argb(255, 255, 0, 0));
    levelPaint.setStyle(Paint.Style.FILL);

    level = 10000;
    maxLevel = 32767;

    sizeHint = 43;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
    // Draws the meter only after the 1024-sample window has filled once, so a partial window is
    // never shown. It also draws when no recorder is set, which is capacity 0.
    if (sampleBuffer.isReady() || sampleBuffer.getCapacity() == 0)
    {
      levelPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0),
                                              Shader.TileMode.CLAMP));
      float levelWidth = (float) ((getWidth() - 2.0f - 2.0f) * level / maxLevel);
      canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), levelPaint);
      canvas.drawRect(2, 0, 2 + levelWidth, getHeight(), outlinePaint);

      // A 6 px marker centred on the newest value. For example, a width of 104, currentLevel 5000
      // and maxLevel 32767 give 100 × 5000 / 32767 ≈ 15.3, so the marker spans about 14.3 to 20.3.
      float peakLevelWidth = (float) ((getWidth() - 2.0f - 2.0f) * currentLevel / maxLevel);
      canvas.drawRect(2 + peakLevelWidth - 3, 0, 2 + peakLevelWidth + 3, getHeight(), peakPaint);
    }

    // draw a cross in the corner while the recording state is 3
    if (recordingState != null && recordingState.getStatus() == 3)
    {
      canvas.drawLine(0, 0, getHeight() / 2, getHeight() / 2, levelPaint);
      canvas.drawLine(0, getHeight() / 2, getHeight() / 2, 0, levelPaint);
    }
  }

  public void setMaxSoundLevel(int maxSoundLevel)
  {
    // The default of 32767 is the largest 16-bit sample, so only a full-scale value fills the bar.
    maxLevel = maxSoundLevel;
    postInvalidate();
  }

  /**
   * Number of 1024-sample blocks whose levels the bar shows the mean of.
   */
  public void setSamplesToAverage(int samplesToAverage)
  {
    // Discards earlier block values. For example, with 4 slots and the values 100, 200 and 300
    // written so far, the mean is 600 / 3 = 200.
    levelBuffer = new FloatSampleBuffer(samplesToAverage, 0);
  }

  /**
   * Shows the level of the recorder's sound while the view is attached; the recorder records as
   * long as it has a listener.
   */
  public void setAudioRecorder(AudioRecorder audioRecorder)
  {
    if (this.audioRecorder != audioRecorder)
    {
      // Leaves the old recorder first, so it no longer delivers data into the new buffers.
      stopListening();
      this.audioRecorder = audioRecorder;
      // A fresh window, so samples from the previous recorder never mix into the new levels.
      sampleBuffer = new ShortSampleBuffer(1024, 1024);
      recordingState = new RecordingState();
      // A detached view registers later, in onAttachedToWindow.
      if (isAttachedToWindow())
      {
        audioRecorder.addListener(this);
      }
    }
  }

  /**
   * Stops listening and clears the levels shown.
   */
  public void reset()
  {
    stopListening();
    audioRecorder = null;
    sampleBuffer = new ShortSampleBuffer(0, 1024);
    // Keeps the averaging length that setSamplesToAverage chose.
    levelBuffer = new FloatSampleBuffer(levelBuffer.getCapacity(), 0);
    level = 0;
    currentLevel = 0;
    postInvalidate();
  }

  private void stopListening()
  {
    if (audioRecorder != null)
    {
      audioRecorder.removeListener(this);
    }
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (audioRecorder != null)
    {
      audioRecorder.addListener(this);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    stopListening();
    super.onDetachedFromWindow();
  }

  @Override
  public void onAudioData(short[] buffer, int offset, int sampleCount)
  {
    sampleBuffer.add(buffer, offset, sampleCount);
    receivedSamples += sampleCount;
    // One level per 1024 samples, as the sound level condition measures it.
    if (receivedSamples >= sampleBuffer.getCapacity() && sampleBuffer.isReady())
    {
      // For example, with callbacks of 512 samples, the first callback is not yet ready. The
      // second one fills the window and produces a value, and after that every second callback
      // produces one. When one callback brings more than 1024 samples, only the last 1024 are
      // kept.
      receivedSamples = 0;
      currentLevel = (float) SoundLevelCalculator.calculateRms(sampleBuffer);
      levelBuffer.add(currentLevel);
      level = levelBuffer.getAverage();
      postInvalidate();
    }
  }

  @Override
  public void onRecordingError(AudioRecorder audioRecorder)
  {
    // Stores the state the recorder reports, and onDraw checks it for 3.
    recordingState.setStatus(audioRecorder.getState());
    postInvalidate();
  }

}
