/*
 * Shows a web page in a WebView with the JavaScript bridge, zoom, a wide viewport and
 * single-column layout. It loads the intent's URI unchanged, or the bundled test page when there
 * is none. It reloads the page when a launched player activity returns result 1, passes file
 * chooser results to chromeClient, and has a Version menu that shows the stored engine and player
 * versions.
 */
package com.caltevio.playerlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;

import androidx.core.widget.NestedScrollView;

import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.hybrid.HybridInterface;
import com.caltevio.playerlib.hybrid.WebChromeClientEx;
import com.caltevio.playerlib.hybrid.WebViewClientEx;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.SoftInputDetector;
import com.caltevio.playerlib.view.WebViewEx;

public class StudyActivity extends BaseActivity {
    private static final String TAG = "StudyActivity";
    private WebViewEx webView = null;
    private NestedScrollView scrollView = null;
    private View viewKeyboard = null;
    private SoftInputDetector softInputDetector = null;
    private WebChromeClientEx chromeClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClientEx(this));
        chromeClient = new WebChromeClientEx(this);
        webView.setWebChromeClient(chromeClient);

        // Uses the two-argument HybridInterface constructor, so no hybrid listener is passed,
        // unlike PlayerActivity.
        webView.addJavascriptInterface(new HybridInterface(this, webView), ComDefine.BRIDGE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // Unlike PlayerActivity, no base path is prepended, so the intent data must already be
            // a full URL.
            webView.loadUrl(uri.toString());
        } else {
            webView.loadUrl("file:///android_asset/Player/test.html");
        }

        scrollView = findViewById(R.id.scrollView);
        viewKeyboard = findViewById(R.id.viewKeyboard);

        softInputDetector = new SoftInputDetector(this);
        // The detector still starts and stops with the lifecycle, but its listener does nothing
        // here.
        softInputDetector.setOnSoftInputListener(new SoftInputDetector.OnSoftKeyPadListener() {
            @Override
            public void onSoftKeyPadChanged(boolean visible, int height) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        softInputDetector.startDetect();
    }

    @Override
    protected void onPause() {
        softInputDetector.stopDetect();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ComDefine.ACT_RESULT_PLAYER:
                // result 1 is set by PlayerActivity.finish() when saveOpt is "2"
                if (resultCode == 1) {
                    // Any other result code leaves the current page as it is.
                    webView.reload();
                }
                break;
            case ComDefine.ACT_RESULT_FILE:
                chromeClient.onResult(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
                break;
            case ComDefine.ACT_RESULT_FILE_21:
                chromeClient.onResult(resultCode, intent);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item selection opens the version dialog, so this single entry needs no item check.
        menu.add("Version");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg = "";
        msg += "ROSE : ";
        // Missing preferences show as an empty engine version and player version 0, which gives
        // "ROSE : " followed by a line break and "PLAYER : 0".
        msg += mApp.getSharedPreferences().getString(PrefDefine.ROSE_VERSION, "") + "\n";
        msg += "PLAYER : ";
        msg += mApp.getSharedPreferences().getInt(PrefDefine.PLAYER_VERSION, 0);
        DpUtil.alert(this, msg);

        return super.onOptionsItemSelected(item);
    }
}
