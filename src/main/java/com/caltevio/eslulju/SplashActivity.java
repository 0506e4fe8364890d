/*
 * Runs the launch sequence before the study screen opens. It clears session cookies, checks a
 * native license, requires an ARM ABI, asks for audio and storage permissions, then requests app
 * info from the server. Depending on the reply it sends the user to the store, downloads and
 * unzips a new player, or skips ahead. Each stage starts only from the callback of the stage
 * before it. The progress bar and its label follow each stage, and a delayed handler message
 * finally opens StudyActivity with the start URL.
 */
package com.caltevio.eslulju;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.caltevio.checkpermission.CheckPermission;
import com.caltevio.checkpermission.PermissionListener;
import com.caltevio.playerlib.StudyActivity;
import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.com.BaseApplication;
import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.net.NetFileDownload;
import com.caltevio.playerlib.net.NetInterface;
import com.caltevio.playerlib.net.NetSender;
import com.caltevio.playerlib.net.dto.AppInfoDto;
import com.caltevio.playerlib.util.ConnectUtil;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.IOInterface;
import com.caltevio.playerlib.util.StringUtil;
import com.caltevio.playerlib.util.UpzipAsyncTask;
import com.caltevio.playerlib.util.logger.Log;
import com.caltevio.roseeng.RoseEngJni;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SplashActivity extends BaseActivity {

    private final static String TAG = SplashActivity.class.getSimpleName();

    /**
     * Step codes that updateProgress matches to pick a label; only STEP_VERSION is also used as a
     * bar position, while download and unzip set the bar from their own progress callbacks.
     */
    private static final int STEP_START = 0;
    private static final int STEP_VERSION = 10;
    private static final int STEP_PLAYER_UPDATE = 50;
    private static final int STEP_UNZIP = 40;
    private static final int STEP_GPS = 5;

    private ProgressBar progressBar = null;
    private TextView tvProgress = null;
    private TextView tvPlayer = null;
    private int step = STEP_START;
    /**
     * Holds the stored player version while it is sent with the app info request, then the
     * server's version once a download is chosen; it is written to preferences only after a
     * successful unzip.
     */
    private int playerVer = 0;

    /**
     * Any message launches the study screen whatever its what value; goHome posts message 0 and
     * onDestroy removes it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d("aaa", Integer.toString(msg.what));
            Intent intent = new Intent(getApplicationContext(), StudyActivity.class);
            intent.setData(Uri.parse(getString(R.string.start_url)));

            startActivity(intent);
            // Finishing the splash keeps the back button from returning to it.
            finish();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progressBar);
        tvProgress = findViewById(R.id.tvProgress);
        TextView tvRose = findViewById(R.id.tvRose);
        tvPlayer = findViewById(R.id.tvPlayer);

        // The size and metrics read here are used only for the log lines below.
        Display mDisplay=getWindowManager().getDefaultDisplay();

        // Get display resolution size
        Point size = new Point();
        mDisplay.getSize(size);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mDisplay.getMetrics(displaymetrics);

        // Get displaymetrics.density
        float density = getResources().getDisplayMetrics().density;

        // Get dpHeight, dpWidth
        float dpHeight = displaymetrics.heightPixels / density;
        // For example, 1080 px wide at density 3.0 gives 360 dp.
        float dpWidth  = displaymetrics.widthPixels / density;

        Log.d(TAG, "densityDPI = " + displaymetrics.densityDpi);
        Log.d("Device dp", "dpHeight : : " + dpHeight +
                "  dpWidth : " + dpWidth +
                "  density : " + density);

        // cookie clear
        initCookie();


        RoseEngJni jni = new RoseEngJni();
        int ret = jni.RoseEngLicense();

        // A zero result means the license check passed; otherwise the Rose label keeps its layout
        // text and no version is stored.
        if (ret == 0) {
            String version = jni.RoseEngGetVersionnInfo();
            Log.d(TAG, "version : " + version);

            tvRose.setText("Rose : " + version);
            mApp.setSharedPreferences("rose_version", version);
        }

        // Shows 0 until a player has been unzipped successfully at least once.
        tvPlayer.setText("Player : " + mApp.getSharedPreferences().getInt(PrefDefine.PLAYER_VERSION, 0));

        // A device with neither 32-bit nor 64-bit ARM support gets an alert, and its button closes
        // the whole task.
        if (Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a") == false && Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a") == false) {
            DpUtil.alert(this, R.string.msg_mcu_not, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            });

            // Returning here skips the permission check, so the version request never starts on
            // such a device.
            return;
        }

        // Both outcomes continue to showPay, so refusing permissions does not stop the launch.
        final PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "onPermissionGranted() 호출 됨");
                showPay();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.d(TAG, "onPermissionDenied() 호출 됨");
                showPay();
            }
        };

        int checkRecord = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.RECORD_AUDIO);
        int checkReadStorage = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The request runs if either permission is missing; with both granted it goes straight on.
        if (checkRecord == PackageManager.PERMISSION_DENIED || checkReadStorage == PackageManager.PERMISSION_DENIED) {
            new CheckPermission(SplashActivity.this)
                    .setPermissionListener(permissionListener)
                    .setRationaleConfirmText(R.string.label_next)
                    .setRationaleMessage(R.string.msg_pemission_all)
                    .setDeniedMessage(R.string.msg_pemission)
                    .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
        else {
            Log.d(TAG, "showPay() 호출 됨");
            showPay();
        }

        Log.i("WiredHeadsetOn = ", "" + ConnectUtil.isWiredHeadsetOn(this));

    }

    private void showPay() {
        // On a mobile data connection the user must confirm before the download may start; the
        // second button closes the task.
        if (ConnectUtil.isNetworkMobile(this)) {
            DpUtil.alert(this, R.string.msg_pay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reqVersion();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            });
        }
        else {
            reqVersion();
        }
    }

    private void reqVersion() {
        updateProgress(STEP_VERSION);
        // The stored version is sent as a request parameter so the server can compare it.
        playerVer = mApp.getSharedPreferences().getInt(PrefDefine.PLAYER_VERSION, 0);

        NetSender.reqGetAppInfo(this, new NetInterface.OnResListener() {
            @Override
            public void responseSucc(int code, String result) {
                Gson gson = new Gson();
                AppInfoDto appInfoDto = gson.fromJson(result, AppInfoDto.class);

                // A required app update wins over any player update: the store page opens and the
                // task closes.
                if (appInfoDto.isAppUpdate()) {//앱 업데이트가 필요하다면
                    DpUtil.alert(BaseApplication.getCurrentActivity(), R.string.msg_market_go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goActionPay("market://details?id="+getPackageName());
                            finishAffinity();
                        }
                    });
                }
                else if (mApp.getSharedPreferences().getInt(PrefDefine.PLAYER_VERSION, 0) != appInfoDto.getPlayerVer() ||//플레이어 버전이 다르거나, playerUpdate가 true이거나, 플레이어 폴더가 비어 있다면 업데이트
                        appInfoDto.isPlayerUpdate() ||
                        getPlayerDir().listFiles().length == 0) {
                    // A download starts if the stored version differs from the server's, the
                    // server forces it, or the player directory is empty.
                    playerVer = appInfoDto.getPlayerVer();
                    getPlayer(appInfoDto.getUrlPlayer());

                }
                else {//업데이트가 필요하지 않다면
                    // The installed player is current, so the bar fills and the study screen
                    // opens.
                    goHome();
                }
            }

            @Override
            public void responseFail(int code, String result, String msg) {
                // The task closes only when the PLAYER_DOWNLOAD preference is true; otherwise the
                // splash stays open.
                if (mApp.getSharedPreferences().getBoolean(PrefDefine.PLAYER_DOWNLOAD, false)) {
                    finishAffinity();
                }
            }
        }, String.valueOf(playerVer), new DialogInterface.OnClickListener() {
            // Listener handed to NetSender for its own dialog; clicking it closes the task.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        });
    }


    /**
     * Records the step and sets the label for that step; only the version step also moves the bar.
     */
    private void updateProgress(int step) {
        Log.i("MyTag", String.valueOf(step));

        this.step = step;


        if (this.step == STEP_VERSION) {
            progressBar.setProgress(STEP_VERSION);
            tvProgress.setText(R.string.msg_version);

            return;
        }

        if (this.step == STEP_PLAYER_UPDATE) {
            tvProgress.setText(R.string.msg_player_download);

            return;
        }

        if (this.step == STEP_UNZIP) {
            tvProgress.setText(R.string.msg_unzip);

            return;
        }
    }

    /**
     * Opens the URL as a browsable view and returns true if an activity started, false if none
     * could handle it.
     */
    private boolean goActionPay(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        boolean isMobilePayInstalled = false;

        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        // This extra carries the app's package name as the browser application id.
        intent.putExtra("com.android.browser.application_id", getPackageName());
        try {
            startActivity(intent);
            isMobilePayInstalled = true;
        } catch (ActivityNotFoundException ex) {

        }
        return isMobilePayInstalled;
    }

    private void goHome() {
        // Filling the bar to its maximum marks the end of the sequence before the short pause.
        progressBar.setProgress(progressBar.getMax());

        // The one-second delay keeps the full bar visible before the next screen; onDestroy
        // cancels the message if the activity goes first.
        mHandler.sendEmptyMessageDelayed(0, 1000); // ms
    }

    private void getPlayer(String url) {
        updateProgress(STEP_PLAYER_UPDATE);

        new NetFileDownload(this, new NetInterface.OnFileFinish() {
            @Override
            public void onFinish(String path) {
                // An empty path means the download failed, and the error dialog's button closes
                // the task.
                if (StringUtil.isEmpty(path)) {
                    DpUtil.alert(
                            BaseApplication.getCurrentActivity(), getString(R.string.label_error),
                            getString(R.string.err_player_download), R.string.label_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishAffinity();
                                }
                            });
                }
                else {
                    unzipContent(path);
                }
            }

            @Override
            public void onProgressUpdate(String... values) {
                // download fills the bar from 10 to 60
                float progress = Float.parseFloat(values[0])/100.0f*50.0f;
                // Maps download percent 0–100 onto bar 10–60; for example "50" gives 50/100*50 =
                // 25, so the bar shows 35.
                progressBar.setProgress((int)progress + 10);
            }
        }).execute(url);
    }

    private void unzipContent(String path) {
        updateProgress(STEP_UNZIP);

        // The player directory is created if missing so the zip can be extracted into it.
        File dir = getPlayerDir();

        if (!dir.exists()) {
            dir.mkdirs();
        }

        UpzipAsyncTask task = new UpzipAsyncTask(dir.getAbsolutePath(), new IOInterface.OnUnzipListener() {
            @Override
            public void onFinish(boolean result) {
                //zip 파일 삭제...
                File file = new File(path);
                if (file.exists()) {
                    // The zip is deleted whether or not extraction succeeded.
                    file.delete();
                }

                if (result) {
                    // The new version is saved only now, so a failed download or unzip leaves the
                    // old version stored and a later launch tries again.
                    mApp.setSharedPreferences(PrefDefine.PLAYER_VERSION, playerVer);

                    tvPlayer.setText("Player : " + mApp.getSharedPreferences().getInt(PrefDefine.PLAYER_VERSION, 0));

                    goHome();
                }
                else {
                    DpUtil.alert(
                            BaseApplication.getCurrentActivity(), getString(R.string.label_error),
                            getString(R.string.err_player_download), R.string.label_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishAffinity();
                                }
                            });
                }
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                // unzip fills the bar from 60 to 100
                float progress = values[0]/100.0f*40.0f;
                // Maps unzip percent 0–100 onto bar 60–100; for example 50 gives 20, so the bar
                // shows 80.
                progressBar.setProgress((int)progress + 60);
            }
        });

        task.execute(path);
    }

    private void initCookie() {

        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes session cookies only; persistent cookies stay, and the null callback means
            // no result is reported.
            cookieManager.removeSessionCookies(null);
        } else {
            cookieManager.removeSessionCookies(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Drops the pending launch message so it cannot start StudyActivity after this
            // activity is destroyed.
            mHandler.removeMessages(0);
        }

        super.onDestroy();
    }
}
