/*
 * Wraps one ExoPlayer whose lifecycle is driven on the main looper. play, playAfterNativeRecovery
 * and stop go through runOnMain, and startInternal always releases the previous player before it
 * builds a new one with a progressive media source, a custom load control and two listeners. The
 * listeners turn playback events into log lines, BinFreeze event codes and
 * DiagnosticsTelemetryStore records. Two self-reposting Handler tasks sample position and
 * buffer-ahead: one every second for telemetry and one every five minutes for logging. Entering
 * buffering asks an optional SessionChangeRecoveryRequester to switch sessions, and a player
 * started in recovery mode reports back on its first READY.
 */
package android.os.enginep2p.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.BinFreeze;
import android.os.enginep2p.FaseLatency;
import android.os.enginep2p.dialog.DiagnosticsTelemetryStore;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.ui.PlayerView;

import java.io.IOException;

/**
 * ExoPlayer main-thread wrapper with diagnostics hooks. Playback control
 * methods are posted to the main thread.
 */
public final class ExoplayerManager {
    private static final String TAG = "ExoLive_127.0.0.1";

    /** Interval for periodic stat logging. */
    private static final long STAT_INTERVAL_MS = 5 * 60 * 1000;
    /** Interval for diagnostics telemetry polling. */
    private static final long DIAGNOSTICS_INTERVAL_MS = 1_000;

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    private static final int BUFFER_FOR_PLAYBACK_MS = 1000;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2000;
    private static final int MAX_BUFFER_MS = 6000;
    private static final int MIN_BUFFER_MS = 2000;

    /**
     * Application context, so the manager holds no reference to the Activity or View that created
     * it.
     */
    private final Context context;
    /**
     * Bound to the main looper; runOnMain and both sampling loops post through this handler, so
     * their work runs on the same thread as startInternal.
     */
    private final Handler mainHandler;

    /**
     * Null whenever nothing is playing. Each startInternal replaces it, and helpers read it into a
     * local before use.
     */
    private ExoPlayer player;
    /**
     * Rebuilt in startInternal before buildMediaSource reads it, so a media source always uses the
     * current player's factory.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * At most one of playerView and surfaceView is set: attaching one clears the other, and
     * startInternal checks playerView first.
     */
    private PlayerView playerView;
    private SurfaceView surfaceView;

    // ===== Health stats state =====
    private long lastTickMs = 0;
    /**
     * lastTickMs and lastPosMs hold the previous five-minute stat sample. A zero tick means there
     * is no earlier sample, so that run reports a play rate of 0.
     */
    private long lastPosMs = 0;
    /**
     * Same pair for the one-second diagnostics loop. It is reset to zero on every start, so the
     * first sample of a new player reports rate 0.
     */
    private long diagnosticsLastTickMs = 0;
    private long diagnosticsLastPosMs = 0;
    /**
     * Bitrates in megabytes per second for the selected video and audio tracks, taken from
     * onTracksChanged; contentMBps is their sum.
     */
    private double videoMBps = 0;
    private double audioMBps = 0;
    private double contentMBps = 0;
    /**
     * Reset per player so the first-READY event (8) and the first-frame event (2) each fire once
     * per player.
     */
    private boolean firstReadyLogged = false;
    private boolean firstFrameLogged = false;
    /**
     * Number of onLoadStarted callbacks since the last startInternal.
     */
    private int loadCount = 0;
    /**
     * Set by playAfterNativeRecovery. It is cleared when the first READY has called
     * onPlaybackReady, and on every release.
     */
    private boolean currentPlayerIsSessionRecovery = false;
    /**
     * Pending self-reposting tasks; null when the loop is stopped.
     */
    private Runnable statRunnable;
    private Runnable diagnosticsRunnable;
    /**
     * Null when the store lookup threw in the constructor; every use checks it first.
     */
    private final DiagnosticsTelemetryStore diagnosticsTelemetry;
    @Nullable private SessionChangeRecoveryRequester sessionChangeRecoveryRequester;

    /**
     * requestSessionChangeRecovery returns true when it started a switch, and the manager then
     * pauses the player. onPlaybackReady is called once, when a recovery-flagged player reaches
     * READY.
     */
    public interface SessionChangeRecoveryRequester {
        boolean requestSessionChangeRecovery();
        void onPlaybackReady();
    }

