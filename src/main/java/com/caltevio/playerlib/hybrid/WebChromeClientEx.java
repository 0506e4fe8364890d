/*
 * A WebChromeClient for the hosting activity. It shows JS alert, confirm and geolocation prompts
 * as native dialogs and drives optional top and center progress views. New windows open in
 * WinOpenActivity, with the WebView's transport message handed over through the AppData singleton.
 * File choosers are started with activity results, which the activity must pass back through the
 * matching onResult overload. While a custom view is shown, the activity's content is swapped for
 * a full-screen container and restored on hide.
 */
package com.caltevio.playerlib.hybrid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.caltevio.playerlib.R;
import com.caltevio.playerlib.WinOpenActivity;
import com.caltevio.playerlib.com.AppData;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.logger.Log;

public class WebChromeClientEx extends WebChromeClient
{
    private static final String TAG = WebChromeClientEx.class.getSimpleName();

    /**
     * mUploadFile serves the legacy openFileChooser path (ACT_RESULT_FILE), and mUploadFile21
     * serves onShowFileChooser (ACT_RESULT_FILE_21). Each is cleared after one delivery.
     */
    private ValueCallback<Uri> mUploadFile = null;
    private ValueCallback<Uri[]> mUploadFile21 = null;
    private ProgressBar topProgressBar = null;
    private ViewGroup centerProgress = null;
    private AnimationDrawable centerAni = null;

    private Activity activity;

    public WebChromeClientEx(Activity activity)
    {
        this.activity = activity;
    }

    public void setTopProgressBar(ProgressBar progressBar)
    {
        topProgressBar = progressBar;
    }

    public void setCenterProgress(ViewGroup progressbar)
    {
        this.centerProgress = progressbar;
    }

    /**
     * Returning true tells WebView the dialog is handled here. The JsResult has to be completed,
     * and the page's script waits until it is.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DpUtil.alert(view.getContext(), message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        });

        return true;
    }

    /**
     * The second listener cancels, so JavaScript confirm() returns false on that button.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DpUtil.alert(view.getContext(), message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });

        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        return super.onConsoleMessage(cm);
    }

    /**
     * The top bar takes the raw 0–100 value. The center overlay is hidden once progress passes 70
     * (71 hides it, 70 does not). Nothing in this class shows it again.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (topProgressBar != null)
        {
            topProgressBar.setProgress(newProgress);
        }
        else
        {
            super.onProgressChanged(view, newProgress);
        }

        if (centerProgress != null && newProgress > 70)
        {
            centerProgress.setVisibility(View.GONE);

            if (centerAni != null && centerAni.isRunning())
            {
                centerAni.stop();
            }
        }
    }

    /**
     * resultMsg is stored in AppData before WinOpenActivity starts, so it is in place when that
     * activity runs. Returning true tells WebView a new window will be supplied through that
     * message.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        Log.v(TAG, "onCreateWindow");
        Intent intent = new Intent(activity, WinOpenActivity.class);
        AppData appData = AppData.getInstance();
        appData.setMessage(resultMsg);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_in, R.anim.push_in);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window)
    {
        Log.v(TAG, "onCloseWindow");
        super.onCloseWindow(window);
    }

    /**
     * These openFileChooser overloads are not overrides. Older WebView versions find them by name,
     * and they route to the three-argument form.
     */
    public void openFileChooser(ValueCallback<Uri> filePathCallback)
    {
        openFileChooser(filePathCallback, "");
    }

    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType)
    {
        openFileChooser(filePathCallback, acceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        mUploadFile = uploadMsg;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_file_sel))
                , ComDefine.ACT_RESULT_FILE);
    }

    /**
     * Returning true means WebView waits until mUploadFile21 receives a value.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        mUploadFile21 = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), ComDefine.ACT_RESULT_FILE_21);

        return true;
    }

    /**
     * Called with the result of ACT_RESULT_FILE. A null uri tells the page nothing was chosen.
     */
    public void onResult(Uri uri)
    {
        if (mUploadFile != null)
        {
            mUploadFile.onReceiveValue(uri);
            mUploadFile = null;
        }
    }

    public void onResult(int resultCode, Intent intent)
    {
        if (mUploadFile21 != null)
        {
            // parseResult returns null unless resultCode is RESULT_OK with usable data, which
            // WebView treats as a cancelled choice.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            mUploadFile21.onReceiveValue(uris);
            mUploadFile21 = null;
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    /**
     * A grant is passed with retain true, so the origin is not asked again. A refusal is not
     * retained, so the prompt reappears on the next request.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        String msg = String.format(activity.getString(R.string.msg_location), AppData.getInstance().getAppName());

        DpUtil.alert(activity, R.string.label_location_share, R.string.label_cancel, msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, true, true);
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, false);
            }
        });
    }

    private ViewGroup mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        Log.v(TAG, "onShowCustomView");

        // Only one custom view at a time: a second one is refused at once through its own
        // callback.
        if(mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FrameLayout.LayoutParams fullscreen = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The full-screen swap only happens when the activity's layout has R.id.activity_player.
        mContentView = activity.findViewById(R.id.activity_player);
        if (mContentView != null)
        {
            mContentView.setVisibility(View.GONE);

            mCustomViewContainer = new FrameLayout(activity);
            mCustomViewContainer.setLayoutParams(fullscreen);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(fullscreen);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Replacing the content view detaches the original layout, which is kept in
            // mContentView so onHideCustomView can put it back.
            activity.setContentView(mCustomViewContainer);
        }
    }

    @Override
    public void onHideCustomView()
    {
        Log.v(TAG, "onHideCustomView");

        if(mCustomView == null)
            return;

        mCustomView.setVisibility(View.GONE);
        mCustomViewContainer.removeView(mCustomView);
        mCustomView = null;
        mCustomViewContainer.setVisibility(View.GONE);
        mCustomViewContainer = null;
        // The callback lets WebView finish leaving full screen. It runs after the custom view is
        // detached from the container.
        mCustomViewCallback.onCustomViewHidden();

        mContentView.setVisibility(View.VISIBLE);
        activity.setContentView(mContentView);
    }

    /**
     * True from a successful onShowCustomView until onHideCustomView.
     */
    public boolean isWebCustomView() {
        return mCustomViewContainer != null;
    }
}
