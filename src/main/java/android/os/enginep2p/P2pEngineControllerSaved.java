/*
 * Runs a peer-to-peer playback engine that joins a broker, downloads stream blocks from a seed
 * into a local cache, and serves them to the player through a local TCP server. start() posts a
 * broker join, and a successful reply builds the buffer pool, cache, meta index, local server and
 * seeder downloader in that order, then polls the cache until enough contiguous blocks and a safe
 * start block exist before reporting PREPARED. All scheduling runs through one main-looper
 * Handler: the buffer poll, a periodic broker peers refresh, and delayed restarts after the
 * downloader reports a lost sequence. stopEngineOnly() tears down the per-session objects and is
 * reused by stop(), restarts and every new engine start, while the peer id, seed URL and last
 * known block range outlive a restart.
 */
package android.os.enginep2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.post.BrokerJoinRequest;
import android.os.enginep2p.post.BrokerJoinResponse;
import android.os.enginep2p.post.BrokerPeersResponse;
import android.os.enginep2p.post.P2pApiClient;
import android.os.enginep2p.post.PeerInfo;
import android.os.enginep2p.post.SeedInfo;
import android.os.enginep2p.post.SeederEventListener;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * P2pEngineController simplificado para teste de BlockMeta.
 *
 * Usa:
 *  - broker/join
 *  - broker/peers a cada 5s
 *  - seed como endpoint inicial
 *  - LocalBlockTcpServer
 *  - SeederBlockDownloader
 *  - BlockCache / BlockMetaIndex
 */
public final class P2pEngineControllerSaved implements SeederEventListener {

    /**
     * Shared log tag for every engine log line, so the whole join, buffer and restart sequence can
     * be filtered together.
     */
    private static final String TAG = "P2P_ENGINE";

    // =========================
    // CONFIG
    // =========================

    private static final String TEST_ID_CHANNEL = "teste";
    private static final String STREAM_ID = "teste";

    /**
     * One port serves two roles: the local block server listens on it and the same value is sent
     * to the broker as the upload port, and getCurrentStreamUrl() builds its loopback URL from it.
     */
    private static final int PORT = 8902;

    /**
     * After a successful join the first peers refresh runs after BROKER_FIRST_REFRESH_MS, then the
     * runnable reschedules itself every BROKER_REFRESH_MS, so with these values refreshes happen
     * at 2 s, 7 s, 12 s and so on.
     */
    private static final long BROKER_REFRESH_MS = 5000;
    private static final long BROKER_FIRST_REFRESH_MS = 2000;

    /**
     * Polling interval of the local buffer check; the check repeats at this interval until the
     * cache is ready or the engine is torn down.
     */
    private static final int CHECK_BUFFER_DELAY_MS = 300;


    // Header do app
    private static final String APP_VERSION = "1.0.0";
    private static final String DEVICE_TYPE = "android-tv";

    // =========================
    // LISTENER
    // =========================

    public interface Listener {
        void onPrepared(String localUrl);
        void onState(String state);
        void onError(String message);
    }

    // =========================
    // TAMANHOS DO BUFFER
    // =========================

    /**
     * Número mínimo de blocos locais contíguos antes de notificar PREPARED.
     */
    private static final int MIN_LOCAL_START_BLOCKS = EngineSetup.MIN_LOCAL_START_BLOCKS;

    /**
     * Cache real.
     */
    private static final int CACHE_BLOCKS = EngineSetup.CACHE_BLOCKS;

    /**
     * Pool.
     */
    private static final int POOL_BLOCKS = EngineSetup.POOL_BLOCKS;

    // =========================
    // CONFIG UPLOAD
    // =========================

    private static final boolean UPLOAD_ENABLED = true;

    // =========================
    // STATE
    // =========================

    private final Context context;

    /**
     * Every delayed task (buffer poll, peers refresh, restarts) and every listener callback is
     * posted here, so all of them run on the main looper and can be cancelled together by stop().
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read by network callbacks and posted tasks; once set by stop(), each of them returns early
     * instead of touching engine state.
     */
    private volatile boolean destroyed = false;
    private volatile boolean started = false;
    /** Bumped on each join, so a reply to an earlier start is dropped. */
    private volatile int joinGeneration = 0;
    /**
     * Guards against reporting PREPARED twice for one engine session; reset whenever the engine is
     * started or torn down.
     */
    private volatile boolean preparedFired = false;

