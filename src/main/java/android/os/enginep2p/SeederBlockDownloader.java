package android.os.enginep2p;

import android.os.enginep2p.post.SeederEventListener;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads live blocks from the seed, GET seedUrl/streamId/blockId, into pool buffers and the
 * cache. It begins START_BACK_BLOCKS behind the live edge and claims blocks in order with
 * MAX_PARALLEL_DOWNLOADS threads, never past the known live edge and at most TARGET_AHEAD_BLOCKS
 * ahead of the block the local player was last sent.
 */
public final class SeederBlockDownloader {

    private static final String TAG = "SEEDER_DL";

    private final String seedUrl;
    private final String streamId;
    private final BlockCache cache;
    private final long blockSize;
    private final SeederEventListener listener;
    private final BlockBufferPool pool;

    private final Object lock = new Object();
    private final long startBlock;
    private long nextBlock;
    private long latest;
    private long lastRefreshAskMs;
    private volatile boolean running;
    private final List<Thread> workers = new ArrayList<>();

    public SeederBlockDownloader(String seedUrl, String streamId, BlockCache cache, long oldest, long latest,
                                 long blockSize, SeederEventListener listener, BlockBufferPool pool,
                                 BlockMetaIndex metaIndex) {
        this.seedUrl = seedUrl;
        this.streamId = streamId;
        this.cache = cache;
        this.latest = latest;
        this.blockSize = blockSize;
        this.listener = listener;
        this.pool = pool;
        this.startBlock = Math.max(Math.max(0, oldest), latest - EngineSetup.START_BACK_BLOCKS);
        this.nextBlock = startBlock;
    }

    public void start() {
        synchronized (lock) {
            if (running) return;
            running = true;
            for (int i = 0; i < EngineSetup.MAX_PARALLEL_DOWNLOADS; i++) {
                Thread worker = new Thread(this::workLoop, "SeederBlockDownloader-" + i);
                worker.setDaemon(true);
                workers.add(worker);
                worker.start();
            }
        }
        Log.d(TAG, "START | stream=" + streamId + " | from=" + startBlock + " | latest=" + latest);
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
            for (Thread worker : workers) worker.interrupt();
            workers.clear();
        }
    }

    /**
     * True only for the caller that stopped a running downloader.
     */
    private boolean stopOnce() {
        synchronized (lock) {
            boolean wasRunning = running;
            stop();
            return wasRunning;
        }
    }

    /**
     * Moves the known live edge; blocks up to the new latest may now be claimed.
     */
    public void updateKnownRange(long oldest, long latest) {
        synchronized (lock) {
            this.latest = Math.max(this.latest, latest);
            lock.notifyAll();
        }
    }

    private void workLoop() {
        while (running) {
            long blockId = claimNextBlock();
            if (blockId < 0) return;
            if (!download(blockId)) {
                if (stopOnce()) listener.onSequenceLost(streamId, blockId);
                return;
            }
        }
    }

    /**
     * Waits until the next block is produced and within the ahead window, then claims it.
     * Returns -1 once stopped.
     */
    private long claimNextBlock() {
        synchronized (lock) {
            while (running) {
                long proxy = cache.getProxyPosition();
                long reference = proxy >= 0 ? proxy : startBlock;
                if (nextBlock > latest) {
                    askRefresh(nextBlock);
                } else if (nextBlock <= reference + EngineSetup.TARGET_AHEAD_BLOCKS) {
                    return nextBlock++;
                }
                try {
                    lock.wait(EngineSetup.LOCAL_EDGE_SLEEP_MS * 10L);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return -1;
        }
    }

    /**
     * A block past the live edge asks the broker for news, at most once a second.
     */
    private void askRefresh(long blockId) {
        long now = System.currentTimeMillis();
        if (now - lastRefreshAskMs < 1000L) return;
        lastRefreshAskMs = now;
        listener.onNeedBrokerPeersRefresh(streamId, blockId);
    }

    /**
     * Retries with exponential backoff; false after MAX_BLOCK_ATTEMPTS failures.
     */
    private boolean download(long blockId) {
        for (int attempt = 1; running && attempt <= EngineSetup.MAX_BLOCK_ATTEMPTS; attempt++) {
            byte[] buffer = acquireBuffer();
            if (buffer == null) return true;
            int length = fetch(blockId, buffer);
            if (length > 0) {
                cache.put(blockId, new Block(buffer, length));
                if (EngineSetup.LOG_DOWNLOADER_EACH_BLOCK) Log.d(TAG, "BLOCK | id=" + blockId + " | bytes=" + length);
                return true;
            }
            pool.release(buffer);
            long backoff = Math.min(EngineSetup.BACKOFF_MAX_MS,
                    (long) EngineSetup.BACKOFF_BASE_MS << Math.min(attempt - 1, 16));
            Log.w(TAG, "RETRY | id=" + blockId + " | attempt=" + attempt + " | backoffMs=" + backoff);
            if (!sleep(backoff)) return true;
        }
        return !running;
    }

    /**
     * Waits for a free pool buffer; null once stopped.
     */
    private byte[] acquireBuffer() {
        while (running) {
            byte[] buffer = pool.acquire();
            if (buffer != null) return buffer;
            if (!sleep(EngineSetup.ERROR_SLEEP_MS)) return null;
        }
        return null;
    }

    /**
     * Reads the block into buffer; its length, or -1 when the seed did not give it whole.
     */
    private int fetch(long blockId, byte[] buffer) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(seedUrl + "/" + streamId + "/" + blockId).openConnection();
            connection.setConnectTimeout(EngineSetup.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(EngineSetup.READ_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
            int limit = (int) Math.min(buffer.length, blockSize);
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                int n;
                while (length < limit && (n = in.read(buffer, length, limit - length)) > 0) {
                    length += n;
                }
            }
            return length;
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return running;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
