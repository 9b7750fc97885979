/*
 * Collects peer-to-peer transfer counters and stream state from callers and, while started,
 * recomputes speeds once per second on the main thread, then pushes a snapshot to
 * P2pMonitorStats.update. One process-wide instance comes from get. Callers feed byte counts
 * through addDownloadBytes and addUploadBytes. Each tick turns the bytes added since the previous
 * tick into per-second rates and text, and the smoothed download rate feeds the buffer estimate in
 * setBlocks. Instance methods synchronize on the object, so setters and ticks never interleave.
 */
package android.os.enginep2p.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.EngineSetup;
import android.util.Log;

import java.util.Locale;

public class P2pRuntimeStats {

    private static final String TAG = "P2P_STATS";
    private static final long UPDATE_INTERVAL_MS = 1000L;

    /**
     * Created lazily by get. Only the first caller's context is kept; later contexts are ignored.
     */
    private static P2pRuntimeStats instance;

    private final Context appContext;
    /**
     * Bound to the main looper, so ticks run on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean running = false;

    private long downloadBytesTotal = 0L;
    private long uploadBytesTotal = 0L;

    private long lastDownloadBytes = 0L;
    private long lastUploadBytes = 0L;
    private long lastSpeedTimeMs = 0L;

    private String downloadSpeedText = "0 KB/s";
    private String uploadSpeedText = "0 KB/s";

    private int peers = 0;

    private long firstBlock = -1L;
    private long lastBlock = -1L;

    private int cacheCount = 0;
    private int bufferSeconds = 0;
    private int cacheMb = 0;
    private int cacheMaxMb = 256;

    private long lastDownloadBytesPerSecond = 0L;
    /**
     * Zero means there is no sample yet. reset leaves this value untouched.
     */
    private long smoothedDownloadBytesPerSecond = 0L;

    private String proxy = EngineSetup.HOST + ":" + EngineSetup.PORT;
    private String channel = "197";
    private boolean connected = false;

