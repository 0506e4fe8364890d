/*
 * Calls each RwBridge method of HybridInterface directly with JSON strings, as page script would,
 * then checks the effect on Android services or the answer sent back. Answers come back as
 * javascript:succFn('value') loads on the study web view; answer waits for that callback's load.
 * The tests cover the toast, the push token, stored key-value preferences, media volume in
 * percent, microphone detection, exit, the modal and player screens, and downloads gated on the
 * file name.
 */
package com.caltevio.playerlib.hybrid;

import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.loadsUntil;
import static com.caltevio.TestHost.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.PlayerActivity;
import com.caltevio.playerlib.PopModalActivity;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.StudyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The RwBridge of the study screen, driven with JSON as a page drives it; answers are read from
 * the javascript: URLs the web view loads.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridInterfaceTest {

    private StudyActivity activity;
    private WebView webView;
    private HybridInterface bridge;

    @Before
    public void setUp() {
        activity = TestHost.studyScreen();
        webView = activity.findViewById(R.id.webView);
        // This is the object the activity registered under the name "RwBridge", so the tests call
        // the same instance the page would.
        bridge = (HybridInterface) shadowOf(webView).getJavascriptInterface("RwBridge");
    }

    /**
     * Returns the last of the collected loads, which is the first one that begins with
     * "javascript:<succFn>(", the answer to that callback.
     */
    private String answer(String succFn) throws InterruptedException {
        List<String> loads = loadsUntil(webView, "javascript:" + succFn + "(");
        return loads.get(loads.size() - 1);
    }

    @Test
    public void showToastShowsTheText() {
        bridge.showToast("Well done!");
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getUuidAnswersTheTokenAndDevice() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("gcm_token", "tok-1").commit();
        bridge.getUuid("{\"succFn\":\"uuid\"}");
        assertEquals("javascript:uuid('{\"regid\":\"tok-1\",\"dev\":\"and\"}')", answer("uuid"));
    }

    @Test
    public void preferencesAreStoredReadBackAndDeleted() throws Exception {
        // A non-empty val is stored. An empty or missing val reads the key back into succFn
        // instead, so the second call answers 'B2'.
        bridge.setPreferences("{\"succFn\":\"set\",\"key\":\"level\",\"val\":\"B2\"}");
        bridge.setPreferences("{\"succFn\":\"read\",\"key\":\"level\",\"val\":\"\"}");
        assertEquals("javascript:read('B2')", answer("read"));
        // This call has no succFn, because storing needs no callback. The apostrophe comes back
        // escaped as \' so the single-quoted JS string stays intact.
        bridge.setPreferences("{\"key\":\"name\",\"val\":\"Tom's\"}");
        bridge.setPreferences("{\"succFn\":\"name\",\"key\":\"name\"}");
        assertEquals("javascript:name('Tom\\'s')", answer("name"));

        // After deleting, reading the key answers an empty string, not the old value.
        bridge.delPreferences("{\"key\":\"level\"}");
        bridge.setPreferences("{\"succFn\":\"again\",\"key\":\"level\"}");
        assertEquals("javascript:again('')", answer("again"));
    }

    @Test
    public void mediaVolumeIsSetAndReadInPercent() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The percent uses integer math. With a maximum of 15, a request for 50 sets volume 7 and
        // answers 7*100/15 = 46, not 50.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        bridge.setMediaVolume("{\"succFn\":\"setVol\",\"vol\":50}");
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        String percent = String.valueOf(max / 2 * 100 / max);
        assertEquals("javascript:setVol('" + percent + "')", answer("setVol"));

        bridge.getMediaVolume("{\"succFn\":\"getVol\"}");
        assertEquals("javascript:getVol('" + percent + "')", answer("getVol"));
    }

    @Test
    public void onDetectMicAnswersZero() throws Exception {
        // The answer is the string 0, wrapped like any other callback value.
        bridge.onDetectMic("{\"succFn\":\"mic\"}");
        assertEquals("javascript:mic('0')", answer("mic"));
    }

    @Test
    public void onExitFinishesTheScreen() {
        bridge.onExit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openModalShowsItsPageWithTheBridge() {
        bridge.openModal();
        Intent modal = nextStartedActivity();
        assertEquals(PopModalActivity.class.getName(), modal.getComponent().getClassName());

        // Builds the modal from the captured intent. Its web view is the first child of the
        // content root and must load the intent's data URL and carry its own RwBridge.
        PopModalActivity popup = Robolectric.buildActivity(PopModalActivity.class, modal).setup().get();
        WebView popupView = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(modal.getData().toString(), shadowOf(popupView).getLastLoadedUrl());
        assertTrue(shadowOf(popupView).getJavascriptInterface("RwBridge") instanceof HybridInterface);
    }

    @Test
    public void callPlayerStartsThePlayerForItsResult() {
        bridge.callPlayer("Player/index.html?unit=3");
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(Uri.parse("Player/index.html?unit=3"), player.intent.getData());
        // 207 is the request code the player's result returns under; StudyActivityTest answers
        // this same request to trigger its reload.
        assertEquals(207, player.requestCode);
    }

    @Test
    public void downloadIsEnqueuedOnlyInsideDownloadsAndItsEndShowsAToast() {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // A name containing "../" is refused and enqueues nothing, while a plain name enqueues one
        // request.
        bridge.download("{\"fName\":\"../x.txt\",\"url\":\"http://lms.example/files/x.txt\"}");
        assertEquals(0, shadowOf(downloads).getRequestCount());

        bridge.download("{\"fName\":\"words.pdf\",\"url\":\"http://lms.example/files/words.pdf\"}");
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The completion broadcast is handled on the main looper, which must be idled before the
        // toast can be read.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_download), ShadowToast.getTextOfLatestToast());
    }
}
