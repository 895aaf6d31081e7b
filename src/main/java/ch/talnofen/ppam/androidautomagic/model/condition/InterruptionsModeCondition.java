/*
 * Decides, inside a flow, whether the device's current Do Not Disturb interruption filter matches
 * one chosen mode, and lets the user pick that mode in an editor screen. execute checks the
 * Android version, then asks the notification detector service for its current interruption
 * filter, maps it to a DoNotDisturbMode and reports the comparison to the flow through
 * conditionEvaluated; each path ends in exactly one such call. The chosen mode lives in the single
 * interruptionsMode field. writeXml and readXml persist it as the enum name, createView and
 * readFromView move it to and from a spinner, and equals and hashCode include it.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.DoNotDisturbMode;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InterruptionsModeCondition extends Condition {

  private static final Logger LOGGER = Logger.getLogger(InterruptionsModeCondition.class.getName());

  /**
   * The mode this condition tests for. It starts as OFF, so a new condition already has a valid
   * spinner selection and a non-null value for getDefaultName, writeXml and hashCode.
   */
  private DoNotDisturbMode interruptionsMode = DoNotDisturbMode.OFF;

  /**
   * Returns a warning disclaimer below API 21, the same threshold that execute enforces, and null
   * otherwise, meaning there is no warning to show.
   */
  @Override
  public Disclaimer getWarning(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.condition_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
    }
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return getInterruptionsModeName(context, interruptionsMode);
  }

  /**
   * Builds the label key from the prefix "InterruptionsMode." plus the constant's name, e.g.
   * "InterruptionsMode.OFF" for OFF, and inserts the label into the localized default-name
   * template. createView passes the same prefix to SpinnerUtils, so the spinner and the name use
   * the same labels.
   */
  private String getInterruptionsModeName(Context context, DoNotDisturbMode flashlightMode) {
    String flashlightModeName = LocalizedLabels.getLabel("InterruptionsMode." + flashlightMode.name());
    return context.getResources().getString(R.string.condition_interruptions_mode_default_name, flashlightModeName);
  }

  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection afterConnection, final FlowItem fromItem, final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();
    // Below API 21 the condition counts as false and carries an ActionException, so the flow still
    // gets its evaluation callback. The return keeps the detector path from reporting a second
    // time.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      if (LOGGER.isLoggable(Level.INFO)) {
        LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " this condition does not work on Android API version < 5.0 (Lollipop, API 21)");
      }
      flow.conditionEvaluated(flowContext, afterConnection, (ConditionElement) fromItem, this, false,
          new ActionException(actionManager.getString(R.string.condition_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
      return;
    }

    evaluateWithDetector(flow, flowContext, afterConnection, (ConditionElement) fromItem, executionContext, actionManager);

  }

  private void evaluateWithDetector(Flow flow, FlowContext flowContext, FlowConnection afterConnection, ConditionElement fromItem, ExecutionContext executionContext,
      ActionManagerService actionManager) {
    // When no detector instance is available, the result is false with an error rather than a
    // comparison against an unknown filter.
    NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
    if (notificationDetectorService == null) {
      flow.conditionEvaluated(flowContext, afterConnection, fromItem, this, false,
          new ActionException("Notification detector is not running"), executionContext);
    } else {
      int currentInterruptionFilter = notificationDetectorService.getCurrentInterruptionFilter();

      // Converts the raw filter value into the enum so it can be compared by identity with the
      // stored mode. A match yields true with no exception, and any other mode yields false.
      DoNotDisturbMode activeMode = DoNotDisturbMode.fromInterruptionFilter(currentInterruptionFilter);

      flow.conditionEvaluated(flowContext, afterConnection, fromItem, this, activeMode == interruptionsMode, null, executionContext);
    }
  }

  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer pullSerializer, boolean exportForSharing) throws IOException {
    // Writes three flat child elements whose names readXml matches exactly. The mode is stored by
    // enum name, so renaming a constant breaks reading previously written data.
    pullSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    pullSerializer.startTag("", "name").text(name).endTag("", "name");
    pullSerializer.startTag("", "interruptionsMode").text(interruptionsMode.name()).endTag("", "interruptionsMode");
  }

  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser pullParser, ImportState importState) throws IOException, XmlPullParserException {
    // Holds the name of the most recent start tag, so the following text event can be assigned to
    // that parameter.
    String parameterName = null;
    while (true) {
      int eventType = pullParser.next();
      if (eventType == XmlPullParser.START_TAG) {
        parameterName = pullParser.getName();
      } else if (eventType == XmlPullParser.TEXT) {
        String parameterValue = pullParser.getText();
        if (parameterName != null) {
          if ("useDefaultName".equals(parameterName)) {
            useDefaultName = Boolean.parseBoolean(parameterValue);
          } else if ("name".equals(parameterName)) {
            name = parameterValue;
          } else if ("interruptionsMode".equals(parameterName)) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, and the
            // exception propagates out of readXml.
            interruptionsMode = DoNotDisturbMode.valueOf(parameterValue);
          }
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        // Stops at the end tag of the enclosing condition element. Child elements with unknown
        // names are skipped, because their text matches no branch.
        if ("condition".equals(pullParser.getName())) {
          break;
        }
        // text after a closing tag belongs to no parameter
        parameterName = null;
      } else if (eventType == XmlPullParser.END_DOCUMENT) {
        // Also stops at the end of input, so a truncated document cannot keep the loop running.
        break;
      }
    }

  }

  @Override
  public void createView(final ConditionActivity conditionActivity, ViewGroup parentView, Condition2 condition) {
    LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates directly into parentView, so the lookups that follow search the newly added layout
    // inside it.
    layoutInflater.inflate(R.layout.condition_interruptions_mode, parentView);

    final TextView notificationDetectorTextView = (TextView) parentView.findViewById(R.id.enable_notification_detector_text_view);


    final Spinner spinner = (Spinner) parentView.findViewById(R.id.interruptions_mode_spinner);
    SpinnerUtils.populateEnumSpinner(conditionActivity, spinner, "InterruptionsMode.", DoNotDisturbMode.class);

    // Spinner positions are taken to follow the enum's ordinal order, the same mapping that
    // readFromView and the selection listener use through values()[position]. A condition of any
    // other type starts at OFF.
    if (condition instanceof InterruptionsModeCondition) {
      spinner.setSelection(((InterruptionsModeCondition) condition).interruptionsMode.ordinal());
    } else {
      spinner.setSelection(DoNotDisturbMode.OFF.ordinal());
    }

    // The hint to enable the notification detector is hidden below API 21, where execute never
    // consults the detector. Otherwise it is shown only while the detector is not running, and
    // tapping it opens the notification listener settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      notificationDetectorTextView.setVisibility(View.GONE);
    } else {
      notificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
      notificationDetectorTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ActivityLauncher.openNotificationListenerSettings(conditionActivity);
        }
      });
    }

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Keeps the activity's suggested name in step with each new spinner choice.
        conditionActivity.setDefaultName(getInterruptionsModeName(conditionActivity, DoNotDisturbMode.values()[spinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    // Sets the default name once for the initial selection, so it is correct right away without
    // waiting for a selection callback.
    conditionActivity.setDefaultName(getInterruptionsModeName(conditionActivity, DoNotDisturbMode.values()[spinner.getSelectedItemPosition()]));
  }

  @Override
  public void updateView(ConditionActivity activity, LinearLayout currentView, Condition2 condition) {
    super.updateView(activity, currentView, condition);

    final TextView notificationDetectorTextView = (TextView) currentView.findViewById(R.id.enable_notification_detector_text_view);

    // Rechecks whether the detector is running each time the view is updated, so the hint
    // disappears once the detector runs. Below API 21 the hint stays hidden, as createView left
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      notificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
    }

  }

  @Override
  public void readFromView(ViewGroup currentView) {
    final Spinner spinner = (Spinner) currentView.findViewById(R.id.interruptions_mode_spinner);

    interruptionsMode = DoNotDisturbMode.values()[spinner.getSelectedItemPosition()];
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Equality adds the mode to whatever the superclass compares. hashCode mirrors this by folding
    // the mode into super.hashCode() with the usual multiplier of 31.
    if (!super.equals(o)) return false;

    InterruptionsModeCondition that = (InterruptionsModeCondition) o;

    return interruptionsMode == that.interruptionsMode;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + interruptionsMode.hashCode();
    return result;
  }


}
