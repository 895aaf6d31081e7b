/*
 * Configures, saves and edits one HTTP request step of a flow, and hands it to HttpRequestTask to
 * run. Settings live in package-private fields that the task reads directly. readEditorView fills
 * them from the editor, readXml fills them from XML, and createEditorView shows them again.
 * writeXml and readXml must agree on tag names. The two passwords skip the XML and go, encrypted,
 * into private shared preferences keyed by the action's name. Spinner positions become enum
 * constants through values()[position], so spinner order and enum declaration order must match.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.EncodingPicker;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action holding every setting of one HTTP request. The fields are package-private because
 * HttpRequestTask reads them directly while it runs. When a field is added, equals, hashCode,
 * matchesFilter, both XML methods and both editor methods must be updated together.
 */
public class HttpRequestAction extends Action {

  /**
   * One cookie store, created when the class loads. The static block installs it as the
   * process-wide default CookieHandler, so every HttpURLConnection in the process keeps and sends
   * cookies through it across runs, not only this action's connections.
   */
  public static final CookieManager cookieManager = new CookieManager();

  static {
    CookieHandler.setDefault(cookieManager);
  }

  /**
   * Request methods offered in the editor. The declaration order is also the spinner order built
   * in createEditorView, and positions map back through values()[position]. XML stores the
   * constant names, so renaming a constant stops saved actions from loading.
   */
  public static enum HttpMethod {
    GET(false),
    POST(true),
    HEAD(false),
    PUT(true),
    PATCH(true),
    DELETE(false),
    TRACE(false),
    OPTIONS(false);

    /**
     * True for POST, PUT and PATCH. HttpRequestTask uses it to enable output and to choose a body.
     * buildDefaultName and updateVisibility test the same three methods directly.
     */
    boolean hasBody;

    HttpMethod(boolean hasBody) {
      this.hasBody = hasBody;
    }

    public boolean hasRequestBody() {
      return hasBody;
    }
  }

  /**
   * Which network carries the request. DEFAULT uses normal routing. The other two make
   * HttpRequestTask pick a Wi-Fi or cellular network, which needs API 21 or newer.
   */
  static enum NetworkType {
    DEFAULT,
    WIFI,
    MOBILE
  }

  /**
   * How the body is built for methods that have one. GENERAL_TEXT sends generalTextData with
   * contentType, X_WWW_FORM_URLENCODED encodes formFieldList, FORM_DATA_FILE_UPLOAD sends one file
   * as a multipart part, and BINARY_UNENCODED sends a file's bytes as they are.
   */
  static enum ContentType {
    GENERAL_TEXT,
    X_WWW_FORM_URLENCODED,
    FORM_DATA_FILE_UPLOAD,
    BINARY_UNENCODED
  }

  final static Logger logger = Logger.getLogger(HttpRequestAction.class.getName());

  /**
   * String settings start empty or with a default, never null. equals, hashCode and the task call
   * methods on them without null checks.
   */
  String url = "";
  boolean verifyCertificates = true;
  boolean basicAuth;
  String username = "";
  /**
   * Basic-auth password held in plain text in memory. It is not written to the XML: writeXml
   * encrypts it into shared preferences, and readXml restores it when it reaches the name element.
   */
  String password = "";

  boolean clientCertEnabled = false;
  String clientCertPath = "";
  /**
   * Password for the PKCS12 client certificate, saved through shared preferences like password.
   * The task passes null to the key store when it is empty.
   */
  String clientCertPassword = "";

  NetworkType networkType = NetworkType.DEFAULT;
  HttpMethod httpMethod = HttpMethod.GET;
  ContentType httpContentType = ContentType.GENERAL_TEXT;
  /**
   * MIME type sent only with GENERAL_TEXT bodies.
   */
  String contentType = "";
  String generalTextData = "";
  /**
   * Comma-separated name=value items for form encoding, e.g. Lastname=XYZ,Firstname=ABC. The task
   * URL-encodes the values but not the names.
   */
  String formFieldList = "";
  /**
   * Form field name of the file part in multipart uploads.
   */
  String uploadFieldName = "upload_field";
  String uploadFilePath = "";

  /**
   * Content type sent only with BINARY_UNENCODED bodies.
   */
  String binaryContentType = "application/octet-stream";
  String binaryFilePath = "";

  /**
   * Connect and read timeout in milliseconds. Readers keep it between 100 and Integer.MAX_VALUE,
   * so the task's cast to int cannot overflow. 60000 is the fallback.
   */
  long timeoutMillis = 60000;

  boolean customHeadersEnabled = false;
  /**
   * Lines of the form Header: value separated by newlines. They are used only when
   * customHeadersEnabled is set.
   */
  String customHeaders = "";
  /**
   * Chooses where the response body goes. True stores it in the variable named by variable, capped
   * at 1048576 bytes when the server declares a length. False writes it to path.
   */
  boolean storeInVariable = true;
  String variable = Variables.RESPONSE.getKey();
  /**
   * Charset used to decode the body into the variable. Blank means the charset the response
   * reports.
   */
  String encoding = "";
  String path = "";
  /**
   * Turns on both the connection's own redirect handling and the task's manual loop of up to five
   * requests.
   */
  boolean followRedirects = true;

  /**
   * When true, the task does not wait for connectivity before sending.
   */
  boolean skipConnectivityCheck = false;

