/*
 * Runnable that asks the map fragment to animate its content margin with the arguments false, 250
 * and 0, printing any exception instead of letting it escape run.
 */
package app.map.overlay;

public final class HideRouteTask implements Runnable {

    public final MXMapFragment fragment;

    @Override
    public final void run() {
        try {
            fragment.animateContentMargin(false, 250, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public HideRouteTask(MXMapFragment fragment) {
        this.fragment = fragment;
    }
}
