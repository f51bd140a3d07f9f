/*
 * Onboarding page that asks the user to accept or decline analytics and shows terms and privacy
 * links. Its accept and decline listeners call applyChoice, which sets analytics opt-in, then
 * either moves the pager to the last page or, when purchases exist, marks onboarding complete and
 * finishes. Until one of those listeners sets swipeLocked, a touch listener installed on the
 * activity's pager consumes touches, so the page cannot be swiped away.
 */
package app.onboarding.updates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesManager;
import uk.co.teldera.tokyometro.R;

public class WhatsNewFragment
extends OnboardingFragment {
    public static final int DEFAULT_PAGE = 0;
    public ViewPager pager;
    /**
     * False until a choice is made; the pager's touch listener returns its negation, so false
     * keeps touches consumed.
     */
    public Boolean swipeLocked = Boolean.FALSE;

    public static void openLink(WhatsNewFragment fragment, String link) {
        try {
            fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://" + link)));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * accepted is unboxed, so it must not be null; pager is set in onCreateView, which must run
     * first.
     */
    public void applyChoice(Boolean accepted) {
        if (accepted) {
            Analytics.enableAnalytics(this.getActivity());
        } else {
            Analytics.setOptIn(this.getActivity(), false);
        }
        if (!BillingHandler.getInstance().hasPurchases()) {
            // Jumps with animation to the final page: with four pages, index 3.
            this.pager.setCurrentItem(OnboardingUpdatesManager.getInstance().pages.size() - 1, true);
        } else {
            // With purchases the rest of the flow is skipped and onboarding ends here.
            OnboardingUpdatesManager.getInstance().markComplete();
            this.getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.onboarding_updates_whats_new_fragment, viewGroup, false);
        TextView whatsNewText = (TextView) view.findViewById(R.id.whats_new_text);
        Button acceptButton = (Button) view.findViewById(R.id.whats_new_accept_button);
        Button declineButton = (Button) view.findViewById(R.id.whats_new_decline_button);
        acceptButton.setOnClickListener(new AcceptClickListener(this));
        declineButton.setOnClickListener(new DeclineClickListener(this));
        // The analytics description replaces the layout's default text only when the argument
        // whatsNewScreenText is exactly screen_1; missing arguments keep the default.
        if (this.getArguments() != null && Objects.equals(this.getArguments().getString("whatsNewScreenText"), "screen_1")) {
            whatsNewText.setText(R.string.onboarding_analytics_description);
        }
        // Built the same way as in RemoveAdsDecisionFragment: the terms span runs from 0 to the
        // terms length, the privacy span ends at the text's end, and both use flag 33
        // (SPAN_EXCLUSIVE_EXCLUSIVE).
        SpannableString spannable = new SpannableString(this.getString(R.string.about_item_terms) + " " + this.getString(R.string.onboarding_and) + " " + this.getString(R.string.about_privacy));
        spannable.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View view) {
                WhatsNewFragment whatsNewFragment = WhatsNewFragment.this;
                WhatsNewFragment.openLink(whatsNewFragment, whatsNewFragment.getString(R.string.terms_link_external));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
            }
        }, 0, this.getString(R.string.about_item_terms).length(), 33);
        spannable.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View view) {
                WhatsNewFragment whatsNewFragment = WhatsNewFragment.this;
                WhatsNewFragment.openLink(whatsNewFragment, whatsNewFragment.getString(R.string.privacy_link));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
            }
        }, spannable.length() - this.getString(R.string.about_privacy).length(), spannable.length(), 33);
        TextView termsView = (TextView) view.findViewById(R.id.onboarding_updates_terms_and_privacy);
        termsView.setText(spannable);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setHighlightColor(0);
        RelativeLayout termsLayout = (RelativeLayout) view.findViewById(R.id.onboarding_updates_terms_and_privacy_layout);
        // The net effect is that the terms row is shown only when BillingHandler reports
        // purchases.
        termsLayout.setVisibility(View.VISIBLE);
        if (!BillingHandler.getInstance().hasPurchases()) {
            termsLayout.setVisibility(View.GONE);
        }
        // The pager belongs to the host activity, so this needs an attached activity whose layout
        // holds onboarding_pager.
        this.pager = (ViewPager) this.getActivity().findViewById(R.id.onboarding_pager);
        // Touches are consumed, so the pager cannot be swiped, until a choice has been made.
        this.pager.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !WhatsNewFragment.this.swipeLocked;
            }
        });
        return view;
    }

    @Override
    public void onPageHidden() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Does nothing here, unlike the remove-ads page, which swaps the continue button for the page
     * indicator.
     */
    @Override
    public void showPageIndicator() {
    }

}
