/*
 * Shows a web page full-screen during onboarding, under a toolbar whose close action pops it off
 * the back stack. It reads "title" and "url" from its arguments, which
 * OnboardingPrivacyFragment.showTermsPage supplies. It pads the toolbar's top by the primary value
 * of the shared SubscriptionViewModel. The URL is loaded with JavaScript enabled, but only if the
 * activity is resumed. Main-frame load errors other than ERROR_UNKNOWN show a toast and call
 * goBack.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.ViewModelProvider;

import app.subscription.SubscriptionViewModel;
import app.support.Logger;

import uk.co.teldera.tokyometro.R;

public class OnboardingTermsFragment extends Fragment {

    public static final String TAG = OnboardingTermsFragment.class.getSimpleName();
    public SubscriptionViewModel viewModel;
    public Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_onboarding_terms, container, false);

        viewModel = new ViewModelProvider(getActivity()).get(SubscriptionViewModel.class);

        toolbar = v.findViewById(R.id.onboarding_url_toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_down_ondark);

        if (getContext() != null) {
            toolbar.setBackgroundColor(getContext().getColor(R.color.onboarding_button));
        }

        toolbar.setNavigationContentDescription(R.string.close);
        toolbar.setNavigationOnClickListener(new PageClickListener(this));

        // Unboxed from LiveData, so the value must already be set; it is the same primary value
        // OnboardingPrivacyFragment uses for its card's top margin.
        int padding = viewModel.getPrimaryIndex().getValue();
        Logger.debug(TAG, "terms padding top = " + padding);

        toolbar.setPadding(0, padding, 0, 0);

        // The arguments must be present; without them getArguments returns null and this line
        // throws.
        String url = getArguments().getString("url");
        Logger.debug(TAG, "webview url = " + url);
        String title = getArguments().getString("title");
        toolbar.setTitle(title);
        Logger.debug(TAG, "webview title = " + title);

        WebView webView = v.findViewById(R.id.about_url_webview);

        // If the activity is not resumed, no client is set and nothing is loaded, leaving the
        // WebView blank.
        if (getActivity() != null && getActivity().getLifecycle().getCurrentState()
                .compareTo(Lifecycle.State.RESUMED) >= 0) {
            webView.getSettings().setJavaScriptEnabled(true); // enable javascript
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors from sub-resources and ERROR_UNKNOWN are ignored; only a failure of
                    // the page itself closes the screen.
                    if (getActivity() == null || !request.isForMainFrame()
                            || error.getErrorCode() == ERROR_UNKNOWN) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.failed_to_load_webview, Toast.LENGTH_SHORT).show();
                    goBack();
                }
            });
            webView.loadUrl(url);
        }

        if (getActivity() != null) {
            // FLAG_LAYOUT_NO_LIMITS lets the window draw beyond the screen bounds, which is why
            // the toolbar is padded at the top.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        return v;
    }

    /**
     * Pops this page only while the activity is resumed, then re-applies the no-limits window
     * flag; otherwise it only logs.
     */
    public final void goBack() {
        if (getActivity() != null && getActivity().getLifecycle().getCurrentState()
                .compareTo(Lifecycle.State.RESUMED) >= 0) {

            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            Logger.error(TAG, "Activity not available");
        }
    }
}
