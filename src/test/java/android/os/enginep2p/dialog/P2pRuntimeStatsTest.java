/*
 * Checks that P2pRuntimeStats, once started, writes its figures to the p2p_monitor_stats
 * preferences on a one-second tick driven by the main looper. It also checks that reset and stop
 * clear those figures. Rates are written as text with a unit after a space, so number() parses
 * only the part before the first space.
 */
package android.os.enginep2p.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.enginep2p.EngineTestRunner;
import android.os.enginep2p.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(EngineTestRunner.class)
public class P2pRuntimeStatsTest {

    private static double number(String speed) {
        return Double.parseDouble(speed.substring(0, speed.indexOf(' ')));
    }

    @Test
    public void publishesRatesCacheAndBufferEverySecond() {
        Context context = RuntimeEnvironment.getApplication();
        P2pRuntimeStats stats = P2pRuntimeStats.get(context);
        stats.reset();
        stats.start();
        // The first write comes within 200 ms of start and shows no traffic.
        TestHost.run(200);
        SharedPreferences prefs = context.getSharedPreferences("p2p_monitor_stats", Context.MODE_PRIVATE);
        assertEquals("0 KB/s", prefs.getString("download", null));

        // 3L << 20 is 3 MB. The -5 bytes and the blank channel below are expected to be ignored,
        // as the later download-range and channel checks show.
        stats.addDownloadBytes(3L << 20);
        stats.addUploadBytes(200 * 1024);
        stats.addDownloadBytes(-5);
        stats.setPeers(3);
        stats.setChannel("  ");
        stats.setChannel("canal-7");
        stats.setConnected(true);
        TestHost.run(1_300);
        // One to two seconds passed since the last tick: 3 MB and 200 KB in it.
        double download = number(prefs.getString("download", null));
        // 3 MB spread over two seconds gives 1.5, and over one second gives 3.0, hence this range.
        assertTrue(prefs.getString("download", null), download >= 1.5 && download <= 3.0);
        assertTrue(prefs.getString("upload", null).endsWith(" KB/s"));
        assertTrue(number(prefs.getString("upload", null)) >= 100);

        stats.setBlocks(100, 139, 40);
        stats.setCacheMaxMb(5);
        TestHost.run(1_300);
        // 40 blocks of 262072 bytes are 10,482,880 bytes, which is 9.997 MB and so 9. That is over
        // the 5 MB maximum, so the percentage is expected to be capped at 100.
        assertEquals(9, prefs.getInt("cache_mb", -1));
        assertEquals(100, prefs.getInt("cache_percent", -1));
        // 40 blocks of 262072 bytes at a smoothed rate of 1.5 to 3 MB/s.
        int buffer = prefs.getInt("buffer_seconds", -1);
        // 10,482,880 bytes at 3 MB/s take about 3.3 seconds, and at 1.5 MB/s about 6.7 seconds,
        // hence a range of 3 to 6.
        assertTrue("buffer " + buffer, buffer >= 3 && buffer <= 6);
        assertEquals(139, prefs.getLong("last_block", -1));
        assertEquals(3, prefs.getInt("peers", -1));
        assertEquals("canal-7", prefs.getString("channel", null));
        // This test never sets the proxy value, so it is expected to be a fixed loopback host and
        // port.
        assertEquals("127.0.0.1:8902", prefs.getString("proxy", null));
        assertTrue(prefs.getBoolean("connected", false));

        stats.reset();
        TestHost.run(1_300);
        assertEquals("0 KB/s", prefs.getString("download", null));
        // After reset, first_block reads -1, meaning no block range is held.
        assertEquals(-1, prefs.getLong("first_block", 0));
        assertFalse(prefs.getBoolean("connected", true));

        stats.stop();
        stats.setPeers(8);
        TestHost.run(1_300);
        // After stop, peers read 0 even though 8 was set afterwards, so that 8 is never written.
        assertEquals(0, prefs.getInt("peers", -1));
    }
}
