/*
 * Shows one web page: the title bar takes the "title" extra, and a WebView with JavaScript on and
 * the app's own view and chrome clients loads the "url" extra.
 */
package kr.co.dratavik.app.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import kr.co.dratavik.app.R;

import web.AppWebChromeClient;
import web.AppWebViewClient;

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ((TextView) findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both clients are set before loadUrl so that the very first load already goes through
        // them.
        webView.setWebViewClient(new AppWebViewClient(this, null));
        webView.setWebChromeClient(new AppWebChromeClient(this, null));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
