/*
 * Builds PlayerActivity from a relative "/test.html?saveOpt=2" intent and drives the JavaScript
 * bridge registered as "RwBridge" by calling HybridInterface methods directly. The page's answers
 * are read back as the javascript: URLs the web view loads, collected by TestHost.loadsUntil,
 * which runs the main looper one task at a time. setUp installs a fake microphone that produces a
 * 440 Hz tone at 16 kHz and counts the samples it hands out in the static counter served. It also
 * binds a real AudioRecService instance for the activity's bindService. Recording tests compare
 * served before and after a recording, which tells them exactly how many samples the WAV must hold
 * and what each sample's value is.
 */
package com.caltevio.playerlib;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.loadsUntil;
import static com.caltevio.TestHost.message;
import static com.caltevio.TestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.playerlib.hybrid.HybridInterface;
import com.caltevio.playerlib.hybrid.WebChromeClientEx;
import com.caltevio.playerlib.svc.AudioRecService;
import com.caltevio.roseeng.RoseEngResult;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player screen as the study screen opens it, its bridge driven as the player page drives it,
 * with the real recording service bound and a microphone that hears a 440 Hz tone.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Total samples the fake microphone has handed out across every test in the JVM; it is never
     * reset, so tests read a starting value and work with differences.
     */
    private static final AtomicLong served = new AtomicLong();

    private PlayerActivity activity;
    private WebView webView;
    private HybridInterface bridge;

    /**
     * Value of sample n of a continuous 440 Hz sine at 16000 samples per second and amplitude
     * 8000, truncated to short; for example, n = 0 gives 0 and n = 9 gives about 7999.
     */
    private static short tone(long sample) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // getAndAdd reserves a contiguous block of indexes, so consecutive reads continue
                // the wave without gaps or repeats, even across recordings.
                long first = served.getAndAdd(size);
                for (int i = 0; i < size; i++) data[offset + i] = tone(first + i);
                try {
                    // Paces the source near real time at 16 samples per millisecond; for example,
                    // a 1600-sample read sleeps 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        TestHost.grant(Manifest.permission.RECORD_AUDIO);
        // The service is created through Robolectric and its binder registered under its component
        // name, so the activity's bindService connects to this instance.
        AudioRecService service = Robolectric.buildService(AudioRecService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioRecService.class), service.onBind(null));

        Intent intent = new Intent(app(), PlayerActivity.class).setData(Uri.parse("/test.html?saveOpt=2"));
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The object the activity registered with the web view under the name RwBridge; the tests
        // call it as the page script would.
        bridge = (HybridInterface) shadowOf(webView).getJavascriptInterface("RwBridge");
    }

    /**
     * Returns the last collected load, which is the first new URL that starts with the prefix.
     */
    private String answer(String prefix) throws InterruptedException {
        List<String> loads = loadsUntil(webView, prefix);
        return loads.get(loads.size() - 1);
    }

    @Test
    public void loadsThePlayerAndAsksBeforeLeavingWithResult1() throws Exception {
        assertEquals("file:///" + app().getFilesDir().getAbsolutePath() + "/Player/test.html?saveOpt=2",
                shadowOf(webView).getLastLoadedUrl());

        // The back press does not finish the activity on its own; the exit dialog shows first, and
        // confirming it sets result code 1.
        activity.onBackPressed();
        AlertDialog dialog = alert();
        assertEquals(app().getString(R.string.msg_player_exit), message(dialog));
        assertFalse(activity.isFinishing());
        TestHost.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void keyboardSpacerFollowsTheVisibleFrame() {
        View decor = activity.getWindow().getDecorView();
        View spacer = activity.findViewById(R.id.viewKeyboard);
        int height = decor.getHeight();

        // Halving the default display height and relaying out shrinks the visible frame, which
        // should show the spacer; restoring the height hides it again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height / 2);
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spacer.getVisibility());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spacer.getVisibility());
    }

    @Test
    public void engineJobsEndInTheLicenceAndTextCodes() throws Exception {
        // Each bridge call answers by loading javascript:<succFn>(code); here creation answers
        // -100, and the chunk and paragraph jobs each answer -102.
        bridge.onCreateRose("{\"succFn\":\"created\"}");
        assertEquals("javascript:created(-100)", answer("javascript:created("));

        bridge.onStartChunk("{\"succFn\":\"chunk\",\"text\":\"apple\",\"endSec\":5,\"pauseSec\":1}");
        assertEquals("javascript:chunk(-102)", answer("javascript:chunk("));

        bridge.onStartParagraph("{\"succFn\":\"paragraph\",\"text\":\"I like apples.\",\"endSec\":30}");
        assertEquals("javascript:paragraph(-102)", answer("javascript:paragraph("));
    }

    @Test
    public void micVolumeIsSetAndReadBack() throws Exception {
        // The engine is created before the volume calls; the value set, 75, is echoed by
        // setMicVolume and then read back by getMicVolume.
        bridge.onCreateRose("{\"succFn\":\"created\"}");
        answer("javascript:created(");

        bridge.setMicVolume("{\"succFn\":\"setVol\",\"vol\":75}");
        assertEquals("javascript:setVol(75)", answer("javascript:setVol("));
        bridge.getMicVolume("{\"succFn\":\"getVol\"}");
        assertEquals("javascript:getVol(75)", answer("javascript:getVol("));
    }

    @Test
    public void fullscreenVideoTakesTheScreenUntilItCloses() {
        WebChromeClientEx chrome = (WebChromeClientEx) shadowOf(webView).getWebChromeClient();
        boolean[] hidden = {false};
        // The callback only flags that it was called, so the test can check that onHideCustomView
        // invokes it.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertTrue(chrome.isWebCustomView());
        // While the custom view shows, the activity's own layout cannot be found, so it has been
        // taken out of the view tree until the view is hidden.
        assertEquals(null, activity.findViewById(R.id.activity_player));

        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertFalse(chrome.isWebCustomView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_player).getVisibility());
    }

    @Test
    public void chunkResultWithoutWordsAnswersItsCode() throws Exception {
        bridge.onCreateRose("{\"succFn\":\"created\"}");
        answer("javascript:created(");
        // Reflection reads the private listener the service reports results to, so a result can be
        // delivered without recording anything.
        Field service = PlayerActivity.class.getDeclaredField("mIAudioRecListener");
        service.setAccessible(true);
        RoseEngResult ended = new RoseEngResult();
        // A result with code 0 and no words is answered through created, the succFn of the last
        // engine call.
        ended.setCode(0);

        ((IAudioRecListener) service.get(activity)).onResult(0, new Gson().toJson(ended));
        // The prefix includes -3 so that only the result answer matches, not the earlier
        // created(-100).
        assertEquals("javascript:created(-3, '[]', -1, 'null', 0, 0, 0)", answer("javascript:created(-3"));
    }

    @Test
    public void engineAnswersAgainAfterAPlainRecording() throws Exception {
        // A plain recording is made first; the engine must still answer -100 afterwards, and the
        // volume read must return a number.
        record();
        bridge.onCreateRose("{\"succFn\":\"again\"}");
        assertEquals("javascript:again(-100)", answer("javascript:again("));
        bridge.getMicVolume("{\"succFn\":\"getVol\"}");
        assertTrue(answer("javascript:getVol(").matches("javascript:getVol\\(\\d+\\)"));
    }

    @Test
    public void enterKeyTapsThePageOnce() {
        List<Integer> touches = new ArrayList<>();
        // The listener returns false so the web view's own handling goes on; it only records the
        // touch actions.
        webView.setOnTouchListener((view, event) -> {
            touches.add(event.getAction());
            return false;
        });
        // One Enter press, down then up, must produce exactly one touch down and one touch up on
        // the web view.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    @Test
    public void failedMicReadEndsTheRecordingWithAFailure() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // the microphone goes away after a first short read
                if (++reads == 2) return AudioRecord.ERROR_DEAD_OBJECT;
                // The first read returns only 10 samples, the second returns ERROR_DEAD_OBJECT,
                // and any later read returns a full buffer.
                SystemClock.sleep(size / 16);
                return reads == 1 ? 10 : size;
            }
        });
        bridge.onStartRecord("{\"succFn\":\"rec\",\"refreshFn\":\"level\"}");
        // A failed read ends the recording with -3, empty lists and zero values instead of a file
        // path.
        assertEquals("javascript:rec(-3, '[]', '[]', 'null', 0, 0, 0)", answer("javascript:rec("));
    }

    @Test
    public void recordingStoppedWhileQueuedEndsWithAFailure() throws Exception {
        CountDownLatch upload = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time, so this task, blocked on the latch, keeps
        // the recording task queued behind it until countDown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    upload.await();     // an upload holds the app's task queue
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        bridge.onStartRecord("{\"succFn\":\"rec\",\"refreshFn\":\"level\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The stop arrives while the recording task is still queued; once the latch opens, that
        // task runs, finds the recording stopped and answers with a failure.
        bridge.onStopRecord("{\"succFn\":\"rec\"}");
        upload.countDown();
        assertEquals("javascript:rec(-3, '[]', '[]', 'null', 0, 0, 0)", answer("javascript:rec("));
    }

    /** Records about half a second; returns every load from the start to the answer. */
    private List<String> record() throws InterruptedException {
        long from = served.get();
        bridge.onStartRecord("{\"succFn\":\"rec\",\"refreshFn\":\"level\"}");
        // Waits for the first level report, so recording has started before samples are counted.
        List<String> loads = new ArrayList<>(loadsUntil(webView, "javascript:level("));
        // 8000 samples are half a second at 16 kHz; the stop is sent only after that many have
        // been served.
        waitUntil(() -> served.get() - from >= 8000);
        bridge.onStopRecord("{\"succFn\":\"rec\"}");
        loads.addAll(loadsUntil(webView, "javascript:rec("));
        return loads;
    }

    private static String path(List<String> loads, String fn) {
        // Matches the last load as succFn(0, '<path>') and returns the path; on a mismatch the
        // assertion message lists every load.
        Matcher answer = Pattern.compile("javascript:" + fn + "\\(0, '(.+)'\\)").matcher(loads.get(loads.size() - 1));
        assertTrue(loads.toString(), answer.matches());
        return answer.group(1);
    }

    @Test
    public void recordingWritesA16kMonoWavAndReportsLevels() throws Exception {
        long from = served.get();
        List<String> loads = record();
        long samples = served.get() - from;

        // The first load of a recording is its first level report; removing every non-digit leaves
        // the level, which the tone must keep between 2 and 100.
        int level = Integer.parseInt(loads.get(0).replaceAll("\\D", ""));
        assertTrue("level " + level, level > 1 && level <= 100);
        File file = new File(path(loads, "rec"));
        assertEquals(app().getCacheDir(), file.getParentFile());

        byte[] wav = Files.readAllBytes(file.toPath());
        // The WAV header is little-endian: RIFF size is the length minus 8 at 4, fmt size 16 at
        // 16, format 1 at 20, one channel at 22, 16000 Hz at 24, byte rate 16000 × 1 × 2 = 32000
        // at 28, block align 2 at 32, 16 bits at 34, and the data size at 40.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(wav.length - 44, header.getInt(40));
        // The data holds exactly the samples served during the recording, 2 bytes each, and each
        // one must equal tone at its absolute index, so none are lost, repeated or reordered.
        assertEquals(samples * 2, header.getInt(40));
        for (int i = 0; i < samples; i++) assertEquals(tone(from + i), header.getShort(44 + 2 * i));
    }

    /** Walks the MPEG-2 Layer III frames at 16 kHz that make up the whole file; returns their count. */
    private static int mp3Frames(byte[] mp3) {
        // Bitrates in kbps for MPEG-2 Layer III, indexed by the header's 4-bit field; index 0,
        // free format, is rejected by the assertion below.
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int at = 0;
        while (at < mp3.length) {
            // ByteBuffer reads the 4-byte frame header big-endian, which is the order MPEG headers
            // use.
            int header = ByteBuffer.wrap(mp3, at, 4).getInt();
            assertEquals("frame sync", 0x7FF, header >>> 21);
            assertEquals("MPEG-2", 2, (header >>> 19) & 3);
            assertEquals("Layer III", 1, (header >>> 17) & 3);
            assertEquals("16 kHz", 2, (header >>> 10) & 3);
            int bitrate = kbps[(header >>> 12) & 15];
            assertTrue(bitrate > 0);
            // Frame length in bytes is 72 × bitrate / sample rate, plus the padding bit; for
            // example, 32 kbps at 16 kHz gives 72 × 32000 / 16000 = 144, or 145 with padding.
            at += 72 * bitrate * 1000 / 16000 + ((header >>> 9) & 1);
            frames++;
        }
        // The walk must end exactly at the file's end, so the file holds frames and nothing else.
        assertEquals(mp3.length, at);
        return frames;
    }

    @Test
    public void mergeMakesOneMp3OfTheRecordings() throws Exception {
        long from = served.get();
        String first = path(record(), "rec");
        String second = path(record(), "rec");
        // Total seconds recorded across both recordings, taken from the sample counter at 16000
        // samples per second.
        double seconds = (served.get() - from) / 16000.0;

        bridge.onMergeFile("{\"succFn\":\"merged\",\"refreshFn\":\"progress\",\"targetFileList\":[\"" + first + "\",\"" + second + "\"]}");
        List<String> loads = loadsUntil(webView, "javascript:merged(");
        // With two files, progress must report 50 before 100, so it is reported per file merged.
        assertTrue(loads.toString(), loads.indexOf("javascript:progress(50)") >= 0
                && loads.indexOf("javascript:progress(50)") < loads.indexOf("javascript:progress(100)"));
        String mp3 = path(loads, "merged");
        assertTrue(mp3, mp3.endsWith(".mp3"));
        // Each MPEG-2 Layer III frame holds 576 samples; for example, 28 frames give 28 × 576 /
        // 16000 ≈ 1.008 s, compared with the recorded time within 0.15 s.
        double mp3Seconds = mp3Frames(Files.readAllBytes(new File(mp3).toPath())) * 576 / 16000.0;
        assertEquals(seconds, mp3Seconds, 0.15);

        // A list with one missing file answers -2 with an empty path.
        bridge.onMergeFile("{\"succFn\":\"missing\",\"targetFileList\":[\"" + first + "\",\"/no/such.wav\"]}");
        assertEquals("javascript:missing(-2, '')", answer("javascript:missing("));
    }

    @Test
    public void uploadPostsTheFileWithItsFields() throws Exception {
        Path data = TestHost.stubServer();
        File file = new File(app().getCacheDir(), "answer.mp3");
        byte[] content = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), content);
        // Upload endpoint on the local stub server, on the same port the tests start it with.
        String api = "http://127.0.0.1:" + System.getProperty("stub.port") + "/Player/upload";

        bridge.onUploadFile("{\"succFn\":\"up\",\"apiUrl\":\"" + api + "\",\"pathCode\":\"P7\",\"DestPath\":\"rec/ulju\",\"filename\":\"" + file + "\"}");
        assertEquals("javascript:up(0, 2)", answer("javascript:up("));
        // The stub stores the upload under uploads/ followed by DestPath and the file's name, and
        // writes the form fields beside it as name=value lines in a .fields file.
        Path stored = data.resolve("uploads/rec/ulju/answer.mp3");
        assertArrayEquals(content, Files.readAllBytes(stored));
        List<String> fields = Files.readAllLines(data.resolve("uploads/rec/ulju/answer.mp3.fields"));
        // osType=And is sent although the JSON request does not contain it.
        assertTrue(fields.toString(), fields.contains("pathCode=P7") && fields.contains("DestPath=rec/ulju")
                && fields.contains("filename=" + file) && fields.contains("osType=And"));

        File pcm = new File(app().getCacheDir(), "answer.pcm");
        Files.write(pcm.toPath(), content);
        // Without pathCode or DestPath, the file is stored directly under uploads/.
        bridge.onUploadFile("{\"succFn\":\"raw\",\"apiUrl\":\"" + api + "\",\"filename\":\"" + pcm + "\"}");
        assertEquals("javascript:raw(0, 2)", answer("javascript:raw("));
        assertArrayEquals(content, Files.readAllBytes(data.resolve("uploads/answer.pcm")));

        bridge.onUploadFile("{\"succFn\":\"none\",\"apiUrl\":\"" + api + "\",\"filename\":\"/no/such.mp3\"}");
        // A missing local file answers -2, 0 rather than the 0, 2 of a completed upload.
        assertEquals("javascript:none(-2, 0)", answer("javascript:none("));
    }
}
