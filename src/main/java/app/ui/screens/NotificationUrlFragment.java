/*
 * Shows the web page linked from a notification, taking the title and link from the fragment
 * arguments and loading the link in a WebView. A progress bar and pull-to-refresh accompany the
 * page, and refresh reloads the same link. A main-frame load error swaps in a bundled offline
 * page, and followed links stay inside the WebView. The toolbar's home button goes to the map
 * screen.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.teldera.tokyometro.R;

public class NotificationUrlFragment extends BaseFragment {
    public static final String TAG;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public WebView webView;
    public String url;
    
    public NotificationUrlFragment() {
        // Starts empty, so without arguments a refresh loads an empty URL.
        this.url = "";
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared without calling super, so this screen shows no options items.
        menu.clear();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notification_url, container, false);
        // Top padding equal to the toolbar height keeps the page below the toolbar.
        view.setPadding(view.getPaddingStart(), this.getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        this.getHomeActivity().setDrawerEnabled(false);
        (this.progressBar = (ProgressBar)view.findViewById(R.id.notification_url_progress)).setVisibility(View.VISIBLE);
        this.webView = (WebView)view.findViewById(R.id.webview_notification_url);
        this.swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.notification_url_swiperefresh);
        final Bundle arguments = this.getArguments();
        // Only non-empty arguments set the title and the URL, start the load and install the
        // WebViewClient.
        if (arguments != null && arguments.size() > 0) {
            final String notifications = arguments.getString("notificationTitle", "");
            this.url = arguments.getString("notificationLink", "");
            if (this.getActivity() != null) {
                this.getActivity().setTitle(notifications);
            }
            this.webView.loadUrl(this.url);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    NotificationUrlFragment.this.swipeRefresh.setRefreshing(false);
                    NotificationUrlFragment.this.progressBar.setVisibility(View.GONE);
                }
                
                @Override
                public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                    // Errors from sub-resources such as images are ignored, so only a failed page
                    // load replaces the page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    NotificationUrlFragment.this.swipeRefresh.setRefreshing(false);
                    // The bundled fallback page also triggers onPageFinished, which hides the
                    // progress bar.
                    NotificationUrlFragment.this.webView.loadUrl("file:///android_asset/NoInternetConnection.html");
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Loading every link in this WebView and returning true keeps navigation
                    // inside the app rather than handing links to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
        }
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the original notification link, not the current page, so it also
                // retries after the offline page.
                NotificationUrlFragment.this.webView.loadUrl(NotificationUrlFragment.this.url);
            }
        });
        this.getHomeActivity().setNavigationMode(-1);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow returns to the map screen.
            case android.R.id.home: {
                this.showMapFragment();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    static {
        TAG = NotificationUrlFragment.class.getName();
    }
}
