package com.dropbox.server;

import com.sun.net.httpserver.HttpExchange;

import loopback.LoopbackHttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for Dropbox's HTTP API v2 servers (api.dropboxapi.com and content.dropboxapi.com): a
 * loopback server with only the endpoints that the app's DropboxClient calls, keeping the files in
 * a folder. Any non-empty bearer token is accepted.
 */
public class LoopbackDropboxServer extends LoopbackHttpServer {

    private final File root;
    private final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();

    public LoopbackDropboxServer(File root) throws IOException {
        this.root = root;
    }

    @Override
    protected void serve(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            sendJson(exchange, 401, new JSONObject().put("error_summary", "invalid_access_token/"));
            return;
        }
        String endpoint = exchange.getRequestURI().getPath();
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        switch (endpoint) {
            case "/2/users/get_current_account":
                sendJson(exchange, 200, new JSONObject().put("account_id", "dbid:loopback").put("name", "Loopback"));
                break;
            case "/2/files/list_folder": {
                File dir = file(arg.getString("path"));
                if (!dir.isDirectory()) {
                    notFound(exchange);
                    return;
                }
                JSONArray entries = new JSONArray();
                // Gives every entry in one page and ignores recursive and limit. Dropbox may split
                // a listing into pages with has_more.
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        entries.put(metadata(child));
                    }
                }
                sendJson(exchange, 200, new JSONObject().put("entries", entries).put("has_more", false).put("cursor", "end"));
                break;
            }
            case "/2/files/list_folder/continue":
                sendJson(exchange, 200, new JSONObject().put("entries", new JSONArray()).put("has_more", false).put("cursor", "end"));
                break;
            case "/2/files/get_metadata":
            case "/2/files/delete": {
                File file = file(arg.getString("path"));
                if (!file.exists()) {
                    notFound(exchange);
                    return;
                }
                JSONObject metadata = metadata(file);
                if (endpoint.endsWith("delete")) {
                    delete(file);
                }
                sendJson(exchange, 200, metadata);
                break;
            }
            case "/2/files/create_folder": {
                File dir = file(arg.getString("path"));
                // Succeeds when the folder exists, where Dropbox answers with a conflict.
                dir.mkdirs();
                sendJson(exchange, 200, metadata(dir));
                break;
            }
            case "/2/files/download": {
                File file = file(arg.getString("path"));
                if (!file.isFile()) {
                    notFound(exchange);
                    return;
                }
                send(exchange, 200, Files.readAllBytes(file.toPath()), metadata(file).toString());
                break;
            }
            case "/2/files/upload":
                // Always overwrites. Dropbox's default write mode adds, which fails with a
                // conflict when the path is taken.
                sendJson(exchange, 200, write(arg.getString("path"), body));
                break;
            case "/2/files/upload_session/start": {
                String id = "session" + sessions.size();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body);
                sessions.put(id, data);
                sendJson(exchange, 200, new JSONObject().put("session_id", id));
                break;
            }
            case "/2/files/upload_session/append_v2":
                // The cursor offset goes unchecked here, while Dropbox rejects a wrong offset.
                sessions.get(arg.getJSONObject("cursor").getString("session_id")).write(body);
                sendJson(exchange, 200, new JSONObject());
                break;
            case "/2/files/upload_session/finish": {
                ByteArrayOutputStream data = sessions.remove(arg.getJSONObject("cursor").getString("session_id"));
                data.write(body);
                sendJson(exchange, 200, write(arg.getJSONObject("commit").getString("path"), data.toByteArray()));
                break;
            }
            case "/2/auth/token/from_oauth1":
                sendJson(exchange, 200, new JSONObject().put("oauth2_token", "loopback-" + arg.optString("oauth1_token")));
                break;
            default:
                send(exchange, 404, null, new byte[0]);
        }
    }

    private File file(String path) {
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    private JSONObject write(String path, byte[] data) throws IOException, JSONException {
        File file = file(path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return metadata(file);
    }

    private JSONObject metadata(File file) throws JSONException {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        JSONObject metadata = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("id", "id:" + path)
                .put("name", file.getName())
                .put("path_lower", path.toLowerCase(Locale.US))
                .put("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // File metadata lacks rev and client_modified, which Dropbox sends for every file.
            metadata.put("size", file.length()).put("server_modified", format.format(new Date(file.lastModified())));
        }
        return metadata;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void notFound(HttpExchange exchange) throws IOException, JSONException {
        sendJson(exchange, 409, new JSONObject().put("error_summary", "path/not_found/")
                .put("error", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
    }


    private static void send(HttpExchange exchange, int status, byte[] body, String apiResult) throws IOException {
        if (apiResult != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
        }
        send(exchange, status, "application/octet-stream", body);
    }

}
