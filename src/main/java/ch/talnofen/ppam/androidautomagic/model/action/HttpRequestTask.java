/*
 * Performs one configured HTTP request in the background and reports the outcome to the running
 * flow. fetchUrl resolves flow variables in the settings and optionally waits for connectivity. It
 * then loops over up to five connections to follow redirects, sends the body, and streams the
 * response into memory or a file. The status code, response headers and any response-phase error
 * go into fields that onFinished copies into flow variables before calling flow.actionFinished.
 * Exceptions from before the response phase are not caught in fetchUrl; onFinished's catch block
 * reports any Throwable it meets as the action's error.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import static ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction.getErrorMessage;
import static ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction.logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.HttpConnectionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.NullChecks;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Background job for one execution of an HttpRequestAction. The constructor only stores
 * references, and start() in execute begins the work. The result string is the decoded body in
 * variable mode, otherwise null.
 */
class HttpRequestTask extends BackgroundTask2<String> {

  final HttpRequestAction action;
  final FlowContext flowContext;
  final Flow flow;
  final ActionManagerService service;
  final FlowConnection flowConnection;
  final FlowItem flowItem;
  final ExecutionContext executionContext;
  /**
   * resolvedVariable is needed again in onFinished; resolvedEncoding is set and read inside
   * fetchUrl.
   */
  private String resolvedVariable;
  private String resolvedEncoding;
  /**
   * Set by the response-phase catch in fetchUrl or, failing that, by onFinished's catch block.
   * Null means no error was recorded.
   */
  private String errorMessage;
  /**
   * Stays -1 when no status code was obtained, and onFinished then writes -1 into the status
   * variable.
   */
  private int responseCode = -1;
  /**
   * Header name mapped to a String for one value, a List for several, or null for none. It stays
   * null until a response arrives and is rebuilt for every response, so after redirects it holds
   * the last response's headers.
   */
  public LinkedHashMap<String, Object> responseHeaders;

  HttpRequestTask(HttpRequestAction action, FlowContext flowContext, Flow flow, ActionManagerService service, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
    this.action = action;
    this.flowContext = flowContext;
    this.flow = flow;
    this.service = service;
    this.flowConnection = flowConnection;
    this.flowItem = flowItem;
    this.executionContext = executionContext;
  }

