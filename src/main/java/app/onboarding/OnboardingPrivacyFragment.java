/*
 * Shows the onboarding consent screen: a message with tappable terms and privacy-policy links,
 * plus either a free-or-premium choice or a single continue button, depending on billing state.
 * onCreateView builds the views and offsets them using two integer values from the activity-scoped
 * SubscriptionViewModel. Unless BillingHandler's connectionState is already 3, it shows a progress
 * bar, registers purchaseListener and starts a ten-second PrivacyCountDownTimer. Whichever comes
 * first, a purchase update or the timer finishing, calls updateVisibility and unregisters the
 * listener. Link taps push OnboardingTermsFragment, openSubscriptions shows SubscriptionFragment
 * as a dialog, and finishWithFreeChoice completes onboarding and closes the activity.
 */
package app.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.Purchase;
import com.google.android.material.card.MaterialCardView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.subscription.SubscriptionFragment;
import app.subscription.SubscriptionViewModel;
import app.support.Logger;

import lib.shared.config.AppState;

import uk.co.teldera.tokyometro.R;

public class OnboardingPrivacyFragment extends Fragment {

    public static final String TAG = OnboardingPrivacyFragment.class.getSimpleName();
    public SubscriptionViewModel viewModel;
    public LinearLayout panel;
    public TextView choiceTitle;
    public TextView adsMessage;
    public TextView buyMessage;
    public CardView freeButton;
    public CardView vipButton;
    public TextView freeMessage;
    public TextView vipMessage;
    public ImageView freeIcon;
    public ImageView subIcon;
    public CardView card;
    /**
     * Created only when billing was not at connectionState 3 during onCreateView; purchaseListener
     * cancels it.
     */
    public CountDownTimer timer;
    /**
     * Set by openSubscriptions and sent as "after_subscription_fail" by finishWithFreeChoice, so a
     * free choice made after the subscription dialog was opened is reported as such.
     */
    public boolean afterSubscriptionFail = false;
    public ProgressBar progress;
    public MaterialCardView existingSubscriberButton;

