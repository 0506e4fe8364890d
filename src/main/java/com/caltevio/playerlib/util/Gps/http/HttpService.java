package com.caltevio.playerlib.util.Gps.http;

import android.content.Context;

import com.caltevio.playerlib.com.AppData;
import com.caltevio.playerlib.define.ComDefine;
import com.caltevio.playerlib.net.Url;
import com.caltevio.playerlib.util.Gps.http.request.HttpRequestError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The location gate's two requests, each on its own thread: the place names of a position, from a
 * reverse geocoding service in the Google Geocoding JSON form, and the places an app type may be
 * used in, from the app's own server.
 */
public class HttpService {

    public enum AppType { ULJU }

    /**
     * Settings: JVM system properties, defaulting to the real services.
     */
    private static final String GEOCODE_URL = System.getProperty("geocode.url", "https://maps.googleapis.com/maps/api/geocode/json");
    private static final String LOCATION_LIST_URL = Url.SERVER + "getLocationList";

    private static final int TIMEOUT_MS = ComDefine.HTTP_READ_TIMEOUT * 1000;

    /**
     * BaseApplication hands its context; the requests need none of it.
     */
    public HttpService(Context context) {
    }

    /**
     * onComplete gets "longNameList", the long_name of each address component of the first
     * result; an answer without an address gives onFail with the HTTP code and the status.
     */
    public void getReverseGeocode(String latitude, String longitude, HttpServiceCallback callback) {
        String url = GEOCODE_URL + "?latlng=" + encode(latitude + "," + longitude)
                + "&language=ko&key=" + encode(AppData.getInstance().getGoogleKey());
        request(url, callback, (code, json) -> {
            String status = json.getString("status");
            if (!"OK".equals(status)) {
                callback.onFail(code, status);
                return;
            }
            List<String> longNameList = new ArrayList<>();
            JSONArray components = json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < components.length(); i++) {
                longNameList.add(components.getJSONObject(i).getString("long_name"));
            }
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("longNameList", longNameList);
            callback.onComplete(dataMap);
        });
    }

    /**
     * onComplete gets "locationList", the place names the server allows for the app type; a
     * failing server code gives onFail with that code and the server's message.
     */
    public void getCalteVioGeoCoding(HttpServiceCallback callback, AppType appType) {
        request(LOCATION_LIST_URL + "?appType=" + appType.name(), callback, (code, json) -> {
            if (!Url.NetCode.SUCCESS.getCode().equals(json.getString("code"))) {
                callback.onFail(json.optInt("code", -1), json.optString("message"));
                return;
            }
            List<String> locationList = new ArrayList<>();
            JSONArray locations = json.getJSONObject("data").getJSONArray("locationList");
            for (int i = 0; i < locations.length(); i++) {
                locationList.add(locations.getString(i));
            }
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("locationList", locationList);
            callback.onComplete(dataMap);
        });
    }

    private interface AnswerReader {
        void read(int code, JSONObject json) throws JSONException;
    }

    private void request(String url, HttpServiceCallback callback, AnswerReader reader) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                int code = conn.getResponseCode();
                // A refused request still carries the service's JSON answer in its error stream.
                InputStream in = code >= 400 && conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
                StringBuilder body = new StringBuilder();
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, ComDefine.CHAR_SET))) {
                    String line;
                    while ((line = lines.readLine()) != null) body.append(line);
                }
                reader.read(code, new JSONObject(body.toString()));
            } catch (MalformedURLException e) {
                callback.onMalformedURLException(e);
            } catch (FileNotFoundException e) {
                callback.onFileNotFoundException(e);
            } catch (IOException e) {
                callback.onIOException(e);
            } catch (JSONException e) {
                callback.onServiceError(new HttpRequestError("unreadable answer from " + url, e));
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, ComDefine.CHAR_SET);
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }
}
