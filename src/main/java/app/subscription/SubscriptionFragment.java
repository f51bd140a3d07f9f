/*
 * Runs the subscription purchase dialog, which create() builds as a free-trial or upsell subclass
 * depending on the arguments. A feature pager scrolls itself on a timer. The timer stops while the
 * user drags and restarts once scrolling is idle, and any change in the pager's height rebuilds
 * the adapter so pages get the new height. Billing callbacks from the shared BillingHandler drive
 * the purchase overlay and the screen model, so setupOverlay must have run before any purchase
 * result or resizeLayout arrives. setupViewModel should come before setupOverlay, since it sets
 * the fromOnboarding flag that inflateInto receives.
 */
package app.subscription;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;
import com.rd.draw.data.RtlMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.support.Logger;

import core.ui.pager.FeaturePage;

import uk.co.teldera.tokyometro.R;

/**
 * Acts as the billing callback and as the overlay's listener; setupViewModel registers it with
 * BillingHandler and onDestroy removes it.
 */
public abstract class SubscriptionFragment extends DialogFragment implements
        BillingHandler.BillingCallback,
        PurchaseOverlayController.ScreenBoundsListener, PurchaseOverlayController.OverlayCallback {

    public static final String TAG = SubscriptionFragment.class.getSimpleName();

    /**
     * last known height of the pager, used to detect layout size changes
     */
    public int pagerHeight = 0;

    /**
     * subscriptions information
     */
    public ArrayList<FeaturePage> subscriptions = new ArrayList<>();

    /**
     * Only read in onPause and onResume: while true, the video is neither paused nor restarted
     * there, and nothing in this class sets it.
     */
    public boolean paused = false;

    /**
     * Assigned in setupOverlay; the billing callbacks and resizeLayout call it with no null check.
     */
    public SubscriptionScreen model;
    public PurchaseOverlayController overlay;

    public RtlViewPager pager;
    public SubscriptionPagerAdapter pagerAdapter;
    /**
     * Null while the user drags; every startAutoScroll call replaces it with a new Timer.
     */
    public Timer autoScrollTimer;
    public VideoView videoView;

    public boolean fromOnboarding = false;

    /**
     * Timer ticks and deferred pager rebuilds are posted through this handler rather than run
     * where they fire.
     */
    public final Handler handler = new Handler();

    /**
     * index of the currently selected pager page
     */
    public int currentPage = 0;

    /**
     * Taken from the activity's store, so it outlives this fragment and is shared with anything
     * else in that activity asking for the same class.
     */
    public SubscriptionViewModel viewModel;

    /**
     * A missing "offerFreeTrial" reads as false and gives the upsell variant; args must be
     * non-null, and they are attached so setupViewModel can read them later.
     */
    public static SubscriptionFragment create(Bundle args) {
        SubscriptionFragment subscriptionFragment;
        if (args.getBoolean("offerFreeTrial")) {
            subscriptionFragment = new FreeTrialDialogFragment();
        } else {
            subscriptionFragment = new UpsellDialogFragment();
        }
        subscriptionFragment.setArguments(args);
        return subscriptionFragment;
    }

    public void setupPager(RtlViewPager pager, PageIndicatorView indicatorView, ArrayList<FeaturePage> subscriptionInfo) {
        indicatorView.setAnimationType(AnimationType.WORM);

        // The indicator follows the layout direction so that it mirrors the RtlViewPager in
        // right-to-left locales.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            indicatorView.setRtlMode(RtlMode.On);
        }

        // The adapter reads this list live in getCount and getItem, so it is assigned before
        // setAdapter.
        subscriptions = subscriptionInfo;

        // This is 0 if the pager has not been laid out yet; the first real layout then differs,
        // and the listener rebuilds the adapter with the measured height.
        pagerHeight = pager.getHeight();
        pagerAdapter = new SubscriptionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {

                // Reads the field, which setupPager assigns before it returns, so it is set by the
                // time layout callbacks arrive.
                if (pagerHeight != SubscriptionFragment.this.pager.getHeight()) {
                    Logger.debug(TAG, "onLayoutChange detected new size");
                    // The rebuild is deferred out of the layout callback, and the height is read
                    // again when it runs, so the stored value matches what the new pages are
                    // given.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pagerHeight = SubscriptionFragment.this.pager.getHeight();
                            refreshPagerAdapter();
                        }
                    });
                }
            }
        });

        indicatorView.setCount(subscriptions.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.debug(TAG, "onPageScrolled");
            }

            @Override
            public void onPageSelected(int position) {
                Logger.debug(TAG, "onPageSelected");
                currentPage = position;
                // The position indexes subscriptions, so the list must hold an entry for every
                // page the adapter reports.
                Analytics.logFirebaseEventWithParam("Sub_PurchaseScreen_FeatureDetails", "name", subscriptions.get(position).name);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.debug(TAG, "onPageScrollStateChanged [" + state + "]");
                // State 1 is ViewPager's dragging state: a manual swipe stops auto-scrolling.
                if (state == 1) {
                    if (autoScrollTimer != null) {
                        autoScrollTimer.cancel();
                        autoScrollTimer = null;
                    }
                }

                // State 0 is idle. Restarting only when no timer exists means the idle state after
                // an auto-scroll step, where the timer is still set, does not start a second
                // timer.
                if (state == 0) {
                    if (autoScrollTimer == null) {
                        startAutoScroll(pager);
                    }
                }
            }
        });

        this.pager = pager;
        // Auto-scrolling starts at once, after both listeners are in place.
        startAutoScroll(this.pager);
    }

    public void setupTermsText(TextView termsText) {

        // getString needs an attached fragment, so the method does nothing until a context exists.
        if (getContext() == null) {
            return;
        }

        String fullText = getString(R.string.renews_automatically) + " " + getString(R.string.subscription_read_terms);
        // Locates the link text in the combined string. For example, if the first string has 10
        // characters, the link starts at index 11 after the space, and a 14-character link spans
        // 11 to 25.
        int linkTextPosition = fullText.indexOf(getString(R.string.subscription_read_terms));
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn bold, with no underline, in the on-background text colour.
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
                ds.setColor(getResources().getColor(R.color.text_on_background, null));
            }

            @Override
            public void onClick(View textView) {
                Logger.debug(TAG, "Tapped to read terms");

                // show the terms screen

                Intent intent = new Intent(getActivity(), uk.co.teldera.isubway.subscription.SubscriptionTermsActivity.class);
                // Uses the fragment's startActivity, so this needs the fragment to still be
                // attached when tapped.
                startActivity(intent);
            }
        }, linkTextPosition, linkTextPosition + getString(R.string.subscription_read_terms).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setText(ssb);
        // A separate click listener covers the whole TextView, apart from the span's own tap
        // handling.
        termsText.setOnClickListener(new TermsClickListener(this));
    }

    /**
     * The first step fires 2500 ms after scheduling and then every 2500 ms; each call makes a new
     * Timer.
     */
    public final void startAutoScroll(RtlViewPager pager) {
        final Runnable scrollRunnable = new PagerAutoScroll(this, pager);
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "pager scroll running");
                // This runs on the Timer's own thread. Once the fragment is detached, cancel()
                // stops this task only; otherwise the scroll step is posted to the handler instead
                // of touching the pager here.
                if (getActivity() == null) {
                    Logger.debug(TAG, "pager scroll cancel");
                    cancel();
                } else {
                    handler.post(scrollRunnable);
                }
            }
        }, 2500L, 2500L);
    }

    public void setupVideo(VideoView videoView) {

        if (getContext() == null) {
            return;
        }

        this.videoView = videoView;
        this.videoView.setOnPreparedListener(LoopingPrepareListener.INSTANCE);
        this.videoView.setOnErrorListener(new VideoErrorListener(this));

        // Addresses a resource in this package by its numeric id.
        String uriPath = "android.resource://" + getContext().getPackageName() + "/2131755008";

        Uri uri = Uri.parse(uriPath);

        // setAudioFocusRequest exists from API 26. AUDIOFOCUS_NONE lets the video play without
        // taking audio focus from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }

        this.videoView.setVideoURI(uri);
        this.videoView.start();
    }

    /**
     * obtains the shared view model, applies the launch arguments and registers for billing updates
     */
    public void setupViewModel() {
        // Needs an attached activity; both lines dereference it.
        ViewModelStoreOwner viewModelStoreOwner = getActivity();
        Application application = getActivity().getApplication();
        ViewModelProvider.Factory viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        viewModel = new ViewModelProvider(viewModelStoreOwner, viewModelFactory).get(SubscriptionViewModel.class);

        if (getArguments() != null) {
            Bundle args = getArguments();

            if (args.getBoolean("fromOnboarding")) {
                fromOnboarding = true;
            }

            // Only positive values are stored, so missing keys (read as 0) leave whatever the
            // shared model already holds.
            if (args.getInt("statusBarHeight") > 0) {
                viewModel.getPrimaryIndex().setValue(args.getInt("statusBarHeight"));
            }

            if (args.getInt("navigationBarHeight") > 0) {
                viewModel.getSecondaryIndex().setValue(args.getInt("navigationBarHeight"));
            }

        }

        Logger.debug(TAG, "call getListOfAvailableSubscriptions");

        BillingHandler.getInstance().addCallback(this);

        Analytics.logFirebaseEvent("Sub_PurchaseScreen");
    }

    @Override
    public void onSetupFinished(boolean status) {
        Logger.debug(TAG, "onBillingSetup");
    }

    @Override
    public void onUserCancelled() {
        Logger.debug(TAG, "onUserCancelled");
        // Hides the overlay before the model shows its failure state; the same pattern follows an
        // error or an empty update.
        overlay.dismiss();
        model.showFailure(true, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tells the host activity the dialog is showing, passing null where onDismiss passes the
        // real dialog.
        if (getActivity() instanceof DialogInterface.OnShowListener) {
            ((DialogInterface.OnShowListener) getActivity()).onShow(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // The dialog cannot be built without an activity, so this fails at once with a
        // NullPointerException.
        Objects.requireNonNull(activity);
        Dialog dialog = new Dialog(activity, R.style.SubscriptionDialogTheme);

        Window window = dialog.getWindow();

        Objects.requireNonNull(window);
        // requestFeature must run before any content is set, so it is done while the dialog is
        // created.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Unregistering first stops billing callbacks from reaching this fragment's overlay after
        // it is destroyed.
        BillingHandler.getInstance().removeCallback(this);
        videoView.stopPlayback();
        videoView.suspend();
        super.onDestroy();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {

            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!paused) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    @Override
    public void onPurchaseError(int errorCode) {
        Logger.debug(TAG, "onPurchaseError [" + errorCode + "]");
        overlay.dismiss();
        model.showFailure(true, false);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Logger.debug(TAG, "onPurchasesUpdated");

        // Checks the handler's state rather than the list passed in. With purchases, the overlay
        // is marked as purchasing and the intro animation stops repeating.
        if (BillingHandler.getInstance().hasPurchases()) {
            overlay.purchasing = true;
            overlay.introAnimation.setRepeatCount(0);
        } else {
            overlay.dismiss();
            model.showFailure(false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!paused) {
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }

        Logger.debug(TAG, "onResume called");

        if (getView() != null) {
            // Adds a new global layout listener on every resume, bound to this fragment.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ResizeLayoutListener(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // -1 is MATCH_PARENT in both directions, so the dialog fills the screen over a
            // transparent background.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onConsumeResult(boolean success) {
    }

    public class SubscriptionPagerAdapter extends FragmentPagerAdapter {
        public SubscriptionPagerAdapter(FragmentManager fm) {
            // Behaviour 1 resumes only the current page's fragment; pages off screen stay at most
            // started.
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // Read live, so replacing subscriptions needs a rebuilt or notified adapter.
            return subscriptions.size();
        }

        // a page with an image shows the feature, one without the title page
        @Override
        public Fragment getItem(int position) {
            FeaturePage page = subscriptions.get(position);
            Fragment fragment = page.drawable != 0 ? new SubscriptionInfoFragment() : new SubscriptionTitleFragment();
            Bundle args = new Bundle();
            args.putInt("title", page.title);
            args.putInt("text", page.text);
            args.putInt("drawable", page.drawable);
            // Each page receives the pager height once, when it is created, which is why a height
            // change needs a new adapter.
            args.putInt("height", pagerHeight);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * if the layout is changed, we need to refresh the whole thing.
     */
    public final void refreshPagerAdapter() {
        try {
            // Clearing the adapter first removes the current pages from the pager before the
            // replacement is attached. Any exception is printed and swallowed.
            pager.setAdapter(null);
            pagerAdapter = new SubscriptionPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * applies the stored bar heights to the layout and rebuilds the pager
     */
    public void resizeLayout() {

        Logger.debug(TAG, "resizeLayout");

        if (viewModel == null) {
            return;
        }

        // screenHeight is the value stored from "statusBarHeight", and marginBottom the one from
        // "navigationBarHeight".
        int screenHeight = viewModel.getPrimaryIndex().getValue();
        int marginBottom = viewModel.getSecondaryIndex().getValue();

        applyLayoutSize(screenHeight, marginBottom);

        if (getActivity() != null) {
            // Click bindings are set again after resizing, and only while an activity is attached.
            model.bindClicks();
        }

        refreshPagerAdapter();
    }

    /**
     * Each subclass sizes its own views from the two values resizeLayout reads.
     */
    public abstract void applyLayoutSize(int screenHeight, int marginBottom);

    public void setupOverlay(View view, SubscriptionScreen screen, ViewGroup container) {
        model = screen;

        // Without an activity no overlay is built and the model is neither inflated nor attached,
        // though model is still assigned.
        if (getActivity() != null) {

            overlay = new PurchaseOverlayController();
            overlay.overlayView = view.findViewById(R.id.subscription_purchase_overlay);
            overlay.introAnimation = view.findViewById(R.id.subscription_lottie_animation_lines);
            overlay.loopAnimation = view.findViewById(R.id.subscription_lottie_animation_confetti);
            overlay.bottomPanel = view.findViewById(R.id.subscription_success_layout);
            overlay.tintView = view.findViewById(R.id.subscription_lottie_icon);
            overlay.handler = new Handler();

            overlay.hideAnimations();
            // The overlay starts hidden with its animations stopped until a purchase result
            // arrives.
            overlay.hideOverlay();

            overlay.callback = this;

            // The model is inflated into the container before it is attached to this fragment, the
            // view and the overlay.
            model.inflateInto(getActivity(), container, fromOnboarding);
            model.attach(this, view, overlay);
        }

    }
}
