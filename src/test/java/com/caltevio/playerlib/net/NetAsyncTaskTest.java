/*
 * Each test sets the device's network through TestHost, sends reqGetAppInfo from a freshly set-up
 * PopModalActivity to the stub server, waits until the listener has filled answer, then checks
 * what was handed over. The answer and exited fields are written by callbacks and read by the
 * test, so setUp must start the server before request() runs.
 */
package com.caltevio.playerlib.net;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkCapabilities;

import com.caltevio.TestHost;
import com.caltevio.playerlib.PopModalActivity;
import com.caltevio.playerlib.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What NetAsyncTask hands the listener of a getAppInfo request sent from a started screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NetAsyncTaskTest {

    /** The last answer: "succ" or "fail", the request index, then the data or the type. */
    private String[] answer;
    /**
     * Set only by the click listener passed as the request's last argument, so it turns true only
     * once a shown alert's button is pressed.
     */
    private boolean exited;

    @Before
    public void setUp() throws Exception {
        // TestHost copies the stub data and starts the server on the first call only; later calls
        // just check that the process is still alive.
        TestHost.stubServer();
    }

    private void request() throws InterruptedException {
        // A started screen is the request's host, as in the app; a new one per request keeps tests
        // apart.
        PopModalActivity host = Robolectric.buildActivity(PopModalActivity.class,
                new Intent(app(), PopModalActivity.class)).setup().get();
        NetSender.reqGetAppInfo(host, new NetInterface.OnResListener() {
            @Override
            public void responseSucc(int index, String json) {
                answer = new String[]{"succ", String.valueOf(index), json};
            }

            @Override
            public void responseFail(int index, String type, String msg) {
                answer = new String[]{"fail", String.valueOf(index), type};
            }
        }, "0", (dialog, which) -> exited = true);
        // waitUntil idles the main looper in 100 ms steps, which lets the answer arrive from
        // either the main thread or a worker thread; it fails after 300 rounds.
        TestHost.waitUntil(() -> answer != null);
        // Both callbacks store the index at position 1, so this check holds for either outcome.
        assertEquals(String.valueOf(Url.ReqID.REQ_GET_APPINFO.ordinal()), answer[1]);
    }

    @Test
    public void noConnectionFailsWithItsCodeAndAlert() throws Exception {
        TestHost.network(-1);
        request();

        assertEquals("fail", answer[0]);
        // For a failure, position 2 holds the type argument, not the message; -6 is the type this
        // test expects for a missing connection.
        assertEquals("-6", answer[2]);
        AlertDialog alert = alert();
        assertEquals(app().getString(R.string.err_network), message(alert));
        TestHost.click(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(exited);
    }

    @Test
    public void successPassesOnlyTheDataObject() throws Exception {
        TestHost.network(NetworkCapabilities.TRANSPORT_WIFI);
        request();

        assertEquals("succ", answer[0]);
        JSONObject data = new JSONObject(answer[2]);
        assertEquals(3, data.getInt("playerVer"));
        assertTrue(data.getBoolean("isPlayerUpdate"));
        // The listener must get the inner data object alone: the stub answer's playerVer 3 and
        // isPlayerUpdate are present, but the envelope's code is not.
        assertFalse(data.has("code"));
    }
}
