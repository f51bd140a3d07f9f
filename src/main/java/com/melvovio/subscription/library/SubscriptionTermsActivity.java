package com.melvovio.subscription.library;

import listeners.NavigationClickListener;

import web.WebClient;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.firebase.crashlytics.internal.concurrency.a;

import colors.ColorResolver;

import logging.Logger;

public class SubscriptionTermsActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionTermsActivity";

    public static final int DEFAULT_FLAGS = 0;

    public Toolbar toolbar;
    public WebView webView;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTheme().applyStyle(R.style.Melvovio, /* force= */ true );
        setContentView(R.layout.activity_subscription_terms);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ViewCompat.setOnApplyWindowInsetsListener(
                toolbar,
                new a(this, 18));
        
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        toolbar.getNavigationIcon()
                .setTint(
                        ColorResolver.resolve(
                        this, androidx.appcompat.R.attr.colorPrimary, Color.BLACK));
        toolbar.setNavigationContentDescription(R.string.navigation_content_description);
        toolbar.setNavigationOnClickListener(
                new NavigationClickListener(this, 16));

        String url = getString(R.string.terms_url);
        Logger.debug(TAG, "webview url = " + url);

        String title = getString(R.string.terms_title);
        toolbar.setTitle(title);

        Logger.debug(TAG, "webview title = " + title);

        webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebClient(this, 2));
        webView.loadUrl(url);
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
