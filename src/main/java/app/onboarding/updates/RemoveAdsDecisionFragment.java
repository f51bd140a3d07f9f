/*
 * Last onboarding page, offering ad removal or a continue path. onCreateView picks texts and
 * buttons by whether BillingHandler reports purchases and wires both buttons to onClick. The
 * remove-ads button goes straight to openHome, which starts HomeActivity, marks onboarding
 * complete and finishes the activity. The continue button shows a confirmation dialog: its
 * negative button also calls openHome, while its positive button marks onboarding complete and
 * finishes without opening home. onResume and onPause bracket a timed analytics event for the
 * screen.
 */
package app.onboarding.updates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public class RemoveAdsDecisionFragment
extends OnboardingFragment
implements View.OnClickListener {
    /**
     * Shared by both dialog buttons; which is -1 for the positive button and -2 for the negative
     * one, and any other value returns without effect.
     */
    public final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which != -2) {
                if (which != -1) {
                    return;
                }
                Analytics.logFlurryEvent("Onboarding Updates - Remove Adverts Opt Ads Pressed");
                // Onboarding is marked complete before finishing, so the activity closes without
                // starting HomeActivity.
                OnboardingUpdatesManager.getInstance().markComplete();
                Activity activity = RemoveAdsDecisionFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
            Analytics.logFlurryEvent("Onboarding Updates - Remove Adverts Opt No Ads Pressed");
            RemoveAdsDecisionFragment.this.openHome();
        }
    };
    /**
     * These view fields are null until onCreateView assigns them.
     */
    public Button continueButton;
    public Button removeAdsButton;
    public TextView textOne;
    public TextView textThree;
    public TextView titleView;

    /**
     * Starts HomeActivity with action "sub" and an empty extras bundle, marks onboarding complete,
     * then finishes the host activity; startActivity needs the fragment attached, while finish is
     * skipped if it has since detached.
     */
    public final void openHome() {
        Intent intent = new Intent(this.getActivity(), HomeActivity.class);
        intent.setAction("sub");
        intent.putExtras(new Bundle());
        this.startActivity(intent);
        OnboardingUpdatesManager.getInstance().markComplete();
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id; clicks from any other view do nothing.
        if (view.getId() == R.id.onboarding_continue_button) {
            Analytics.logFlurryEvent("Onboarding Updates - Continue Pressed");
            new AlertDialog.Builder(this.getActivity()).setMessage(this.getString(R.string.onboarding_opt_out_message)).setPositiveButton(this.getString(R.string.onboarding_opt_out_continue), this.dialogListener).setNegativeButton(this.getString(R.string.onboarding_opt_out_rethink), this.dialogListener).show();
            return;
        }
        if (view.getId() == R.id.onboarding_remove_advert_button) {
            Analytics.logFlurryEvent("Onboarding Updates - Remove Adverts Pressed");
            this.openHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View layout = layoutInflater.inflate(R.layout.onboarding_remove_adverts_decision_fragment_layout, container, false);
        this.titleView = (TextView) layout.findViewById(R.id.onboarding_remove_advert_title);
        this.textOne = (TextView) layout.findViewById(R.id.onboarding_remove_advert_text_one);
        this.textThree = (TextView) layout.findViewById(R.id.onboarding_remove_advert_text_three);
        this.removeAdsButton = (Button) layout.findViewById(R.id.onboarding_remove_advert_button);
        this.continueButton = (Button) layout.findViewById(R.id.onboarding_continue_button);
        this.continueButton.setOnClickListener(this);
        this.removeAdsButton.setOnClickListener(this);
        // With purchases, only the remove-ads button shows, relabelled to continue, and the third
        // text is hidden; without, both buttons and all three texts show. 8 is View.GONE and 0 is
        // View.VISIBLE.
        if (BillingHandler.getInstance().hasPurchases()) {
            this.titleView.setText(R.string.onboarding_remove_ads_thank_you);
            this.textOne.setText(this.getString(R.string.onboarding_remove_ads_description_one_iap_purchased) + "\n\n" + this.getString(R.string.onboarding_remove_ads_description_two_iap_purchased));
            this.textThree.setVisibility(8);
            this.removeAdsButton.setText(R.string.onboarding_updates_continue);
            this.removeAdsButton.setVisibility(0);
            this.continueButton.setVisibility(8);
        } else {
            this.titleView.setText(R.string.onboarding_remove_ads_title);
            this.textOne.setText(this.getString(R.string.onboarding_remove_ads_description_one) + "\n\n" + this.getString(R.string.onboarding_remove_ads_description_two));
            this.textThree.setText(this.getString(R.string.onboarding_remove_ads_description_three));
            this.removeAdsButton.setText(R.string.onboarding_remove_ads_button);
            this.removeAdsButton.setVisibility(0);
            this.continueButton.setText(R.string.onboarding_dont_remove_ads_button);
            this.continueButton.setVisibility(0);
        }
        // Span bounds come from the lengths of the pieces: if the strings were Terms, and,
        // Privacy, the text is "Terms and Privacy" (17 chars), the terms span covers 0 to 5 and
        // the privacy span 10 to 17.
        SpannableString spannable = new SpannableString(this.getString(R.string.about_item_terms) + " " + this.getString(R.string.onboarding_and) + " " + this.getString(R.string.about_privacy));
        String termsLink = this.getString(R.string.terms_link_external);
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not join the
        // span.
        spannable.setSpan(new LinkSpan(this, termsLink), 0, this.getString(R.string.about_item_terms).length(), 33);
        String privacyLink = this.getString(R.string.privacy_link);
        spannable.setSpan(new LinkSpan(this, privacyLink), spannable.length() - this.getString(R.string.about_privacy).length(), spannable.length(), 33);
        TextView termsView = (TextView) layout.findViewById(R.id.tutorial_terms_and_privacy);
        termsView.setText(spannable);
        // LinkMovementMethod routes taps to the spans' onClick; highlight colour 0 is transparent,
        // so a tapped link is not tinted.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setHighlightColor(0);
        return layout;
    }

    @Override
    public void onPageHidden() {
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.endTimedEvent("Onboarding Updates - Remove Adverts Decision Screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with endTimedEvent under the same name in onPause, so the event covers the time
        // the screen is resumed.
        Analytics.logFlurryTimedEvent("Onboarding Updates - Remove Adverts Decision Screen", true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void showPageIndicator() {
        // Swaps the host activity's continue button for the page indicator; the activity must be
        // attached and its layout must hold both views, or this throws.
        Button button = (Button) this.getActivity().findViewById(R.id.onboarding_updates_continue_button);
        LinearLayout linearLayout = (LinearLayout) this.getActivity().findViewById(R.id.page_indicator_container);
        button.setVisibility(8);
        linearLayout.setVisibility(0);
    }
}
