/*
 * Checks the engine controller's broker join through its listener, which records states, errors
 * and a one-line summary of each prepared seed. `startAndWaitForAnswer` starts the controller and
 * waits up to 10 s for a prepared or error event. The tests cover a normal join, three failing
 * joins, a stop that drops a late reply, and the base URL built from a peer's address.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.enginep2p.post.PeerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(EngineTestRunner.class)
public class P2pEngineControllerTest {

    /**
     * A plain list is enough here because the tests read it only after waiting.
     */
    private final List<String> events = new ArrayList<>();
    private final P2pEngineController controller = new P2pEngineController(RuntimeEnvironment.getApplication());

    {
        controller.setListener(new P2pEngineController.Listener() {
            @Override
            public void onPrepared(String seedUrl, String streamId, long oldest, long latest, long blockSize, int port) {
                // Records the block span as `latest - oldest` rather than the two ends.
                events.add("prepared " + seedUrl + " " + streamId + " " + (latest - oldest) + " " + blockSize + " " + port);
            }

            @Override
            public void onError(String message) {
                events.add("error " + message);
            }

            @Override
            public void onState(String state) {
                events.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    private void startAndWaitForAnswer() {
        controller.start();
        // Returns on the first prepared or error event, whichever comes first.
        TestHost.runUntil(() -> events.stream().anyMatch(e -> e.startsWith("prepared") || e.startsWith("error")), 10_000);
    }

    @Test
    public void joinsTheBrokerAndReportsItsSeed() {
        startAndWaitForAnswer();

        assertEquals("STARTING", events.get(0));
        assertEquals("BROKER_JOIN", events.get(1));
        assertEquals("PREPARED", events.get(2));
        // The default test broker yields stream `teste` with a span of 600 blocks, a block size of
        // 262072 and port 8902. The seed URL is the broker base plus `/v1/block`.
        assertEquals("prepared " + EngineSetup.BROKER_BASE_URL + "/v1/block teste 600 262072 8902", events.get(3));
    }

    @Test
    public void refusedUnreachableOrSeedlessJoinsReportAnError() throws Exception {
        // An `ok:false` body is an error even though the HTTP code is 200.
        try (TestBroker refusing = new TestBroker(join -> "{\"ok\":false,\"error\":\"cheio\"}")) {
            startAndWaitForAnswer();
            assertEquals("error Broker JOIN falhou | code=200", events.get(events.size() - 1));
        }
        controller.stop();
        events.clear();
        // The lazy `.*?` matches only up to the first `]`, which empties the seeds list and leaves
        // a join with no valid seed.
        try (TestBroker seedless = new TestBroker(join -> join.replaceAll("\"seeds\":\\[.*?\\]", "\"seeds\":[]"))) {
            startAndWaitForAnswer();
            assertEquals("error Broker JOIN: seed inválido", events.get(events.size() - 1));
        }
        controller.stop();
        events.clear();
        // Port 1 on loopback refuses the connection. `useBroker(null)` in `finally` restores the
        // default broker for later tests.
        TestBroker.useBroker("http://127.0.0.1:1");
        try {
            startAndWaitForAnswer();
            assertTrue(events.get(events.size() - 1).startsWith("error Erro /broker/join"));
        } finally {
            TestBroker.useBroker(null);
        }
    }

    @Test
    public void stopReportsStoppedAndDropsTheLateReply() {
        controller.start();
        controller.stop();
        // Stopping before the reply arrives must report `STOPPED` and drop the reply, so no
        // prepared event follows.
        TestHost.run(2_000);

        assertEquals("STOPPED", events.get(events.size() - 1));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("prepared") || e.equals("PREPARED")));

        // Started again before the first reply: only the new join is answered.
        controller.start();
        controller.stop();
        controller.start();
        TestHost.run(2_000);
        // After start, stop, start, only the second join may report prepared, so exactly one
        // prepared event is counted.
        assertEquals(1, events.stream().filter(e -> e.startsWith("prepared")).count());
    }

    @Test
    public void aPeerAddressGivesItsBaseUrl() {
        PeerInfo peer = new PeerInfo();
        peer.ip = "10.0.0.7";
        peer.port = 8902;
        assertEquals("http://10.0.0.7:8902", peer.getBaseUrl());
        peer.ip = "fe80::1";
        // An IPv6 address is wrapped in brackets so that the port separator stays unambiguous.
        assertEquals("http://[fe80::1]:8902", peer.getBaseUrl());
    }
}
