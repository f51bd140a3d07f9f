/*
 * Shows a terms page in a WebView under a toolbar whose back arrow is tinted with the theme's
 * primary color. onCreate applies a style, inflates the layout, wires the toolbar and insets
 * listener, then loads a URL from string resources. onBackPressed steps back through the WebView's
 * history before leaving the activity. It relies on webView having been set by onCreate.
 */
package uk.co.teldera.isubway.subscription;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import app.subscription.TermsCloseClickListener;
import app.subscription.TermsWindowInsetsListener;
import app.support.Logger;

import colors.ColorResolver;

import uk.co.teldera.tokyometro.R;

public class SubscriptionTermsActivity extends AppCompatActivity {

    public static final String TAG = "SubscriptionTermsActivity";

    public static final int DEFAULT_FLAGS = 0;

    public Toolbar toolbar;
    public WebView webView;
    public View contentView;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is applied before setContentView so the inflated views take its attributes,
        // and force=true lets its values replace ones already in the theme.
        getTheme().applyStyle(R.style.Melvovio, /* force= */ true );
        setContentView(R.layout.activity_subscription_terms);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        contentView = findViewById(R.id.terms_content);
        contentView.setOnApplyWindowInsetsListener(
                new TermsWindowInsetsListener(this));
        
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        toolbar.getNavigationIcon()
                .setTint(
                        ColorResolver.resolve(
                        this, androidx.appcompat.R.attr.colorPrimary, Color.BLACK));
        toolbar.setNavigationContentDescription(R.string.navigation_content_description);
        toolbar.setNavigationOnClickListener(
                new TermsCloseClickListener(this));

        String url = getString(R.string.terms_url);
        Logger.debug(TAG, "webview url = " + url);

        String title = getString(R.string.terms_title);
        toolbar.setTitle(title);

        Logger.debug(TAG, "webview title = " + title);

        webView = findViewById(R.id.webView);
        // Sends the system http.agent value as the user agent instead of the WebView's default
        // one.
        webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing
        // links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public final void onBackPressed() {
        // After following one link, the first back press returns to the terms page and the second
        // closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
