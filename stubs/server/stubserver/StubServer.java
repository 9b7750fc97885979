/*
 * Construction reads sample.ts once, notes where each 188-byte packet holds PCR and PES timestamp
 * fields, and derives one block's play time, so the newest block number grows from 1000 with wall
 * time. Requests inside the trailing 600-block window get 262072 bytes, exactly 1394 packets.
 * liveBytes wraps the offset around the sample and adds the pass number times the loop length to
 * each clock, kept to 33 bits. Joined peers are kept per channel in a synchronized map, and both
 * broker calls reply with the seed's range and the channel's other peers.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here. On loopback only it serves:
 * over https, the channel catalogs of servers 2 and 7 (GET /server2/catalog/channels.json and
 * /server7/..., read from catalog-server2.json and catalog-server7.json in the data folder); over
 * http, the channels' streams (GET /live/NAME.ts, the MPEG-TS sample), their logos
 * (GET /logos/NAME.png), and the P2P broker (POST /broker/join, GET /broker/peers) with its live
 * block seed (GET /v1/block/STREAM/BLOCK: blocks of 262072 bytes cut from the sample, looped with
 * its clocks carried on, whose live edge advances at the sample's rate).
 *
 * Run: java stubs/server/stubserver/StubServer.java DATA_DIR WORK_DIR [HTTP_PORT [HTTPS_PORT]]
 * It makes a self-signed certificate for 127.0.0.1 at WORK_DIR/stub.p12 (password "changeit"),
 * which the app's JVM is to trust, and prints its two ports.
 */
public final class StubServer {

    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final int BLOCK_SIZE = 262072;
    private static final int PACKET = 188;
    /** The sample's play time: the committed stubs/data/sample.ts is 8 s long. */
    private static final double SAMPLE_SECONDS = 8.0;
    /** Blocks kept behind the live edge, more than any START_BACK_BLOCKS profile asks. */
    private static final long WINDOW_BLOCKS = 600;
    private static final long FIRST_LATEST_BLOCK = 1000;

