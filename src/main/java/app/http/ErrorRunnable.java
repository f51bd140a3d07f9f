package app.http;

/**
 * A runnable which triggers an onRequestFailed callback.
 */
public class ErrorRunnable implements Runnable {
    public final RequestWorker worker;
    public final Exception exception;

    /**
     * Create an ErrorRunnable with the instigating RequestWorker and the received Exception.
     *
     * @param worker The RequestWorker that instigated this code.
     * @param e The error that occurred.
     */
    public ErrorRunnable(final RequestWorker worker, final Exception e) {
        this.worker = worker;
        this.exception = e;
    }

    /**
     * Passes the exception to the owning request's listener, if any.
     */
    @Override
    public void run() {
        // The listener may be null; then the failure is dropped with no other report.
        if (worker.owner.listener != null) worker.owner.listener.onRequestFailed(worker.request, exception);
    }
}
