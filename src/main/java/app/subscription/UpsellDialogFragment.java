/*
 * Builds the upsell subscription dialog, the paid-tier counterpart of the free-trial dialog. It
 * binds an UpsellChoicesScreen overlay to the functionality section, wires a close button, and
 * fills a four-page pager that opens on a text-only intro. It also starts the video and fills in
 * the name, premium label and terms. As a ScreenBoundsListener, applyLayoutSize takes top and
 * bottom insets and uses the fields captured here to place the close button, header, button bar,
 * terms text, placeholder and info area. onViewCreated must therefore run first.
 */
package app.subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class UpsellDialogFragment extends SubscriptionFragment implements BillingHandler.BillingCallback,
        ScreenBoundsListener {
    public static final String TAG3 = UpsellDialogFragment.class.getSimpleName();
    public ImageButton close;
    public TextView termsText;
    public ScrollView scrollView;
    public ViewGroup scrollableArea;
    public ViewGroup upsellButtonLayout;
    public ViewGroup header;
    public View buttonPlaceholder;

    /**
     * @param inflater a layout inflater
     * @return some view configured by xml
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_upsell_dialog, container);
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

        // The setup order from the base fragment is view model, then overlay presenter, then pager
        // and video.
        setupViewModel();

        final ViewGroup rootView = view.findViewById(R.id.subscription_functionality_section);
        // A fresh UpsellChoicesScreen presenter per view creation hosts the tier choices and the
        // upgrade button in this section.
        setupOverlay(view, new UpsellChoicesScreen(), rootView);

        close = view.findViewById(R.id.sub_close_button);
        // The close button is stored because applyLayoutSize moves it below the top inset.
        close.setOnClickListener(new CloseDialogClickListener(this));

        final PageIndicatorView pageIndicatorView = view.findViewById(R.id.page_indicator);
        final RtlViewPager pager = view.findViewById(R.id.sub_info_pager);

        final ArrayList<FeaturePage> items = new ArrayList<>();
        // The intro page has only title and text resources, with no image or identifier, and it
        // comes first so the pager opens on it.
        items.add(new FeaturePage(R.string.you_deserve_the_best, R.string.unlock_features));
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

        header = view.findViewById(R.id.subscription_header);
        scrollableArea = view.findViewById(R.id.scrollable_subscription_area);
        upsellButtonLayout = view.findViewById(R.id.upsell_button_layout);
        buttonPlaceholder = view.findViewById(R.id.button_placeholder);

        final ImageView fade = view.findViewById(R.id.subscription_header_fade);
        // The fade starts hidden and is driven by ScrollTopVisibilityListener, whereas the
        // free-trial dialog uses ScrollImageVisibilityListener.
        fade.setVisibility(View.GONE);

        scrollView = view.findViewById(R.id.upsell_scroll);
        scrollView.setOnScrollChangeListener(new ScrollTopVisibilityListener(fade));

        // termsText is stored for applyLayoutSize, which sets its bottom margin.
        setupTermsText(termsText = view.findViewById(R.id.subscription_terms_text));
    }

    /**
     * this bit applies the layout margins for each of the sections from the given screen bounds.
     *
     * @param topMargin    - top inset of the screen
     * @param bottomMargin - bottom inset of the screen
     */
    @Override
    public void applyLayoutSize(int topMargin, int bottomMargin) {
        Logger.debug(TAG3, "onScreenBoundsChanged top[" + topMargin + "] bottom[" + bottomMargin + "]");

        // Dimension lookups need a context, so a detached fragment is left untouched.
        final Context context = getContext();
        if (context == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        if (params.topMargin != topMargin) {
            // The close button sits half a vertical margin below the top inset; e.g. an inset of
            // 80 with a half margin of 8 gives 88.
            params.topMargin = topMargin + context.getResources().getDimensionPixelSize(R.dimen.vertical_half_margin);
            close.setLayoutParams(params);
        }

        params = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // The header margin follows the inset exactly and is reapplied only when it changed.
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            header.setLayoutParams(params);
        }

        Logger.debug(TAG3, "header height " + header.getHeight());

        params = (RelativeLayout.LayoutParams) upsellButtonLayout.getLayoutParams();
        // The button bar is raised above the bottom inset on every call.
        params.bottomMargin = bottomMargin;
        upsellButtonLayout.setLayoutParams(params);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) termsText.getLayoutParams();

        // The terms text clears the inset and the button bar together; e.g. bottom 48 and a bar
        // 180 high give 228.
        layoutParams.bottomMargin = bottomMargin + upsellButtonLayout.getHeight();
        termsText.setLayoutParams(layoutParams);

        // Heights come from the last layout pass, and getHeight is 0 for views not yet laid out.
        int totalHeight = upsellButtonLayout.getHeight();

        Logger.debug(TAG3, "set height of buttons to " + totalHeight);

        params = (RelativeLayout.LayoutParams) buttonPlaceholder.getLayoutParams();
        // The placeholder keeps room for the buttons in the scroll content, less the double
        // vertical margin; e.g. a bar of 180 with a margin of 32 gives 148.
        params.height = totalHeight - context.getResources().getDimensionPixelSize(R.dimen.vertical_double_margin);
        buttonPlaceholder.setLayoutParams(params);

        // The info area gets the scroll view's height minus header, top inset, double margin and
        // bottom inset; e.g. 1900 − 260 − 80 − 32 − 48 = 1480.
        totalHeight = scrollView.getHeight()
                - header.getHeight()
                - topMargin
                - context.getResources().getDimensionPixelSize(R.dimen.vertical_double_margin) // fill the space above the buttons
                - bottomMargin;

        Logger.debug(TAG3, "scroll height " + scrollView.getHeight());
        Logger.debug(TAG3, "set height of info area to " + totalHeight);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) scrollableArea.getLayoutParams();
        linearParams.height = totalHeight;
        // Offsets the info area by the inset plus the header so it begins under the header.
        linearParams.topMargin = topMargin + header.getHeight();
        scrollableArea.setLayoutParams(linearParams);
    }

}
