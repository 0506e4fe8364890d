/*
 * Shows a local web page in a WebView and connects its JavaScript to a bound audio recording
 * service. Calls from the page reach mHybridListener. It parses their JSON into RoseEngDto, keeps
 * the result in mReEngDto (recording) or mReEngDto2 (volume), and then either binds the service or
 * forwards the call. The service answers through mIAudioRecListener, whose callbacks run page
 * functions named in the kept DTO by way of loadScript. The chunk, paragraph, stop and volume
 * calls expect mIAudioRecService to be set already, and only onCreateRose or onStartRecord bind
 * it. The class also merges and uploads recorded files, and pads the layout when the soft keyboard
 * opens.
 */
package com.caltevio.playerlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.hybrid.HybridInterface;
import com.caltevio.playerlib.hybrid.WebChromeClientEx;
import com.caltevio.playerlib.hybrid.WebViewClientEx;
import com.caltevio.playerlib.net.NetInterface;
import com.caltevio.playerlib.net.NetSender;
import com.caltevio.playerlib.net.dto.RoseEngDto;
import com.caltevio.playerlib.svc.AudioRecInterface;
import com.caltevio.playerlib.svc.AudioRecService;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.FileMergeAsyncTask;
import com.caltevio.playerlib.util.IOInterface;
import com.caltevio.playerlib.util.IOUtil;
import com.caltevio.playerlib.util.JsonUtil;
import com.caltevio.playerlib.util.SoftInputDetector;
import com.caltevio.playerlib.util.StringUtil;
import com.caltevio.playerlib.util.logger.Log;
import com.caltevio.playerlib.view.WebViewEx;
import com.caltevio.roseeng.RoseEngResult;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends BaseActivity {
    private static final String TAG = "PlayerActivity";
    /**
     * Taken from the saveOpt query parameter of the intent data, so it is null when that parameter
     * is absent. finish compares it with "2".equals, which handles null.
     */
    private String saveOpt = "";  // 저장모드
    private WebViewEx webView = null;
    private View viewKeyboard = null;
    private SoftInputDetector softInputDetector = null;
    private WebChromeClientEx chromeClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClientEx(this));
        chromeClient = new WebChromeClientEx(this);
        webView.setWebChromeClient(chromeClient);
        // The value is a percentage, so 1 asks for the smallest initial zoom, while 0 would keep
        // the WebView default.
        webView.setInitialScale(1);

        // mHybridListener is a field initializer, so it is already set when onCreate runs even
        // though it is declared further down.
        webView.addJavascriptInterface(new HybridInterface(this, webView, mHybridListener), ComDefine.BRIDGE);

        Uri uri = getIntent().getData();
        // Default base is the Player folder under getPlayerDir(). The next step switches to the
        // bundled asset folder whenever the APK holds any entry under assets/Player, and any
        // exception keeps the default.
        String assetsPath = String.format("file:///%s/Player", getPlayerDir().getAbsolutePath());
        try {
            assetsPath = getAssets().list("Player").length > 0 ? String.format("file:///%s/Player", "android_asset") : assetsPath;
        } catch (Exception e) {}

        if (uri != null) {
            Log.d(TAG, "url jsmith : " + uri.toString());
            saveOpt = uri.getQueryParameter("saveOpt");
            webView.loadUrl(assetsPath + uri.toString());
        } else {
            Log.d(TAG, "null url : ");
            webView.loadUrl(assetsPath + "/test.html");
        }
        viewKeyboard = findViewById(R.id.viewKeyboard);

        softInputDetector = new SoftInputDetector(this);
        softInputDetector.setOnSoftInputListener(new SoftInputDetector.OnSoftKeyPadListener() {
            @Override
            public void onSoftKeyPadChanged(boolean visible, int height) {
                Log.d(TAG, "visible : " + visible + height);

                // The spacer height is written only when it differs and only up to Android 10 (Q).
                // On newer versions the spacer just shows or hides at its layout height.
                if (viewKeyboard.getLayoutParams().height != height) {
                    Log.d(TAG, "change : " + visible + height);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        viewKeyboard.getLayoutParams().height = height;
                        viewKeyboard.invalidate();
                    }
                }
                if (visible) {
                    viewKeyboard.setVisibility(View.VISIBLE);
                    // Posting lets the spacer become visible and be laid out before the page
                    // scrolls to its bottom, so the focused field stays above the keyboard.
                    viewKeyboard.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.scrollTo(0, webView.getContentHeight());
                        }
                    });
                } else {
                    viewKeyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection runs only between onResume and onPause, so the listener is not called while
        // the activity is in the background.
        softInputDetector.startDetect();
        // The immersive full-screen flags are set again on every resume, so returning to the
        // activity restores the hidden bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        softInputDetector.stopDetect();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ComDefine.ACT_RESULT_FILE) {
            // A cancelled pick, or a result without data, passes null so the chooser callback
            // still completes.
            chromeClient.onResult(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
        } else if (requestCode == ComDefine.ACT_RESULT_FILE_21) {
            chromeClient.onResult(resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens a confirmation dialog instead of leaving. Only the exit button calls finish,
        // and cancel just closes the dialog.
        DpUtil.alert(this, R.string.label_exit, R.string.label_cancel, getString(R.string.msg_player_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mIAudioRecService is set only in onServiceConnected, so unbinding and stopping happen
        // only once a binder has actually arrived.
        if (mIAudioRecService != null) {
            unbindService(mConnection);
            stopService(new Intent(this, AudioRecService.class));
        }

        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs page function fn with val inserted verbatim as its argument list. fn "done" with val
     * "0, 'a.mp3'" becomes "javascript:done(0, 'a.mp3')", and an empty val gives "done()". Nothing
     * is posted when fn is null or empty. Posting to the WebView moves loadUrl onto the main
     * thread, because the listener callbacks can arrive on binder threads.
     */
    private void loadScript(String fn, String val) {
        if (!TextUtils.isEmpty(fn)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(String.format("javascript:%s(%s)", fn, val));
                }
            }, 0);
        }
    }

    @Override
    public void finish() {
        // Result 1 is what StudyActivity checks for to reload its page.
        if ("2".equals(saveOpt)) {
            setResult(1);
        }
        super.finish();
    }


    // region ::: AudioRec Service / BrowserCallback
    private IAudioRecService mIAudioRecService = null;

    /**
     * After binding, the listener is registered first so that no service event is missed.
     * isVoiceRecord then picks which request started the bind: start recording with the kept DTO,
     * or create the engine.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            mIAudioRecService = IAudioRecService.Stub.asInterface(binder);
            try {
                mIAudioRecService.setOnListener(mIAudioRecListener);
                Log.d(TAG, "onServiceConnected : " +isVoiceRecord);
                if (isVoiceRecord) {
                    // The DTO is serialized again instead of passing the page's JSON, so Gson
                    // drops any field RoseEngDto does not declare.
                    mIAudioRecService.onStartRecord(new Gson().toJson(mReEngDto));
                } else {
                    mIAudioRecService.onCreateRose();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            try {
                mIAudioRecService.setOnListener(null);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
            // Clearing the reference makes the next onCreateRose or onStartRecord bind again
            // instead of calling a dead binder.
            mIAudioRecService = null;
        }
    };

    /**
     * Each callback turns a service event into a call to a page function. Function names come from
     * mReEngDto for engine and recording events and from mReEngDto2 for volume events.
     */
    private IAudioRecListener mIAudioRecListener = new IAudioRecListener.Stub() {
        @Override
        public void onCreateRose(int code) throws RemoteException {
            if (mReEngDto != null) {
                loadScript(mReEngDto.getSuccFn(), String.valueOf(code));
            }
        }

        @Override
        public void onFail(int code) throws RemoteException {
            // Failures go to the same succFn as engine creation, and the page tells them apart
            // only by the code.
            if (mReEngDto != null) {
                loadScript(mReEngDto.getSuccFn(), String.valueOf(code));
            }
        }

        @Override
        public void onGetMicVolume(int code) throws RemoteException {
            // The volume is remembered so that onMicAmp can scale the meter by it. mReEngDto2 is
            // set only by onSetMicVolume or onGetMicVolume.
            mVol = code;
            loadScript(mReEngDto2.getSuccFn(), String.valueOf(code));
        }

        @Override
        public void onSetMicVolume(int code) throws RemoteException {
            mVol = code;
            loadScript(mReEngDto2.getSuccFn(), String.valueOf(code));
        }

        @Override
        public void onMicAmp(double amp) throws RemoteException {
            if (mReEngDto != null) {
                // Clamps the amplitude to 30..45 and maps it linearly onto 0..100.
                if (amp <= 30) {
                    amp = 30;
                } else if (amp >= 45) {
                    amp = 45;
                }

                amp  = (amp-30) / 15 * 100;
                // mVol is a double, so 50 gives factor 1. For example, amp 40 becomes 66.7, stays
                // 66.7 at volume 50, becomes 33.3 at volume 25, and is sent as 66 or 33.
                amp *= (mVol/50);
                // The meter is kept within 1..100, so silence still reports 1 rather than 0.
                if (amp < 1) {
                    amp = 1;
                } else if(amp >= 100) {
                    amp = 100;
                }

                loadScript(mReEngDto.getRefreshFn(), String.valueOf((int) amp));
            }
        }

        @Override
        public void onProgressEOS(double val) throws RemoteException {
            // The progress value is truncated toward zero before it is sent.
            loadScript(mReEngDto.getProgressFn(), String.valueOf((int) val));
        }

        @Override
        public void onShowProgressEOS() throws RemoteException {
            loadScript(mReEngDto.getProgressShowFn(), "");
        }

        @Override
        public void onResult(int version, String json) throws RemoteException {
            if (mReEngDto != null) {
                Gson gson = new Gson();
                RoseEngResult result = gson.fromJson(json, RoseEngResult.class);
                int resultCode      = result.getCode();
                // Both default to the JSON text "[]" for eng results whose branches below do not
                // overwrite them.
                String resultWord   = gson.toJson(new String[]{});
                String resultScore  = gson.toJson(new String[]{});
                String resultUrl    = result.getUrl();
                int resultLoudness  = result.getLoudness();
                int resultAmpFactor = result.getAmpFactorProposal();

                if (result.isEng()) {
                    if (result.getWord() != null) {
                        // Version 0 sends only the first word and its numeric score, while other
                        // versions send the whole word and score arrays as JSON strings.
                        if (version == 0) {
                            if (result.getWord().length > 0) {
                                // Single quotes are escaped because the word is placed inside
                                // '...' in the generated script call.
                                resultWord = result.getWord()[0].replace("'", "\\'");
                                resultScore = String.valueOf(result.getScore()[0]);
                            } else {
                                resultWord = "";
                                // An empty word array reports an empty word with score -1.
                                resultScore = "-1";
                            }
                        } else {
                            resultWord = gson.toJson(result.getWord()).replace("'", "\\'");
                            resultScore = gson.toJson(result.getScore());
                        }
                    } else {
                        // A missing word array forces code -3. Version 0 also needs score "-1",
                        // because its format below parses the score with Integer.parseInt, which
                        // would throw on "[]".
                        resultCode = -3;
                        if (version == 0) resultScore = "-1";
                    }

                    int resultTotalScore = result.getTotalScore();
                    String msg;
                    // For version 1 and code 1 this gives, for example, 1, '["hi"]', '[90]',
                    // 'url', 80, 5, 2 (code, words, scores, url, total score, loudness, amp
                    // factor).
                    if (version != 0) {
                        msg = String.format("%d, '%s', '%s', '%s', %d, %d, %d", resultCode, resultWord, resultScore, resultUrl, resultTotalScore, resultLoudness, resultAmpFactor);
                    } else {
                        msg = String.format("%d, '%s', %d, '%s', %d, %d, %d", resultCode, resultWord, Integer.parseInt(resultScore), resultUrl, resultTotalScore, resultLoudness, resultAmpFactor);
                    }

                    // Only a code-1 result in version 1 goes to resultFn. Every other code or
                    // version goes to succFn.
                    if (resultCode == 1 && version == 1) {
                        Log.d(TAG, StringUtil.getJavaLoad(mReEngDto.getResultFn(), msg));
                        loadScript(mReEngDto.getResultFn(), msg);
                    } else {
                        Log.d(TAG, StringUtil.getJavaLoad(mReEngDto.getSuccFn(), msg));
                        loadScript(mReEngDto.getSuccFn(), msg);
                    }
                } else {
                    // Results that are not eng send only the code and the URL.
                    String msg = String.format("%d, '%s'", result.getCode(), resultUrl);
                    Log.d(TAG, StringUtil.getJavaLoad(mReEngDto.getSuccFn(), msg));
                    loadScript(mReEngDto.getSuccFn(), msg);
                }
            }
        }

    };

    /**
     * Function names for the current engine or recording request. Every recording-related hybrid
     * call replaces it.
     */
    private RoseEngDto mReEngDto;
    private RoseEngDto mReEngDto2;
    /**
     * The last volume reported by the service. It starts at 50 so the amplitude factor is 1 until
     * a volume callback arrives.
     */
    private double mVol = 50;
    /**
     * Tells onServiceConnected whether the bind came from onStartRecord (true) or onCreateRose
     * (false).
     */
    private boolean isVoiceRecord = false;

    private AudioRecInterface.IHybridListener mHybridListener = new AudioRecInterface.IHybridListener() {

        @Override
        public void onCreateRose(String json) {
            isVoiceRecord = false;
            // On the first call the DTO is stored and the service is bound. The engine is created
            // later in onServiceConnected, not here.
            if (mIAudioRecService == null) {
                Gson gson = new Gson();
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                Intent intent = new Intent(getApplicationContext(), AudioRecService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                mReEngDto = new Gson().fromJson(json, RoseEngDto.class);
                try {
                    mIAudioRecService.onCreateRose();
                } catch (RemoteException e) {
                    Log.e(TAG, "onCreateRose RemoteException", e);
                }
            }
        }

        @Override
        public void onStartChunk(String json) {
            try {
                Gson gson = new Gson();
                // The DTO is replaced before forwarding so that later service callbacks use this
                // request's function names. The raw JSON is what the service receives.
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                Log.d(TAG, "onStartChunk_dsds"+json );
                mIAudioRecService.onStartChunk(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStartChunk RemoteException", e);
            }
        }

        @Override
        public void onStopChunk(String json) {
            try {
                Gson gson = new Gson();
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onStopChunk(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStopChunk RemoteException", e);
            }
        }

        @Override
        public void onStartParagraph(String json) {
            try {
                Gson gson = new Gson();
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onStartParagraph(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStartParagraph RemoteException", e);
            }
        }

        @Override
        public void onStopParagraph(String json) {
            try {
                Gson gson = new Gson();
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onStopParagraph(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStopParagraph RemoteException", e);
            }
        }

        @Override
        public void onStartRecord(String json) {
            Gson gson = new Gson();
            mReEngDto = gson.fromJson(json, RoseEngDto.class);
            // The flag is set before binding, so onServiceConnected starts recording rather than
            // creating the engine.
            isVoiceRecord = true;

            Log.d(TAG, "onStartRecord");
            if (mIAudioRecService == null) {
                Intent intent = new Intent(getApplicationContext(), AudioRecService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                try {
                    mIAudioRecService.onStartRecord(json);
                } catch (RemoteException e) {
                    Log.e(TAG, "onStartRecord onStartRecord", e);
                }
            }
        }

        @Override
        public void onStopRecord(String json) {
            // Cleared so that any later rebind creates the engine instead of resuming recording.
            isVoiceRecord = false;

            Log.d(TAG, "onStopRecord");

            try {
                Gson gson = new Gson();
                mReEngDto = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onStopRecord(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStopRecord", e);
            }

        }

        @Override
        public void onSetMicVolume(String json) {
            Log.d(TAG, "setMicVolume");
            try {
                Gson gson = new Gson();
                // Volume requests keep their own DTO, so recording callbacks in mReEngDto are not
                // redirected.
                mReEngDto2 = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onSetMicVolume(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStopRecord", e);
            }
        }

        @Override
        public void onGetMicVolume(String json) {
            Log.d(TAG, "getMicVolume");
            try {
                Gson gson = new Gson();
                mReEngDto2 = gson.fromJson(json, RoseEngDto.class);
                mIAudioRecService.onGetMicVolume(json);
            } catch (RemoteException e) {
                Log.e(TAG, "onStopRecord", e);
            }
        }

        // Absolute path of the last successful merge. onUploadFile falls back to it when the
        // requested file is missing.
        public String mergeFileName = "";
        @Override
        public void onMergeFile(String json) {
            Log.d(TAG, "onMergeFile");
            JSONObject jObject = JsonUtil.createJSON(json);
            final String succFn = JsonUtil.getString(jObject, "succFn");
            final String refreshFn = JsonUtil.getString(jObject, "refreshFn");
            JSONArray  jsonArray = JsonUtil.getJSONArray(jObject, "targetFileList");

            File[] files = new File[jsonArray.length()];

            boolean exist = true;
            // Checking stops at the first path that does not exist, and the page then gets code
            // -2. An empty list passes the check and reaches the merge task with no files.
            for (int i = 0; i < jsonArray.length(); i++) {
                String fileName = JsonUtil.getString(jsonArray, i);
                File file = new File(fileName);
                if (file.exists()) {
                    files[i] = file;
                } else {
                    exist = false;
                    break;
                }
            }

            if (exist) {
                File file = IOUtil.getCashPath(PlayerActivity.this, "mp3");
                new FileMergeAsyncTask(PlayerActivity.this, file, new IOInterface.OnFileMerge() {
                    @Override
                    public void onFinish(File result) {
                        String filename = "";
                        int resultCode = -1;
                        // A null result reports code -1 with an empty name. Success reports 0 and
                        // the merged path, for example 0, '/path/out.mp3'.
                        if (result != null) {
                            mergeFileName = result.getAbsolutePath();
                            filename = mergeFileName;
                            resultCode = 0;
                        }
                        String msg = String.format("%d, '%s'", resultCode, filename);
                        loadScript(succFn, msg);
                    }

                    @Override
                    public void onProgressUpdate(Integer... values) {
                        // Each progress update sends only its first value to refreshFn.
                        loadScript(refreshFn, String.valueOf(values[0]));

                    }
                }).execute(files);
            } else {
                String msg = String.format("%d, '%s'", -2, "");
                loadScript(succFn, msg);
            }

        }

        @Override
        public void onUploadFile(String json) {
            JSONObject jObject = JsonUtil.createJSON(json);
            final String succFn = JsonUtil.getString(jObject, "succFn");
            String apiUrl    = JsonUtil.getString(jObject, "apiUrl");
            String pathCode  = JsonUtil.getString(jObject, "pathCode");
            String destPath  = JsonUtil.getString(jObject, "DestPath");
            String filename  = JsonUtil.getString(jObject, "filename");

            File target = new File(filename);
            // When the given filename does not exist, the last merged file is tried instead. If
            // neither exists, the page gets "-2, 0".
            if (!target.exists()) {
                target = new File(mergeFileName);
            }
            if (target.exists()) {
                String[] files = new String[1];
                files[0] = target.getAbsolutePath();
                NetSender.reqFileUpload(PlayerActivity.this, new NetInterface.OnFileFinish() {
                    @Override
                    public void onProgressUpdate(String... values) {
                    }

                    @Override
                    public void onFinish(String result) {
                        Log.d(TAG, result);
                        // On completion the page always gets "0, 2", whatever text the upload
                        // returned, and that text is only logged.
                        String msg = String.format("%d, %d", 0, 2);
                        loadScript(succFn, msg);
                    }
                }, apiUrl, pathCode, destPath, filename, files);
            } else {
                String msg = String.format("%d, %d", -2, 0);
                loadScript(succFn, msg);
            }

        }
    };
}