    /**
     * A failure while getting the telemetry store is caught and logged by type only. Construction
     * then succeeds with telemetry disabled.
     */
    public ExoplayerManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        DiagnosticsTelemetryStore store = null;
        try {
            store = DiagnosticsTelemetryStore.get(context);
        } catch (Throwable t) {
            Log.w(TAG, "EXO_DIAGNOSTICS_DISABLED type=" + t.getClass().getSimpleName());
        }
        this.diagnosticsTelemetry = store;
    }

    /**
     * Not posted to the main thread; the field is read later from main-thread callbacks.
     */
    public void setSessionChangeRecoveryRequester(@Nullable SessionChangeRecoveryRequester requester) {
        this.sessionChangeRecoveryRequester = requester;
    }

    /**
     * A token change only triggers recovery while the player is buffering; in any other state, or
     * with no player, it is ignored.
     */
    public void notifySessionTokenChanged() {
        runOnMain(() -> {
            ExoPlayer p = player;
            if (p != null && p.getPlaybackState() == Player.STATE_BUFFERING) {
                requestSessionChangeRecovery();
            }
        });
    }

    /**
     * Attaches a PlayerView surface.
     */
    public void attach(PlayerView playerView) {
        // Runs on the caller's thread without posting. If no player exists yet, startInternal
        // binds this view when it builds one.
        this.playerView = playerView;
        this.surfaceView = null;
        ExoPlayer playerRef = this.player;
        if (playerRef != null && playerView != null) {
            playerView.setPlayer(playerRef);
        }
    }

    /**
     * Attaches a SurfaceView surface for direct video rendering.
     */
    public void attachSurfaceView(SurfaceView surfaceView) {
        // Clearing playerView here makes startInternal bind this surface instead of a PlayerView
        // on the next start.
        this.surfaceView = surfaceView;
        this.playerView = null;
        ExoPlayer playerRef = this.player;
        if (playerRef != null && surfaceView != null) {
            playerRef.setVideoSurfaceView(surfaceView);
        }
    }

    /** Start playback (prepared asynchronously). */
    public void play(String url) {
        runOnMain(() -> startInternal(url, false));
    }

    /** Starts playback flagged as a session-recovery player. */
    public void playAfterNativeRecovery(String url) {
        runOnMain(() -> startInternal(url, true));
    }

    /** Stop playback and release player. */
    public void stop() {
        runOnMain(this::releaseInternal);
    }

    /**
     * Releasing first tears down the old player, its listeners and both loops before a new player
     * is built.
     */
    private void startInternal(String url, boolean sessionRecoveryBuffering) {
        releaseInternal();
        // Set after releaseInternal, because releaseInternal resets this flag to false.
        currentPlayerIsSessionRecovery = sessionRecoveryBuffering;
        Log.w(TAG, "▶ EXO play | url=" + url);

        DefaultExtractorsFactory extractorsFactory = getDefaultExtractorsFactory();

        // trimOnReset is true; memory is handed out in 65,536-byte segments.
        DefaultAllocator allocator = new DefaultAllocator(true, 65536);
        // Must be assigned before buildMediaSource, which reads this field.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        // With decoder fallback, a renderer tries the next decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context)
                .setEnableDecoderFallback(true);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        // With no byte target, the target size is computed from the selected tracks. Prioritising
        // time keeps loading until the minimum duration is buffered, even if the size target is
        // reached.
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        /*MIN*/ 5_000,                 // inicia/retoma com 5s
                        /*MAX*/ 30_000,                // alvo de buffer em 30s
                        /*playback*/ 1_000,            // começa assim que 1 segundo estiver pronto
                        /*after rebuffer*/ 3_000       // após stall, exige 3s para retomar
                )
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true);
        LoadControl loadControl = loadControlBuilder.build();

        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this.context, extractorsFactory)
                        .setLoadErrorHandlingPolicy(new ForgivingLoadErrorPolicy()))
                .setLoadControl(loadControl);

        ExoPlayer playerRef = playerBuilder.build();
        // handleAudioFocus true makes the player request audio focus and react to focus loss
        // itself.
        playerRef.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), /* handleAudioFocus = */ true);

        // Listeners are attached before prepare, so the state changes it triggers are observed.
        playerRef.addListener(playerListener);
        playerRef.addAnalyticsListener(analyticsListener);

        // Only one surface is bound, and a PlayerView takes precedence over a SurfaceView.
        if (playerView != null) {
            playerView.setPlayer(playerRef);
        } else if (surfaceView != null) {
            playerRef.setVideoSurfaceView(surfaceView);
        }

        MediaSource mediaSource = buildMediaSource(Uri.parse(url));
        playerRef.setMediaSource(mediaSource);
        playerRef.setPlayWhenReady(true);
        // Marks the set-data-source time that the first READY diffs against.
        FaseLatency.setSetDataSource();
        FaseLatency.log("FASE2F_PLAYER_SET_DATASOURCE elapsed_ms=" + FaseLatency.elapsed()
                + " url=" + url + " player_type=exo thread=" + Thread.currentThread().getName());
        // Preparation is asynchronous, and state changes arrive through playerListener.
        playerRef.prepare();
        this.player = playerRef;
        firstReadyLogged = false;
        firstFrameLogged = false;
        loadCount = 0;
        diagnosticsLastTickMs = 0;
        diagnosticsLastPosMs = 0;

        // The stat loop first fires after five minutes; the diagnostics loop runs at once.
        startStatLoop();
        startDiagnosticsLoop();
        Log.w(TAG, "✅ EXO prepared (async) | bufMax=" + MAX_BUFFER_MS + "ms");
    }

    /**
     * With wantMeter false, the factory gets no transfer listener.
     */
    private DataSource.Factory buildDataSourceFactory(boolean wantMeter) {
        return buildDataSourceFactory(wantMeter ? this.bandwidthMeter : null);
    }

    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter meter) {
        // DefaultDataSourceFactory routes http and https through the given HTTP factory and
        // handles local schemes such as file and content itself.
        return new DefaultDataSourceFactory(context, meter, buildHttpDataSourceFactory(meter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter meter) {
        // Connect timeout 15 s, read timeout 30 s. Cross-protocol redirects let a request move
        // between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "P2PPlayer"))
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true);

        // As a transfer listener, the meter sees every transferred byte for bandwidth estimation.
        if (meter != null) httpFactory.setTransferListener(meter);
        return httpFactory;
    }

    // Monta a mídia: tanto "...mpegts" quanto os demais casos usam
    // ProgressiveMediaSource com a mesma fábrica de DataSource.
    private MediaSource buildMediaSource(Uri uri) {
        String uriText = uri.toString();
        MediaItem item = new MediaItem.Builder().setUri(uri).build();

        if (uriText.contains("mpegts")) {
            return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                    .setLoadErrorHandlingPolicy(new ForgivingLoadErrorPolicy())
                    .createMediaSource(item);
        }

        return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .setLoadErrorHandlingPolicy(new ForgivingLoadErrorPolicy())
                .createMediaSource(item);
    }

    /**
     * Public and static, so it can be used without a manager. The timestamp search window is 1500
     * × 188 = 282,000 bytes.
     */
    public static DefaultExtractorsFactory getDefaultExtractorsFactory() {
        return new DefaultExtractorsFactory()
                // flags p/ MPEG-TS: HDMV DTS habilitado, ignora streams H.264 e AAC
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
                        | DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM
                        | DefaultTsPayloadReaderFactory.FLAG_IGNORE_AAC_STREAM)
                // janela de busca de timestamps: 1500 pacotes TS
                .setTsExtractorTimestampSearchBytes(1500 * TsExtractor.TS_PACKET_SIZE);
    }

    /**
     * Can run with no player: it still stops both loops, clears the recovery flag and records
     * IDLE.
     */
    private void releaseInternal() {
        stopStatLoop();
        stopDiagnosticsLoop();
        if (player != null) {
            try {
                // The PlayerView is detached before release so it no longer points at a released
                // player; a failure here does not stop the release.
                PlayerView pv = playerView;
                if (pv != null) pv.setPlayer(null);
            } catch (Throwable ignored) {}
            try {
                // Listeners are removed before release, so no further callbacks update this
                // manager's stats.
                player.removeListener(playerListener);
                player.removeAnalyticsListener(analyticsListener);
                player.release();
            } catch (Throwable th) {
                Log.e(TAG, "release error", th);
            }
            // Cleared even if release threw, so the next start always builds a fresh player.
            player = null;
            Log.w(TAG, "⏹ EXO released");
        }
        currentPlayerIsSessionRecovery = false;
        DiagnosticsTelemetryStore store = diagnosticsTelemetry;
        if (store != null) {
            store.recordExoState("IDLE");
        }
    }

    // Forwards a player event with current position and buffer-ahead to BinFreeze.
    private void reportEvent(int event, int extra) {
        try {
            ExoPlayer p = player;
            long pos = -1, buf = -1;
            int state = -1;
            if (p != null) {
                state = p.getPlaybackState();
                pos = p.getCurrentPosition();
                long bAbs = p.getBufferedPosition();
                // Buffer-ahead is buffered minus current position; for example, 14,500 - 10,000 =
                // 4,500 ms. It is -1 when the buffered position is behind, and state, pos and buf
                // all stay -1 with no player.
                buf = bAbs >= pos ? (bAbs - pos) : -1;
            }
            // Event codes sent from this class: 1 load started, 2 first frame, 3 buffering, 4
            // ready after buffering, 5 and 6 playing on and off, 7 dropped frames, 8 first ready,
            // 10 periodic stat, 11 error.
            BinFreeze.exo(event, state, pos, buf, extra);
        } catch (Throwable ignored) {}
    }

    /**
     * Stopping first keeps a single reposting chain alive. The first run comes after 5 × 60 × 1000
     * = 300,000 ms.
     */
    private void startStatLoop() {
        stopStatLoop();
        statRunnable = new Runnable() {
            @Override public void run() {
                ExoPlayer p = player;
                // With no player, the chain ends here without reposting.
                if (p == null) return;
                long pos = p.getCurrentPosition();
                long bufAbs = p.getBufferedPosition();
                int state = p.getPlaybackState();
                long now = System.currentTimeMillis();
                double playRate = 0.0;
                // The now > lastTickMs check avoids division by zero. Example: position moves
                // 300,000 ms over 300,000 ms of wall time, giving 1.0; with contentMBps 0.5,
                // demand is 0.5 MB/s.
                if (lastTickMs > 0 && now > lastTickMs) {
                    long dp = pos - lastPosMs;
                    long dt = now - lastTickMs;
                    playRate = (double) dp / dt; // s/s
                }
                double demandMBps = contentMBps * playRate; // MB/s
                lastTickMs = now;
                lastPosMs = pos;

                // The logged buffer-ahead is the raw difference and can be negative, while the
                // BinFreeze value uses -1 for that case.
                Log.w(TAG, "📈 EXO_STAT | posMs=" + pos + " | bufAheadMs=" + (bufAbs - pos)
                        + " | playRate=" + String.format("%.2f", playRate)
                        + " | demandMBps=" + String.format("%.2f", demandMBps)
                        + " | loads=" + loadCount);

                BinFreeze.exo(10, state,
                        pos, bufAbs >= pos ? (bufAbs - pos) : -1, -1);

                // Reposts itself; stopStatLoop removes the pending callback to end the chain.
                mainHandler.postDelayed(this, STAT_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(statRunnable, STAT_INTERVAL_MS);
    }

    private void stopStatLoop() {
        if (statRunnable != null) {
            mainHandler.removeCallbacks(statRunnable);
            statRunnable = null;
        }
    }

    private void startDiagnosticsLoop() {
        stopDiagnosticsLoop();
        diagnosticsRunnable = new Runnable() {
            @Override public void run() {
                ExoPlayer p = player;
                if (p == null) return;
                long pos = p.getCurrentPosition();
                long bufAbs = p.getBufferedPosition();
                long now = System.currentTimeMillis();
                double playRate = 0.0;
                if (diagnosticsLastTickMs > 0 && now > diagnosticsLastTickMs) {
                    // Example: position advances 950 ms in 1,000 ms of wall time, giving a rate of
                    // 0.95.
                    playRate = (double) (pos - diagnosticsLastPosMs) / (now - diagnosticsLastTickMs);
                }
                diagnosticsLastTickMs = now;
                diagnosticsLastPosMs = pos;
                DiagnosticsTelemetryStore store = diagnosticsTelemetry;
                if (store != null) {
                    store.recordExoStat(pos, bufAbs >= pos ? (bufAbs - pos) : -1L,
                            playRate, loadCount);
                }
                // Runs every 1,000 ms until stopDiagnosticsLoop removes it or the player is gone.
                mainHandler.postDelayed(this, DIAGNOSTICS_INTERVAL_MS);
            }
        };
        // Posted with no delay. The first run has a zero tick, so it records rate 0.
        mainHandler.post(diagnosticsRunnable);
    }

    private void stopDiagnosticsLoop() {
        if (diagnosticsRunnable != null) {
            mainHandler.removeCallbacks(diagnosticsRunnable);
            diagnosticsRunnable = null;
        }
    }

    /**
     * Called both on a token change while buffering and on every entry into buffering. A missing
     * requester makes it a no-op, and exceptions are logged by type only.
     */
    private void requestSessionChangeRecovery() {
        SessionChangeRecoveryRequester requester = sessionChangeRecoveryRequester;
        if (requester == null) return;
        try {
            boolean didRequestSwitch = requester.requestSessionChangeRecovery();
            ExoPlayer p = player;
            if (didRequestSwitch && p != null) {
                // Pauses only when the requester reports that it started a switch; otherwise
                // playback is left as is.
                p.pause();
            }
            Log.i(TAG, "EXO_SESSION_CHANGE_BUFFERING action="
                    + (didRequestSwitch ? "pause_and_native_start" : "none"));
        } catch (Throwable t) {
            Log.e(TAG, "EXO_SESSION_CHANGE_BUFFERING_FAILED type=" + t.getClass().getSimpleName());
        }
    }

    // ======= Listeners =======
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // The state name is recorded before any handling, so telemetry sees every transition.
            if (diagnosticsTelemetry != null) diagnosticsTelemetry.recordExoState(stateName(state));
            switch (state) {
                case Player.STATE_BUFFERING:
                    Log.w(TAG, "📊 EXO_BUFFERING_START");
                    reportEvent(3, -1);
                    // Every buffering entry asks for recovery; the requester decides whether to
                    // act.
                    requestSessionChangeRecovery();
                    break;
                case Player.STATE_READY:
                    if (!firstReadyLogged) {
                        firstReadyLogged = true;
                        Log.w(TAG, "✅ EXO_RENDERING_START (first READY)");
                        reportEvent(8, -1);
                        long now = FaseLatency.elapsed();
                        long setDataSourceMs = FaseLatency.setDataSource();
                        long localUrlMs = FaseLatency.localUrlReturned();
                        // Each delta is -1 when its reference timestamp is negative, meaning it
                        // was never set.
                        FaseLatency.log("FASE2F_PLAYER_ONPREPARED elapsed_ms=" + now
                                + " player_type=exo delta_from_set_datasource_ms="
                                + (setDataSourceMs >= 0 ? now - setDataSourceMs : -1)
                                + " delta_from_local_url_returned_ms="
                                + (localUrlMs >= 0 ? now - localUrlMs : -1));
                    } else {
                        Log.w(TAG, "✅ EXO_READY (buffering end)");
                        reportEvent(4, -1);
                    }
                    // Clearing the flag before the callback makes onPlaybackReady fire only once
                    // per recovery player.
                    if (currentPlayerIsSessionRecovery && sessionChangeRecoveryRequester != null) {
                        currentPlayerIsSessionRecovery = false;
                        sessionChangeRecoveryRequester.onPlaybackReady();
                    }
                    break;
                case Player.STATE_IDLE:
                    Log.w(TAG, "💤 EXO_IDLE");
                    break;
                case Player.STATE_ENDED:
                    Log.w(TAG, "⏹ EXO_ENDED");
                    break;
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Only selected tracks count. Bitrate falls back to averageBitrate, and an unknown
            // rate gives 0. Example: 4,000,000 bps / 8 / 1,000,000 = 0.5 MB/s. If no video or
            // audio track is selected, that field keeps its previous value.
            for (Tracks.Group group : tracks.getGroups()) {
                if (!group.isSelected()) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSelected(i)) continue;
                    Format f = group.getTrackFormat(i);
                    int bps = (f.bitrate > 0) ? f.bitrate : f.averageBitrate;
                    double mbps = (bps > 0) ? (bps / 8.0 / 1_000_000.0) : 0.0;
                    if (f.sampleMimeType != null && f.sampleMimeType.startsWith("video")) {
                        videoMBps = mbps;
                        if (diagnosticsTelemetry != null) {
                            diagnosticsTelemetry.recordVideoFormat(f.width, f.height, bps);
                        }
                        Log.w(TAG, "🎬 EXO_VIDEO_FORMAT | bitrate=" + bps + " (" + String.format("%.2f", mbps) + " MB/s)"
                                + " | " + f.width + "x" + f.height);
                    } else if (f.sampleMimeType != null && f.sampleMimeType.startsWith("audio")) {
                        audioMBps = mbps;
                        if (diagnosticsTelemetry != null) {
                            diagnosticsTelemetry.recordAudioFormat(bps);
                        }
                        Log.w(TAG, "🔊 EXO_AUDIO_FORMAT | bitrate=" + bps + " (" + String.format("%.2f", mbps) + " MB/s)");
                    }
                }
            }
            // Total content rate, which the stat loop multiplies by play rate to get demand.
            contentMBps = videoMBps + audioMBps;
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.w(TAG, "▶ EXO_IS_PLAYING | playing=" + isPlaying);
            // 5 when playback starts, 6 when it stops.
            reportEvent(isPlaying ? 5 : 6, -1);
        }

        @Override
        public void onVideoSizeChanged(VideoSize vs) {
            Log.w(TAG, "🖥 EXO_VIDEO_SIZE_CHANGED | " + vs.width + "x" + vs.height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // Fires only for the first rendered frame of each player.
            if (!firstFrameLogged) {
                firstFrameLogged = true;
                Log.w(TAG, "🎞 EXO_FIRST_FRAME decoded");
                reportEvent(2, -1);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (diagnosticsTelemetry != null) {
                diagnosticsTelemetry.recordPlayerError(error.getErrorCodeName());
            }
            Log.e(TAG, "❌ EXO_ERROR | code=" + error.errorCode
                    + " | name=" + error.getErrorCodeName()
                    + " | msg=" + error.getMessage()
                    + " | cause=" + (error.getCause() != null ? error.getCause().toString() : "null"));

            // The error code travels as the event's extra value.
            reportEvent(11, error.errorCode);
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            // Counts every discontinuity reason, including seeks and auto transitions.
            if (diagnosticsTelemetry != null) {
                diagnosticsTelemetry.recordContinuityEvent();
            }
            Log.w(TAG, "EXO_CONTINUITY_EVENT reason=" + reason
                    + " old_ms=" + oldPosition.positionMs
                    + " new_ms=" + newPosition.positionMs);
        }
    };

    private final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onLoadStarted(@NonNull EventTime eventTime, @NonNull LoadEventInfo data,
                                  @NonNull MediaLoadData media) {
            // Incremented per load start; the running count goes to telemetry, the log and the
            // stat loops.
            loadCount++;
            if (diagnosticsTelemetry != null) diagnosticsTelemetry.recordLoadStarted(loadCount);
            Log.w(TAG, "🔌 EXO_LOAD_STARTED #" + loadCount + " | uri=" + data.uri + "  (cada # = uma (re)abertura do socket HTTP)");
            reportEvent(1, -1);
        }

        @Override
        public void onLoadError(@NonNull EventTime eventTime, @NonNull LoadEventInfo data,
                                @NonNull MediaLoadData media, @NonNull IOException error, boolean wasCanceled) {
            Log.e(TAG, "🔌 EXO_LOAD_ERROR | uri=" + data.uri + " | canceled=" + wasCanceled
                    + " | err=" + (error != null ? error.toString() : "null"));
        }

        @Override
        public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {
            if (diagnosticsTelemetry != null) {
                diagnosticsTelemetry.recordDroppedFrames(droppedFrames);
            }
            Log.w(TAG, "🩹 EXO_DROPPED_FRAMES | dropped=" + droppedFrames + " | elapsedMs=" + elapsedMs);
            // The dropped-frame count travels as the extra value.
            reportEvent(7, droppedFrames);
        }

        @Override
        public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception err) {
            // Logs only the exception type.
            String type = err == null ? "null" : err.getClass().getSimpleName();
            Log.e(TAG, "EXO_AUDIO_SINK_ERROR type=" + type);
        }

        @Override
        public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long positionUs) {
            // Logged on every callback, with no per-player limit.
            Log.i(TAG, "EXO_AUDIO_OUTPUT_ADVANCING");
        }
    };

    /**
     * Unknown state codes map to "?".
     */
    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return "?";
        }
    }

    /**
     * Runs inline on the main thread, so callers there see the effect at once; from other threads
     * the action is queued and runs later.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
