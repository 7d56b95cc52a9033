/*
 * Stand-in for the internet radio station and file host the sample track list names: the .pls/.m3u
 * playlists (/radio.pls, /radio.m3u) that expand into the live stream, the live MP3 stream (/stream),
 * the downloadable remote MP3 with ID3 tags (/track.mp3) and the station's Shoutcast v1 statistics
 * page (/7.html), computed from its own stream listeners and its current song. Plain Java, no Android;
 * run it with `java RadioServer [port]` (default 8765) or start it from a test with port 0.
 */
package com.Minevia.music.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RadioServer {
    private static final int FRAME_LENGTH = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding
    private static final byte[] FRAME = silentFrame();
    private static final byte[] TRACK = buildTrack();
    private static final long FRAME_INTERVAL_MS = 25;
    private static final long MAX_STREAM_MS = TimeUnit.MINUTES.toMillis(5);

    /** The song the station is playing, reported by /7.html. */
    public volatile String songTitle = "Localhost Live, Part 1";

    private final int requestedPort;
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public RadioServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        radio.start();
        System.out.println("Radio stand-in on http://localhost:" + radio.port() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread thread = new Thread(r, "radio-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The number of open /stream connections. */
    public synchronized int listeners() {
        return currentListeners;
    }

    /** The bytes /track.mp3 serves. */
    public static byte[] trackBytes() {
        return TRACK.clone();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String base = "http://localhost:" + port() + "/stream";
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/radio.pls" -> send(exchange, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1="
                        + base + "\nTitle1=Localhost Radio\nLength1=-1\nVersion=2\n"));
                case "/radio.m3u" -> send(exchange, 200, "audio/x-mpegurl",
                        text("#EXTM3U\n#EXTINF:-1,Localhost Radio\n" + base + "\n"));
                case "/track.mp3" -> send(exchange, 200, "audio/mpeg", TRACK);
                case "/7.html" -> send(exchange, 200, "text/html", text(statistics()));
                case "/stream" -> stream(exchange);
                default -> send(exchange, 404, "text/plain", text("Not found\n"));
            }
        }
    }

    private synchronized String statistics() {
        // Status, maximum listeners and bitrate are fixed at 1, 32 and 128 here. A Shoutcast
        // server reports its real status, configured listener limit and stream bitrate.
        return "<html><body>" + currentListeners + ",1," + peakListeners + ",32," + uniqueAddresses.size()
                + ",128," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0); // 0 = chunked
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        long deadline = System.currentTimeMillis() + MAX_STREAM_MS;
        try {
            OutputStream out = exchange.getResponseBody();
            while (running && System.currentTimeMillis() < deadline) {
                // Every frame sent is the same silent one, unlike a station streaming real audio.
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException e) {
            // the client went away: the stream simply ends
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    /** An ID3v2.3 tag (title, artist, album, year) followed by 40 silent frames. */
    private static byte[] buildTrack() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", "Remote Song");
        textFrame(frames, "TPE1", "Remote Artist");
        textFrame(frames, "TALB", "Remote Album");
        textFrame(frames, "TYER", "2024");
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, // version 2.3.0, no flags
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        out.writeBytes(frames.toByteArray());
        for (int i = 0; i < 40; i++) out.writeBytes(FRAME);
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = text.length + 1; // encoding byte + text
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(text);
    }
}
