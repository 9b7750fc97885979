/*
 * Saves the latest P2P monitor figures to the private SharedPreferences file "p2p_monitor_stats",
 * overwriting the previous values on each call.
 */
package android.os.enginep2p.dialog;

import android.content.Context;
import android.content.SharedPreferences;

public class P2pMonitorStats {
    private static final String PREF_NAME = "p2p_monitor_stats";
    
    public static void update(Context context, String download, String upload, 
                              int peers, int cacheMb, int cacheMaxMb,
                              int bufferSeconds, long firstBlock, long lastBlock,
                              String proxy, String channel, boolean connected) {
        // With no context there is nothing to write to, so the call is a no-op.
        if (context == null) return;
        
        // Cache fill as a whole percent, clamped to 0–100 and 0 when the maximum is 0 or less: 300
        // of 1200 MB gives 25.
        int cachePercent = cacheMaxMb > 0 ? Math.min(100, Math.max(0, (int)((cacheMb * 100f) / cacheMaxMb))) : 0;
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putString("download", download)
            .putString("upload", upload)
            .putInt("peers", peers)
            .putInt("cache_mb", cacheMb)
            .putInt("cache_max_mb", cacheMaxMb)
            .putInt("cache_percent", cachePercent)
            .putInt("buffer_seconds", bufferSeconds)
            .putLong("first_block", firstBlock)
            .putLong("last_block", lastBlock)
            .putString("proxy", proxy)
            .putString("channel", channel)
            .putBoolean("connected", connected)
            .apply();
    }
}
