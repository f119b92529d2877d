/*
 * Runs the StubServer on the stubs/media directory before each test, stops it after, and talks to
 * it over plain HttpURLConnection. One test checks that files are served with their type and
 * length and that an unknown path gives 404. The other reads the 7.html status page, opens a
 * /stream connection, and watches the current count go to 1 and back to 0 while the peak stays at
 * 1. The status count is polled for up to five seconds rather than read once.
 */
package com.torlavel.dennycaknan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavel.dennycaknan.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Checks the stand-in HTTP server (stubs/server) that replaces the remote file, playlist and SHOUTcast servers. */
public class StubServerTest {

    private StubServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 is passed, and every URL is built from getPort, so requests follow whatever port
        // the server reports.
        server = StubServer.start(0, new File("stubs/media"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void servesFilesWithLengthAndType() throws IOException {
        HttpURLConnection connection = open("/files/remote1.wav");
        assertEquals(200, connection.getResponseCode());
        assertEquals("audio/wav", connection.getContentType());
        long expected = new File("stubs/media/remote1.wav").length();
        // The Content-Length header and the number of bytes actually read must both equal the
        // file's size on disk.
        assertEquals(expected, connection.getContentLength());
        assertEquals(expected, readAll(connection.getInputStream()).length);

        HttpURLConnection playlist = open("/files/remote.m3u");
        assertEquals("audio/x-mpegurl", playlist.getContentType());
        String text = new String(readAll(playlist.getInputStream()), "UTF-8");
        // The M3U must list the remote file's URL; this is the playlist that the Playlist build
        // test expands.
        assertTrue(text.contains("http://localhost:8765/files/remote1.wav"));

        assertEquals(404, open("/files/missing.wav").getResponseCode());
    }

    @Test
    public void statusPageCountsOpenStreamConnections() throws Exception {
        String before = status();
        // The page holds seven comma-separated fields; before any stream opens, it starts with
        // current 0, status 1 and peak 0.
        assertTrue(before, before.startsWith("<html><body>0,1,0,"));
        assertEquals(7, fields(before).length);

        HttpURLConnection stream = open("/stream");
        InputStream in = stream.getInputStream();
        byte[] header = new byte[4];
        // Reading the four-byte RIFF header shows that the stream is open and sending before the
        // count is checked.
        assertEquals(4, in.read(header));
        assertEquals("RIFF", new String(header, "US-ASCII"));

        String[] open = fields(pollStatus("1"));
        assertEquals("1", open[0]); // CUR
        assertEquals("1", open[1]); // STATUS
        assertEquals("1", open[2]); // PEAK
        assertEquals("1", open[4]); // UNIQUE

        in.close();
        stream.disconnect();

        // Disconnecting brings the current count back to 0, while the peak stays at 1.
        String[] closed = fields(pollStatus("0"));
        assertEquals("0", closed[0]);
        assertEquals("1", closed[2]); // the peak stays
    }

    /**
     * Re-reads the status page every 100 ms, up to 50 times (about five seconds), until the first
     * field equals wantedCurrent. It then asserts with the page as the message, so a timeout shows
     * what the server reported.
     */
    private String pollStatus(String wantedCurrent) throws Exception {
        String page = status();
        for (int i = 0; i < 50 && !fields(page)[0].equals(wantedCurrent); i++) {
            Thread.sleep(100);
            page = status();
        }
        assertEquals(page, wantedCurrent, fields(page)[0]);
        return page;
    }

    private String status() throws IOException {
        HttpURLConnection connection = open("/7.html");
        assertEquals(200, connection.getResponseCode());
        return new String(readAll(connection.getInputStream()), "UTF-8");
    }

    /**
     * Strips the html wrapper and splits on commas with a limit of 7, so any commas after the
     * sixth stay inside the last field; a page with fewer fields gives a shorter array.
     */
    private static String[] fields(String page) {
        String body = page.replace("<html><body>", "").replace("</body></html>", "");
        return body.split(",", 7);
    }

    /**
     * Connect and read timeouts of 5 seconds make a stuck server fail the test instead of hanging
     * it.
     */
    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Reads the whole stream in 4 KB chunks and closes it; used for files, playlists and status
     * pages.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
