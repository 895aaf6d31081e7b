/*
 * Checks StartRecordingScreenAction.isRecording and, if a recording is active, stops it with the
 * execution context's action manager. This all runs synchronously inside execute, and the flow is
 * then told the action finished. Exceptions from either call are logged at SEVERE and handed to
 * flow.actionFinished wrapped in an ActionException, so the flow follows its error path instead of
 * the exception propagating. The default name is a fixed string resource with no configurable
 * parts.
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

/**
 * Stops the screen recording owned by StartRecordingScreenAction. When nothing is recording, it only
 * logs and finishes normally.
 */
public class StopRecordingScreenAction extends NamedAction {

  private static final Logger logger = Logger.getLogger(StopRecordingScreenAction.class.getName());

  @Override
  @NonNull
  public String getDefaultName(@NonNull Context context) {
    return buildName(context);
  }

  @NonNull
  private String buildName(@NonNull Context context) {
    return context.getResources().getString(R.string.action_stop_recording_screen_default_name);
  }

  @Override
  public void execute(@NonNull Flow flow, @NonNull FlowContext flowContext, @Nullable FlowConnection previousFlowElementConnection,
                      @NonNull FlowItem flowElement, @NonNull ExecutionContext executionContext) {
    try {
      if (StartRecordingScreenAction.isRecording()) {
        // The action manager from the execution context is passed on, so stopping works through
        // the same service the flow runs under.
        StartRecordingScreenAction.stopRecording(executionContext.getActionManager());
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, this) + " Screen is currently not recording");
        }
      }
      // Reported with a null error, which is also the result when nothing was recording.
      flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, this, null, executionContext);
    } catch (Exception e) {
      // Catches Exception, so both a failed state check and a failed stop end the action as a
      // failure.
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not stop recording screen", e);
      }
      flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, this,
          new ActionException("Could not stop recording screen", e), executionContext);
    }
  }
}
