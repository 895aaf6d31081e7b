/*
 * Runs an embedded HTTP server whose URIs are glob patterns, each bound to an HttpRequestTrigger.
 * registerTrigger starts the server when the first trigger arrives, and unregisterTrigger stops it
 * once the last one is gone. Both work under the lock on the triggers map, which serve also takes
 * to pick a handler. serve chooses the longest matching pattern, lets that trigger build an
 * HttpResponse, and blocks until the response is committed or failed, turning failures into a 500
 * page. Uploaded files and cache data go through resource scopes built by the factory set in the
 * constructor.
 */
package ch.talnofen.ppam.androidautomagic.util.http;

import android.content.Context;
import android.text.TextUtils;

import ch.talnofen.ppam.androidautomagic.model.trigger.HttpRequestTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.http.server.RequestMethod;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ThrowableUtil;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer extends HttpServer2 {

    private static final Logger LOGGER = Logger.getLogger(HttpServer.class.getName());

    private final TreeMap<String, HttpRequestTrigger> triggers = new TreeMap<>();
    private boolean running = false;

    public HttpServer(String host, int port) {
        super(host, port);

        // Each scope created here keeps its own list of cache resources. Upload resources are not
        // added to that list, so release closes only cache resources.
        setResourceScopeFactory(new ResourceScopeFactory() {
            @Override
            public ResourceScope createScope() {
                return new ResourceScope() {

                    private final List<Resource> resources = new ArrayList<>();

                    @Override
                    public Resource createUploadResource() throws IOException {
                        // Without the action manager service there is no context for a storage
                        // directory, so null is returned and the upload is not saved.
                        ActionManagerService actionManagerService = ActionManagerHolder.getService();
                        if (actionManagerService == null) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "AMS not available, not saving files");
                            }
                            return null;
                        }

                        // Uploads go to an "httpd" subdirectory of the external files directory,
                        // which is created if it does not exist yet.
                        VirtualFile file = new VirtualFile(ActionManagerService.getExternalFilesDir((Context) actionManagerService), "httpd");
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        // Both external storage availability and the storage permission are
                        // required. Otherwise null is returned, as in the case without the
                        // service.
                        if (ActionManagerService.isExternalStorageAvailable() && PermissionUtils.hasStoragePermission(actionManagerService)) {
                            return new FileResource("upload", file);
                        } else {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "External storage is not available, not saving files");
                            }
                            return null;
                        }
                    }

                    @Override
                    public Resource createCacheResource() throws IOException {
                        Resource resource;

                        ActionManagerService actionManagerService = ActionManagerHolder.getService();
                        if (actionManagerService == null) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "AMS not available, not saving files");
                            }
                            return null;
                        } else {
                            // Cache resources live in the service's cache directory under the name
                            // "httpd".
                            resource = new FileResource("httpd", Preconditions.requireNonNull(new VirtualFile(actionManagerService.getCacheDir())));
                        }

                        // Tracking the resource here lets release close it when the scope ends.
                        resources.add(resource);
                        return resource;
                    }

                    @Override
                    public void release() {
                        for (Resource resource : resources) {
                            try {
                                // Close failures are swallowed so that one failing resource does
                                // not stop the rest from being closed.
                                resource.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        resources.clear();
                    }
                };
            }
        });
    }

    public void registerTrigger(String uri, HttpRequestTrigger trigger) throws IOException {
        synchronized (triggers) {
            if (triggers.containsKey(uri)) {
                throw new ActionException("Trigger for URI " + uri + " is already registered");
            }
            triggers.put(uri, trigger);

            // The server starts only when it is not yet running. If start fails, the flag and this
            // registration are rolled back before the exception is rethrown, which leaves the
            // state as it was before the call.
            if (!running && !triggers.isEmpty()) {
                running = true;
                try {
                    start();
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Started HTTP server");
                    }
                } catch (IOException e) {
                    running = false;
                    triggers.remove(uri);

                    throw e;
                }
            }
        }
    }

    public boolean hasTriggers() {
        return !triggers.isEmpty();
    }

    /**
     * Triggers are matched by identity, and every URI bound to this same trigger object is
     * removed, not just the first one.
     */
    public void unregisterTrigger(HttpRequestTrigger trigger) {
        synchronized (triggers) {
            Iterator<Map.Entry<String, HttpRequestTrigger>> it = triggers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, HttpRequestTrigger> entry = it.next();

                if (entry.getValue() == trigger) {
                    it.remove();

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Removed HTTP trigger for URI " + entry.getKey() + ".");
                    }
                }
            }

            // The server stops only when it was running and the last trigger has just been
            // removed.
            if (running && triggers.isEmpty()) {
                running = false;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Stopping HTTP server");
                }
                stop();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Stopped HTTP server");
                }
            }
        }
    }

    @Override
    public Response serve(Socket socket, String uri, RequestMethod method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        HttpRequestTrigger httpRequestTrigger;
        // Matching runs under the map lock, so registrations cannot change mid-scan. The handler
        // itself is called after the lock is released, so a slow trigger does not block
        // registration or the matching of other requests.
        synchronized (triggers) {
            String bestUriPattern = null;
            int bestUriPatternLength = 0;
            for (Map.Entry<String, HttpRequestTrigger> entry : triggers.entrySet()) {
                if (uri.matches(GlobUtils.globToRegex(entry.getKey()))) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "URI " + uri + " matches " + entry.getKey());
                    }
                    if (entry.getKey().length() > bestUriPatternLength) {
                        bestUriPatternLength = entry.getKey().length();
                        bestUriPattern = entry.getKey();
                    }
                }
            }
            if (bestUriPattern == null) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "No handler for " + uri);
                }
                return new Response(HttpStatusCode.NOT_FOUND.getCode(), "text/html",
                        new ByteArrayInputStream("<html><body><h1>Error 404 - Page Not Found</h1></body></html>".getBytes()));
            }
            httpRequestTrigger = triggers.get(bestUriPattern);
        }

        // The key was found in the map under the same lock, so this branch is reached only if a
        // null trigger was stored for it.
        if (httpRequestTrigger == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "No handler for " + uri);
            }
            return new Response(HttpStatusCode.NOT_FOUND.getCode(), "text/html",
                    new ByteArrayInputStream("<html><body><h1>Error 404 - Page Not Found</h1></body></html>".getBytes()));
        }

        try {
            HttpResponse httpResponse = httpRequestTrigger.handleRequest(socket, uri, method, headers, parms, files);
            // Blocks until the trigger's handling commits a response by writing body data or sets
            // an error. An error set there is rethrown here and becomes the 500 page below.
            return httpResponse.getResponse();
        } catch (InterruptedException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not process request " + uri, e);
            }
            // The stack trace is HTML-escaped before it goes into the pre block, so it renders as
            // plain text.
            return new Response(HttpStatusCode.INTERNAL_ERROR.getCode(), "text/html",
                    new ByteArrayInputStream(("<html><body><h1>Error 500 - Internal Error</h1><pre>" + TextUtils.htmlEncode(ThrowableUtil.getStackTrace(e)) + "</pre></body></html>").getBytes()));
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not process request " + uri, e);
            }
            return new Response(HttpStatusCode.INTERNAL_ERROR.getCode(), "text/html",
                    new ByteArrayInputStream(("<html><body><h1>Error 500 - Internal Error</h1><pre>" + TextUtils.htmlEncode(ThrowableUtil.getStackTrace(e)) + "</pre></body></html>").getBytes()));
        }
    }
}
