/*
 * Wraps the Google Drive v2 REST API for one account found on the device. The constructor looks up
 * the account and fetches an OAuth access token. Most operations build a URI and send it through
 * executeRequest, either directly or via requestJson, which parses the JSON and rejects error
 * objects; returned metadata becomes GoogleDriveFile objects. The access token is shared mutable
 * state: executeRequest replaces it after a 401, and later requests, downloads and uploads all
 * send the current value. Path methods walk an absolute path one segment at a time with listFiles.
 * Uploads take two steps: a resumable-session request, then a PUT of the bytes to the session URL.
 */
package ch.talnofen.ppam.androidautomagic.util.drive;

import ch.talnofen.ppam.androidautomagic.util.http.ServerAddresses;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction.HttpMethod;
import ch.talnofen.ppam.androidautomagic.util.JsonUtils;
import ch.talnofen.ppam.androidautomagic.util.HttpConnectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentLengthUtils {

    private static final Logger LOGGER = Logger.getLogger(ContentLengthUtils.class.getName());

    private Context context;
    private Account account;

    /**
     * Bearer token sent with every request. executeRequest clears and refetches it when the server
     * answers 401, so its value can change over the object's lifetime.
     */
    private String accessToken;

    /**
     * Throws ActionException if no account matches email and passes on failures of the token
     * fetch, so a constructed instance always holds an account and a token.
     */
    public ContentLengthUtils(Context context, String email) throws GoogleAuthException, IOException {
        this.context = context;
        account = findAccount(context, email);
        accessToken = GoogleAuthUtil.getToken(context, account,
                "oauth2: https://www.googleapis.com/auth/drive");
    }

    /**
     * Compares names exactly and case-sensitively among accounts of type com.google. The first
     * match wins, and having no match throws rather than returning null.
     */
    private Account findAccount(Context context, String email) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] googleAccounts = accountManager.getAccountsByType("com.google");

        for (Account googleAccount : googleAccounts) {
            if (googleAccount.name.equals(email)) {
                return googleAccount;
            }
        }

        throw new ActionException("Google account " + email + " not found on device");
    }

    /**
     * Runs executeRequest with a throwaway header map and accepts only a JSON object. A body with
     * an error object is turned into an ActionException carrying its message, so callers only see
     * success payloads.
     */
    private Map<String, Object> requestJson(Uri url, HttpMethod httpMethod,
                                            HashMap<String, String> requestProperties,
                                            String requestBody) throws GoogleAuthException, IOException {
        String responseBody = executeRequest(url, httpMethod, requestProperties, requestBody, new HashMap<String, List<String>>());

        Object resultObj = JsonUtils.fromJson(responseBody);
        if (!(resultObj instanceof Map)) {
            throw new ActionException("Unexpected result received: " + responseBody);
        }

        Map resultJson = (Map) resultObj;
        Object errorObj = resultJson.get("error");
        if (errorObj != null && errorObj instanceof Map) {
            String message = (String) ((Map) errorObj).get("message");
            throw new ActionException("Drive error: " + message);
        }

        return resultJson;
    }

    private String executeRequest(Uri url, HttpMethod httpMethod,
                                  HashMap<String, String> requestProperties, String requestBody,
                                  Map<String, List<String>> headers) throws GoogleAuthException, IOException {
        // The response body is read even on an error status, because the retry checks below
        // inspect it.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();

        int rc;
        String responseBody = "";

        try {
            rc = sendRequest(httpMethod, requestProperties, requestBody, urlConnection, headers);

            InputStream is = HttpConnectionUtils.getResponseStream(urlConnection);
            if (is != null) {
                responseBody = FileUtils.readString(is, true, HttpConnectionUtils.getResponseCharset(urlConnection));
            }
        } finally {
            // Disconnecting in finally releases the connection whether reading succeeded or threw.
            disconnectQuietly(urlConnection);
        }

        // Token has been expired - renew it and try again
        if (rc == 401) {
            // Clearing first makes getToken fetch a fresh token instead of returning the cached
            // expired one. Only one renewal is attempted; a second 401 falls through to the status
            // check below.
            GoogleAuthUtil.clearToken(context, accessToken);
            accessToken = GoogleAuthUtil.getToken(context, account,
                    "oauth2: https://www.googleapis.com/auth/drive");
            // A new connection is needed because an HttpURLConnection serves only one request.
            // sendRequest reads the refreshed accessToken field.
            urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();

            try {
                rc = sendRequest(httpMethod, requestProperties, requestBody, urlConnection, headers);

                InputStream is = HttpConnectionUtils.getResponseStream(urlConnection);
                if (is != null) {
                    responseBody = FileUtils.readString(is, true, HttpConnectionUtils.getResponseCharset(urlConnection));
                }
            } finally {
                disconnectQuietly(urlConnection);
            }
        }

        // Retry server errors and rate limits with exponential backoff plus random jitter
        final Random random = new Random();
        int exponentialRetryDelay = 0;
        // Retries at most six times, only for a 500 or for a 403 whose body names a rate limit;
        // any other status ends the loop. The same header map is passed to each attempt, so later
        // responses overwrite earlier fields that have the same name.
        while ((rc == 500 || (rc == 403 && isRateLimited(responseBody))) && exponentialRetryDelay < 6) {
            // The delay is 2^n seconds plus 0 to 1000 ms of jitter: n=0 waits 1000 to 2000 ms and
            // n=5 waits 32000 to 33000 ms. Six retries therefore wait roughly 63 to 69 seconds in
            // total.
            int delay = (1 << exponentialRetryDelay) * 1000 + random.nextInt(1001);

            ThreadUtils.sleep(delay);

            exponentialRetryDelay++;

            urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                rc = sendRequest(httpMethod, requestProperties, requestBody, urlConnection, headers);

                InputStream is = HttpConnectionUtils.getResponseStream(urlConnection);
                if (is != null) {
                    responseBody = FileUtils.readString(is, true, HttpConnectionUtils.getResponseCharset(urlConnection));
                }
            } finally {
                disconnectQuietly(urlConnection);
            }
        }

        // Any status of 300 or above becomes an ActionException, including a redirect or a status
        // left after the retries run out. The URL and the full body go only to the FINE log; the
        // exception gets the status and the extracted error text.
        if (rc >= 300) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Access to Google Drive failed: " + url + ", rc=" + rc + ", response: " + responseBody);
            }

            throw new ActionException("Access to Google Drive failed: " + rc + "/" + extractErrorMessage(responseBody));
        }

        return responseBody;
    }

    /**
     * Returns the error.message field of a Drive JSON error body when there is one, otherwise the
     * raw body. A parse or cast failure, such as a non-JSON body that happens to contain "error",
     * falls back to the raw body.
     */
    private String extractErrorMessage(String responseBody) {
        try {
            String message = responseBody;
            if (message.contains("\"error\"")) { // {"error":{"errors":[...],"code":403,"message":"..."}}
                Map map = (Map) JsonUtils.fromJson(responseBody);
                if (map != null) {
                    Object messageObj = ((Map) map.get("error")).get("message");
                    if (messageObj != null) {
                        message = messageObj.toString();
                    }
                }
            }

            return message;
        } catch (Exception e) {
            return responseBody;
        }
    }

    /**
     * Sets the method and the fixed headers (user agent, bearer token, gzip) before the caller's
     * properties, so a caller entry with the same name replaces a default. The body is written as
     * UTF-8, and only when the method allows a body and it is non-null. Returns the status code
     * and copies every response header field into headers, which is how uploads receive the
     * Location header.
     */
    private int sendRequest(HttpMethod httpMethod, HashMap<String, String> requestProperties, String requestBody, HttpURLConnection urlConnection, Map<String, List<String>> headers) throws IOException {
        urlConnection.setRequestMethod(httpMethod.name());
        urlConnection.setRequestProperty("User-Agent", "Automagic/1.38.0");
        urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        if (httpMethod.hasRequestBody() && requestBody != null) {
            // setDoOutput must come before connect(); the connection rejects the change once
            // connected.
            urlConnection.setDoOutput(true);
        }

        urlConnection.connect();

        if (httpMethod.hasRequestBody() && requestBody != null) {
            OutputStream os = urlConnection.getOutputStream();
            byte[] bytes = requestBody.getBytes("UTF-8");
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();
        }

        // Reading the status waits for the server's reply, and the header fields are only
        // available after that.
        int rc = urlConnection.getResponseCode();

        headers.putAll(urlConnection.getHeaderFields());

        return rc;
    }

    /**
     * Looks for the quoted reason strings in Drive's JSON error body, so a 403 for another reason,
     * such as missing permission, is not retried.
     */
    private boolean isRateLimited(String responseBody) {
        return responseBody.contains("\"rateLimitExceeded\"")
                || responseBody.contains("\"userRateLimitExceeded\"");
    }

    /**
     * Returns the account's about resource as a raw JSON map.
     */
    public Map<String, Object> getAboutInfo() throws GoogleAuthException, IOException {
        Uri.Builder builder = new Uri.Builder();
        ServerAddresses.apply(builder, "www.googleapis.com").path("/drive/v2/about");
        return requestJson(builder.build(), HttpMethod.GET, new HashMap<String, String>(), null);
    }

    /**
     * Opens the file's downloadUrl as given, with the current token but without executeRequest's
     * 401 renewal or retries. On a 200 the connection stays open inside a
     * DisconnectingInputStream, so the caller must close the stream to release it. An empty or
     * missing URL, any other status, or an exception while connecting all end in the same "no
     * content" IOException.
     */
    public InputStream openDownloadStream(final GoogleDriveFile file) throws IOException {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(file.getDownloadUrl()).openConnection();

            try {
                urlConnection.setRequestProperty("User-Agent", "Automagic/1.38.0");
                urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");

                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = HttpConnectionUtils.getResponseStream(urlConnection);
                    if (inputStream == null) {
                        throw new IOException("File " + file.getTitle() + " has no content stored on google drive");
                    }
                    return new DisconnectingInputStream(urlConnection, inputStream);
                }
            } catch (Exception e) {
                disconnectQuietly(urlConnection);
            }
        }

        throw new IOException("File " + file.getTitle() + " has no content stored on google drive");
    }

    /**
     * POSTs to the file's trash sub-resource and turns the metadata the server returns into a new
     * GoogleDriveFile. ParseException comes from that parsing.
     */
    public GoogleDriveFile trashFile(GoogleDriveFile file) throws GoogleAuthException, IOException, ParseException {
        Uri.Builder builder = new Uri.Builder();
        ServerAddresses.apply(builder, "www.googleapis.com").path("/drive/v2/files")
                .appendPath(file.getId()).appendPath("trash");

        Map<String, Object> jsonResult = requestJson(builder.build(), HttpMethod.POST,
                new HashMap<String, String>(), null);

        return new GoogleDriveFile(jsonResult);
    }

    /**
     * Lists the direct children of folder, or of the Drive root when folder is null, optionally
     * limited to an exact title, and follows nextLink until every page is read. Trashed items are
     * dropped. Non-folders without a downloadUrl are dropped and flagged in
     * skippedNonDownloadables. Items sharing a title collapse into one and set duplicateFound.
     * Both flags are optional and are only ever set to true. The result follows HashMap order, not
     * server order.
     */
    public ArrayList<GoogleDriveFile> listFiles(final GoogleDriveFile folder,
                                                final String name,
                                                AtomicBoolean duplicateFound,
                                                AtomicBoolean skippedNonDownloadables) throws GoogleAuthException, IOException {
        Uri.Builder builder = new Uri.Builder();
        ServerAddresses.apply(builder, "www.googleapis.com").path("/drive/v2/files");

        HashMap<String, GoogleDriveFile> files = new HashMap<>();

        if (name != null) {
            // Backslashes are escaped before quotes so the title stays a single-quoted literal.
            // For example, O'Brien becomes O\'Brien. Doing quotes first would make the backslash
            // added for the quote get doubled again.
            String q = name.replace("\\", "\\\\").replace("'", "\\'");
            String filter;
            if (folder != null) {
                filter = "'" + folder.getId() + "' in parents";
            } else {
                filter = "'root' in parents";
            }
            builder.appendQueryParameter("q", filter + " and title='" + q + '\'');
        } else {
            if (folder != null) {
                builder.appendQueryParameter("q", "'" + folder.getId() + "' in parents");
            } else {
                builder.appendQueryParameter("q", "'root' in parents");
            }
        }
        // Asks for up to 1000 items per page to reduce round trips; nextLink covers anything
        // beyond that.
        builder.appendQueryParameter("maxResults", "1000");

        String nextLink;
        do {
            Map<String, Object> drivejson = requestJson(builder.build(), HttpMethod.GET, new HashMap<String, String>(), null);

            // A page without an items array counts as empty rather than failing.
            final ArrayList<Map<String, Object>> items = Preconditions.firstNonNull((ArrayList<Map<String, Object>>) drivejson.get("items"), new ArrayList<Map<String, Object>>());

            nextLink = (String) drivejson.get("nextLink");

            ArrayList<GoogleDriveFile> driveFiles = GoogleDriveFile.parseList(items);
            for (GoogleDriveFile driveFile : driveFiles) {
                if (!driveFile.isExplicitlyTrashed()) {

                    if (!driveFile.isFolder() &&
                            (driveFile.getDownloadUrl() == null || driveFile.getDownloadUrl().length() == 0)) {
                        if (skippedNonDownloadables != null) {
                            skippedNonDownloadables.set(true);
                        }
                        continue;
                    }

                    // Keyed by title across all pages, so the newest same-titled item wins. When
                    // modifiedMillis ties, the first item seen is kept because the comparison is
                    // strict.
                    GoogleDriveFile existingFile = files.get(driveFile.getTitle());
                    if (existingFile == null) {
                        files.put(driveFile.getTitle(), driveFile);
                    } else {
                        if (duplicateFound != null) {
                            duplicateFound.set(true);
                        }

                        if (existingFile.getModifiedMillis() < driveFile.getModifiedMillis()) {
                            files.put(driveFile.getTitle(), driveFile);
                        }
                    }
                }
            }

            if (nextLink != null) {
                // The next request uses nextLink as the whole URL, replacing the query built
                // above.
                builder = Uri.parse(nextLink).buildUpon();
            }

        } while (nextLink != null);

        return new ArrayList<>(files.values());
    }

    public ArrayList<GoogleDriveFile> listByGlob(String path) throws GoogleAuthException, IOException {
        if (path.endsWith("/")) {
            path += '*';
        }

        if (GlobUtils.containsWildcard(path)) {
            ArrayList<GoogleDriveFile> foundFiles = new ArrayList<GoogleDriveFile>();

            String parentPath = PathUtils.getParentPath(path);

            String fileName = PathUtils.getFileName(path);
            String fileNameRegex = GlobUtils.globToRegex(fileName);

            ArrayList<GoogleDriveFile> files = listByPath(parentPath);
            if (files != null) {
                for (GoogleDriveFile file : files) {
                    String title = file.getTitle();
                    if (title.matches(fileNameRegex)) {
                        foundFiles.add(file);
                    }
                }
            }

            return foundFiles;
        } else {
            GoogleDriveFile file = getFileByPath(path);
            return new ArrayList<>(Arrays.asList(file));
        }
    }

    /**
     * Lists the children of the folder at an absolute path, and of the root for an empty string.
     * Each segment is resolved with a title-filtered listFiles call under the previous one, so
     * /a/b costs three listing requests: a, b, then b's children. A missing segment throws
     * FileNotFoundException.
     */
    public ArrayList<GoogleDriveFile> listByPath(String path) throws GoogleAuthException, IOException {
        if ("".equals(path)) {
            return listFiles(null, null, null, null);
        }

        if (!path.startsWith("/")) {
            throw new IOException("path must be absolute but was '" + path + '\'');
        }

        GoogleDriveFile parent = null;
        GoogleDriveFile file = null;
        String[] split = path.substring(1).split("/");
        for (String fileName : split) {
            // Resetting for each segment ensures a miss is detected instead of keeping the
            // previous segment's match.
            file = null;

            ArrayList<GoogleDriveFile> children = listFiles(parent, fileName, null, null);
            for (GoogleDriveFile child : children) {
                // Rechecked on the client so only an exact title match is accepted.
                if (child.getTitle().equals(fileName)) {
                    file = child;
                    break;
                }
            }
            if (file == null) {
                throw new FileNotFoundException("DriveFile does not exist '" + path + '\'');
            }

            parent = file;
        }

        return listFiles(file, null, null, null);
    }

    /**
     * Resolves an absolute path to its final file or folder, walking the segments like listByPath
     * with one listing request each. It throws FileNotFoundException at the first missing segment.
     * Because listFiles keeps only the newest of same-titled items, a path through duplicates
     * follows the most recently modified one.
     */
    public GoogleDriveFile getFileByPath(String path) throws GoogleAuthException, IOException {
        if (!path.startsWith("/")) {
            throw new IOException("path must be absolute but was '" + path + '\'');
        }

        GoogleDriveFile parent = null;
        GoogleDriveFile file = null;
        String[] split = path.substring(1).split("/");
        for (String fileName : split) {
            file = null;

            ArrayList<GoogleDriveFile> children = listFiles(parent, fileName, null, null);
            for (GoogleDriveFile child : children) {
                if (child.getTitle().equals(fileName)) {
                    file = child;
                    break;
                }
            }
            if (file == null) {
                throw new FileNotFoundException("DriveFile does not exist '" + path + "'.");
            }

            parent = file;
        }

        if (file == null) {
            throw new FileNotFoundException("DriveFile does not exist '" + path + '\'');
        }

        return file;
    }

    /**
     * Walks the path like getFileByPath but creates each missing segment as a folder under the
     * current parent, and returns the item for the last segment. For /a/b where only /a exists,
     * this makes two lookups and one create.
     */
    public GoogleDriveFile getOrCreatePath(String path) throws GoogleAuthException, IOException, ParseException {
        if (!path.startsWith("/")) {
            throw new IOException("path must be absolute but was '" + path + '\'');
        }

        GoogleDriveFile parent = null;
        GoogleDriveFile driveFile = null;
        String[] split = path.substring(1).split("/");
        for (String fileName : split) {
            GoogleDriveFile child = null;

            ArrayList<GoogleDriveFile> children = listFiles(parent, fileName, null, null);
            for (GoogleDriveFile c : children) {
                if (c.getTitle().equals(fileName)) {
                    child = c;
                    break;
                }
            }
            if (child == null) {
                driveFile = createFolder(parent, fileName);
                parent = driveFile;
            } else {
                driveFile = child;
                parent = driveFile;
            }
        }

        return driveFile;
    }

    /**
     * Creates a folder by POSTing JSON metadata with the Drive folder mime type. Without a parent,
     * no parents field is sent and Drive places the folder in the root.
     */
    public GoogleDriveFile createFolder(GoogleDriveFile parent, String name) throws GoogleAuthException,
            IOException, ParseException {
        Map<String, Object> json = new HashMap<>();
        json.put("mimeType", "application/vnd.google-apps.folder");
        json.put("title", name);

        if (parent != null) {
            Map<String, String> parentMap = new HashMap<>();
            parentMap.put("id", parent.getId());
            json.put("parents", new ArrayList<>(Arrays.asList(parentMap)));
        }

        String requestBody = JsonUtils.toJson(json, false);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");

        Uri.Builder builder = new Uri.Builder();
        ServerAddresses.apply(builder, "www.googleapis.com").path("/drive/v2/files");

        Map<String, Object> jsonResult = requestJson(builder.build(), HttpMethod.POST, headers, requestBody);

        GoogleDriveFile folder = new GoogleDriveFile(jsonResult);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Created folder '" + name + '\'');
        }
        return folder;
    }

    /**
     * Opens a resumable upload session first. The JSON body carries the title and parent, the
     * x-upload headers announce the content's mime type and length, and the session URL comes back
     * in the Location response header. uploadContent then sends the bytes there in one PUT.
     * copyListener.onFileStart fires before any network call.
     */
    public GoogleDriveFile uploadNewFile(GoogleDriveFile parent,
                                         String fileName,
                                         String mimeType,
                                         VirtualFile sourceFile,
                                         CopyListener copyListener) throws GoogleAuthException, IOException, ParseException {
        copyListener.onFileStart(sourceFile);

        Map<String, Object> json = new HashMap<>();
        json.put("title", fileName);

        if (parent != null) {
            Map<String, String> parentMap = new HashMap<>();
            parentMap.put("id", parent.getId());
            json.put("parents", new ArrayList<>(Arrays.asList(parentMap)));
        }

        String requestBody = JsonUtils.toJson(json, false);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-upload-content-type", mimeType);
        headers.put("x-upload-content-length", String.valueOf(sourceFile.length()));
        headers.put("Content-Type", "application/json; charset=UTF-8");

        Uri.Builder uriBuilder = new Uri.Builder();
        ServerAddresses.apply(uriBuilder, "www.googleapis.com").path("/upload/drive/v2/files")
                .appendQueryParameter("uploadType", "resumable");

        String location;
        HashMap<String, List<String>> responseHeaders = new HashMap<>();
        executeRequest(uriBuilder.build(), HttpMethod.POST, headers, requestBody, responseHeaders);

        // executeRequest has already thrown for any status of 300 or above, so here the session
        // request succeeded.
        location = responseHeaders.get("Location").get(0);

        URL urlConnection = new URL(location);
        GoogleDriveFile driveFile = uploadContent(urlConnection, mimeType, sourceFile, copyListener);
        return driveFile;
    }

    /**
     * Follows the same two-step flow as uploadNewFile, but opens the session with a PUT on the
     * existing file id. The body is the file's whole stored metadata map sent back unchanged.
     */
    public GoogleDriveFile updateFileContent(GoogleDriveFile file,
                                             String mimeType,
                                             VirtualFile sourceFile,
                                             CopyListener copyListener) throws GoogleAuthException, IOException, ParseException {
        copyListener.onFileStart(sourceFile);

        String requestBody = JsonUtils.toJson(file.getMetadata(), false);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-upload-content-type", mimeType);
        headers.put("x-upload-content-length", String.valueOf(sourceFile.length()));
        headers.put("Content-Type", "application/json; charset=UTF-8");

        Uri.Builder builder = new Uri.Builder();
        ServerAddresses.apply(builder, "www.googleapis.com").path("/upload/drive/v2/files")
                .appendPath(file.getId()).appendQueryParameter("uploadType", "resumable");

        String location;
        HashMap<String, List<String>> responseHeaders = new HashMap<>();
        executeRequest(builder.build(), HttpMethod.PUT, headers, requestBody, responseHeaders);

        location = responseHeaders.get("Location").get(0);

        URL urlConnection = new URL(location);
        GoogleDriveFile driveFile = uploadContent(urlConnection, mimeType, sourceFile, copyListener);
        return driveFile;
    }

    /**
     * PUTs the whole source in one request with a declared length (see setContentLength) and
     * reports progress through copyListener. It uses the accessToken current at call time, with no
     * renewal. The result is the JSON object in the response body turned into a GoogleDriveFile; a
     * body that is not an object raises ActionException.
     */
    private GoogleDriveFile uploadContent(URL url, String mimeType, VirtualFile sourceFile, CopyListener copyListener) throws IOException, ParseException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod(HttpMethod.PUT.name());
            urlConnection.setDoOutput(true);
            setContentLength(sourceFile.length(), urlConnection);
            urlConnection.setRequestProperty("User-Agent", "Automagic/1.38.0");
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestProperty("Content-Type", mimeType);
            urlConnection.connect();

            InputStream contentStream = sourceFile.openInputStream();
            try {
                FileUtils.copyWithProgress(contentStream, urlConnection.getOutputStream(), sourceFile, sourceFile.length(),
                        Condition.NEVER, copyListener);
            } finally {
                FileUtils.closeQuietly(contentStream);
            }

            // Reading the status code makes the connection finish the request and wait for the
            // reply before the body is read.
            urlConnection.getResponseCode();

            String responseBody = "";

            InputStream is = HttpConnectionUtils.getResponseStream(urlConnection);
            if (is != null) {
                responseBody = FileUtils.readString(is, true, HttpConnectionUtils.getResponseCharset(urlConnection));
            }

            Object resultObj = JsonUtils.fromJson(responseBody);
            if (!(resultObj instanceof Map)) {
                throw new ActionException("Unexpected result received: " + responseBody);
            }

            Map map = (Map) resultObj;

            return new GoogleDriveFile(map);

        } finally {
            disconnectQuietly(urlConnection);
        }
    }

    /**
     * Lengths below Integer.MAX_VALUE use the int overload. Larger ones need the long overload,
     * which exists from API 19 (KitKat); older devices fall back to chunked mode, where 0 selects
     * the default chunk size. For example, 3 GB is 3221225472, which exceeds 2147483647, so it
     * takes the long or chunked path.
     */
    public static void setContentLength(final long length, HttpURLConnection urlConnection) {
        if (length < Integer.MAX_VALUE) {
            urlConnection.setFixedLengthStreamingMode((int) length);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setFixedLengthLong(length, urlConnection);
            } else {
                urlConnection.setChunkedStreamingMode(0);
            }
        }
    }

    /**
     * Only reached after the SDK check in setContentLength, so the long overload is never called
     * below API 19.
     */
    private static void setFixedLengthLong(final long length, HttpURLConnection urlConnection) {
        urlConnection.setFixedLengthStreamingMode(length);
    }

    /**
     * Accepts null and never throws, so it can run in finally blocks without masking an earlier
     * exception. Failures are only logged at FINE.
     */
    private void disconnectQuietly(HttpURLConnection connection) {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not disconnect connection", e);
            }
        }
    }

    /**
     * Ties the HTTP connection's lifetime to the download stream. close() first closes the wrapped
     * response stream and then disconnects. A disconnect failure is logged at SEVERE and not
     * rethrown.
     */
    private static class DisconnectingInputStream extends FilterInputStream {

        private HttpURLConnection urlConnection;

        protected DisconnectingInputStream(HttpURLConnection urlConnection, InputStream inputStream) {
            super(inputStream);
            this.urlConnection = urlConnection;
        }

        @Override
        public void close() throws IOException {
            super.close();
            try {
                urlConnection.disconnect();
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not disconnect connection", e);
                }
            }
        }
    }
}
