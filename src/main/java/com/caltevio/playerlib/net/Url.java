/*
 * Central table for the network layer. KeyTag holds the JSON field names sent in requests, NetCode
 * pairs each outcome with its string code, and ReqID ties an endpoint name to an HTTP method and a
 * host. NetReqeust takes the method from a ReqID, and getReqUrl builds the full address by joining
 * the host and the name.
 */
package com.caltevio.playerlib.net;

public class Url {

    public static class KeyTag {
        // COMMON
        public static final String OS_TYPE = "osType";
        public static final String APP_ID = "appId"; // 앱패키지명
        public static final String DEVICE_ID = "deviceId"; // 단말ID
        public static final String URL = "url";

        // getAppInfo
        public static final String APP_VER = "appVer"; // 클라이언트 버전
        public static final String PLAYER_VER = "playerVer"; // 플레이어에서 사용중인 로컬 엔진 버전
        public static final String ROSE_VER = "roseVer";
        public static final String IS_PLAYER_UPDATE = "isPlayerUpdate";
        public static final String IS_STORE = "isStore";


        public static final String PATH_CODE = "pathCode";
        /**
         * Keys are matched by their exact spelling, so "DestPath" keeps its capital letters when
         * it is sent.
         */
        public static final String DEST_PATH = "DestPath";
        public static final String FILE_NAME = "filename";

    }

    // Description : error code
    public enum NetCode {
        /**
         * Codes are strings rather than ints, so compare them with equals or by enum constant, not
         * numerically.
         */
        SUCCESS("0")
        , ERR_SERVER_301("-301")
        , ERR_SERVER_302("-302")
        , ERR_NETWORK("-1")
        , ERR_NETWORK_TIMEOUT("-2")
        , ERR_NETWORK_JSON("-3")
        , ERR_NETWORK_IO("-4")
        , ERR_NETWORK_URL("-5")
        , ERR_NETWORK_NOT_CONN("-6")
        , ERR_FILE_EXCEPTION("-80")
        , ERR_DATA_FAIL("-77")
        , ERR_UNKNOWN("-99")
        ;

        private String code;

        NetCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    // Description : url id
    public enum ReqID {
        REQ_GET_APPINFO("getAppInfo", NetInterface.POST, SERVER)
        ;

        private String url;
        private String method;
        private String host;

        ReqID(String url, String method, String host) {
            this.url = url;
            this.method = method;
            this.host = host;
        }

        public String getMethod() {return method;}

        public String getUrl() {
            return url;
        }

        public String getHost() {
            return host;
        }

        public String getReqUrl() {
            return host + url;
        }
    }

    /**
     * A setting: the JVM system property player.api.url, defaulting to the player API.
     */
    public static final String IP = System.getProperty("player.api.url", "http://api.player.example/");
    public static final String IP_FILE = "";
    public static final String SERVER = IP + "Player/";

}