    /**
     * Reschedules itself every UPDATE_INTERVAL_MS. The running check lets a tick that was already
     * queued when stop ran exit without posting again.
     */
    private final Runnable publisherRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            calculateSpeeds();
            publishToPrefs();

            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    private P2pRuntimeStats(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized P2pRuntimeStats get(Context context) {
        if (instance == null) {
            instance = new P2pRuntimeStats(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (running) {
            return;
        }

        running = true;

        // Rebasing here makes the first tick measure only bytes added after start, not totals
        // gathered while stopped.
        lastSpeedTimeMs = System.currentTimeMillis();
        lastDownloadBytes = downloadBytesTotal;
        lastUploadBytes = uploadBytesTotal;

        // Removing pending posts first keeps a single tick chain alive.
        handler.removeCallbacks(publisherRunnable);
        handler.post(publisherRunnable);

        Log.d(TAG, "Stats publisher iniciado");
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(publisherRunnable);

        Log.d(TAG, "Stats publisher parado");
    }

    /**
     * Clears counters and block state but keeps proxy, channel, cacheMaxMb and the smoothed rate.
     * It does not stop the publisher.
     */
    public synchronized void reset() {
        downloadBytesTotal = 0L;
        uploadBytesTotal = 0L;

        lastDownloadBytes = 0L;
        lastUploadBytes = 0L;
        lastSpeedTimeMs = System.currentTimeMillis();

        downloadSpeedText = "0 KB/s";
        uploadSpeedText = "0 KB/s";

        peers = 0;

        firstBlock = -1L;
        lastBlock = -1L;

        cacheCount = 0;
        bufferSeconds = 0;
        cacheMb = 0;

        connected = false;
    }

    /**
     * Non-positive counts are ignored, so totals never decrease.
     */
    public synchronized void addDownloadBytes(long bytes) {
        if (bytes > 0) {
            downloadBytesTotal += bytes;
        }
    }

    public synchronized void addUploadBytes(long bytes) {
        if (bytes > 0) {
            uploadBytesTotal += bytes;
        }
    }

    public synchronized void setPeers(int value) {
        peers = Math.max(0, value);
    }

    /**
     * Example: 40 cached blocks of 1 MiB each give cacheMb 40. At a smoothed 2 MiB/s,
     * bufferSeconds becomes 20. This value and setBufferSeconds overwrite each other.
     */
    public synchronized void setBlocks(long first, long last, int cache) {
        firstBlock = first;
        lastBlock = last;
        cacheCount = Math.max(0, cache);

        // Each cached block is counted as DEFAULT_BLOCK_SIZE bytes
        long bytesInCache = (long) cacheCount * EngineSetup.DEFAULT_BLOCK_SIZE;

        // Integer division truncates to whole MiB.
        cacheMb = (int) (bytesInCache / (1024L * 1024L));

        // Buffered playback time estimated from the smoothed download rate
        if (smoothedDownloadBytesPerSecond > 0L) {
            bufferSeconds = (int) Math.max(0L, bytesInCache / smoothedDownloadBytesPerSecond);
        } else {
            bufferSeconds = 0;
        }
    }

    public synchronized void setBufferSeconds(int value) {
        bufferSeconds = Math.max(0, value);
    }

    /**
     * Null or blank input keeps the previous channel. setProxy follows the same rule.
     */
    public synchronized void setChannel(String value) {
        if (value != null && !value.trim().isEmpty()) {
            channel = value;
        }
    }

    public synchronized void setProxy(String value) {
        if (value != null && !value.trim().isEmpty()) {
            proxy = value;
        }
    }

    public synchronized void setConnected(boolean value) {
        connected = value;
    }

    public synchronized void setCacheMaxMb(int value) {
        if (value > 0) {
            cacheMaxMb = value;
        }
    }

    private synchronized void calculateSpeeds() {
        long now = System.currentTimeMillis();
        long deltaMs = now - lastSpeedTimeMs;

        // Skipping a zero or negative interval avoids dividing by zero and keeps the old baseline
        // until the clock advances.
        if (deltaMs <= 0) {
            return;
        }

        long downloadDiff = downloadBytesTotal - lastDownloadBytes;
        long uploadDiff = uploadBytesTotal - lastUploadBytes;

        double seconds = deltaMs / 1000.0;

        // Example: 512000 bytes over 1250 ms gives 409600 B/s.
        long downloadBps = (long) (downloadDiff / seconds);
        long uploadBps = (long) (uploadDiff / seconds);

        // Exponential moving average of the download rate
        if (smoothedDownloadBytesPerSecond <= 0) {
            // With no prior sample, the raw rate is taken directly. If decay truncates the average
            // to zero, the next raw sample restarts it.
            smoothedDownloadBytesPerSecond = downloadBps;
        } else {
            // Weights 70% history and 30% new sample. Example: smoothed 100000 and new 200000 give
            // 130000.
            smoothedDownloadBytesPerSecond =
                    (long) ((smoothedDownloadBytesPerSecond * 0.70) + (downloadBps * 0.30));
        }

        downloadSpeedText = formatSpeed(downloadBps);
        uploadSpeedText = formatSpeed(uploadBps);

        lastDownloadBytes = downloadBytesTotal;
        lastUploadBytes = uploadBytesTotal;
        lastSpeedTimeMs = now;
    }

    private synchronized void publishToPrefs() {
        P2pMonitorStats.update(
                appContext,
                downloadSpeedText,
                uploadSpeedText,
                peers,
                cacheMb,
                cacheMaxMb,
                bufferSeconds,
                firstBlock,
                lastBlock,
                proxy,
                channel,
                connected
        );
    }

    /**
     * Switches to MB at 1048576 B/s. Example: 1572864 shows "1.5 MB/s", and 512000 shows "500
     * KB/s".
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) {
            return "0 KB/s";
        }

        double kb = bytesPerSecond / 1024.0;
        double mb = kb / 1024.0;

        if (mb >= 1.0) {
            return String.format(Locale.US, "%.1f MB/s", mb);
        }

        return String.format(Locale.US, "%.0f KB/s", kb);
    }
}
