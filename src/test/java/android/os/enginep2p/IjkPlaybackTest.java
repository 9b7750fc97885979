/*
 * Drives ExoplayerManagerSaved inside a bare Robolectric activity, with a SurfaceView and a
 * stand-alone view as the loading indicator (reload). What the player opened is read back from its
 * log lines, and time is advanced through TestHost. The tests cover waiting for a surface, refused
 * and failing URLs, the restart when the player never gets ready, and visibility and lifecycle
 * handling.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.enginep2p.player.ExoplayerManagerSaved;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(EngineTestRunner.class)
public class IjkPlaybackTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity, views and
     * player; tearDown releases the player.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SurfaceView surface = new SurfaceView(activity);
    private final View reload = new View(activity);
    private final ExoplayerManagerSaved player = new ExoplayerManagerSaved(activity);

    @After
    public void tearDown() {
        player.releaseAll();
    }

    private void createSurface() {
        // Robolectric's fake holder never creates a surface on its own; calling surfaceCreated on
        // each registered callback stands in for that, and the player waits for it before opening.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** What the IJK player was asked to open, in order. */
    private static List<String> opened() {
        // The matching depends on this exact message prefix and tag; a change to that log text
        // leaves the list empty.
        return ShadowLog.getLogsForTag("IJKLiveManager").stream()
                .map(log -> log.msg)
                .filter(msg -> msg.startsWith("▶ IJK DIRECT play: "))
                .map(msg -> msg.substring("▶ IJK DIRECT play: ".length()))
                .collect(Collectors.toList());
    }

    @Test
    public void aUrlWaitsForTheSurfaceThenPlaysAndHidesTheLoaderAndReplaysAtTheEnd() {
        String url = TestHost.httpBase() + "/live/ijk.ts";
        player.attachViews(surface, reload);

        player.playUrl(url);
        TestHost.run(300);
        // With no surface yet, nothing opens after 300 ms, while the loading view already shows.
        assertTrue(opened().isEmpty());
        assertEquals(View.VISIBLE, reload.getVisibility());

        createSurface();
        TestHost.runUntil(() -> reload.getVisibility() == View.GONE, 5_000);
        assertEquals(url, opened().get(0));
        // A second open of the same URL after the first shows the stream being replayed once it
        // ends.
        TestHost.runUntil(() -> opened().size() >= 2, 5_000);
        assertEquals(url, opened().get(1));
    }

    @Test
    public void urlsAreRefusedOrReportedWhenTheyCannotPlay() {
        player.attachViews(surface, reload);
        createSurface();

        // A blank URL is refused at once: nothing opens, and the loader stays hidden.
        player.playUrl("  ");
        assertTrue(opened().isEmpty());
        assertEquals(View.GONE, reload.getVisibility());

        // Nothing listens on port 1, so the open fails. The loader shows at once and hides after
        // IjkOnlyPlayer logs the error.
        player.playUrl("http://127.0.0.1:1/live/closed.ts");
        assertEquals(View.VISIBLE, reload.getVisibility());
        TestHost.runUntil(() -> reload.getVisibility() == View.GONE, 5_000);
        assertTrue(ShadowLog.getLogsForTag("IjkOnlyPlayer").stream().anyMatch(log -> log.msg.startsWith("❌ IJK_ERROR")));

        // Remote http goes through the IJK http hook; local streams are opened as they are.
        player.restartSameUrl("overtaken");
        player.playUrl("http://channels.enginep2p.invalid/live/remote.ts");
        assertEquals("ijkhttphook:http://channels.enginep2p.invalid/live/remote.ts", opened().get(1));
        player.playLocalP2p();
        assertEquals(EngineSetup.streamUrl(), opened().get(2));
        TestHost.run(1_000);
        // Index 0 is the closed URL, 1 the remote one and 2 the local stream; a fourth open would
        // mean the queued restart ran after being overtaken.
        assertEquals("a restart that another URL overtook is dropped", 3, opened().size());
    }

    @Test
    public void noReadyEventWithinTwelveSecondsRestartsTheUrl() throws Exception {
        // The server accepts connections and never answers, so the player never gets ready; each
        // accepted socket marks one open attempt.
        List<Socket> connections = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) connections.add(silent.accept());
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptor.start();
            player.attachViews(surface, reload);
            createSurface();

            player.playUrl("http://127.0.0.1:" + silent.getLocalPort() + "/live/silent.ts");
            TestHost.run(11_000);
            // One connection at 11 s and a second by 14 s place the restart between those times.
            assertEquals(1, connections.size());
            TestHost.runUntil(() -> connections.size() == 2, 3_000);
            assertEquals(View.VISIBLE, reload.getVisibility());
        }
    }

    @Test
    public void lifecycleCallsPauseResumeAndRelease() {
        String url = TestHost.httpBase() + "/live/lifecycle.ts";
        player.attachViews(surface, reload);
        createSurface();

        // While the page is hidden, the surface is made invisible and playUrl holds the URL until
        // onResume opens it.
        player.setPageVisible(false);
        assertEquals(View.INVISIBLE, surface.getVisibility());
        player.playUrl(url);
        TestHost.run(300);
        assertTrue("a hidden page plays nothing", opened().isEmpty());

        player.onResume();
        TestHost.runUntil(() -> opened().size() == 1, 5_000);
        assertEquals(View.VISIBLE, surface.getVisibility());

        player.onPause();
        player.stopPlayback();
        assertEquals(View.GONE, reload.getVisibility());

        player.releaseAll();
        assertEquals(View.GONE, surface.getVisibility());
        // After releaseAll, neither onResume nor a restart opens anything; the count stays at the
        // one open from before.
        player.onResume();
        player.restartSameUrl("after_release");
        TestHost.run(1_000);
        assertEquals("nothing replays after releaseAll", 1, opened().size());
    }
}
