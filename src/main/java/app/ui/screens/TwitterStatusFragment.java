/*
 * Shows status tweets in a RecyclerView with pull-to-refresh, plus a dismissible card with a
 * follow-account button. onResume and each refresh create a new TweetLoader whose HttpRequest
 * fetches a URL built by MpsUrlBuilder. onPause cancels a pending request and clears the loader's
 * listener and active flag. updateEmptyState switches between the list and an empty message by
 * adapter item count and stops the spinner. The fragment also records first-visit and timed-screen
 * analytics.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import n.a.a.analytics.Analytics;
import app.http.HttpRequest;
import app.support.CardTouchListener;
import app.support.Logger;
import app.support.MpsUrlBuilder;
import app.tweets.TweetAdapter;
import app.tweets.TweetLoader;

import java.util.HashMap;

import uk.co.teldera.tokyometro.R;

public class TwitterStatusFragment extends BaseFragment implements TweetLoader.TweetListener, SwipeRefreshLayout.OnRefreshListener {
    public TweetAdapter tweetAdapter;
    /**
     * A new loader replaces this on every requestTweets call. onPause dereferences it, so
     * requestTweets must have run, as onResume ensures, before the first pause.
     */
    public TweetLoader tweetPresenter;
    public RecyclerView tweetList;
    public TextView emptyView;
    public SwipeRefreshLayout swipeRefresh;
    public CardView twitterCard;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(getString(R.string.twitter_status_title));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears any items the menu already holds before the superclass handler runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.twitter_status_activity_layout, viewGroup, false);
        // The top padding equals the toolbar's current height so content starts below it. Before
        // the toolbar is laid out, getHeight returns 0.
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        this.twitterCard = (CardView) view.findViewById(R.id.melvovio_twitter_card);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.twitter_swipe_refresh);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.accent_colour);
        this.tweetList = (RecyclerView) view.findViewById(R.id.tweet_list);
        this.tweetList.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.tweetAdapter = new TweetAdapter(getContext());
        // Stable ids let RecyclerView keep row identity across data changes. This relies on the
        // adapter returning a distinct id per item.
        this.tweetAdapter.setHasStableIds(true);
        this.tweetList.setAdapter(this.tweetAdapter);
        this.emptyView = (TextView) view.findViewById(R.id.tweet_list_empty);
        ImageView accountImage = (ImageView) view.findViewById(R.id.twitter_account_image);
        ((Button) view.findViewById(R.id.follow_melvovio_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile URL is the fixed twitter.com prefix followed by the twitter_account
                // string resource.
                String followTwitterAccountUri = new StringBuilder("http://www.twitter.com/").append(TwitterStatusFragment.this.getString(R.string.twitter_account)).toString();
                Logger.debug("TwitterStatusFragment", "launch twitter url " + followTwitterAccountUri);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(followTwitterAccountUri));
                // startActivity throws when no app handles the VIEW intent. The catch prints the
                // stack trace and leaves the screen unchanged.
                try {
                    TwitterStatusFragment.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A dismiss through this touch listener writes the preference flag that the check below
        // reads each time the view is created.
        this.twitterCard.setOnTouchListener(new CardTouchListener(this.twitterCard, null, new TwitterCardTouchListener(this)));
        // Setting a click listener makes the card clickable, but the shared instance gives it no
        // click action.
        this.twitterCard.setOnClickListener(NoOpClickListener.instance);
        // Visibility is set in both branches, so the card always matches the stored flag when the
        // view is created.
        if (getHomeActivity().getSharedPreferences("twitterCardPrefs", Context.MODE_PRIVATE).getBoolean("Twitter Card Dismissed", false)) {
            this.twitterCard.setVisibility(View.GONE);
        } else {
            this.twitterCard.setVisibility(View.VISIBLE);
        }
        SharedPreferences sharedPreferences = getHomeActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        // The First_Time_Travel_Alerts event is requested with the stored Days_Since_Install, or 0
        // if absent, only while visitedTwitter is unset. The flag is then set every time, so later
        // view creations skip the event unless preferences are cleared.
        if (!sharedPreferences.getBoolean("visitedTwitter", false)) {
            Bundle eventBundle = new Bundle();
            eventBundle.putInt("Days_Since_Install", sharedPreferences.getInt("Days_Since_Install", 0));
            Analytics.logFirebaseEventIfEnabled("First_Time_Travel_Alerts", eventBundle);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("visitedTwitter", true);
        editor.apply();
        return view;
    }

    @Override
    public void onPause() {
        TweetLoader tweetPresenter = this.tweetPresenter;
        // Only a loader with a pending request is detached. Its request is cancelled, its listener
        // is set to null and its active flag is cleared.
        HttpRequest request = tweetPresenter.request;
        if (request != null) {
            request.cancel();
            tweetPresenter.listener = null;
            tweetPresenter.active = false;
        }
        Analytics.endTimedEvent("Twitter Screen");
        // An empty map replaces screenParams, so the Flurry event is logged with no parameters.
        this.screenParams = new HashMap<>();
        Analytics.logFlurryEventWithParams("Twitter Screen", this.screenParams);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new load, so coming back to the screen fetches tweets again.
        requestTweets();
        Analytics.logFlurryTimedEvent("Twitter Screen", true);
    }

    /**
     * Shows the refresh spinner, then replaces tweetPresenter with a new loader. If buildUrl
     * returns a URL, the loader gets a fresh HttpRequest, started with that URL and 30000.
     */
    public final void requestTweets() {
        this.swipeRefresh.setRefreshing(true);
        TweetLoader loader = new TweetLoader(this);
        this.tweetPresenter = loader;
        String url = MpsUrlBuilder.buildUrl(getString(R.string.config_tweets_url_suffix), null);
        if (url != null) {
            HttpRequest previousRequest = loader.request;
            if (previousRequest != null) {
                previousRequest.cancel();
            }
            loader.request = new HttpRequest(loader);
            Logger.info("MXTWEETREQUEST", "Making Tweet Request");
            loader.request.start(url, 30000);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh gesture runs the same load as onResume.
        requestTweets();
    }

    public final void updateEmptyState() {
        // Zero items shows the empty message in place of the list. In both branches the refresh
        // spinner started by requestTweets is stopped.
        if (this.tweetAdapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.tweetList.setVisibility(View.GONE);
        } else {
            this.tweetList.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
        this.swipeRefresh.setRefreshing(false);
    }
}
