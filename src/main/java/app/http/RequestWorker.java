/*
 * Runs one request off the main thread: re-encodes the URL, opens an HttpURLConnection with the
 * same timeout for connect and read, and POSTs the owner's payload as UTF-8 when it has one. A 2xx
 * response becomes a ResponseRunnable over the read body, while any other code or any exception
 * becomes an ErrorRunnable. The connection is disconnected in every case, and the result is posted
 * to the main looper unless the owner was cancelled.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Runs one HttpRequest on its own thread and posts the result to the main thread.
 */
public class RequestWorker implements Runnable {
    public final HttpRequest owner;
    public final String url;
    public final int timeout;
    public final HttpRequest request;

    public RequestWorker(HttpRequest owner, String url, int timeout, HttpRequest request) {
        this.owner = owner;
        this.url = url;
        this.timeout = timeout;
        this.request = request;
    }

    @Override
    public void run() {
        Runnable result;
        HttpURLConnection connection = null;
        try {
            // the parameters are not encoded by the callers: quote spaces and the like, as Android's URL handling does
            URL u = new URL(url);
            // The multi-argument URI constructor quotes illegal characters, so a query such as
            // "q=a b" is sent as "q=a%20b"; toASCIIString also escapes non-ASCII characters.
            u = new URL(new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString());
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (owner.payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (owner.contentType != null) connection.setRequestProperty("Content-Type", owner.contentType);
                OutputStream out = connection.getOutputStream();
                out.write(owner.payload.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + url);
            result = new ResponseRunnable(this, HttpRequest.readStream(request, connection.getInputStream()));
        } catch (Exception e) {
            result = new ErrorRunnable(this, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        synchronized (owner) {
            // Checked under the owner's lock; a cancelled request drops its result and posts
            // nothing.
            if (owner.cancelled) return;
        }
        new Handler(Looper.getMainLooper()).post(result);
    }
}
