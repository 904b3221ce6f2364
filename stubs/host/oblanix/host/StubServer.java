/*
 * Stand-in server: it replaces, on this machine, the outside web hosts the app talks to and that
 * cannot be reached here - the tracks' web host (/files/...), a podcast feed (/feed.xml) and a live
 * internet radio station in SHOUTcast v1 style (/live stream and /7.html status page). It is a
 * stand-in only; all content is generated locally (sine tones, a fixed two-episode feed).
 */
package oblanix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small HTTP server standing in for the track host, the podcast feed and the live radio station.
 */
public class StubServer {

    /** Port the app's track list points at (http://localhost:18056/...). */
    public static final int PORT = 18056;

    private static final int SAMPLE_RATE = 8000;
    private static final int LIVE_FREQUENCY_HZ = 440;
    private static final int LIVE_CHUNK_BYTES = 800;
    private static final long LIVE_CHUNK_MILLIS = 100;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64;
    private static final String WAV_TYPE = "audio/x-wav";

    private final int requestedPort;
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private final Set<HttpExchange> liveExchanges = ConcurrentHashMap.newKeySet();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();

    private volatile String streamTitle = "Stub Station - Morning Tone";
    private volatile String feedMode = "normal";
    private volatile boolean running;
    private volatile int port;
    private HttpServer server;
    private ExecutorService executor;

    /** Creates a server for the given port (0 picks a free one); call {@link #start()}. */
    public StubServer(int port) {
        this.requestedPort = port;
        this.port = port;
    }

    /** Starts listening; several clients are served at once on daemon threads. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        uniqueListeners.clear();
        peakListeners.set(listeners.get());
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    /** Ends all live listener streams and closes the server. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (HttpExchange exchange : liveExchanges) {
            exchange.close();
        }
        executor.shutdownNow();
        server.stop(0);
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Live listeners connected right now. */
    public int currentListeners() {
        return listeners.get();
    }

    /** Sets the live station's current song title. */
    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    /** How many requests arrived for that exact path, e.g. "/feed.xml". */
    public int requestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    /** Feed mode: "normal" (default), "empty" (channel without items) or "broken" (HTTP 500). */
    public void setFeedMode(String mode) {
        feedMode = mode == null ? "normal" : mode;
    }

    /** Builds a WAV file (PCM 8000 Hz, 8-bit unsigned, mono) holding a sine tone. */
    public static byte[] toneWav(int frequencyHz, int seconds) {
        int dataLength = SAMPLE_RATE * seconds;
        byte[] wav = new byte[44 + dataLength];
        System.arraycopy(wavHeader(dataLength), 0, wav, 0, 44);
        fillSine(wav, 44, dataLength, frequencyHz, 0);
        return wav;
    }

