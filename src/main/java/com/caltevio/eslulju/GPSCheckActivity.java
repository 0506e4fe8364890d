/*
 * Gates start-up on the device's location. It checks location services, then the network type,
 * then the CPU ABI and runtime permissions, and only then reverse geocodes the stored coordinates.
 * Each step calls the next on success, so callbacks and dialog buttons drive the chain rather than
 * a loop. Both HTTP callbacks post result codes to a GpsHandler built around this activity.
 * nextView and noLocationView are public and not called here; they end the flow by opening the
 * splash screen or by alerting and exiting.
 */
package com.caltevio.eslulju;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.caltevio.checkpermission.CheckPermission;
import com.caltevio.checkpermission.PermissionListener;
import com.caltevio.eslulju.handler.GpsHandler;
import com.caltevio.eslulju.handler.GpsHandlerCode;
import com.caltevio.playerlib.com.BaseActivity;
import com.caltevio.playerlib.com.BaseApplication;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.Gps.SharedPreManager;
import com.caltevio.playerlib.util.Gps.http.HttpService;
import com.caltevio.playerlib.util.Gps.http.HttpServiceCallback;
import com.caltevio.playerlib.util.Gps.http.request.HttpRequestError;
import com.caltevio.playerlib.util.Gps.location.CustomLocations;
import com.caltevio.playerlib.util.logger.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GPSCheckActivity extends BaseActivity {
    private static final String TAG = GPSCheckActivity.class.getName();
    private TextView gpsTextView;
    /**
     * Request code sent with the location-settings intent in showDialogForLocationServiceSetting.
     */
    private static final int GPS_ENABLE_REQUEST_CODE = 2001;
    /**
     * Created in checkLocation during onCreate, so it is already set when getGeoCoding
     * dereferences it after permissions are granted.
     */
    private CustomLocations cLocation = null;
    private ImageView mainImageView;
    private ImageView loadingIndicator;
    public BaseApplication application;
    /**
     * Bound to this activity in register; both HTTP callbacks send their result messages through
     * it.
     */
    private GpsHandler handler;
    /**
     * Only this code makes onActivityResult re-enter the chain at checkNetwork.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpscheck);

        // register must run first, because initialize animates loadingIndicator and later steps
        // read application and handler, all of which register assigns.
        register();

        initialize();
    }

    @Override
    protected void onDestroy() {
        // Stops any running view animation and drops the view reference before the activity is
        // torn down.
        if (loadingIndicator != null) {
            loadingIndicator.clearAnimation();
            loadingIndicator = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 continues the start-up chain through checkNetwork; any other code
        // only shows a toast with its value.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            Toast.makeText(this, "GPS_ENABLE_REQUEST_CODE", Toast.LENGTH_LONG).show();
            checkNetwork();

        } else {
            Toast.makeText(this, "requestCode : " + requestCode, Toast.LENGTH_LONG).show();
        }
    }

    private void register() {
        Log.d(TAG, "앱 로딩 시작");

        mainImageView = findViewById(R.id.main_image);
        mainImageView.setImageResource(R.drawable.gps_bg);
        gpsTextView = findViewById(R.id.textView);
        loadingIndicator = findViewById(R.id.loading_indicator);
        // The cast throws ClassCastException unless the application class extends BaseApplication;
        // the preference manager is attached here, before getGeoCoding reads coordinates from it.
        application = (BaseApplication) getApplicationContext();
        application.setSharedPreManager(SharedPreManager.getInstance(this));
        handler = new GpsHandler(GPSCheckActivity.this);
    }

    private void initialize() {
        playLoadingAnimation(); // 로딩 애니메이션 시작
        // Starts the check chain; this method does not wait, because each step calls the next one
        // itself.
        checkLocation();
    }

    public void checkNetwork() {
        Log.d(TAG, "네트워크 체크 시작");
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the network step is skipped and permissions are checked
        // directly.
        if (connectivityManager == null) {
            checkPermission();

        } else {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            // Capabilities are null when there is no usable active network; that case only shows a
            // toast, so the chain stops with the loading animation still running.
            if (networkCapabilities != null) {
                // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                // transports goes straight to checkPermission without the cellular notice.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    checkPermission();

                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    showNetworkNotiDialog();

                } else {
                    // Any other transport, such as Ethernet, is treated like Wi-Fi.
                    checkPermission();
                }

            } else {
                Toast.makeText(this, R.string.no_network_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void getGeoCoding() {
        // The coordinates sent below are read back from the shared preference manager; this call's
        // result is not used directly.
        cLocation.getCurrentLocation();
        gpsTextView.setText("APP 사용이 가능한 위치에 있는지 확인 중입니다.");
        String latitude = application.getSharedPreManager().getLatitude();
        String longitude = application.getSharedPreManager().getLongitude();
        // The response arrives in ReverseGeoCodingCallback, which stores the place names that
        // CalteVioGeoCodingCallback later compares against.
        application.getHttpService().getReverseGeocode(latitude, longitude, new ReverseGeoCodingCallback());
    }

    public void getCalteVioGeoCoding() {
        // Requests the allowed place list for the ULJU app type; the match in its callback needs
        // the reverse geocoding names to be stored first.
        application.getHttpService().getCalteVioGeoCoding(new CalteVioGeoCodingCallback(), HttpService.AppType.ULJU);
    }

    // 위치 서비스 사용 가능 체크
    private void checkLocation() {
        Log.d(TAG, "최신 버전 체크 시작");
        // checkNetwork runs here only when location services are already on; otherwise the chain
        // pauses on the settings dialog from CustomLocations.
        cLocation = new CustomLocations(GPSCheckActivity.this);
        if (!cLocation.checkLocationServicesStatus())
            cLocation.showDialogForLocationServiceSetting();
        else
            checkNetwork();
    }

    private void showNetworkNotiDialog() {
        Log.d(TAG, "이동 통신망으로 앱 실행 시 noti 시작");
        AlertDialog noti;
        noti = new AlertDialog.Builder(this)
                .setTitle(R.string.noti_title)
                .setMessage(R.string.cellular_msg)
                .setPositiveButton("확인", (dialogInterface, i) -> {
                    checkPermission();
                })
                .setNegativeButton("취소", (dialogInterface, i) -> {
                    ActivityCompat.finishAffinity(GPSCheckActivity.this);
                })
                .create();

        // Touching outside does not dismiss the dialog, so the user must pick a button: confirm
        // goes on to checkPermission, and cancel finishes every activity in this task affinity.
        noti.setCanceledOnTouchOutside(false);
        noti.show();
    }

    private void checkPermission() {
        // Example: an emulator that reports only x86_64 fails both contains checks and gets the
        // alert, while a phone that lists arm64-v8a goes on to the permission request.
        String[] checkCpu = Build.SUPPORTED_ABIS;

        if (!Arrays.asList(checkCpu).contains("armeabi-v7a") && !Arrays.asList(checkCpu).contains("arm64-v8a")) {
            DpUtil.alert(this, R.string.msg_mcu_not, (dialog, which) -> {
                finishAffinity();
            });
        } else{
            // A grant continues to getGeoCoding; a denial closes all activities in the affinity.
            PermissionListener permissionLister = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    getGeoCoding();
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    ActivityCompat.finishAffinity(GPSCheckActivity.this);
                }
            };

            Log.d(TAG, "권한 체크 시작");

            // The builder is fully configured before check() starts the request, and the listener
            // above receives the outcome.
            new CheckPermission(this)
                    .setPermissionListener(permissionLister)
                    .setRationaleConfirmText("다음")
                    .setRationaleMessage(R.string.msg_pemission_all)
                    .setDeniedMessage(R.string.msg_pemission)
                    .setPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    public void nextView() {
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP closes any activities above an existing SplashActivity in the task, and finish
        // then removes this screen so that back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Must follow startActivity so the fade applies to this transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void noLocationView() {
        overridePendingTransition(R.anim.push_in, R.anim.push_in);
        gpsTextView.setText("");
        // The indicator's background must be an AnimationDrawable or this cast throws;
        // playLoadingAnimation relies on the same thing.
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingIndicator.getBackground();
        frameAnimation.stop();
        loadingIndicator.clearAnimation();
        loadingIndicator.setImageDrawable(null);
        // The alert is shown on whichever activity BaseApplication reports as current, which need
        // not be this one.
        Activity activity = BaseApplication.getCurrentActivity();
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
            finishAffinity();
            // After the task's activities are finished, System.exit ends the whole process.
            System.exit(0);
        };
        DpUtil.alert(activity, R.string.msg_not_location, onClickListener);
    }

    public String getCurrentAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;

        try {
            // Asks for up to 7 matches, but only the first match's first address line is used.
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    7);
        } catch (IOException ioException) {
            // Each failure returns the same text it shows in the toast, so callers get a message
            // string rather than an exception or null.
            Toast.makeText(this, "지오코더 서비스 사용불가", Toast.LENGTH_LONG).show();
            return "지오코더 서비스 사용불가";
        } catch (IllegalArgumentException illegalArgumentException) {
            Toast.makeText(this, "잘못된 GPS 좌표", Toast.LENGTH_LONG).show();
            return "잘못된 GPS 좌표";
        }

        if (addresses == null || addresses.size() == 0) {
            Toast.makeText(this, "주소 미발견", Toast.LENGTH_LONG).show();
            return "주소 미발견";
        } else {
            Address address = addresses.get(0);
            // A newline is appended to the returned address line.
            return address.getAddressLine(0) + "\n";
        }
    }

    // GPS 활성화를 위한 다이얼로그 발생
    private void showDialogForLocationServiceSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("위치 서비스 비활성화");
        builder.setMessage("앱을 사용하기 위해서는 위치 서비스가 필요합니다.\n"
                + "위치 설정을 수정하실래요?");
        builder.setCancelable(true);
        // The settings screen's result is delivered to onActivityResult with
        // GPS_ENABLE_REQUEST_CODE.
        builder.setPositiveButton("설정", (dialog, id) -> {
            Intent callGPSSettingIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(callGPSSettingIntent,
                    GPS_ENABLE_REQUEST_CODE);
        });
        // Cancelling only closes the dialog; no further step runs.
        builder.setNegativeButton("취소", (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    private void playLoadingAnimation() {
        // start() plays the frames until noLocationView stops them.
        AnimationDrawable loadingAnim = (AnimationDrawable) loadingIndicator.getBackground();
        loadingAnim.start();
    }

    /**
     * Stores the place names for the current position, then posts REVERSE_GEOCODING_SUCCESS, or
     * REVERSE_GEOCODING_FAIL on failure, to GpsHandler. The other error callbacks log and fail the
     * same way.
     */
    private class ReverseGeoCodingCallback implements HttpServiceCallback {

        @Override
        public void onComplete(Map<String, ?> dataMap) {
            List<String> longNameList = (List<String>) dataMap.get("longNameList");
            // Stored on the application so that CalteVioGeoCodingCallback can compare against it
            // later; a missing key stores null.
            application.setLongNameList(longNameList);
            // The handler processes the message on its own thread, whichever thread sends it; a
            // zero delay queues it for as soon as possible.
            new Thread(() -> {
                Message msg = handler.obtainMessage(GpsHandlerCode.REVERSE_GEOCODING_SUCCESS);
                handler.sendMessageDelayed(msg, 0);
            }).start();
        }

        @Override
        public void onFail(int code, String msg) {
            Log.e(TAG, "onFail : " + msg);
            new Thread(() -> {
                Message msg2 = handler.obtainMessage(GpsHandlerCode.REVERSE_GEOCODING_FAIL);
                handler.sendMessageDelayed(msg2, 0);
            }).start();
        }

        @Override
        public void onIOException(IOException e) {
            Log.e(TAG, "onIOException", e);
            onFail(-1, e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e) {
            Log.e(TAG, "onFileNotFoundException", e);
            onFail(-1, e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {
            Log.e(TAG, "onMalformedURLException", e);
            onFail(-1, e.getMessage());
        }

        @Override
        public void onServiceError(HttpRequestError error) {
            Log.e(TAG, "onServiceError", error);
            onFail(-1, error.getMessage());
        }
    }

    /**
     * Compares the allowed place list with the stored place names: CALTEVIO_GEOCODING_SUCCESS if
     * any of them matches, CALTEVIO_GEOCODING_FAIL otherwise, posted to GpsHandler after 1000 ms.
     * Every failure callback posts CALTEVIO_GEOCODING_FAIL at once.
     */
    private class CalteVioGeoCodingCallback implements HttpServiceCallback {

        @Override
        public void onComplete(Map<String, ?> dataMap) {
            List<String> locationList = (List<String>) dataMap.get("locationList");
            boolean locationCheck = false;

            // A null locationList or a null stored name list throws here. An empty locationList
            // gives CALTEVIO_GEOCODING_FAIL.
            for (String location: locationList) {
                // indexOf != -1 is a membership test, and the loop keeps going after a match but
                // the flag can only turn true. Example: locationList [A, B] against stored names
                // [X, B] gives true, so CALTEVIO_GEOCODING_SUCCESS is sent.
                if(application.getLongNameList().indexOf(location) != -1) {
                    locationCheck = true;
                }
            }

            // msg_code is effectively final, which lets the lambda below capture it.
            int msg_code = locationCheck ? GpsHandlerCode.CALTEVIO_GEOCODING_SUCCESS : GpsHandlerCode.CALTEVIO_GEOCODING_FAIL;

            // Logged at error level even on success.
            Log.e(TAG, "msg_code : " + msg_code);
            new Thread(() -> {
                Message msg = handler.obtainMessage(msg_code);
                handler.sendMessageDelayed(msg, 1000);
            }).start();
        }

        @Override
        public void onFail(int code, String msg) {
            Log.e(TAG, "onFail : " + msg);
            new Thread(() -> {
                Message msg2 = handler.obtainMessage(GpsHandlerCode.CALTEVIO_GEOCODING_FAIL);
                handler.sendMessageDelayed(msg2, 0);
            }).start();
        }

        @Override
        public void onIOException(IOException e) {
            // Unlike ReverseGeoCodingCallback, there is no logging here; the exception message is
            // passed to onFail, which logs it.
            onFail(-1, e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e) {
            onFail(-1, e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {
            onFail(-1, e.getMessage());
        }

        @Override
        public void onServiceError(HttpRequestError error) {
            onFail(-1, error.getMessage());
        }
    }
}
