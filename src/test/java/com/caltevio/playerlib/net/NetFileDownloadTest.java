/*
 * A local JDK HttpServer on a free port serves two bodies whose size is not announced, /chunked
 * with 5000 bytes and /empty with none. Each download runs NetFileDownload from a fresh
 * PopModalActivity, records every progress value, and waits for onFinish. The test then compares
 * the saved file with the served bytes and checks that each progress value is a whole number from
 * 0 to 100.
 */
package com.caltevio.playerlib.net;

import static com.caltevio.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caltevio.TestHost;
import com.caltevio.playerlib.PopModalActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads, as the start screen fetches the player, of bodies whose length is not given ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class NetFileDownloadTest {

    /**
     * Filled with 'z' in setUp; served as the chunked body and compared byte for byte with the
     * saved file.
     */
    private final byte[] zip = new byte[5000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(zip, (byte) 'z');
        // Port 0 lets the system pick a free port, which download() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chunked", exchange -> {
            // With this server a length of 0 means chunked transfer, so the client gets no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip);
            }
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 means no body at all, and closing the exchange ends the response at
            // once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void chunkedAndEmptyBodiesAreSavedWithoutBadPercentages() throws Exception {
        List<String> percents = new ArrayList<>();
        assertArrayEquals(zip, Files.readAllBytes(Paths.get(download("/chunked", percents))));
        for (String percent : percents) {
            // The whole list goes into the failure message, so a stray value shows in context.
            assertTrue(percents.toString(), Integer.parseInt(percent) >= 0 && Integer.parseInt(percent) <= 100);
        }
        // The empty body must still end in a saved file, of zero bytes.
        assertEquals(0, Files.size(Paths.get(download("/empty", percents))));
    }

    private String download(String path, List<String> percents) throws InterruptedException {
        PopModalActivity host = Robolectric.buildActivity(PopModalActivity.class,
                new Intent(app(), PopModalActivity.class)).setup().get();
        String[] saved = new String[1];
        // One-element arrays let the anonymous listener pass results to the polling lambda.
        boolean[] finished = {false};
        new NetFileDownload(host, new NetInterface.OnFileFinish() {
            @Override
            public void onFinish(String filepath) {
                saved[0] = filepath;
                finished[0] = true;
            }

            @Override
            public void onProgressUpdate(String... values) {
                // Only the first value of each progress update is recorded.
                percents.add(values[0]);
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + path);
        TestHost.waitUntil(() -> finished[0]);
        // onFinish sets finished together with saved, so this catches a finish that came without a
        // path.
        assertTrue(path, saved[0] != null);
        return saved[0];
    }
}
