/*
 * Shows a balance web page, whose address comes from a string resource, in a WebView with
 * JavaScript and wide viewport enabled. Pull-to-refresh reloads the same address, and the
 * page-finished callback stops the spinner and hides the progress bar. Main-frame load errors
 * replace the page with a bundled offline page.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import n.a.a.analytics.Analytics;
import uk.co.teldera.tokyometro.R;

public class OysterFragment extends BaseFragment {
    public WebView webView;
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View oysterView = inflater.inflate(R.layout.fragment_oyster_webview, container, false);
        // The top padding equals the toolbar's height; the matching drawer item is marked as
        // selected.
        oysterView.setPadding(oysterView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), oysterView.getPaddingEnd(), oysterView.getPaddingBottom());
        getHomeActivity().selectDrawerItem(R.id.drawer_balance);

        webView = oysterView.findViewById(R.id.oyster_webview);
        refreshLayout = oysterView.findViewById(R.id.ow_swiperefresh);
        progressBar = oysterView.findViewById(R.id.ow_progress);

        if (getActivity() != null) {
            getHomeActivity().setTitle(getString(R.string.title_oyster));
        }

        webView.loadUrl(getString(R.string.oyster_url));
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors other than ERROR_UNKNOWN swap in the offline asset, so
                // failed subresources leave the page in place. Loading the asset then fires
                // onPageFinished, which hides the progress bar.
                if (request.isForMainFrame() && error.getErrorCode() != WebViewClient.ERROR_UNKNOWN) {
                    refreshLayout.setRefreshing(false);
                    webView.loadUrl("file:///android_asset/NoInternetConnection.html");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link is loaded into this same WebView, and returning true stops the system
                // from handling the URL itself.
                view.loadUrl(String.valueOf(request.getUrl()));
                return true;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the resource address rather than the current page, so a refresh from the
                // offline page tries the real page again.
                webView.loadUrl(getString(R.string.oyster_url));
            }
        });

        return oysterView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "Menu - Balance Screen");
    }
}
