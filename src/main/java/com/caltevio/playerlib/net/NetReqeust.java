/*
 * Collects the settings for one server call and then starts it. A caller chains setters on a new
 * instance and ends with request, which stores the endpoint, the parameters encoded as a JSON
 * string, any files and the result listener. It then hands this object to a new NetAsyncTask and
 * calls execute. The task gets what it needs back through the getters, so setters belong before
 * request, as NetSender chains them, and request always resets the HTTP method from the ReqID.
 */
package com.caltevio.playerlib.net;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class NetReqeust {

    @SuppressWarnings("unused")
    private static final String TAG = NetReqeust.class.getSimpleName();

    private Activity mActivity;
    /**
     * Each of the three timeouts starts at 30 and is only stored here; the unit is decided by the
     * code that reads the getters.
     */
    private int connectTimeout = 30;
    private int writeTimeout = 30;
    private int readTimeout = 30;
    private boolean isE2E = false;
    private boolean isProgress = true;
    private boolean isAlert = true;
    private String type = NetInterface.TYPE_NOMAL;
    /**
     * POST is only the starting value: request overwrites it with urlid.getMethod(), so a
     * setMethod call made before request is discarded.
     */
    private String method = NetInterface.POST;
    private Url.ReqID url;
    /**
     * Stays null until request fills it; reqFile also stays null when the three-argument overload
     * is used.
     */
    private String reqParam = null;
    private HashMap<String, File> reqFile = null;
    private NetInterface.OnResListener onResListener;
    private DialogInterface.OnClickListener onClickListener;
    /**
     * Holds a string resource id, as NetSender passes R.string.label_exit; it is -1 until
     * setPositiveText is called.
     */
    private int positiveText = -1;
    
    public NetReqeust(Activity activity){
        mActivity = activity;
    }
    
    public NetReqeust request(NetInterface.OnResListener listener, Url.ReqID urlid, HashMap<String, Object> reqMap){
        return request(listener, urlid, reqMap, null);
    }
    
    public NetReqeust request(NetInterface.OnResListener listener, Url.ReqID urlid, HashMap<String, Object> reqMap, HashMap<String, File> reqFile){
        url = urlid;
        // Every map entry becomes a JSON field, so {osType="And", roseVer=0} gives
        // {"osType":"And","roseVer":0}; field order follows the HashMap, not insertion order.
        reqParam = new JSONObject(reqMap).toString();
        this.reqFile = reqFile;
        onResListener = listener;
        method = urlid.getMethod();
        // Starts the call with this instance as its only input, so every field must be in place
        // before this line; the same instance is then returned for further chaining.
        new NetAsyncTask(this).execute();
        return this;
    }
    
    public NetReqeust setConnectTimeout(int connectTimeout){
        this.connectTimeout = connectTimeout;
        return this;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public NetReqeust setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public NetReqeust setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public NetReqeust setE2E(boolean isE2E){
        this.isE2E = isE2E;
        return this;
    }
    
    public boolean isE2E() {
        return isE2E;
    }

    public NetReqeust showAlert(boolean isAlert){
        this.isAlert = isAlert;
        return this;
    }
    
    public boolean isAlert() {
        return isAlert;
    }

    public NetReqeust showProgress(boolean isProgress){
        this.isProgress = isProgress;
        return this;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public NetReqeust setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public NetReqeust setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public Url.ReqID getUrl() {
        return url;
    }

    public String getReqParam() {
        return reqParam;
    }

    public HashMap<String, File> getReqFile() {
        return reqFile;
    }

    public NetInterface.OnResListener getOnResListener() {
        return onResListener;
    }

    public DialogInterface.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public NetReqeust setOnClickListener(DialogInterface.OnClickListener listener){
        onClickListener = listener;
        return this;
    }

    public int getPositiveText() {
        return positiveText;
    }

    public NetReqeust setPositiveText(int id) {
        positiveText = id;
        return this;
    }

    
}
