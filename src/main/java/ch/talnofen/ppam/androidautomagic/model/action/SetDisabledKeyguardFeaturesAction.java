/*
 * Turns six boolean options into a keyguard-disabled-features bitmask and applies it through
 * DevicePolicyManager as the app's device admin, as one step of an automation flow. The editor
 * fills check boxes from a stored configuration with createEditorView, and readEditorView copies
 * their states back into the fields. writeXml stores the fields as one element each, and readXml
 * loads them back. buildFeaturesSummary turns the same six flags into the default name, for both
 * the stored fields and the live check boxes. Every execution path ends in exactly one
 * flow.actionFinished call, with an ActionException on failure and null on success.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetDisabledKeyguardFeaturesAction extends Action {

  /**
   * Selected options, all off by default. At execution each one maps to one DevicePolicyManager
   * KEYGUARD_DISABLE_* bit, and these first two also work below API 21.
   */
  private boolean disableWidgets = false;
  private boolean disableCamera = false;

  /**
   * These four options need API 21. If any of them is set on an older device,
   * applyKeyguardFeatures fails the whole action.
   */
  private boolean disableNotifications = false;
  private boolean disableUnredactedNotifications = false;
  private boolean disableTrustAgents = false;
  private boolean disableFingerprintSensor = false;

  /**
   * Below API 17 this returns a warning with no intent. Otherwise it returns a warning linking to
   * the preferences screen when the admin is inactive, or when the admin lacks the
   * keyguard-features policy, and null when nothing blocks the action. An inactive admin is
   * reported before a missing policy grant.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      ComponentName deviceAdminComponent = new ComponentName(context, AutomagicDeviceAdminReceiver.class);
      if (!devicePolicyManager.isAdminActive(deviceAdminComponent)) {
        return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.device_admin_required_disclaimer), PreferencesActivity.createIntent(context));
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        if (isRefreshRequired(context, devicePolicyManager)) {
          return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.device_admin_refresh_required_disclaimer),
              PreferencesActivity.createIntent(context));
        }
      }

      return null;
    } else {
      return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
    }
  }

  /**
   * True when the admin lacks USES_POLICY_DISABLE_KEYGUARD_FEATURES; the caller then asks the user
   * for an admin refresh through the preferences screen. Without that grant, the
   * DevicePolicyManager call in applyKeyguardFeatures would be rejected.
   */
  private boolean isRefreshRequired(Context context, DevicePolicyManager devicePolicyManager) {
    ComponentName deviceAdminComponent = new ComponentName(context, AutomagicDeviceAdminReceiver.class);
    return !devicePolicyManager.hasGrantedPolicy(deviceAdminComponent, DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES);
  }

  /**
   * Built from the stored fields. The editor listener passes live check box states to the same
   * helper, so both names agree.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildFeaturesSummary(context, disableWidgets, disableCamera, disableNotifications, disableUnredactedNotifications, disableTrustAgents,
        disableFingerprintSensor);
  }

  /**
   * Joins the labels of the selected features in a fixed order (widgets, camera, notifications,
   * unredacted notifications, trust agents, fingerprint) and inserts the result into the
   * default-name template. For example, widgets plus camera gives "<widgets label>, <camera
   * label>". When no flag is set, the "none" label is used instead.
   */
  private String buildFeaturesSummary(Context context, boolean disableWidgets, boolean disableCamera, boolean disableNotifications,
                                      boolean disableUnredactedNotifications, boolean disableTrustAgents, boolean disableFingerprintSensor) {
    // Twenty is only the starting capacity; the builder grows as labels are appended.
    StringBuilder builder = new StringBuilder(20);

    if (disableWidgets || disableCamera || disableNotifications || disableUnredactedNotifications
        || disableTrustAgents || disableFingerprintSensor) {
      if (disableWidgets) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_widgets_all));
        builder.append(", ");
      }
      if (disableCamera) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_secure_camera));
        builder.append(", ");
      }
      if (disableNotifications) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_secure_notifications));
        builder.append(", ");
      }
      if (disableUnredactedNotifications) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_unredacted_notifications));
        builder.append(", ");
      }
      if (disableTrustAgents) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_trust_agents));
        builder.append(", ");
      }
      if (disableFingerprintSensor) {
        builder.append(context.getResources().getString(R.string.keyguard_feature_fingerprint));
        builder.append(", ");
      }
      // Each selected label is followed by ", ", so the last two characters are the trailing
      // separator. For example, one label "X" gives "X, " (length 3), which is trimmed to "X".
      if (builder.length() > 2) {
        builder.delete(builder.length() - 2, builder.length());
      }
    } else {
      builder.append(context.getResources().getString(R.string.keyguard_feature_none));
    }

    return context.getResources().getString(R.string.action_set_disabled_keyguard_features_default_name, builder.toString());
  }

  /**
   * On API levels below 17, the action fails at once with a message naming 4.2. Otherwise the work
   * is done in applyKeyguardFeatures.
   */
  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection triggeringFlowConnection,
                      FlowItem triggeringFlowItem, ExecutionContext executionContext) {
    ActionManagerService actionManager = executionContext.getActionManager();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      flow.actionFinished(flowContext, triggeringFlowConnection, (ActionElement) triggeringFlowItem, this,
          new ActionException(actionManager.getString(R.string.action_does_not_work_prior_to_api_version,
              "4.2 (Jelly Bean, API 17)")), executionContext);
    } else {
      applyKeyguardFeatures(flow, flowContext, triggeringFlowConnection, triggeringFlowItem, executionContext);
    }
  }

  /**
   * The mask is applied only when the admin component is active. The four newer options are
   * checked against API 21 before anything is written.
   */
  private void applyKeyguardFeatures(Flow flow, FlowContext flowContext, FlowConnection triggeringFlowConnection,
                                     FlowItem triggeringFlowItem, ExecutionContext executionContext) {
    ActionManagerService actionManager = executionContext.getActionManager();

    // The action manager serves as the Context for both the system service and the admin
    // ComponentName, matching the component checked in createDefaultSettings.
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) executionContext.getActionManager().getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName deviceAdminComponent = new ComponentName(actionManager, AutomagicDeviceAdminReceiver.class);
    if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
      // Starting from 0 means no feature is disabled. An action with every option off therefore
      // clears any features this admin disabled earlier.
      int keyguardDisabledFeatures = 0;

      if (disableWidgets) {
        keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL;
      }
      if (disableCamera) {
        keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
      }
      // For Android API 21 (Lollipop) and later only.
      if ((disableNotifications ||
          disableUnredactedNotifications ||
          disableTrustAgents ||
          disableFingerprintSensor)
          && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        // The failure is reported before setKeyguardDisabledFeatures runs. So on a pre-Lollipop
        // device, even the widget and camera bits are not applied when a newer option is also
        // selected.
        flow.actionFinished(flowContext, triggeringFlowConnection, (ActionElement) triggeringFlowItem, SetDisabledKeyguardFeaturesAction.this, new ActionException(
            actionManager.getString(R.string.option_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
      } else {
        if (disableNotifications) {
          keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
        }
        if (disableUnredactedNotifications) {
          keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
        }
        if (disableTrustAgents) {
          keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
        }
        if (disableFingerprintSensor) {
          keyguardDisabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
        }

        // The mask replaces this admin's previous setting; it is not merged with it. For example,
        // widgets plus camera yields KEYGUARD_DISABLE_WIDGETS_ALL |
        // KEYGUARD_DISABLE_SECURE_CAMERA, and that is the complete set afterwards.
        devicePolicyManager.setKeyguardDisabledFeatures(deviceAdminComponent, keyguardDisabledFeatures);

        // A null exception tells the flow the action succeeded.
        flow.actionFinished(flowContext, triggeringFlowConnection, (ActionElement) triggeringFlowItem, SetDisabledKeyguardFeaturesAction.this,
            null, executionContext);
      }
    } else {
      // When the admin is inactive, nothing is changed and the flow receives a failure with the
      // admin-disabled message.
      flow.actionFinished(flowContext, triggeringFlowConnection, (ActionElement) triggeringFlowItem, this,
          new ActionException(actionManager.getString(R.string.device_admin_disabled_message)), executionContext);
    }
  }

  /**
   * Writes one element per setting, with booleans as "true" or "false" text. The tag names must
   * match the strings readXml compares against, or the values are silently lost on import.
   */
  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean useIds) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "disableWidgets").text(String.valueOf(disableWidgets)).endTag("", "disableWidgets");
    serializer.startTag("", "disableCamera").text(String.valueOf(disableCamera)).endTag("", "disableCamera");
    serializer.startTag("", "disableNotifications").text(String.valueOf(disableNotifications)).endTag("", "disableNotifications");
    serializer.startTag("", "disableUnredactedNotifications").text(String.valueOf(disableUnredactedNotifications)).endTag("", "disableUnredactedNotifications");
    serializer.startTag("", "disableTrustAgents").text(String.valueOf(disableTrustAgents)).endTag("", "disableTrustAgents");
    serializer.startTag("", "disableFingerprintSensor").text(String.valueOf(disableFingerprintSensor)).endTag("", "disableFingerprintSensor");
  }

  /**
   * Pull loop: it remembers the name of the latest start tag and assigns the next text event to
   * the matching field. It stops at the closing "action" tag or at the end of the document.
   * Unknown tags are ignored, and tags that are absent leave the current field values as they are.
   */
  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String option = null;

    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      } else if (eventType == XmlPullParser.START_TAG) {
        // Only the innermost open element's name is kept, so text is attributed to the most
        // recently opened tag.
        option = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        // Clearing the name after each end tag keeps whitespace text between elements from
        // overwriting the previous field. Without this step, the name could be replaced by
        // indentation.
        option = null;
      } else if (eventType == XmlPullParser.TEXT) {
        String text = parser.getText();
        if (option != null) {
          if ("useDefaultName".equals(option)) {
            // Boolean.parseBoolean returns true only for "true" in any letter case; every other
            // text, including malformed values, becomes false.
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(option)) {
            name = text;
          } else if ("disableWidgets".equals(option)) {
            disableWidgets = Boolean.parseBoolean(text);
          } else if ("disableCamera".equals(option)) {
            disableCamera = Boolean.parseBoolean(text);
          } else if ("disableNotifications".equals(option)) {
            disableNotifications = Boolean.parseBoolean(text);
          } else if ("disableUnredactedNotifications".equals(option)) {
            disableUnredactedNotifications = Boolean.parseBoolean(text);
          } else if ("disableTrustAgents".equals(option)) {
            disableTrustAgents = Boolean.parseBoolean(text);
          } else if ("disableFingerprintSensor".equals(option)) {
            disableFingerprintSensor = Boolean.parseBoolean(text);
          }
        }
      }
    }
  }

  /**
   * Inflates the layout into viewGroup, sets the check boxes from actionConfig, widens the touch
   * areas of four rows and keeps the suggested name in step with the boxes. The fields themselves
   * change only in readEditorView.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_set_disabled_keyguard_features, viewGroup);

    final CheckBox disableWidgetsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_widgets_all_check_box);
    final CheckBox disableCameraCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_secure_camera_check_box);
    final CheckBox disableNotificationsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_secure_notifications_check_box);
    final CheckBox disableUnredactedNotificationsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_unredacted_notifications);
    final CheckBox disableTrustAgentsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_trust_agents);
    final CheckBox disableFingerprintCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_fingerprint);

    // A config of another type, or null, fails this instanceof test, so every box starts
    // unchecked.
    if (actionConfig instanceof SetDisabledKeyguardFeaturesAction) {
      SetDisabledKeyguardFeaturesAction disableKeyguardFeaturesAction = (SetDisabledKeyguardFeaturesAction) actionConfig;

      disableWidgetsCheckBox.setChecked(disableKeyguardFeaturesAction.disableWidgets);
      disableCameraCheckBox.setChecked(disableKeyguardFeaturesAction.disableCamera);
      disableNotificationsCheckBox.setChecked(disableKeyguardFeaturesAction.disableNotifications);
      disableUnredactedNotificationsCheckBox.setChecked(disableKeyguardFeaturesAction.disableUnredactedNotifications);
      disableTrustAgentsCheckBox.setChecked(disableKeyguardFeaturesAction.disableTrustAgents);
      disableFingerprintCheckBox.setChecked(disableKeyguardFeaturesAction.disableFingerprintSensor);
    } else {
      disableWidgetsCheckBox.setChecked(false);
      disableCameraCheckBox.setChecked(false);
      disableNotificationsCheckBox.setChecked(false);
      disableUnredactedNotificationsCheckBox.setChecked(false);
      disableTrustAgentsCheckBox.setChecked(false);
      disableFingerprintCheckBox.setChecked(false);
    }

    // Enlarge the touch area of these check boxes across their row.
    enlargeTouchArea(disableNotificationsCheckBox);
    enlargeTouchArea(disableUnredactedNotificationsCheckBox);
    enlargeTouchArea(disableTrustAgentsCheckBox);
    enlargeTouchArea(disableFingerprintCheckBox);

    // Rebuilds the name from the current box states rather than from the fields, because the
    // fields are not updated until readEditorView runs.
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        actionActivity.setDefaultName(buildFeaturesSummary(actionActivity, disableWidgetsCheckBox.isChecked(), disableCameraCheckBox.isChecked(),
            disableNotificationsCheckBox.isChecked(), disableUnredactedNotificationsCheckBox.isChecked(),
            disableTrustAgentsCheckBox.isChecked(), disableFingerprintCheckBox.isChecked()));
      }
    };

    // Listeners are attached after the initial setChecked calls, so filling the boxes does not
    // trigger them. The explicit call below sets the starting name once instead.
    disableWidgetsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    disableCameraCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    disableNotificationsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    disableUnredactedNotificationsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    disableTrustAgentsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    disableFingerprintCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

    // Sets the name once for the initial state, since none of the listeners has fired yet.
    actionActivity.setDefaultName(buildFeaturesSummary(actionActivity, disableWidgetsCheckBox.isChecked(), disableCameraCheckBox.isChecked(),
        disableNotificationsCheckBox.isChecked(), disableUnredactedNotificationsCheckBox.isChecked(),
        disableTrustAgentsCheckBox.isChecked(), disableFingerprintCheckBox.isChecked()));
  }

  /**
   * The Runnable is posted to the parent so it runs after layout, when getHitRect returns real
   * bounds. A view holds only one TouchDelegate, so a later call on the same parent replaces an
   * earlier one.
   */
  private void enlargeTouchArea(final CheckBox checkBox) {
    final View parent = (View) checkBox.getParent();
    if (parent != null) {
      parent.post(new Runnable() {
        public void run() {
          Rect bounds = new Rect();
          checkBox.getHitRect(bounds);
          // The offsets are in pixels: 4 above and below the box, and 10000 to the right. In
          // effect, a tap anywhere to the right of the box in its row toggles it.
          bounds.top -= 4;
          bounds.bottom += 4;
          bounds.right += 10000;
          parent.setTouchDelegate(new TouchDelegate(bounds, checkBox));
        }
      });
    }
  }

  /**
   * Copies each box's state back into its field, looking the boxes up by the same ids that
   * createEditorView used.
   */
  @Override
  public void readEditorView(ViewGroup viewGroup) {
    CheckBox disableWidgetsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_widgets_all_check_box);
    disableWidgets = disableWidgetsCheckBox.isChecked();

    CheckBox disableCameraCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_secure_camera_check_box);
    disableCamera = disableCameraCheckBox.isChecked();

    CheckBox disableNotificationsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_secure_notifications_check_box);
    disableNotifications = disableNotificationsCheckBox.isChecked();

    CheckBox disableUnredactedNotificationsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_unredacted_notifications);
    disableUnredactedNotifications = disableUnredactedNotificationsCheckBox.isChecked();

    CheckBox disableTrustAgentsCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_trust_agents);
    disableTrustAgents = disableTrustAgentsCheckBox.isChecked();

    CheckBox disableFingerprintCheckBox = (CheckBox) viewGroup.findViewById(R.id.disable_keyguard_feature_fingerprint);
    disableFingerprintSensor = disableFingerprintCheckBox.isChecked();
  }

  /**
   * The exact-class test means a subclass instance never equals this one. After super.equals, all
   * six flags must match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    SetDisabledKeyguardFeaturesAction that = (SetDisabledKeyguardFeaturesAction) o;

    if (disableWidgets != that.disableWidgets) {
      return false;
    }
    if (disableCamera != that.disableCamera) {
      return false;
    }
    if (disableNotifications != that.disableNotifications) {
      return false;
    }
    if (disableUnredactedNotifications != that.disableUnredactedNotifications) {
      return false;
    }
    if (disableTrustAgents != that.disableTrustAgents) {
      return false;
    }
    return disableFingerprintSensor == that.disableFingerprintSensor;

  }

  /**
   * Consistent with equals: it starts from the superclass hash, then folds in each flag as 0 or 1
   * after multiplying by 31.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (disableWidgets ? 1 : 0);
    result = 31 * result + (disableCamera ? 1 : 0);
    result = 31 * result + (disableNotifications ? 1 : 0);
    result = 31 * result + (disableUnredactedNotifications ? 1 : 0);
    result = 31 * result + (disableTrustAgents ? 1 : 0);
    result = 31 * result + (disableFingerprintSensor ? 1 : 0);
    return result;
  }
}
