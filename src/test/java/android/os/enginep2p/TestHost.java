package android.os.enginep2p;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the stub servers (stubs/server) on loopback, started once per JVM with the
 * app's settings pointed at them, and a main looper that runs in real time.
 */
public final class TestHost {

    private TestHost() {}

    static synchronized void startStubs() throws Exception {
        if (System.getProperty("enginep2p.server7.url") != null) return;
        Path work = Path.of("target", "stub-test");
        StubServer server = StubServer.start(Path.of("stubs", "data"), work, 0, 0);
        System.setProperty("javax.net.ssl.trustStore", StubServer.keystore(work).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        String http = "http://127.0.0.1:" + server.httpPort();
        System.setProperty("enginep2p.broker.url", http);
        for (int index : new int[] {2, 7}) {
            System.setProperty("enginep2p.server" + index + ".channel", http + "/live/server" + index + "-default.ts");
            System.setProperty("enginep2p.server" + index + ".url",
                    "https://127.0.0.1:" + server.httpsPort() + "/server" + index);
        }
    }

    static String httpBase() {
        String channel = System.getProperty("enginep2p.server7.channel");
        return channel.substring(0, channel.indexOf("/live/"));
    }

    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in " + timeoutMs + " ms");
            step();
        }
    }

    /**
     * Fails unless the port can be bound again within a second: a closed listener frees its port
     * once the thread blocked in accept() has left it.
     */
    static void assertPortFreed(int port) {
        runUntil(() -> {
            try (ServerSocket again = new ServerSocket(port)) {
                return true;
            } catch (IOException stillListening) {
                return false;
            }
        }, 1_000);
    }

    /** Lets the main looper's clock catch up with the real one. */
    private static void step() {
        long before = System.nanoTime();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
    }
}
