/*
 * Defines a flow action that switches Wi-Fi on and enables saved networks whose SSID matches a
 * configured value. execute resolves flow variables in the SSID and waits for Wi-Fi in
 * doInBackground, then onFinished searches the configured networks and reports success or an
 * ActionException through flow.actionFinished. The two settings, ssid and
 * disableOtherAccessPoints, feed the display name, XML persistence, the editor, equals/hashCode
 * and filter matching. The editor loads the widgets from an existing config and keeps the default
 * name updated while the user types, and readEditorView copies the widget values back into the
 * fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EnableWifiAccessPointAction extends Action {
  private static final Logger logger = Logger.getLogger(EnableWifiAccessPointAction.class.getName());

  /**
   * Raw SSID as entered, possibly holding variables that are resolved on each run; it is read as a
   * glob when disableOtherAccessPoints is false and as an exact name otherwise.
   */
  private String ssid = "";

  /**
   * True means one exact-name match whose enableNetwork call disables the other networks; false
   * means glob matching over every saved network, enabling each match without disabling the rest.
   * The default of true matches the checkbox default in the editor.
   */
  private boolean disableOtherAccessPoints = true;

  @Override
  public String getDefaultName(Context context) {
    return buildDisplayName(context, ssid, disableOtherAccessPoints);
  }

  /**
   * Takes the values as parameters instead of reading the fields, so the editor can preview
   * unsaved widget state; the checkbox label is appended only when other access points are
   * disabled.
   */
  private String buildDisplayName(Context context,
                                  String ssid,
                                  boolean disableOtherAccessPoints) {
    String displayName = context.getResources().getString(R.string.action_enable_wifi_access_point_default_name, ssid);
    if (disableOtherAccessPoints) {
      displayName = displayName + " " + context.getResources().getString(R.string.disable_other_access_points_check_box);
    }
    return displayName;
  }

  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection flowConnection,
                      final FlowItem flowItem,
                      final ExecutionContext executionContext) {
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, this) + " SSID = " + ssid + " disableOtherAccessPoints = " + disableOtherAccessPoints);
    }

    final Context context = executionContext.getActionManager().getApplicationContext();
    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    // The work is split in two: doInBackground resolves the SSID and waits for Wi-Fi, and
    // onFinished uses that result to pick and enable networks.
    new BackgroundTask2<Void>() {
      // Written in doInBackground and read in onFinished; holds the SSID after variable
      // substitution.
      private String resolvedSsid;

      @Override
      public Void doInBackground() throws InterruptedException {
        // Resolved on each run, so variables from the current flow context are applied every time.
        resolvedSsid = VariableResolver.formatWithFlowContext(flowContext, ssid);

        if (!wifiManager.isWifiEnabled()) {
          wifiManager.setWifiEnabled(true);
        }

        // wait up to 10 seconds for wifi to become enabled
        int waitTime = 0;
        // Polls once per second, at most 10 times; if Wi-Fi is still off afterwards, no error is
        // raised here and onFinished deals with it, for example through the null network list.
        while (!wifiManager.isWifiEnabled() && (waitTime < 10)) {
          Thread.sleep(1000);
          waitTime++;
        }

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // The result value is discarded; any exception this call raises goes to the catch below
          // before any network is touched.
          getResult();

          // WifiManager may return null when Wi-Fi is off or the list cannot be fetched, which is
          // reported as "Wifi not available".
          List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
          if (wifiConfigurations == null) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, EnableWifiAccessPointAction.this, new ActionException("Wifi not available"), executionContext);
            return;
          }

          boolean enabledAccessPoint = false;
          for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
            // Saved SSIDs of named networks carry surrounding double quotes, so they are unquoted
            // before being compared with plain text.
            String currentSsid = SsidUtil.unquote(wifiConfiguration.SSID);

            if (!disableOtherAccessPoints) {
              // In glob mode a pattern such as Home* matches both HomeNet and Home5G, and the loop
              // keeps going, so each of them gets enabled.
              String currentSsidRegex = GlobUtils.globToRegex(resolvedSsid);

              if (currentSsid.matches(currentSsidRegex)) {
                // The second argument is false on this branch, so networks that are already
                // enabled stay enabled.
                wifiManager.enableNetwork(wifiConfiguration.networkId, disableOtherAccessPoints);
                enabledAccessPoint = true;
              }
            } else {
              // Exact, case-sensitive comparison; the first saved network that matches is enabled
              // with the others disabled, and the loop stops.
              if (resolvedSsid.equals(currentSsid)) {
                wifiManager.enableNetwork(wifiConfiguration.networkId, disableOtherAccessPoints);
                enabledAccessPoint = true;
                break;
              }
            }
          }

          if (!enabledAccessPoint) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, EnableWifiAccessPointAction.this, new ActionException("Unknown wifi access point: " + ssid), executionContext);
            return;
          }

          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, EnableWifiAccessPointAction.this, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, EnableWifiAccessPointAction.this) + " Could not enable wifi access point ", e);
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, EnableWifiAccessPointAction.this, e, executionContext);
        }
      }
    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service,
                       XmlSerializer xmlSerializer,
                       boolean isQuickLoadStoring) throws IOException {
    // Writes four child elements whose tag names readXml matches exactly, so renaming one means
    // changing both methods.
    xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    xmlSerializer.startTag("", "name").text(name).endTag("", "name");
    xmlSerializer.startTag("", "ssid").text(String.valueOf(ssid)).endTag("", "ssid");
    xmlSerializer.startTag("", "disableOtherAccessPoints").text(String.valueOf(disableOtherAccessPoints)).endTag("", "disableOtherAccessPoints");
  }

  @Override
  public void readXml(ActionManagerService service,
                      XmlPullParser xmlPullParser,
                      ImportState importState) throws IOException, XmlPullParserException {
    String currentTag = null;

    // Reads events until the closing action tag; each text event is assigned to the field named by
    // the most recent start tag, and currentTag is reset on every end tag so whitespace between
    // elements is ignored. An empty element produces no text event and leaves the field unchanged,
    // and Boolean.parseBoolean turns anything except "true" (ignoring case) into false.
    for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = xmlPullParser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(xmlPullParser.getName())) {
            return;
          }
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          String currentValue = xmlPullParser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(currentValue);
            } else if ("name".equals(currentTag)) {
              name = currentValue;
            } else if ("ssid".equals(currentTag)) {
              ssid = currentValue;
            } else if ("disableOtherAccessPoints".equals(currentTag)) {
              disableOtherAccessPoints = Boolean.parseBoolean(currentValue);
            }
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity,
                                 final ViewGroup settingsRoot,
                                 ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_enable_wifi_access_point, settingsRoot);

    final EditText ssidEditText = settingsRoot.findViewById(R.id.ssid_edit_text);
    final Button ssidPickButton = settingsRoot.findViewById(R.id.pick_ssid_button);
    final CheckBox disableOtherAccessPointsCheckBox = settingsRoot.findViewById(R.id.disable_other_access_points_check_box);

    // A config of another type, or no config for a new action, leaves the SSID blank and checks
    // the box, matching the field defaults.
    if (actionConfig instanceof EnableWifiAccessPointAction) {
      final EnableWifiAccessPointAction enableWifiAccessPointAction = (EnableWifiAccessPointAction) actionConfig;

      ssidEditText.setText(enableWifiAccessPointAction.ssid);
      disableOtherAccessPointsCheckBox.setChecked(enableWifiAccessPointAction.disableOtherAccessPoints);
    } else {
      disableOtherAccessPointsCheckBox.setChecked(true);
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), ssidEditText);

    WifiSsidPicker.bindConfiguredSsids(actionActivity,
                         ssidEditText,
                         ssidPickButton);

    // Both listeners rebuild the preview from the current widget values, because the fields change
    // only in readEditorView.
    ssidEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDisplayName(actionActivity, ssidEditText.getText().toString(), disableOtherAccessPointsCheckBox.isChecked()));
      }
    });

    disableOtherAccessPointsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        actionActivity.setDefaultName(buildDisplayName(actionActivity, ssidEditText.getText().toString(), disableOtherAccessPointsCheckBox.isChecked()));
      }
    });

    // The setText and setChecked calls above ran before the listeners were attached, so this call
    // sets the initial name for the loaded values.
    actionActivity.setDefaultName(buildDisplayName(actionActivity, ssidEditText.getText().toString(), disableOtherAccessPointsCheckBox.isChecked()));
  }

  @Override
  public void readEditorView(ViewGroup settingsRoot) {
    // Relies on the same view ids that createEditorView inflated.
    ssid = ((EditText) settingsRoot.findViewById(R.id.ssid_edit_text)).getText().toString();
    disableOtherAccessPoints = ((CheckBox) settingsRoot.findViewById(R.id.disable_other_access_points_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EnableWifiAccessPointAction that = (EnableWifiAccessPointAction) o;

    if (disableOtherAccessPoints != that.disableOtherAccessPoints) return false;
    // Adds both settings to the superclass equality; hashCode mixes the same two fields, so the
    // two methods stay consistent.
    return ssid.equals(that.ssid);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + ssid.hashCode();
    result = 31 * result + (disableOtherAccessPoints ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Filtering matches against the action name and the unresolved SSID text.
    return stringMatcher.matches(getName(), ssid);
  }
}
