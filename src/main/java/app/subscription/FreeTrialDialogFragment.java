/*
 * Builds the free-trial subscription dialog. It inflates the layout, binds a FreeTrialScreen
 * overlay to the functionality section, fills a three-page feature pager, starts the video, and
 * sets the app name, premium label and terms text. View references kept in fields are reused by
 * applyLayoutSize. That method receives top and bottom screen insets as a ScreenBoundsListener and
 * re-margins the header, button bar, terms text, placeholder and scrollable info area.
 * onViewCreated has to run first, because until then those fields are null.
 */
package app.subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import app.billing2.BillingHandler;

import app.support.Logger;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.rd.PageIndicatorView;

import core.ui.pager.FeaturePage;

import java.util.ArrayList;

import app.subscription.PurchaseOverlayController.ScreenBoundsListener;

import uk.co.teldera.tokyometro.R;

public class FreeTrialDialogFragment extends SubscriptionFragment implements BillingHandler.BillingCallback,
        ScreenBoundsListener {
    public static final String TAG2 = FreeTrialDialogFragment.class.getSimpleName();
    public TextView termsText;
    public ViewGroup header;
    public ScrollView scrollView;
    public ViewGroup scrollableArea;
    public ViewGroup buttonLayout;
    public View buttonPlaceholder;

    /**
     * @param inflater a layout inflater
     * @return some view configured by xml
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_free_trial_dialog, container);
    }

    /**
     * this method runs after the view has been created
     *
     * @param view               the rootview of this screen
     * @param savedInstanceState the saved data / state from before a recreate of this activity
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These setup helpers come from SubscriptionFragment and run in this order: view model,
        // then overlay presenter, then pager and video.
        setupViewModel();

        final ViewGroup rootView = view.findViewById(R.id.subscription_functionality_section);
        // Each view creation makes a fresh FreeTrialScreen presenter and binds it to the section
        // that hosts the purchase controls.
        setupOverlay(view, new FreeTrialScreen(), rootView);

        final PageIndicatorView pageIndicatorView = view.findViewById(R.id.page_indicator);
        final RtlViewPager pager = view.findViewById(R.id.sub_info_pager);

        // Each page has an image, a title, a description and a string identifier; list order is
        // the order the pager shows them.
        final ArrayList<FeaturePage> items = new ArrayList<>();
        items.add(new FeaturePage(R.drawable.subscription_feature_maps, R.string.official_maps, R.string.official_maps_explanation, "maps"));
        items.add(new FeaturePage(R.drawable.subscription_feature_ads, R.string.vip_treatment, R.string.no_ads_ever, "no_ads"));
        items.add(new FeaturePage(R.drawable.subscription_feature_support, R.string.never_be_lost_again, R.string.priority_support, "priority_support"));
        setupPager(pager, pageIndicatorView, items);

        final VideoView videoView = view.findViewById(R.id.subscription_video);

        setupVideo(videoView);

        final TextView name = view.findViewById(R.id.subscription_app_name);
        final TextView subDetails = view.findViewById(R.id.subscription_subscription_type);
        name.setText(getString(R.string.app_name));
        subDetails.setText(getString(R.string.premium));
        // termsText is assigned inline because applyLayoutSize later changes its bottom margin.
        setupTermsText(termsText = view.findViewById(R.id.subscription_terms_text));
        header = view.findViewById(R.id.subscription_header);
        scrollableArea = view.findViewById(R.id.scrollable_subscription_area);
        buttonLayout = view.findViewById(R.id.free_trial_button_layout);

        buttonPlaceholder = view.findViewById(R.id.button_placeholder);

        // The header fade starts hidden and is handed to ScrollImageVisibilityListener on the
        // scroll view.
        final ImageView fade = view.findViewById(R.id.subscription_header_fade);
        fade.setVisibility(View.GONE);

        scrollView = view.findViewById(R.id.free_trial_scroll);
        scrollView.setOnScrollChangeListener(new ScrollImageVisibilityListener(fade));
    }

    /**
     * Takes the top and bottom insets in pixels. Heights are read with getHeight, which is 0 for
     * views not yet laid out, so the results only make sense after a layout pass.
     */
    @Override
    public void applyLayoutSize(int top, int bottom) {
        Logger.debug(TAG2, "onScreenBoundsChanged top[" + top + "] bottom[" + bottom + "]");

        final Context context = getContext();
        // Dimension resources need a context, so a detached fragment adjusts nothing.
        if (context == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // The header margin is only rewritten when it differs, which avoids a needless layout
        // request.
        if (params.topMargin != top) {
            params.topMargin = top;
            header.setLayoutParams(params);
        }
        Logger.debug(TAG2, "header height " + header.getHeight());

        params = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
        // The button bar is lifted above the bottom inset on every call.
        params.bottomMargin = bottom;
        buttonLayout.setLayoutParams(params);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) termsText.getLayoutParams();

        // The terms text clears both the inset and the button bar, so it can scroll out from under
        // the buttons; e.g. bottom 48 and a bar 200 high give a margin of 248.
        layoutParams.bottomMargin = bottom + buttonLayout.getHeight();
        termsText.setLayoutParams(layoutParams);

        int totalHeight = buttonLayout.getHeight();

        Logger.debug(TAG2, "set height of buttons to " + totalHeight);

        params = (RelativeLayout.LayoutParams) buttonPlaceholder.getLayoutParams();
        // The placeholder reserves the button bar's height in the scroll content, less the double
        // vertical margin; e.g. 200 − 32 = 168.
        params.height = totalHeight - context.getResources().getDimensionPixelSize(R.dimen.vertical_double_margin);
        buttonPlaceholder.setLayoutParams(params);

        // The info area fills what the scroll view has left after the header, top inset, double
        // margin and bottom inset; e.g. 2000 − 300 − 80 − 32 − 48 = 1540.
        totalHeight = scrollView.getHeight()
                - header.getHeight()
                - top
                - context.getResources().getDimensionPixelSize(R.dimen.vertical_double_margin) // fill the space above the buttons
                - bottom;

        Logger.debug(TAG2, "scroll height " + scrollView.getHeight());
        Logger.debug(TAG2, "set height of info area to " + totalHeight);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) scrollableArea.getLayoutParams();
        linearParams.height = totalHeight;
        // Starts the info area just under the header, which itself sits top pixels down.
        linearParams.topMargin = top + header.getHeight();
        scrollableArea.setLayoutParams(linearParams);
    }

}
