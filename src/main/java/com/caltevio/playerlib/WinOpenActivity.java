package com.caltevio.playerlib;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.caltevio.playerlib.com.AppData;
import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.hybrid.WebChromeClientEx;
import com.caltevio.playerlib.hybrid.WebViewClientEx;
import com.caltevio.playerlib.view.WebViewEx;

/**
 * Hosts a window that a page opened with window.open: the new web view is handed to the waiting
 * message that WebChromeClientEx.onCreateWindow left in AppData, and the screen closes when the
 * page closes the window.
 */
public class WinOpenActivity extends BaseActivity {
    private WebViewEx webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebViewEx(this);
        webView.setWebViewClient(new WebViewClientEx(this));
        webView.setWebChromeClient(new WebChromeClientEx(this) {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }
        });
        setContentView(webView);

        Message message = AppData.getInstance().getMessage();
        if (message != null) {
            ((WebView.WebViewTransport) message.obj).setWebView(webView);
            message.sendToTarget();
            AppData.getInstance().setMessage(null);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