    private Listener listener;

    private BlockCache playbackCache;
    private BlockBufferPool pool;
    private BlockMetaIndex blockMetaIndex;

    private LocalBlockTcpServer localServer;
    private SeederBlockDownloader seederDownloader;

    private String activePeerId;
    private String activeStreamId = STREAM_ID;

    private String activeSeedBaseUrl = EngineSetup.DEFAULT_SEED_URL;

    private List<PeerInfo> activePeers;

    private volatile boolean refreshingPeers = false;

    /**
     * Last block range and block size reported by the broker, kept across restarts so
     * restartEngine() can rebuild from them without a new join; -1 means no range is known yet.
     */
    private long lastKnownOldestBlock = -1;
    private long lastKnownLatestBlock = -1;
    private long lastKnownBlockSize = EngineSetup.DEFAULT_BLOCK_SIZE;

    // =========================
    // CONSTRUCTOR
    // =========================

    public P2pEngineControllerSaved(Context context) {
        // The application context is kept so the controller does not hold on to an Activity for
        // its lifetime.
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // =========================
    // PUBLIC API
    // =========================

    public void start() {
        // A second start() while running is ignored; only stop() clears the flag, so stop() must
        // be called before the engine can be started again.
        if (started) {
            Log.w(TAG, "start ignorado: engine já iniciada");
            return;
        }

        // Clears a destroyed flag left by an earlier stop(), otherwise every callback of this new
        // session would return early.
        destroyed = false;
        started = true;
        preparedFired = false;

        notifyState("STARTING");

        requestBrokerJoinAndStartEngine();
    }

    public void stop() {
        destroyed = true;
        started = false;
        preparedFired = false;

        // Drops every pending runnable on the handler, including the buffer poll, peers refresh,
        // queued restarts and not yet delivered listener posts; the STOPPED state below is posted
        // afterwards, so it is still delivered.
        mainHandler.removeCallbacksAndMessages(null);
        stopEngineOnly();

        activePeers = null;

        notifyState("STOPPED");
    }

    public boolean isStarted() {
        return started;
    }

    public String getCurrentStreamUrl() {
        // Builds the loopback URL from the fixed port whether or not the server is running, unlike
        // the URL passed to onPrepared, which comes from the started server.
        return "http://127.0.0.1:" + PORT +
                "/mpegts_live";
    }

    // =========================
    // BROKER JOIN
    // =========================

    private void requestBrokerJoinAndStartEngine() {
        // The peer id is read from or written to preferences on every join, so it stays the same
        // across restarts and app launches.
        activePeerId = getOrCreatePeerId(context);
        final int generation = ++joinGeneration;

        Log.d(TAG, "Broker JOIN"
                + " | peerId=" + activePeerId
                + " | channelId=" + TEST_ID_CHANNEL
                + " | streamId=" + STREAM_ID
                + " | uploadPort=" + PORT);

        notifyState("BROKER_JOIN");

        P2pApiClient.getService(EngineSetup.BROKER_BASE_URL)
                .brokerJoin(new BrokerJoinRequest(
                        activePeerId,
                        TEST_ID_CHANNEL,
                        STREAM_ID,
                        PORT,
                        DEVICE_TYPE,
                        APP_VERSION,
                        UPLOAD_ENABLED
                ))
                .enqueue(new Callback<BrokerJoinResponse>() {
                    @Override
                    public void onResponse(Call<BrokerJoinResponse> call,
                                           Response<BrokerJoinResponse> response) {
                        // Replies arriving after stop() or after a newer join are dropped, so only
                        // the latest join can build an engine.
                        if (destroyed || generation != joinGeneration) return;

                        // The join fails on a non-2xx code, a missing body, or a body that reports
                        // not ok; the error carries only the HTTP code.
                        if (!response.isSuccessful() || response.body() == null || !response.body().isOk()) {
                            fireError("Broker JOIN falhou | code=" +
                                    response.code());
                            return;
                        }

                        BrokerJoinResponse body = response.body();

                        // Stream id fallback chain: the reply's streamId if it has text, else its
                        // channelId, else the fixed STREAM_ID; for example an empty streamId with
                        // channelId "abc" gives "abc".
                        activeStreamId = hasText(body.streamId)
                                ? body.streamId
                                : hasText(body.channelId)
                                ? body.channelId
                                : STREAM_ID;

                        activePeers = body.peers;

                        SeedInfo seed = body.getFirstSeed();

                        // The seed must have a URL, a non-negative latest block and a positive
                        // block size; oldestBlock is taken as given without a check.
                        if (seed == null
                                || !hasText(seed.url)
                                || seed.latestBlock < 0
                                || seed.blockSize <= 0) {
                            fireError("Broker JOIN: seed inválido");
                            return;
                        }

                        activeSeedBaseUrl = seed.url;

                        lastKnownOldestBlock = seed.oldestBlock;
                        lastKnownLatestBlock = seed.latestBlock;
                        lastKnownBlockSize = seed.blockSize;

                        Log.d(TAG, "Broker JOIN OK"
                                + " | streamId=" + activeStreamId
                                + " | peers=" + (activePeers != null ? activePeers.size() : 0)
                                + " | seedUrl=" + activeSeedBaseUrl
                                + " | oldest=" + lastKnownOldestBlock
                                + " | latest=" + lastKnownLatestBlock
                                + " | blockSize=" + lastKnownBlockSize);

                        // The reason string only feeds the log line and records whether the broker
                        // returned any peers.
                        startEngineFromSeed(
                                activeSeedBaseUrl,
                                activeStreamId,
                                lastKnownOldestBlock,
                                lastKnownLatestBlock,
                                lastKnownBlockSize,
                                body.hasPeers() ? "join_with_peers" : "join_no_peers"
                        );

                        // Removing before posting keeps a single refresh loop alive when a rejoin
                        // happens while an earlier loop is still scheduled.
                        mainHandler.removeCallbacks(refreshBrokerRunnable);
                        mainHandler.postDelayed(refreshBrokerRunnable, BROKER_FIRST_REFRESH_MS);
                    }

                    @Override
                    public void onFailure(Call<BrokerJoinResponse> call, Throwable t) {
                        if (destroyed || generation != joinGeneration) return;
                        fireError("Erro /broker/join | " + t.getMessage());
                    }
                });
    }

    // =========================
    // START ENGINE
    // =========================

    private void startEngineFromSeed(
            String seedBaseUrl,
            String streamId,
            long oldest,
            long latest,
            long blockSize,
            String reason
    ) {
        if (destroyed) return;

        // Besides the join checks, the block size must fit in an int, because it is narrowed to an
        // int for the buffer size below and a larger value would wrap.
        if (!hasText(seedBaseUrl) || latest < 0 || blockSize <= 0 || blockSize > Integer.MAX_VALUE) {
            fireError("startEngineFromSeed inválido"
                    + " | seedBaseUrl=" + seedBaseUrl
                    + " | latest=" + latest
                    + " | blockSize=" + blockSize);
            return;
        }

        notifyState("ENGINE_START");

        Log.d(TAG, "Iniciando engine"
                + " | reason=" + reason
                + " | seedBaseUrl=" + seedBaseUrl
                + " | streamId=" + streamId
                + " | oldest=" + oldest
                + " | latest=" + latest
                + " | blockSize=" + blockSize);

        // Any engine from an earlier join or restart is torn down first, so only one server is
        // bound to the port and only one downloader writes to the cache.
        stopEngineOnly();

        preparedFired = false;

        activeSeedBaseUrl = seedBaseUrl;
        activeStreamId = hasText(streamId) ? streamId : STREAM_ID;

        lastKnownOldestBlock = oldest;
        lastKnownLatestBlock = latest;
        lastKnownBlockSize = blockSize;

        // Buffers are never smaller than the default block size; for example, a seed block size
        // below the default gets default-sized buffers, and a larger one gets buffers of its own
        // size.
        int requestedBufferSize = (int) Math.max(blockSize, EngineSetup.DEFAULT_BLOCK_SIZE);

        // Pool and cache allocate their block buffers up front, so an out-of-memory error is
        // caught here and reported instead of crashing; both fields are cleared so later checks
        // see no cache.
        try {
            pool = new BlockBufferPool(POOL_BLOCKS, requestedBufferSize);

            playbackCache = new BlockCache(CACHE_BLOCKS, pool);
        } catch (OutOfMemoryError e) {
            pool = null;
            playbackCache = null;
            fireError("Falha ao alocar buffers | blockSize=" + blockSize);
            return;
        }

        blockMetaIndex = new BlockMetaIndex();

        localServer = new LocalBlockTcpServer(
                PORT,
                playbackCache,
                blockMetaIndex
        );

        // If the server cannot start, an error is reported and neither the downloader nor the
        // buffer check is started.
        try {
            localServer.start();
        } catch (Exception e) {
            fireError("Falha ao iniciar LocalBlockTcpServer: " + e.getMessage());
            return;
        }

        Log.d(TAG, "LocalBlockTcpServer iniciado | url=" + localServer.getStreamUrl());

        // The downloader shares the same cache, pool and meta index as the server and gets this
        // controller as its event listener, which routes peers refresh requests and sequence loss
        // back here.
        seederDownloader = new SeederBlockDownloader(
                activeSeedBaseUrl,
                activeStreamId,
                playbackCache,
                oldest,
                latest,
                blockSize,
                this,
                pool,
                blockMetaIndex
        );

        seederDownloader.start();

        // Starts the poll that decides when to report PREPARED; removing first avoids two polls
        // running after a rebuild.
        mainHandler.removeCallbacks(waitLocalBufferRunnable);
        mainHandler.postDelayed(waitLocalBufferRunnable, CHECK_BUFFER_DELAY_MS);
    }

    // =========================
    // CHECK BUFFER LOCAL
    // =========================
    private final Runnable waitLocalBufferRunnable = new Runnable() {
        @Override
        public void run() {
            // A torn-down engine stops the poll without rescheduling it.
            if (destroyed || playbackCache == null || localServer == null) return;
            if (preparedFired) return;

            long first = safeFirst();
            long last = safeLast();
            int available = safeCount();
            long contig = safeContig();

            long safeStart = findSafeStartForPrepared(first, last);

            Log.d(TAG, "CHECK BUFFER"
                    + " | first=" + first
                    + " | last=" + last
                    + " | count=" + available
                    + " | contig=" + contig
                    + " | needed=" + MIN_LOCAL_START_BLOCKS
                    + " | safeStart=" + safeStart);

            // Ready needs three things at once: a first block in the cache, at least
            // MIN_LOCAL_START_BLOCKS contiguous blocks from it, and a safe start block found by
            // the meta index; any missing one keeps the poll going.
            boolean ready =
                    first >= 0
                            && contig >= MIN_LOCAL_START_BLOCKS
                            && safeStart >= 0;

            if (ready) {
                // Set before notifying so any poll that is still scheduled returns at the
                // preparedFired check.
                preparedFired = true;

                notifyState("PREPARED");

                String url = localServer.getStreamUrl();

                Log.d(TAG, "Engine prepared"
                        + " | url=" + url
                        + " | safeStart=" + safeStart
                        + " | first=" + first
                        + " | last=" + last
                        + " | count=" + available);

                firePrepared(url);
                return;
            }

            // Not ready yet: the poll reschedules itself with no retry limit until ready or torn
            // down.
            mainHandler.postDelayed(this, CHECK_BUFFER_DELAY_MS);
        }
    };

    /**
     * Procura um bloco seguro inicial usando BlockMetaIndex.
     */
    private long findSafeStartForPrepared(long first, long last) {
        // Returns -1 (no safe start) when the engine is torn down, the cache is empty, or the
        // cache range is inverted.
        if (playbackCache == null || blockMetaIndex == null) return -1;
        if (first < 0 || last < first) return -1;

        // Procura dentro de uma faixa inicial segura.
        long searchFrom = first + EngineSetup.SAFE_START_FROM_OFFSET;
        // The search window starts a fixed offset after the first cached block and is capped by
        // the last cached block; for example with first=100, last=110 and offsets of 2 and 20, the
        // window is 102..110.
        long searchTo = Math.min(last, first + EngineSetup.SAFE_START_TO_OFFSET);

        return blockMetaIndex.findSafeStart(
                playbackCache,
                searchFrom,
                searchTo
        );
    }

    // =========================
    // BROKER PEERS REFRESH
    // =========================

    private final Runnable refreshBrokerRunnable = new Runnable() {
        @Override
        public void run() {
            // Once stopped the runnable does not reschedule itself, ending the refresh loop.
            if (destroyed) return;

            refreshBrokerPeers("periodic");

            mainHandler.postDelayed(this, BROKER_REFRESH_MS);
        }
    };

    private void refreshBrokerPeers(String triggerReason) {
        if (destroyed) return;
        // Only one peers request is in flight at a time; calls made while one is pending are
        // dropped, and the flag is cleared in both callbacks and in stopEngineOnly().
        if (refreshingPeers) return;
        // Without a peer id or stream id (no join attempted yet) there is nothing to ask the
        // broker.
        if (!hasText(activePeerId) || !hasText(activeStreamId)) return;

        refreshingPeers = true;

        P2pApiClient.getService(EngineSetup.BROKER_BASE_URL)
                .brokerPeers(activeStreamId, activePeerId)
                .enqueue(new Callback<BrokerPeersResponse>() {
                    @Override
                    public void onResponse(Call<BrokerPeersResponse> call,
                                           Response<BrokerPeersResponse> response) {
                        // Cleared before the destroyed check so a late reply still releases the
                        // flag.
                        refreshingPeers = false;

                        if (destroyed) return;
                        if (!response.isSuccessful() || response.body() == null || !response.body().isOk()) return;

                        BrokerPeersResponse body = response.body();

                        // The peer list is replaced on every successful refresh, even when the
                        // seed has no block info.
                        activePeers = body.peers;

                        SeedInfo seed = body.getFirstSeed();

                        // Only a seed with block info updates the known range; the running
                        // downloader is told the new range, but the engine is not rebuilt here.
                        if (seed != null && seed.hasBlockInfo()) {
                            lastKnownOldestBlock = seed.oldestBlock;
                            lastKnownLatestBlock = seed.latestBlock;
                            lastKnownBlockSize = seed.blockSize;

                            if (seederDownloader != null) {
                                seederDownloader.updateKnownRange(
                                        seed.oldestBlock,
                                        seed.latestBlock
                                );
                            }

                            Log.d(TAG, "Seed atualizado"
                                    + " | reason=" + triggerReason
                                    + " | oldest=" + seed.oldestBlock
                                    + " | latest=" + seed.latestBlock
                                    + " | blockSize=" + seed.blockSize
                                    + " | proxy=" + safeProxyPosition());
                        }
                    }

                    @Override
                    public void onFailure(Call<BrokerPeersResponse> call, Throwable t) {
                        refreshingPeers = false;
                        if (destroyed) return;

                        Log.e(TAG, "Erro /broker/peers | " + t.getMessage());
                    }
                });
    }

    // =========================
    // RECOVERY SIMPLIFICADO
    // =========================

    @Override
    public void onNeedBrokerPeersRefresh(String reason, long blockId) {
        if (destroyed) return;

        Log.w(TAG, "onNeedBrokerPeersRefresh"
                + " | reason=" + reason
                + " | blockId=" + blockId);

        // Posted rather than run directly so the refresh runs on the main looper; the trigger
        // reason combines both values, for example "timeout" and block 42 give "timeout_blk_42".
        mainHandler.post(() -> refreshBrokerPeers(reason + "_blk_" + blockId));
    }

    @Override
    public void onSequenceLost(String reason, long blockId) {
        if (destroyed) return;

        Log.e(TAG, "onSequenceLost"
                + " | reason=" + reason
                + " | blockId=" + blockId
                + " | proxy=" + safeProxyPosition());

        // A lost sequence rebuilds the engine after 1.5 s, and restartEngine() waits another 1 s,
        // so playback resumes about 2.5 s after the loss at the earliest.
        mainHandler.postDelayed(() -> {
            if (!destroyed) {
                restartEngine("sequence_lost_" + reason);
            }
        }, 1500);
    }

    private void restartEngine(String reason) {
        if (destroyed) return;

        Log.e(TAG, "restartEngine"
                + " | reason=" + reason
                + " | seedUrl=" + activeSeedBaseUrl
                + " | streamId=" + activeStreamId
                + " | latest=" + lastKnownLatestBlock);

        // The engine is torn down immediately, so the player loses the local stream during the
        // restart delay.
        stopEngineOnly();

        notifyState("RESTARTING");

        mainHandler.postDelayed(() -> {
            if (destroyed) return;

            // A rebuild from the known range needs latest > 0, stricter than the join check of
            // latest >= 0; a known latest of 0 or the initial -1 falls back to a full broker join.
            if (hasText(activeSeedBaseUrl) && lastKnownLatestBlock > 0) {
                startEngineFromSeed(
                        activeSeedBaseUrl,
                        activeStreamId,
                        lastKnownOldestBlock,
                        lastKnownLatestBlock,
                        lastKnownBlockSize,
                        reason
                );
            } else {
                requestBrokerJoinAndStartEngine();
            }
        }, 1000);
    }

    // =========================
    // STOP ENGINE ONLY
    // =========================

    private void stopEngineOnly() {
        // Cancelled first so the buffer poll cannot read the cache while it is being torn down.
        mainHandler.removeCallbacks(waitLocalBufferRunnable);

        // The downloader, which writes into the cache, is stopped before the server, index and
        // cache; each stop is wrapped so one failure does not skip the rest of the teardown.
        if (seederDownloader != null) {
            try {
                seederDownloader.stop();
            } catch (Throwable t) {
                Log.e(TAG, "Erro parando downloader", t);
            }
            seederDownloader = null;
        }

        if (localServer != null) {
            try {
                localServer.stop();
            } catch (Throwable t) {
                Log.e(TAG, "Erro parando LocalBlockTcpServer", t);
            }
            localServer = null;
        }

        if (blockMetaIndex != null) {
            try {
                blockMetaIndex.clear();
            } catch (Throwable ignored) {
            }
            blockMetaIndex = null;
        }

        if (playbackCache != null) {
            try {
                playbackCache.clear();
            } catch (Throwable t) {
                Log.e(TAG, "Erro limpando cache", t);
            }
            playbackCache = null;
        }

        // The pool is only dropped, not cleared; its buffers go with the cache that used them.
        pool = null;

        preparedFired = false;
        // Reset so the next session can refresh peers even if a request from the old one is still
        // in flight.
        refreshingPeers = false;
    }

    // =========================
    // LISTENER CALLBACKS
    // =========================

    private void firePrepared(String url) {
        // The listener is read once, so a listener set after this call does not receive this
        // event, and a null listener skips the post entirely.
        Listener current = listener;
        if (current == null) return;

        mainHandler.post(() -> {
            try {
                current.onPrepared(url);
            } catch (Throwable t) {
                Log.e(TAG, "Erro em listener.onPrepared", t);
            }
        });
    }

    private void fireError(String message) {
        // Errors are always logged, even when no listener is set.
        Log.e(TAG, message);

        Listener current = listener;
        if (current == null) return;

        mainHandler.post(() -> {
            try {
                current.onError(message);
            } catch (Throwable t) {
                Log.e(TAG, "Erro em listener.onError", t);
            }
        });
    }

    private void notifyState(String state) {
        Log.d(TAG, "STATE=" + state);

        Listener current = listener;
        if (current == null) return;

        mainHandler.post(() -> {
            try {
                // Exceptions from the UI state callback are swallowed, so a failing listener
                // cannot stop the engine.
                current.onState(state);
            } catch (Throwable t) {
                // nunca derruba o engine por erro de UI
            }
        });
    }

    // =========================
    // SAFE HELPERS
    // =========================

    private long safeFirst() {
        try {
            // The safe getters turn a missing or throwing cache into -1 or 0, which the buffer
            // poll treats as not ready.
            return playbackCache != null ? playbackCache.getFirstBlock() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private long safeLast() {
        try {
            return playbackCache != null ? playbackCache.getLastBlock() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int safeCount() {
        try {
            return playbackCache != null ? playbackCache.getAvailableCount() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private long safeContig() {
        try {
            return playbackCache != null ? playbackCache.getContiguousCountFromFirst() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private long safeProxyPosition() {
        try {
            return playbackCache != null ? playbackCache.getProxyPosition() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // =========================
    // UTILS
    // =========================

    private static boolean hasText(String value) {
        // Whitespace-only strings count as empty, so a blank stream id or URL from the broker
        // falls back like a null one.
        return value != null && !value.trim().isEmpty();
    }

    private static String getOrCreatePeerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("p2p_config", Context.MODE_PRIVATE);

        String id = prefs.getString("peer_id", null);

        // A stored id that is blank is replaced too; the new id is "android_" followed by the 32
        // hex digits of a random UUID without hyphens, saved with apply() for reuse on later
        // launches.
        if (id == null || id.trim().isEmpty()) {
            id = "android_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("peer_id", id).apply();
        }

        return id;
    }
}
