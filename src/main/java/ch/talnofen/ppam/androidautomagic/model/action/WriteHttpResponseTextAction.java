/*
 * Sends configured text as the body of the HTTP response that belongs to the current flow
 * execution, doing the work on a BackgroundTask2 and reporting the outcome through
 * flow.actionFinished. The action holds five settings: body text, whether variables in it are
 * resolved, content type, extra header lines and whether to end the response. These are edited
 * through createEditorView and readEditorView, stored with writeXml and readXml, and compared by
 * equals and hashCode. At run time the settings are resolved against the flow context, then, while
 * holding the response's lock, the code either starts the response or appends to one that is
 * already streaming.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.util.http.HttpResponse;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WriteHttpResponseTextAction extends Action {

  private static final Logger logger = Logger.getLogger(WriteHttpResponseTextAction.class.getName());

  private String text = "";
  /**
   * Governs only the body text; content type and custom headers are resolved against the flow
   * context on every run regardless of this flag.
   */
  private boolean replaceVariables = true;
  private String contentType = "text/html";
  private String customHttpHeaders = "";
  /**
   * When set, the response is cancelled after this write, so a later write that finds it committed
   * but cancelled fails with "Response already finished".
   */
  private boolean finishResponse = false;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, text);
  }

  /**
   * Collapses the text and truncates it to 100 characters with an "..." suffix before inserting it
   * into the name resource; the editor's text watcher calls this too, so the live name matches the
   * stored one.
   */
  private String buildDefaultName(Context context, String text) {
    return context.getResources().getString(R.string.action_write_http_response_text_default_name,
        FormatUtils.collapseAndTruncateWithSuffix(text, 100, "..."));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext,
      final FlowConnection connection, final FlowItem item,
      final ExecutionContext executionContext) {

    final BackgroundTask2<Void> task = new BackgroundTask2<Void>() {

      @Override
      public Void doInBackground() throws UnsupportedEncodingException, InterruptedException {
        // Only executions started by an HTTP request carry a response; otherwise the
        // ActionException travels through getResult into the Throwable branch of onFinished.
        HttpResponse response = executionContext.getResponse();
        if (response == null) {
          throw new ActionException("Flow must be triggered by a HTTP Request to send a response");
        }

        String responseText;
        String responseContentType;
        String responseCustomHttpHeaders;

        // Paired with release in the finally block, so the release happens even when resolving a
        // setting throws.
        Values.acquire(getName());
        try {
          responseText = replaceVariables ?
              VariableResolver.formatWithFlowContext(flowContext, text) :
              text;
          responseContentType = VariableResolver.formatWithFlowContext(flowContext, contentType);
          responseCustomHttpHeaders = VariableResolver.formatWithFlowContext(flowContext, customHttpHeaders);
        } finally {
          Values.release();
        }

        // Holding the response's monitor keeps the committed check and the following writes
        // together against other code that locks the same response object.
        synchronized (response) {
          // First write on this response: status, MIME type and header lines are set before any
          // body bytes go out.
          if (!response.isCommitted()) {
            try {
              // A status already set earlier is kept; only a missing one defaults to OK.
              if (response.getStatus() == null) {
                response.setStatus(HttpStatusCode.OK.getCode());
              }

              response.setMimeType(responseContentType);
              response.addHeaderLines(responseCustomHttpHeaders);
              // The body is always encoded as UTF-8, whatever charset the content type names.
              response.write(responseText.getBytes("utf-8"));

            } catch (Exception e) {
              // The error is recorded on the response before being rethrown, so the task also
              // fails and onFinished reports it.
              response.setError(e);
              throw e;
            }
          } else {
            // Once committed, only a streamed response that is not cancelled accepts more body
            // bytes; the resolved content type and headers are not applied in this branch.
            if (response.isStreamed() && !response.isCancelled()) {
              try {
                response.write(responseText.getBytes("utf-8"));
              } catch (Exception e) {
                response.setError(e);
                throw e;
              }
            } else {
              // Reached for a committed response that is not streamed, or one already cancelled,
              // for example by an earlier action with finishResponse set.
              throw new ActionException("Response already finished");
            }
          }

          if (finishResponse) {
            synchronized (response) {
              if (!response.isCommitted()) {
                // The empty write commits the response if nothing has committed it yet, so cancel
                // always follows a committed response.
                response.write("".getBytes());
              }
              response.cancel();
            }
          }
        }

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // lets the compiler accept the InterruptedException handler below
          if (false) {
            throw (InterruptedException) null;
          }
          // Any failure from doInBackground comes out of getResult and picks one of the catch
          // branches; each branch calls actionFinished exactly once so the flow moves on.
          getResult();
          flow.actionFinished(flowContext, connection, (ActionElement) item,
              WriteHttpResponseTextAction.this, null, executionContext);
        } catch (InterruptedException e) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, WriteHttpResponseTextAction.this)
                + " interrupted while sending response", e);
          }
          // An interruption is not treated as an error: the flow gets the INTERRUPTED variable set
          // and continues with a null exception.
          flowContext.getVariables().set(Variables.INTERRUPTED, Boolean.TRUE);
          flow.actionFinished(flowContext, connection, (ActionElement) item,
              WriteHttpResponseTextAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, WriteHttpResponseTextAction.this), t);
          }
          // Other failures are wrapped in an ActionException that keeps the original message and
          // cause.
          flow.actionFinished(flowContext, connection, (ActionElement) item,
              WriteHttpResponseTextAction.this, new ActionException(t.getMessage(), t), executionContext);
        }
      }

    };

    // The task is registered for this flow context before start, so it is already listed there
    // when it begins running.
    WorkerRegistry.getInstance().register(flowContext, task);

    task.start();
  }

  @Override
  public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean forExport)
      throws IOException {
    // Tag names must match those in readXml; note the element is customHTTPHeaders while the field
    // is customHttpHeaders.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "text").text(text).endTag("", "text");
    serializer.startTag("", "replaceVariables").text(String.valueOf(replaceVariables)).endTag("", "replaceVariables");
    serializer.startTag("", "contentType").text(contentType).endTag("", "contentType");
    serializer.startTag("", "customHTTPHeaders").text(customHttpHeaders).endTag("", "customHTTPHeaders");
    serializer.startTag("", "finishResponse").text(String.valueOf(finishResponse)).endTag("", "finishResponse");
  }

  @Override
  public void readXml(ActionManagerService context, XmlPullParser parser,
      ImportState importState) throws IOException, XmlPullParserException {
    String fieldName = null;

    // Reads until the closing action tag or end of document. fieldName is reset on every end tag,
    // so only text directly inside a known element is used; unknown elements are ignored, and a
    // missing or empty element produces no TEXT event and leaves the field at its current value.
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        fieldName = null;
      } else if (eventType == XmlPullParser.START_TAG) {
        fieldName = parser.getName();
      } else if (eventType == XmlPullParser.TEXT) {
        // This local shadows the field, which is why the body is assigned through this.text.
        String text = parser.getText();

        if (fieldName != null) {
          if ("useDefaultName".equals(fieldName)) {
            // Boolean.parseBoolean yields true only for "true" ignoring case; any other text gives
            // false.
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(fieldName)) {
            name = text;
          } else if ("text".equals(fieldName)) {
            this.text = text;
          } else if ("replaceVariables".equals(fieldName)) {
            replaceVariables = Boolean.parseBoolean(text);
          } else if ("contentType".equals(fieldName)) {
            contentType = text;
          } else if ("customHTTPHeaders".equals(fieldName)) {
            customHttpHeaders = text;
          } else if ("finishResponse".equals(fieldName)) {
            finishResponse = Boolean.parseBoolean(text);
          }
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent,
      final ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_write_http_response_text, parent);

    final EditText text = (EditText) parent.findViewById(R.id.text_edit_text);
    final CheckBox replaceVariables = (CheckBox) parent.findViewById(R.id.replace_variables_check_box);
    final EditText contentType = (EditText) parent.findViewById(R.id.content_type_edit_text);
    final EditText customHTTPHeaders = (EditText) parent.findViewById(R.id.custom_http_headers_edit_text);
    final CheckBox finishResponse = (CheckBox) parent.findViewById(R.id.finish_response_check_box);

    // An existing configuration fills the widgets; otherwise the defaults match the field
    // initializers except the body, which gets a sample HTML page containing a triggertime
    // placeholder.
    if (actionConfig instanceof WriteHttpResponseTextAction) {
      WriteHttpResponseTextAction action = (WriteHttpResponseTextAction) actionConfig;
      text.setText(String.valueOf(action.text));
      replaceVariables.setChecked(action.replaceVariables);
      contentType.setText(String.valueOf(action.contentType));
      customHTTPHeaders.setText(action.customHttpHeaders);
      finishResponse.setChecked(action.finishResponse);
    } else {
      text.setText("<html>\n" +
          "  <body>\n" +
          "    您好，触发时间是{triggertime,dateformat,HH:mm:ss}\n" +
          "  </body>\n" +
          "</html>");
      replaceVariables.setChecked(true);
      contentType.setText("text/html");
      customHTTPHeaders.setText("");
      finishResponse.setChecked(false);
    }

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

    // Editor preferences are applied only to the body field, while all three text fields get the
    // script helper.
    ScriptHelper.applyEditorPreferences(text, sharedPreferences);
    ScriptHelper.attach(activity.getApplicationContext(), text);
    ScriptHelper.attach(activity.getApplicationContext(), contentType);
    ScriptHelper.attach(activity.getApplicationContext(), customHTTPHeaders);

    // The name is rebuilt from the body alone; edits to the content type also trigger it but do
    // not change the result.
    SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDefaultName(activity, text.getText().toString()));
      }
    };

    text.addTextChangedListener(simpleTextWatcher);
    contentType.addTextChangedListener(simpleTextWatcher);

    // Sets the name once up front, so it is correct before the user edits anything.
    activity.setDefaultName(buildDefaultName(activity, text.getText().toString()));
  }

  @Override
  public void readEditorView(ViewGroup parent) {
    // Reads back the same view ids that createEditorView filled, overwriting all five settings.
    text = ((EditText) parent.findViewById(R.id.text_edit_text)).getText().toString();
    replaceVariables = ((CheckBox) parent.findViewById(R.id.replace_variables_check_box)).isChecked();
    contentType = ((EditText) parent.findViewById(R.id.content_type_edit_text)).getText().toString();
    customHttpHeaders = ((EditText) parent.findViewById(R.id.custom_http_headers_edit_text)).getText().toString();
    finishResponse = ((CheckBox) parent.findViewById(R.id.finish_response_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares all five settings after the base class check; hashCode folds in the same fields, so
    // equal actions hash equally.
    if (!super.equals(o)) return false;

    WriteHttpResponseTextAction that = (WriteHttpResponseTextAction) o;

    if (replaceVariables != that.replaceVariables) return false;
    if (finishResponse != that.finishResponse) return false;
    if (!text.equals(that.text)) return false;
    if (!contentType.equals(that.contentType)) return false;
    return customHttpHeaders.equals(that.customHttpHeaders);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + text.hashCode();
    result = 31 * result + (replaceVariables ? 1 : 0);
    result = 31 * result + contentType.hashCode();
    result = 31 * result + customHttpHeaders.hashCode();
    result = 31 * result + (finishResponse ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Only the name and the three string settings are searchable; the two flags play no part in
    // filtering.
    return stringMatcher.matches(getName(), text, contentType, customHttpHeaders);
  }

  @Override
  public ArrayList<AffixWrapper> getEntries() {
    // A new list holding one prefix and suffix pair, encodeHTML( and ), is built on each call.
    ArrayList<AffixWrapper> result = new ArrayList<>();
    result.add(new AffixWrapper("encodeHTML(", ")"));
    return result;
  }

}
