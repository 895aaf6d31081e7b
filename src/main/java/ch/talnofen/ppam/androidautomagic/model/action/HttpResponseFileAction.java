package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.util.http.HttpResponse;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action that sends a file as the body of the HTTP response belonging to the request that
 * triggered the flow.
 */
public class HttpResponseFileAction extends Action {

  private static final Logger logger = Logger.getLogger(HttpResponseFileAction.class.getName());

  private String filePath = "";
  private String customHeaders = "";

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, filePath);
  }

  private String buildDefaultName(Context context, String filePath) {
    return context.getResources().getString(R.string.action_write_http_response_file_default_name, filePath);
  }

  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection previousFlowConnection,
                      final FlowItem currentFlowItem,
                      final ExecutionContext executionContext) {

    BackgroundTask2<Void> task = new BackgroundTask2<Void>() {
      @Override
      public Void doInBackground() throws IOException, InterruptedException {
        HttpResponse response = executionContext.getResponse();
        // Without a pending HTTP response there is nothing to write to, so flows started by other
        // triggers fail here.
        if (response == null) {
          throw new ActionException("Flow must be triggered by a HTTP Request to send a response");
        }

        final String resolvedPath;
        final String resolvedHeaders;

        // Path and headers are resolved while Values is acquired under this action's name; release
        // sits in finally so it is never skipped when resolving throws.
        Values.acquire(HttpResponseFileAction.this.getName());
        try {
          resolvedPath = VariableResolver.formatWithFlowContext(flowContext, filePath);
          resolvedHeaders = VariableResolver.formatWithFlowContext(flowContext, customHeaders);
        } finally {
          Values.release();
        }

        // Several actions may write the same response; locking on it keeps the committed check and
        // the writes together.
        synchronized (response) {
          // First writer: sets status, content type and length, writes the whole file and finishes
          // the response.
          if (!response.isCommitted()) {
            try {
              // A status set earlier by another action is kept; only an unset status defaults to
              // 200.
              if (response.getStatus() == null) {
                response.setStatus(HttpStatusCode.OK.getCode());
              }

              final String extension = PathUtils.getExtension(resolvedPath);
              final String normalizedExtension;
              // The dot is stripped in case the extension comes back with it, e.g. ".txt" becomes
              // "txt" for the MIME lookup.
              if (extension.startsWith(".")) {
                normalizedExtension = extension.substring(1);
              } else {
                normalizedExtension = extension;
              }

              String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizedExtension);
              // Unknown extensions fall back to a generic binary type.
              if (mimeType == null) {
                mimeType = "application/octet-stream";
              }
              response.setMimeType(mimeType);
              VirtualFile fileEntry = new VirtualFile(resolvedPath);
              // The length is taken before writing; if the file changes meanwhile the header and
              // body can differ.
              response.addHeader("Content-Length", String.valueOf(fileEntry.length()));

              response.addHeaderLines(resolvedHeaders);
              writeFile(response, resolvedPath);

              response.cancel();
            } catch (Exception e) {
              response.setError(e);
              throw e;
            }
          } else if (response.isStreamed()) {
            if (response.isCancelled()) {
              throw new ActionException("Response already finished");
            } else {
              try {
                response.addHeaderLines(resolvedHeaders);

                writeFile(response, resolvedPath);
              } catch (Exception e) {
                response.setError(e);
                throw e;
              }
            }
          } else {
            throw new ActionException("Response already finished");
          }
        }

        return null;
      }

      // Streams the file into the response in chunks of at most 128 KiB.
      private void writeFile(HttpResponse response,
                             String resolvedPath) throws IOException, InterruptedException {
        VirtualFile fileEntry = new VirtualFile(resolvedPath);
        // Directories and missing files are rejected before opening so the error names the path.
        if (fileEntry.isDirectory()) {
          throw new IOException("File " + resolvedPath + " is a directory");
        }
        if (!fileEntry.exists()) {
          throw new IOException("File " + resolvedPath + " does not exist");
        }
        InputStream inputStream = fileEntry.openInputStream();
        try {
          byte[] buffer = new byte[128 * 1024];
          while (true) {
            int count = inputStream.read(buffer);
            if (count == -1) {
              break;
            }
            // Each chunk is copied to an exact-size array, so only the bytes read are written; a
            // read of 100 bytes writes 100 bytes, not the full buffer.
            byte[] result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, count);
            response.write(result);
          }
        } finally {
          FileUtils.closeQuietly(inputStream);
        }
      }

      @Override
      protected void onFinished() {
        try {
          //noinspection ConstantConditions
          if (false) {
            throw new InterruptedException();
          }
          getResult();
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, HttpResponseFileAction.this, null, executionContext);
        } catch (InterruptedException e) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, HttpResponseFileAction.this), e);
          }
          flowContext.getVariables().set(Variables.INTERRUPTED, true);
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, HttpResponseFileAction.this, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, HttpResponseFileAction.this), e);
          }
          // Other failures are wrapped so the flow sees an ActionException carrying the original
          // message.
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, HttpResponseFileAction.this, new ActionException(e.getMessage(), e), executionContext);
        }
      }
    };

    // The task is registered with the flow context before starting so it can be found, for example
    // to interrupt it.
    WorkerRegistry.getInstance().register(flowContext, task);
    task.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, final boolean writePrivateContext) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "path").text(filePath).endTag("", "path");
    serializer.startTag("", "customHTTPHeaders").text(customHeaders).endTag("", "customHTTPHeaders");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentTag = null;
    int eventType;
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("path".equals(currentTag)) {
              filePath = text;
            } else if ("customHTTPHeaders".equals(currentTag)) {
              customHeaders = text;
            }
          }
          break;
        case XmlPullParser.END_TAG:
          currentTag = null;
          if ("action".equals(parser.getName())) {
            return;
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity,
                        final ViewGroup layout,
                        final ActionConfig actionConfig) {

    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.action_write_http_response_file, layout);

    final EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
    final Button filePickerButton = (Button) layout.findViewById(R.id.file_picker_button);
    final EditText customHttpHeadersEditText = (EditText) layout.findViewById(R.id.custom_http_headers_edit_text);

    if (actionConfig instanceof HttpResponseFileAction) {
      HttpResponseFileAction httpResponseFileAction = (HttpResponseFileAction) actionConfig;

      filePathEditText.setText(String.valueOf(httpResponseFileAction.filePath));
      customHttpHeadersEditText.setText(httpResponseFileAction.customHeaders);
    } else {
      // A new action defaults to a file in external storage as an editable starting point.
      filePathEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/file.txt");
      customHttpHeadersEditText.setText("");
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), customHttpHeadersEditText);

    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        String selectedFile = filePathEditText.getText().toString();
        // A blank path is not passed on, so the picker opens at its own default location.
        if (!"".equals(selectedFile.trim())) {
          intent.putExtra("selectedFile", selectedFile);
        }
        // Request code 9 must match the check in onActivityResult.
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
      }
    });

    filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString()));
      }
    });

    actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity,
                               final ViewGroup layout, int requestCode, int resultCode, Intent data) {
    // Only a successful result for request 9 is taken, and only if it carries a selected file.
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
      if (data != null) {
        String selectedFile = data.getStringExtra("selectedFile");
        if (selectedFile != null) {
          EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
          filePathEditText.setText(selectedFile);
        }
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup layout) {
    EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
    filePath = filePathEditText.getText().toString();
    customHeaders = ((EditText) layout.findViewById(R.id.custom_http_headers_edit_text)).getText().toString();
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

    HttpResponseFileAction that = (HttpResponseFileAction) o;

    if (!filePath.equals(that.filePath)) {
      return false;
    }
    return customHeaders.equals(that.customHeaders);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + filePath.hashCode();
    result = 31 * result + customHeaders.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    return matcher.matches(getName(),
        filePath,
        customHeaders);
  }
}
