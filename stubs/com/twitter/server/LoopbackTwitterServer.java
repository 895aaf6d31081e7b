package com.twitter.server;

import com.sun.net.httpserver.HttpExchange;

import loopback.LoopbackHttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Twitter's servers (api.twitter.com and upload.twitter.com): a loopback server with
 * only the OAuth 1.0a sign-in and the endpoints that the app's TwitterApiClient calls. Tweets,
 * direct messages and uploaded media are kept in memory; every request must carry an OAuth
 * Authorization header.
 */
public class LoopbackTwitterServer extends LoopbackHttpServer {

    public static final long USER_ID = 1001;
    public static final String SCREEN_NAME = "loopback";

    private final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> directMessages = Collections.synchronizedList(new ArrayList<String>());
    private int mediaCount;

    public LoopbackTwitterServer() throws IOException {
    }

    /** The texts of the tweets posted so far. */
    public List<String> getTweets() {
        return new ArrayList<>(tweets);
    }

    /** The direct messages sent so far, as "recipient id: text". */
    public List<String> getDirectMessages() {
        return new ArrayList<>(directMessages);
    }

    @Override
    protected void serve(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the "OAuth " prefix is checked here, while Twitter also checks the signature and
        // the tokens.
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            send(exchange, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(decode(new String(body, StandardCharsets.UTF_8)));
        }
        switch (path) {
            // These token replies are fixed whatever the request carries, while Twitter issues a
            // fresh token for each sign-in.
            case "/oauth/request_token":
                send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=request&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
                break;
            case "/oauth/authorize":
                send(exchange, 200, "text/html", "<html><body>Authorize " + params.get("oauth_token") + "</body></html>");
                break;
            case "/oauth/access_token":
                send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=access&oauth_token_secret=access-secret&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
                break;
            case "/1.1/statuses/update.json":
                tweets.add(params.get("status"));
                send(exchange, 200, "application/json", new JSONObject().put("id", tweets.size()).put("text", params.get("status")).toString());
                break;
            case "/1.1/media/upload.json":
                synchronized (this) {
                    mediaCount++;
                    send(exchange, 200, "application/json", new JSONObject().put("media_id", mediaCount).put("size", body.length).toString());
                }
                break;
            case "/1.1/direct_messages/events/new.json": {
                JSONObject messageCreate = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("event").getJSONObject("message_create");
                directMessages.add(messageCreate.getJSONObject("target").getString("recipient_id") + ": " + messageCreate.getJSONObject("message_data").getString("text"));
                send(exchange, 200, "application/json", new JSONObject().put("event", new JSONObject().put("type", "message_create")).toString());
                break;
            }
            case "/1.1/users/show.json":
                // Any screen name is found here, with an id derived from its hash, while Twitter
                // returns an error for a user it does not know.
                send(exchange, 200, "application/json", new JSONObject().put("id", params.get("screen_name").hashCode() & 0xffff).put("screen_name", params.get("screen_name")).toString());
                break;
            case "/1.1/account/verify_credentials.json":
                send(exchange, 200, "application/json", new JSONObject().put("id", USER_ID).put("screen_name", SCREEN_NAME).toString());
                break;
            default:
                send(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    private static Map<String, String> decode(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

}
