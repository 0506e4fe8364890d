package com.caltevio.playerlib.util.Gps.http;

import com.caltevio.playerlib.util.Gps.http.request.HttpRequestError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * The outcomes of one HttpService request; each is called on the request's own thread.
 */
public interface HttpServiceCallback {

    void onComplete(Map<String, ?> dataMap);

    void onFail(int code, String msg);

    void onIOException(IOException e);

    void onFileNotFoundException(FileNotFoundException e);

    void onMalformedURLException(MalformedURLException e);

    void onServiceError(HttpRequestError error);
}
