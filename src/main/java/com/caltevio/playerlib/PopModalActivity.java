/*
 * Builds a web view in code and wires it to the app's client, chrome client and JavaScript bridge
 * before it becomes the content view. It then loads the intent's data URI, if there is one, and
 * destroys the view with the activity. Without a data URI the view stays blank.
 */
package com.caltevio.playerlib;

import android.net.Uri;
import android.os.Bundle;

import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.hybrid.HybridInterface;
import com.caltevio.playerlib.hybrid.WebChromeClientEx;
import com.caltevio.playerlib.hybrid.WebViewClientEx;
import com.caltevio.playerlib.view.WebViewEx;

/**
 * Shows the intent's page over the study screen, with the same clients and bridge.
 */
public class PopModalActivity extends BaseActivity {
    private WebViewEx webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebViewEx(this);
        webView.setWebViewClient(new WebViewClientEx(this));
        webView.setWebChromeClient(new WebChromeClientEx(this));
        // The bridge is added before any page loads, so the first page can already call it.
        webView.addJavascriptInterface(new HybridInterface(this, webView), ComDefine.BRIDGE);
        setContentView(webView);

        Uri uri = getIntent().getData();
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before super.onDestroy, so its page and bridge are released
        // together with the screen.
        webView.destroy();
        super.onDestroy();
    }
}
