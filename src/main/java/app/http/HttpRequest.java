package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A basic HTTP request and response class.
 */
public class HttpRequest {
    /**
     * A set of callbacks to notify the owner of the request's status.
     */
    public interface Listener {
        /**
         * Called when the request fails.
         *
         * @param req the failed HttpRequest.
         * @param ex The reason for the failure.
         */
        public abstract void onRequestFailed(HttpRequest req, Exception ex);

        /**
         * Called when the request is successful.
         *
         * @param req The request which was successful.
         * @param response The response message.
         */
        public abstract void onResponseReceived(HttpRequest req, String response); // a HTTP result
    }

    public final Listener listener;

    /**
     * volatile so the worker thread sees a cancellation set from another thread.
     */
    public volatile boolean cancelled;
    public Thread thread;
    public String url;
    public String contentType;
    public String payload;
    public String tag;
    public String type;

    /**
     * Create a new HttpRequest with a set of callbacks.
     *
     * @param listener The callback structure.
     */
    public HttpRequest(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads data from a Java InputStream into an output String.
     *
     * @param req Unused
     * @param stream The stream to read the received data from.
     * @return A string containing the data returned from the input stream.
     */
    public static String readStream(HttpRequest req, InputStream stream) {
        // No charset is given, so the platform default charset decodes the bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String nextLine;
        try {
            while ((nextLine = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                builder.append(nextLine);
            }
        } catch (IOException e) {
            // A read error is only printed; whatever was read before it is still returned.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Cancel an in-progress request.
     */
    public void cancel() {
        // Does nothing unless a thread was started; clearing thread makes a second cancel a no-op.
        if (thread != null) {
            synchronized (this) { cancelled = true; }
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Start an http request with a designated timeout.
     *
     * @param url The url to request from.
     * @param timeout The timeout in milliseconds.
     */
    public void start(String url, int timeout) {
        // A restart first stops any earlier run, then clears the flag for the new one.
        cancel();
        synchronized (this) { this.cancelled = false; }
        thread = new Thread(new RequestWorker(this, url, timeout, this));
        thread.start();
    }

    /**
     * Cancels the request when this object is garbage collected.
     *
     * @throws Throwable Inherited from Object.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Cancels any thread still referenced once this object is finalized.
        cancel();
    }
}
