/*
 * Runs a JDK HttpServer on an ephemeral loopback port with two contexts. Join requests are relayed
 * to EngineSetup.BROKER_BASE_URL, and the answer passes through the caller's rewrite. Peer queries
 * are counted and relayed unchanged. Closing stops the server and clears P2pApiClient's cached
 * Retrofit, so the next getService call builds a fresh one.
 */
package android.os.enginep2p;

import android.os.enginep2p.post.P2pApiClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

/**
 * A broker on loopback in front of the stub's: it hands the stub's join answer through a rewrite
 * (to refuse or spoil it), passes peer queries on and counts them. While open, P2pApiClient's
 * shared client points at it.
 */
final class TestBroker implements AutoCloseable {

    /**
     * Incremented before the forward, so a query is counted even if the upstream call throws.
     */
    final AtomicInteger peerQueries = new AtomicInteger();
    private final HttpServer server;

    TestBroker(UnaryOperator<String> joinAnswer) throws Exception {
        // Port 0 lets the system pick a free port; 10 is the backlog of pending connections.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        server.createContext("/broker/join", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The upstream answer is read in full before joinAnswer runs, so the rewrite always
            // sees the complete JSON. The client always gets status 200, whatever upstream
            // returned.
            reply(exchange, joinAnswer.apply(forward("POST", "/broker/join", body)));
        });
        server.createContext("/broker/peers", exchange -> {
            peerQueries.incrementAndGet();
            // The query string is passed on still encoded, exactly as the client sent it.
            reply(exchange, forward("GET", "/broker/peers?" + exchange.getRequestURI().getRawQuery(), null));
        });
        server.start();
        useBroker("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() throws Exception {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
        useBroker(null);
    }

    /** P2pApiClient keeps the base URL of its first call; this starts it over. */
    static void useBroker(String baseUrl) throws Exception {
        Field retrofit = P2pApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        // Setting the static field to null through reflection drops the built instance. getService
        // then builds it again with the new base URL.
        retrofit.set(null, null);
        if (baseUrl != null) P2pApiClient.getService(baseUrl);
    }

    private static String forward(String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(EngineSetup.BROKER_BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // A status of 400 or above has no input stream, so the error body is read instead and
        // relayed as the answer.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, which differs from the string length when the answer
        // holds non-ASCII text.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
