/*
 * Signs requests to the Twitter REST API with OAuth 1.0 HMAC-SHA1, sends them over
 * HttpURLConnection, and returns either the raw response text or a parsed JSON map. Each public
 * method builds a Uri and a parameter list, then calls sendJsonRequest or sendRequest directly.
 * sendRequest chooses the content type, moves GET parameters into the query, and retries on 401
 * and on rate-limit or server-error codes. Every attempt goes through writeAndGetResponseCode,
 * which builds a new Authorization header, so each try gets a new timestamp and nonce. The token
 * and secret given to the constructor sign every request; either may be null, as for
 * getRequestToken.
 */
package ch.talnofen.ppam.androidautomagic.util.httperror;

import ch.talnofen.ppam.androidautomagic.util.http.ServerAddresses;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import ch.talnofen.ppam.androidautomagic.TwitterAuthenticatorActivity;
import ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction;
import ch.talnofen.ppam.androidautomagic.util.JsonUtils;
import ch.talnofen.ppam.androidautomagic.util.HttpConnectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmod.JSONObject;

public class TwitterApiClient {

    private static final Logger logger = Logger.getLogger(TwitterApiClient.class.getName());

    private Context context;
    /**
     * OAuth token sent as oauth_token; when null, the header omits oauth_token entirely.
     */
    private String token;
    /**
     * When null, the signing key is only the encoded consumer secret followed by "&".
     */
    private String tokenSecret;

