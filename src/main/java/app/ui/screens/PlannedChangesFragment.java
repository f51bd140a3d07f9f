/*
 * Fragment that shows planned service changes in a WebView with pull-to-refresh. It loads a URL
 * taken from string resources, or from a stored preference when that is non-empty. A WebViewClient
 * hides the loading indicators when a page finishes and, on a main-frame error, loads a bundled
 * no-connection page. All link navigation stays inside the same WebView. When arguments are
 * present, a ShowPendingAlertRunnable is posted after a one-second delay.
 */
package app.ui.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import n.a.a.analytics.Analytics;
import lib.shared.config.AppState;
import uk.co.teldera.tokyometro.R;

public class PlannedChangesFragment extends BaseFragment {
	public static final String TAG = PlannedChangesFragment.class.getSimpleName();
	public ProgressBar progressBar;
	public WebView webView;
	public String url;
	public SwipeRefreshLayout refreshLayout;
	public Bundle arguments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_service_changes_webview, container, false);
		// Top padding equals the toolbar height so the page sits below the toolbar.
		view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());

		// Marks the planned changes item as selected in the navigation drawer.
		getHomeActivity().selectDrawerItem(R.id.drawer_planned_service_changes);

		webView = (WebView)view.findViewById(R.id.planned_services_webview);
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.ps_swiperefresh);
		progressBar = (ProgressBar) view.findViewById(R.id.ps_progress);

		if (getActivity() != null) {
			getActivity().setTitle(getString(R.string.title_planned_changes));
		}

		// A non-empty URL from the stored settings overrides the bundled one
		url = getString(R.string.planned_changes_url);
		// The preference is read up to three times; a null or empty value keeps the resource URL.
		if(AppState.getInstance().prefs.getString("planned_services_changes_url_key") != null &&
				!AppState.getInstance().prefs.getString("planned_services_changes_url_key").equals("")){
			url = AppState.getInstance().prefs.getString("planned_services_changes_url_key");
		}

		webView.loadUrl(url);

		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		// JavaScript is enabled and the wide viewport is used for the loaded pages.
		settings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Both indicators are cleared here, so the progress bar disappears only after a
				// page has finished.
				refreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors for sub-resources such as images or scripts are ignored; only a
				// main-frame failure swaps in the bundled no-connection page.
				if (!request.isForMainFrame()) {
					return;
				}
				refreshLayout.setRefreshing(false);
				webView.loadUrl("file:///android_asset/NoInternetConnection.html");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Every navigation is loaded in this same WebView, and returning true stops the
				// system from opening it elsewhere.
				view.loadUrl(String.valueOf(request.getUrl()));
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() { webView.loadUrl(url); }
		});

		// Handle the passed arguments after a short delay
		if (this.getArguments() != null) {
			arguments = this.getArguments();
			Handler handler = new Handler();
			int DELAY_TIME_LESS = 1000;
			// Arguments are kept in a field, and ShowPendingAlertRunnable gets this fragment and
			// runs 1000 ms later on the main thread.
			handler.postDelayed(new ShowPendingAlertRunnable(this), DELAY_TIME_LESS);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs the screen view on every resume, not only on first creation.
		Analytics.logScreenView(this,"Menu - Planned Service Changes");
	}
}