    /**
     * Only onPurchasesUpdated does anything here; the other callbacks are deliberately empty.
     */
    public BillingHandler.BillingCallback purchaseListener = new BillingHandler.BillingCallback() {
        @Override
        public void onSetupFinished(boolean successful) {
            // no-op
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> list) {
            Logger.debug(TAG, "onPurchasesUpdated in Privacy fragment, we're ready");
            // Purchases are now known, so the progress bar can give way to either the choice
            // buttons or the continue button.
            updateVisibility();

            // Cancelling stops the fallback timer's onFinish from running updateVisibility again,
            // and removing this callback keeps later purchase updates from touching this fragment.
            timer.cancel();
            BillingHandler.getInstance().removeCallback(this);
        }

        @Override
        public void onPurchaseError(int billingResultCode) {
            // no-op
        }

        @Override
        public void onUserCancelled() {
            // no-op
        }

        @Override
        public void onConsumeResult(boolean successful) {
            // no-op
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_onboarding_privacy, container, false);
        card = v.findViewById(R.id.card);

        panel = v.findViewById(R.id.onboarding_panel);
        // Scoped to the activity, so the same instance and values are seen by
        // OnboardingTermsFragment and by openSubscriptions. The observer is tied to this
        // fragment's lifecycle.
        viewModel = new ViewModelProvider(getActivity()).get(SubscriptionViewModel.class);
        viewModel.getSecondaryIndex().observe(this, new SubscriptionObserver(this));

        progress = v.findViewById(R.id.privacy_progress);
        existingSubscriberButton = v.findViewById(R.id.existing_subscriber_consent_button);
        existingSubscriberButton.setOnClickListener(new ContinueClickListener(this));

        TextView privacyMessageWithPlaceholders = v.findViewById(R.id.message);
        // LinkMovementMethod is what routes taps to the ClickableSpans below; the transparent
        // highlight hides the tap highlight on the link text.
        privacyMessageWithPlaceholders.setMovementMethod(LinkMovementMethod.getInstance());
        privacyMessageWithPlaceholders.setHighlightColor(Color.TRANSPARENT);
        String termsPlaceholder = getString(R.string.onboarding_privacy_terms_placeholder);
        String privayPlaceholder = getString(R.string.onboarding_privacy_policy_placeholder);
        String privacyMessageWithPlaceholdersText = getString(R.string.onboarding_privacy_message_with_placeholders, termsPlaceholder, privayPlaceholder);
        // The placeholders are substituted into the message and then found again, so the spans
        // cover exactly those words. For example, if the message formats to "Read Terms and
        // Privacy" and the terms placeholder is "Terms", termsStart is 5 and termsEnd is 10. Both
        // placeholders must appear in the formatted message: indexOf would return -1 and setSpan
        // would then throw. indexOf also picks the first occurrence only.
        int termsStart = privacyMessageWithPlaceholdersText.indexOf(termsPlaceholder);
        int termsEnd = privacyMessageWithPlaceholdersText.indexOf(termsPlaceholder) + termsPlaceholder.length();
        int privacyStart = privacyMessageWithPlaceholdersText.indexOf(privayPlaceholder);
        int privacyEnd = privacyMessageWithPlaceholdersText.indexOf(privayPlaceholder) + privayPlaceholder.length();
        SpannableString privacyMessageSpannableString = new SpannableString(privacyMessageWithPlaceholdersText) ;

        // make 'terms' bold, accent colour, and clickable
        CharacterStyle bold = new StyleSpan(Typeface.BOLD);
        privacyMessageSpannableString.setSpan(bold, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int colour = getResources().getColor(R.color.accent_colour, null);
        CharacterStyle colourSpan = new ForegroundColorSpan(colour);
        privacyMessageSpannableString.setSpan(colourSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.debug(TAG, "open Terms");
                Analytics.logFirebaseEvent("Welcome_Privacy_ReadTerms");
                // The placeholder text doubles as the page title, and the URL comes from a string
                // resource.
                showTermsPage(getString(R.string.onboarding_privacy_terms_placeholder), getString(R.string.onboarding_terms_link));
            }
        };
        privacyMessageSpannableString.setSpan(clickableSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // make 'privacy policy' bold, accent colour and clickable
        CharacterStyle bold2 = new StyleSpan(Typeface.BOLD);
        privacyMessageSpannableString.setSpan(bold2, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int colour2 = getResources().getColor(R.color.accent_colour, null);
        CharacterStyle colourSpan2 = new ForegroundColorSpan(colour2);
        privacyMessageSpannableString.setSpan(colourSpan2, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.debug(TAG, "open Privacy");
                Analytics.logFirebaseEvent("Welcome_Privacy_ReadPolicy");
                showTermsPage(getString(R.string.onboarding_privacy_policy_placeholder), getString(R.string.onboarding_privacy_link));
            }
        };
        privacyMessageSpannableString.setSpan(clickableSpan2, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyMessageWithPlaceholders.setText(privacyMessageSpannableString);

        choiceTitle = v.findViewById(R.id.choice_title);
        // The premium label is substituted into the title here and into the ads message below, so
        // the wording stays in one resource.
        String freeOrPremium = getString(R.string.onboarding_free_or_premium, getString(R.string.premium));
        choiceTitle.setText(freeOrPremium);

        adsMessage = v.findViewById(R.id.onboarding_privacy_ads_message);
        String purchaseMessage = getString(R.string.onboarding_privacy_purchase_message, getString(R.string.premium));
        adsMessage.setText(purchaseMessage);

        buyMessage = v.findViewById(R.id.buy_message);

        freeButton = v.findViewById(R.id.privacy_free_button);
        vipButton = v.findViewById(R.id.privacy_vip_button);
        freeMessage = v.findViewById(R.id.button_free_message);
        vipMessage = v.findViewById(R.id.button_vip_message);
        freeIcon = v.findViewById(R.id.button_free_icon);
        subIcon = v.findViewById(R.id.button_sub_icon);

        // Needs panel and card already looked up, and both view-model values set; applyMargins
        // unboxes them, so a null value would throw.
        applyMargins();

        Analytics.logFirebaseEvent("Welcome_Privacy");

        // A connectionState of 3 is treated as billing being ready, so the final layout can be
        // chosen right away without waiting.
        if (BillingHandler.getInstance().connectionState == 3) {
            updateVisibility();
        } else {

            // While waiting, the explanatory text stays visible but every button is hidden, so no
            // choice can be made before purchases are known.
            choiceTitle.setVisibility(View.VISIBLE);
            buyMessage.setVisibility(View.VISIBLE);
            adsMessage.setVisibility(View.VISIBLE);
            freeButton.setVisibility(View.GONE);
            vipButton.setVisibility(View.GONE);
            existingSubscriberButton.setVisibility(View.GONE);

            progress.setVisibility(View.VISIBLE);

            // wait for the purchases, falling back after ten seconds
            BillingHandler.getInstance().addCallback(purchaseListener);
            // Runs 10 seconds in total with one-second ticks; the ticks are ignored and only
            // onFinish matters.
            timer = new PrivacyCountDownTimer(this, 10 * 1000, 1000);
            timer.start();
        }

        return v;
    }

    /**
     * Adds the secondary value to the vertical_margin dimension for the panel's bottom margin and
     * uses the primary value as the card's top margin. For example, a secondary value of 48 and a
     * vertical_margin of 16 px give a bottom margin of 64 px.
     */
    public final void applyMargins() {

        ViewGroup.MarginLayoutParams panelParams = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        Integer bottomSpace = viewModel.getSecondaryIndex().getValue();
        panelParams.bottomMargin = bottomSpace + getResources().getDimensionPixelSize(R.dimen.vertical_margin);
        panel.setLayoutParams(panelParams);

        ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        cardParams.topMargin = viewModel.getPrimaryIndex().getValue();
        card.setLayoutParams(cardParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a timed event that onPause ends under the same name, so the two strings must
        // match.
        Analytics.logFlurryTimedEvent("Onboarding Remove Adverts Decision Screen", true);
        // Defers PrivacyLayoutRunnable until AppState reports it is ready, and repeats this on
        // every resume.
        AppState.getInstance().runWhenReady(new PrivacyLayoutRunnable(this));
    }

    /**
     * Called from onCreateView, purchaseListener and the fallback timer. It returns early once the
     * fragment is detached, because the last two can fire after the fragment has left.
     */
    public final void updateVisibility() {

        if (getContext() == null) {
            return;
        }

        progress.setVisibility(View.GONE);

        // The choice is shown only when there are no purchases and connectionState is 3. Otherwise
        // only the continue button appears. For example, if the timer expires while
        // connectionState is still not 3, the user sees the continue button.
        if (!BillingHandler.getInstance().hasPurchases() && BillingHandler.getInstance().connectionState == 3) {

            String[] skus = BillingHandler.legacySkus;

            existingSubscriberButton.setVisibility(View.GONE);

            choiceTitle.setVisibility(View.VISIBLE);
            buyMessage.setVisibility(View.VISIBLE);
            adsMessage.setVisibility(View.VISIBLE);
            freeButton.setVisibility(View.VISIBLE);
            vipButton.setVisibility(View.VISIBLE);
        } else {

            existingSubscriberButton.setVisibility(View.VISIBLE);

            choiceTitle.setVisibility(View.GONE);
            buyMessage.setVisibility(View.GONE);
            adsMessage.setVisibility(View.GONE);
            freeButton.setVisibility(View.GONE);
            vipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.endTimedEvent("Onboarding Remove Adverts Decision Screen");
    }

    public final void finishWithFreeChoice() {
        // Passes false to completeOnboarding. getActivity is not null-checked here, unlike before
        // finish below.
        OnboardingManager.getInstance().completeOnboarding(getActivity(), false);

        Analytics.enableAnalytics(getActivity());

        Bundle bundle = new Bundle();
        // Records whether the subscription dialog had been opened earlier (see openSubscriptions).
        bundle.putBoolean("after_subscription_fail", afterSubscriptionFail);
        Analytics.logFirebaseEventWithBundle("Welcome_Privacy_Free", bundle);
        Analytics.logFirebaseEvent("Welcome_Privacy_Accepted");

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Does nothing unless the activity is at least RESUMED. This avoids committing a transaction
     * after state has been saved, which makes commit throw.
     */
    public final void showTermsPage(String title, String url) {
        if (getActivity() == null || getActivity().getLifecycle().getCurrentState()
                .compareTo(Lifecycle.State.RESUMED) < 0) {
            return;
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Slides the page in from below when it is added and back down when the back stack is
        // popped.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down);

        Fragment newFragment = new OnboardingTermsFragment();
        Bundle newFragmentBundle = new Bundle();
        newFragmentBundle.putString("title", title);
        newFragmentBundle.putString("url", url);
        newFragment.setArguments(newFragmentBundle);

        // Uses add rather than replace, so this fragment stays underneath. Combined with the
        // back-stack entry, popping returns straight to it.
        fragmentTransaction.add(R.id.container, newFragment);

        fragmentTransaction.addToBackStack("OnBoardingTermsFragment");
        fragmentTransaction.commit();
    }

    /**
     * hasFreeTrial is passed on to SubscriptionFragment as "offerFreeTrial".
     */
    public final void openSubscriptions(boolean hasFreeTrial) {

        Logger.debug(TAG, "open subscriptions");
        Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe");

        // Set before the resumed check, so the flag is true even when the dialog ends up not being
        // shown.
        afterSubscriptionFail = true;

        SubscriptionViewModel viewModel = new ViewModelProvider(getActivity()).get(SubscriptionViewModel.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromOnboarding", true);
        bundle.putBoolean("offerFreeTrial", hasFreeTrial);
        // The primary and secondary values are passed under the keys "statusBarHeight" and
        // "navigationBarHeight"; both are unboxed and must be non-null.
        bundle.putInt("statusBarHeight", viewModel.getPrimaryIndex().getValue());
        bundle.putInt("navigationBarHeight", viewModel.getSecondaryIndex().getValue());
        DialogFragment subscriptionFragment = SubscriptionFragment.create(bundle);

        // The dialog is shown only while the activity is at least RESUMED; otherwise the call does
        // nothing.
        if (getActivity() != null && getActivity().getLifecycle().getCurrentState()
                .compareTo(Lifecycle.State.RESUMED) >= 0) {
            subscriptionFragment.show(getActivity().getSupportFragmentManager(), SubscriptionFragment.TAG);
        }
    }

    /**
     * Joins the title and subtitle with a newline and splits the styling at the first newline: the
     * title is bold and 1.2 times larger, and everything from the newline on is faded and 0.7
     * times the size. For example, "Free" and "With ads" give "Free\nWith ads", styled 0 to 4 and
     * 4 to 13. A newline inside the title would move the split.
     */
    public final void bindFreeButton(CardView button, TextView message, ImageView icon) {
        String title = getString(R.string.onboarding_free_version_1);
        String subtitle = getString(R.string.onboarding_free_version_2);
        String text = title + "\n" + subtitle;

        TextView tv = message;
        SpannableString stringWithCustomText = new SpannableString( text ) ;

        // make main message larger and bold
        CharacterStyle bold = new StyleSpan(Typeface.BOLD);
        stringWithCustomText.setSpan(bold, 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringWithCustomText.setSpan(new RelativeSizeSpan(1.2f), 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // make subtitle smaller and faded
        int colour = getResources().getColor(R.color.text_on_background_faded, null);
        CharacterStyle colourSpan = new ForegroundColorSpan(colour);
        stringWithCustomText.setSpan(colourSpan, text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringWithCustomText.setSpan(new RelativeSizeSpan(0.7f), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(stringWithCustomText);
        // The accessibility description uses the plain joined text, so the styling does not affect
        // what is read aloud.
        tv.setContentDescription(getString(R.string.accessibility_button, text));

        icon.setImageResource(R.drawable.icon_free);
        button.setOnClickListener(new SubscribeClickListener(this));
    }

    /**
     * Same layout as bindFreeButton, except only the premium word is bold. That word is found by
     * indexOf in the whole text, so its first occurrence is the one styled, while the first line
     * as a whole is enlarged.
     */
    public final void bindVipButton(CardView button, TextView message, ImageView icon) {
        String title1 = getString(R.string.onboarding_vip_upgrade_1, getString(R.string.premium));
        String title2 = getString(R.string.onboarding_vip_upgrade_2);
        String text = title1 + "\n" + title2;

        TextView tv = message;
        SpannableString stringWithCustomText = new SpannableString( text ) ;

        // make the premium word bold and the main message larger
        CharacterStyle bold = new StyleSpan(Typeface.BOLD);
        int indexTitle1 = text.indexOf(getString(R.string.premium));
        stringWithCustomText.setSpan(bold, indexTitle1, indexTitle1 + getString(R.string.premium).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringWithCustomText.setSpan(new RelativeSizeSpan(1.2f), 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // make subtitle smaller and faded
        int colour = getResources().getColor(R.color.text_on_background_faded, null);
        CharacterStyle colourSpan = new ForegroundColorSpan(colour);
        stringWithCustomText.setSpan(colourSpan, text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringWithCustomText.setSpan(new RelativeSizeSpan(0.7f), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(stringWithCustomText);
        tv.setContentDescription(getString(R.string.accessibility_button, text));

        icon.setImageResource(R.drawable.icon_subscription);
        button.setOnClickListener(new DismissClickListener(this));
    }
}
