/*
 * For each navigation in a web view, decides whether the view loads the URL itself or an intent is
 * sent out through the activity given at construction.
 */
package com.caltevio.playerlib.hybrid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltevio.playerlib.util.logger.Log;

/**
 * Keeps http(s) and local pages in the web view; any other scheme (market:, tel:, intent: ...)
 * goes out to the app that handles it.
 */
public class WebViewClientEx extends WebViewClient
{
    private static final String TAG = WebViewClientEx.class.getSimpleName();

    private Activity activity;

    public WebViewClientEx(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Example: a tel: URL has scheme tel, so it becomes an ACTION_VIEW intent. An https URL
        // returns false, and the web view loads it.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "javascript".equals(scheme))
        {
            return false;
        }

        try
        {
            // An intent: URL carries a whole serialized intent, so it is parsed with
            // URI_INTENT_SCHEME rather than wrapped in ACTION_VIEW.
            Intent intent = "intent".equals(scheme)
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException | java.net.URISyntaxException e)
        {
            // A failure is only logged. The method still returns true, so the web view does not
            // try to load the URL itself either.
            Log.e(TAG, "shouldOverrideUrlLoading " + url, e);
        }
        return true;
    }
}
