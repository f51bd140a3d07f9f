package app.http;

/**
 * A runnable which triggers an onResponseReceived callback.
 */
public class ResponseRunnable implements Runnable {
    public final RequestWorker worker;
    public final String response;

    /**
     * Create a ResponseRunnable with the instigating RequestWorker and the received response.
     *
     * @param worker The RequestWorker that instigated this code.
     * @param response The received HTTP response.
     */
    public ResponseRunnable(final RequestWorker worker, final String response) {
        this.worker = worker;
        this.response = response;
    }

    /**
     * Passes the response to the owning request's listener, if any.
     */
    @Override
    public void run() {
        // The listener may be null; then the response is discarded with no other report.
        if (worker.owner.listener != null) worker.owner.listener.onResponseReceived(worker.request, this.response);
    }
}