    public TwitterApiClient(Context context, String token, String tokenSecret) {
        this.context = context;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * The Authorization header value comes from the oauth_* fields, plus the request parameters
     * for the signature only. It has the form OAuth k1="v1",k2="v2",..., with oauth_signature last
     * and no spaces after the commas. Any failure, such as a null parameter value, is rethrown as
     * IOException "Could not authorize".
     */
    private String buildAuthorizationHeader(String method, Uri uri, List<TwitterHttpParameter> parameterList) throws IOException {
        try {
            if (parameterList == null) {
                parameterList = new ArrayList<>();
            }

            // OAuth timestamps are whole seconds, not milliseconds.
            long timestamp = System.currentTimeMillis() / 1000L;
            // nextInt may be negative, so the nonce can fall below the timestamp, e.g. timestamp
            // 1000 plus -5 gives 995.
            long nonce = new Random().nextInt() + timestamp;

            List<TwitterHttpParameter> authorizationParameters = new ArrayList<>(5);
            authorizationParameters.add(new TwitterHttpParameter("oauth_consumer_key", TwitterAuthenticatorActivity.CONSUMER_KEY));
            authorizationParameters.add(new TwitterHttpParameter("oauth_signature_method", "HMAC-SHA1"));
            authorizationParameters.add(new TwitterHttpParameter("oauth_timestamp", String.valueOf(timestamp)));
            authorizationParameters.add(new TwitterHttpParameter("oauth_nonce", String.valueOf(nonce)));
            authorizationParameters.add(new TwitterHttpParameter("oauth_version", "1.0"));
            if (token != null) {
                authorizationParameters.add(new TwitterHttpParameter("oauth_token", token));
            }

            // The signature covers oauth_* and request parameters together, while the header
            // carries only the oauth_* ones, so two lists are kept.
            List<TwitterHttpParameter> allParameters = new ArrayList<>();
            allParameters.addAll(authorizationParameters);

            // multipart uploads are not part of the signature
            if ((parameterList.size() != 1 || parameterList.get(0).getInputStream() == null)) {
                allParameters.addAll(parameterList);
            }

            // For GET, the Uri already carries the parameters as a query, and they are also in
            // parameterList. Cutting the query here keeps them from entering the base string
            // twice.
            String uriString = uri.toString();
            int index = uriString.indexOf("?");
            if (index != -1) {
                uriString = uriString.substring(0, index);
            }

            // Base string is METHOD&enc(url)&enc(params); because the joined parameter string is
            // encoded again, a space in a value ends up as %2520.
            StringBuilder signatureBaseStringBuilder = new StringBuilder(method).append("&").
                    append(percentEncode(uriString)).append("&");

            StringBuilder parameterStringBuilder = new StringBuilder();

            // Ordering comes from TwitterHttpParameter.compareTo: raw key first, then raw value
            // for equal keys, before any encoding.
            Collections.sort(allParameters);
            for (int i = 0; i < allParameters.size(); i++) {
                TwitterHttpParameter twitterHttpParameter = allParameters.get(i);
                parameterStringBuilder.append(percentEncode(twitterHttpParameter.getKey())).append(
                        "=").append(percentEncode(twitterHttpParameter.getValue()));
                if (i < allParameters.size() - 1) {
                    parameterStringBuilder.append("&");
                }
            }

            signatureBaseStringBuilder.append(percentEncode(parameterStringBuilder.toString()));

            String signature = sign(signatureBaseStringBuilder.toString());
            // oauth_signature is added only after signing, so it never appears in its own base
            // string.
            authorizationParameters.add(new TwitterHttpParameter("oauth_signature", signature));

            StringBuilder authorizationBuilder = new StringBuilder();
            for (int i = 0; i < authorizationParameters.size(); i++) {
                TwitterHttpParameter twitterHttpParameter = authorizationParameters.get(i);
                authorizationBuilder.append(percentEncode(twitterHttpParameter.getKey())).append(
                        "=\"").append(percentEncode(twitterHttpParameter.getValue())).append("\"");
                if (i < authorizationParameters.size() - 1) {
                    authorizationBuilder.append(",");
                }
            }

            return "OAuth " + authorizationBuilder.toString();
        } catch (Exception e) {
            throw new IOException("Could not authorize", e);
        }
    }

    /**
     * Returns the Base64 HMAC-SHA1 of the base string. NO_WRAP keeps line breaks out of the header
     * value.
     */
    private String sign(String signatureBaseString) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        String consumerKeySecret = percentEncode(TwitterAuthenticatorActivity.CONSUMER_SECRET);
        String baseSpecKey;
        if (tokenSecret == null) {
            baseSpecKey = consumerKeySecret + "&";
        } else {
            baseSpecKey = consumerKeySecret + "&" + percentEncode(tokenSecret);
        }
        SecretKeySpec secret = new SecretKeySpec(baseSpecKey.getBytes(), "HmacSHA1");
        mac.init(secret);
        byte[] digest = mac.doFinal(signatureBaseString.getBytes());
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Parses the body as JSON and returns it only if it is an object. A non-object result, or an
     * "error" object, raises ActionException carrying the body or the error's message. Response
     * headers go into a throwaway map.
     */
    private Map<String, Object> sendJsonRequest(Uri uri, HttpRequestAction.HttpMethod method, List<TwitterHttpParameter> parameterList, HashMap<String, String> headerMap, String data) throws ResultException, IOException {
        String result = sendRequest(uri, method, parameterList, headerMap, data, new HashMap<String, List<String>>());
        Object json = JsonUtils.fromJson(result);

        if (!(json instanceof Map)) {
            throw new ActionException("Unexpected result received: " + result);
        } else {
            Map<String, Object> jsonMap = (Map<String, Object>) json;
            Object error = jsonMap.get("error");
            if (error != null && error instanceof Map) {
                String message = (String) ((Map) error).get("message");
                throw new ActionException("Twitter error: " + message);
            }
            return jsonMap;
        }
    }

    /**
     * Returns the response body when the final status is below 300, otherwise throws
     * ResultException. It writes Content-Type into the caller's headerMap, which every later
     * attempt reuses. Request headers collected by the attempts are merged into resultHeaders.
     */
    private String sendRequest(Uri uri, HttpRequestAction.HttpMethod method, List<TwitterHttpParameter> parameterList, HashMap<String, String> headerMap, String data, Map<String, List<String>> resultHeaders) throws ResultException, IOException {
        String boundary = null;
        if (method == HttpRequestAction.HttpMethod.POST) {
            // A single parameter holding a stream means a file upload. The boundary is the current
            // millis in hex, e.g. 255 ms gives "ff".
            if (parameterList != null && parameterList.size() == 1 && parameterList.get(0).getInputStream() != null) {
                boundary = Long.toHexString(System.currentTimeMillis());
                headerMap.put("Content-Type", "multipart/form-data;boundary=" + boundary);
            } else {
                // A non-null data string is sent as a JSON body; otherwise the parameters are sent
                // as a form body.
                if (data != null) {
                    headerMap.put("Content-Type", "application/json");
                } else {
                    headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                }
            }
        }

        Uri finalUri = uri;
        // GET parameters travel in the query string; for other methods, writeAndGetResponseCode
        // puts them in the body.
        if (method == HttpRequestAction.HttpMethod.GET) {
            if (parameterList != null && parameterList.size() > 0) {
                Uri.Builder uriBuilder = uri.buildUpon();
                for (TwitterHttpParameter parameter : parameterList) {
                    uriBuilder.appendQueryParameter(parameter.getKey(), parameter.getValue());
                }
                finalUri = uriBuilder.build();
            }
        }

        String result;

        HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(finalUri.toString()).openConnection();
        int responseCode;

        try {
            String boundaryFinal = boundary;
            responseCode = writeAndGetResponseCode(finalUri, method, parameterList, headerMap, data, boundaryFinal, httpUrlConnection, resultHeaders);

            // Error responses are read too, so their body can feed extractErrorMessage; a null
            // stream leaves result as "".
            InputStream responseStream = HttpConnectionUtils.getResponseStream(httpUrlConnection);
            if (responseStream != null) {
                result = FileUtils.readString(responseStream, true, HttpConnectionUtils.getResponseCharset(httpUrlConnection));
            } else {
                result = "";
            }
        } finally {
            disconnectQuietly(httpUrlConnection);
        }

        // A 401 gets exactly one more attempt with a new header. If that attempt yields no stream,
        // result keeps the first body.
        if (responseCode == 401) { // Try again
            httpUrlConnection = (HttpURLConnection) new URL(finalUri.toString()).openConnection();
            try {
                String boundaryFinal = boundary;
                responseCode = writeAndGetResponseCode(finalUri, method, parameterList, headerMap, data, boundaryFinal, httpUrlConnection, resultHeaders);

                InputStream responseStream = HttpConnectionUtils.getResponseStream(httpUrlConnection);
                if (responseStream != null) {
                    result = FileUtils.readString(responseStream, true, HttpConnectionUtils.getResponseCharset(httpUrlConnection));
                }
            } finally {
                disconnectQuietly(httpUrlConnection);
            }
        }

        Random random = new Random();

        // retry with exponential backoff on server errors and rate limits
        int trial = 0;
        // The loop retries at most 7 times (trial 0 to 6). The wait is 1000·2^trial ms plus 0–1000
        // ms of jitter: trial 0 waits 1–2 s, trial 6 waits 64–65 s. A 401 met inside this loop is
        // not retried again.
        while ((responseCode == 500 || responseCode == 429 || responseCode == 420 || responseCode == 503) && trial <= 6) {
            ThreadUtils.sleep(1000 * (1 << trial) + random.nextInt(1001));
            trial++;
            httpUrlConnection = (HttpURLConnection) new URL(finalUri.toString()).openConnection();
            try {
                responseCode = writeAndGetResponseCode(finalUri, method, parameterList, headerMap, data, boundary, httpUrlConnection, resultHeaders);

                InputStream responseStream = HttpConnectionUtils.getResponseStream(httpUrlConnection);
                if (responseStream != null) {
                    result = FileUtils.readString(responseStream, true, HttpConnectionUtils.getResponseCharset(httpUrlConnection));
                }
            } finally {
                disconnectQuietly(httpUrlConnection);
            }
        }

        // Any code of 300 or above left after retries fails, including redirects. The message
        // joins the code with the extracted error text, e.g. "Twitter error: 403/…".
        if (responseCode >= 300) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Twitter error: " + finalUri + ", rc=" + responseCode + ", response: " + result);
            }
            throw new ResultException(responseCode, "Twitter error: " + responseCode + "/" + extractErrorMessage(result));
        }

