/*
 * Wraps the Dropbox HTTP API for one bearer token: folder listing, metadata lookup, folder
 * creation, deletion, download, single-request and session-based upload, and exchange of OAuth1
 * credentials for an OAuth2 token. JSON endpoints go through requestJson, which calls
 * executeRequest. That method sends each attempt via sendRequest, retries throttled or 500
 * responses with exponential backoff, and turns error statuses into exceptions. Download and the
 * two upload methods stream raw bytes, so they open their own connections, and download and upload
 * run their own 429 retry loops. Paths are normalized before use, and a successful download
 * returns a stream that owns its connection until the stream is closed.
 */
package ch.talnofen.ppam.androidautomagic.util.dropbox;

import ch.talnofen.ppam.androidautomagic.util.http.ServerAddresses;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction;
import ch.talnofen.ppam.androidautomagic.util.JsonUtils;
import ch.talnofen.ppam.androidautomagic.util.HttpConnectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The token is the only instance state. Each call opens and disconnects its own connection, except
 * a successful download, whose connection stays open until the returned stream is closed.
 */
public class DropboxClient {

    private static final Logger logger = Logger.getLogger(DropboxClient.class.getName());

    /**
     * Sent as a Bearer credential on every request. sendRequest rejects an empty value before
     * connecting, but upload and uploadChunked set the header themselves and do not go through
     * that check.
     */
    @NotNull
    private String accessToken;

