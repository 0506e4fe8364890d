package com.caltevio.playerlib.util.Gps.http.request;

/**
 * An answer that HttpService received but could not read.
 */
public class HttpRequestError extends Exception {

    public HttpRequestError(String message, Throwable cause) {
        super(message, cause);
    }
}
