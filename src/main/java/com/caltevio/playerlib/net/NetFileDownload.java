/*
 * Downloads one URL to a timestamp-named .zip file and reports progress, the saved path and
 * failures to an OnFileFinish callback. A network interceptor wraps each response body in
 * ProgressResponseBody, whose counting source calls a listener on every read. That listener turns
 * the count into a percentage and passes it through publishProgress to onProgressUpdate on the
 * main thread. setProgress must be called before execute, since onPreExecute reads the flag to
 * decide whether to show a horizontal dialog that the later callbacks update and dismiss.
 */
package com.caltevio.playerlib.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.caltevio.playerlib.R;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.util.logger.Log;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class NetFileDownload extends AsyncTask<String, String, String> {

    private ProgressDialog mProgress = null;
    private Activity mContext = null;

    private boolean showProgress = false;

    private NetInterface.OnFileFinish mCallback = null;

    public NetFileDownload(Activity activity, NetInterface.OnFileFinish callback) {
        this.mContext = activity;
        this.mCallback = callback;
    }

    public NetFileDownload setProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showProgress) {
            if (mProgress == null) {
                mProgress = new ProgressDialog(mContext);
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            mProgress.setMessage(mContext.getString(R.string.msg_file_upload));
            if (!mProgress.isShowing()) {
                mProgress.show();
            }
        }
    }

    @Override
    protected String doInBackground(String... url) {
        String rslt = null;

        final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // Integer percentage of bytes read. For example, 512 of 2048 bytes gives "25".
                // A body of unknown (-1) or zero length reports no percentage.
                if (contentLength > 0) publishProgress(String.valueOf(100 * bytesRead/contentLength));
            }
        };

        // A fresh cookie store and client for each download, using the shared ComDefine timeouts
        // in seconds.
        CookieManager cookeManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .connectTimeout(ComDefine.HTTP_CONN_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(ComDefine.HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(ComDefine.HTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookeManager))
                .build();

        try {
            String url_str = url[0];
            Request request = new Request.Builder().url(url_str).build();
            Response res = client.newCall(request).execute();

            if (!res.isSuccessful()) {
                res.close();
                throw new IOException("Unexpected code " + res);
            }

            // The name is the current time in milliseconds plus ".zip", whatever the server sends;
            // it lands in the activity's cache directory, or the system download cache without an
            // activity.
            String filename = System.currentTimeMillis() + ".zip";
            File file = null;
            if(mContext != null) {
                file = new File(mContext.getCacheDir().getAbsolutePath(), filename);
            } else {
                file = new File(Environment.getDownloadCacheDirectory(), filename);
            }

            // writeAll pulls the whole wrapped body through the progress listener into the file;
            // an exception here or earlier is caught below and yields null.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(res.body().source());

            sink.flush();
            sink.close();
            res.close();

            // The callback gets the absolute path, an empty string if no file exists, or null on
            // any failure.
            if (file.exists()) {
                rslt = file.getAbsolutePath();
            } else {
                rslt = "";
            }

            Log.i(getClass().getSimpleName(), "succ : " + rslt);

        } catch (Exception e) {
            rslt = null;
            Log.e(getClass().getSimpleName(), "Exception : " + e);
        }
        return rslt;
    }

    @Override
    protected void onPostExecute(String filepath) {
        // The reference is cleared only after a showing dialog is dismissed.
        if( mProgress != null ) {
            if(mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        if (mCallback != null) {
            mCallback.onFinish(filepath);
        }

        // Only null triggers the toast; an empty path reaches the callback without one.
        if( filepath == null ) {
            Toast.makeText(mContext, "File Download Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled(String filepath) {
        // AsyncTask's default onCancelled(result) calls onCancelled(), which already dismisses and
        // clears the dialog, so the check below then finds it null.
        super.onCancelled(filepath);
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

    @Override
    protected void onProgressUpdate(String... values) {
        if( mProgress != null ) {
            // values[0] always comes from the listener above as a whole-number percentage string,
            // so parseInt gets a valid number; the callback receives the same array.
            mProgress.setProgress(Integer.parseInt(values[0]));
        }

        if(mCallback != null) {
            mCallback.onProgressUpdate(values);
        }
    }

    /**
     * Keeps the wrapped body's type and length but counts the bytes read through it.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and reused, so repeated source() calls share one running byte total
            // instead of starting fresh counts.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // The length is asked on every read and passed on unchanged; done is true only
                    // on the read that reaches end of stream.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }

        interface ProgressListener {
            void update(long bytesRead, long contentLength, boolean done);
        }
    }
}
