/*
 * A callback reporting a WebView history move, with its direction and URL.
 */
package com.caltevio.playerlib.hybrid;

import android.webkit.WebView;

public interface WebInterface
{
    void onPageHistory(int direction, WebView webView, String url);
}