  /**
   * Builds the default label from the saved fields. The editor builds the same label from its
   * widgets by calling buildDefaultName with widget values.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, url, httpMethod, httpContentType, contentType, generalTextData, formFieldList, uploadFilePath, binaryContentType, binaryFilePath, storeInVariable, variable, path);
  }

  /**
   * Formats the label from explicit arguments rather than fields, so the editor can show it for
   * unsaved input. Body details are filled in only for POST, PUT and PATCH; for any other method
   * the content type and data parts stay empty. The file modes show only the file name, not the
   * full path.
   */
  private String buildDefaultName(Context context, String newUrl, HttpMethod newHttpMethod, ContentType newHttpContentType, String newContentType, String newGeneralTextData, String newFormFieldList, String newUploadFilePath, String newBinaryContentType, String newBinaryFilePath, boolean newStoreInVariable, String newVariable, String newPath) {
    String dataName = "";
    String nameContentType = "";
    if (newHttpMethod == HttpMethod.POST || newHttpMethod == HttpMethod.PUT || newHttpMethod == HttpMethod.PATCH) {
      switch (newHttpContentType) {
        case GENERAL_TEXT:
          nameContentType = newContentType;
          dataName = newGeneralTextData;
          break;
        case X_WWW_FORM_URLENCODED:
          nameContentType = "application/x-www-form-urlencoded";
          dataName = newFormFieldList;
          break;
        case FORM_DATA_FILE_UPLOAD:
          nameContentType = "multipart/form-data";
          dataName = PathUtils.getFileName(newUploadFilePath);
          break;
        case BINARY_UNENCODED:
          nameContentType = newBinaryContentType;
          dataName = PathUtils.getFileName(newBinaryFilePath);
          break;
      }
    }
    // The fifth format argument is the variable name in variable mode, otherwise the output path.
    // For a GET stored in variable response, the arguments are GET, the URL, an empty string, an
    // empty string and response.
    return context.getResources().getString(R.string.action_http_request_default_name, newHttpMethod.name(), newUrl, nameContentType, dataName, newStoreInVariable ? newVariable : newPath);
  }

  /**
   * Returns the throwable's message when it is non-null and non-empty, otherwise its fully
   * qualified class name, so an exception without a message still gives readable error text.
   */
  static String getErrorMessage(Throwable e) {
    for (int i = 0; i < 10; i++) {
      String errorMessage = e.getMessage();
      if (errorMessage != null && !"".equals(errorMessage)) {
        return errorMessage;
      }
    }
    return e.getClass().getName();
  }

