package ch.talnofen.ppam.androidautomagic.util.http;

import ch.talnofen.ppam.androidautomagic.util.http.server.RequestMethod;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP/1.1 server: one thread accepts connections, each connection is read on its own
 * thread, one request per connection. The request line, headers (names in lower case), query and
 * form parameters and uploaded files are handed to {@link #serve}; uploaded files and other request
 * bodies are saved in the resources of the request's {@link ResourceScope}.
 */
public abstract class HttpServer2 {

    private static final Logger LOGGER = Logger.getLogger(HttpServer2.class.getName());

    private final String host;
    private final int port;
    /**
     * Both fields are set by start and read by stop.
     */
    private ServerSocket serverSocket;
    private Thread listenThread;
    private ResourceScopeFactory resourceScopeFactory;

    public HttpServer2(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The address the server binds to, or null when it listens on every interface.
     */
    public String getBindAddress() {
        return host;
    }

    public void setResourceScopeFactory(ResourceScopeFactory resourceScopeFactory) {
        this.resourceScopeFactory = resourceScopeFactory;
    }

    public abstract Response serve(Socket socket, String uri, RequestMethod method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files);

    /**
     * Binds on the calling thread, so a port that cannot be bound fails here with an IOException
     * rather than on the listen thread.
     */
    public void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        // Must be set before bind to take effect. It lets a restart bind the port while old
        // connections still linger.
        socket.setReuseAddress(true);
        // A null host binds the wildcard address, i.e. every interface.
        socket.bind(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(port));
        serverSocket = socket;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once stop closes the socket. The IOException that accept then
                // throws is not logged because the socket is closed.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread connectionThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleConnection(client);
                            }
                        }, "HttpServer2 connection");
                        // Daemon threads, so neither open connections nor the listener keep the
                        // process alive.
                        connectionThread.setDaemon(true);
                        connectionThread.start();
                    } catch (IOException e) {
                        if (!socket.isClosed() && LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, "Could not accept connection", e);
                        }
                    }
                }
            }
        }, "HttpServer2 " + port);
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * The socket is closed first because that unblocks accept; joining before it would wait
     * forever. Connection threads still running are not waited for.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (listenThread != null) {
                listenThread.join();
            }
        } catch (IOException | InterruptedException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not stop server", e);
            }
        }
    }

    /**
     * Exactly one request per connection; the finally block always closes the socket.
     */
    private void handleConnection(Socket socket) {
        ResourceScope scope = resourceScopeFactory != null ? resourceScopeFactory.createScope() : null;
        try {
            // Buffered because readLine reads one byte at a time.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Response response;
            String requestLine = readLine(in);
            // EOF, an empty line or a line without a target gives no method, so the answer is 400.
            // An unknown method also gives 400. The protocol version is not checked.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            RequestMethod method = parts.length >= 2 ? RequestMethod.lookup(parts[0]) : null;
            if (method == null) {
                response = new Response(HttpStatusCode.BAD_REQUEST.getCode(), "text/plain", new ByteArrayInputStream("Bad request".getBytes()));
            } else {
                Map<String, String> headers = new LinkedHashMap<>();
                String line;
                // Headers end at the first empty line or at EOF. Lines without a colon, or
                // starting with one, are skipped. A repeated header keeps its last value.
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int idx = line.indexOf(':');
                    if (idx > 0) {
                        headers.put(line.substring(0, idx).trim().toLowerCase(Locale.US), line.substring(idx + 1).trim());
                    }
                }
                Map<String, String> parms = new LinkedHashMap<>();
                Map<String, String> files = new LinkedHashMap<>();
                String uri = parts[1];
                // The query is split off before the path is percent-decoded, so an encoded %3F
                // stays inside the path. URLDecoder also turns '+' in the path into a space.
                int queryIdx = uri.indexOf('?');
                if (queryIdx >= 0) {
                    decodeParameters(uri.substring(queryIdx + 1), parms);
                    uri = uri.substring(0, queryIdx);
                }
                uri = URLDecoder.decode(uri, "UTF-8");
                // The body is read before serve, so the parameters and files are complete when
                // serve runs.
                readBody(in, headers, parms, files, scope);
                response = serve(socket, uri, method, headers, parms, files);
            }
            // HEAD gets the head only. For a bad request the method is null, and the body is sent.
            response.send(out, method == RequestMethod.HEAD);
        } catch (IOException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not process request", e);
            }
        } finally {
            // Runs after the response was sent, or after a failure. The scope's saved files go
            // with it, e.g. FileResource deletes its file on close.
            if (scope != null) {
                scope.release();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // the connection is done
            }
        }
    }

    /**
     * Reads the body that Content-Length announces: form fields become parameters, uploaded parts
     * of a multipart body are saved as upload resources (files maps the field to the saved path),
     * and any other body is saved as a cache resource under the name "content".
     */
    private void readBody(InputStream in, Map<String, String> headers, Map<String, String> parms, Map<String, String> files, ResourceScope scope) throws IOException {
        // A body without Content-Length is not read at all.
        String lengthHeader = headers.get("content-length");
        if (lengthHeader == null) {
            return;
        }
        // The whole body is kept in memory. A stream that ends early leaves a shorter body without
        // error.
        long length = Long.parseLong(lengthHeader.trim());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (length > 0) {
            // Never reads past the announced length, which leaves the next bytes on the socket
            // untouched.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read == -1) {
                break;
            }
            body.write(buffer, 0, read);
            length -= read;
        }
        String contentType = headers.get("content-type");
        // Lowercased only for matching the type. The boundary below is cut from the original
        // header, because its case matters.
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeParameters(new String(body.toByteArray(), StandardCharsets.UTF_8), parms);
        } else if (type.startsWith("multipart/form-data") && contentType.contains("boundary=")) {
            // 9 is the length of "boundary=". Quotes are removed, so boundary="xyz" gives xyz.
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
            readMultipart(body.toByteArray(), boundary, parms, files, scope);
        } else if (body.size() > 0 && scope != null) {
            Resource resource = scope.createCacheResource();
            if (resource != null) {
                save(resource, body.toByteArray(), 0, body.size());
                files.put("content", resource.getPath());
            }
        }
    }

    private void readMultipart(byte[] body, String boundary, Map<String, String> parms, Map<String, String> files, ResourceScope scope) throws IOException {
        // ISO-8859-1 maps each character to one byte, so the delimiter matches the raw body bytes.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            // The 2 skips the CRLF that follows the delimiter line.
            int headerStart = pos + delimiter.length + 2;
            // A delimiter followed by "--" is the closing one.
            if (headerStart > body.length || body[pos + delimiter.length] == '-') {
                return;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            // A part without a header end or a following delimiter ends parsing. Parts read before
            // it are kept.
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            // Drops the CRLF before the next delimiter; "abc\r\n--xyz" gives the data "abc".
            int dataEnd = next - 2;
            // A part without a name is skipped. A filename of "" still makes the part an upload.
            String name = attribute(partHeaders, "name");
            String fileName = attribute(partHeaders, "filename");
            if (name != null) {
                if (fileName == null) {
                    parms.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                } else {
                    // For an upload the parameter holds the client's file name, and files holds
                    // the saved path.
                    parms.put(name, fileName);
                    Resource resource = scope != null ? scope.createUploadResource() : null;
                    if (resource != null) {
                        save(resource, body, dataStart, dataEnd - dataStart);
                        files.put(name, resource.getPath());
                    }
                }
            }
            // The next delimiter starts the next part, so each part is looked at once.
            pos = next;
        }
    }

    /**
     * Looks for ' name="' or ';name="', so "name" is not found inside 'filename="'. An unquoted or
     * unterminated value gives null. The value ends at the next quote.
     */
    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int idx = headers.indexOf(key);
        if (idx < 0) {
            key = ";" + name + "=\"";
            idx = headers.indexOf(key);
        }
        if (idx < 0) {
            return null;
        }
        int end = headers.indexOf('"', idx + key.length());
        return end < 0 ? null : headers.substring(idx + key.length(), end);
    }

    /**
     * The stream is closed even when the write fails.
     */
    private static void save(Resource resource, byte[] data, int offset, int length) throws IOException {
        OutputStream out = resource.openOutputStream();
        try {
            out.write(data, offset, length);
        } finally {
            out.close();
        }
    }

    /**
     * Plain byte-by-byte search. Returns -1 when the pattern does not fit between from and the
     * end.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Empty pairs are skipped, and "a" without '=' gives "". A later duplicate key overwrites an
     * earlier one, and '+' decodes to a space.
     */
    private static void decodeParameters(String query, Map<String, String> parms) throws UnsupportedEncodingException {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int idx = pair.indexOf('=');
            if (idx >= 0) {
                parms.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } else {
                parms.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
    }

    /**
     * LF ends a line and CR is dropped wherever it appears. A last line without LF is still
     * returned. Null only when EOF comes before any byte.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Makes the resource scope of each request.
     */
    public interface ResourceScopeFactory {
        ResourceScope createScope();
    }

    /**
     * The resources of one request; release closes what the scope still holds once the response
     * was sent.
     */
    public interface ResourceScope {
        /**
         * May return null; then the upload is not saved.
         */
        Resource createUploadResource() throws IOException;

        Resource createCacheResource() throws IOException;

        /**
         * Called once per connection, after the response.
         */
        void release();
    }

    /**
     * A place where a request body or an uploaded file is saved.
     */
    public interface Resource {
        String getPath();

        OutputStream openOutputStream() throws IOException;

        void close() throws Exception;
    }

    /**
     * A new file in a directory, its name made of the prefix and the time; close deletes it.
     */
    public static class FileResource implements Resource {

        private final VirtualFile file;

        public FileResource(String prefix, VirtualFile directory) throws IOException {
            // The suffix is empty, so the name is the prefix plus what createTempFile adds.
            file = directory.createTempFile(prefix, "");
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            return file.openOutputStream(false);
        }

        @Override
        public void close() throws Exception {
            // Closing a resource whose file is already gone does nothing.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Status, mime type, headers and the body stream of a response. Without a Content-Length
     * header the body ends when the connection closes.
     */
    public static class Response {

        private final int status;
        private final String mimeType;
        private final InputStream data;
        /**
         * Header order is kept. Adding a name again replaces its value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        /**
         * No Content-Length is added here, so every response says Connection: close. The data
         * stream is closed even for HEAD or when writing fails.
         */
        void send(OutputStream out, boolean headOnly) throws IOException {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(HttpStatusCode.reasonPhrase(status)).append("\r\n");
            if (mimeType != null) {
                head.append("Content-Type: ").append(mimeType).append("\r\n");
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (data != null) {
                try {
                    if (!headOnly) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = data.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            // Flushed per chunk, so a streamed body reaches the client as it is
                            // read.
                            out.flush();
                        }
                    }
                } finally {
                    data.close();
                }
            }
            out.flush();
        }
    }
}