    private static final Pattern TEXT_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern NUMBER_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\\d+)");

    private static final long TIMESTAMP_MASK = (1L << 33) - 1;

    private final Path dataDir;
    private final byte[] sample;
    /** Offsets in each packet of the sample of its PCR (flagged 0x100) and PES PTS/DTS fields. */
    private final List<List<Long>> clocks = new ArrayList<>();
    /** How far, in 90 kHz ticks, the clocks move on each pass of the loop. */
    private final long loopTicks;
    private final long startedAtMs = System.currentTimeMillis();
    private final long blockPeriodMs;
    /** channelId to (peerId to announced port). */
    private final Map<String, Map<String, Integer>> peersByChannel = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.sample = Files.readAllBytes(dataDir.resolve("sample.ts"));
        this.loopTicks = indexClocks();
        this.blockPeriodMs = Math.max(1L, Math.round(BLOCK_SIZE * SAMPLE_SECONDS * 1000.0 / sample.length));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Path.of(args[0]), Path.of(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0,
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("STUB_SERVER http=" + server.httpPort() + " https=" + server.httpsPort());
    }

    /** Starts both servers; port 0 takes a free one. */
    public static StubServer start(Path dataDir, Path workDir, int httpPort, int httpsPort) throws Exception {
        StubServer server = new StubServer(dataDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        server.http.createContext("/live/", exchange -> server.sendFile(exchange, "sample.ts", "video/MP2T"));
        server.http.createContext("/logos/", exchange -> server.sendFile(exchange, "logo.png", "image/png"));
        server.http.createContext("/broker/join", server::join);
        server.http.createContext("/broker/peers", server::peers);
        server.http.createContext("/v1/block/", server::block);
        server.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.http.start();

        server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(workDir)));
        server.https.createContext("/", server::catalog);
        server.https.start();
        return server;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static Path keystore(Path workDir) {
        return workDir.resolve("stub.p12");
    }

    private static SSLContext sslContext(Path workDir) throws Exception {
        Path keystore = keystore(workDir);
        if (!Files.exists(keystore)) {
            Files.createDirectories(workDir);
            Process keytool = new ProcessBuilder(
                    Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        // The JDK's own TLS, whatever provider a host (Robolectric puts Conscrypt first) prefers.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private String httpBase() {
        return "http://127.0.0.1:" + httpPort();
    }

    private void catalog(HttpExchange exchange) throws IOException {
        Matcher path = Pattern.compile("^/server(\\d+)/catalog/channels\\.json$").matcher(exchange.getRequestURI().getPath());
        Path file = path.matches() ? dataDir.resolve("catalog-server" + path.group(1) + ".json") : null;
        if (file == null || !Files.exists(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = Files.readString(file).replace("{{HTTP}}", httpBase());
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(dataDir.resolve(name)));
    }

    private long latestBlock() {
        return FIRST_LATEST_BLOCK + (System.currentTimeMillis() - startedAtMs) / blockPeriodMs;
    }

    private void block(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        long latest = latestBlock();
        long id;
        try {
            id = Long.parseLong(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (parts.length != 5 || id < latest - WINDOW_BLOCKS || id > latest) {
            send(exchange, 404, "text/plain", "no such block".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", liveBytes(id * BLOCK_SIZE, BLOCK_SIZE));
    }

    /**
     * Bytes of the endless live stream: the sample looped, its clocks moved on by one sample's
     * length each pass, so the stream's time only goes forward. Offset and length are whole
     * packets.
     */
    private byte[] liveBytes(long offset, int length) {
        byte[] data = new byte[length];
        for (int at = 0; at < length; at += PACKET) {
            long position = offset + at;
            long pass = position / sample.length;
            int packet = (int) (position % sample.length);
            System.arraycopy(sample, packet, data, at, PACKET);
            for (long clock : clocks.get(packet / PACKET)) {
                int field = at + (int) (clock & 0xFF);
                long shift = pass * loopTicks;
                if (clock > 0xFF) {
                    writePcrBase(data, field, readPcrBase(data, field) + shift);
                } else {
                    writeTimestamp(data, field, readTimestamp(data, field) + shift);
                }
            }
        }
        return data;
    }

    /** Finds every clock field of the sample; returns the loop's length in 90 kHz ticks. */
    private long indexClocks() {
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (int p = 0; p + PACKET <= sample.length; p += PACKET) {
            List<Long> fields = new ArrayList<>();
            int flags = sample[p + 3] >> 4 & 0x3;
            int payload = p + 4;
            if ((flags & 0x2) != 0) {
                int adaptation = sample[p + 4] & 0xFF;
                if (adaptation > 0 && (sample[p + 5] & 0x10) != 0) fields.add(0x100L | 6);
                payload = p + 5 + adaptation;
            }
            boolean unitStart = (sample[p + 1] & 0x40) != 0;
            if ((flags & 0x1) != 0 && unitStart && payload + 14 <= p + PACKET
                    && sample[payload] == 0 && sample[payload + 1] == 0 && sample[payload + 2] == 1) {
                int timestamps = sample[payload + 7] >> 6 & 0x3;
                if ((timestamps & 0x2) != 0) {
                    fields.add((long) (payload + 9 - p));
                    long pts = readTimestamp(sample, payload + 9);
                    first = Math.min(first, pts);
                    last = Math.max(last, pts);
                }
                if (timestamps == 0x3 && payload + 19 <= p + PACKET) fields.add((long) (payload + 14 - p));
            }
            clocks.add(fields);
        }
        // One 25 fps frame after the last timestamp, the next pass begins.
        return first == Long.MAX_VALUE ? 0 : last - first + 3600;
    }

    private static long readTimestamp(byte[] b, int at) {
        return ((long) (b[at] >> 1 & 0x7) << 30) | ((b[at + 1] & 0xFFL) << 22)
                | ((b[at + 2] & 0xFFL) >> 1 << 15) | ((b[at + 3] & 0xFFL) << 7) | ((b[at + 4] & 0xFFL) >> 1);
    }

    private static void writeTimestamp(byte[] b, int at, long value) {
        value &= TIMESTAMP_MASK;
        b[at] = (byte) ((b[at] & 0xF1) | (value >> 29 & 0x0E));
        b[at + 1] = (byte) (value >> 22);
        b[at + 2] = (byte) ((value >> 14 & 0xFE) | 0x01);
        b[at + 3] = (byte) (value >> 7);
        b[at + 4] = (byte) ((value << 1 & 0xFE) | 0x01);
    }

    private static long readPcrBase(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 25) | ((b[at + 1] & 0xFFL) << 17) | ((b[at + 2] & 0xFFL) << 9)
                | ((b[at + 3] & 0xFFL) << 1) | ((b[at + 4] & 0xFFL) >> 7);
    }

    private static void writePcrBase(byte[] b, int at, long value) {
        value &= TIMESTAMP_MASK;
        b[at] = (byte) (value >> 25);
        b[at + 1] = (byte) (value >> 17);
        b[at + 2] = (byte) (value >> 9);
        b[at + 3] = (byte) (value >> 1);
        b[at + 4] = (byte) ((b[at + 4] & 0x7F) | (value << 7 & 0x80));
    }

    private void join(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = fields(body);
        String peerId = fields.get("peerId");
        String channelId = fields.get("channelId");
        if (!"POST".equals(exchange.getRequestMethod()) || isBlank(peerId) || isBlank(channelId)) {
            sendJson(exchange, 400, "{\"ok\":false,\"error\":\"peerId and channelId are required\"}");
            return;
        }
        String port = fields.getOrDefault("port", "0");
        synchronized (peersByChannel) {
            peersByChannel.computeIfAbsent(channelId, c -> new LinkedHashMap<>()).put(peerId, Integer.parseInt(port));
        }
        String streamId = isBlank(fields.get("streamId")) ? channelId : fields.get("streamId");
        sendJson(exchange, 200, "{\"ok\":true,\"peerId\":" + quote(peerId) + ","
                + swarm(channelId, streamId, peerId) + "}");
    }

    private void peers(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String channelId = query.get("channelId");
        String peerId = query.get("peerId");
        if (isBlank(channelId) || isBlank(peerId)) {
            sendJson(exchange, 400, "{\"ok\":false,\"error\":\"channelId and peerId are required\"}");
            return;
        }
        sendJson(exchange, 200, "{\"ok\":true," + swarm(channelId, channelId, peerId) + "}");
    }

    /** The seed and the other peers of a channel, as JSON members. */
    private String swarm(String channelId, String streamId, String peerId) {
        long latest = latestBlock();
        StringBuilder peers = new StringBuilder();
        synchronized (peersByChannel) {
            for (Map.Entry<String, Integer> peer : peersByChannel.getOrDefault(channelId, Map.of()).entrySet()) {
                if (peer.getKey().equals(peerId)) continue;
                if (peers.length() > 0) peers.append(',');
                peers.append("{\"peerId\":").append(quote(peer.getKey()))
                        .append(",\"channelId\":").append(quote(channelId))
                        .append(",\"streamId\":").append(quote(streamId))
                        .append(",\"ip\":\"127.0.0.1\",\"port\":").append(peer.getValue())
                        .append(",\"uploadEnabled\":true}");
            }
        }
        return "\"channelId\":" + quote(channelId) + ",\"streamId\":" + quote(streamId)
                + ",\"seeds\":[{\"type\":\"http\",\"url\":" + quote(httpBase() + "/v1/block")
                + ",\"oldestBlock\":" + (latest - WINDOW_BLOCKS) + ",\"latestBlock\":" + latest
                + ",\"blockSize\":" + BLOCK_SIZE + "}],\"peers\":[" + peers + "],\"ttlSeconds\":30";
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher text = TEXT_FIELD.matcher(json);
        while (text.find()) fields.put(text.group(1), text.group(2));
        Matcher number = NUMBER_FIELD.matcher(json);
        while (number.find()) fields.put(number.group(1), number.group(2));
        return fields;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
