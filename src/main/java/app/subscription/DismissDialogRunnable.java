/*
 * Hides the purchase overlay, then, if the controller has a callback, casts it to
 * SubscriptionFragment (any other callback type throws ClassCastException), calls trackSuccess on
 * its model and dismisses its dialog when one exists.
 */
package app.subscription;

public final class DismissDialogRunnable implements Runnable {
    public final PurchaseOverlayController host;

    public DismissDialogRunnable(PurchaseOverlayController controller) {
        this.host = controller;
    }

    @Override
    public final void run() {
        PurchaseOverlayController controller = this.host;
        controller.hideOverlay();
        PurchaseOverlayController.OverlayCallback callback = controller.callback;
        if (callback != null) {
            SubscriptionFragment fragment = (SubscriptionFragment) callback;
            fragment.model.trackSuccess();
            if (fragment.getDialog() != null) {
                fragment.getDialog().dismiss();
            }
        }
    }
}
