/*
 * Uploads local files with a set of text parameters as one multipart POST and hands the server's
 * reply to an OnFileFinish callback. The constructor turns the parameter map into JSON text and
 * takes the part name from its filename entry. onPreExecute always shows a spinner, doInBackground
 * rebuilds the parameters from that JSON through getMakeParam and appends the files, and
 * onPostExecute dismisses the dialog and either calls the callback or shows a toast.
 */
package com.caltevio.playerlib.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.caltevio.playerlib.R;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.util.StringUtil;
import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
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

public class NetFileUpload extends AsyncTask<String, String, String> {

    /**
     * Log lines from this class carry NetAsyncTask's simple name as their tag.
     */
    private static final String TAG = NetAsyncTask.class.getSimpleName();

    private static final String KEY_PARAM = "param";
    private static final String KEY_E2E = "isE2E";

    private Activity mContext = null;

    private String[] mFileList = null;
    private String reqParam = null;

    private ProgressDialog mProgress = null;

    private NetInterface.OnFileFinish mCallback = null;

    private String fileName;

    public NetFileUpload(Activity activity, NetInterface.OnFileFinish callback, HashMap<String, Object> reqParam, String... ulFileList) {
        mContext = activity;
        // org.json converts the map's values, and they are later flattened back into text parts,
        // so any filename entry is also sent as an ordinary parameter.
        this.reqParam = new JSONObject(reqParam).toString();
        mFileList = ulFileList;
        mCallback = callback;
        // A missing "filename" entry leaves fileName null, so the file's own name is used below.
        fileName = Objects.toString(reqParam.get(Url.KeyTag.FILE_NAME), null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mProgress == null) {
            mProgress = new ProgressDialog(mContext);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Needs a non-null activity, since both the dialog and its message come from it.
        mProgress.setMessage(mContext.getString(R.string.msg_file_upload));
        mProgress.show();
    }

    @Override
    protected String doInBackground(String... url) {
        String rslt = null;

        CookieManager cookeManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(ComDefine.HTTP_CONN_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(ComDefine.HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(ComDefine.HTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookeManager))
                .build();

        try {
            /**
             * 파일 전송
             */
            MultipartBody.Builder mPbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            getMakeParam(mPbuilder, reqParam);

            // Paths that do not exist are skipped without notice. The first existing file sets
            // fileName when none was given, and every file part then uses that one value as both
            // field name and file name.
            for (String name : mFileList) {
                File file = new File(name);
                if (file.exists()) {
                    // An unknown extension gives a null guess, and the part is then sent with no
                    // media type.
                    String mediaType = URLConnection.guessContentTypeFromName(file.getName());
                    if(StringUtil.isEmpty(fileName)) {
                        fileName = file.getName();
                    }
                    mPbuilder.addFormDataPart(fileName,
                            fileName, RequestBody.create(mediaType == null ? null : MediaType.parse(mediaType), file));
                }
            }

            RequestBody reqBody = mPbuilder.build();

            String url_str = url[0];
            Log.i(getClass().getSimpleName(), url_str);

            Request.Builder reqBuilder = new Request.Builder().url(url_str);
            if (reqBody != null) {
                reqBuilder.post(reqBody);
            }

            // Any status outside 200 to 299 becomes an IOException, so the result is null and the
            // toast shows.
            Response res = client.newCall(reqBuilder.build()).execute();

            if (!res.isSuccessful()) {
                res.close();
                throw new IOException("Unexpected code " + res);
            }
            // The response body text, not a file path, is what reaches onFinish.
            rslt = res.body().string();
            Log.i(TAG, "succ : " + rslt);

        } catch (Exception e) {
            Log.e(TAG, "Exception : ", e);
            rslt = null;
        }
        return rslt;
    }

    @Override
    protected void onPostExecute(String response) {
        if( mProgress != null ) {
            if(mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        // The callback runs only on success, with the server's response body.
        if( response != null ) {
            if (mCallback != null) {
                mCallback.onFinish(response);
            }
        } else {
            Toast.makeText(mContext, "File Upload Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled(String response) {
        // The default onCancelled(result) calls onCancelled(), which already dismisses and clears
        // the dialog, so this block then finds it null.
        super.onCancelled(response);
        if( mProgress != null ) {
            if(mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if( mProgress != null ) {
            if(mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * Flattens the JSON object's top-level keys into text fields of whichever builder type is
     * passed, which in this class is always multipart; nested values are sent as their JSON text.
     */
    private void getMakeParam(Object builder, String param) throws Exception {
        JSONObject jsonParam = null;
        if (param != null) {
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
