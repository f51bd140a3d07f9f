/*
 * Loads one URL from the intent extras into a WebView, setting the title and three WebView
 * settings from extras that each default to false.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.teldera.tokyometro.R;

/** Shows one web page: extras "url", "title", "js_enabled", "zoom_enabled", "zoom_controls". */
public class GenericWebViewActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);
        setTitle(getIntent().getStringExtra("title"));
        webView = findViewById(R.id.generic_webview);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("js_enabled", false));
        webView.getSettings().setSupportZoom(getIntent().getBooleanExtra("zoom_enabled", false));
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("zoom_controls", false));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a url extra the view stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
