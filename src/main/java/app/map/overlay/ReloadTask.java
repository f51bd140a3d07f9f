/*
 * Runnable that calls getCurrentCentre on the map fragment and discards the result, printing any
 * exception instead of letting it escape run.
 */
package app.map.overlay;

public final class ReloadTask implements Runnable {

    public final MXMapFragment fragment;

    @Override
    public final void run() {
        try {
            fragment.getCurrentCentre();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public ReloadTask(MXMapFragment fragment) {
        this.fragment = fragment;
    }
}
