/*
 * Sets up a WebView at construction time. It reads one boolean styleable attribute, then turns on
 * JavaScript, zoom, DOM storage, database, geolocation and cookie support, and tags the user
 * agent. It also installs a download handler that builds a DownloadManager request carrying the
 * page's cookies and enqueues it only once storage permission is granted. Key events take the
 * normal WebView path first. When the hosting context's text form contains "PlayerActivity", ENTER
 * key presses and releases are replayed as touch down and up at the view's top-left corner.
 */
package com.caltevio.playerlib.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.caltevio.checkpermission.CheckPermission;
import com.caltevio.checkpermission.PermissionListener;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.util.ArrayList;

public class WebViewEx extends WebView  {

    /**
     * Log tag used by the download handler's cookie messages.
     */
    private static final String TAG = WebViewEx.class.getSimpleName();

    /**
     * Set once from the setRate XML attribute, defaulting to false, and read only by onMeasure.
     */
    private boolean isRate = false;

    /**
     * Passes null attributes, so initAttrs gets no XML values and isRate keeps its false default.
     */
    public WebViewEx(Context context) {
        this(context, null);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor path ends in this same pair of calls, so the settings below apply
        // however the view is inflated or created.
        initAttrs(context, attrs);
        init();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    /**
     * The four-argument WebView constructor exists only from Lollipop on, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
        init();

    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // The TypedArray comes from a shared pool and must be recycled right after the value is
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebViewEx);
        isRate = a.getBoolean(R.styleable.WebViewEx_setRate, false);
        a.recycle();
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置适应屏幕 网页上的排版 只有一行
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存，只从網路上获取数据
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Set the Database Path
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only before KitKat does the WebView need an explicit database path, here an
            // app-private directory.
            String dir = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(dir);
        }

        webSettings.setGeolocationEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Lets page audio and video start without a user tap, on API 17 and above.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // CookieManager is a process-wide singleton, so accepting cookies here affects every
            // WebView in the app, while third-party cookies are enabled for this view only.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }

        /* 固定 WebView 字體縮放為 100 */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }

        // append app marker to WebView UserAgent
        String ua = webSettings.getUserAgentString();
        // The marker is appended with no separator, so a default ending in "Safari/537.36" becomes
        // "Safari/537.36APP_SEVEN".
        webSettings.setUserAgentString(ua + "APP_SEVEN");

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Clears the app's WebView cache, disk files included, each time a view is constructed.
        clearCache(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        setScrollbarFadingEnabled(true);

        // add cookie for download
        setDownloadListener(new DownloadListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Turns a page-triggered download into a system DownloadManager job instead of
                // letting the WebView handle it.
                Uri source = Uri.parse(url);

                // getCookie gives null when the URL has no cookies, and then the request goes out
                // without a Cookie header.
                String cookies = CookieManager.getInstance().getCookie(url);
                // The name comes from Content-Disposition when present, otherwise from the URL
                // path, with the extension taken from the MIME type.
                final String fileName = URLUtil.guessFileName(url,contentDisposition, mimetype);
                final DownloadManager.Request request = new DownloadManager.Request(source);
                request.setTitle(fileName);
                request.setDescription(url);
                request.setMimeType(mimetype);

                if (cookies != null) {
                    Log.e(TAG,"onDownloadStart cookie not null");
                    request.addRequestHeader("Cookie", cookies);
                } else {
                    Log.e(TAG,"onDownloadStart cookie null : ");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(true);
                }

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Makes sure the public Downloads folder exists. The result is ignored, since it
                // is false when the folder is already there.
                publicPath.mkdirs();

                // The request is final so this callback can enqueue it later. It is enqueued only
                // on grant, and on denial it is dropped with nothing logged or shown.
                new CheckPermission(getContext()).setPermissionListener(new PermissionListener() {
                    @Override public void onPermissionGranted() {
                        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        // The download id that enqueue returns is not kept, so this view cannot
                        // track or cancel the job.
                        dm.enqueue(request);
                    }

                    @Override public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                })
                        .setRationaleConfirmText(R.string.label_next)
                        .setRationaleMessage(R.string.msg_pemission_storge)
                        .setDeniedMessage(R.string.msg_pemission)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();

            }
        });

        // Remote debugging is switched on only for debuggable builds. The call is static and
        // covers every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The WebView's own handling runs first, and its result is returned unchanged whether or
        // not a synthetic tap follows.
        boolean result = super.dispatchKeyEvent(event);
        // For an Activity that does not override toString, this gives its fully qualified class
        // name plus "@" and a hash, which is what the "PlayerActivity" check below matches
        // against.
        String activityClass = String.valueOf(getContext());

        // Focus is reasserted on every key event so the view keeps getting keys after the injected
        // touches.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Both events are built on every key event, even when neither is dispatched.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();


        // Both events are at view coordinate (0, 0): the key's press and release become a tap's
        // press and release in the top-left corner.
        MotionEvent motionEvent_down = MotionEvent.obtain(
                downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);

        MotionEvent motionEvent_up = MotionEvent.obtain(
                downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);

        // In the player, the ENTER key is turned into a tap
        if(activityClass.contains("PlayerActivity"))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Only the key-down phase of ENTER produces the touch press.
                this.dispatchTouchEvent(motionEvent_down);
            }

            // MotionEvent.ACTION_UP has the same value as KeyEvent.ACTION_UP, so this branch fires
            // on key release; one ENTER press and release therefore sends one tap.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                this.dispatchTouchEvent(motionEvent_up);
            }
        }
        // Returns both pooled events after dispatch, so none are left allocated per key event.
        motionEvent_down.recycle();
        motionEvent_up.recycle();

        return result;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Attaches a private IME option string before the default WebView input connection is
        // built.
        outAttrs.privateImeOptions = "defaultInputmode=english";
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Either value of isRate gives the plain WebView measurement with the incoming specs.
        if(isRate == true) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
