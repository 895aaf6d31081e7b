/*
 * Ends an audio recording through static methods of StartRecordingAudioAction, doing all its work
 * synchronously inside execute. When no recording is active it only logs at INFO level and still
 * reports success. Any exception from the check or the stop is logged, wrapped in an
 * ActionException and passed to flow.actionFinished, so the flow records a failed action rather
 * than the exception escaping.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StopRecordingAudioAction extends NamedAction {

  private static final Logger logger = Logger.getLogger(StopRecordingAudioAction.class.getName());

  public StopRecordingAudioAction() {
  }

  @Override
  @NonNull
  public String getDefaultName(@NonNull Context context) {
    return buildName(context);
  }

  @NonNull
  private String buildName(@NonNull Context context) {
    return context.getResources().getString(R.string.action_stop_recording_audio_default_name);
  }

  @Override
  public void execute(@NonNull Flow flow, @NonNull FlowContext flowContext, @Nullable FlowConnection previousFlowElementConnection,
                      @NonNull FlowItem flowElement, @NonNull ExecutionContext executionContext) {
    try {
      // The recording state is checked first so stopping is only attempted when a recording
      // exists.
      if (StartRecordingAudioAction.isRecording()) {
        StartRecordingAudioAction.stopRecording(executionContext.getActionManager());
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, this) + " Audio is currently not recording");
        }
      }
      // Reached in both branches, so an idle recorder still counts as a successful action.
      flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, this, null, executionContext);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not stop recording audio", e);
      }
      // The original exception is kept as the cause of the ActionException.
      flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, this,
          new ActionException("Could not stop recording audio", e), executionContext);
    }
  }
}
