/*
 * Static helpers that build server calls from a common header. Each call starts with a fresh map
 * holding the OS type, the app package name and the device id, and then adds its own keys. The
 * app-info call passes the map to a NetReqeust, and an upload passes it to a NetFileUpload.
 */
package com.caltevio.playerlib.net;

import android.app.Activity;
import android.content.DialogInterface;

import com.caltevio.playerlib.R;
import com.caltevio.playerlib.com.BaseApplication;

import java.util.HashMap;

public class NetSender {

    /**
     * A new map is built on every call, so keys added for one request never carry over into
     * another.
     */
    private static HashMap<String, Object> getComHeader() {
        HashMap<String, Object> map = new HashMap<>();

        map.put(Url.KeyTag.OS_TYPE, "And");
        map.put(Url.KeyTag.APP_ID, BaseApplication.getAppPackageName());
        map.put(Url.KeyTag.DEVICE_ID, BaseApplication.getUUID());

        return map;
    }

    /**
     * @param playerVer 플레이어에서 사용하는 로컬의  엔진 버전
     */
    public static void reqGetAppInfo(Activity activity, NetInterface.OnResListener listener, String playerVer, DialogInterface.OnClickListener listenerCancel){
        HashMap<String, Object> map = NetSender.getComHeader();
        map.put(Url.KeyTag.APP_VER, BaseApplication.getVerCode());
        map.put(Url.KeyTag.PLAYER_VER, playerVer);
        // This call always sends the rose version as the number 0.
        map.put(Url.KeyTag.ROSE_VER, 0);
        new NetReqeust(activity)
                .showAlert(true)
                .setPositiveText(R.string.label_exit)
                .setOnClickListener(listenerCancel)
                .request(listener, Url.ReqID.REQ_GET_APPINFO, map);
    }

    /**
     * The upload target is the url argument rather than a Url.ReqID, and the extra param values
     * are passed to NetFileUpload unchanged.
     */
    public static void reqFileUpload(Activity activity, NetInterface.OnFileFinish listener, String url, String pathCode, String destPath, String filename, String ...param){
        HashMap<String, Object> map = NetSender.getComHeader();
        map.put(Url.KeyTag.PATH_CODE, pathCode);
        map.put(Url.KeyTag.DEST_PATH, destPath);
        map.put(Url.KeyTag.FILE_NAME, filename);
        new NetFileUpload(activity, listener, map, param).execute(url);
    }
}
