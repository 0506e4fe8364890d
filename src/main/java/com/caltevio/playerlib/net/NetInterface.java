/*
 * Constants for request methods and parameter types, plus the callbacks through which the network
 * tasks report results.
 */
package com.caltevio.playerlib.net;

public interface NetInterface {

    static final String POST = "POST";
    static final String MPART = "MPART";
    static final String GET = "GET";

    static final String TYPE_JSON = "json";
    static final String TYPE_NOMAL = "nomal";


    public interface OnResListener {
        /**
         * index is the ordinal of the request's Url; json carries the response's data field as
         * text.
         */
        void responseSucc( int index, String json );
        void responseFail( int index, String type, String msg );
    }

    public interface OnFileFinish {
        void onFinish(String filepath);
        void onProgressUpdate(String... values);
    }
}
