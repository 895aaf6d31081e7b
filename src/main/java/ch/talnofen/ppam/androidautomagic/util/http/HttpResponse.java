/*
 * Collects status, mime type and headers for a reply and turns them into an HttpServer2.Response
 * when the first body bytes are written, waking any thread blocked in getResponse. That first
 * write commits the response, after which the header, status and mime type setters throw. Later
 * writes only push bytes into the shared ChunkedInputStream, and cancel ends that stream. A
 * handler can call setError instead, so the waiting thread gets an exception rather than a
 * response.
 */
package ch.talnofen.ppam.androidautomagic.util.http;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagic.util.http.server.response.HttpStatusCode;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponse {

    private final Object lock = new Object();
    private HttpServer2.Response response;
    private Integer status = null;
    private String mimeType = null;
    private LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private Exception error;

    private ChunkedInputStream stream;
    private volatile boolean cancelled = false;

    public void addHeader(String name, String value) {
        if (isCommitted()) {
            throw new ActionException("Can not add a header when the response was already written to the client");
        }

        // A null value removes the header. This check runs first, so a null Content-Type only
        // removes a header entry and leaves mimeType as it was.
        if (value == null) {
            headers.remove(name);
        } else if ("Content-Type".equals(name)) {
            this.mimeType = value;
        } else {
            headers.put(name, value);
        }
    }

    public void addHeaderLines(String headerLines) {
        // Each line is split at its first colon. For "Content-Type: text/plain" the name is
        // "Content-Type" and the value is "text/plain" once one leading space is stripped. Lines
        // without a colon are skipped.
        for (String headerLine : headerLines.split("\\n")) {
            int idx = headerLine.indexOf(':');
            if (idx != -1) {
                String name = headerLine.substring(0, idx).trim();
                String value = headerLine.substring(idx + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                addHeader(name, value);
            }
        }
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        if (isCommitted()) {
            throw new ActionException("Can not set the status when the response was already written to the client");
        }

        this.status = status;
    }

    public void setMimeType(String mimeType) {
        if (isCommitted()) {
            throw new ActionException("Can not set the mime type when the response was already written to the client");
        }

        this.mimeType = mimeType;
    }

    public boolean isCommitted() {
        synchronized (lock) {
            return response != null;
        }
    }

    public boolean isStreamed() {
        synchronized (lock) {
            return stream != null;
        }
    }

    // Blocks until a response was committed or an error was set.
    public HttpServer2.Response getResponse() throws Exception {
        synchronized (lock) {
            while (response == null && error == null) {
                lock.wait();
            }
        }

        // If both an error and a response were set, the error is thrown.
        Exception error = this.error;
        if (error != null) {
            throw error;
        }

        return response;
    }

    private void setResponse(HttpServer2.Response response) {
        this.response = response;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void setError(Exception error) {
        this.error = error;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Ending the stream lets a reader waiting for more body data see the end. Before the first
     * write there is no stream, so only the flag is set.
     */
    public void cancel() throws InterruptedException {
        ChunkedInputStream myStream;
        synchronized (lock) {
            cancelled = true;
            myStream = stream;
        }
        if (myStream != null) {
            myStream.finish();
        }
    }

    public void write(byte[] data) throws InterruptedException {
        ChunkedInputStream myStream;
        synchronized (lock) {
            myStream = stream;
            if (myStream == null) {
                myStream = new ChunkedInputStream();

                // Status defaults to OK and the mime type to text/html when unset. Headers are
                // copied at this point; later changes are rejected because isCommitted is now
                // true.
                HttpServer2.Response tmpResponse = new HttpServer2.Response(status != null ? status : HttpStatusCode.OK.getCode(),
                        mimeType != null ? mimeType : "text/html", myStream);

                for (Map.Entry<String, String> header : headers.entrySet()) {
                    tmpResponse.addHeader(header.getKey(), header.getValue());
                }

                stream = myStream;
                setResponse(tmpResponse);
            }
        }
        // Queueing happens outside the lock, so a writer blocked on the full queue does not hold
        // up getResponse, isCommitted or cancel callers.
        myStream.write(data);
    }
}
