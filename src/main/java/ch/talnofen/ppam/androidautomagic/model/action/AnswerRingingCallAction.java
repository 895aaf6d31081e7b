/*
 * Answers an incoming ringing call as a flow action, using one of three methods held in the method
 * field. The method is chosen in the editor spinner and saved to XML by enum name. execute
 * dispatches on it: MEDIA_BUTTON sends headset-button broadcasts, TELECOM_MANAGER uses the telecom
 * service on Android 8.0 and later, and ITELEPHONY needs root. Under ITELEPHONY, Android 4.4 and
 * later run a su shell command in a background task, and older versions send a command broadcast
 * to a separate root package. Outcomes go to flow.actionFinished, with null on success or an
 * ActionException on failure.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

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
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class AnswerRingingCallAction extends Action {

  private static final Logger logger = Logger.getLogger(AnswerRingingCallAction.class.getName());

  /**
   * The editor maps spinner positions to ordinals and back through values(), so the constants must
   * stay in the same order as the spinner entries. The XML stores name(), and readXml restores it
   * with valueOf, so renaming a constant makes saved actions with the old name fail to load.
   */
  private enum Method2 {
    ITELEPHONY,
    MEDIA_BUTTON,
    TELECOM_MANAGER
  }

  /**
   * Used when nothing has been read from XML or the editor. A new action opened in the editor
   * instead starts on TELECOM_MANAGER from Android 8.0 on.
   */
  private Method2 method = Method2.ITELEPHONY;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.action_answer_ringing_call_default_name);
  }

  @Override
  public void execute(final Flow flow, final FlowContext fc, final FlowConnection incomingConnection, final FlowItem incomingItem, final ExecutionContext ec) {
    final ActionManagerService service = ec.getActionManager();
    if (method == Method2.MEDIA_BUTTON) {
      // simulate a press and release of the headset button
      {
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON);
        down.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The broadcast only reaches receivers holding CALL_PRIVILEGED. The release event is sent
        // after this one, so together they form one button press.
        service.sendOrderedBroadcast(down, "android.permission.CALL_PRIVILEGED");
      }
      {
        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON);
        up.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        service.sendOrderedBroadcast(up, "android.permission.CALL_PRIVILEGED");
      }
      // The action finishes as soon as both broadcasts are sent, so success does not show that any
      // receiver answered the call.
      flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, null, ec);
    } else if (method == Method2.TELECOM_MANAGER) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // TelecomManager.acceptRingingCall needs API 26, so older devices fail with a localized
        // message instead of calling it.
        flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this,
            new ActionException(service.getString(R.string.option_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")), ec);
      } else {
        acceptRingingCall2(flow, fc, incomingConnection, incomingItem, ec);
      }
    } else {
      // Root is checked before any version-specific branch, so without root every ITELEPHONY
      // attempt fails here.
      if (!RootUtils.isRootEnabled(service)) {
        flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, new ActionException(service.getString(R.string.root_must_be_enabled)), ec);
        return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        new BackgroundTask2<Object>() {
          @Override
          public Object doInBackground() throws IOException {
            // The binder transaction code for ITelephony.answerRingingCall is looked up on the
            // device rather than hard-coded. It then forms the shell command, so a code of 5 gives
            // "service call phone 5".
            final int transactionCode = RootUtils.getTransactionCode(service, "com.android.internal.telephony.ITelephony", "answerRingingCall");

            // From API 22 the command has a 3000 ms limit, and an ActionException from it is only
            // logged at FINE, so a timeout still counts as success. Older versions run it without
            // a limit, and their IOException is left to reach onFinished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
              try {
                RootUtils.runSuCommandWithTimeout(Level.FINE, "service call phone " + transactionCode, String.valueOf(transactionCode), 3000L, true);
              } catch (ActionException e) {
                if (logger.isLoggable(Level.FINE)) {
                  logger.log(Level.FINE, "Timeout handled");
                }
              }
            } else {
              RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode, String.valueOf(transactionCode));
            }

            return null;
          }

          @Override
          protected void onFinished() {
            // The result value is discarded. Any Throwable raised here is logged with the flow and
            // reported as a generic "Operation not supported on this device" ActionException that
            // wraps the cause.
            try {
              getResult();
              flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, AnswerRingingCallAction.this, null, ec);
            } catch (Throwable e) {
              if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, AnswerRingingCallAction.this), e);
              }
              flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, AnswerRingingCallAction.this, new ActionException("Operation not supported on this device", e), ec);
            }
          }
        }.start();
      } else if (RootUtils.getRootAppVersionCode(service) != -1) {
        Intent rootCommand = new Intent();
        rootCommand.setPackage("ch.talnofen.ppam.androidautomagicroot");
        rootCommand.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
        rootCommand.putExtra("command", "ITelephony.answerRingingCall");
        // The final receiver logs the returned extras at FINE and always finishes successfully,
        // whatever the result extras contain.
        service.sendOrderedBroadcast(rootCommand, null, new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE,
                  LogFormatter.format(flow, AnswerRingingCallAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
            }

            flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, AnswerRingingCallAction.this, null, ec);
          }
        }, null, Activity.RESULT_OK, null, null);
      } else {
        // Reached only before Android 4.4 when root is enabled but the helper package is missing.
        flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, new ActionException("root required"), ec);
      }
    }
  }

  /**
   * Only called on API 26 or later. The ANSWER_PHONE_CALLS permission it relies on is the one
   * getRequiredPermissions declares for TELECOM_MANAGER. The service comes from the flow context,
   * and the action finishes as soon as acceptRingingCall returns.
   */
  private void acceptRingingCall2(Flow flow, FlowContext fc, FlowConnection incomingConnection, FlowItem incomingItem, ExecutionContext ec) {
    TelecomManager tm = (TelecomManager) fc.getService().getSystemService(Context.TELECOM_SERVICE);
    //noinspection ConstantConditions
    tm.acceptRingingCall();
    flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, this, null, ec);
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportMode) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "method").text(String.valueOf(method.name())).endTag("", "method");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Text is applied to the field named by the most recent start tag. An end tag clears that
    // name, so whitespace between elements is ignored. The loop stops at the closing "action" tag
    // or the end of the document. Unknown tags are skipped, and missing tags leave the field
    // defaults in place.
    String tagName = null;
    int eventType;
    do {
      eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        tagName = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        tagName = null;
      } else if (eventType == XmlPullParser.TEXT) {
        String text = parser.getText();
        if (tagName != null) {
          if ("useDefaultName".equals(tagName)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(tagName)) {
            name = text;
          } else if ("method".equals(tagName)) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, and it
            // propagates out of readXml.
            method = Method2.valueOf(text);
          }
        }
      }
    } while (eventType != XmlPullParser.END_DOCUMENT);
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup layout, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_answer_ringing_call, layout);

    Spinner methodSpinner = (Spinner) layout.findViewById(R.id.method_spinner);

    SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "AnswerRingingCallMethod.", Method2.class);

    // An existing configuration restores its saved method. A new one defaults by API level,
    // because TELECOM_MANAGER fails below Android 8.0.
    if (actionConfig instanceof AnswerRingingCallAction) {
      AnswerRingingCallAction answerRingingCallAction = (AnswerRingingCallAction) actionConfig;
      methodSpinner.setSelection(answerRingingCallAction.method.ordinal());
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        methodSpinner.setSelection(Method2.TELECOM_MANAGER.ordinal());
      } else {
        methodSpinner.setSelection(Method2.ITELEPHONY.ordinal());
      }
    }

    // refresh runs on every selection change. When given a layout, getRequiredPermissions reads
    // this same spinner, so the required permissions follow the unsaved choice.
    methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.refresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    activity.setDefaultName(buildDefaultName(activity));
  }

  @Override
  public void readEditorView(ViewGroup layout) {
    Spinner methodSpinner = (Spinner) layout.findViewById(R.id.method_spinner);
    // The selected position is used directly as an ordinal, which relies on the spinner listing
    // the constants in declaration order.
    method = Method2.values()[methodSpinner.getSelectedItemPosition()];
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    AnswerRingingCallAction that = (AnswerRingingCallAction) o;

    // The method is added to the superclass equality, and hashCode mixes the same field in, so the
    // two stay consistent.
    return method == that.method;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + method.hashCode();
    return result;
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup layout) {
    // While editing, the spinner's current choice overrides the stored field. Only TELECOM_MANAGER
    // declares a permission, and the broadcast and root paths return EMPTY_RESULT.
    Method2 methodToUse = this.method;
    if (layout != null) {
      Spinner methodSpinner = (Spinner) layout.findViewById(R.id.method_spinner);
      methodToUse = Method2.values()[methodSpinner.getSelectedItemPosition()];
    }
    if (methodToUse == Method2.TELECOM_MANAGER) {
      return new RequiredPermissions(Permission.ANSWER_PHONE_CALLS);
    }
    return EMPTY_RESULT;
  }
}
