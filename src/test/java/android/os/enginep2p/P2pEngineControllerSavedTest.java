/*
 * Drives the saved engine controller against a test broker and records every listener callback as
 * a string. The first test restarts the controller before the first join is answered, waits for
 * the prepared local URL, and plays it in ExoPlayer with a passthrough decoder. It then checks
 * that the broker's peer list was queried at least twice within 7.5 s of the start, and that a
 * stop frees the port. The second test rewrites the join reply to a window the stub cannot serve,
 * and expects a restart of the engine and no prepared event.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(EngineTestRunner.class)
public class P2pEngineControllerSavedTest {

    /**
     * A copy-on-write list lets the waiting lambdas read events while callbacks add them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final P2pEngineControllerSaved controller =
            new P2pEngineControllerSaved(RuntimeEnvironment.getApplication());

    {
        controller.setListener(new P2pEngineControllerSaved.Listener() {
            @Override
            public void onPrepared(String localUrl) {
                events.add("prepared " + localUrl);
            }

            @Override
            public void onState(String state) {
                events.add(state);
            }

            @Override
            public void onError(String message) {
                events.add("error " + message);
            }
        });
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    /**
     * Robolectric has no media codecs; without any, ExoPlayer selects no track and ends a live
     * stream at once. This one passes video samples through, so the player buffers and plays.
     */
    private static void installDecoders() {
        String name = "passthrough.video";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The decoder copies each input buffer straight to output, with 100,000-byte buffers on
        // both sides.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // ExoPlayer remembers the codecs it saw in earlier tests.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void servesThePreparedStreamToExoPlayerAndRefreshesPeers() throws Exception {
        // The identity transform passes the broker's join reply through unchanged. Closing the
        // broker ends the test server.
        try (TestBroker broker = new TestBroker(join -> join)) {
            long started = System.currentTimeMillis();
            // Started again before the first join is answered: only the new join starts the engine.
            controller.start();
            controller.stop();
            controller.start();
            TestHost.runUntil(() -> events.contains("prepared " + EngineSetup.streamUrl()), 20_000);
            // Only the restarted join may produce events. The list must begin with the `STOPPED`
            // of the stop between the two starts.
            assertEquals(List.of("STOPPED", "STARTING", "BROKER_JOIN", "ENGINE_START", "PREPARED"), events.subList(0, 5));

            installDecoders();
            ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
            try {
                player.setMediaItem(MediaItem.fromUri(EngineSetup.streamUrl()));
                player.prepare();
                player.play();
                TestHost.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 20_000);
            } finally {
                player.release();
            }

            // Tops the elapsed time up to 7.5 s from the start. If 5,000 ms have passed it waits
            // 2,500, and `max` keeps the wait at 0 once more has passed.
            TestHost.run(Math.max(0, 7_500 - (System.currentTimeMillis() - started)));
            assertTrue(broker.peerQueries.get() >= 2);
        }

        // The final event must be `STOPPED`, and `EngineSetup.PORT` must be free again afterwards.
        controller.stop();
        TestHost.run(100);
        assertEquals("STOPPED", events.get(events.size() - 1));
        TestHost.assertPortFreed(EngineSetup.PORT);
    }

    @Test
    public void aLostSequenceRestartsTheEngine() throws Exception {
        // A seed window the stub does not hold: every block fails until the sequence is lost.
        try (TestBroker broker = new TestBroker(join -> join.replaceAll("\"latestBlock\":\\d+", "\"latestBlock\":90000000"))) {
            controller.start();
            TestHost.runUntil(() -> events.contains("RESTARTING"), 90_000);
            // Waits for an `ENGINE_START` that comes after the first `RESTARTING`, which shows the
            // engine started again.
            TestHost.runUntil(() -> events.lastIndexOf("ENGINE_START") > events.indexOf("RESTARTING"), 5_000);
            assertTrue(events.stream().noneMatch(e -> e.startsWith("prepared")));
        }
    }
}
