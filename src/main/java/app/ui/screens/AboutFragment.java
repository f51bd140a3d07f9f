/*
 * Builds the About screen and its hidden debug tools. onCreateView inflates the layout, wires the
 * link rows to onClick, fills the version, proxy, rollout and remote-config texts, and binds the
 * analytics and preference switches. onClick routes each row by view id to an analytics event
 * followed by a browser, store, web-view or share intent. A long-press listener on the image pane
 * counts presses in the longPressCount field: the fourth press reveals the hidden diagnostic rows
 * and the fifth fills detailPane with debug labels and buttons. onResume and onPause bracket a
 * timed analytics event, and the static sendTestDeeplinkNotification posts a local notification
 * that opens a deeplink URI.
 */
package app.ui.screens;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.location.Geofence;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import lib.shared.config.AppState;
import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.favourites.ConfigManager;
import app.favourites.PercentageRollout;
import app.support.AppUtils;
import app.support.GeofenceManager;
import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.GenericWebViewActivity;
import uk.co.teldera.tokyometro.R;

/**
 * Acts as its own click listener for the fixed rows. The public fields keep values gathered in
 * onCreateView after that call returns, and the debug listeners created in the long-press handler
 * receive this instance.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Counts long presses on the image pane for the life of this fragment instance. It is not
     * reset when the view is recreated, so once it has passed 4, a new view's image pane only
     * increments it and reveals nothing.
     */
    public int longPressCount = ZERO;
    public static final int ZERO = 0;
    /**
     * versionName and versionCode come from the package info in onCreateView. firebaseToken and
     * advertisingId start empty, so they are non-null until filled. advertisingId is written from
     * a background thread and becomes null when no ad info is returned.
     */
    public String versionName, proxyCid, firebaseToken = "", advertisingId = "";
    public int versionCode;

    /**
     * Static, so any fragment instance can be passed in. It builds a VIEW intent whose data is
     * primary_scheme + "://" + deeplinkPath; for a path "status" that gives <scheme>://status. The
     * title and body are also attached as the mxd_title and mxd_body extras.
     */
    public static void sendTestDeeplinkNotification(AboutFragment fragment, String deeplinkPath) {
        String title = "Test deeplink title";
        String body = "Test deeplink message " + deeplinkPath;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(fragment.getString(R.string.primary_scheme) + "://" + deeplinkPath));
        intent.putExtra("mxd_title", title);
        intent.putExtra("mxd_body", body);

        // FLAG_ONE_SHOT means the pending intent can be sent only once, so a tap on the
        // notification fires the deeplink a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(fragment.getActivity(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channel = fragment.getString(R.string.main_notification_channel);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Everything after this needs an attached activity. When the fragment is detached nothing
        // is posted and the method returns without error.
        if (fragment.getActivity() != null) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(fragment.getActivity(), channel)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            // The literal channel id set here replaces the id read from resources and passed to
            // the builder constructor, so the notification goes to the channel registered under
            // this literal.
            notificationBuilder.setChannelId("main_notification_channel");
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
            notificationBuilder.setColor(fragment.getResources().getColor(R.color.accent_colour));

            // A fixed id means each call replaces any earlier test notification instead of
            // stacking a new one.
            int notificationId = 1903;
            // The manager comes from getHomeActivity rather than getActivity. The null check
            // covers a service lookup that returns no manager, in which case nothing is shown.
            NotificationManager notificationManager = (NotificationManager) fragment.getHomeActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Creates a MaterialButton in the fragment context and appends it to the end of the given
     * layout, so buttons appear in the order of the calls.
     */
    public final void addButton(LinearLayout linearLayout, String label, View.OnClickListener listener) {
        Button button = new MaterialButton(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        linearLayout.addView(button);
    }

    /**
     * Shorthand for createText with normal weight. The returned view is not attached anywhere, so
     * the caller must add it to a layout.
     */
    public final TextView createPlainText(String text) {
        return createText(text, false);
    }

    /**
     * Bold text also gets the medium text appearance and 8 dp top and bottom margins as
     * LinearLayout params, so it lays out as intended only inside a LinearLayout. Plain text keeps
     * the default params.
     */
    public final TextView createText(String text, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The int cast truncates the float from dpToPx rather than rounding it.
            params.topMargin = (int) AppUtils.dpToPx(8.0F);
            params.bottomMargin = (int) AppUtils.dpToPx(8.0F);
            textView.setLayoutParams(params);
        }
        return textView;
    }

    public final void openExternalLink(String link) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link));
            startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the system vibrator for a single buzz of the given length in milliseconds and is
     * skipped when the fragment has no activity. The long-press handler uses it for tactile
     * confirmation on the fourth and fifth press.
     */
    public final void vibrate(long millis) {
        if (getActivity() != null) {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(millis);
        }
    }

    /**
     * Dispatches by view id through two if chains that run one after the other. Each id matches at
     * most one branch, so a click still triggers a single action. Every visible branch logs its
     * Flurry event before acting, so the event is recorded even when the following intent fails.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.about_row_support) {
            Analytics.logFlurryEvent("About Support Email");
            // The support email task is deferred through runAfterFetch, the same mechanism
            // onCreateView uses to show the support_email remote value. The task receives this
            // fragment.
            AppState.getInstance().runAfterFetch(new SupportEmailTask(this));
        } else if (view.getId() == R.id.about_row_mx_web) {
            Analytics.logFlurryEvent("About Examplecorp Site");
            openExternalLink(getString(R.string.about_item_info_website_melvovio));
        }

        // The version row and the rate row lead to the same store page and differ only in the
        // event they log.
        if (view.getId() == R.id.about_row_version) {
            Analytics.logFlurryEvent("About App Version");
            AppUtils.openStorePage(getActivity());
        } else if (view.getId() == R.id.about_row_acknowledgements) {
            Analytics.logFlurryEvent("About Acknowledgements");
            // The acknowledgements row is hidden in onCreateView, so this branch runs only if that
            // row is made visible again. The web-view activity gets the link as url and the label
            // as both title and analytics key, with JavaScript on and zoom and zoom controls off.
            String link = getString(R.string.acknowledgements_link);
            String analyticsKey = getString(R.string.acknowledgements);
            final Intent intent = new Intent(getActivity(), GenericWebViewActivity.class);
            intent.putExtra("analytics", analyticsKey);
            intent.putExtra("title", analyticsKey);
            intent.putExtra("js_enabled", true);
            intent.putExtra("zoom_enabled", false);
            intent.putExtra("zoom_controls", false);
            intent.putExtra("url", link);
            startActivity(intent);
        } else if (view.getId() == R.id.about_row_app_facebook) {
            Analytics.logFlurryEvent("About App Facebook");
            openExternalLink(this.getString(R.string.facebook_app_link));
        } else if (view.getId() == R.id.about_row_company_facebook) {
            Analytics.logFlurryEvent("About Company Facebook");
            openExternalLink(this.getString(R.string.facebook_company_link));
        } else if (view.getId() == R.id.about_row_app_twitter) {
            Analytics.logFlurryEvent("About App Twitter");
            openExternalLink(this.getString(R.string.twitter_app_link));
        } else if (view.getId() == R.id.about_row_company_twitter) {
            Analytics.logFlurryEvent("About Company Twitter");
            openExternalLink(this.getString(R.string.twitter_company_link));
        } else if (view.getId() == R.id.about_row_company_privacy) {
            Analytics.logFlurryEvent("About Privacy");
            openExternalLink(this.getString(R.string.privacy_link));
        } else if (view.getId() == R.id.about_row_terms) {
            Analytics.logFlurryEvent("About Terms");
            openExternalLink(this.getString(R.string.terms_link));
        } else if (view.getId() == R.id.about_row_rate) {
            Analytics.logFlurryEvent("About Rate");
            AppUtils.openStorePage(getActivity());
        } else if (view.getId() == R.id.about_row_share) {
            Analytics.logFlurryEvent("About Share");
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // about_share_message is a format string whose placeholder takes the app name. The
                // store URL is formed by appending this package name to market_url_http.
                String message = String.format(getString(R.string.about_share_message), getString(R.string.app_name));
                // Without an activity the text extra is skipped, and the chooser still opens with
                // no message.
                if (getActivity() != null) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + getString(R.string.market_url_http) + getActivity().getPackageName());
                }
                // The chooser lets the user pick a target each time. ActivityNotFoundException is
                // logged and swallowed.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.about_item_share)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.about_row_hidden_push_token) {
            // Reachable only after the fourth long press reveals this row. It builds a text
            // holding the registration token, or the word "null" when no FirebaseApp is returned,
            // and hands it to a share sheet. The log line records only that the token was
            // retrieved, not its value.
            String debugInfo;
            if (FirebaseApp.getInstance() != null) {
                String token = FirebaseInstanceId.getInstance().getToken();
                // String.format prints a null token as "null", so the shared text is produced even
                // before a token exists.
                debugInfo = String.format("\nfirebaseToken:\n%s\n", token);
                String LOG_TAG = "AboutFragment";
                Logger.debug(LOG_TAG, "FCM firebaseToken retrieved");
            } else {
                debugInfo = "null";
            }

            if (getActivity() != null) {
                // The intent is built by hand with calling-package and calling-activity extras
                // under both the androidx and the older support-library keys, so share targets
                // that read either naming can see the caller.
                FragmentActivity activity = getActivity();
                ComponentName callingActivity = activity.getComponentName();
                Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND);
                shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
                shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
                shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", callingActivity);
                shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", callingActivity);
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the chosen target as its own entry in the
                // recents list.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) debugInfo);
                if (Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction())) {
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.removeExtra(Intent.EXTRA_STREAM);
                }
                // A null chooser title leaves the system's default heading.
                Intent chooserIntent = Intent.createChooser(shareIntent, null);
                activity.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Clears items left by the activity or other fragments, so the About screen shows no menu
     * actions. setHasOptionsMenu(true) in onCreateView is what makes this callback run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every row and text looked up below must exist in about_fragment_layout, because the
     * findViewById results are used without null checks.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.about_fragment_layout, container, false);

        int paddingStart = view.getPaddingStart();
        // The top padding is set to the toolbar height so the content starts below the toolbar. If
        // the toolbar has not been laid out yet, its height reads 0 and no extra padding is added.
        int paddingTop = getHomeActivity().toolbar.getHeight();
        int paddingEnd = view.getPaddingEnd();
        int paddingBottom = view.getPaddingBottom();

        view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);

        // These are final so the anonymous listeners further down can capture them.
        final RelativeLayout tooltipsRow, rateRow, privacyRow, supportRow, acknowledgementsRow, mXWebRow, appFacebookRow, splitTestRow, sGIdRow, proxyRow, singleModalRow, multiModalRow, remoteConfigRow, companyFacebookRow, appTwitterRow, companyTwitterRow, versionRow, termsRow, shareRow, pushTokenRow, rolloutNumberRow, uberPreferencesRow;
        final Switch uberSwitch;
        final TextView preferencesHeader;
        final LinearLayout detailPane;

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.about_title));
        }

        // Required for onCreateOptionsMenu to be called and clear the menu.
        setHasOptionsMenu(true);
        getHomeActivity().showBackButton(true);

        supportRow = (RelativeLayout) view.findViewById(R.id.about_row_support);
        mXWebRow = (RelativeLayout) view.findViewById(R.id.about_row_mx_web);
        versionRow = (RelativeLayout) view.findViewById(R.id.about_row_version);
        appFacebookRow = (RelativeLayout) view.findViewById(R.id.about_row_app_facebook);
        companyFacebookRow = (RelativeLayout) view.findViewById(R.id.about_row_company_facebook);
        appTwitterRow = (RelativeLayout) view.findViewById(R.id.about_row_app_twitter);
        companyTwitterRow = (RelativeLayout) view.findViewById(R.id.about_row_company_twitter);
        termsRow = (RelativeLayout) view.findViewById(R.id.about_row_terms);
        privacyRow = (RelativeLayout) view.findViewById(R.id.about_row_company_privacy);
        rateRow = (RelativeLayout) view.findViewById(R.id.about_row_rate);
        shareRow = (RelativeLayout) view.findViewById(R.id.about_row_share);
        tooltipsRow = (RelativeLayout) view.findViewById(R.id.about_row_tooltips);
        // The tooltips row keeps its click listener below but starts hidden.
        tooltipsRow.setVisibility(View.GONE);
        acknowledgementsRow = (RelativeLayout) view.findViewById(R.id.about_row_acknowledgements);
        preferencesHeader = (TextView) view.findViewById(R.id.about_header_preferences);
        uberPreferencesRow = (RelativeLayout) view.findViewById(R.id.about_row_preferences_uber);
        uberSwitch = (Switch) view.findViewById(R.id.preferencesUberSwitch);
        // The preferences header and the preference row are hidden unconditionally, along with the
        // switch they hold.
        preferencesHeader.setVisibility(View.GONE);
        uberPreferencesRow.setVisibility(View.GONE);

        BillingHandler.getInstance().hasPurchases();

// Hidden panes
        pushTokenRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_push_token);
        splitTestRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_split_test);
        proxyRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_proxy);
        sGIdRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_sg_id);
        rolloutNumberRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_rollout_number);
        singleModalRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_feature_rollout_number_single_modal);
        multiModalRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_feature_rollout_number_multi_modal);
        remoteConfigRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_feature_remote_config);
        detailPane = (LinearLayout) view.findViewById(R.id.about_detail_pane);
        // All eight diagnostic rows start hidden and are revealed together by the fourth long
        // press.
        pushTokenRow.setVisibility(View.GONE);
        splitTestRow.setVisibility(View.GONE);
        proxyRow.setVisibility(View.GONE);
        sGIdRow.setVisibility(View.GONE);
        rolloutNumberRow.setVisibility(View.GONE);
        singleModalRow.setVisibility(View.GONE);
        multiModalRow.setVisibility(View.GONE);
        remoteConfigRow.setVisibility(View.GONE);

        // The image pane has no click handler of its own and acts only on the long presses set up
        // below.
        ViewGroup vgImagePane = view.findViewById(R.id.about_image_pane);

        // Repeated long presses on the image reveal the hidden rows, then the debug pane
        vgImagePane.setOnLongClickListener(new View.OnLongClickListener() {
            // Each long press enables Logger, checks the count and then increments it, so the
            // value checked is the number of earlier presses. Presses one to three only count, the
            // fourth (count 3) reveals the rows, the fifth (count 4) builds the debug pane, and
            // later presses change nothing. Returning true consumes the event so no ordinary click
            // follows.
            @Override
            public boolean onLongClick(View v) {
                // Logging is switched on from the first long press, before any row appears, and
                // this static flag stays set for the process.
                Logger.enabled = true;
                if (longPressCount == 3) {
                    vibrate(200);
                    pushTokenRow.setVisibility(View.VISIBLE);
                    splitTestRow.setVisibility(View.VISIBLE);
                    proxyRow.setVisibility(View.VISIBLE);
                    sGIdRow.setVisibility(View.VISIBLE);
                    rolloutNumberRow.setVisibility(View.VISIBLE);
                    singleModalRow.setVisibility(View.VISIBLE);
                    multiModalRow.setVisibility(View.VISIBLE);
                    remoteConfigRow.setVisibility(View.VISIBLE);
                } else if (longPressCount == 4) {
                    vibrate(200);
                    TextView title = new TextView(getActivity());
                    // A centred 20 sp heading marks the start of the debug content.
                    title.setText("🐲 Here be dragons 🐲");
                    title.setTextSize(20);
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    detailPane.addView(title);

                    detailPane.addView(createPlainText("Ad Library Version: release"));
                    detailPane.addView(createText("Third Party Versions", false));
                    // Null entries are skipped. The list therefore shows as flat labels indented
                    // by four tab characters, and the section names in it are indented like every
                    // other entry.
                    for (String s : new String[]{"Mopub [5.17.0]", "Google Consent [1.0.8]", null, "Third Parties", "Facebook FAN [6.4.0]", "App Lovin [10.2.1]", "Google Play Ads [20.1.0]", "Presage [5.+]", "Fyber SDK [7.8.1]", null, "Adapters", "Facebook FAN Adapter [6.4.0.1]", "App Lovin Adapter [10.2.1.0]", "Google Play Adapter [20.1.0.0]", "Presage Adapter [5.+]", "Fyber Adapter [7.8.1]"}) {
                        if (s != null) {
                            detailPane.addView(createPlainText("\t\t\t\t" + s));
                        }
                    }

                    createPlainText("remove ads purchased: " + BillingHandler.getInstance().hasPurchase("remove_ads"));
                    createPlainText("carriage exits purchased: " + BillingHandler.getInstance().hasPurchase("tube_exits"));
                    createPlainText("first last purchased: " + BillingHandler.getInstance().hasPurchase("first_last"));
                    createPlainText("bulk saver purchased: " + BillingHandler.getInstance().hasPurchase("lifetime_saver"));
                    createPlainText("bulk saver discount purchased: " + BillingHandler.getInstance().hasPurchase("discount_lifetime_saver"));
                    createPlainText("lifetime sub purchased: " + BillingHandler.getInstance().hasPurchase("lifetime_subscription"));
                    createPlainText("v1 monthly sub purchased: " + BillingHandler.getInstance().hasPurchase("standard_monthly"));
                    createPlainText("v1 quarterly sub purchased: " + BillingHandler.getInstance().hasPurchase("standard_quarterly"));
                    createPlainText("v1 annual sub purchased: " + BillingHandler.getInstance().hasPurchase("standard_annually"));
                    createPlainText("v2 monthly sub purchased: " + BillingHandler.getInstance().hasPurchase("v2_monthly"));
                    createPlainText("v2 annual sub purchased: " + BillingHandler.getInstance().hasPurchase("v2_annual"));
                    createPlainText("v2 annual trial sub purchased: " + BillingHandler.getInstance().hasPurchase("v2_free_trial"));

                    // The purchase-screen and manage-screen buttons get listeners holding this
                    // fragment. The consume buttons below share static singleton listeners.
                    addButton(detailPane, "Open Subscription Purchase", new NavigateClickListener(AboutFragment.this));
                    addButton(detailPane, "Open Subscription Manage", new FragmentClickListener(AboutFragment.this));

                    createText("legacy purchase buttons (may require app restart after purchase):", false);

                    createText("purchase consume buttons for legacy IAPs  (may require app restart after consume):", false);
                    // Consuming a one-time product in Play Billing removes the user's ownership so
                    // it can be bought again, which is why these labels warn that the action
                    // cannot be reversed.
                    addButton(detailPane, "Consume Remove Ads (Non Reversible)", RemoveAdsClickListener.INSTANCE);
                    addButton(detailPane, "Consume First Last (Non Reversible)", SkuConsumeClickListener.instance);
                    addButton(detailPane, "Consume Carriage Exits (Non Reversible)", TubeExitsClickListener.INSTANCE);
                    addButton(detailPane, "Consume Bulk Saver (Non Reversible)", LifetimeSaverListener.instance);
                    addButton(detailPane, "Consume Bulk Saver Discount (Non Reversible)", DiscountSaverClickListener.instance);
                    addButton(detailPane, "Consume Lifetime sub (Non Reversible)", LifetimeSubscriptionListener.instance);

                    createText("Purchases:", true);
                    // The list is read from the billing singleton at the moment of the fifth
                    // press. A null list skips this section, and later purchase changes do not
                    // update the pane.
                    List<Purchase> purchases = BillingHandler.getInstance().purchases;
                    if (purchases != null) {
                        int number = 0;
                        // Entries are numbered from 1, and each gets its own Consume button bound
                        // to that specific Purchase.
                        for (Purchase purchase : purchases) {
                            number++;
                            createText(number + ":", true);
                            createPlainText("sku: " + purchase.getSkus());
                            createPlainText("order Id: " + purchase.getOrderId());
                            createPlainText("purchase token: " + purchase.getPurchaseToken());
                            Calendar calendar = Calendar.getInstance();
                            // Purchase time is milliseconds since the epoch and is formatted with
                            // Date.toGMTString; a value of 0 gives "1 Jan 1970 00:00:00 GMT".
                            calendar.setTimeInMillis(purchase.getPurchaseTime());
                            createPlainText("purchase time: " + calendar.getTime().toGMTString());
                            addButton(detailPane, "Consume", new ConsumePurchaseListener(purchase));
                        }
                    }

                    // From here on the buttons are plain Buttons with black text, unlike the
                    // MaterialButtons made by addButton. This first one sets its colour only when
                    // an activity is present.
                    Button showInterstitialButton = new Button(getActivity());
                    showInterstitialButton.setText("Show Interstitial");
                    if (getActivity() != null)
                        showInterstitialButton.setTextColor(getActivity().getColor(R.color.black));

                    showInterstitialButton.setOnClickListener(new InterstitialClickListener(AboutFragment.this));

                    detailPane.addView(showInterstitialButton);

                    Button logsButton = new Button(getActivity());
                    logsButton.setText("Ad Logs Enabled");
                    logsButton.setTextColor(getActivity().getColor(R.color.black));
                    // AdLogsClickListener and most listeners below receive this fragment, while
                    // the test-mode, crash and warning listeners are shared static instances.
                    logsButton.setOnClickListener(new AdLogsClickListener(AboutFragment.this));

                    detailPane.addView(logsButton);

                    Button testButton = new Button(getActivity());
                    testButton.setText("Ad Test Mode");
                    testButton.setTextColor(getActivity().getColor(R.color.black));
                    testButton.setOnClickListener(AdTestModeListener.instance);

                    detailPane.addView(testButton);

                    Button notificationsButton = new Button(getActivity());
                    notificationsButton.setText("Show Notification Page");
                    notificationsButton.setTextColor(getActivity().getColor(R.color.black));
                    notificationsButton.setOnClickListener(new NotificationListener(AboutFragment.this));

                    detailPane.addView(notificationsButton);

                    Button lineStatusService = new Button(getActivity());
                    lineStatusService.setText("Test Line Status Notification");
                    lineStatusService.setTextColor(getActivity().getColor(R.color.black));
                    lineStatusService.setOnClickListener(new LineStatusNotificationListener(AboutFragment.this));

                    detailPane.addView(lineStatusService);

                    Button testAndroidDataLeak = new Button(getActivity());
                    testAndroidDataLeak.setText("💥 CRASH THE APP 💥");
                    testAndroidDataLeak.setTextColor(getActivity().getColor(R.color.black));
                    testAndroidDataLeak.setOnClickListener(CrashTestClickListener.instance);

                    detailPane.addView(testAndroidDataLeak);

                    // The firebasecounters prefs store notification_test_enabled as a string. The
                    // default "f" or any case variant of it gives the Enable label, and any other
                    // value gives Disable. The toggle listener receives both the prefs and this
                    // button.
                    SharedPreferences countersPreference = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);

                    Button testNotifications = new Button(getActivity());
                    testNotifications.setTextColor(getActivity().getColor(R.color.black));
                    if (countersPreference.getString("notification_test_enabled", "f").equalsIgnoreCase("f")) {
                        testNotifications.setText("Enable Test Notifications");
                    } else {
                        testNotifications.setText("Disable Test Notifications");
                    }
                    testNotifications.setOnClickListener(new TestNotificationToggleListener(AboutFragment.this, countersPreference, testNotifications));

                    detailPane.addView(testNotifications);

                    Button testHealthcheckButton = new Button(getActivity());
                    testHealthcheckButton.setTextColor(getActivity().getColor(R.color.black));
                    testHealthcheckButton.setText("Send Healthcheck Request");
                    testHealthcheckButton.setOnClickListener(new HealthcheckClickListener(AboutFragment.this));

                    detailPane.addView(testHealthcheckButton);

                    ArrayList<Geofence> fences = GeofenceManager.geofences;

                    // One button per deeplink target. Each label matches its target and each has
                    // its own listener class holding this fragment.
                    Button deeplinkLineStatus = new Button(getActivity());
                    deeplinkLineStatus.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkLineStatus.setText("deeplinkLineStatus");
                    deeplinkLineStatus.setOnClickListener(new LineStatusClickListener(AboutFragment.this));
                    detailPane.addView(deeplinkLineStatus);

                    Button deeplinkLineStatusWeekend = new Button(getActivity());
                    deeplinkLineStatusWeekend.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkLineStatusWeekend.setText("deeplinkLineStatusWeekend");
                    deeplinkLineStatusWeekend.setOnClickListener(new LineStatusWeekendClickListener(AboutFragment.this));
                    detailPane.addView(deeplinkLineStatusWeekend);

                    Button deeplinkLineStatusPlanned = new Button(getActivity());
                    deeplinkLineStatusPlanned.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkLineStatusPlanned.setText("deeplinkLineStatusPlanned");
                    deeplinkLineStatusPlanned.setOnClickListener(new PlannedStatusClickListener(AboutFragment.this));
                    detailPane.addView(deeplinkLineStatusPlanned);

                    Button deeplinkRoutePlanner = new Button(getActivity());
                    deeplinkRoutePlanner.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkRoutePlanner.setText("deeplinkRoutePlanner");
                    deeplinkRoutePlanner.setOnClickListener(new RoutePlannerClickListener(AboutFragment.this));
                    detailPane.addView(deeplinkRoutePlanner);

                    Button deeplinkLineStatusUnlock = new Button(getActivity());
                    deeplinkLineStatusUnlock.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkLineStatusUnlock.setText("deeplinkUnlock");
                    deeplinkLineStatusUnlock.setOnClickListener(new UnlockListener(AboutFragment.this));
                    detailPane.addView(deeplinkLineStatusUnlock);

                    Button deeplinkPlannedService = new Button(getActivity());
                    deeplinkPlannedService.setTextColor(getActivity().getColor(R.color.black));
                    deeplinkPlannedService.setText("deeplinkPlannedService");
                    deeplinkPlannedService.setOnClickListener(new PlannedChangesListener(AboutFragment.this));
                    detailPane.addView(deeplinkPlannedService);

                    // The three server buttons sit side by side in one horizontal row that spans
                    // the pane width and is centred, so they read as one group of choices.
                    LinearLayout serverButtonLayout = new LinearLayout(getActivity());
                    serverButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                    serverButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    serverButtonLayout.setLayoutParams(params);

                    Button prdButton = new Button(getActivity());
                    prdButton.setText("Prd");
                    prdButton.setTextColor(getActivity().getColor(R.color.black));
                    prdButton.setOnClickListener(new ProductionServerClickListener(AboutFragment.this));

                    Button stgButton = new Button(getActivity());
                    stgButton.setText("Stg");
                    stgButton.setTextColor(getActivity().getColor(R.color.black));
                    stgButton.setOnClickListener(new StagingServerClickListener(AboutFragment.this));

                    Button devButton = new Button(getActivity());
                    devButton.setText("Dev");
                    devButton.setTextColor(getActivity().getColor(R.color.black));
                    devButton.setOnClickListener(new AboutDevClickListener(AboutFragment.this));

                    serverButtonLayout.addView(prdButton);
                    serverButtonLayout.addView(stgButton);
                    serverButtonLayout.addView(devButton);

                    detailPane.addView(serverButtonLayout);

                    Button asyncTestButton = new Button(getActivity());
                    asyncTestButton.setText("Test Async");
                    asyncTestButton.setTextColor(getActivity().getColor(R.color.black));
                    asyncTestButton.setOnClickListener(new AsyncTestClickListener(AboutFragment.this));

                    detailPane.addView(asyncTestButton);

                    Button testAdAnalyticWarning = new Button(getActivity());
                    testAdAnalyticWarning.setText("Test Ad Warning Analytic");
                    testAdAnalyticWarning.setTextColor(getActivity().getColor(R.color.black));
                    testAdAnalyticWarning.setOnClickListener(TestWarningClickListener.INSTANCE);

                    detailPane.addView(testAdAnalyticWarning);

                    // A second centred heading separates the popup simulation buttons from the
                    // rest.
                    TextView tvSimulatePopups = new TextView(getActivity());
                    tvSimulatePopups.setText("Simulate Popups");
                    tvSimulatePopups.setTextSize(20);
                    tvSimulatePopups.setGravity(Gravity.CENTER_HORIZONTAL);
                    detailPane.addView(tvSimulatePopups);

                    Button rateAppPopup = new Button(getActivity());
                    rateAppPopup.setText("Show Rating");
                    rateAppPopup.setTextColor(getActivity().getColor(R.color.black));
                    rateAppPopup.setOnClickListener(new RateAppClickListener(AboutFragment.this));

                    detailPane.addView(rateAppPopup);

                    // Logged once per fragment instance, when the fifth long press builds the
                    // pane.
                    Analytics.logFlurryEvent("AboutHiddenSectionShown");
                }
                // Incremented after the checks, so each branch matches the number of earlier
                // presses.
                longPressCount++;
                return true;
            }
        });

        // onClick handles all these rows by id. pushTokenRow only receives clicks once the long
        // presses have made it visible.
        supportRow.setOnClickListener(this);
        mXWebRow.setOnClickListener(this);
        versionRow.setOnClickListener(this);
        appFacebookRow.setOnClickListener(this);
        companyFacebookRow.setOnClickListener(this);
        appTwitterRow.setOnClickListener(this);
        companyTwitterRow.setOnClickListener(this);
        termsRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        rateRow.setOnClickListener(this);
        shareRow.setOnClickListener(this);
        acknowledgementsRow.setOnClickListener(this);
        pushTokenRow.setOnClickListener(this);
        // Resets two int counters to 0 and the viewed flag to false in IxteVoPreferences; apply
        // writes them asynchronously. The row is hidden earlier, so this runs only if it is shown
        // again.
        tooltipsRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    SharedPreferences.Editor preferencesEditor = getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE).edit();
                    preferencesEditor.putInt("UserHasNotSetNotifications", 0);
                    preferencesEditor.putInt("UserSetNotifications", 0);
                    preferencesEditor.putBoolean("HasUserViewedNotificationSettings", false);
                    preferencesEditor.apply();
                }
            }

        });

        final TextView versionText = (TextView) view.findViewById(R.id.about_version);
        TextView copyrightText = (TextView) view.findViewById(R.id.copyright);
        final TextView splitText = (TextView) view.findViewById(R.id.about_split_test);
        final TextView tvProxy = (TextView) view.findViewById(R.id.about_proxy_number);
        final TextView tvFeatureSingleModal = (TextView) view.findViewById(R.id.about_feature_rollout_number_single_modal);
        // Each rollout row shows the number PercentageRollout returns for its feature key,
        // prefixed with a space for display.
        String targetSingleModal = " " + PercentageRollout.getInstance().getOrCreateRandomNumber("route_planner_single_mode");
        tvFeatureSingleModal.setText(targetSingleModal == null ? "none" : targetSingleModal);
        final TextView tvFeatureMultiModal = (TextView) view.findViewById(R.id.about_feature_rollout_number_multi_modal);
        String targetMultiModal = " " + PercentageRollout.getInstance().getOrCreateRandomNumber("route_planner_multi_mode");
        tvFeatureMultiModal.setText(targetMultiModal == null ? "none" : targetMultiModal);
        TextView featureRemoteConfig = (TextView) view.findViewById(R.id.about_feature_remote_config);
        // These remote config values are read at view creation, not after the fetch, so they show
        // whatever the config holds at that moment, unlike the support email below.
        String featureRemoteConfigText = "Interstitials enabled: " + AppState.getInstance().remoteConfig.getBoolean("ad_interstitial_refresh_enabled") + "\n" +
                "Refresh rate: " + AppState.getInstance().remoteConfig.getLong("ad_interstitial_refresh_seconds") + " secs";
        featureRemoteConfig.setText(featureRemoteConfigText);
        TextView termsText = (TextView) view.findViewById(R.id.read_more);
        // LinkMovementMethod makes the links inside the read-more text tappable.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView supportEmailText = (TextView) view.findViewById(R.id.about_app_email);
        // The email is set once AppState's fetch has completed. A null or empty support_email
        // falls back to support_email_default. The getString call inside needs the fragment to
        // still be attached when the runnable runs.
        AppState.getInstance().runAfterFetch(new Runnable() {
            @Override
            public void run() {
                String email = AppState.getInstance().remoteConfig.getString("support_email");
                if (email == null || email.length() == 0) {
                    email = getString(R.string.support_email_default);
                }
                supportEmailText.setText(email);
            }
        });
        copyrightText.setText(getString(R.string.about_copyright));

        // A social row is hidden when either its label or its link resource is empty, so clearing
        // one string is enough to drop that row.
        if (getString(R.string.facebook_app).length() == 0 || getString(R.string.facebook_app_link).length() == 0) {
            appFacebookRow.setVisibility(View.GONE);
        }
        if (getString(R.string.twitter_app).length() == 0 || getString(R.string.twitter_app_link).length() == 0) {
            appTwitterRow.setVisibility(View.GONE);
        }

        // Throws NullPointerException when ConfigManager has no instance, which stops view
        // creation here.
        Objects.requireNonNull(ConfigManager.getInstance());

        // Hidden regardless of the click handler attached above.
        acknowledgementsRow.setVisibility(View.GONE);

        // A single try covers these steps, so an exception in an early step skips the rest. For
        // example, a failed package lookup leaves the version and proxy texts unset and no token
        // or advertising-ID fetch is made.
        try {
            if (getActivity() != null) {
                // Both values come from this app's own package info, which is looked up separately
                // for each field.
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            }
            proxyCid = getString(R.string.proxy_cid);

            if (proxyCid != null) {
                tvProxy.setText(proxyCid);
            }
            // Shown as the name followed by the code in brackets, for example "3.2.1 (321)".
            if (versionName != null) {
                versionText.setText(versionName + " " + '(' + versionCode + ')');
            }
            if (FirebaseApp.getInstance() != null) {
                // getToken can return null before registration completes, in which case the field
                // becomes null and no longer holds its empty default.
                firebaseToken = FirebaseInstanceId.getInstance().getToken();
            }
            if (SubwayApplication.instance != null) {
                // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on
                // AsyncTask's shared executor. Any failure is logged and leaves advertisingId
                // unchanged.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SubwayApplication.instance);
                            advertisingId = adInfo != null ? adInfo.getId() : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The split test row always shows N/A.
        splitText.setText("N/A");

        final Switch analyticsSwitch = (Switch) view.findViewById(R.id.analytics_and_data_switch);
        // The switch starts from the stored analytics opt-in preference.
        analyticsSwitch.setChecked(Analytics.loadAnalyticsPreference(getActivity()));
        // The listener is attached after setChecked, so restoring the stored state does not fire
        // it or log an event. Turning the switch on calls enableAnalytics and turning it off sets
        // opt-in to false, each followed by a direct Flurry event.
        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Analytics.enableAnalytics(getActivity());
                    FlurryAgent.logEvent("About Analytics On");
                } else {
                    Analytics.setOptIn(getActivity(), false);
                    FlurryAgent.logEvent("About Analytics Off");
                }
            }
        });

        // Same early failure as the check above when ConfigManager has no instance.
        Objects.requireNonNull(ConfigManager.getInstance());

        // Defaults to true when the key is absent. The switch shows this stored flag, and changes
        // are written through ConfigManager rather than to these prefs directly.
        boolean uberPreference = SubwayApplication.getContext().getSharedPreferences("AboutPreferences", Context.MODE_PRIVATE).getBoolean("UberPreferenceSupported", true);

        uberSwitch.setChecked(uberPreference);
        uberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ConfigManager.getInstance().setUberPreferenceSupported(true);

                } else {
                    ConfigManager.getInstance().setUberPreferenceSupported(false);
                }
            }
        });
        // The switch is hidden along with its row, so its listener runs only if it is shown again.
        uberSwitch.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onPause() {
        // Ends the timed screen event started in onResume, before the superclass pause runs.
        Analytics.endTimedEvent("About Screen");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true starts a timed event, which endTimedEvent closes in onPause. The screen
        // view is logged under "Menu - About".
        Analytics.logFlurryTimedEvent("About Screen", true);
        Analytics.logScreenView(this, "Menu - About");
    }
}
