/*
 * Bridges JavaScript in a WebView to native features. Each @JavascriptInterface method runs on a
 * WebView background thread and usually parses a JSON string argument. It then acts directly
 * (toasts, preferences, downloads, media volume, starting activities) or forwards recording calls
 * to an IHybridListener. Replies travel back through sendMessage: a HashMap holding the JS
 * callback name (succFn) and a value is posted to mHandler. On MSG_LOAD_JS, mHandler turns that
 * map into a script URL with StringUtil.getJavaLoad and loads it into the WebView. With the
 * Handler constructor the caller's handler replaces the built-in one and webView stays null, so
 * that caller must handle MSG_LOAD_JS.
 */
package com.caltevio.playerlib.hybrid;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.caltevio.playerlib.PlayerActivity;
import com.caltevio.playerlib.PopModalActivity;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.svc.AudioRecInterface;
import com.caltevio.playerlib.util.JsonUtil;
import com.caltevio.playerlib.util.StringUtil;
import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridInterface
{
    private static final String TAG = HybridInterface.class.getSimpleName();

    /**
     * These are keys of the reply map. "succFn" is also the field in each request JSON that names
     * the JS function to call back.
     */
    public static final String KEY_SUCCFN = "succFn";
    public static final String KEY_VAL = "val";

    public static final int MSG_LOAD_JS = 1;

    private Activity activity;
    private WebView webView;
    private AudioRecInterface.IHybridListener mHybridListener = null;

    /**
     * The built-in handler binds to the Looper of the thread that constructs this object. That hop
     * moves loadUrl off the JavaScript bridge thread, and the object must be built on a thread
     * with a Looper.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_JS)
            {
                // Payloads that are not maps are ignored. String.valueOf turns a missing succFn or
                // val into the text "null".
                if (msg.obj != null && msg.obj instanceof HashMap)
                {
                    HashMap map = (HashMap) msg.obj;

                    Log.d("handleMessage" , StringUtil.getJavaLoad(String.valueOf(map.get(HybridInterface.KEY_SUCCFN)), String.valueOf(map.get(HybridInterface.KEY_VAL))));
                    webView.loadUrl(StringUtil.getJavaLoad(String.valueOf(map.get(HybridInterface.KEY_SUCCFN)), String.valueOf(map.get(HybridInterface.KEY_VAL))));
                }
            }
        }
    };


    /**
     * The given handler receives every reply message; webView is left null.
     */
    public HybridInterface(Activity activity, Handler handler)
    {
        this.activity = activity;
        mHandler = handler;
    }

    public HybridInterface(Activity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * This is the only constructor that sets mHybridListener. With the other two, every forwarding
     * method below does nothing.
     */
    public HybridInterface(Activity activity, WebView webView, AudioRecInterface.IHybridListener listener)
    {
        this.activity = activity;
        this.webView = webView;
        mHybridListener = listener;
    }

    @JavascriptInterface
    public void showToast(String json)
    {
        Toast.makeText(activity, json, Toast.LENGTH_LONG).show();
    }

    /**
     * Replies to succFn with a JSON string such as {"regid":"<stored token>","dev":"and"}. An
     * empty argument returns without any reply.
     */
    @JavascriptInterface
    public void getUuid(String json)
    {
        if (StringUtil.isEmpty(json))
        {
            return;
        }
        Log.d(TAG, "getUuid : " + json);

        JSONObject reqValues = JsonUtil.createJSON(json);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The token stored by FirebaseInstanceIDService; it is empty if no refresh has been saved
        // yet.
        String regId = sharedPreferences.getString(PrefDefine.GCM_TOKEN, "");
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("regid", regId);
            obj.put("dev", "and");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getUuid", e);
        }

        HashMap map = new HashMap();
        map.put(HybridInterface.KEY_SUCCFN, JsonUtil.getString(reqValues, KEY_SUCCFN));
        map.put(HybridInterface.KEY_VAL, obj.toString());
        sendMessage(HybridInterface.MSG_LOAD_JS, map);
    }

    /**
     * file download
     * @param json
     */
    @JavascriptInterface
    public void download(String json)
    {
        if (StringUtil.isEmpty(json))
        {
            return;
        }
        Log.d(TAG, "download : " + json);

        JSONObject reqValues = JsonUtil.createJSON(json);
        String fName = JsonUtil.getString(reqValues, "fName");
        String url = JsonUtil.getString(reqValues, "url");

        // fName must resolve to a file inside the public Downloads directory. For example, "a.pdf"
        // passes, while "../x.pdf" resolves outside it and is rejected before anything is
        // enqueued.
        if (fName != null && !isInDownloadsDir(fName))
        {
            Log.e(TAG, "download invalid file name : " + fName);
            return;
        }

        Uri source = Uri.parse(url);
        // Copies the WebView's cookies for this URL so the download manager's request carries the
        // same session as the page.
        String cookies = CookieManager.getInstance().getCookie(url);

        // The extension is taken from the URL, e.g. ".../doc.pdf?x=1" gives "pdf" and so
        // "application/pdf". An unknown extension yields a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(source.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setTitle(fName);

        request.setDescription(url);
        request.setMimeType(mimeType);

        if (cookies != null)
        {
            request.addRequestHeader("Cookie", cookies);
        }
        else
        {
            Log.e(TAG, "onDownloadStart cookie null : " );
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);

        // Makes sure the Downloads directory exists before the request that writes into it is
        // enqueued.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Requiring the base path
     * plus a separator as the prefix rejects escapes, names that resolve to Downloads itself (such
     * as "."), and siblings such as "Downloads2". An I/O error also counts as outside.
     */
    private static boolean isInDownloadsDir(String fName)
    {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try
        {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, fName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            Log.e(TAG, "isInDownloadsDir", e);
            return false;
        }
    }

    /**
     * Doubles as a getter. If val is empty, the stored string for key (default "") is sent to
     * succFn. Otherwise val is stored and no reply is sent, so an empty string can never be stored
     * through this method.
     */
    @JavascriptInterface
    public void setPreferences(String json)
    {
        if (StringUtil.isEmpty(json))
        {
            return;
        }
        Log.d(TAG, "setPreferences : " + json);

        JSONObject reqValues = JsonUtil.createJSON(json);
        String key = JsonUtil.getString(reqValues, "key");
        String val = JsonUtil.getString(reqValues, "val");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (StringUtil.isEmpty(val)) {
            HashMap map = new HashMap();
            map.put(HybridInterface.KEY_SUCCFN, JsonUtil.getString(reqValues, KEY_SUCCFN));
            map.put(HybridInterface.KEY_VAL, sharedPreferences.getString(key, ""));
            sendMessage(HybridInterface.MSG_LOAD_JS, map);
        }
        else
        {
            sharedPreferences.edit().putString(key, String.valueOf(val)).apply();
            Log.d(TAG, "sharedPreferences : " + sharedPreferences.getString(key, ""));
        }
    }
    @JavascriptInterface
    public void delPreferences(String json)
    {
        if (StringUtil.isEmpty(json))
        {
            return;
        }
        Log.d(TAG, "delPreferences : " + json);

        JSONObject reqValues = JsonUtil.createJSON(json);
        String key = JsonUtil.getString(reqValues, "key");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Writes "" rather than removing the key, so later reads return the same value as for an
        // absent key.
        sharedPreferences.edit().putString(key, "").apply();
    }
    @JavascriptInterface
    public void onExit()
    {
        Log.d(TAG, "onExit");

        // Closes the activity that hosts the WebView.
        activity.finish();
    }
    @JavascriptInterface
    public void openModal()
    {
        Log.d(TAG, "openModal");

        // Starting an activity has to happen on the UI thread, so the work is posted there from
        // the bridge thread. The modal receives a fixed URL as its intent data.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                String modelURL = "http://lms.example/homeworkJC/correct_view_ws.asp?essay_seq=971131";
                Intent intent = new Intent(activity, PopModalActivity.class);
                intent.setData(Uri.parse(modelURL));
                activity.startActivity(intent);
            }


        });
    }

    /**
     * Always replies 0 to succFn and does not check any microphone state.
     */
    @JavascriptInterface
    public void onDetectMic(String json)
    {
        JSONObject reqValues = JsonUtil.createJSON(json);

        HashMap map = new HashMap();
        map.put(HybridInterface.KEY_SUCCFN, JsonUtil.getString(reqValues, KEY_SUCCFN));
        map.put(HybridInterface.KEY_VAL, 0);
        sendMessage(HybridInterface.MSG_LOAD_JS, map);
    }

    /**
     * The raw JSON is passed through to the listener unparsed. The listener must reply to the page
     * itself, since this method sends no reply.
     */
    @JavascriptInterface
    public void setMicVolume(String json)
    {
        Log.d(TAG, "setMicVolume" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onSetMicVolume(json);
        }
    }
    @JavascriptInterface
    public void getMicVolume(String json)
    {
        Log.d(TAG, "getMicVolume" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onGetMicVolume(json);
        }
    }
    @JavascriptInterface
    public void setMediaVolume(String json)
    {
        Log.d(TAG, "setMediaVolume" + json);

        JSONObject reqValues = JsonUtil.createJSON(json);
        // vol is a percentage from 0 to 100, scaled to STREAM_MUSIC steps.
        int vol = JsonUtil.getInt(reqValues, "vol");

        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncates. With vol 50 and a maximum of 15, 7.5 becomes 7.
        int targetVol = (int)(vol/100f*maxVolume);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, AudioManager.FLAG_PLAY_SOUND);

        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        float currentRatio = currentVol/maxVolume;
        // The reply is the actual volume read back, not the requested one. Steps 7 of 15 gives
        // 0.466, which reports 46 rather than 50.
        int volume = (int)(currentRatio*100f);

        HashMap map = new HashMap();
        map.put(HybridInterface.KEY_SUCCFN, JsonUtil.getString(reqValues, KEY_SUCCFN));
        map.put(HybridInterface.KEY_VAL, volume);
        sendMessage(HybridInterface.MSG_LOAD_JS, map);
    }
    /**
     * Reports STREAM_MUSIC as a truncated percentage of its maximum, using the same conversion as
     * setMediaVolume.
     */
    @JavascriptInterface
    public void getMediaVolume(String json)
    {
        Log.d(TAG, "getMediaVolume" + json);

        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentRatio = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/maxVolume;
        int volume = (int)(currentRatio*100f);

        JSONObject reqValues = JsonUtil.createJSON(json);

        HashMap map = new HashMap();
        map.put(HybridInterface.KEY_SUCCFN, JsonUtil.getString(reqValues, KEY_SUCCFN));
        map.put(HybridInterface.KEY_VAL, volume);
        sendMessage(HybridInterface.MSG_LOAD_JS, map);
    }

    @JavascriptInterface
    public void onCreateRose(String json)
    {
        Log.d(TAG, "onRoseCreate" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onCreateRose(json);
        }
    }
    @JavascriptInterface
    public void onStartChunk(String json)
    {
        Log.d(TAG, "onStartChunk_jj" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStartChunk(json);
        }
    }

    @JavascriptInterface
    public void onStopChunk(String json)
    {
        Log.d(TAG, "onStartStop" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStopChunk(json);
        }
    }

    @JavascriptInterface
    public void onStartParagraph(String json)
    {
        Log.d(TAG, "onStartParagraph" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStartParagraph(json);
        }
    }

    @JavascriptInterface
    public void onStopParagraph(String json)
    {
        Log.d(TAG, "onStopParagraph" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStopChunk(json);
        }
    }

    @JavascriptInterface
    public void onMergeFile(String json)
    {
        Log.d(TAG, "onMergeFile" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onMergeFile(json);
        }
    }

    @JavascriptInterface
    public void onUploadFile(String json)
    {
        Log.d(TAG, "onUploadFile" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onUploadFile(json);
        }
    }

    @JavascriptInterface
    public void onStartRecord(String json)
    {
        Log.d(TAG, "onStartRecord" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStartRecord(json);
        }
    }

    @JavascriptInterface
    public void onStopRecord(String json)
    {
        Log.d(TAG, "onStopRecord" + json);
        if (mHybridListener != null)
        {
            mHybridListener.onStopRecord(json);
        }
    }

    /**
     * Pulls the Message from the handler's pool. Delivery happens on the handler's Looper thread,
     * not on the calling bridge thread.
     */
    private void sendMessage(int msgCode, Object value)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = msgCode;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }

    /**
     * arg is used as a raw URI string, not as JSON. The player's result arrives in the activity's
     * onActivityResult with ComDefine.ACT_RESULT_PLAYER.
     */
    @JavascriptInterface
    public void callPlayer(final String arg) {

        Log.d(TAG, "callPlayer" + arg);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Intent intent = new Intent(activity, PlayerActivity.class);
                intent.setData(Uri.parse(arg));
                activity.startActivityForResult(intent, ComDefine.ACT_RESULT_PLAYER);
            }
        });


    }
}