  /**
   * Starts the request asynchronously and returns at once. The flow resumes only when the task's
   * onFinished calls flow.actionFinished, with or without an error. Each call creates a new task,
   * so overlapping runs of the same action keep separate result state.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection flowConnection,
                      final FlowItem flowItem,
                      final ExecutionContext executionContext) {
    final ActionManagerService am = executionContext.getActionManager();

    HttpRequestTask httpRequestTask = new HttpRequestTask(this, flowContext, flow, am, flowConnection, flowItem, executionContext);
    httpRequestTask.start();
  }

  /**
   * Writes each setting as a flat element with its value as text, and readXml matches the same tag
   * names. The passwords are left out of the XML; readXml loads them from preferences when it
   * reaches the name element.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean storeLocalVariables) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "url").text(url).endTag("", "url");
    serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
    serializer.startTag("", "basicAuthentication").text(String.valueOf(basicAuth)).endTag("", "basicAuthentication");
    serializer.startTag("", "username").text(username).endTag("", "username");

    serializer.startTag("", "clientCert").text(String.valueOf(clientCertEnabled)).endTag("", "clientCert");
    serializer.startTag("", "clientCertPath").text(clientCertPath).endTag("", "clientCertPath");

    serializer.startTag("", "httpMethod").text(httpMethod.name()).endTag("", "httpMethod");
    serializer.startTag("", "networkType").text(networkType.name()).endTag("", "networkType");
    serializer.startTag("", "httpContentType").text(httpContentType.name()).endTag("", "httpContentType");
    serializer.startTag("", "contentType").text(contentType).endTag("", "contentType");
    serializer.startTag("", "generalTextData").text(generalTextData).endTag("", "generalTextData");
    serializer.startTag("", "formFieldList").text(formFieldList).endTag("", "formFieldList");
    serializer.startTag("", "uploadFieldName").text(uploadFieldName).endTag("", "uploadFieldName");
    serializer.startTag("", "uploadFilePath").text(uploadFilePath).endTag("", "uploadFilePath");
    serializer.startTag("", "binaryContentType").text(binaryContentType).endTag("", "binaryContentType");
    serializer.startTag("", "binaryFilePath").text(binaryFilePath).endTag("", "binaryFilePath");

    serializer.startTag("", "timeout").text(String.valueOf(timeoutMillis)).endTag("", "timeout");

    serializer.startTag("", "setCustomHTTPHeaders").text(String.valueOf(customHeadersEnabled)).endTag("", "setCustomHTTPHeaders");
    serializer.startTag("", "customHTTPHeaders").text(customHeaders).endTag("", "customHTTPHeaders");
    serializer.startTag("", "storeInVariable").text(String.valueOf(storeInVariable)).endTag("", "storeInVariable");
    serializer.startTag("", "variable").text(variable).endTag("", "variable");
    serializer.startTag("", "encoding").text(encoding).endTag("", "encoding");
    serializer.startTag("", "path").text(path).endTag("", "path");
    serializer.startTag("", "followRedirects").text(String.valueOf(followRedirects)).endTag("", "followRedirects");
    serializer.startTag("", "skipConnectivityCheck").text(String.valueOf(skipConnectivityCheck)).endTag("", "skipConnectivityCheck");
    // Each password is encrypted and stored in the private ActionHTTPRequest preferences under the
    // key <name>.password or <name>.clientCertPassword, with newlines in the name flattened. The
    // keys follow the name the action has when it is written. A failure is only logged, so the
    // export continues without that secret.
    try {
      SharedPreferences.Editor localVariablesEdit = actionManagerService.getSharedPreferences("ActionHTTPRequest", Context.MODE_PRIVATE).edit();
      localVariablesEdit.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionHTTPRequest", password));
      PreferencesUtils.saveEditor(localVariablesEdit);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(HttpRequestAction.this), e);
      }
    }

    try {
      SharedPreferences.Editor localVariablesEdit = actionManagerService.getSharedPreferences("ActionHTTPRequest", Context.MODE_PRIVATE).edit();
      localVariablesEdit.putString(PreferencesUtils.flattenNewlines(getName() + ".clientCertPassword"), CryptoUtils.encrypt("ActionHTTPRequest", clientCertPassword));
      PreferencesUtils.saveEditor(localVariablesEdit);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(HttpRequestAction.this), e);
      }
    }
  }

  /**
   * Reads elements until the closing action tag or the end of the document, assigning each
   * element's text to its field. An empty element produces no TEXT event, so its field keeps its
   * current value. Boolean tags treat anything other than true (ignoring case) as false.
   */
  @SuppressWarnings("RedundantThrows")
  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentTag = null;
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      }
      switch (eventType) {
        case XmlPullParser.START_TAG:
          // Only the most recent start tag counts. It is cleared on every end tag, so whitespace
          // between elements is not assigned to any field.
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
              try {
                SharedPreferences localVariables = actionManagerService.getSharedPreferences("ActionHTTPRequest", Context.MODE_PRIVATE);

                String encryptedPassword = localVariables.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                if (encryptedPassword != null) {
                  password = CryptoUtils.decrypt("ActionHTTPRequest", encryptedPassword);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(HttpRequestAction.this), e);
                }
              }

              try {
                SharedPreferences localVariables = actionManagerService.getSharedPreferences("ActionHTTPRequest", Context.MODE_PRIVATE);

                String encryptedPassword = localVariables.getString(PreferencesUtils.flattenNewlines(getName() + ".clientCertPassword"), null);
                if (encryptedPassword != null) {
                  clientCertPassword = CryptoUtils.decrypt("ActionHTTPRequest", encryptedPassword);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(HttpRequestAction.this), e);
                }
              }
            } else if ("url".equals(currentTag)) {
              url = text;
            } else if ("verifyCertificates".equals(currentTag)) {
              verifyCertificates = Boolean.parseBoolean(text);
            } else if ("basicAuthentication".equals(currentTag)) {
              basicAuth = Boolean.parseBoolean(text);
            } else if ("username".equals(currentTag)) {
              username = text;
            } else if ("password".equals(currentTag)) {
              password = text;
            } else if ("clientCert".equals(currentTag)) {
              clientCertEnabled = Boolean.parseBoolean(text);
            } else if ("clientCertPath".equals(currentTag)) {
              clientCertPath = text;
            } else if ("clientCertPassword".equals(currentTag)) {
              clientCertPassword = text;
            } else if ("networkType".equals(currentTag)) {
              // valueOf throws IllegalArgumentException for a name that matches no constant, which
              // aborts the whole read.
              networkType = NetworkType.valueOf(text);
            } else if ("httpMethod".equals(currentTag)) {
              httpMethod = HttpMethod.valueOf(text);
            } else if ("httpContentType".equals(currentTag)) {
              httpContentType = ContentType.valueOf(text);
            } else if ("contentType".equals(currentTag)) {
              contentType = text;
            } else if ("generalTextData".equals(currentTag)) {
              generalTextData = text;
            } else if ("formFieldList".equals(currentTag)) {
              formFieldList = text;
            } else if ("uploadFieldName".equals(currentTag)) {
              uploadFieldName = text;
            } else if ("uploadFilePath".equals(currentTag)) {
              uploadFilePath = text;
            } else if ("binaryContentType".equals(currentTag)) {
              binaryContentType = text;
            } else if ("binaryFilePath".equals(currentTag)) {
              binaryFilePath = text;
            } else if ("timeout".equals(currentTag)) {
              // Parsed with the same bounds, 100 and Integer.MAX_VALUE, and the same 60000
              // fallback that the editor uses.
              timeoutMillis = EditTextValidator.parseLongInRange(text, 100L, Integer.MAX_VALUE, 60000L);
            } else if ("setCustomHTTPHeaders".equals(currentTag)) {
              customHeadersEnabled = Boolean.parseBoolean(text);
            } else if ("customHTTPHeaders".equals(currentTag)) {
              customHeaders = text;
            } else if ("storeInVariable".equals(currentTag)) {
              storeInVariable = Boolean.parseBoolean(text);
            } else if ("variable".equals(currentTag)) {
              variable = text;
            } else if ("encoding".equals(currentTag)) {
              encoding = text;
            } else if ("path".equals(currentTag)) {
              path = text;
            } else if ("followRedirects".equals(currentTag)) {
              followRedirects = Boolean.parseBoolean(text);
            } else if ("skipConnectivityCheck".equals(currentTag)) {
              skipConnectivityCheck = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // The closing action element ends the read and leaves the parser on that end tag for the
          // caller.
          if ("action".equals(parser.getName())) {
            return;
          }
          currentTag = null;
          break;
      }
    }
  }

  /**
   * Removes the stored basic-auth password entry for the current name from the ActionHTTPRequest
   * preferences. Errors are only logged.
   */
  public void clearStoredPassword(ActionManagerService actionManagerService) {
    try {
      SharedPreferences.Editor localVariablesEdit = actionManagerService.getSharedPreferences("ActionHTTPRequest", Context.MODE_PRIVATE).edit();
      localVariablesEdit.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
      PreferencesUtils.saveEditor(localVariablesEdit);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(HttpRequestAction.this), e);
      }
    }
  }

  /**
   * Builds the editor. It inflates the layout into actionEditor, fills the widgets from
   * actionToEdit or from defaults for a new action, attaches script helpers, and wires listeners
   * that keep section visibility and the default name in step with the input. No field is written
   * here; readEditorView copies the widgets back when saving.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup actionEditor, ActionConfig actionToEdit) {
    LayoutInflater layoutInflater = ((LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    layoutInflater.inflate(R.layout.action_http_request, actionEditor);

    final EditText urlEditText = (EditText) actionEditor.findViewById(R.id.url_edit_text);
    final CheckBox verifyCertificatesCheckBox = (CheckBox) actionEditor.findViewById(R.id.verify_certificates_check_box);
    final CheckBox basicAuthCheckBox = (CheckBox) actionEditor.findViewById(R.id.basic_authentication_check_box);
    final LinearLayout basicAuthLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.basic_authentication_linear_layout);
    final EditText usernameEditText = (EditText) actionEditor.findViewById(R.id.username_edit_text);
    final EditText passwordEditText = (EditText) actionEditor.findViewById(R.id.password_edit_text);

    final CheckBox clientCertCheckBox = (CheckBox) actionEditor.findViewById(R.id.client_cert_check_box);
    final LinearLayout clientCertLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.client_cert_linear_layout);
    final EditText clientCertPathEditText = (EditText) actionEditor.findViewById(R.id.client_cert_path_edit_text);
    final Button clientCertPathPickerButton = (Button) actionEditor.findViewById(R.id.client_cert_path_picker_button);
    final EditText clientCertPasswordEditText = (EditText) actionEditor.findViewById(R.id.client_cert_password_edit_text);

    final Spinner networkTypeSpinner = (Spinner) actionEditor.findViewById(R.id.network_type_spinner);
    final Spinner httpMethodSpinner = (Spinner) actionEditor.findViewById(R.id.http_method_spinner);
    final LinearLayout uploadEntityLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.upload_entity_linear_layout);
    final Spinner httpContentTypeSpinner = (Spinner) actionEditor.findViewById(R.id.http_content_type_spinner);
    final LinearLayout generalTextDataLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.general_text_data_linear_layout);
    final EditText contentTypeEditText = (EditText) actionEditor.findViewById(R.id.content_type_edit_text);
    final EditText generalTextDataEditText = (EditText) actionEditor.findViewById(R.id.general_text_data_edit_text);
    final LinearLayout xWwwFormUrlencodedLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.x_www_form_urlencoded_linear_layout);
    final EditText formFieldListEditText = (EditText) actionEditor.findViewById(R.id.form_field_list_edit_text);
    final LinearLayout uploadFormDataLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.upload_form_data_linear_layout);
    final EditText uploadFieldNameEditText = (EditText) actionEditor.findViewById(R.id.upload_field_name_edit_text);
    final EditText uploadFilePathEditText = (EditText) actionEditor.findViewById(R.id.upload_file_path_edit_text);
    final Button uploadFilePickerButton = (Button) actionEditor.findViewById(R.id.upload_file_picker_button);

    final LinearLayout binaryDataLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.binary_data_linear_layout);
    final EditText binaryContentTypeEditText = (EditText) actionEditor.findViewById(R.id.binary_content_type_edit_text);
    final EditText binaryFilePathEditText = (EditText) actionEditor.findViewById(R.id.binary_file_path_edit_text);
    final Button binaryFilePickerButton = (Button) actionEditor.findViewById(R.id.binary_file_picker_button);

    final EditText timeoutEditText = (EditText) actionEditor.findViewById(R.id.timeout_edit_text);
    final CheckBox setCustomHTTPHeadersCheckBox = (CheckBox) actionEditor.findViewById(R.id.set_custom_http_headers_check_box);
    final EditText customHTTPHeadersEditText = (EditText) actionEditor.findViewById(R.id.custom_http_headers_edit_text);

    final RadioButton storeInVariableRadioButton = (RadioButton) actionEditor.findViewById(R.id.store_in_variable_radio_button);
    final RadioButton storeInFileRadioButton = (RadioButton) actionEditor.findViewById(R.id.store_in_file_radio_button);
    final LinearLayout variableLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.variable_linear_layout);
    final EditText variableEditText = (EditText) actionEditor.findViewById(R.id.variable_edit_text);
    final EditText encodingEditText = (EditText) actionEditor.findViewById(R.id.encoding_edit_text);
    final Button encodingPickerButton = (Button) actionEditor.findViewById(R.id.encoding_picker_button);
    final LinearLayout fileLinearLayout = (LinearLayout) actionEditor.findViewById(R.id.file_linear_layout);
    final EditText filePathEditText = (EditText) actionEditor.findViewById(R.id.file_path_edit_text);
    final Button filePickerButton = (Button) actionEditor.findViewById(R.id.file_picker_button);

    // The network type and content type spinners are filled by SpinnerUtils. The method spinner is
    // built inline from HttpMethod.values() with the raw constant names, so its positions equal
    // the ordinals.
    SpinnerUtils.populateEnumSpinner(actionActivity, networkTypeSpinner, "NetworkType.", NetworkType.class);
    {
      SpinnerAdapter spinnerAdapter;
      {
        HttpRequestAction.HttpMethod[] list = HttpRequestAction.HttpMethod.values();
        String[] nameList = new String[list.length];
        for (int i = 0, listLength = list.length; i < listLength; i++) {
          HttpMethod requestMethod = list[i];
          nameList[i] = requestMethod.name();
        }
        spinnerAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item,
            nameList);
      }
      ((ArrayAdapter) spinnerAdapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      httpMethodSpinner.setAdapter(spinnerAdapter);
    }
    SpinnerUtils.populateEnumSpinner(actionActivity, httpContentTypeSpinner, "HTTPContentType.", ContentType.class);

    final CheckBox followRedirectsCheckBox = (CheckBox) actionEditor.findViewById(R.id.follow_redirects_check_box);

    final CheckBox skipConnectivityCheckCheckBox = (CheckBox) actionEditor.findViewById(R.id.skip_connectivity_check_check_box);

    // Anything that is not an HttpRequestAction, including null, is treated as a new action and
    // gets defaults.
    if (actionToEdit instanceof HttpRequestAction) {
      HttpRequestAction action = (HttpRequestAction) actionToEdit;

      urlEditText.setText(String.valueOf(action.url));
      verifyCertificatesCheckBox.setChecked(action.verifyCertificates);
      basicAuthCheckBox.setChecked(action.basicAuth);
      usernameEditText.setText(action.username);
      passwordEditText.setText(action.password);

      clientCertCheckBox.setChecked(action.clientCertEnabled);
      clientCertPathEditText.setText(action.clientCertPath);
      clientCertPasswordEditText.setText(action.clientCertPassword);

      // Selections are set by ordinal, matching the values()[position] lookups in the listeners
      // and in readEditorView.
      networkTypeSpinner.setSelection(action.networkType.ordinal());
      httpMethodSpinner.setSelection(action.httpMethod.ordinal());
      httpContentTypeSpinner.setSelection(action.httpContentType.ordinal());
      contentTypeEditText.setText(action.contentType);
      generalTextDataEditText.setText(action.generalTextData);
      formFieldListEditText.setText(action.formFieldList);
      uploadFieldNameEditText.setText(action.uploadFieldName);
      uploadFilePathEditText.setText(action.uploadFilePath);
      binaryContentTypeEditText.setText(action.binaryContentType);
      binaryFilePathEditText.setText(action.binaryFilePath);
      timeoutEditText.setText(DurationFormatter.format(action.timeoutMillis));
      setCustomHTTPHeadersCheckBox.setChecked(action.customHeadersEnabled);
      customHTTPHeadersEditText.setText(action.customHeaders);
      if (action.storeInVariable) {
        storeInVariableRadioButton.setChecked(true);
      } else {
        storeInFileRadioButton.setChecked(true);
      }
      variableEditText.setText(action.variable);
      encodingEditText.setText(action.encoding);
      filePathEditText.setText(action.path);
      followRedirectsCheckBox.setChecked(action.followRedirects);
      skipConnectivityCheckCheckBox.setChecked(action.skipConnectivityCheck);
    } else {
      // New actions start with these defaults: form-encoded body preselected, a sample form list,
      // a 60000 ms timeout, storage in the response variable, and Download/file.bin on external
      // storage as the file target.
      urlEditText.setText("http://");
      verifyCertificatesCheckBox.setChecked(true);
      basicAuthCheckBox.setChecked(false);
      usernameEditText.setText("");
      passwordEditText.setText("");

      clientCertCheckBox.setChecked(false);
      clientCertPathEditText.setText("");
      clientCertPasswordEditText.setText("");

      networkTypeSpinner.setSelection(NetworkType.DEFAULT.ordinal());
      httpMethodSpinner.setSelection(HttpRequestAction.HttpMethod.GET.ordinal());
      httpContentTypeSpinner.setSelection(ContentType.X_WWW_FORM_URLENCODED.ordinal());
      contentTypeEditText.setText("text/plain");
      generalTextDataEditText.setText("");
      formFieldListEditText.setText("Lastname=XYZ,Firstname=ABC");
      uploadFieldNameEditText.setText("upload_field");
      uploadFilePathEditText.setText("");
      binaryContentTypeEditText.setText("application/octet-stream");
      binaryFilePathEditText.setText(binaryFilePath);
      timeoutEditText.setText(DurationFormatter.format(60000));
      setCustomHTTPHeadersCheckBox.setChecked(false);
      customHTTPHeadersEditText.setText("");
      storeInVariableRadioButton.setChecked(true);
      variableEditText.setText(Variables.RESPONSE.getKey());
      encodingEditText.setText("");
      filePathEditText.setText(new VirtualFile(new VirtualFile(Environment.getExternalStorageDirectory(), "Download"), "file.bin").getPath());
      followRedirectsCheckBox.setChecked(true);
      skipConnectivityCheckCheckBox.setChecked(false);
    }

    // Script helpers go only on text fields that accept variables and functions; the two password
    // fields and the timeout field get none.
    ScriptHelper.attach(actionActivity.getApplicationContext(), urlEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), usernameEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), clientCertPathEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), contentTypeEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), generalTextDataEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), formFieldListEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), uploadFieldNameEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), uploadFilePathEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), customHTTPHeadersEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), encodingEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), binaryContentTypeEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), binaryFilePathEditText);

    // Sets visibility once, so only the sections that apply to the loaded settings show before any
    // listener fires.
    updateVisibility(basicAuthCheckBox, basicAuthLinearLayout, clientCertCheckBox, clientCertLinearLayout, httpMethodSpinner, uploadEntityLinearLayout, httpContentTypeSpinner, generalTextDataLinearLayout, xWwwFormUrlencodedLinearLayout, uploadFormDataLinearLayout, binaryDataLinearLayout, setCustomHTTPHeadersCheckBox, customHTTPHeadersEditText, storeInVariableRadioButton, variableLinearLayout, fileLinearLayout);

    // Changing the method or the content type reapplies visibility and rebuilds the default name
    // from the current widget values. Both spinner listeners do identical work.
    OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateVisibility(basicAuthCheckBox, basicAuthLinearLayout, clientCertCheckBox, clientCertLinearLayout, httpMethodSpinner, uploadEntityLinearLayout, httpContentTypeSpinner, generalTextDataLinearLayout, xWwwFormUrlencodedLinearLayout, uploadFormDataLinearLayout, binaryDataLinearLayout, setCustomHTTPHeadersCheckBox, customHTTPHeadersEditText, storeInVariableRadioButton, variableLinearLayout, fileLinearLayout);
        actionActivity.setDefaultName(buildDefaultName(actionActivity, urlEditText.getText().toString(), HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()], ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()], contentTypeEditText.getText().toString(), generalTextDataEditText.getText().toString(), formFieldListEditText.getText().toString(), uploadFilePathEditText.getText().toString(), binaryContentTypeEditText.getText().toString(), binaryFilePathEditText.getText().toString(), storeInVariableRadioButton.isChecked(), EditTextValidator.validateVariableName(variableEditText, true), filePathEditText.getText().toString()));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };
    httpMethodSpinner.setOnItemSelectedListener(onItemSelectedListener);

    OnItemSelectedListener httpContentTypeSpinnerOnItemSelectedListener = new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateVisibility(basicAuthCheckBox, basicAuthLinearLayout, clientCertCheckBox, clientCertLinearLayout, httpMethodSpinner, uploadEntityLinearLayout, httpContentTypeSpinner, generalTextDataLinearLayout, xWwwFormUrlencodedLinearLayout, uploadFormDataLinearLayout, binaryDataLinearLayout, setCustomHTTPHeadersCheckBox, customHTTPHeadersEditText, storeInVariableRadioButton, variableLinearLayout, fileLinearLayout);
        actionActivity.setDefaultName(buildDefaultName(actionActivity, urlEditText.getText().toString(), HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()], ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()], contentTypeEditText.getText().toString(), generalTextDataEditText.getText().toString(), formFieldListEditText.getText().toString(), uploadFilePathEditText.getText().toString(), binaryContentTypeEditText.getText().toString(), binaryFilePathEditText.getText().toString(), storeInVariableRadioButton.isChecked(), EditTextValidator.validateVariableName(variableEditText, true), filePathEditText.getText().toString()));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };
    httpContentTypeSpinner.setOnItemSelectedListener(httpContentTypeSpinnerOnItemSelectedListener);

    // Shared by the three check boxes and the two storage radio buttons, since each one can show
    // or hide a section and change the label.
    OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateVisibility(basicAuthCheckBox, basicAuthLinearLayout, clientCertCheckBox, clientCertLinearLayout, httpMethodSpinner, uploadEntityLinearLayout, httpContentTypeSpinner, generalTextDataLinearLayout, xWwwFormUrlencodedLinearLayout, uploadFormDataLinearLayout, binaryDataLinearLayout, setCustomHTTPHeadersCheckBox, customHTTPHeadersEditText, storeInVariableRadioButton, variableLinearLayout, fileLinearLayout);
        actionActivity.setDefaultName(buildDefaultName(actionActivity, urlEditText.getText().toString(), HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()], ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()], contentTypeEditText.getText().toString(), generalTextDataEditText.getText().toString(), formFieldListEditText.getText().toString(), uploadFilePathEditText.getText().toString(), binaryContentTypeEditText.getText().toString(), binaryFilePathEditText.getText().toString(), storeInVariableRadioButton.isChecked(), EditTextValidator.validateVariableName(variableEditText, true), filePathEditText.getText().toString()));
      }
    };
    basicAuthCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    clientCertCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    setCustomHTTPHeadersCheckBox.setOnCheckedChangeListener(checkedChangeListener);

    // Checks the timeout text on every edit, with the same bounds and fallback that readEditorView
    // applies when saving.
    timeoutEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        EditTextValidator.readDurationInRange(timeoutEditText, 100, Integer.MAX_VALUE, 60000L);
      }
    });

    storeInVariableRadioButton.setOnCheckedChangeListener(checkedChangeListener);
    storeInFileRadioButton.setOnCheckedChangeListener(checkedChangeListener);

    // Text edits affect only the label, not visibility, so this watcher skips updateVisibility.
    SimpleTextWatcher nameChangedTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, urlEditText.getText().toString(), HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()], ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()], contentTypeEditText.getText().toString(), generalTextDataEditText.getText().toString(), formFieldListEditText.getText().toString(), uploadFilePathEditText.getText().toString(), binaryContentTypeEditText.getText().toString(), binaryFilePathEditText.getText().toString(), storeInVariableRadioButton.isChecked(), EditTextValidator.validateVariableName(variableEditText, true), filePathEditText.getText().toString()));
      }
    };

    // Each picker opens FilePickerActivity with the current path and its own request code: 9 for
    // the upload file, 10 for the binary file, 11 for the output file, 12 for the client
    // certificate. onActivityResult routes results by these codes.
    uploadFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        intent.putExtra("selectedFile", uploadFilePathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
      }
    });

    binaryFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        intent.putExtra("selectedFile", binaryFilePathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 10);
      }
    });

    // The chosen encoding is written straight into the field. Encoding is not part of the default
    // name, so no watcher is attached to it.
    encodingPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EncodingPicker.showEncodingPicker(actionActivity, encodingEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String newValue) {
            encodingEditText.setText(newValue);
          }
        });
      }
    });

    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        intent.putExtra("selectedFile", filePathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 11);
      }
    });

    clientCertPathPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        intent.putExtra("selectedFile", clientCertPathEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 12);
      }
    });

    // Fields that feed the default name rebuild it on every edit.
    urlEditText.addTextChangedListener(nameChangedTextWatcher);
    urlEditText.addTextChangedListener(nameChangedTextWatcher);
    binaryContentTypeEditText.addTextChangedListener(nameChangedTextWatcher);
    generalTextDataEditText.addTextChangedListener(nameChangedTextWatcher);
    formFieldListEditText.addTextChangedListener(nameChangedTextWatcher);
    uploadFieldNameEditText.addTextChangedListener(nameChangedTextWatcher);
    uploadFilePathEditText.addTextChangedListener(nameChangedTextWatcher);
    variableEditText.addTextChangedListener(nameChangedTextWatcher);
    filePathEditText.addTextChangedListener(nameChangedTextWatcher);

    // Sets the label once for the initial widget state.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, urlEditText.getText().toString(), HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()], ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()], contentTypeEditText.getText().toString(), generalTextDataEditText.getText().toString(), formFieldListEditText.getText().toString(), uploadFilePathEditText.getText().toString(), binaryContentTypeEditText.getText().toString(), binaryFilePathEditText.getText().toString(), storeInVariableRadioButton.isChecked(), EditTextValidator.validateVariableName(variableEditText, true), filePathEditText.getText().toString()));
  }

  /**
   * Copies a picked path into the field that matches the request code. A cancelled picker, or a
   * result without a selectedFile extra, changes nothing.
   */
  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup actionEditor, int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
      if (data != null) {
        String selectedFilePath = data.getStringExtra("selectedFile");
        if (selectedFilePath != null) {
          EditText uploadFilePathEditText = (EditText) actionEditor.findViewById(R.id.upload_file_path_edit_text);
          uploadFilePathEditText.setText(selectedFilePath);
        }
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
      if (data != null) {
        String selectedFilePath = data.getStringExtra("selectedFile");
        if (selectedFilePath != null) {
          EditText uploadFilePathEditText = (EditText) actionEditor.findViewById(R.id.binary_file_path_edit_text);
          uploadFilePathEditText.setText(selectedFilePath);
        }
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 11) {
      if (data != null) {
        String selectedFilePath = data.getStringExtra("selectedFile");
        if (selectedFilePath != null) {
          EditText valueEditText = (EditText) actionEditor.findViewById(R.id.file_path_edit_text);
          valueEditText.setText(selectedFilePath);
        }
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 12) {
      if (data != null) {
        String selectedFilePath = data.getStringExtra("selectedFile");
        if (selectedFilePath != null) {
          EditText clientCertPathEditText = (EditText) actionEditor.findViewById(R.id.client_cert_path_edit_text);
          clientCertPathEditText.setText(selectedFilePath);
        }
      }
    }
  }

  /**
   * Shows or hides each optional section from the current widget state, using GONE so hidden
   * sections take no space. It keeps no state of its own, which lets setup and every listener call
   * it freely.
   */
  private void updateVisibility(CheckBox basicAuthCheckBox, LinearLayout basicAuthLinearLayout, CheckBox clientCertCheckBox, LinearLayout clientCertLinearLayout, Spinner httpMethodSpinner, LinearLayout uploadEntityLinearLayout, Spinner httpContentTypeSpinner, LinearLayout generalTextDataLinearLayout, LinearLayout xWwwFormUrlencodedLinearLayout, LinearLayout uploadFormDataLinearLayout, LinearLayout binaryDataLinearLayout, CheckBox setCustomHTTPHeadersCheckBox, EditText customHTTPHeadersEditText, RadioButton storeInVariableRadioButton, LinearLayout variableLinearLayout, LinearLayout fileLinearLayout) {
    boolean basicAuthenticationActive = basicAuthCheckBox.isChecked();
    basicAuthLinearLayout.setVisibility(basicAuthenticationActive ? View.VISIBLE : View.GONE);

    boolean clientCertActive = clientCertCheckBox.isChecked();
    clientCertLinearLayout.setVisibility(clientCertActive ? View.VISIBLE : View.GONE);

    // The body section appears only for POST, PUT and PATCH. Inside it, exactly one of the four
    // content sections is visible, chosen by the content type spinner.
    final HttpMethod selectedHttpMethod = HttpMethod.values()[httpMethodSpinner.getSelectedItemPosition()];
    uploadEntityLinearLayout.setVisibility(selectedHttpMethod == HttpMethod.POST || selectedHttpMethod == HttpMethod.PUT || selectedHttpMethod == HttpMethod.PATCH ? View.VISIBLE : View.GONE);

    final ContentType selectedHttpContentType = ContentType.values()[httpContentTypeSpinner.getSelectedItemPosition()];
    generalTextDataLinearLayout.setVisibility(selectedHttpContentType == ContentType.GENERAL_TEXT ? View.VISIBLE : View.GONE);
    xWwwFormUrlencodedLinearLayout.setVisibility(selectedHttpContentType == ContentType.X_WWW_FORM_URLENCODED ? View.VISIBLE : View.GONE);
    uploadFormDataLinearLayout.setVisibility(selectedHttpContentType == ContentType.FORM_DATA_FILE_UPLOAD ? View.VISIBLE : View.GONE);
    binaryDataLinearLayout.setVisibility(selectedHttpContentType == ContentType.BINARY_UNENCODED ? View.VISIBLE : View.GONE);

    boolean setCustomHttpHeadersActive = setCustomHTTPHeadersCheckBox.isChecked();
    customHTTPHeadersEditText.setVisibility(setCustomHttpHeadersActive ? View.VISIBLE : View.GONE);

    // The variable and file target sections exclude each other and depend only on the variable
    // radio button.
    boolean storeInVariableActive = storeInVariableRadioButton.isChecked();
    variableLinearLayout.setVisibility(storeInVariableActive ? View.VISIBLE : View.GONE);
    variableLinearLayout.setVisibility(storeInVariableActive ? View.VISIBLE : View.GONE);
    fileLinearLayout.setVisibility(storeInVariableActive ? View.GONE : View.VISIBLE);
    fileLinearLayout.setVisibility(storeInVariableActive ? View.GONE : View.VISIBLE);
  }

  /**
   * Overwrites every field from its widget, including widgets in hidden sections. Settings of an
   * unselected body type therefore survive switching away and back.
   */
  @Override
  public void readEditorView(ViewGroup actionEditor) {
    url = ((EditText) actionEditor.findViewById(R.id.url_edit_text)).getText().toString();
    verifyCertificates = ((CheckBox) actionEditor.findViewById(R.id.verify_certificates_check_box)).isChecked();
    basicAuth = ((CheckBox) actionEditor.findViewById(R.id.basic_authentication_check_box)).isChecked();
    username = ((EditText) actionEditor.findViewById(R.id.username_edit_text)).getText().toString();
    password = ((EditText) actionEditor.findViewById(R.id.password_edit_text)).getText().toString();

    clientCertEnabled = ((CheckBox) actionEditor.findViewById(R.id.client_cert_check_box)).isChecked();
    clientCertPath = ((EditText) actionEditor.findViewById(R.id.client_cert_path_edit_text)).getText().toString();
    clientCertPassword = ((EditText) actionEditor.findViewById(R.id.client_cert_password_edit_text)).getText().toString();

    networkType = NetworkType.values()[((Spinner) actionEditor.findViewById(R.id.network_type_spinner)).getSelectedItemPosition()];
    httpMethod = HttpMethod.values()[((Spinner) actionEditor.findViewById(R.id.http_method_spinner)).getSelectedItemPosition()];
    httpContentType = ContentType.values()[((Spinner) actionEditor.findViewById(R.id.http_content_type_spinner)).getSelectedItemPosition()];
    contentType = ((EditText) actionEditor.findViewById(R.id.content_type_edit_text)).getText().toString();
    generalTextData = ((EditText) actionEditor.findViewById(R.id.general_text_data_edit_text)).getText().toString();
    formFieldList = ((EditText) actionEditor.findViewById(R.id.form_field_list_edit_text)).getText().toString();
    uploadFieldName = ((EditText) actionEditor.findViewById(R.id.upload_field_name_edit_text)).getText().toString();
    uploadFilePath = ((EditText) actionEditor.findViewById(R.id.upload_file_path_edit_text)).getText().toString();
    binaryContentType = ((EditText) actionEditor.findViewById(R.id.binary_content_type_edit_text)).getText().toString();
    binaryFilePath = ((EditText) actionEditor.findViewById(R.id.binary_file_path_edit_text)).getText().toString();
    // Parses the displayed duration text with bounds 100 and Integer.MAX_VALUE and fallback 60000.
    timeoutMillis = EditTextValidator.readDurationInRange((EditText) actionEditor.findViewById(R.id.timeout_edit_text), 100, Integer.MAX_VALUE, 60000L);
    customHeadersEnabled = ((CheckBox) actionEditor.findViewById(R.id.set_custom_http_headers_check_box)).isChecked();
    customHeaders = ((EditText) actionEditor.findViewById(R.id.custom_http_headers_edit_text)).getText().toString();
    // Only the variable radio button is read; the file button is its complement.
    storeInVariable = ((RadioButton) actionEditor.findViewById(R.id.store_in_variable_radio_button)).isChecked();
    variable = ((EditText) actionEditor.findViewById(R.id.variable_edit_text)).getText().toString();
    encoding = ((EditText) actionEditor.findViewById(R.id.encoding_edit_text)).getText().toString();
    path = ((EditText) actionEditor.findViewById(R.id.file_path_edit_text)).getText().toString();
    followRedirects = ((CheckBox) actionEditor.findViewById(R.id.follow_redirects_check_box)).isChecked();
    skipConnectivityCheck = ((CheckBox) actionEditor.findViewById(R.id.skip_connectivity_check_check_box)).isChecked();
  }

  /**
   * Value equality over the superclass state and every setting, passwords included. Booleans, the
   * long and the enums are compared before the strings.
   */
  @SuppressWarnings("SimplifiableIfStatement")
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

    HttpRequestAction that = (HttpRequestAction) o;

    if (verifyCertificates != that.verifyCertificates) {
      return false;
    }
    if (basicAuth != that.basicAuth) {
      return false;
    }
    if (clientCertEnabled != that.clientCertEnabled) {
      return false;
    }
    if (timeoutMillis != that.timeoutMillis) {
      return false;
    }
    if (customHeadersEnabled != that.customHeadersEnabled) {
      return false;
    }
    if (storeInVariable != that.storeInVariable) {
      return false;
    }
    if (followRedirects != that.followRedirects) {
      return false;
    }
    if (skipConnectivityCheck != that.skipConnectivityCheck) {
      return false;
    }
    if (!url.equals(that.url)) {
      return false;
    }
    if (!username.equals(that.username)) {
      return false;
    }
    if (!password.equals(that.password)) {
      return false;
    }
    if (!clientCertPath.equals(that.clientCertPath)) {
      return false;
    }
    if (!clientCertPassword.equals(that.clientCertPassword)) {
      return false;
    }
    if (networkType != that.networkType) {
      return false;
    }
    if (httpMethod != that.httpMethod) {
      return false;
    }
    if (httpContentType != that.httpContentType) {
      return false;
    }
    if (!contentType.equals(that.contentType)) {
      return false;
    }
    if (!generalTextData.equals(that.generalTextData)) {
      return false;
    }
    if (!formFieldList.equals(that.formFieldList)) {
      return false;
    }
    if (!uploadFieldName.equals(that.uploadFieldName)) {
      return false;
    }
    if (!uploadFilePath.equals(that.uploadFilePath)) {
      return false;
    }
    if (!binaryContentType.equals(that.binaryContentType)) {
      return false;
    }
    if (!binaryFilePath.equals(that.binaryFilePath)) {
      return false;
    }
    if (!customHeaders.equals(that.customHeaders)) {
      return false;
    }
    if (!variable.equals(that.variable)) {
      return false;
    }
    if (!encoding.equals(that.encoding)) {
      return false;
    }
    return path.equals(that.path);
  }

  /**
   * Combines the superclass hash with every field that equals compares, using the multiply-by-31
   * scheme, so equal actions get equal hashes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + url.hashCode();
    result = 31 * result + (verifyCertificates ? 1 : 0);
    result = 31 * result + (basicAuth ? 1 : 0);
    result = 31 * result + username.hashCode();
    result = 31 * result + password.hashCode();
    result = 31 * result + (clientCertEnabled ? 1 : 0);
    result = 31 * result + clientCertPath.hashCode();
    result = 31 * result + clientCertPassword.hashCode();
    result = 31 * result + networkType.hashCode();
    result = 31 * result + httpMethod.hashCode();
    result = 31 * result + httpContentType.hashCode();
    result = 31 * result + contentType.hashCode();
    result = 31 * result + generalTextData.hashCode();
    result = 31 * result + formFieldList.hashCode();
    result = 31 * result + uploadFieldName.hashCode();
    result = 31 * result + uploadFilePath.hashCode();
    result = 31 * result + binaryContentType.hashCode();
    result = 31 * result + binaryFilePath.hashCode();
    // Folds the long into an int the same way Long.hashCode does. 60000 has no high bits, so it
    // contributes 60000.
    result = 31 * result + (int) (timeoutMillis ^ (timeoutMillis >>> 32));
    result = 31 * result + (customHeadersEnabled ? 1 : 0);
    result = 31 * result + customHeaders.hashCode();
    result = 31 * result + (storeInVariable ? 1 : 0);
    result = 31 * result + variable.hashCode();
    result = 31 * result + encoding.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + (followRedirects ? 1 : 0);
    result = 31 * result + (skipConnectivityCheck ? 1 : 0);
    return result;
  }

  /**
   * Search covers the name and the text settings, but neither password field.
   */
  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    return matcher.matches(getName(), url, username, clientCertPath, contentType, generalTextData, formFieldList, uploadFieldName, uploadFilePath, binaryContentType, binaryFilePath, customHeaders, variable, encoding, path);
  }

  /**
   * Declares the variables a run writes: the configured response variable as a string, the status
   * code and the error message. The header_* variables set in onFinished are not listed.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> requiredVariables = super.getVariables();
    requiredVariables.add(new SettingKey(variable, SettingKey.ValueType.STRING));
    requiredVariables.add(Variables.STATUS_CODE);
    requiredVariables.add(Variables.ERROR_MESSAGE);
    return requiredVariables;
  }

  /**
   * Offers encodeURL and encodeURLForm as insertion hints, each given as an opening and a closing
   * affix.
   */
  @Override
  public ArrayList<AffixWrapper> getEntries() {
    final ArrayList<AffixWrapper> functionHints = new ArrayList<>();
    functionHints.add(new AffixWrapper("encodeURL(", ")"));
    functionHints.add(new AffixWrapper("encodeURLForm(", ")"));
    return functionHints;
  }
}
