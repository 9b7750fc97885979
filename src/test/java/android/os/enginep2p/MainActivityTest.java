/*
 * Robolectric tests of the main activity for server index 7, covering playback of the engine's
 * channel, the channel list panel, the diagnostics dialog with its export and delete, the engine
 * backends, and the telemetry counters. `setUp` saves a two-channel catalog and turns off touch
 * mode. `start` builds the activity and drives it to resumed, and `tearDown` destroys it. The
 * helpers read the player's current URI and readiness from the `PlayerView`, send key presses, and
 * reach the private `tvListener` by reflection so tests can inject engine callbacks. The default
 * channel URL comes from the `enginep2p.server7.channel` system property, which some tests swap
 * only around `start`.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.enginep2p.catalog.ChannelCatalogStore;
import android.os.enginep2p.dialog.DiagnosticsTelemetryStore;
import android.os.enginep2p.item.ChannelBinItem;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.tvbus.engine.TVListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(EngineTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Without touch mode, list rows can take D-pad focus, which the `hasFocus` check in the
        // channel list test needs.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The second channel has an empty logo URL, and its row is still expected to show its
        // name.
        ChannelCatalogStore.save(context, 7, Arrays.asList(
                new ChannelBinItem(TestHost.httpBase() + "/logos/canal-sete.png",
                        TestHost.httpBase() + "/live/canal-sete.ts", "Canal Sete"),
                new ChannelBinItem("", TestHost.httpBase() + "/live/sete-esportes.ts", "Sete Esportes")));
    }

    @After
    public void tearDown() {
        // `controller` is null when a test never called `start`. After destroy, the host runs
        // another 100 ms.
        if (controller != null) controller.pause().stop().destroy();
        TestHost.run(100);
    }

    private MainActivity start(Intent extras) {
        // `EXTRA_SERVER_INDEX` is put after `putExtras`, so index 7 wins over any same key in the
        // caller's extras.
        Intent intent = new Intent(context, MainActivity.class).putExtras(extras)
                .putExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, 7);
        // `setup()` drives the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static String playing(MainActivity main) {
        Player player = ((PlayerView) main.findViewById(R.id.playerView)).getPlayer();
        // Returns null both when no player is attached and when it has no current item. Otherwise
        // it returns the item's URI as text.
        return player == null || player.getCurrentMediaItem() == null ? null
                : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static boolean ready(MainActivity main) {
        Player player = ((PlayerView) main.findViewById(R.id.playerView)).getPlayer();
        return player != null && player.getPlaybackState() == Player.STATE_READY;
    }

    private static void press(MainActivity main, int keyCode) {
        // Sends both halves of the key press, then lets 300 ms run so the activity can react.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestHost.run(300);
    }

    private static TVListener registeredListener(MainActivity main) throws Exception {
        // Reads the private `tvListener` field by name, so renaming that field breaks these tests
        // at run time.
        Field field = MainActivity.class.getDeclaredField("tvListener");
        field.setAccessible(true);
        return (TVListener) field.get(main);
    }

    @Test
    public void engineAuthStartsTheDefaultChannelWhichPlaysAndIsRecorded() {
        // Reading the count before `start` lets the check below be relative, whatever the store
        // already holds.
        int prepared = DiagnosticsTelemetryStore.get(context).snapshot().preparedCount;
        MainActivity main = start(new Intent());

        TestHost.runUntil(() -> ready(main), 15_000);
        assertEquals(System.getProperty("enginep2p.server7.channel"), playing(main));
        DiagnosticsTelemetryStore.Snapshot snapshot = DiagnosticsTelemetryStore.get(main).snapshot();
        // The channel key is the lowercase hex of the channel URL's `String.hashCode()`.
        assertEquals(Integer.toHexString(System.getProperty("enginep2p.server7.channel").hashCode()),
                snapshot.channelKey);
        assertEquals(prepared + 1, snapshot.preparedCount);
        assertEquals("READY", snapshot.exoState);
        // The first READY is reported with the player's state.
        assertTrue(ShadowLog.getLogsForTag("binp2p-core").stream()
                .anyMatch(log -> log.msg.startsWith("P1K_FREEZE_EXO event=8 state=" + Player.STATE_READY + " ")));
    }

    @Test
    public void channelListShowsTheCatalogStartsTheChosenChannelAndHidesOnBack() {
        MainActivity main = start(new Intent());
        View panel = main.findViewById(R.id.channel_panel);
        ListView list = main.findViewById(R.id.rv);

        // The center key opens the panel and focuses the first row. Rows are numbered from 1, and
        // each logo URL is kept as a view tag.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View first = list.getChildAt(0);
        assertTrue(first.hasFocus());
        assertEquals("1", ((TextView) first.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("Canal Sete", ((TextView) first.findViewById(R.id.tv_movie_title)).getText().toString());
        assertEquals(TestHost.httpBase() + "/logos/canal-sete.png", first.findViewById(R.id.iv_movie).getTag(R.id.tag_logo_url));
        assertEquals("Sete Esportes",
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_movie_title)).getText().toString());

        // Choosing a row hides the panel at once. Playback of that row's URL and the telemetry
        // channel name follow.
        list.getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        TestHost.runUntil(() -> (TestHost.httpBase() + "/live/sete-esportes.ts").equals(playing(main)), 10_000);
        assertEquals("Sete Esportes", DiagnosticsTelemetryStore.get(main).snapshot().channelName);

        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Back hides the open panel and is consumed, so the activity keeps running.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void diagnosticsShowTheChannelExportDeleteAndClose() {
        MainActivity main = start(new Intent());
        TestHost.runUntil(() -> ready(main), 15_000);

        // D-pad down opens the diagnostics dialog as the fragment tagged
        // `live_diagnostics_dialog`. The channel started by the engine is shown as "Canal
        // automático".
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("live_diagnostics_dialog");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.diagChannel)).getText().toString().startsWith("Canal automático"));
        assertEquals("READY", ((TextView) dialog.findViewById(R.id.diagExoState)).getText().toString());

        // Export starts a chooser whose wrapped `ACTION_SEND` intent carries the telemetry as JSON
        // text.
        dialog.findViewById(R.id.btnDiagExport).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"channel_name\":\"Canal automático\""));

        int starts = DiagnosticsTelemetryStore.get(main).snapshot().tvBusStarts;
        assertTrue(starts > 0);
        // Delete first asks for confirmation. The counters stay unchanged until the positive
        // button is pressed, and then `tvBusStarts` drops to 0.
        dialog.findViewById(R.id.btnDiagDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(starts, DiagnosticsTelemetryStore.get(main).snapshot().tvBusStarts);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.run(200);
        assertEquals(0, DiagnosticsTelemetryStore.get(main).snapshot().tvBusStarts);

        // Close removes the fragment itself, not just the dialog, so the next D-pad down makes a
        // new one.
        dialog.findViewById(R.id.btnDiagClose).performClick();
        TestHost.run(200);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("live_diagnostics_dialog"));

        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Dialog again = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("live_diagnostics_dialog")).getDialog();
        // Back closes the dialog without finishing the activity.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.run(200);
        assertFalse(again.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void native1BackendStartsTheChannelAfterADelayWithoutAuth() {
        // With the `native1` backend nothing plays during the first 2 s, and then the default
        // channel plays.
        MainActivity main = start(new Intent().putExtra("c7_engine_backend", "native1"));

        TestHost.run(2_000);
        assertNull(playing(main));
        TestHost.runUntil(() -> ready(main), 15_000);
        assertEquals(System.getProperty("enginep2p.server7.channel"), playing(main));
    }

    @Test
    public void native1BackendTakesTheTvbusOverrideAsTarget() {
        MainActivity main = start(new Intent().putExtra("c7_engine_backend", "native1")
                .putExtra("c7r1p_tvbus_override", "tvbus://sete"));

        TestHost.run(3_000);
        assertEquals(Integer.toHexString("tvbus://sete".hashCode()),
                DiagnosticsTelemetryStore.get(main).snapshot().channelKey);
        assertNull(playing(main));
    }

    @Test
    public void diagnosticsShowAndExportTheEngineP2pSnapshot() throws Exception {
        MainActivity main = start(new Intent());
        TestHost.runUntil(() -> ready(main), 15_000);
        // The engine's part, answering as the engine would: one peer connected, one not.
        String[] answer = {"{\"originator_rx_bps\":-5,\"peer_rx_bps\":250000,\"peer_tx_bps\":-1,"
                + "\"connected_peers\":1,\"useful_peers\":1,\"originator_connected\":true,\"peers\":["
                + "{\"id\":\"ab<cd1234efgh56>78\",\"connected\":true,\"rx_bps\":250000},"
                + "{\"id\":\"offline-peer-0001\",\"connected\":false}]}"};
        // The stub stands in for the engine's diagnostics provider. It reads `answer[0]` on each
        // call, so the test can change the reply later.
        DiagnosticsTelemetryStore.P2pDiagnosticsProvider engine = new DiagnosticsTelemetryStore.P2pDiagnosticsProvider() {
            @Override public boolean setEnabled(boolean enabled) { return true; }
            @Override public String getSnapshotJson() { return answer[0]; }
        };
        DiagnosticsTelemetryStore telemetry = DiagnosticsTelemetryStore.get(main);
        telemetry.setP2pDiagnosticsProvider(engine);
        try {
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
            Dialog dialog = ((DialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("live_diagnostics_dialog")).getDialog();
            assertEquals("1", text(dialog, R.id.diagConnectedPeers));
            // Negative rates such as -5 and -1 are shown as "0 Mbps". The peer rate 250000 is
            // bytes per second: 250000 × 8 / 1,000,000 gives "2.00 Mbps".
            assertEquals("0 Mbps", text(dialog, R.id.diagOriginatorRate));
            assertEquals("2.00 Mbps", text(dialog, R.id.diagPeerRate));
            assertEquals("0 Mbps", text(dialog, R.id.diagUploadRate));

            dialog.findViewById(R.id.btnDiagExport).performClick();
            Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            JSONArray peers = new JSONObject(share.getStringExtra(Intent.EXTRA_TEXT))
                    .getJSONObject("p2p_live").getJSONArray("peers");
            // The export keeps only the connected peer. Its id is cut to the first and last four
            // letters or digits around an ellipsis: "ab<cd1234efgh56>78" becomes "abcd…5678".
            assertEquals(1, peers.length());
            assertEquals("abcd\u20265678", peers.getJSONObject(0).getString("id"));

            View topology = dialog.findViewById(R.id.diagPeerTopology);
            View window = dialog.getWindow().getDecorView();
            // Measuring, laying out and drawing the topology view at the window's size runs its
            // drawing code on this snapshot. The test passes as long as no exception is thrown.
            topology.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            topology.layout(0, 0, window.getWidth(), window.getHeight());
            topology.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888)));

            // A cut-off JSON reply must not crash the refresh. After 3,300 ms the peer fields show
            // an em dash.
            answer[0] = "{\"connected_peers\":";
            TestHost.run(3_300);
            assertEquals("\u2014", text(dialog, R.id.diagConnectedPeers));
            assertEquals("\u2014", text(dialog, R.id.diagPeerRate));
        } finally {
            // The store is shared through `get`, so the stub provider is removed even when an
            // assertion fails.
            telemetry.clearP2pDiagnosticsProvider(engine);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aChannelThatCannotLoadCountsAsOnePlayerError() {
        String channel = System.getProperty("enginep2p.server7.channel");
        // The property is swapped only while the activity starts and is restored in `finally`, so
        // later tests see the original channel.
        System.setProperty("enginep2p.server7.channel", TestHost.httpBase() + "/missing/channel.ts");
        MainActivity main;
        try {
            main = start(new Intent());
        } finally {
            System.setProperty("enginep2p.server7.channel", channel);
        }
        DiagnosticsTelemetryStore telemetry = DiagnosticsTelemetryStore.get(main);
        // The player retries every 2 s before it gives up.
        TestHost.run(5_000);
        // No error is counted during the first 5 s. The retries end in exactly one counted error,
        // a bad HTTP status.
        assertEquals(0, telemetry.snapshot().playerErrors);
        TestHost.runUntil(() -> telemetry.snapshot().playerErrors > 0, 20_000);
        TestHost.run(500);
        assertEquals(1, telemetry.snapshot().playerErrors);
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", telemetry.snapshot().lastPlayerError);
    }

    @Test
    public void sessionTokenChangeWhileBufferingRestartsTheChannel() throws Exception {
        // The channel's server holds the first connection silent and answers the next with the sample.
        AtomicInteger connections = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor lets the second connection be served while the first handler is still
        // blocked on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/live/", exchange -> {
            // `try (exchange)` closes the exchange on every path, including the held connection
            // once the latch opens.
            try (exchange) {
                if (connections.getAndIncrement() == 0) {
                    done.await();
                    return;
                }
                // The sample is read from a path relative to the working directory, so the tests
                // must run from the project root.
                byte[] sample = Files.readAllBytes(Path.of("stubs", "data", "sample.ts"));
                exchange.sendResponseHeaders(200, sample.length);
                exchange.getResponseBody().write(sample);
            } catch (InterruptedException ignored) { }
        });
        server.start();
        try {
            String channel = System.getProperty("enginep2p.server7.channel");
            String stalled = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stalled.ts";
            System.setProperty("enginep2p.server7.channel", stalled);
            MainActivity main;
            try {
                main = start(new Intent());
            } finally {
                System.setProperty("enginep2p.server7.channel", channel);
            }
            TestHost.runUntil(() -> stalled.equals(playing(main)), 10_000);
            TestHost.run(300);
            DiagnosticsTelemetryStore telemetry = DiagnosticsTelemetryStore.get(main);
            int changes = telemetry.snapshot().sessionTokenChanges;
            int restarts = telemetry.snapshot().nativeRestarts;
            // The first connection is silent, so the player is still buffering when the session
            // token changes.
            assertFalse(ready(main));

            // A new `SESSION_CHANGE_SEQ` counts one token change and one native restart.
            registeredListener(main).onInfo("{\"SESSION_TOKEN_CHANGED\":true,\"SESSION_CHANGE_SEQ\":4}");
            TestHost.run(300);
            assertEquals(changes + 1, telemetry.snapshot().sessionTokenChanges);
            assertEquals(restarts + 1, telemetry.snapshot().nativeRestarts);

            // The same sequence again is no new change.
            registeredListener(main).onInfo("{\"SESSION_TOKEN_CHANGED\":true,\"SESSION_CHANGE_SEQ\":4}");
            TestHost.run(300);
            assertEquals(changes + 1, telemetry.snapshot().sessionTokenChanges);

            // The restarted player reads the next connection and ends the recovery when ready.
            TestHost.runUntil(() -> ready(main), 15_000);
            TestHost.run(100);
            // Reaching READY after the restart ends the recovery and records its duration.
            assertTrue(telemetry.snapshot().lastNativeRecoveryMs >= 0);
            assertTrue(telemetry.snapshot().longestNativeRecoveryMs >= 0);

            // A higher sequence number is a new change again.
            registeredListener(main).onInfo("{\"SESSION_TOKEN_CHANGED\":true,\"SESSION_CHANGE_SEQ\":5}");
            TestHost.run(300);
            assertEquals(changes + 2, telemetry.snapshot().sessionTokenChanges);
        } finally {
            // Opening the latch releases the held handler thread before the server stops.
            done.countDown();
            server.stop(0);
        }
    }

    @Test
    public void preparedPayloadsGiveThePlayerTheirHttpUrl() throws Exception {
        MainActivity main = start(new Intent());
        TestHost.runUntil(() -> playing(main) != null, 10_000);
        TVListener listener = registeredListener(main);
        String base = TestHost.httpBase() + "/live/";

        // A URL nested under `data.hls` is played.
        listener.onPrepared("{\"data\":{\"hls\":\"" + base + "nested.ts\"}}");
        TestHost.runUntil(() -> (base + "nested.ts").equals(playing(main)), 5_000);
        // When a payload has both fields, `url` wins over `hls`.
        listener.onPrepared("{\"url\":\"" + base + "url.ts\",\"hls\":\"" + base + "hls.ts\"}");
        TestHost.runUntil(() -> (base + "url.ts").equals(playing(main)), 5_000);
        // A bare URL string is played as is.
        listener.onPrepared(base + "plain.ts");
        TestHost.runUntil(() -> (base + "plain.ts").equals(playing(main)), 5_000);
        listener.onPrepared("{\"http\":\"\",\"port\":8902}");
        listener.onPrepared("tvbus://not-playable");
        TestHost.run(500);
        assertEquals(base + "plain.ts", playing(main));
        assertNotNull(main.findViewById(R.id.playerView));
    }
}
