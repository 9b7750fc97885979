/*
 * Feeds player states and counters for one channel into the DiagnosticsTelemetryStore, then checks
 * the snapshot and the JSON export. Buffering before the first READY counts as startup and is not
 * counted. A later stall counts once, along with its length. Negative dropped-frame counts are
 * ignored, and clearing the channel zeroes the counters but keeps the channel name.
 */
package android.os.enginep2p.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.enginep2p.EngineTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(EngineTestRunner.class)
public class DiagnosticsTelemetryStoreTest {

    @Test
    public void bufferingCountsOnlyStallsAfterTheFirstReady() throws Exception {
        DiagnosticsTelemetryStore store = DiagnosticsTelemetryStore.get(RuntimeEnvironment.getApplication());
        // The nanoTime suffix makes the channel key new on each run.
        store.beginChannel("Canal de teste", "teste/buffering " + System.nanoTime());

        store.recordExoState("BUFFERING");
        store.recordExoState("READY");
        assertEquals(0, store.snapshot().bufferingCount);

        store.recordExoState("BUFFERING");
        // A repeated BUFFERING does not start a second stall, and the 20 ms sleep sets a lower
        // bound on the stall's length.
        store.recordExoState("BUFFERING");
        Thread.sleep(20);
        store.recordExoState("READY");
        DiagnosticsTelemetryStore.Snapshot snapshot = store.snapshot();
        assertEquals(1, snapshot.bufferingCount);
        assertTrue(snapshot.lastBufferingMs >= 20);
        assertEquals(snapshot.lastBufferingMs, snapshot.longestBufferingMs);

        store.recordDroppedFrames(5);
        // The -3 is expected to be ignored, leaving the count at 5.
        store.recordDroppedFrames(-3);
        store.recordPlayerError("ERROR_CODE_IO");
        JSONObject export = new JSONObject(store.exportJson());
        assertEquals("Canal de teste", export.getString("channel_name"));
        assertEquals(5, export.getInt("dropped_frames"));
        assertEquals(1, export.getInt("player_errors"));

        store.clearCurrentChannel();
        assertEquals(0, store.snapshot().bufferingCount);
        assertEquals(0, store.snapshot().droppedFrames);
        assertEquals("Canal de teste", store.snapshot().channelName);
    }
}