        return result;
    }

    /**
     * Takes the message of the first entry in an "errors" array. Any parse or cast failure, or an
     * empty list, falls back to the whole body, which may be "".
     */
    private String extractErrorMessage(String result) {
        String errorString = result;
        try {
            if (result.contains("\"errors\"")) {
                Object json = JsonUtils.fromJson(result);
                Map<String, Object> errorMap = (Map<String, Object>) json;

                if (errorMap != null) {
                    ArrayList<Object> errorList = (ArrayList<Object>) errorMap.get("errors");
                    Map<String, Object> errorObjectMap = (Map<String, Object>) errorList.get(0);
                    Object message = errorObjectMap.get("message");
                    if (message != null) {
                        errorString = message.toString();
                    }
                }
            }
        } catch (Exception e) {
            // ignore, return the original error string
        }
        return errorString;
    }

    /**
     * Sets the method, a new Authorization header, User-Agent and gzip, then the caller's headers,
     * which come last and can replace any of these. It writes one of three bodies and returns the
     * status code. Each call adds the response headers to resultHeaders, so later attempts
     * overwrite same-named entries.
     */
    private int writeAndGetResponseCode(Uri finalUri, HttpRequestAction.HttpMethod method, List<TwitterHttpParameter> parameterList, HashMap<String, String> headerMap, String data, String boundary, HttpURLConnection httpUrlConnection, Map<String, List<String>> resultHeaders) throws IOException {
        httpUrlConnection.setRequestMethod(method.name());
        httpUrlConnection.setRequestProperty("Authorization",
                buildAuthorizationHeader(method.name(), finalUri, parameterList));
        httpUrlConnection.setRequestProperty("User-Agent", "Automagic/1.38.0");
        httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");

        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        StringBuilder multipartHeaderBuilder = new StringBuilder(100);
        StringBuilder multipartFooterBuilder = new StringBuilder(100);
        // Multipart framing is built before connect but written after it: a boundary line,
        // Content-Disposition with the parameter key and the value as filename, then Content-Type,
        // a blank line, and a closing boundary.
        if (boundary != null && parameterList != null && parameterList.size() == 1 && parameterList.get(0).getInputStream() != null) { // multipart/form-data
            httpUrlConnection.setDoOutput(true);

            TwitterHttpParameter twitterHttpParameter = parameterList.get(0);
            String fileName = twitterHttpParameter.getValue();

            multipartHeaderBuilder.append("--").append(boundary).append("\r\n");
            multipartHeaderBuilder.append("Content-Disposition: form-data; name=\"").append(
                    twitterHttpParameter.getKey()).append("\";filename=\"").append(fileName).append(
                    "\"").append("\r\n");
            // The content type is guessed from the file name's extension; unknown names fall back
            // to application/octet-stream.
            String guessContentTypeFromName = Preconditions.firstNonNull(URLConnection.guessContentTypeFromName(fileName), "application/octet-stream");
            multipartHeaderBuilder.append("Content-Type: ").append(guessContentTypeFromName).append(
                    "\r\n");
            multipartHeaderBuilder.append("\r\n");

            multipartFooterBuilder.append("\r\n");
            multipartFooterBuilder.append("--").append(boundary).append("--").append("\r\n");
        } else if (method.hasRequestBody() && data != null) {
            httpUrlConnection.setDoOutput(true);
        } else if (method.hasRequestBody() && parameterList != null) {
            httpUrlConnection.setDoOutput(true);
            StringBuilder dataBuilder = new StringBuilder();

            for (int i = 0; i < parameterList.size(); i++) {
                TwitterHttpParameter twitterHttpParameter = parameterList.get(i);
                dataBuilder.append(percentEncode(twitterHttpParameter.getKey())).append("=").append(
                        percentEncode(twitterHttpParameter.getValue()));
                if (i < parameterList.size() - 1) {
                    dataBuilder.append('&');
                }
            }

            data = dataBuilder.toString();
        }

        httpUrlConnection.connect();

        if (boundary != null && parameterList != null && parameterList.size() == 1 && parameterList.get(0).getInputStream() != null) { // multipart/form-data
            TwitterHttpParameter twitterHttpParameter = parameterList.get(0);

            OutputStream outputStream = httpUrlConnection.getOutputStream();
            outputStream.write(multipartHeaderBuilder.toString().getBytes("UTF-8"));
            // Copies the whole stream into the request body, with Condition.NEVER passed as the
            // cancel condition.
            FileUtils.copyCancellable(Preconditions.requireNonNull(twitterHttpParameter.getInputStream()), outputStream, Condition.NEVER);
            outputStream.write(multipartFooterBuilder.toString().getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        } else if (method.hasRequestBody() && data != null) {
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            byte[] bytes = data.getBytes("UTF-8");
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
            outputStream.close();
        }

        int responseCode = httpUrlConnection.getResponseCode();
        resultHeaders.putAll(httpUrlConnection.getHeaderFields());
        return responseCode;
    }

    /**
     * Turns URLEncoder's form encoding into the percent-encoding OAuth signs. '*' becomes %2A, '+'
     * becomes %20, and %7E becomes '~'. For example, "a b*~" becomes "a+b*%7E" and then
     * "a%20b%2A~". A literal '+' is already %2B, so only spaces become %20. A null input throws
     * NullPointerException.
     */
    private String percentEncode(String input) throws
            UnsupportedEncodingException {
        String encodedStr = URLEncoder.encode(input, "UTF-8");
        StringBuilder stringBuilder = new StringBuilder(encodedStr.length());
        for (int i = 0; i < encodedStr.length(); i++) {
            char c = encodedStr.charAt(i);
            if (c == '*') {
                stringBuilder.append("%2A");
            } else if (c == '+') {
                stringBuilder.append("%20");
            } else if (c == '%' && i + 1 < encodedStr.length()
                    && encodedStr.charAt(i + 1) == '7'
                    && encodedStr.charAt(i + 2) == 'E') {
                stringBuilder.append('~');
                i += 2;
            } else {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Step one of the OAuth flow: the oauth_callback is posted as a form parameter and also
     * signed. The form-encoded reply, such as oauth_token=t&oauth_token_secret=s, is parsed by
     * placing it as the query of a placeholder Uri. A missing key yields null.
     */
    public RequestToken getRequestToken(String callbackUrl)
            throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path(
                "/oauth/request_token").build();
        HashMap<String, List<String>> resultHeaders = new HashMap<>();
        String oAuthRequestTokenResponse = sendRequest(uri, HttpRequestAction.HttpMethod.POST,
                Arrays.asList(new TwitterHttpParameter(
                        "oauth_callback", callbackUrl)),
                new HashMap<String, String>(),
                null, resultHeaders);
        Uri tokenUri = new Uri.Builder().scheme("https").authority("api.twitter.com").path("x").encodedQuery(
                oAuthRequestTokenResponse).build();
        String oauthToken = tokenUri.getQueryParameter("oauth_token");
        String oauthTokenSecret = tokenUri.getQueryParameter("oauth_token_secret");
        return new RequestToken(oauthToken, oauthTokenSecret);
    }

    /**
     * Builds the authorize page URL from the request token. It needs no signing, so it is static.
     */
    public static String getAuthorizationUrl(RequestToken requestToken) {
        return ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path(
                "/oauth/authorize").appendQueryParameter("oauth_token", requestToken.getToken()).build().toString();
    }

    /**
     * Final OAuth step: trades the verifier for the account's token, secret, user_id and
     * screen_name, signing with this client's token and secret. The reply is parsed like
     * getRequestToken's. A missing or non-numeric user_id throws NumberFormatException.
     */
    public TwitterAccount getAccessToken(String verifier)
            throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path(
                "/oauth/access_token").build();
        HashMap<String, List<String>> resultHeaders = new HashMap<>();
        String oAuthAccessTokenResponse = sendRequest(uri, HttpRequestAction.HttpMethod.POST,
                Arrays.asList(new TwitterHttpParameter(
                        "oauth_verifier", verifier)),
                new HashMap<String, String>(),
                null,
                resultHeaders);
        Uri tokenUri = new Uri.Builder().scheme("https").authority("api.twitter.com").path("x").encodedQuery(
                oAuthAccessTokenResponse).build();
        String token = tokenUri.getQueryParameter("oauth_token");
        String tokenSecret = tokenUri.getQueryParameter("oauth_token_secret");
        long userId = Long.parseLong(tokenUri.getQueryParameter("user_id"));
        String screenName = tokenUri.getQueryParameter("screen_name");
        return new TwitterAccount(token, tokenSecret, userId, screenName);
    }

    public Map<String, Object> sendDirectMessage(long recipientId, String message) throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path("/1.1/direct_messages/events/new.json").build();
        // The recipient id is sent as a JSON string. valueToString quotes and escapes the text, so
        // quotes in the message cannot break the JSON.
        String json = "{\"event\": {\"type\": \"message_create\", \"message_create\": {\"target\": {\"recipient_id\": \"" + recipientId + "\"}, \"message_data\": {\"text\": " + JSONObject.valueToString(message) + "}}}}";

        // With no parameters, only the oauth_* fields are signed; the JSON body is not part of the
        // signature.
        return sendJsonRequest(uri, HttpRequestAction.HttpMethod.POST, null, new HashMap<String, String>(), json);
    }

    /**
     * One parameter with a stream forces the multipart path. The file name serves as the part's
     * filename and as the basis for its content type. The upload is left out of the signature.
     */
    public Map<String, Object> uploadMedia(String fileName, InputStream inputStream) throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "upload.twitter.com").path("/1.1/media/upload.json").build();

        List<TwitterHttpParameter> parameterList = Arrays.asList(
                new TwitterHttpParameter("media", fileName, inputStream));

        return sendJsonRequest(uri, HttpRequestAction.HttpMethod.POST, parameterList, new HashMap<String, String>(), null);
    }

    public Map<String, Object> updateStatus(String status, long[] mediaIds) throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path("/1.1/statuses/update.json").build();

        ArrayList<TwitterHttpParameter> parameterList = new ArrayList<>();
        parameterList.add(new TwitterHttpParameter("status", status));

        // Ids are joined with commas, e.g. {1, 2, 3} gives "1,2,3". An empty array adds no
        // media_ids; a null array throws NullPointerException.
        if (mediaIds.length > 0) {
            StringBuilder mediaIdsString = new StringBuilder();
            for (int i = 0; i < mediaIds.length; i++) {
                mediaIdsString.append(mediaIds[i]);
                if (i < mediaIds.length - 1) {
                    mediaIdsString.append(",");
                }
            }
            parameterList.add(new TwitterHttpParameter("media_ids", mediaIdsString.toString()));
        }

        return sendJsonRequest(uri, HttpRequestAction.HttpMethod.POST, parameterList, new HashMap<String, String>(), null);
    }

    /**
     * Sent as GET, so screen_name goes both into the query and into the signature.
     */
    public Map<String, Object> showUser(String screenName) throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path("/1.1/users/show.json").build();
        return sendJsonRequest(uri, HttpRequestAction.HttpMethod.GET, Arrays.asList(new TwitterHttpParameter("screen_name", screenName)), new HashMap<String, String>(), null);
    }

    public Map<String, Object> verifyCredentials() throws ResultException, IOException {
        Uri uri = ServerAddresses.apply(new Uri.Builder(), "api.twitter.com").path("/1.1/account/verify_credentials.json").build();
        return sendJsonRequest(uri, HttpRequestAction.HttpMethod.GET, null, new HashMap<String, String>(), null);
    }

    /**
     * Does nothing for null. Disconnect failures are logged at FINE and never rethrown, so they
     * cannot replace an exception already thrown from the calling try block.
     */
    private void disconnectQuietly(HttpURLConnection httpUrlConnection) {
        if (httpUrlConnection != null) {
            try {
                httpUrlConnection.disconnect();
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not disconnect connection", ex);
                }
            }
        }
    }
}