    public DropboxClient(@NotNull String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Strips every trailing space or slash, then ensures one leading slash. For example, "docs/ "
     * becomes "/docs", and "/" shrinks to "" and then returns to "/". Running it again on its own
     * output changes nothing, so the retry loops can renormalize on every attempt.
     */
    @SuppressWarnings("SameParameterValue")
    @NotNull
    private String normalizePath(@NotNull String path) {
        while (path.endsWith(" ") || path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Runs the request, requires the body to parse as a JSON object, and turns any top-level
     * "error_summary" member into an AuthException that carries the whole map. This matters for
     * 409 replies: executeRequest returns their body instead of throwing, so endpoint-specific
     * errors such as not-found, which getMetadata inspects, arrive here.
     */
    @NotNull
    private Map<String, Object> requestJson(@NotNull Uri uri,
                                            @NotNull HttpRequestAction.HttpMethod httpMethod,
                                            @NotNull HashMap<String, String> headers,
                                            @Nullable String content) throws AuthException, ApiException, IOException {
        String result = executeRequest(uri, httpMethod, headers, content, new HashMap<String, List<String>>());
        Object object = JsonUtils.fromJson(result);

        // Rejects bodies whose top-level JSON value is not an object, such as an array.
        if (!(object instanceof Map)) {
            throw new ActionException("Unexpected result received: " + result);
        }

        //noinspection unchecked
        Map<String, Object> map = (Map<String, Object>) object;

        Object errorSummaryObject = map.get("error_summary");

        if (errorSummaryObject != null) {
            throw new AuthException("Dropbox error: " + errorSummaryObject, map);
        }

        return map;
    }

    /**
     * Sends the request, reads the whole body, and retries while the status is 500, or 429 with a
     * body mentioning "too_many". It modifies the caller's headers map by forcing a JSON
     * Content-Type and reuses that map for every attempt, which is why each public method passes a
     * fresh map. After the retries, a 409 body is returned for requestJson to inspect, 401 becomes
     * ApiException, and any other status of 300 or above becomes ActionException with the server's
     * user message.
     */
    @NotNull
    private String executeRequest(@NotNull Uri uri,
                                  @NotNull HttpRequestAction.HttpMethod httpMethod,
                                  @NotNull HashMap<String, String> headers,
                                  @Nullable String content,
                                  @NotNull Map<String, List<String>> responseHeaders) throws ApiException, IOException {
        headers.put("Content-Type", "application/json");
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        int rc;
        String result;
        try {
            rc = sendRequest(httpMethod, headers, content, conn, responseHeaders);

            InputStream inputStream = HttpConnectionUtils.getResponseStream(conn);
            if (inputStream != null) {
                result = FileUtils.readString(inputStream, true, HttpConnectionUtils.getResponseCharset(conn));
            } else {
                result = "";
            }
        } finally {
            // The finally releases the connection even when sending or reading throws; in that
            // case the exception leaves the method before any retry is tried.
            disconnectQuietly(conn);
        }

        Random random = new Random();
        int retryCounter = 0;
        // retryCounter is tested before it is incremented, so each value from 0 to 6 allows one
        // more attempt. That gives up to seven retries after the first request, eight requests in
        // all.
        while ((rc == 500 
                || (rc == 429 
                    && isTooManyRequests(result))) && retryCounter <= 6) {
            int waitTime;
            if (rc == 429 && result.contains("too_many")) {
                // The backoff doubles per retry and adds up to one second of jitter: retryCounter
                // 0 waits 1000–2000 ms, 3 waits 8000–9000 ms and 6 waits 64000–65000 ms. A numeric
                // Retry-After header replaces this, so a value of "5" means exactly 5000 ms. A
                // non-numeric value is logged and the computed backoff is kept.
                waitTime = 1000 * (1 << retryCounter) + random.nextInt(1001);

                // One responseHeaders map is reused across attempts and filled with putAll. A
                // header in the latest response replaces the earlier value, while a header absent
                // from it keeps whatever an earlier attempt stored.
                List<String> retryAfterList = responseHeaders.get("Retry-After");
                if (retryAfterList != null) {
                    try {
                        if (!retryAfterList.isEmpty()) {
                            waitTime = Integer.parseInt(retryAfterList.get(0)) * 1000;
                        }
                    } catch (Exception e1) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Unexpected Retry-After header value received: " + retryAfterList, e1);
                        }
                    }
                }
            } else {
                // Reached for 500 responses, because a 429 only enters the loop when its body
                // contains the marker. The same backoff applies here, but any Retry-After header
                // is ignored.
                waitTime = 1000 * (1 << retryCounter) + random.nextInt(1001);
            }

            ThreadUtils.sleep(waitTime);

            retryCounter++;

            // A used HttpURLConnection cannot be sent again, so each retry opens a new one. If
            // this attempt yields no response stream, result keeps the previous body.
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                rc = sendRequest(httpMethod, headers, content, conn, responseHeaders);

                InputStream inputStream = HttpConnectionUtils.getResponseStream(conn);
                if (inputStream != null) {
                    result = FileUtils.readString(inputStream, true, HttpConnectionUtils.getResponseCharset(conn));
                }
            } finally {
                disconnectQuietly(conn);
            }
        }

        // A 409 is passed through as a normal body so that requestJson can raise AuthException
        // with the parsed error map. getMetadata relies on this to recognise a missing path.
        if (rc == 409) {
            return result;
        } else if (rc == 401) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Authentication for Dropbox failed: " + uri + ", rc=" + rc + ", response: " + result);
            }
            throw new ApiException("Authentication for Dropbox failed: " + rc + "/" + extractUserMessage(result));
        } else if (rc >= 300) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Access to Dropbox failed: " + uri + ", rc=" + rc + ", response: " + result);
            }
            throw new ActionException("Access to Dropbox failed: " + rc + "/" + extractUserMessage(result));
        }

        return result;
    }

    /**
     * Builds the exception text, preferring the "user_message" member and then "error_summary". If
     * neither marker appears, or the body cannot be parsed or cast to a map, the raw body is
     * returned unchanged. A parsed map that lacks the top-level key yields the text "null" through
     * String.valueOf.
     */
    private String extractUserMessage(String value) {
        try {
            if (value.contains("\"user_message\"")) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) JsonUtils.fromJson(value);
                if (map != null) {
                    value = String.valueOf(map.get("user_message"));
                }
            } else if (value.contains("\"error_summary\"")) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) JsonUtils.fromJson(value);
                if (map != null) {
                    value = String.valueOf(map.get("error_summary"));
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return value;
    }

    /**
     * Applies the fixed headers first and the caller's headers afterwards, so a caller entry with
     * the same name wins; migrateToken relies on this to replace Bearer authorization with Basic.
     * Output is enabled only when the method carries a body and content is non-null, and it has to
     * be enabled before connect(). The status is read before the header fields are copied, which
     * fills responseHeaders for the retry logic.
     */
    private int sendRequest(@NotNull HttpRequestAction.HttpMethod httpMethod,
                            @NotNull HashMap<String, String> headers,
                            @Nullable String content,
                            @NotNull HttpURLConnection connection,
                            @NotNull Map<String, List<String>> responseHeaders) throws ApiException, IOException {
        // Checked on every request, so an empty token fails with ApiException without any network
        // traffic.
        if ("".equals(accessToken)) {
            throw new ApiException("Access token not available");
        }

        connection.setRequestMethod(httpMethod.name());
        connection.setRequestProperty("User-Agent", "Automagic/1.38.0");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Accept-Encoding", "gzip");

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        if (httpMethod.hasRequestBody() && content != null) {
            connection.setDoOutput(true);
        }

        connection.connect();

        if (httpMethod.hasRequestBody() && content != null) {
            OutputStream outputStream = connection.getOutputStream();

            // The body is always encoded as UTF-8, whatever charset the Content-Type header might
            // name.
            byte[] contentBytes = content.getBytes("UTF-8");

            outputStream.write(contentBytes, 0, contentBytes.length);
            outputStream.flush();
            outputStream.close();
        }

        // getResponseCode completes the exchange and does not throw for 4xx or 5xx statuses. This
        // lets executeRequest and download classify the status themselves.
        int rc = connection.getResponseCode();
        responseHeaders.putAll(connection.getHeaderFields());
        return rc;
    }

    /**
     * A plain substring test, so any body containing "too_many" anywhere counts as throttling.
     */
    private boolean isTooManyRequests(String result) {
        return result.contains("too_many");
    }

    /**
     * Fixed-length streaming sends the body without buffering it all in memory. Lengths below
     * Integer.MAX_VALUE use the int overload. A 3 GB file (3221225472 bytes) needs the long
     * overload, which exists from API 19; older devices fall back to chunked transfer with the
     * default chunk size.
     */
    private void setBodyLength(long length, HttpURLConnection conn) {
        if (length < Integer.MAX_VALUE) {
            conn.setFixedLengthStreamingMode((int) length);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setFixedLengthBody(length, conn);
            } else {
                conn.setChunkedStreamingMode(0);
            }
        }
    }

    /**
     * Isolates the API 19 long-length call so that it is only reached behind the SDK check in
     * setBodyLength.
     */
    @TargetApi(19)
    private void setFixedLengthBody(long length, HttpURLConnection conn) {
        conn.setFixedLengthStreamingMode(length);
    }

    /**
     * Accepts null and swallows failures, so it can run in finally blocks without replacing an
     * exception already in flight.
     */
    private void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not disconnect connection", e);
                }
            }
        }
    }

    /**
     * Sends the JSON literal null as the request body and returns the parsed account object, or
     * the exceptions raised by requestJson.
     */
    @SuppressWarnings("unused")
    @NotNull
    public Map<String, Object> getCurrentAccount() throws AuthException, ApiException, IOException {
        Uri.Builder uriBuilder = new Uri.Builder();
        //noinspection ConstantConditions
        ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/users/get_current_account");

        Uri uri = uriBuilder.build();

        HashMap<String, String> headers = new HashMap<>();

        String result = "null";

        return requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, result);
    }

    /**
     * The root normalizes to "/" and is then sent as an empty path. Results are paged: while
     * "has_more" is true, the returned cursor is posted to the continue endpoint and its entries
     * are appended. The combined list is sorted by name ignoring case, so "b.txt" and "A.txt" come
     * out as A.txt then b.txt, whatever order the server used.
     */
    @SuppressWarnings("WeakerAccess")
    @NotNull
    public ArrayList<DropboxFile> listFolder(@NotNull String directoryPath) throws AuthException, ApiException, IOException {
        directoryPath = normalizePath(directoryPath);

        ArrayList<DropboxFile> fileList = new ArrayList<>();

        if (directoryPath.equals("/")) {
            directoryPath = "";
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        //noinspection ConstantConditions
        ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/files/list_folder");

        Uri uri = uriBuilder.build();

        HashMap<String, String> headers = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("path", directoryPath);

        Map<String, Object> resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));
        fileList.addAll(DropboxFile.fromMaps((ArrayList<Map<String, Object>>) resultMap.get("entries")));

        while (Boolean.TRUE.equals(resultMap.get("has_more"))) {
            String cursor = (String) resultMap.get("cursor");
            uriBuilder = new Uri.Builder();
            //noinspection ConstantConditions
            ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/files/list_folder/continue");

            uri = uriBuilder.build();

            headers = new HashMap<>();
            map = new HashMap<>();

            map.put("cursor", cursor);

            resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));
            fileList.addAll(DropboxFile.fromMaps((ArrayList<Map<String, Object>>) resultMap.get("entries")));
        }

        Collections.sort(fileList, new Comparator<DropboxFile>() {
            @Override
            public int compare(DropboxFile file1, DropboxFile file2) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });

        return fileList;
    }

    /**
     * The raw argument "/" is answered locally with a synthetic folder entry (id "root", empty
     * name) and no request is made. Any other path is normalized and queried. A not-found API
     * error is rethrown with a message naming the path, and a reply that DropboxFile cannot parse
     * becomes AuthException with the map attached.
     */
    @Nullable
    public DropboxFile getMetadata(@NotNull String filePath) throws AuthException, ApiException, IOException {
        if (filePath.equals("/")) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", "root");
            map.put("name", "");
            map.put(".tag", "folder");
            map.put("path_display", "/");
            try {
                return new DropboxFile(map);
            } catch (ParseException e) {
                throw new ActionException("Dropbox root failed");
            }
        }

        String path = normalizePath(filePath);

        Uri.Builder uriBuilder = new Uri.Builder();
        //noinspection ConstantConditions
        ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/files/get_metadata");

        Uri uri = uriBuilder.build();

        HashMap<String, String> headers = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("path", path);

        Map<String, Object> resultMap;
        try {
            resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));
        } catch (AuthException e) {
            // isNotFound is judged from the error map that requestJson attached. The copy returned
            // by withMessage is what gets thrown.
            if (e.isNotFound()) {
                throw e.withMessage("Dropbox: Path '" + path + "' not found");
            } else {
                throw e;
            }
        }

        try {
            return new DropboxFile(resultMap);
        } catch (ParseException e) {
            throw new AuthException("Dropbox access failed", e, resultMap);
        }
    }

    @SneakyThrows
    @NotNull
    public InputStream download(@NotNull String value) {
        Map<String, List<String>> responseHeaders = new HashMap<>();
        int rc = -1;
        String result = "";
        int retryCounter = 6;
        Random random = new Random();
        String filePath = value;
        // An rc of -1 marks the first pass, which skips the wait. retryCounter counts down from 6,
        // and retryNumber = 6 - retryCounter is taken before the decrement, so the waits use
        // exponents 0 to 5: about 1, 2, 4, 8, 16 and 32 seconds plus jitter. After the sixth wait
        // retryCounter is 0, so a further 429 no longer continues; at most seven requests are
        // made.
        while ((rc == -1 
                || isTooManyRequests(result)) && retryCounter > 0) {
            int waitTime;
            if (rc == 429) {
                int retryNumber = 6 - retryCounter;
                retryCounter--;

                if (result.contains("too_many")) {
                    waitTime = 1000 * (1 << retryNumber) + random.nextInt(1001);

                    // When the response has no Retry-After entry the lookup returns null, and the
                    // isEmpty call throws inside the try. The failure is logged and the computed
                    // backoff stays in force.
                    List<String> retryAfterList = responseHeaders.get("Retry-After");
                    try {
                        if (!retryAfterList.isEmpty()) {
                            waitTime = Integer.parseInt(retryAfterList.get(0)) * 1000;
                        }
                    } catch (Exception e1) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Unexpected Retry-After header value received: " + retryAfterList, e1);
                        }
                    }

                } else {
                    waitTime = 1000 * (1 << retryNumber) + random.nextInt(1001);
                }

                ThreadUtils.sleep(waitTime);
            }

            filePath = normalizePath(filePath);

            Uri.Builder uriBuilder = new Uri.Builder();
            //noinspection ConstantConditions
            ServerAddresses.apply(uriBuilder, "content.dropboxapi.com").path("/2/files/download");

            Uri uri = uriBuilder.build();

            Map<String, Object> map = new HashMap<>();
            map.put("path", filePath);

            HashMap<String, String> headers = new HashMap<>();
            // This endpoint carries the file in the response and takes no JSON body, so the path
            // travels as JSON in the Dropbox-API-Arg header.
            headers.put("Content-Type", "");
            headers.put("Dropbox-API-Arg", JsonUtils.toJson(map, false));

            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                responseHeaders = new HashMap<>();
                rc = sendRequest(HttpRequestAction.HttpMethod.POST, headers, null, conn, responseHeaders);
            } catch (Exception e) {
                disconnectQuietly(conn);
                rc = 0;
            }

            // On success the connection is handed to the returned stream instead of being
            // disconnected here, because disconnecting would cut off the download.
            if (rc >= 200 && rc <= 299) {
                InputStream inputStream = HttpConnectionUtils.getResponseStream(conn);
                if (inputStream != null) {
                    return new ConnectionInputStream(conn, inputStream);
                } else {
                    throw new IOException("File " + filePath + " has no content stored on Dropbox");
                }
            }

            InputStream inputStream = HttpConnectionUtils.getResponseStream(conn);
            if (inputStream != null) {
                result = FileUtils.readString(inputStream, true, HttpConnectionUtils.getResponseCharset(conn));
            } else {
                result = "";
            }

            // continue returns to the loop test, which retries only if the body mentions
            // "too_many". A 429 without that marker leaves the loop and reaches the final throw.
            if (rc == 429 && retryCounter > 0) {
                continue;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Access to Dropbox failed: " + uri + ", rc=" + rc + ", response: " + result);
            }

            throw new ActionException("Access to Dropbox failed: " + rc + "/" + extractUserMessage(result));
        }

        throw new ActionException("Upload to Dropbox failed");
    }

    /**
     * Uploads the whole file in one request to the given path, with overwrite and autorename. Each
     * attempt streams the file with progress reporting and the cancel condition, then reads the
     * JSON metadata reply. Retries of a 429 follow the same counting as download. Other outcomes
     * are judged only by the body: non-object JSON gives ActionException, "error_summary" gives
     * AuthException, and otherwise the metadata becomes the returned DropboxFile.
     */
    @SneakyThrows
    @NotNull
    public DropboxFile upload(@NotNull String value, @NotNull VirtualFile virtualFile, @Nullable Condition cancelCondition, @Nullable CopyListener copyListener) {
        Map<String, List<String>> responseHeaders = new HashMap<>();
        int rc = -1;
        String result = "";
        int retryCounter = 6;
        Random random = new Random();
        String remotePath = value;
        while ((rc == -1 || isTooManyRequests(result)) && retryCounter > 0) {
            int waitTime;
            if (rc == 429) {
                int retryNumber = 6 - retryCounter;
                retryCounter--;

                if (result.contains("too_many")) {
                    waitTime = 1000 * (1 << retryNumber) + random.nextInt(1001);

                    List<String> retryAfterList = responseHeaders.get("Retry-After");
                    try {
                        if (!retryAfterList.isEmpty()) {
                            waitTime = Integer.parseInt(retryAfterList.get(0)) * 1000;
                        }
                    } catch (Exception e1) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Unexpected Retry-After header value received: " + retryAfterList, e1);
                        }
                    }

                } else {
                    waitTime = 1000 * (1 << retryNumber) + random.nextInt(1001);
                }

                ThreadUtils.sleep(waitTime);
            }

            remotePath = normalizePath(remotePath);

            Uri.Builder uriBuilder = new Uri.Builder();
            //noinspection ConstantConditions
            ServerAddresses.apply(uriBuilder, "content.dropboxapi.com").path("/2/files/upload");

            Uri uri = uriBuilder.build();

            Map<String, Object> map = new HashMap<>();
            map.put("path", remotePath);
            map.put("mode", "overwrite");
            map.put("autorename", Boolean.TRUE);
            map.put("mute", Boolean.FALSE);

            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();

            try {
                conn.setRequestMethod(HttpRequestAction.HttpMethod.POST.name());
                conn.setDoOutput(true);
                // Must be set before connect. The length comes from the virtual file, so the
                // declared length matches the bytes copied below.
                setBodyLength(virtualFile.length(), conn);

                // The headers are set directly instead of through sendRequest, so the forced JSON
                // Content-Type does not apply here and the binary body is declared as
                // octet-stream.
                conn.setRequestProperty("User-Agent", "Automagic/1.38.0");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Dropbox-API-Arg", JsonUtils.toJson(map, false));

                conn.connect();

                // The file is reopened on each attempt because a retry has to resend every byte
                // from the start. The stream is closed even when copying fails or is cancelled.
                InputStream inputStream = virtualFile.openInputStream();
                try {
                    FileUtils.copyWithProgress(inputStream, conn.getOutputStream(), virtualFile, virtualFile.length(), cancelCondition, copyListener);
                } finally {
                    FileUtils.closeQuietly(inputStream);
                }

                rc = conn.getResponseCode();
                responseHeaders.putAll(conn.getHeaderFields());

                inputStream = HttpConnectionUtils.getResponseStream(conn);
                if (inputStream != null) {
                    result = FileUtils.readString(inputStream, true, HttpConnectionUtils.getResponseCharset(conn));
                } else {
                    result = "";
                }

                // continue still runs the finally block, so the connection is disconnected before
                // the next attempt waits and reconnects. Once retryCounter reaches 0, a 429 falls
                // through and is parsed like any other reply, so an error_summary in it surfaces
                // as AuthException.
                if (rc == 429 && retryCounter > 0) {
                    continue;
                }

                Object object = JsonUtils.fromJson(result);

                if (!(object instanceof Map)) {
                    throw new ActionException("Unexpected result received: " + result);
                }

                //noinspection unchecked
                Map<String, Object> resultMap = (Map<String, Object>) object;

                Object errorSummaryObject = resultMap.get("error_summary");

                if (errorSummaryObject != null) {
                    throw new AuthException("Dropbox error: " + errorSummaryObject, resultMap);
                }

                try {
                    return new DropboxFile(resultMap);
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            } finally {
                disconnectQuietly(conn);
            }
        }

        // Reached when a retried 429 body lacks the "too_many" marker, which makes the loop test
        // fail.
        throw new ActionException("Upload to Dropbox failed");
    }

    /**
     * Uploads through a session in chunks of up to 150 MB. The first chunk goes with the start
     * call, which returns the session id. Middle chunks go through append_v2 at the current
     * offset. The last chunk goes with the finish call, which commits to the path with overwrite
     * and autorename and returns the metadata. For a 400 MB file: start sends 0–150 MB, append
     * sends 150–300 MB, and finish sends 300–400 MB, whose reply is parsed. The input stream is
     * opened once, advanced across all chunks, and closed at the end.
     */
    @SneakyThrows
    @NotNull
    public DropboxFile uploadChunked(@NotNull String path,
                                     @NotNull VirtualFile virtualFile,
                                     @Nullable Condition cancelCondition,
                                     @Nullable CopyListener copyListener) throws IOException {
        path = normalizePath(path);
        InputStream inputStream = null;
        try {
            inputStream = virtualFile.openInputStream();
            long position = 0;
            String sessionId = null;
            // The chunk size also decides when to switch to finishing: once position + CHUNK_SIZE
            // reaches the file length, the next request is the finish call, which carries the
            // rest.
            long CHUNK_SIZE = 150 * 1024 * 1024L;    // 150MB
            boolean first = true;
            boolean finishing = false;
            while (true) {
                HttpURLConnection conn;
                if (first) {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    //noinspection ConstantConditions
                    ServerAddresses.apply(uriBuilder, "content.dropboxapi.com").path("/2/files/upload_session/start");

                    Uri uri = uriBuilder.build();

                    Map<String, Object> map = new HashMap<>();
                    map.put("close", Boolean.FALSE);

                    conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    conn.setRequestMethod(HttpRequestAction.HttpMethod.POST.name());
                    conn.setDoOutput(true);
                    // Chunked streaming is used because each body is one slice of the file,
                    // written without declaring a length up front.
                    conn.setChunkedStreamingMode(0);

                    conn.setRequestProperty("User-Agent", "Automagic/1.38.0");
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("Dropbox-API-Arg", JsonUtils.toJson(map, false));

                    conn.connect();
                } else if (finishing) {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    //noinspection ConstantConditions
                    ServerAddresses.apply(uriBuilder, "content.dropboxapi.com").path("/2/files/upload_session/finish");

                    Uri uri = uriBuilder.build();

                    Map<String, Object> map = new HashMap<>();
                    Map<String, Object> cursorMap = new HashMap<>();
                    cursorMap.put("session_id", sessionId);
                    // The offset is the position before this request's copy, which equals the
                    // number of bytes sent by earlier requests.
                    cursorMap.put("offset", position);
                    Map<String, Object> commitMap = new HashMap<>();
                    commitMap.put("path", path);
                    commitMap.put("mode", "overwrite");
                    commitMap.put("autorename", Boolean.TRUE);
                    commitMap.put("mute", Boolean.FALSE);
                    map.put("cursor", cursorMap);
                    map.put("commit", commitMap);

                    conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    conn.setRequestMethod(HttpRequestAction.HttpMethod.POST.name());
                    conn.setDoOutput(true);
                    conn.setChunkedStreamingMode(0);

                    conn.setRequestProperty("User-Agent", "Automagic/1.38.0");
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("Dropbox-API-Arg", JsonUtils.toJson(map, false));

                    conn.connect();
                } else {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    //noinspection ConstantConditions
                    ServerAddresses.apply(uriBuilder, "content.dropboxapi.com").path("/2/files/upload_session/append_v2");

                    Uri uri = uriBuilder.build();

                    Map<String, Object> map = new HashMap<>();
                    Map<String, Object> cursorMap = new HashMap<>();
                    cursorMap.put("session_id", sessionId);
                    cursorMap.put("offset", position);
                    map.put("cursor", cursorMap);
                    map.put("close", Boolean.FALSE);

                    conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    conn.setRequestMethod(HttpRequestAction.HttpMethod.POST.name());
                    conn.setDoOutput(true);
                    conn.setChunkedStreamingMode(0);

                    conn.setRequestProperty("User-Agent", "Automagic/1.38.0");
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("Dropbox-API-Arg", JsonUtils.toJson(map, false));

                    conn.connect();
                }

                // copyRange copies from the shared stream up to position + CHUNK_SIZE or to the
                // end of the file, and its return value becomes the new position. The output has
                // to be closed so the request body ends before the status is read.
                position = FileUtils.copyRange(inputStream, conn.getOutputStream(), virtualFile, virtualFile.length(), position, position + CHUNK_SIZE, cancelCondition, copyListener);
                conn.getOutputStream().close();

                // The returned status is discarded. The call completes the exchange before the
                // reply body is read, and only the start and finish replies are parsed.
                conn.getResponseCode();
                String result = "";
                InputStream resultInputStream = HttpConnectionUtils.getResponseStream(conn);
                if (resultInputStream != null) {
                    result = FileUtils.readString(resultInputStream, true, HttpConnectionUtils.getResponseCharset(conn));
                }

                disconnectQuietly(conn);

                if (first) {
                    Object object = JsonUtils.fromJson(result);

                    if (!(object instanceof Map)) {
                        throw new ActionException("Unexpected result received: " + result);
                    }

                    //noinspection unchecked
                    Map<String, Object> resultMap = (Map<String, Object>) object;

                    // The session id from the start reply is reused in every later cursor.
                    sessionId = resultMap.get("session_id").toString();

                    first = false;
                }

                // More than one chunk still remains, so the next request is an append.
                if (position + CHUNK_SIZE < virtualFile.length()) {
                    continue;
                }

                // The remainder fits in one chunk, so the next request is the finish call. A 300
                // MB file takes this path right after start, because 150 + 150 is not below 300
                // but 150 is.
                if (position < virtualFile.length()) {
                    finishing = true;
                    continue;
                }

                // Reaching this point without finishing means the start call already consumed the
                // whole file, which happens for any file of 150 MB or less. No finish request has
                // been sent, so there is no metadata to return.
                if (!finishing) {
                    throw new ActionException("Illegal chunked uploader state");
                }

                Object object = JsonUtils.fromJson(result);

                if (!(object instanceof Map)) {
                    throw new ActionException("Unexpected result received: " + result);
                }

                //noinspection unchecked
                Map<String, Object> resultMap = (Map<String, Object>) object;

                try {
                    return new DropboxFile(resultMap);
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            }
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Normalizes the path, posts it to create_folder and turns the JSON reply into a DropboxFile.
     * API errors surface from requestJson, and a reply that DropboxFile cannot parse becomes
     * IOException.
     */
    @NotNull
    public DropboxFile createFolder(@NotNull String filePath) throws AuthException, ApiException, IOException {
        String path = normalizePath(filePath);

        Uri.Builder uriBuilder = new Uri.Builder();
        //noinspection ConstantConditions
        ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/files/create_folder");

        Uri uri = uriBuilder.build();

        HashMap<String, String> headers = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("path", path);

        Map<String, Object> resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));

        try {
            return new DropboxFile(resultMap);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same request shape as createFolder but against the delete endpoint; the returned DropboxFile
     * is built from the reply map.
     */
    public DropboxFile delete(@NotNull String filePath) throws AuthException, ApiException, IOException {
        String path = normalizePath(filePath);

        Uri.Builder uriBuilder = new Uri.Builder();
        //noinspection ConstantConditions
        ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/files/delete");

        Uri uri = uriBuilder.build();

        HashMap<String, String> headers = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("path", path);

        Map<String, Object> resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));

        try {
            return new DropboxFile(resultMap);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Exchanges an OAuth1 token and secret for an OAuth2 token, authenticating with app
     * credentials via Basic authorization. That header overrides the Bearer one because
     * sendRequest applies caller headers last, but sendRequest still requires a non-empty access
     * token on this instance. Every failure is wrapped in IOException, and a reply without
     * "oauth2_token" yields null.
     */
    @Nullable
    public String migrateToken(@NotNull String oAuth1Token, @NotNull String oAuth1Secret) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Migrating Dropbox tokens");
        }

        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            //noinspection ConstantConditions
            ServerAddresses.apply(uriBuilder, "api.dropboxapi.com").path("/2/auth/token/from_oauth1");

            Uri uri = uriBuilder.build();

            String credentials = "<DROPBOX_APP_KEY>:<DROPBOX_APP_SECRET>";

            // NO_WRAP keeps the encoded value on a single line, as a header value must be.
            credentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            HashMap<String, String> headers = new HashMap<>();

            headers.put("Authorization", "Basic " + credentials);

            Map<String, Object> map = new HashMap<>();
            map.put("oauth1_token", oAuth1Token);
            map.put("oauth1_token_secret", oAuth1Secret);

            Map<String, Object> resultMap = requestJson(uri, HttpRequestAction.HttpMethod.POST, headers, JsonUtils.toJson(map));

            return (String) resultMap.get("oauth2_token");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Ties a response stream to its connection, so the connection outlives download() and is
     * disconnected when the reader closes the stream. The stream is closed first. A disconnect
     * failure is logged at SEVERE and not rethrown, but an exception from closing the stream
     * propagates and skips the disconnect.
     */
    private static class ConnectionInputStream extends FilterInputStream {
        private HttpURLConnection connection;

        protected ConnectionInputStream(HttpURLConnection connection, InputStream inputStream) {
            super(inputStream);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            super.close();

            try {
                connection.disconnect();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not disconnect connection", e);
                }
            }
        }
    }

}
