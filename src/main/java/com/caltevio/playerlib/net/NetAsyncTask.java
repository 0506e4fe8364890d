/*
 * Runs one configured HTTP call off the main thread and turns its outcome into listener callbacks
 * and optional error alerts. doInBackground builds a fresh OkHttp client from the request's
 * timeouts, fills a form or multipart body through getMakeParam, executes the call and packs a
 * result code and the response text into a two-element array. onPostExecute, back on the main
 * thread, parses that text as a NetComDto. It then calls the request's OnResListener with the
 * Url's ordinal and either the data field or an error, and may show a dialog through showAlert.
 */
package com.caltevio.playerlib.net;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.com.BaseApplication;
import com.caltevio.playerlib.net.dto.NetComDto;
import com.caltevio.playerlib.util.ConnectUtil;
import com.caltevio.playerlib.util.DpUtil;
import com.caltevio.playerlib.util.JsonUtil;
import com.caltevio.playerlib.util.StringUtil;
import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NetAsyncTask extends AsyncTask<NetReqeust, String, String[]> {

    private static final String TAG = NetAsyncTask.class.getSimpleName();

    private static final String KEY_PARAM = "param";
    private static final String KEY_E2E = "isE2E";

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Taken from the request and may be null; without it the connectivity check, error strings and
     * alerts are all skipped.
     */
    private Activity activity = null;
    private NetReqeust reqeust = null;

    public NetAsyncTask(NetReqeust request) {
        this.reqeust = request;
        activity = request.getActivity();
    }

    @Override
    protected String[] doInBackground(NetReqeust... url) {

        // Slot 0 holds a Url.NetCode code and slot 1 the raw response body; the catch blocks never
        // set slot 1.
        String[] rslt = new String[2];
        if (activity != null && !ConnectUtil.isNetworkConnection(activity)) {
            rslt[0] = Url.NetCode.ERR_NETWORK_NOT_CONN.getCode();
        } else {
            String response = null;
            RequestBody reqBody = null;
            // A new cookie store for each task, so server cookies live only as long as this task's
            // client.
            CookieManager cookeManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(reqeust.getConnectTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(reqeust.getWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(reqeust.getReadTimeout(), TimeUnit.SECONDS)
                    .cookieJar(new JavaNetCookieJar(cookeManager))
                    .build();

            String method = reqeust.getMethod();

            try {
                /**
                 * Post 방식 및 파라미터 셋팅
                 */
                if (NetInterface.POST.equals(method)) {
                    // POST sends the parameters as a URL-encoded form; getMakeParam decides
                    // whether they go as one JSON field or one field per key.
                    Log.d(TAG, reqeust.getReqParam());
                    FormBody.Builder fBuilder = new FormBody.Builder();
                    getMakeParam(reqeust, fBuilder, reqeust.getReqParam());
                    reqBody = fBuilder.build();

                    /**
                     * 파일 전송
                     */
                } else if (NetInterface.MPART.equals(method)) {
                    // MPART sends the same parameters as multipart text parts, followed by one
                    // part per entry of the request's file map, named by the map key.
                    MultipartBody.Builder mPbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    getMakeParam(reqeust, mPbuilder, reqeust.getReqParam());

                    if (reqeust.getReqFile() != null) {
                        Set<String> keys = reqeust.getReqFile().keySet();
                        for(String key : keys) {
                            File file = reqeust.getReqFile().get(key);
                            // The type is guessed from the file name's extension; when none is
                            // known the part is sent with no media type.
                            String mediaType = URLConnection.guessContentTypeFromName(file.getName());
                            mPbuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType == null ? null : MediaType.parse(mediaType), file));
                        }
                    }
                    reqBody = mPbuilder.build();
                }

                String url_str = reqeust.getUrl().getReqUrl();
                Log.i(TAG, url_str);

                // With no body (GET or any other method value) the builder keeps OkHttp's default
                // GET.
                Request.Builder reqBuilder = new Request.Builder().url(url_str);
                if (reqBody != null) {
                    reqBuilder.post(reqBody);
                }

                Log.d(TAG, "code :test ");
                Response resp = client.newCall(reqBuilder.build()).execute();
                // Any status outside 200 to 299 becomes an IOException and so ends as
                // ERR_NETWORK_IO below.
                if (!resp.isSuccessful()) {
                    Log.d(TAG, "code : " + resp.code());
                    resp.close();
                    throw new IOException("Unexpected code " + resp);
                }
                response = resp.body().string();

                if(reqeust.isE2E()) {
                    rslt[1] = response;
                } else {
                    rslt[1] = response;
                }
                Log.i(TAG, "response : " + rslt[1]);
                // Set only after the body was read, so a failure while reading leaves an error
                // code in slot 0.
                rslt[0] = Url.NetCode.SUCCESS.getCode();

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so this catch must come
                // first or timeouts would be reported as I/O errors.
                Log.e(TAG, "SocketTimeoutException", e);
                rslt[0] = Url.NetCode.ERR_NETWORK_TIMEOUT.getCode();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                rslt[0] = Url.NetCode.ERR_NETWORK_IO.getCode();
            } catch (Exception e) {
                // Anything else, such as a JSONException from getMakeParam on malformed
                // parameters, maps to ERR_NETWORK.
                Log.e(TAG, "Exception", e);
                rslt[0] = Url.NetCode.ERR_NETWORK.getCode();
            }

        }
        return rslt;
    }

    @Override
    protected void onPostExecute(String[] result) {

        // Only doInBackground's code picks the branch; a success with an empty body calls no
        // listener and shows nothing.
        if (Url.NetCode.SUCCESS.getCode().equals(result[0])) {
            if (!StringUtil.isEmpty(result[1])) {
                NetComDto dto = new NetComDto();

                try {
                    Gson gson = new Gson();
                    // If parsing fails, or Gson returns null as for the body "null", the "else"
                    // branch below reports a JSON error.
                    dto = gson.fromJson(result[1], NetComDto.class);

                } catch (Exception e) {
                    Log.e(TAG, "onPostExecute Exception", e);
                    dto = null;
                }

                /** 정상처리 **/
                if (dto != null) {
                    // The body is read a second time through JsonUtil to take out the data field
                    // that the listener receives on success.
                    if (reqeust.getOnResListener() != null) {
                        JSONObject json = JsonUtil.createJSON(result[1]);
                        // The code inside the body must also equal the success code; any other
                        // value is reported as a failure.
                        if (Url.NetCode.SUCCESS.getCode().equals(dto.getCode())) {
                            String data = JsonUtil.getString(json, "data");
                            reqeust.getOnResListener().responseSucc(reqeust.getUrl().ordinal(), data);
                        } else {
                            // For example, message "Bad input" with code "E9" gives "Bad input\n[
                            // E9 ]"; the listener gets an empty type here, unlike the other
                            // failure paths.
                            String err = dto.getMessage() + "\n[ " + dto.getCode() + " ]";
                            reqeust.getOnResListener().responseFail(reqeust.getUrl().ordinal(), "", err);
                            if (reqeust.isAlert()) {
                                showAlert(err);
                            }
                        }
                    }
                }
                /** JOSN 파서에러 **/
                else {
                    if (reqeust.getOnResListener() != null) {
                        // The unparsed body goes to the listener as the message, with the JSON
                        // error code as the type.
                        reqeust.getOnResListener().responseFail(reqeust.getUrl().ordinal(), Url.NetCode.ERR_NETWORK_JSON.getCode(), result[1]);
                    }
                    // showErrorMessage checks isAlert itself, so no dialog appears when alerts are
                    // off.
                    showErrorMessage(Url.NetCode.ERR_NETWORK_JSON.getCode());
                }
            }
        }
        /** 네트워크 에러 **/
        else {
            if (reqeust.getOnResListener() != null) {
                reqeust.getOnResListener().responseFail(reqeust.getUrl().ordinal(), result[0], result[1]);
            }
            if (reqeust.isAlert()) {
                showErrorMessage(result[0]);
            }
        }
    }

    /**
     * Maps a NetCode to a localized text and shows it; timeouts and generic errors share the
     * timeout text, and any other code shows the alert with an empty message.
     */
    private void showErrorMessage(String code) {
        String msg = "";
        if (reqeust.isAlert() && activity != null) {
            if (Url.NetCode.ERR_NETWORK_JSON.getCode().equals(code)) {
                msg = activity.getString(R.string.err_json);
            } else if (Url.NetCode.ERR_NETWORK_NOT_CONN.getCode().equals(code)) {
                msg = activity.getString(R.string.err_network);
            } else if (Url.NetCode.ERR_NETWORK_IO.getCode().equals(code)) {
                msg = activity.getString(R.string.err_io);
            } else if (Url.NetCode.ERR_NETWORK.getCode().equals(code)
                    || Url.NetCode.ERR_NETWORK_TIMEOUT.getCode().equals(code)) {
                msg = activity.getString(R.string.err_timeout);
            }

            showAlert(msg);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(String[] strings) {
        super.onCancelled(strings);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Adds parameters to a form or multipart builder, chosen by instanceof; any other builder
     * type, or a null param, adds nothing.
     */
    private void getMakeParam(NetReqeust reqeust, Object builder, String param) throws Exception {
        JSONObject jsonParam = null;
        if (param != null) {
            // For the JSON type the whole string is sent unparsed under "param", together with
            // "isE2E" as "true" or "false".
            if (NetInterface.TYPE_JSON.equals(reqeust.getType())) {
                boolean isE2e = reqeust.isE2E();

                Log.d(TAG, "getMakeParam : " + param);
                if (builder instanceof FormBody.Builder) {
                    ((FormBody.Builder) builder).add(KEY_PARAM, param);
                    ((FormBody.Builder) builder).add(KEY_E2E, String.valueOf(isE2e));
                } else if (builder instanceof MultipartBody.Builder) {
                    ((MultipartBody.Builder) builder).addFormDataPart(KEY_PARAM, param);
                    ((MultipartBody.Builder) builder).addFormDataPart(KEY_E2E, String.valueOf(isE2e));
                }

            } else {
                // Otherwise param must be JSON object text; each top-level key becomes its own
                // field and nested values are sent as their JSON text.
                jsonParam = new JSONObject(param);
                Iterator<String> keys = jsonParam.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (builder instanceof FormBody.Builder) {
                        ((FormBody.Builder) builder).add(key, String.valueOf(jsonParam.get(key)));
                    } else if (builder instanceof MultipartBody.Builder) {
                        ((MultipartBody.Builder) builder).addFormDataPart(key, String.valueOf(jsonParam.get(key)));
                    }
                }
            }
        }
    }

    /**
     * Appends a fixed suffix, digests the default-charset bytes with MD5 and writes each of the 16
     * bytes as two lowercase hex digits; adding 0x100 and dropping the first digit keeps leading
     * zeros, so 0x0a becomes "0a". Returns null if MD5 is unavailable.
     */
    private String hash(String hashData) {
        String outStr = null;
        try {
            String str = hashData + "longest_run";

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] byteData = md.digest();

            StringBuffer outData = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                outData.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            outStr = outData.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return outStr;
    }

    private void showAlert(String msg) {
        if (activity != null) {
            // The task's activity supplies only the title; the dialog is hosted by whatever
            // BaseApplication.getCurrentActivity() returns, with the request's button text and
            // click listener.
            DpUtil.alert(BaseApplication.getCurrentActivity(), activity.getString(R.string.label_error), msg, reqeust.getPositiveText(), reqeust.getOnClickListener());
        }
    }
}
