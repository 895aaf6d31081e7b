package com.google.drive.server;

import com.sun.net.httpserver.HttpExchange;

import loopback.LoopbackHttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive v2 API (www.googleapis.com): a loopback server with only the
 * endpoints that the app's Drive client calls (about, listing by parent and title, folder creation,
 * resumable uploads, download, trash). Files are kept in memory.
 */
public class LoopbackDriveServer extends LoopbackHttpServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern QUERY = Pattern.compile("'([^']*)' in parents(?: and title='((?:[^'\\\\]|\\\\.)*)')?");

    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, JSONObject> uploads = new LinkedHashMap<>();
    private int nextId;

    public LoopbackDriveServer() throws IOException {
    }

    /** The content of the untrashed file at the path, like "/dir/file.txt", or null. */
    public synchronized byte[] contentOf(String path) throws JSONException {
        String parent = "root";
        JSONObject found = null;
        for (String name : path.substring(1).split("/")) {
            found = null;
            for (JSONObject file : files.values()) {
                if (name.equals(file.getString("title")) && parent.equals(parentOf(file)) && !file.getBoolean("explicitlyTrashed")) {
                    found = file;
                }
            }
            if (found == null) {
                return null;
            }
            parent = found.getString("id");
        }
        return found == null ? null : contents.get(found.getString("id"));
    }

    @Override
    protected void serve(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        // Any token after "Bearer " is accepted here, while the real API rejects tokens it did not
        // issue.
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            sendJson(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")));
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // This reply is the same for every caller, while the real about resource describes the
        // signed-in user.
        if (path.equals("/drive/v2/about")) {
            sendJson(exchange, 200, new JSONObject().put("name", "Loopback").put("kind", "drive#about"));
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            String query = URLDecoder.decode(queryParameter(exchange, "q"), "UTF-8");
            Matcher matcher = QUERY.matcher(query);
            // Only the "in parents" query with an optional title is understood, and any other
            // query gets 400 here, though the real API accepts it.
            if (!matcher.matches()) {
                send(exchange, 400, ("Unsupported query " + query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String title = matcher.group(2) == null ? null : matcher.group(2).replace("\\'", "'").replace("\\\\", "\\");
            JSONArray items = new JSONArray();
            for (JSONObject file : files.values()) {
                if (matcher.group(1).equals(parentOf(file)) && (title == null || title.equals(file.getString("title")))) {
                    items.put(file);
                }
            }
            sendJson(exchange, 200, new JSONObject().put("items", items));
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            sendJson(exchange, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8))));
        } else if (path.startsWith("/drive/v2/files/") && path.endsWith("/trash")) {
            JSONObject file = files.get(path.substring("/drive/v2/files/".length(), path.length() - "/trash".length()));
            if (file == null) {
                sendJson(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found")));
                return;
            }
            file.put("explicitlyTrashed", true);
            sendJson(exchange, 200, file);
        } else if (path.startsWith("/upload/drive/v2/files")) {
            String id = path.length() > "/upload/drive/v2/files/".length() ? path.substring("/upload/drive/v2/files/".length()) : null;
            JSONObject metadata = id != null ? files.get(id) : new JSONObject(new String(body, StandardCharsets.UTF_8));
            String session = "s" + uploads.size();
            uploads.put(session, metadata);
            exchange.getResponseHeaders().set("Location", getUrl() + "/upload-session/" + session);
            send(exchange, 200, new byte[0]);
        } else if (path.startsWith("/upload-session/")) {
            JSONObject metadata = uploads.remove(path.substring("/upload-session/".length()));
            JSONObject file = metadata.has("id") ? metadata : create(metadata.put("mimeType", exchange.getRequestHeaders().getFirst("Content-Type")));
            contents.put(file.getString("id"), body);
            file.put("fileSize", String.valueOf(body.length)).put("modifiedDate", now());
            sendJson(exchange, 200, file);
        } else if (path.startsWith("/download/")) {
            byte[] content = contents.get(path.substring("/download/".length()));
            send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private JSONObject create(JSONObject metadata) throws JSONException {
        String id = "f" + (++nextId);
        JSONObject file = new JSONObject()
                .put("id", id)
                .put("title", metadata.getString("title"))
                .put("mimeType", metadata.optString("mimeType", "application/octet-stream"))
                .put("parents", metadata.optJSONArray("parents") != null ? metadata.getJSONArray("parents")
                        : new JSONArray().put(new JSONObject().put("id", "root")))
                .put("explicitlyTrashed", false)
                .put("modifiedDate", now());
        if (!FOLDER.equals(file.getString("mimeType"))) {
            file.put("downloadUrl", getUrl() + "/download/" + id);
        }
        files.put(id, file);
        return file;
    }

    private static String parentOf(JSONObject file) throws JSONException {
        return file.getJSONArray("parents").getJSONObject(0).getString("id");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }


    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        send(exchange, status, null, body);
    }

}