  /**
   * The returned value is the result onFinished reads through getResult.
   */
  @Override
  public String doInBackground() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    return fetchUrl();
  }

  /**
   * Runs the whole exchange and returns the decoded body in variable mode, otherwise null. A
   * malformed URL, a missing upload file, a failed network wait, and connection or write errors
   * propagate to the caller. Failures while reading the response are captured into errorMessage
   * instead.
   */
  public String fetchUrl() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    // Most settings are resolved against the flow context once, before any network activity. The
    // basic-auth credentials and the client certificate path and password are resolved again on
    // each loop pass.
    String resolvedUrl = VariableResolver.formatWithFlowContext(flowContext, action.url);
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, action) + " url = " + resolvedUrl);
    }

    String resolvedContentType = VariableResolver.formatWithFlowContext(flowContext, action.contentType);
    String resolvedBinaryContentType = VariableResolver.formatWithFlowContext(flowContext, action.binaryContentType);
    String resolvedFormFieldList = VariableResolver.formatWithFlowContext(flowContext, action.formFieldList);
    String resolvedUploadFieldName = VariableResolver.formatWithFlowContext(flowContext, action.uploadFieldName);
    String resolvedUploadFilePath = VariableResolver.formatWithFlowContext(flowContext, action.uploadFilePath);
    String resolvedGeneralTextData = VariableResolver.formatWithFlowContext(flowContext, action.generalTextData);
    String resolvedBinaryFilePath = VariableResolver.formatWithFlowContext(flowContext, action.binaryFilePath);

    // Only the settings of the chosen body type are logged, and only for methods that carry a
    // body.
    if (action.httpMethod == HttpRequestAction.HttpMethod.POST || action.httpMethod == HttpRequestAction.HttpMethod.PUT || action.httpMethod == HttpRequestAction.HttpMethod.PATCH) {
      if (action.httpContentType == HttpRequestAction.ContentType.GENERAL_TEXT) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " contentType = " + resolvedContentType);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.GENERAL_TEXT) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " generalTextData = " + resolvedGeneralTextData);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.X_WWW_FORM_URLENCODED) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " formFieldList = " + resolvedFormFieldList);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.FORM_DATA_FILE_UPLOAD) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " uploadFieldName = " + resolvedUploadFieldName);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.FORM_DATA_FILE_UPLOAD) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " uploadFilePath = " + resolvedUploadFilePath);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.BINARY_UNENCODED) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " contentType = " + resolvedBinaryContentType);
        }
      }
      if (action.httpContentType == HttpRequestAction.ContentType.BINARY_UNENCODED) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, action) + " binaryFilePath = " + resolvedBinaryFilePath);
        }
      }
    }

    // The variable, encoding and path are always resolved, but each is logged only in the storage
    // mode that uses it.
    resolvedVariable = VariableResolver.formatWithFlowContext(flowContext, action.variable);
    if (action.storeInVariable) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, action) + " variable = " + resolvedVariable);
      }
    }
    resolvedEncoding = VariableResolver.formatWithFlowContext(flowContext, action.encoding);
    if (action.storeInVariable) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, action) + " encoding = " + resolvedEncoding);
      }
    }
    String resolvedPath = VariableResolver.formatWithFlowContext(flowContext, action.path);
    if (!action.storeInVariable) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, action) + " path = " + resolvedPath);
      }
    }

    // Stays empty when custom headers are off; the header loop below is guarded by the same flag.
    String resolvedCustomHTTPHeaders = "";
    if (action.customHeadersEnabled) {
      resolvedCustomHTTPHeaders = VariableResolver.formatWithFlowContext(flowContext, action.customHeaders);
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, action) + " customHTTPHeaders = " + resolvedCustomHTTPHeaders);
      }
    }

    // Passes a 10000 ms limit to NetworkUtils.waitForNetwork. A false result fails the action with
    // the localized not-available message before any URL is opened.
    if (!action.skipConnectivityCheck && !NetworkUtils.waitForNetwork(service, 10000)) {
      throw new ActionException(service.getString(R.string.network_not_available));
    }

    // With redirects enabled there are up to five passes: the first request plus four manual hops.
    // A 3xx on the fifth pass is treated as the final response and its body is read. With
    // redirects off there is one pass.
    int maxNumTries = action.followRedirects ? 5 : 1;
    String currentUrl = resolvedUrl;
    // Parsed once so that every redirect target can be compared with it before credentials are
    // forwarded.
    URL originalUrl = new URL(resolvedUrl);
    for (int i = 0; i < maxNumTries; i++) {
      URL requestUrl = new URL(currentUrl);
      HttpURLConnection urlConnection = openConnection(requestUrl);
      // Credentials go out on the first pass. After a redirect they go only to the same host,
      // compared ignoring case, and never from https down to plain http. A redirect from https on
      // host a to http on host a, or to any host b, drops the Basic header and any custom
      // Authorization or Cookie header.
      boolean credentialsAllowed = i == 0 || isCredentialTarget(originalUrl, requestUrl);
      if (action.basicAuth && credentialsAllowed) {
        String usernameAndPassword = VariableResolver.formatWithFlowContext(flowContext, action.username) + ':' + VariableResolver.formatWithFlowContext(flowContext, action.password);
        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(usernameAndPassword.getBytes(), 2));
      }
      // Both timeouts use the same value. The int cast relies on the editor and XML readers
      // keeping the value within Integer.MAX_VALUE.
      urlConnection.setConnectTimeout((int) action.timeoutMillis);
      urlConnection.setReadTimeout((int) action.timeoutMillis);
      urlConnection.setInstanceFollowRedirects(action.followRedirects);

      if (!action.verifyCertificates) {
        HttpConnectionUtils.disableCertificateChecks(urlConnection);
      }

      // The PKCS12 store is read from the resolved path on every pass, and its keys are offered
      // for client authentication. An empty or null password is passed as null to both load and
      // init. The SSLContext gets null trust managers and a null random source, so platform
      // defaults apply, and it is attached only to https connections.
      if (action.clientCertEnabled) {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String resolvedClientCertPath = VariableResolver.formatWithFlowContext(flowContext, action.clientCertPath);
        String resolvedClientCertPassword = VariableResolver.formatWithFlowContext(flowContext, action.clientCertPassword);
        keyStore.load(new VirtualFile(resolvedClientCertPath).openInputStream(), resolvedClientCertPassword == null || "".equals(resolvedClientCertPassword) ? null : resolvedClientCertPassword.toCharArray());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, resolvedClientCertPassword == null || "".equals(resolvedClientCertPassword) ? null : resolvedClientCertPassword.toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(keyManagers, null, null);
        if (urlConnection instanceof HttpsURLConnection) {
          ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
      }

      InputStream in = null;
      OutputStream out = null;
      try {
        urlConnection.setRequestMethod(action.httpMethod.name());
        if (action.httpMethod.hasRequestBody()) {
          urlConnection.setDoOutput(true);
        }
        urlConnection.setDoInput(true);
        // The boundary is the current time in hex; for example, 1000 ms gives 3e8. It is built for
        // every request but used only in multipart uploads.
        String formDataBoundary = Long.toHexString(System.currentTimeMillis());
        StringBuilder multiPartOutputHead = new StringBuilder(100);
        StringBuilder multiPartOutputFoot = new StringBuilder(100);
        // Both files are wrapped even when unused; only the matching body branch checks
        // readability.
        VirtualFile uploadFile = new VirtualFile(resolvedUploadFilePath);
        VirtualFile binaryFile = new VirtualFile(resolvedBinaryFilePath);

        final String entityStr;
        if (action.httpMethod.hasRequestBody()) {
          if (action.httpContentType == HttpRequestAction.ContentType.GENERAL_TEXT) {
            urlConnection.addRequestProperty("Content-Type", resolvedContentType);
            entityStr = resolvedGeneralTextData;
          } else if (action.httpContentType == HttpRequestAction.ContentType.X_WWW_FORM_URLENCODED) {
            // Values are URL-encoded as UTF-8, names are copied as they are, and items are joined
            // with '&'. Items Lastname=XYZ and Firstname=A B give Lastname=XYZ&Firstname=A+B. An
            // item without '=', such as flag, becomes flag=.
            ArrayList<String> list = ListParser.parseLine(resolvedFormFieldList);
            StringBuilder entityStrBuf = new StringBuilder(resolvedFormFieldList.length() + 10);

            for (int li = 0; li < list.size(); li++) {
              String item = list.get(li);
              int index = item.indexOf('=');
              if (index == -1) {
                entityStrBuf.append(item).append('=');
              } else {
                entityStrBuf
                    .append(item.substring(0, index))
                    .append('=')
                    .append(URLEncoder.encode(item.substring(index + 1), "UTF-8"));
              }
              if (li < list.size() - 1) {
                entityStrBuf.append('&');
              }
            }
            entityStr = entityStrBuf.toString();
          } else if (action.httpContentType == HttpRequestAction.ContentType.FORM_DATA_FILE_UPLOAD) {
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + formDataBoundary);
            entityStr = null;
            if (!uploadFile.canRead()) {
              throw new ActionException("File " + uploadFile + "does not exist or can not be accessed");
            }

            // The part header names the form field and the file's base name. The part type is
            // guessed from the file name and falls back to application/octet-stream when no type
            // is known.
            String fileName = PathUtils.getFileName(resolvedUploadFilePath);
            multiPartOutputHead.append("--").append(formDataBoundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(resolvedUploadFieldName).append("\";filename=\"").append(fileName).append("\"").append("\r\n");
            String mimeType = (String) NullChecks.defaultIfNull(URLConnection.guessContentTypeFromName(fileName), "application/octet-stream");
            multiPartOutputHead.append("Content-Type: ").append(mimeType).append("\r\n").append("\r\n");
            multiPartOutputFoot.append("\r\n").append("--").append(formDataBoundary).append("--").append("\r\n");

            // The length is declared before connecting, so it must equal the bytes written later:
            // the UTF-8 size of the head, plus the file size, plus the foot. A 120-byte head, a
            // 5000-byte file and a 3-digit boundary (foot of 2+2+3+2+2 = 11 bytes) give 5131.
            long multipartLength = multiPartOutputHead.toString().getBytes("UTF-8").length + uploadFile.length() + multiPartOutputFoot.toString().getBytes("UTF-8").length;
            ContentLengthUtils.setContentLength(multipartLength, urlConnection);
          } else if (action.httpContentType == HttpRequestAction.ContentType.BINARY_UNENCODED) {
            urlConnection.addRequestProperty("Content-Type", resolvedBinaryContentType);
            entityStr = null;
            if (!binaryFile.canRead()) {
              throw new ActionException("File " + binaryFile + "does not exist or can not be accessed");
            }
            // The file's length is declared up front, and its bytes are copied after connect().
            ContentLengthUtils.setContentLength(binaryFile.length(), urlConnection);
          } else {
            entityStr = null;
          }
        } else {
          entityStr = null;
        }
        // User-Agent is set before the custom headers, so a custom User-Agent line replaces it. In
        // the same way, a custom Authorization line replaces the Basic header on passes where
        // credentials are allowed.
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Automagic)");
        if (action.customHeadersEnabled) {
          for (String customHeaderLine : resolvedCustomHTTPHeaders.split("\\n")) {
            int colonIndex = customHeaderLine.indexOf(':');
            if (colonIndex != -1) {
              String headerName = customHeaderLine.substring(0, colonIndex).trim();
              if (!credentialsAllowed && ("Authorization".equalsIgnoreCase(headerName) || "Cookie".equalsIgnoreCase(headerName))) {
                continue;
              }
              // The line is split at its first colon, and one leading space after the colon is
              // dropped, so X-Token: a:b sets X-Token to a:b. Lines without a colon are ignored.
              urlConnection.setRequestProperty(customHeaderLine.substring(0, colonIndex).trim(), customHeaderLine.substring(colonIndex + 1).startsWith(" ") ? customHeaderLine.substring(colonIndex + 2) : customHeaderLine.substring(colonIndex + 1));
            }
          }
        }

        urlConnection.connect();

        // Bodies are written after connect(). A multipart upload sends head, file and foot in that
        // order. Both file modes copy through copyCancellable with a condition that becomes true
        // once the flow is stopped. out is set to null after closing so that the finally block
        // does not close it again.
        if (action.httpMethod.hasRequestBody() && action.httpContentType == HttpRequestAction.ContentType.FORM_DATA_FILE_UPLOAD) {
          out = urlConnection.getOutputStream();
          out.write(multiPartOutputHead.toString().getBytes("UTF-8"));
          FileUtils.copyCancellable(uploadFile.openInputStream(), out, new Condition() {
            @Override
            public boolean isMet() {
              return flowContext.isStopped();
            }
          });
          out.write(multiPartOutputFoot.toString().getBytes("UTF-8"));
          out.flush();
          out.close();
          out = null;
        } else if (action.httpMethod.hasRequestBody() && action.httpContentType == HttpRequestAction.ContentType.BINARY_UNENCODED) {
          out = urlConnection.getOutputStream();
          FileUtils.copyCancellable(binaryFile.openInputStream(), out, new Condition() {
            @Override
            public boolean isMet() {
              return flowContext.isStopped();
            }
          });
          out.flush();
          out.close();
          out = null;
        } else if (entityStr != null) {
          out = urlConnection.getOutputStream();
          byte[] bytes = entityStr.getBytes("UTF-8");
          out.write(bytes, 0, bytes.length);
          out.flush();
          out.close();
          out = null;
        }

        // from here on failures are stored in the error variable instead of failing the action
        try {
          // Reading the status code is the first step whose failure becomes an error message
          // rather than an exception. It is stored before the headers are read, so it survives a
          // later failure here.
          responseCode = urlConnection.getResponseCode();
          Map<String, List<String>> originalResponseHeaders = urlConnection.getHeaderFields();
          responseHeaders = new LinkedHashMap<>();
          for (Map.Entry<String, List<String>> originalHeader : originalResponseHeaders.entrySet()) {
            // HttpURLConnection lists the status line under a null key. Skipping it leaves only
            // real header names in the map.
            if (originalHeader.getKey() != null) {
              List<String> values = originalHeader.getValue();
              if (values != null && values.size() == 1) {
                responseHeaders.put(originalHeader.getKey(), values.get(0));
              } else if (values != null && values.size() > 1) {
                responseHeaders.put(originalHeader.getKey(), values);
              } else {
                responseHeaders.put(originalHeader.getKey(), null);
              }
            }
          }

          // A 3xx response with a Location header, matched ignoring case, restarts the loop at
          // that address; if several keys match, the last one wins. Without a Location header, the
          // 3xx body is read like any other response. The finally block still disconnects before
          // the next pass.
          if (action.followRedirects && responseCode >= 300 && responseCode <= 399 && i < maxNumTries - 1) {
            String location = null;
            for (Map.Entry<String, Object> header : responseHeaders.entrySet()) {
              if (header.getKey().toLowerCase().equals("location")) {
                Object valueObject = header.getValue();
                if (valueObject != null) {
                  location = valueObject.toString();
                } else {
                  location = null;
                }
              }
            }
            if (location != null) {
              currentUrl = location;
              continue;
            }
          }

          // Variable-mode bodies are capped at 1024*1024 = 1048576 bytes when the server declares
          // a length. The ActionException thrown here is caught below and becomes the error
          // message, so the action still finishes normally.
          long contentLength = urlConnection.getContentLength();
          final int maxContentLength = 1024 * 1024;
          if (action.storeInVariable && contentLength > maxContentLength) {
            throw new ActionException("Can not download more than " + maxContentLength + " to a variable. Content length would have been " + contentLength + ". Consider to store the content in a file.");
          }

          final ByteArrayOutputStream byteArrayOutputStream;
          // In variable mode the bytes collect in memory for decoding later; in file mode they are
          // streamed straight to the resolved path.
          if (action.storeInVariable) {
            byteArrayOutputStream = new java.io.ByteArrayOutputStream(1024);
            out = byteArrayOutputStream;
          } else {
            byteArrayOutputStream = null;
            VirtualFile file = new VirtualFile(resolvedPath);
            out = file.openOutputStream(false);
          }
          in = HttpConnectionUtils.getResponseStream(urlConnection);
          // With no response stream nothing is copied, and the in-memory buffer stays empty.
          if (in != null) {
            byte[] buffer = new byte[8192];
            int len;
            boolean aborting = false;
            while ((len = in.read(buffer)) != -1) {
              out.write(buffer, 0, len);

              // The stop check runs after each chunk of up to 8192 bytes is written. A stopped
              // flow keeps the data read so far, which is still decoded and returned.
              if (flowContext.isStopped()) {
                aborting = true;
                break;
              }
            }
            if (aborting) {
              if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, action) + " Aborting URL data transfer of " + resolvedUrl);
              }
            }
          }
          out.close();
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, action) + " URL data fetched successfully.");
          }
          String result;
          if (action.storeInVariable) {
            String encoding;

            // A blank encoding falls back to the charset the connection reports. An unknown
            // charset name makes toString throw here, and that is recorded as the error.
            if (resolvedEncoding.trim().equals("")) {
              encoding = HttpConnectionUtils.getResponseCharset(urlConnection);
            } else {
              encoding = resolvedEncoding;
            }

            result = Preconditions.requireNonNull(byteArrayOutputStream).toString(encoding);
          } else {
            result = null;
          }
          return result;
        } catch (Exception e) {
          // Any exception in the response phase produces a null result and saves the message for
          // onFinished. The action still finishes without an error, so the outcome shows only in
          // the status and error variables.
          String error = getErrorMessage(e);

          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, action) + " URL could not be fetched: " + error);
          }
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, action) + " Exception occurred while fetching url " + resolvedUrl + ".", e);
          }

          this.errorMessage = error;

          return null;
        }
      } finally {
        FileUtils.closeQuietly(out);
        FileUtils.closeQuietly(in);
        urlConnection.disconnect();
      }
    }
    return null;
  }

  /**
   * Decides whether credentials may follow a redirect. The hosts must match ignoring case, ports
   * are not compared, and an https origin must stay on https. An http origin allows either
   * protocol on the same host, and a null original host always returns false.
   */
  private static boolean isCredentialTarget(URL originalUrl, URL targetUrl) {
    if (originalUrl.getHost() == null || !originalUrl.getHost().equalsIgnoreCase(targetUrl.getHost())) {
      return false;
    }
    return !"https".equalsIgnoreCase(originalUrl.getProtocol()) || "https".equalsIgnoreCase(targetUrl.getProtocol());
  }

  /**
   * DEFAULT uses the system's routing. WIFI and MOBILE need API 21 or newer; on older devices the
   * action fails with a localized message naming Android 5.0.
   */
  private HttpURLConnection openConnection(URL url) throws IOException {
    if (action.networkType == HttpRequestAction.NetworkType.DEFAULT) {
      return (HttpURLConnection) url.openConnection();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return openNetworkConnection(url);
    } else {
      throw new ActionException(service.getString(R.string.option_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
    }
  }

  /**
   * Uses the first network, in the order ConnectivityManager returns them, whose transport matches
   * the setting (Wi-Fi for WIFI, cellular for MOBILE) and that is not a Wi-Fi peer-to-peer link.
   * With no match, the action fails.
   */
  private HttpURLConnection openNetworkConnection(URL url) throws IOException {
    ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    for (Network network : connectivityManager.getAllNetworks()) {
      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      if (networkCapabilities.hasTransport(action.networkType == HttpRequestAction.NetworkType.WIFI ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR) &&
          !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
        return (HttpURLConnection) network.openConnection(url);
      }
    }
    throw new ActionException("Network is currently not available");
  }

  /**
   * Runs after the background work and reports back to the flow. On the normal path it stores the
   * result in variable mode (null after a captured error), then the status code, any recorded
   * error and the headers, and finishes the action without an error. Any Throwable on that path,
   * including one from getResult, moves to the catch block, which clears the status code, records
   * the error and finishes the action with it.
   */
  @Override
  protected void onFinished() {
    try {
      String result = getResult();

      if (action.storeInVariable) {
        flowContext.getVariables().set(resolvedVariable, result);
      }

      flowContext.getVariables().set(Variables.STATUS_CODE, responseCode);

      if (errorMessage != null) {
        flowContext.getVariables().set(Variables.ERROR_MESSAGE, errorMessage);
      }

      if (responseHeaders != null) {
        for (Map.Entry<String, Object> responseHeader : responseHeaders.entrySet()) {
          String headerName = responseHeader.getKey();
          // Each header name becomes a variable name: header_ prefix, '-' replaced by '_', then
          // lower-cased, so Content-Type becomes header_content_type. Names the resolver rejects
          // are logged and dropped.
          String variableName = "header_" + headerName.replace('-', '_').toLowerCase();
          if (VariableResolver.isValidVariableName(variableName)) {
            flowContext.getVariables().set(variableName, responseHeader.getValue());
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, action) + " Header " + headerName + "=" + responseHeader.getValue());
            }
          } else {
            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, action) + " Header " + variableName + " is not a valid variable name, discarding");
            }
          }
        }
      }

      flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, action, null, executionContext);
    } catch (Throwable e) {
      // A failed run reports a null status code rather than the -1 default.
      flowContext.getVariables().set(Variables.STATUS_CODE, null);

      // An error already captured in the response phase takes precedence over the one caught here.
      if (errorMessage == null) {
        errorMessage = getErrorMessage(e);
      }

      flowContext.getVariables().set(Variables.ERROR_MESSAGE, errorMessage);

      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(flow, action), e);
      }
      flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, action, e, executionContext);
    }
  }
}
