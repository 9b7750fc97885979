/*
 * Runs a fullscreen live-TV screen that drives a P2P engine and a local media player. onCreate
 * picks a server configuration from the launch intent or the stored selection.
 * startApplicationSafely then builds the views, telemetry, player manager and channel list, and
 * creates the engine last. The engine's AUTH callback starts the configured channel; the
 * TVListener's onPrepared returns a local URL that iniciarPlayerLocal plays, and onInfo feeds
 * buffer statistics to telemetry and to a session-change gate. When the player asks for recovery,
 * requestSessionChangeRecovery restarts the same channel, and a token-checked timeout drops the
 * attempt if no prepared arrives.
 */
package android.os.enginep2p;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.enginep2p.adapter.AdapterLiveTVListView;
import android.os.enginep2p.catalog.ChannelCatalogStore;
import android.os.enginep2p.dialog.DiagnosticsTelemetryStore;
import android.os.enginep2p.dialog.P2pMonitorDialog;
import android.os.enginep2p.item.ChannelBinItem;
import android.os.enginep2p.p2p.BinP2PEngine;
import android.os.enginep2p.p2p.OriginalTVCoreEngine;
import android.os.enginep2p.p2p.P2PEngine;
import android.os.enginep2p.player.ExoplayerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;

import com.tvbus.engine.TVListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fields shared with listener callbacks are atomics or volatiles, and player work is re-posted to
 * the UI thread, because the listener does not assume it runs on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MAIN_P2P";

    private static final int ROW_LAYOUT = R.layout.row_live;

    /**
     * Minimum wall-clock gap between ENGINE_BUFFER_PROGRESS debug lines in onInfo.
     */
    private static final long BUFFER_PROGRESS_LOG_INTERVAL_MS = 250L;
    /**
     * Throttle for the main onInfo debug line. The flow-audit line and the connection, frames and
     * raw-response payloads use the same throttle through lastInfoLogMs.
     */
    private static final long INFO_LOG_INTERVAL_MS = 5_000L;
    /**
     * How long an accepted recovery restart may wait for onPrepared before the delayed check in
     * requestSessionChangeRecovery clears nativeRecoveryInFlight.
     */
    private static final long NATIVE_RECOVERY_PREPARED_TIMEOUT_MS = 20_000L;
    /**
     * Window handed to sessionChangeRecoveryGate. It is also printed when the gate arms a change
     * or reports EXPIRED.
     */
    private static final long SESSION_CHANGE_RECOVERY_WINDOW_MS = 90_000L;
    private static final String TEST_TVBUS_OVERRIDE = "c7r1p_tvbus_override";
    private static final String TEST_ENGINE_BACKEND_OVERRIDE = "c7_engine_backend";
    /**
     * A case-insensitive match of the backend extra selects OriginalTVCoreEngine. Any other value,
     * or no extra, selects BinP2PEngine.
     */
    private static final String ENGINE_BACKEND_NATIVE1 = "native1";

    private ExoplayerManager exoPlayerManager;
    private PlayerView playerView;

    private View channelPanel;
    private ListView channelList;
    private AdapterLiveTVListView adapter;
    /**
     * Backing list handed to the adapter. configurarLista clears and refills it in place, so this
     * list and the adapter's list are the same object.
     */
    private final List<ChannelBinItem> canais = new ArrayList<>();
    /**
     * Decides the engine class, whether file logging is configured, whether the channel autostarts
     * on a delay, and which shutdownEngineLog onDestroy calls. Recovery is refused while it is
     * true.
     */
    private boolean useNative1TestEngine = false;

    /**
     * Null until construction in iniciarEngineTvcoreSemStartAutomatico; set back to null when init
     * throws and in onDestroy.
     */
    private P2PEngine engine;

    /**
     * These credentials and settings are copied from ServerConfig by applyServerConfig and passed
     * to the engine setters during engine init.
     */
    private String authUrl;
    private String usuario;
    private String senha;
    private String domainSuffix;
    private String appPackage;
    private ServerConfig server;
    /**
     * Overwritten in onCreate before any use. configurarLista uses it to load the stored channel
     * catalog.
     */
    private int selectedServerIndex = 7;

    /**
     * Channel address to start. It begins as the server default and can be replaced by the tvbus
     * intent override or by a list pick. startAuthenticatedChannelWhenReady starts whatever it
     * holds.
     */
    private String urlTvbus;

    /**
     * Passed to engine.setPlayPort during init.
     */
    private final int localPlayerPort = 8902;
    /**
     * True only when every setter, init, listener registration and run reported success.
     * iniciarCanalP2p and requestSessionChangeRecovery refuse to use the engine while it is false.
     */
    private boolean engineReady = false;
    /**
     * Set in onPrepared and cleared on every channel start, rejected start or recovery. Within
     * this activity it is only written, never read.
     */
    private boolean prepared = false;
    /**
     * Together with ultimaUrlLocal, keeps iniciarPlayerLocal from restarting the player for a URL
     * it already plays. Channel starts, rejections and recoveries clear both, so the next prepared
     * URL is played even if it is the same.
     */
    private boolean playerLocalJaIniciado = false;
    private String ultimaUrlLocal = null;

    /**
     * Address last passed toward engine.start. iniciarCanalP2p returns early when asked for it
     * again, and recovery restarts exactly this address. It is null when no start is pending or
     * the last one was rejected.
     */
    private String ultimoAddressSolicitado = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock timestamps used for log throttling. iniciarCanalP2p resets them to 0, so the
     * first sample of a new channel logs at once.
     */
    private long lastInfoLogMs = 0L;
    private long lastBufferProgressLogMs = 0L;
    /**
     * Makes ENGINE_BUFFER_100 log only once per channel start or recovery.
     */
    private volatile boolean buffer100Logged = false;

    /**
     * Guards the automatic start so repeated AUTH callbacks or the delayed start launch the
     * channel once. It is cleared when the start is refused or rejected, so a later AUTH can try
     * again.
     */
    private final AtomicBoolean canalP2pIniciado = new AtomicBoolean(false);
    /**
     * True from an accepted recovery restart until onPrepared, the timeout, a new channel or
     * onDestroy clears it. compareAndSet lets exactly one of them claim the attempt.
     */
    private final AtomicBoolean nativeRecoveryInFlight = new AtomicBoolean(false);
    /**
     * Stays true after onPrepared until the player reports ready. While it is set, each prepared
     * URL is played through playAfterNativeRecovery instead of play.
     */
    private final AtomicBoolean nativeRecoveryAwaitingReady = new AtomicBoolean(false);
    private final AtomicBoolean activityDestroyed = new AtomicBoolean(false);
    /**
     * Bumped by each recovery start, each recovery prepared, each new channel and onDestroy. The
     * timeout runnable acts only if the token still equals the value it captured. Example: the
     * start sets 7 and onPrepared bumps it to 8, so the timeout firing later sees 8≠7 and does
     * nothing.
     */
    private volatile int nativeRecoveryAttemptToken = 0;
    /**
     * Both timestamps use elapsedRealtime, and -1 means none. startedAt measures
     * restart-to-prepared; acceptedAt measures restart-to-player-ready.
     */
    private volatile long nativeRecoveryStartedAtMs = -1L;
    private volatile long nativeRecoveryAcceptedAtMs = -1L;
    /**
     * Last raw buffer and download rate seen in onInfo. They are used only in recovery log lines,
     * and -1 means no sample yet on this channel.
     */
    private volatile int lastNativeRawBuffer = -1;
    private volatile int lastNativeDownloadRate = -1;
    /**
     * Decides, from the session-change flags seen in onInfo and the buffering time, whether a
     * recovery may start. It is reset on every new channel and in onDestroy.
     */
    private final SessionChangeRecoveryGate sessionChangeRecoveryGate =
            new SessionChangeRecoveryGate(SESSION_CHANGE_RECOVERY_WINDOW_MS);
    /**
     * Null when DiagnosticsTelemetryStore.get throws, so every use is null-checked.
     */
    private DiagnosticsTelemetryStore diagnosticsTelemetry;
    private DiagnosticsTelemetryStore.P2pDiagnosticsProvider p2pDiagnosticsProvider;
    /**
     * Makes startup run once per instance. It also tells onDestroy whether engine log shutdown is
     * needed.
     */
    private boolean appStartupCompleted = false;
    /**
     * Label given to telemetry for the current channel. It is replaced by the catalog item
     * matching urlTvbus or by the picked item.
     */
    private String currentChannelName = "Canal automático";

    /**
     * Registered with the engine only after init succeeds. Only onPrepared and onInfo act; the
     * other callbacks are empty.
     */
    private final TVListener tvListener = new TVListener() {
        @Override
        public void onInited(String s) {
        }

        @Override
        public void onStart(String s) {
        }

        @Override
        public void onStop(String s) {
        }

        @Override
        public void onQuit(String s) {
        }

        @Override
        public void onPrepared(String payload) {
            // Callbacks arriving after destroy or finish are dropped.
            if (!isRuntimeUsable()) {
                return;
            }
            // prepared is set even when no playable URL can be extracted below.
            prepared = true;
            if (diagnosticsTelemetry != null) {
                diagnosticsTelemetry.recordPrepared();
            }

            String url = extractHttpUrl(payload);
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // Claiming the flag here makes the pending timeout unable to claim it. The token bump
            // also turns that already-posted timeout into a no-op. Example: started at 10_000 ms,
            // prepared at 13_200 ms, logs elapsed_ms=3200.
            boolean recoveryPrepared = nativeRecoveryInFlight.compareAndSet(true, false);
            if (recoveryPrepared) {
                nativeRecoveryAttemptToken++;
                long elapsedMs = nativeRecoveryStartedAtMs >= 0L
                        ? SystemClock.elapsedRealtime() - nativeRecoveryStartedAtMs
                        : -1L;
                nativeRecoveryStartedAtMs = -1L;
                Log.i(TAG, "ENGINE_NATIVE_RECOVERY_PREPARED elapsed_ms=" + elapsedMs
                        + " same_channel=true private_values_logged=false");
            }

            FaseLatency.setLocalUrlReturned();
            FaseLatency.log("FASE2F_LOCAL_URL_RETURNED_TO_PLAYER elapsed_ms=" + FaseLatency.elapsed() + " local_url=" + url + " thread=" + Thread.currentThread().getName());
            // True for the prepared that ends a recovery. It is also true for later prepareds
            // until the player has reported ready after that recovery.
            boolean restartingPlayer = recoveryPrepared || nativeRecoveryAwaitingReady.get();
            // The player is handled on the UI thread. iniciarPlayerLocal posts once more, after it
            // updates its dedupe flags.
            runOnUiThread(() -> iniciarPlayerLocal(url, restartingPlayer));
        }

        @Override
        public void onInfo(String payload) {
            if (!isRuntimeUsable() || payload == null) {
                return;
            }
            // Wall clock is used for log throttling; the gate below gets elapsedRealtime instead.
            long now = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject(payload);
                // Connection, frames and raw-response payloads carry no buffer statistics. They
                // only advance the info throttle and are otherwise dropped.
                if (root.has("connected") || root.has("frames") || root.has("raw_response_hex")) {
                    if (now - lastInfoLogMs < INFO_LOG_INTERVAL_MS) {
                        return;
                    }
                    lastInfoLogMs = now;
                    return;
                }
                // Missing keys become -1, or 0 for the window and cursor fields. buffer_raw falls
                // back to buffer, so {"buffer":40} gives bufferRaw 40.
                int buffer = root.optInt("buffer", -1);
                int bufferRaw = root.optInt("buffer_raw", buffer);
                int rate = root.optInt("download_rate", -1);
                int hlsLastConn = root.optInt("hls_last_conn", -1);
                long sampleSeq = root.optLong("sample_seq", -1L);
                long sampleElapsedMs = root.optLong("sample_elapsed_ms", -1L);
                boolean reaches100 = root.optBoolean("buffer_100_reached", false);
                long buffer100Ms = root.optLong("buffer_100_elapsed_ms", -1L);
                long firstBufferTo100Ms = root.optLong("first_buffer_to_buffer_100_ms", -1L);
                long playerGetTo100Ms = root.optLong("player_get_to_buffer_100_ms", -1L);
                boolean flowAudit = root.optBoolean("flow_audit", false);
                long windowBase = root.optLong("window_base", 0L);
                long windowSize = root.optLong("window_size", 0L);
                long playCursor = root.optLong("play_cursor", 0L);
                long contiguousAtCursor = root.optLong("contiguous_at_cursor", 0L);
                long firstMissingAtCursor = root.optLong("first_missing_at_cursor", 0L);
                long lastServedBlock = root.optLong("last_served_block", 0L);
                boolean sessionChanged = root.optBoolean("SESSION_TOKEN_CHANGED", false);
                long sessionChangeSeq = root.optLong("SESSION_CHANGE_SEQ", 0L);
                // Monotonic time for the gate, so a change to the wall clock cannot move the
                // recovery window.
                long observedAtMs = SystemClock.elapsedRealtime();
                // Stored before the gate check so a recovery triggered by the player can log the
                // latest sample.
                lastNativeRawBuffer = bufferRaw;
                lastNativeDownloadRate = rate;
                // When the gate reports that this sample arms a session change, the change is
                // recorded in telemetry, logged with its window, and passed on to the player
                // manager.
                if (sessionChangeRecoveryGate.observe(sessionChanged, sessionChangeSeq, observedAtMs)) {
                    if (diagnosticsTelemetry != null) {
                        diagnosticsTelemetry.recordSessionTokenChanged(sessionChangeSeq);
                    }
                    Log.i(TAG, "ENGINE_SESSION_CHANGE_ARMED sequence=" + sessionChangeSeq
                            + " recovery_window_ms=" + SESSION_CHANGE_RECOVERY_WINDOW_MS);
                    // Local copy, because onDestroy can null the field while this callback is
                    // running.
                    ExoplayerManager manager = exoPlayerManager;
                    if (manager != null) {
                        manager.notifySessionTokenChanged();
                    }
                }
                if (diagnosticsTelemetry != null) {
                    diagnosticsTelemetry.recordEngineInfo(buffer, bufferRaw, rate, hlsLastConn, sampleSeq, sampleElapsedMs, reaches100, buffer100Ms, playerGetTo100Ms, windowBase, windowSize, playCursor, contiguousAtCursor, firstMissingAtCursor, lastServedBlock);
                }
                // Logged once per start or recovery. The channel appears only as the hex of its
                // address hash.
                if (reaches100 && !buffer100Logged) {
                    buffer100Logged = true;
                    Log.i(TAG,
                            "ENGINE_BUFFER_100 channel_hash="
                                    + (ultimoAddressSolicitado == null ? "unknown" : Integer.toHexString(ultimoAddressSolicitado.hashCode()))
                                    + " localts_start_to_100_ms="
                                    + buffer100Ms
                                    + " first_buffer_to_100_ms="
                                    + firstBufferTo100Ms
                                    + " player_get_to_100_ms="
                                    + playerGetTo100Ms
                                    + " raw_buffer="
                                    + bufferRaw
                                    + " sample_seq="
                                    + sampleSeq
                                    + " callback_thread="
                                    + Thread.currentThread().getName());
                }
                // Progress is logged at most every 250 ms, independent of the 5 s info throttle.
                if (now - lastBufferProgressLogMs >= BUFFER_PROGRESS_LOG_INTERVAL_MS) {
                    lastBufferProgressLogMs = now;
                    Log.d(TAG,
                            "ENGINE_BUFFER_PROGRESS buffer="
                                    + buffer
                                    + " raw_buffer="
                                    + bufferRaw
                                    + " sample_seq="
                                    + sampleSeq
                                    + " sample_elapsed_ms="
                                    + sampleElapsedMs
                                    + " rate="
                                    + rate
                                    + " callback_thread="
                                    + Thread.currentThread().getName());
                }
                // The flow-audit line below sits after this throttle, so it too appears at most
                // once per 5 s even when flow_audit is set on every sample.
                if (now - lastInfoLogMs < INFO_LOG_INTERVAL_MS) {
                    return;
                }
                lastInfoLogMs = now;
                Log.d(TAG,
                        "TVListener onInfo buffer="
                                + buffer
                                + " rawBuffer="
                                + bufferRaw
                                + " rate="
                                + rate
                                + " hlsConn="
                                + hlsLastConn
                                +
                                " sampleSeq="
                                + sampleSeq
                                + " sampleElapsedMs="
                                + sampleElapsedMs
                                + " buffer100Ms="
                                + buffer100Ms
                                + " playerGetTo100Ms="
                                + playerGetTo100Ms);
                if (flowAudit) {
                    Log.i(TAG,
                            "ENGINE_FLOW_AUDIT_JAVA sample_seq="
                                    + sampleSeq
                                    + " window_base="
                                    + windowBase
                                    + " window_size="
                                    + windowSize
                                    + " available="
                                    + bufferRaw
                                    + " play_cursor="
                                    + playCursor
                                    + " contiguous_at_cursor="
                                    + contiguousAtCursor
                                    + " first_missing="
                                    + firstMissingAtCursor
                                    + " last_served="
                                    + lastServedBlock
                                    + " bytes_per_sec="
                                    + rate
                                    + " active_conn="
                                    + hlsLastConn);
                }
            } catch (Throwable ignored) {
                // An unparsable payload only advances the throttle timestamp.
                if (now - lastInfoLogMs < INFO_LOG_INTERVAL_MS) {
                    return;
                }
                lastInfoLogMs = now;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the flag for this instance before any guarded work runs.
        activityDestroyed.set(false);
        setFullscreen();
        setContentView(R.layout.activity_main);

        Intent launchIntent = getIntent();
        // The intent extra wins when it names a catalog server. Otherwise, and when it is missing
        // (-1), the stored selection is used.
        int requestedServerIndex = launchIntent == null
                ? -1
                : launchIntent.getIntExtra("enginep2p.server_index", -1);
        if (!ServerConfig.isCatalogServer(requestedServerIndex)) {
            requestedServerIndex = ServerSelectionStore.load(this);
        }
        selectedServerIndex = requestedServerIndex;
        applyServerConfig(requestedServerIndex);
        String testTvbusOverride = launchIntent == null
                ? null
                : launchIntent.getStringExtra(TEST_TVBUS_OVERRIDE);
        if (!TextUtils.isEmpty(testTvbusOverride) && testTvbusOverride.startsWith("tvbus://")) {
            urlTvbus = testTvbusOverride;
            Log.i(TAG, "C7R1P_TEST_TARGET_OVERRIDE enabled=true private_values_logged=false");
        }
        String backend = launchIntent == null
                ? null
                : launchIntent.getStringExtra(TEST_ENGINE_BACKEND_OVERRIDE);
        // equalsIgnoreCase returns false for a null extra, so BinP2PEngine is the default.
        useNative1TestEngine = ENGINE_BACKEND_NATIVE1.equalsIgnoreCase(backend);
        Log.i(TAG, "ENGINE_BACKEND_SELECTED backend=" + (useNative1TestEngine
                ? ENGINE_BACKEND_NATIVE1 + "_test" : "binp2p"));

        startApplicationSafely();
    }

    private void setFullscreen() {
        // Hides the status bar and keeps the screen on. The sticky immersive flags let the
        // navigation bar reappear only briefly on a swipe.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * The completion flag is set before any work, so a second call or a call after destroy does
     * nothing. The views, telemetry, player manager and list are all created before the engine, so
     * they exist before any engine callback arrives.
     */
    private void startApplicationSafely() {
        if (appStartupCompleted || activityDestroyed.get()) {
            return;
        }
        appStartupCompleted = true;
        // Reads useNative1TestEngine, which onCreate sets before this runs.
        configurePrivateEngineLoggingBestEffort();
        playerView = findViewById(R.id.playerView);
        channelPanel = findViewById(R.id.channel_panel);
        channelList = findViewById(R.id.rv);
        // A failure here disables diagnostics only; startup continues.
        try {
            diagnosticsTelemetry = DiagnosticsTelemetryStore.get(this);
        } catch (Throwable t) {
            diagnosticsTelemetry = null;
            Log.w(TAG, "DIAGNOSTICS_DISABLED type=" + t.getClass().getSimpleName());
        }
        exoPlayerManager = createExoplayerManagerSafely();
        if (playerView != null && exoPlayerManager != null) {
            exoPlayerManager.attach(playerView);
        }
        // Needs selectedServerIndex and urlTvbus from onCreate to load the catalog and to find the
        // current channel's name.
        configurarLista();
        iniciarEngineTvcoreSemStartAutomatico();
    }

    /**
     * Resets urlTvbus to the server default. Callers that override it must do so afterwards.
     */
    private void applyServerConfig(int serverIndex) {
        server = ServerConfig.get(serverIndex);
        authUrl = server.authUrl;
        usuario = server.usuario;
        senha = server.senha;
        domainSuffix = server.domainSuffix;
        appPackage = server.appPackage;
        urlTvbus = server.urlTvbus;
    }

    /**
     * Returns null after destroy or when construction throws; callers treat null as having no
     * player. The requester forwards player recovery requests to requestSessionChangeRecovery and
     * player-ready events to onPlaybackReadyAfterRecovery, and both are ignored once the activity
     * is unusable.
     */
    private ExoplayerManager createExoplayerManagerSafely() {
        if (!isRuntimeUsable()) {
            return null;
        }
        try {
            ExoplayerManager manager = new ExoplayerManager(this);
            manager.setSessionChangeRecoveryRequester(new ExoplayerManager.SessionChangeRecoveryRequester() {
                @Override
                public boolean requestSessionChangeRecovery() {
                    return isRuntimeUsable() && MainActivity.this.requestSessionChangeRecovery();
                }

                @Override
                public void onPlaybackReady() {
                    if (isRuntimeUsable()) {
                        MainActivity.this.onPlaybackReadyAfterRecovery();
                    }
                }
            });
            return manager;
        } catch (Throwable t) {
            Log.e(TAG, "PLAYER_INIT_FAILED type=" + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Any one of the three states means callbacks and posts must not touch views or the engine.
     */
    private boolean isRuntimeUsable() {
        return !activityDestroyed.get() && !isFinishing() && !isDestroyed();
    }

    /**
     * Logging is set up before the engine exists. Every failure only logs a warning and leaves the
     * engine without file logging.
     */
    private void configurePrivateEngineLoggingBestEffort() {
        if (useNative1TestEngine) {
            // The test backend skips engine file logging.
            return;
        }
        try {
            // Directory inside the app's private files area. It is created only when missing, and
            // a failed mkdirs disables file logging.
            File logsDirectory = new File(getFilesDir(), "logs_engine");
            if (!logsDirectory.isDirectory() && !logsDirectory.mkdirs()) {
                Log.w(TAG, "ENGINE_FILE_LOG_DISABLED cause=private_directory");
                return;
            }

            // An empty return is treated as a native setup failure.
            String selectedDirectory = BinP2PEngine.configureEngineLog(logsDirectory.getAbsolutePath());
            if (TextUtils.isEmpty(selectedDirectory)) {
                Log.w(TAG, "ENGINE_FILE_LOG_DISABLED cause=native_init");
                return;
            }
            Log.i(TAG, "ENGINE_FILE_LOG_READY storage=app_private");
        } catch (Throwable t) {
            Log.w(TAG, "ENGINE_FILE_LOG_DISABLED type=" + t.getClass().getSimpleName());
        }
    }

    /**
     * Rebuilds canais from the catalog stored for selectedServerIndex. A failed load or adapter
     * construction leaves adapter null, and mostrarListaCanais then never shows the panel.
     */
    private void configurarLista() {
        canais.clear();
        try {
            List<ChannelBinItem> persistedChannels = ChannelCatalogStore.load(this, selectedServerIndex);
            if (persistedChannels != null) {
                canais.addAll(persistedChannels);
            }

            adapter = new AdapterLiveTVListView(
                    this,
                    canais,
                    ROW_LAYOUT,
                    (item, position, url) -> {
                        if (!isRuntimeUsable() || item == null) {
                            return;
                        }
                        currentChannelName = item.getInit();
                        // urlTvbus is updated before the start so later lookups and autostart
                        // refer to the chosen channel.
                        urlTvbus = url;
                        iniciarCanalP2p(url);
                        // The panel closes whatever iniciarCanalP2p returned. Picking the channel
                        // that is already playing is a no-op start.
                        ocultarListaCanais();
                    }
            );
        } catch (Throwable t) {
            adapter = null;
            Log.w(TAG, "CHANNEL_LIST_DISABLED type=" + t.getClass().getSimpleName());
        }

        // Setup for D-pad use: rows can take focus and the selector is transparent. setAdapter
        // receives null when the adapter failed.
        if (channelList != null) {
            channelList.setDivider(null);
            channelList.setDividerHeight(0);
            channelList.setItemsCanFocus(true);
            channelList.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            channelList.setFocusable(true);
            channelList.setFocusableInTouchMode(true);
            channelList.setSelector(android.R.color.transparent);
            channelList.setAdapter(adapter);
            channelList.setVisibility(View.VISIBLE);
        }
        // The first catalog entry whose address equals urlTvbus names the current channel. With no
        // match the default label stays.
        for (ChannelBinItem item : canais) {
            if (item != null && TextUtils.equals(urlTvbus, item.getAddress())) {
                currentChannelName = item.getInit();
                break;
            }
        }
    }

    private boolean listaCanaisVisivel() {
        return channelPanel != null && channelPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * The panel is not shown for a missing or empty list. Selection runs in a post, after the
     * visibility change, and child focus runs 50 ms later on the row at that position.
     */
    private void mostrarListaCanais() {
        if (!isRuntimeUsable() || channelPanel == null || channelList == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        channelPanel.setVisibility(View.VISIBLE);
        channelPanel.bringToFront();

        // The adapter is re-read inside the post because onDestroy may have released and nulled it
        // meanwhile.
        channelList.post(() -> {
            AdapterLiveTVListView currentAdapter = adapter;
            if (!isRuntimeUsable() || channelList == null || currentAdapter == null || currentAdapter.getCount() == 0) {
                return;
            }
            int selectedPosition = channelList.getSelectedItemPosition();
            // No selection (-1) or a position beyond the current count falls back to the first
            // row.
            if (selectedPosition < 0 || selectedPosition >= currentAdapter.getCount()) {
                selectedPosition = 0;
            }
            channelList.setSelection(selectedPosition);
            channelList.requestFocus();

            final int finalPosition = selectedPosition;
            channelList.postDelayed(() -> {
                // adapter == currentAdapter skips focusing if the adapter was replaced or cleared
                // during the delay.
                if (isRuntimeUsable() && listaCanaisVisivel() && channelList != null && adapter == currentAdapter) {
                    int firstVisible = channelList.getFirstVisiblePosition();
                    int childIndex = finalPosition - firstVisible;
                    // Converts the adapter position to a visible child index; for example,
                    // position 12 with first visible 9 gives child 3. getChildAt returns null when
                    // that row is not laid out, and then nothing is focused.
                    View childView = channelList.getChildAt(childIndex);
                    if (childView != null) {
                        childView.requestFocus();
                    }
                }
            }, 50);
        });
    }

    /**
     * Hiding the panel returns focus to the player view so keys reach the player again.
     */
    private void ocultarListaCanais() {
        if (channelPanel == null) {
            return;
        }
        channelPanel.setVisibility(View.GONE);
        if (playerView != null) {
            playerView.requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down of a press is handled here; repeats and key-ups go to the
        // default dispatch.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int keyCode = event.getKeyCode();

            // Back closes the channel panel. With the panel closed, Back keeps its default
            // behaviour.
            if (keyCode == KeyEvent.KEYCODE_BACK && listaCanaisVisivel()) {
                ocultarListaCanais();
                return true;
            }

            // Down opens diagnostics and center/enter open the list only while the list is hidden.
            // Inside the list these keys keep their normal navigation and selection role.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !listaCanaisVisivel()) {
                mostrarDiagnostico();
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && !listaCanaisVisivel()) {
                mostrarListaCanais();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void mostrarDiagnostico() {
        if (!isRuntimeUsable()) {
            return;
        }
        try {
            // The dialog is skipped if one with the same tag is already present, or once state is
            // saved, because a fragment transaction then throws.
            if (getSupportFragmentManager().findFragmentByTag(P2pMonitorDialog.TAG) != null
                    || getSupportFragmentManager().isStateSaved()) {
                return;
            }
            new P2pMonitorDialog().show(getSupportFragmentManager(), P2pMonitorDialog.TAG);
        } catch (Throwable t) {
            Log.w(TAG, "DIAGNOSTICS_DIALOG_SKIPPED type=" + t.getClass().getSimpleName());
        }
    }

    /**
     * Creates at most one engine and configures it without starting a channel. For BinP2PEngine
     * the channel starts from onAuthOk; for the other backend it starts after a fixed delay. Each
     * setter's result is collected, listener registration runs only if init succeeded, and run
     * only if registration did.
     */
    private void iniciarEngineTvcoreSemStartAutomatico() {
        if (engine != null) {
            return;
        }

        final P2PEngine.Callback cb = new P2PEngine.Callback() {
            @Override public void onLog(String payload) { }

            @Override
            public void onAuthOk(String payload) {
                if (!isRuntimeUsable()) {
                    return;
                }
                Log.d(TAG, "AUTH_OK private_values_logged=false");
                // Posted to the main thread with a fresh attempt count, so the start and its
                // retries run there.
                mainHandler.post(() -> startAuthenticatedChannelWhenReady(0));
            }

            @Override public void onPeersOk(String payload) { }
            @Override public void onPrepared(String payload) { }
            @Override public void onError(String payload) { }
            @Override public void onInfo(String payload) { }
        };

        try {
            // The two classes are alternatives behind one interface. Only the BinP2PEngine path
            // gets a peer key mode below.
            engine = useNative1TestEngine ? new OriginalTVCoreEngine(cb) : new BinP2PEngine(cb);

            boolean okDomain = engine.setDomainSuffix(domainSuffix);
            engine.setAppPackage(appPackage);
            engine.setIdentityMode(server.useBinIdentity);
            // Peer key mode is set only on a BinP2PEngine. Any other engine counts as success for
            // this step.
            boolean okPeerMode = useNative1TestEngine || !(engine instanceof BinP2PEngine)
                    || ((BinP2PEngine) engine).setPeerKeyMode(server.peerKeyMode);

            boolean okAuth = engine.setAuthUrl(authUrl);
            boolean okUser = engine.setUsername(usuario);
            boolean okPass = engine.setPassword(senha);

            boolean okPlayPort = engine.setPlayPort(localPlayerPort);
            boolean okServPort = engine.setServPort(0);
            boolean okRunningMode = engine.setRunningMode(1);

            boolean okTcpOnly = engine.setTCPOnly(server.tcpOnly);
            boolean okKcpOnly = engine.setKCPOnly(server.kcpOnly);

            // Setters run before init, and the listener is registered only after init reported
            // success.
            boolean okInit = engine.init(this);

            boolean okListener = okInit && registrarTvListener();

            boolean okRun = okListener && engine.run();
            // A single false leaves engineReady false. The engine is not released then, but
            // channel starts and recovery refuse to use it.
            engineReady = okInit
                    && okListener
                    && okAuth
                    && okUser
                    && okPass
                    && okPlayPort
                    && okServPort
                    && okRunningMode
                    && okTcpOnly
                    && okKcpOnly
                    && okDomain
                    && okPeerMode
                    && okRun;
            if (engineReady) {
                installP2pDiagnosticsProvider(engine);
            } else {
                clearP2pDiagnosticsProvider();
            }

            if (engineReady && useNative1TestEngine) {
                // The test engine starts the channel after a fixed delay instead of waiting for AUTH.
                mainHandler.postDelayed(() -> startAuthenticatedChannelWhenReady(0), 2_500);
            }
        } catch (Throwable t) {
            // On a throw the partly configured engine is detached and released, and errors from
            // release are ignored.
            engineReady = false;
            Log.e(TAG, "ENGINE_INIT_FAILED type=" + t.getClass().getSimpleName());
            P2PEngine failedEngine = engine;
            engine = null;
            clearP2pDiagnosticsProvider();
            if (failedEngine != null) {
                try {
                    failedEngine.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The provider captures this engine instance, so diagnostics always query the engine that was
     * ready when it was installed.
     */
    private void installP2pDiagnosticsProvider(P2PEngine activeEngine) {
        if (diagnosticsTelemetry == null || activeEngine == null) {
            return;
        }
        p2pDiagnosticsProvider = new DiagnosticsTelemetryStore.P2pDiagnosticsProvider() {
            @Override
            public boolean setEnabled(boolean enabled) {
                return activeEngine.setP2pDiagnosticsEnabled(enabled);
            }

            @Override
            public String getSnapshotJson() {
                return activeEngine.getP2pDiagnosticsSnapshotJson();
            }
        };
        diagnosticsTelemetry.setP2pDiagnosticsProvider(p2pDiagnosticsProvider);
    }

    /**
     * Detaches the provider from the store. With no store, diagnostics are switched off on the
     * provider directly. Called after a failed init and in onDestroy.
     */
    private void clearP2pDiagnosticsProvider() {
        DiagnosticsTelemetryStore.P2pDiagnosticsProvider provider = p2pDiagnosticsProvider;
        p2pDiagnosticsProvider = null;
        if (diagnosticsTelemetry != null) {
            diagnosticsTelemetry.clearP2pDiagnosticsProvider(provider);
        } else if (provider != null) {
            try {
                provider.setEnabled(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Retries every 100 ms while engineReady is false. Attempts 0 to 29 reschedule and attempt 30
     * logs the skip, about 3 s in total.
     */
    private void startAuthenticatedChannelWhenReady(int attempts) {
        if (!isRuntimeUsable() || canalP2pIniciado.get()) {
            return;
        }
        if (!engineReady) {
            if (attempts < 30) {
                mainHandler.postDelayed(() -> startAuthenticatedChannelWhenReady(attempts + 1), 100);
            } else {
                Log.e(TAG, "CHANNEL_AUTOSTART_SKIPPED cause=engine_not_ready");
            }
            return;
        }
        // compareAndSet lets only one caller start the channel automatically. If iniciarCanalP2p
        // refuses, the flag is cleared so a later AUTH callback or the delayed start can try
        // again.
        if (canalP2pIniciado.compareAndSet(false, true)
                && !iniciarCanalP2p(urlTvbus)) {
            canalP2pIniciado.set(false);
        }
    }

    /**
     * Returns false for a missing engine or when registration throws, which blocks engine.run in
     * init.
     */
    private boolean registrarTvListener() {
        if (engine == null) {
            return false;
        }
        try {
            return engine.setTVListener(tvListener);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns true when a start is queued or the same address was already requested. engine.start
     * runs later in a main-handler post, and a rejection there goes through
     * resetRejectedChannelStart, not through this return value.
     */
    private boolean iniciarCanalP2p(String address) {
        if (!isRuntimeUsable() || TextUtils.isEmpty(address)) {
            return false;
        }
        // The latency log is written before the engine checks, so refused starts appear in the log
        // as well.
        FaseLatency.mark();
        String scheme = address.startsWith("tvbus://") ? "tvbus" : address.startsWith("http") ? "http" : "other";
        FaseLatency.log("FASE2F_START_INPUT_URL elapsed_ms=" + FaseLatency.elapsed() + " raw_url_scheme=" + scheme + " channel_id_or_input_hash=" + Integer.toHexString(address.hashCode()) + " thread=" + Thread.currentThread().getName());
        if (engine == null) {
            return false;
        }
        if (!engineReady) {
            return false;
        }
        // A repeated request for the current address changes nothing and reports success.
        if (address.equals(ultimoAddressSolicitado)) {
            return true;
        }

        // The address is claimed before the post, so a second identical call returns early and
        // resetRejectedChannelStart can tell whether the request is still current.
        ultimoAddressSolicitado = address;
        if (diagnosticsTelemetry != null) {
            diagnosticsTelemetry.beginChannel(currentChannelName, Integer.toHexString(address.hashCode()));
        }
        // Clears per-channel player, logging and recovery state so the next prepared URL plays as
        // a fresh start.
        prepared = false;
        playerLocalJaIniciado = false;
        ultimaUrlLocal = null;
        buffer100Logged = false;
        lastInfoLogMs = 0L;
        lastBufferProgressLogMs = 0L;
        lastNativeRawBuffer = -1;
        lastNativeDownloadRate = -1;
        nativeRecoveryAwaitingReady.set(false);
        nativeRecoveryAcceptedAtMs = -1L;
        // A recovery still waiting for its prepared is abandoned, and its timeout does nothing.
        nativeRecoveryInFlight.set(false);
        nativeRecoveryAttemptToken++;
        nativeRecoveryStartedAtMs = -1L;
        // Session-change state from the previous channel must not trigger recovery on this one.
        sessionChangeRecoveryGate.reset();

        // The post aborts if the engine was released or replaced after it was queued.
        final P2PEngine currentEngine = engine;
        mainHandler.post(() -> {
            if (!isRuntimeUsable() || engine != currentEngine) {
                return;
            }
            try {
                FaseLatency.log("FASE2F_ENGINE_START_ENTER elapsed_ms=" + FaseLatency.elapsed() + " input_scheme=" + (address.startsWith("tvbus://") ? "tvbus" : address.startsWith("http") ? "http" : "other") + " thread=" + Thread.currentThread().getName());
                // Runs on the main thread because mainHandler uses the main looper.
                if (!currentEngine.start(address)) {
                    resetRejectedChannelStart(address, "native_rejected");
                }
            } catch (Throwable t) {
                resetRejectedChannelStart(address, t.getClass().getSimpleName());
            }
        });
        return true;
    }

    /**
     * Ignored when another channel has been requested since. Otherwise it clears the claim so the
     * same address can be retried, and allows autostart again.
     */
    private void resetRejectedChannelStart(String address, String cause) {
        if (!address.equals(ultimoAddressSolicitado)) {
            return;
        }
        ultimoAddressSolicitado = null;
        prepared = false;
        playerLocalJaIniciado = false;
        ultimaUrlLocal = null;
        canalP2pIniciado.set(false);
        Log.e(TAG, "CHANNEL_START_FAILED cause=" + cause);
    }

    /**
     * Returns true only when a native restart of the current channel was accepted. Every refusal
     * after a RECOVER decision calls onStartRejected on the gate.
     */
    private boolean requestSessionChangeRecovery() {
        if (!isRuntimeUsable()) {
            return false;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // Only RECOVER proceeds. An expired window is logged, and other decisions return false
        // without a log line.
        SessionChangeRecoveryGate.Decision decision = sessionChangeRecoveryGate.onBuffering(nowMs);
        if (decision != SessionChangeRecoveryGate.Decision.RECOVER) {
            if (decision == SessionChangeRecoveryGate.Decision.EXPIRED) {
                Log.i(TAG, "ENGINE_SESSION_CHANGE_IGNORED cause=expired"
                        + " recovery_window_ms=" + SESSION_CHANGE_RECOVERY_WINDOW_MS);
            }
            return false;
        }
        long sessionChangeSequence = sessionChangeRecoveryGate.recoveringSequence();

        // There must be a ready engine and a channel already requested to restart.
        if (engine == null || !engineReady || TextUtils.isEmpty(ultimoAddressSolicitado)) {
            Log.w(TAG, "ENGINE_NATIVE_RECOVERY_REJECTED reason=session_change_buffering"
                    + " cause=engine_not_ready");
            sessionChangeRecoveryGate.onStartRejected();
            return false;
        }
        if (useNative1TestEngine) {
            Log.w(TAG, "ENGINE_NATIVE_RECOVERY_REJECTED reason=session_change_buffering"
                    + " cause=native1_test_backend");
            sessionChangeRecoveryGate.onStartRejected();
            return false;
        }
        Log.w(TAG, "ENGINE_NATIVE_RECOVERY_REQUIRED reason=session_change_buffering"
                + " raw_buffer=" + lastNativeRawBuffer
                + " download_rate=" + lastNativeDownloadRate
                + " session_change_seq=" + sessionChangeSequence);
        // Only one recovery at a time. onPrepared, the timeout or a new channel clears this flag.
        if (!nativeRecoveryInFlight.compareAndSet(false, true)) {
            Log.w(TAG, "ENGINE_NATIVE_RECOVERY_REJECTED reason=session_change_buffering"
                    + " cause=already_in_flight");
            sessionChangeRecoveryGate.onStartRejected();
            return false;
        }

        // The new token is captured by the timeout below. Any later channel start, prepared or
        // destroy makes that token stale.
        int attemptToken = ++nativeRecoveryAttemptToken;
        // Snapshot of the playback state, restored exactly if the engine refuses the restart.
        boolean previousPrepared = prepared;
        boolean previousPlayerLocalStarted = playerLocalJaIniciado;
        String previousLocalUrl = ultimaUrlLocal;
        boolean previousAwaitingReady = nativeRecoveryAwaitingReady.get();
        long previousAcceptedAtMs = nativeRecoveryAcceptedAtMs;
        nativeRecoveryStartedAtMs = nowMs;
        nativeRecoveryAcceptedAtMs = nowMs;
        nativeRecoveryAwaitingReady.set(true);
        // Clearing the dedupe state lets the prepared URL from the restart reach the player even
        // when it equals the current URL.
        prepared = false;
        playerLocalJaIniciado = false;
        ultimaUrlLocal = null;
        buffer100Logged = false;

        String channelHash = Integer.toHexString(ultimoAddressSolicitado.hashCode());
        Log.w(TAG, "ENGINE_NATIVE_RECOVERY_START reason=session_change_buffering"
                + " channel_hash=" + channelHash
                + " raw_buffer=" + lastNativeRawBuffer
                + " download_rate=" + lastNativeDownloadRate
                + " session_change_seq=" + sessionChangeSequence
                + " private_values_logged=false");

        boolean accepted;
        try {
            FaseLatency.mark();
            // Called directly rather than posted, so whether the restart was accepted is known
            // before returning to the player.
            accepted = engine.start(ultimoAddressSolicitado);
        } catch (Throwable t) {
            accepted = false;
            Log.e(TAG, "ENGINE_NATIVE_RECOVERY_START_FAILED reason=session_change_buffering"
                    + " type=" + t.getClass().getSimpleName());
        }
        if (!accepted) {
            // State is restored only if this attempt still holds the flag. If a new channel
            // cleared it meanwhile, that channel's state is kept.
            if (nativeRecoveryInFlight.compareAndSet(true, false)) {
                nativeRecoveryStartedAtMs = -1L;
                nativeRecoveryAcceptedAtMs = previousAcceptedAtMs;
                nativeRecoveryAwaitingReady.set(previousAwaitingReady);
                prepared = previousPrepared;
                playerLocalJaIniciado = previousPlayerLocalStarted;
                ultimaUrlLocal = previousLocalUrl;
            }
            Log.e(TAG, "ENGINE_NATIVE_RECOVERY_REJECTED reason=session_change_buffering"
                    + " cause=native_start_failed");
            sessionChangeRecoveryGate.onStartRejected();
            return false;
        }
        if (diagnosticsTelemetry != null) {
            diagnosticsTelemetry.recordNativeRecoveryStarted();
        }

        // After 20 s a still-pending attempt with the same token is dropped and the dedupe state
        // cleared. nativeRecoveryAwaitingReady stays set, so a later prepared still uses
        // playAfterNativeRecovery.
        mainHandler.postDelayed(() -> {
            if (isRuntimeUsable()
                    && nativeRecoveryAttemptToken == attemptToken
                    && nativeRecoveryInFlight.compareAndSet(true, false)) {
                nativeRecoveryStartedAtMs = -1L;
                playerLocalJaIniciado = false;
                ultimaUrlLocal = null;
                Log.e(TAG, "ENGINE_NATIVE_RECOVERY_TIMEOUT reason=session_change_buffering"
                        + " timeout_ms=" + NATIVE_RECOVERY_PREPARED_TIMEOUT_MS);
            }
        }, NATIVE_RECOVERY_PREPARED_TIMEOUT_MS);

        Log.w(TAG, "ENGINE_NATIVE_RECOVERY_ACCEPTED reason=session_change_buffering"
                + " session_change_seq=" + sessionChangeSequence
                + " channel_hash=" + channelHash);
        return true;
    }

    /**
     * Only the first ready event after a recovery counts; ready events without a pending recovery
     * are ignored. Elapsed time runs from acceptance, for example 10_000 ms to 16_500 ms gives
     * 6500, and the gate returns the sequence that is logged.
     */
    private void onPlaybackReadyAfterRecovery() {
        if (nativeRecoveryAwaitingReady.compareAndSet(true, false)) {
            long recoveryElapsedMs = nativeRecoveryAcceptedAtMs >= 0L
                    ? SystemClock.elapsedRealtime() - nativeRecoveryAcceptedAtMs
                    : -1L;
            nativeRecoveryAcceptedAtMs = -1L;
            Log.i(TAG, "ENGINE_NATIVE_RECOVERY_READY elapsed_ms=" + recoveryElapsedMs
                    + " session_change_seq=" + sessionChangeRecoveryGate.onRecoveryReady()
                    + " private_values_logged=false");
            if (diagnosticsTelemetry != null) {
                diagnosticsTelemetry.recordNativeRecoveryReady(recoveryElapsedMs);
            }
        }
    }

    /**
     * The dedupe flags are set before the post, so a second prepared with the same URL arriving
     * before it runs is also skipped. Any failure inside the post clears them so the next prepared
     * can retry.
     */
    private void iniciarPlayerLocal(String url, boolean restartPlayback) {
        if (!isRuntimeUsable() || TextUtils.isEmpty(url)) {
            return;
        }

        if (playerLocalJaIniciado && url.equals(ultimaUrlLocal)) {
            return;
        }

        playerLocalJaIniciado = true;
        ultimaUrlLocal = url;

        runOnUiThread(() -> {
            if (!isRuntimeUsable()) {
                return;
            }
            try {
                // The manager and view are re-created or looked up again if startup left them
                // null. If either is still missing, the flags are cleared and nothing plays.
                if (exoPlayerManager == null) {
                    exoPlayerManager = createExoplayerManagerSafely();
                }
                if (playerView == null) {
                    playerView = findViewById(R.id.playerView);
                }
                if (playerView == null || exoPlayerManager == null) {
                    playerLocalJaIniciado = false;
                    ultimaUrlLocal = null;
                    return;
                }
                // Attached again on each start before choosing between a recovery restart and a
                // normal play.
                exoPlayerManager.attach(playerView);
                if (restartPlayback) {
                    exoPlayerManager.playAfterNativeRecovery(url);
                } else {
                    exoPlayerManager.play(url);
                }
            } catch (Throwable t) {
                playerLocalJaIniciado = false;
                ultimaUrlLocal = null;
                Log.e(TAG, "PLAYER_START_FAILED type=" + t.getClass().getSimpleName());
            }
        });
    }

    private String extractHttpUrl(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(payload);
            if (root.has("http")) {
                String direct = root.optString("http", null);
                if (!TextUtils.isEmpty(direct)) {
                    return direct;
                }
            }
            if (root.has("url")) {
                String direct = root.optString("url", null);
                if (!TextUtils.isEmpty(direct)) {
                    return direct;
                }
            }
            if (root.has("hls")) {
                String direct = root.optString("hls", null);
                if (!TextUtils.isEmpty(direct)) {
                    return direct;
                }
            }
            if (root.has("data")) {
                Object dataObj = root.opt("data");
                if (dataObj instanceof JSONObject) {
                    JSONObject data = (JSONObject) dataObj;
                    String http = data.optString("http", null);
                    if (!TextUtils.isEmpty(http)) {
                        return http;
                    }
                    String url = data.optString("url", null);
                    if (!TextUtils.isEmpty(url)) {
                        return url;
                    }
                    String hls = data.optString("hls", null);
                    if (!TextUtils.isEmpty(hls)) {
                        return hls;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // A JSON payload starts with a brace, so it always gets null here.
        if (payload.startsWith("http://") || payload.startsWith("https://")) {
            return payload;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Marked first so that every guarded callback or post still running afterwards does
        // nothing.
        activityDestroyed.set(true);
        // A null token removes every pending runnable: autostart retries, the delayed start,
        // recovery timeouts and queued channel starts.
        mainHandler.removeCallbacksAndMessages(null);
        nativeRecoveryInFlight.set(false);
        nativeRecoveryAwaitingReady.set(false);
        nativeRecoveryAttemptToken++;
        sessionChangeRecoveryGate.reset();
        ExoplayerManager manager = exoPlayerManager;
        if (manager != null) {
            // The requester is detached before stop so the stopping player cannot call back into
            // this activity.
            manager.setSessionChangeRecoveryRequester(null);
            manager.stop();
            exoPlayerManager = null;
        }
        AdapterLiveTVListView currentAdapter = adapter;
        if (currentAdapter != null) {
            try {
                currentAdapter.release();
            } catch (Throwable ignored) {
            }
            adapter = null;
        }

        // The provider is cleared before the engine is released, so diagnostics no longer reach
        // the released engine.
        clearP2pDiagnosticsProvider();
        P2PEngine currentEngine = engine;
        if (currentEngine != null) {
            try {
                currentEngine.release();
            } catch (Throwable ignored) {
            }
            engine = null;
        }
        // Log shutdown runs only if startup ran, and on the class matching the backend chosen in
        // onCreate.
        if (appStartupCompleted) {
            try {
                if (useNative1TestEngine) {
                    OriginalTVCoreEngine.shutdownEngineLog();
                } else {
                    BinP2PEngine.shutdownEngineLog();
                }
            } catch (Throwable t) {
                Log.w(TAG, "ENGINE_LOG_SHUTDOWN_SKIPPED type=" + t.getClass().getSimpleName());
            }
            appStartupCompleted = false;
        }
        engineReady = false;
        super.onDestroy();
    }
}