    /** Writes a 44-byte RIFF/WAVE header for the given data length. */
    private static byte[] wavHeader(long dataLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44);
        writeAscii(out, "RIFF");
        writeLe(out, 36 + dataLength, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);            // fmt chunk size
        writeLe(out, 1, 2);             // PCM
        writeLe(out, 1, 2);             // mono
        writeLe(out, SAMPLE_RATE, 4);
        writeLe(out, SAMPLE_RATE, 4);   // byte rate
        writeLe(out, 1, 2);             // block align
        writeLe(out, 8, 2);             // bits per sample
        writeAscii(out, "data");
        writeLe(out, dataLength, 4);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeLe(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /** Fills unsigned 8-bit sine samples; firstSample keeps the phase continuous. */
    private static void fillSine(byte[] buf, int offset, int count, int frequencyHz, long firstSample) {
        for (int i = 0; i < count; i++) {
            double t = (double) ((firstSample + i) % SAMPLE_RATE) / SAMPLE_RATE;
            double v = StrictMath.sin(2 * Math.PI * frequencyHz * t);
            buf[offset + i] = (byte) (128 + (int) Math.round(100 * v));
        }
    }

    /** Single entry point: counts the request, then dispatches on the path. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        String method = exchange.getRequestMethod();
        try {
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/7.html")) {
                // The fields follow SHOUTcast v1: current, status, peak, max, unique, bitrate,
                // title. Status here is always 1, online, whether or not anyone streams, and the
                // title is sent unescaped.
                String body = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                        + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ","
                        + streamTitle + "</body></html>";
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.xml")) {
                serveFeed(exchange);
            } else if (path.equals("/files/remote_tone.wav")) {
                send(exchange, 200, WAV_TYPE, toneWav(660, 3));
            } else if (path.equals("/files/episode1.wav")) {
                send(exchange, 200, WAV_TYPE, toneWav(520, 2));
            } else if (path.equals("/files/episode2.wav")) {
                send(exchange, 200, WAV_TYPE, toneWav(780, 2));
            } else if (path.equals("/files/page.html")) {
                String page = "<!DOCTYPE html><html><head><title>Stub page</title></head>"
                        + "<body><p>This is a web page, not audio.</p></body></html>\n";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends a complete response; for HEAD only the headers (with Content-Length). */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The podcast feed, honouring the feed mode. */
    private void serveFeed(HttpExchange exchange) throws IOException {
        String mode = feedMode;
        if ("broken".equals(mode)) {
            send(exchange, 500, "text/plain", "Internal server error\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\"><channel><title>Stub Podcast</title>")
                .append("<description>A stand-in podcast with two short tone episodes.</description>")
                .append("<link>http://localhost:").append(port).append("/</link>\n");
        if (!"empty".equals(mode)) {
            appendItem(xml, 1, "Episode 1: Low Tone", "A two-second 520 Hz tone.", 520,
                    "Mon, 01 Jan 2024 08:00:00 GMT");
            appendItem(xml, 2, "Episode 2: High Tone", "A two-second 780 Hz tone.", 780,
                    "Mon, 08 Jan 2024 08:00:00 GMT");
        }
        xml.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void appendItem(StringBuilder xml, int n, String title, String description, int hz, String date) {
        xml.append("<item><title>").append(title).append("</title>")
                .append("<description>").append(description).append("</description>")
                .append("<enclosure url=\"http://localhost:").append(port).append("/files/episode").append(n)
                .append(".wav\" length=\"").append(toneWav(hz, 2).length).append("\" type=\"")
                .append(WAV_TYPE).append("\"/>")
                .append("<guid isPermaLink=\"false\">stub-podcast-episode-").append(n).append("</guid>")
                .append("<pubDate>").append(date).append("</pubDate></item>\n");
    }

    /** The live station: a never-ending WAV stream written at about real time. */
    private void serveLive(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", WAV_TYPE);
        exchange.getResponseHeaders().set("icy-name", "Stub Station");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        liveExchanges.add(exchange);
        try {
            // A SHOUTcast v1 server answers with an ICY status line and can interleave title
            // metadata through icy-metaint. This one sends plain HTTP and no in-stream metadata,
            // so the title is only on /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Largest data length that still fits a signed 32-bit RIFF size: effectively endless.
            out.write(wavHeader(0x7fffffffL - 36));
            out.flush();
            byte[] chunk = new byte[LIVE_CHUNK_BYTES];
            long sample = 0;
            long next = System.nanoTime();
            while (running) {
                fillSine(chunk, 0, chunk.length, LIVE_FREQUENCY_HZ, sample);
                sample += chunk.length;
                out.write(chunk);
                out.flush();
                next += TimeUnit.MILLISECONDS.toNanos(LIVE_CHUNK_MILLIS);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Client went away or the server is stopping.
        } finally {
            liveExchanges.remove(exchange);
            listeners.decrementAndGet();
        }
    }

    /** Runs the stand-in server on PORT (or args[0]) until the process is ended. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        StubServer stub = new StubServer(port);
        stub.start();
        System.out.println("Stub server listening on http://localhost:" + stub.port + "/");
        Thread.currentThread().join();
    }
}
