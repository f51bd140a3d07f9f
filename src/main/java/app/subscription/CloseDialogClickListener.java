/*
 * Handles the upsell dialog's close button. It logs a close event whose name depends on whether
 * the dialog came from onboarding, detaches the dialog from billing callbacks, refreshes
 * purchases, then dismisses the dialog.
 */
package app.subscription;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;

public final class CloseDialogClickListener implements View.OnClickListener {
  public final UpsellDialogFragment dialog;

  @Override public final void onClick(View v) {
    final UpsellDialogFragment upsellDialogFragment = dialog;

    if (upsellDialogFragment.fromOnboarding) {
      Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_Close");
    } else {
      Analytics.logFirebaseEvent("Sub_PurchaseScreen_Close");
    }
    BillingHandler.getInstance().removeCallback(upsellDialogFragment);
    BillingHandler.getInstance().refreshPurchases();

    // getDialog can return null, and dismissal is skipped in that case.
    if (upsellDialogFragment.getDialog() != null) {
      dialog.getDialog().dismiss();
    }
  }

  public CloseDialogClickListener(UpsellDialogFragment dialog) {
    this.dialog = dialog;
  }
}
