/*
 * Tests BinP2P's lifecycle around a blocking run(). After create, init and setListener, run is
 * called on its own thread. It reports inited, start and, after quit, stop to the listener in that
 * order, and returns 0. Without a listener, the same events go only to the log under the BinP2P
 * tag.
 */
package com.example.binp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.enginep2p.EngineTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(EngineTestRunner.class)
public class BinP2PTest {

    @Test
    public void runReportsStartAndStopsAfterQuit() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        BinP2P engine = new BinP2P();
        engine.create();
        engine.setListener(new BinP2P.Listener() {
            @Override
            public void onInited(String msg) {
                events.add("inited");
            }

            @Override
            public void onStart(String msg) {
                events.add("start");
            }

            @Override
            public void onStop(String msg) {
                events.add("stop");
            }
        });

        // 64L << 20 is 64 MB, and init is expected to return 0.
        assertEquals(0, engine.init("/tmp/binp2p.conf", "", 0, 64L << 20, 8, 1));
        AtomicInteger result = new AtomicInteger(-99);
        // run blocks until quit, so it runs on a separate thread. The result starts at -99 to show
        // whether run returned at all.
        Thread run = new Thread(() -> result.set(engine.run()));
        run.start();
        while (!events.contains("start")) Thread.sleep(10);
        assertTrue(run.isAlive());

        engine.quit();
        // join waits at most five seconds, so the result check fails if run has not returned by
        // then.
        run.join(5_000);
        assertEquals(0, result.get());
        assertEquals(List.of("inited", "start", "stop"), events);
        assertEquals(0, engine.getPlayPort());
        // destroy is called a second time to check that a repeated call does not throw.
        engine.destroy();
        engine.destroy();
    }

    @Test
    public void withoutAListenerEventsAreOnlyLogged() {
        BinP2P engine = new BinP2P();
        engine.create();

        assertEquals(0, engine.init("", "", 0, 0, 0, 0));
        assertTrue(ShadowLog.getLogsForTag("BinP2P").stream().anyMatch(log -> log.msg.startsWith("Inited ")));
        engine.destroy();
    }
}
