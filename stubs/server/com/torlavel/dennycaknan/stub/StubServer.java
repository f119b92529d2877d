/*
 * Stand-in for the outside servers the app reaches over HTTP:
 *  - the web servers hosting remote audio files and remote playlists  -> /files/<name> (from stubs/media/)
 *  - a SHOUTcast v1 live radio stream                                  -> /stream (endless sine tone, audio/wav)
 *  - that SHOUTcast server's status page read by MetadataFetchTask     -> /7.html
 *    (<html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG</body></html>)
 * Listener figures on /7.html come from the real /stream connections; MAX, BITRATE and SONG come from
 * stubs/server.properties (keys maxListeners, bitrate, song), looked up next to the media folder.
 *
 * Command line (from the project root, JDK only, single-file source launch):
 *   java stubs/server/com/torlavel/dennycaknan/stub/StubServer.java [port=8765] [mediaDir=stubs/media]
 * In tests: StubServer server = StubServer.start(0, new File("stubs/media")); server.getPort(); server.stop();
 * Binds the loopback address only.
 */
package com.torlavel.dennycaknan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_MEDIA_DIR = "stubs/media";
    public static final String CONFIG_FILE_NAME = "server.properties";

    /** Format of the live stream: 16-bit signed little-endian mono PCM. */
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_HZ = 440;
    /** Stream chunk length in milliseconds; the stream is paced in real time. */
    private static final int CHUNK_MS = 100;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    private final int maxListeners;
    private final int bitrate;
    private final String song;

    private final Object lock = new Object();
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private volatile boolean running = true;

    /** Starts the server on the given port (0 = a free port) serving files from mediaDir. */
    public StubServer(int port, File mediaDir) throws IOException {
        Properties config = loadConfig(new File(mediaDir.getAbsoluteFile().getParentFile(), CONFIG_FILE_NAME));
        this.mediaDir = mediaDir;
        this.maxListeners = intValue(config, "maxListeners", 32);
        this.bitrate = intValue(config, "bitrate", 128);
        this.song = config.getProperty("song", "Stub Radio - Sine Tone");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleStream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleStatus(exchange);
            }
        });
        server.start();
    }

    public static StubServer start(int port, File mediaDir) throws IOException {
        return new StubServer(port, mediaDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL, e.g. http://localhost:8765 */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SHOUTcast v1 status line: CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG */
    public String getStatusLine() {
        synchronized (lock) {
            // STATUS is always 1 in this stub; a real SHOUTcast v1 server reports 0 there when no
            // source is connected.
            return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + bitrate + "," + song;
        }
    }

    // ---- /files/<name> ----

    private void handleFile(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(mediaDir, name);
            if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")
                    || !file.isFile()) {
                sendText(exchange, 404, "text/plain", "Not found: " + name + "\n");
                return;
            }
            long length = file.length();
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            if (length > 0) {
                InputStream in = new FileInputStream(file);
                OutputStream out = exchange.getResponseBody();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            exchange.close();
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    // ---- /stream ----

    private void handleStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (lock) {
            // No listener is ever refused in this stub; a real SHOUTcast server turns listeners
            // away once its maximum is reached.
            currentListeners++;
            if (currentListeners > peakListeners) {
                peakListeners = currentListeners;
            }
            uniqueListeners.add(client);
        }
        try {
            // Request headers are ignored here, so a client asking for Icy-MetaData gets no
            // icy-metaint or in-stream titles, which a real SHOUTcast server sends on request.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // A plain HTTP 200 status line is sent, where a SHOUTcast v1 server answers listeners
            // with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0); // chunked, no end
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            out.flush();
            int samplesPerChunk = SAMPLE_RATE * CHUNK_MS / 1000;
            byte[] chunk = new byte[samplesPerChunk * 2];
            long sample = 0;
            while (running) {
                for (int i = 0; i < samplesPerChunk; i++, sample++) {
                    short value = (short) (Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE) * 8000);
                    chunk[2 * i] = (byte) value;
                    chunk[2 * i + 1] = (byte) (value >> 8);
                }
                out.write(chunk); // throws once the client has gone
                out.flush();
                Thread.sleep(CHUNK_MS);
            }
        } catch (IOException gone) {
            // client disconnected
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** WAV header for an endless stream (sizes set to the maximum). */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1); // PCM
        putShort(h, 22, 1); // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        putAscii(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF - 36);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    // ---- /7.html ----

    private void handleStatus(HttpExchange exchange) throws IOException {
        try {
            sendText(exchange, 200, "text/html", "<html><body>" + getStatusLine() + "</body></html>");
        } finally {
            exchange.close();
        }
    }

    // ---- helpers ----

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Properties loadConfig(File file) {
        Properties config = new Properties();
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    config.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("StubServer: cannot read " + file + ": " + e);
            }
        }
        return config;
    }

    private static int intValue(Properties config, String key, int fallback) {
        String value = config.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File mediaDir = new File(args.length > 1 ? args[1] : DEFAULT_MEDIA_DIR);
        final StubServer stub = start(port, mediaDir);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stub.stop();
            }
        });
        System.out.println("StubServer listening on " + stub.getBaseUrl() + "/ (files from "
                + mediaDir.getAbsolutePath() + ")");
    }
}
