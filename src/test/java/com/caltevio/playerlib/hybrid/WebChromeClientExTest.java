/*
 * Drives the WebChromeClient that the study screen installs on its web view. Each test calls a
 * chrome callback as the WebView would, acts on the intent or dialog that results as a user would,
 * and asserts what is handed back to the page. Covered are window.open handled through
 * WinOpenActivity, both file-chooser entry points and their request codes, JS alert and confirm
 * dialogs, and the geolocation prompt.
 */
package com.caltevio.playerlib.hybrid;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.click;
import static com.caltevio.TestHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.StudyActivity;
import com.caltevio.playerlib.WinOpenActivity;
import com.caltevio.playerlib.view.WebViewEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Page extras of the study screen's web view: new windows, the file chooser, JS dialogs and the
 * geolocation prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class WebChromeClientExTest {

    private StudyActivity study;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        study = TestHost.studyScreen();
        webView = study.findViewById(R.id.webView);
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void windowOpenGetsItsOwnScreenUntilThePageClosesIt() throws Exception {
        int[] delivered = {0};
        // The handler plays the WebView's result message. Its callback counts deliveries so the
        // test can check that the transport is sent exactly once.
        Handler waiting = new Handler(Looper.getMainLooper(), msg -> ++delivered[0] > 0);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow must return true to take the new window. Here it starts WinOpenActivity
        // rather than building the view itself.
        assertTrue(chrome.onCreateWindow(webView, false, true, waiting.obtainMessage(1, transport)));

        Intent next = TestHost.nextStartedActivity();
        assertEquals(WinOpenActivity.class.getName(), next.getComponent().getClassName());
        WinOpenActivity window = Robolectric.buildActivity(WinOpenActivity.class, next).setup().get();
        // Idling lets the posted message run after the new screen has put its WebViewEx into the
        // transport.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transport.getWebView() instanceof WebViewEx);
        assertEquals(1, delivered[0]);

        assertFalse(window.isFinishing());
        // The new window's own chrome client finishes its screen when the page closes the window.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertTrue(window.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // This callback starts a chooser under request code 205. The older openFileChooser path
        // below uses 202 and hands the picked URI straight to its callback.
        assertTrue(chrome.onShowFileChooser(webView, uris -> { }, null));
        ShadowActivity.IntentForResult chooser = shadowOf(study).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(205, chooser.requestCode);

        // The older WebView entry point; its result path runs without the platform's WebView.
        List<Uri> picked = new ArrayList<>();
        ((WebChromeClientEx) chrome).openFileChooser(picked::add);
        chooser = shadowOf(study).getNextStartedActivityForResult();
        assertEquals(202, chooser.requestCode);
        Uri photo = Uri.parse("content://media/external/images/1");
        // The picked image arrives as the result intent's data and becomes the single value given
        // to the callback.
        shadowOf(study).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(List.of(photo), picked);
    }

    @Test
    public void jsAlertConfirmsAndJsConfirmCancels() throws Exception {
        boolean[] confirmed = {false};
        // The JsResult listener records whether the page got a confirm, and the positive button
        // must give one.
        assertTrue(chrome.onJsAlert(webView, "http://lms.example/", "Saved.",
                new JsResult(result -> confirmed[0] = result.getResult())));
        AlertDialog dialog = alert();
        assertEquals("Saved.", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(webView, "http://lms.example/", "Delete?", confirm));
        dialog = alert();
        assertEquals("Delete?", message(dialog));
        // The negative button cancels the JsResult instead of confirming it.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void geolocationPromptSharesThePagesOrigin() throws Exception {
        List<Object> granted = new ArrayList<>();
        // The callback records the origin and the allow flag and ignores retain. The positive
        // button grants the page's own origin.
        chrome.onGeolocationPermissionsShowPrompt("http://lms.example",
                (origin, allow, retain) -> { granted.add(origin); granted.add(allow); });

        Context context = webView.getContext();
        AlertDialog dialog = alert();
        // The prompt text is msg_location formatted with the app name.
        assertEquals(context.getString(R.string.msg_location, context.getString(R.string.app_name)), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("http://lms.example", true), granted);
    }
}
