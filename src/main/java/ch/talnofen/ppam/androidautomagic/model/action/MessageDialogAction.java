/*
 * Shows a message dialog whose title, message and button label first go through variable
 * resolution. Execution resolves the three texts in a background task. On finish it queues them,
 * with the timeout settings and the flow references, on MessageDialogActivity and asks it to show
 * pending dialogs. On success this class does not call actionFinished itself; the references
 * travel with the queued dialog, and only a failure is reported to the flow here. Settings
 * round-trip through XML and an editor whose duration fields appear only while the timeout box is
 * ticked.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.MessageDialogActivity;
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
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MessageDialogAction extends Action {
  private static final Logger logger = Logger.getLogger(MessageDialogAction.class.getName());

  private String title = "";
  private String message = "";
  private String buttonLabel = "";
  private boolean timeoutEnabled = false;
  /**
   * One minute in milliseconds; readXml and readEditorView both read it with a lower bound of 100
   * and this value as fallback.
   */
  private long timeoutMillis = 60_000;

  @Override
  public String getDefaultName(Context context) {
    return buildDisplayName(context, title, message, timeoutEnabled, timeoutMillis);
  }

  private String buildDisplayName(Context context, String title, String message, boolean timeoutEnabled,
                                  long timeoutMillis) {
    // The message is collapsed and truncated to 300 characters by FormatUtils, and only title and
    // message go into the string resource.
    message = FormatUtils.collapseAndTruncate(message, 300);
    return context.getString(R.string.action_message_dialog_default_name, title, message);
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    new BackgroundTask2() {
      // These shadow the outer settings, which compute reads through MessageDialogAction.this, so
      // the stored templates stay unresolved and every run resolves them afresh.
      private String title;
      private String message;
      private String buttonLabel;

      @Override
      public Object doInBackground() {
        return compute();
      }

      public Void compute() {
        title = VariableResolver.formatWithFlowContext(context, MessageDialogAction.this.title);
        message = VariableResolver.formatWithFlowContext(context, MessageDialogAction.this.message);
        buttonLabel = VariableResolver.formatWithFlowContext(context, MessageDialogAction.this.buttonLabel);

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();

          // The timeout settings are passed as stored, without variable resolution.
          MessageDialogActivity.enqueueDialog(title, message, buttonLabel, timeoutEnabled, timeoutMillis,
              flow, context, connection, MessageDialogAction.this, (ActionElement) item, executionContext);

          // Called after enqueueDialog so the dialog just queued is among those shown.
          MessageDialogActivity.showPendingDialogs(executionContext.getActionManager());
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, MessageDialogAction.this) + " failed", t);
          }
          flow.actionFinished(context, connection, (ActionElement) item, MessageDialogAction.this, t, executionContext);
        }
      }
    }.start();
  }

  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean template) throws IOException {
    // Each serializer call returns the serializer, which allows the chaining; the timeout is
    // written as a plain millisecond number.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "title").text(title).endTag("", "title");
    serializer.startTag("", "message").text(message).endTag("", "message");
    serializer.startTag("", "buttonLabel").text(buttonLabel).endTag("", "buttonLabel");
    serializer.startTag("", "timeoutEnabled").text(String.valueOf(timeoutEnabled)).endTag("", "timeoutEnabled");
    serializer.startTag("", "timeout").text(String.valueOf(timeoutMillis)).endTag("", "timeout");
  }

  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
    String currentName = null;
    while (true) {
      int eventType = parser.next();

      switch (eventType) {
        case XmlPullParser.END_DOCUMENT: {
          return;
        }

        case XmlPullParser.START_TAG: {
          currentName = parser.getName();
          break;
        }

        case XmlPullParser.TEXT: {
          String value = parser.getText();
          if (currentName != null) {
            if ("useDefaultName".equals(currentName)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(currentName)) {
              name = value;
            } else if ("title".equals(currentName)) {
              title = value;
            } else if ("message".equals(currentName)) {
              message = value;
            } else if ("buttonLabel".equals(currentName)) {
              buttonLabel = value;
            } else if ("timeoutEnabled".equals(currentName)) {
              timeoutEnabled = Boolean.parseBoolean(value);
            } else if ("timeout".equals(currentName)) {
              // Parsed with bounds 100 to Long.MAX_VALUE and 60 000 as the fallback, under
              // parseLongInRange's rules.
              timeoutMillis = EditTextValidator.parseLongInRange(value, 100, Long.MAX_VALUE, 60_000);
            }
          }
          break;
        }

        case XmlPullParser.END_TAG: {
          if ("action".equals(parser.getName())) {
            return;
          }
          currentName = null;
          break;
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig action) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_message_dialog, parent);

    final EditText titleEditText = (EditText) parent.findViewById(R.id.title_edit_text);
    final EditText messageEditText = (EditText) parent.findViewById(R.id.message_edit_text);
    final EditText buttonLabelEditText = (EditText) parent.findViewById(R.id.button_label_edit_text);

    final CheckBox timeoutCheckBox = (CheckBox) parent.findViewById(R.id.timeout_enabled_check_box);
    final TextView durationTextView = (TextView) parent.findViewById(R.id.duration_text_view);
    final EditText durationEditText = (EditText) parent.findViewById(R.id.duration_edit_text);

    if (action instanceof MessageDialogAction) {
      MessageDialogAction messageDialogAction = (MessageDialogAction) action;
      titleEditText.setText(messageDialogAction.title);
      messageEditText.setText(messageDialogAction.message);
      buttonLabelEditText.setText(messageDialogAction.buttonLabel);

      timeoutCheckBox.setChecked(messageDialogAction.timeoutEnabled);
      // DurationFormatter turns the milliseconds into editable text, which readDurationInRange
      // parses back with the same bounds as readXml.
      durationEditText.setText(DurationFormatter.format(messageDialogAction.timeoutMillis));
    } else {
      // For a new action only the duration gets a starting value here.
      durationEditText.setText(DurationFormatter.format(60_000));
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), titleEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), messageEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), buttonLabelEditText);

    // Run once before the listeners are attached so the initial visibility follows the loaded
    // checkbox state.
    updateDurationVisibility(timeoutCheckBox, durationTextView, durationEditText);

    timeoutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        actionActivity.setDefaultName(buildDisplayName(actionActivity, titleEditText.getText().toString(),
                messageEditText.getText().toString(), timeoutCheckBox.isChecked(), EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 60_000)));

        updateDurationVisibility(timeoutCheckBox, durationTextView, durationEditText);
      }
    });

    // Watches title, message and duration only; the button label is not part of the display name.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        actionActivity.setDefaultName(buildDisplayName(actionActivity, titleEditText.getText().toString(),
                messageEditText.getText().toString(), timeoutCheckBox.isChecked(), EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 60_000)));

        updateDurationVisibility(timeoutCheckBox, durationTextView, durationEditText);
      }
    };

    titleEditText.addTextChangedListener(textWatcher);
    messageEditText.addTextChangedListener(textWatcher);
    durationEditText.addTextChangedListener(textWatcher);

    actionActivity.setDefaultName(buildDisplayName(actionActivity, titleEditText.getText().toString(),
            messageEditText.getText().toString(), timeoutCheckBox.isChecked(), EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 60_000)));
  }

  // the duration fields are only shown while the timeout is enabled
  private void updateDurationVisibility(CheckBox timeoutCheckBox, TextView durationTextView, EditText durationEditText) {
    boolean enabled = timeoutCheckBox.isChecked();
    // GONE hides the view and also frees its space in the layout.
    durationTextView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    durationEditText.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void readEditorView(final ViewGroup parent) {
    EditText titleEditText = (EditText) parent.findViewById(R.id.title_edit_text);
    title = titleEditText.getText().toString();

    EditText messageEditText = (EditText) parent.findViewById(R.id.message_edit_text);
    message = messageEditText.getText().toString();

    EditText buttonLabelEditText = (EditText) parent.findViewById(R.id.button_label_edit_text);
    buttonLabel = buttonLabelEditText.getText().toString();

    CheckBox timeoutCheckBox = (CheckBox) parent.findViewById(R.id.timeout_enabled_check_box);
    timeoutEnabled = timeoutCheckBox.isChecked();

    EditText durationEditText = (EditText) parent.findViewById(R.id.duration_edit_text);
    // The duration is read even while the timeout is disabled, so a hidden value is still saved.
    timeoutMillis = EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 60_000);
  }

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

    MessageDialogAction that = (MessageDialogAction) o;

    if (timeoutEnabled != that.timeoutEnabled) {
      return false;
    }
    if (timeoutMillis != that.timeoutMillis) {
      return false;
    }
    if (!title.equals(that.title)) {
      return false;
    }
    if (!message.equals(that.message)) {
      return false;
    }
    return buttonLabel.equals(that.buttonLabel);

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + title.hashCode();
    result = 31 * result + message.hashCode();
    result = 31 * result + buttonLabel.hashCode();
    result = 31 * result + (timeoutEnabled ? 1 : 0);
    // Folds the long into an int by XOR-ing its upper and lower 32 bits, the same fold
    // Long.hashCode uses.
    result = 31 * result + (int) (timeoutMillis ^ (timeoutMillis >>> 32));
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Only the name and the three texts are searched; the timeout settings are not.
    return stringMatcher.matches(getName(), title, message, buttonLabel);
  }

}
