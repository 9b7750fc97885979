/*
 * Keeps live playback telemetry for the current channel in one process-wide instance, which
 * synchronized record calls update and which is written as JSON to SharedPreferences under a key
 * for each channel. Event-like calls persist at once, while frequent samples are written at most
 * once every five seconds of elapsed realtime. Readers get either a Snapshot copy or an exported
 * JSON string, and both work out session online time and lost buffering time at the moment of
 * reading. An optional P2P diagnostics provider is switched on or off outside the lock, from
 * whichever provider is set and the last requested flag. Nothing is written while the stats hold
 * an empty channel key.
 */
package android.os.enginep2p.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Local live playback telemetry for the native engine and ExoPlayer,
 * persisted per channel in SharedPreferences.
 */
public final class DiagnosticsTelemetryStore {
    private static final String PREF_NAME = "live_diagnostics_v2";
    /**
     * Remembers the key of the last persisted channel, so the constructor can reload that
     * channel's stats after a process restart.
     */
    private static final String KEY_CURRENT = "current_channel";
    /**
     * Prepended to the sanitized channel key, giving the preference entry that holds that
     * channel's JSON.
     */
    private static final String KEY_PREFIX = "channel_";
    /**
     * Caps the event log both when events are added and when stored events are read back.
     */
    private static final int MAX_EVENTS = 40;
    /**
     * Minimum gap between non-forced writes, measured against lastPersistElapsedMs.
     */
    private static final long PERIODIC_PERSIST_MS = 5000L;

    /**
     * Created lazily inside the class-locked get, so concurrent first calls share one instance.
     */
    private static DiagnosticsTelemetryStore instance;

    private final SharedPreferences preferences;
    /**
     * Guarded by this; replaced as a whole by beginChannel on a key change and by
     * clearCurrentChannel.
     */
    private MutableStats stats;
    /**
     * Elapsed realtime of the last persist attempt, including attempts skipped for an empty key;
     * it starts at 0, so the first periodic write passes once uptime exceeds five seconds.
     */
    private long lastPersistElapsedMs;
    private P2pDiagnosticsProvider p2pDiagnosticsProvider;
    /**
     * The request is kept even when no provider is set, so a provider set later is enabled
     * straight away.
     */
    private boolean p2pDiagnosticsRequested;

    /**
     * Reloads the channel named under KEY_CURRENT; when that entry is absent the empty key yields
     * default stats.
     */
    private DiagnosticsTelemetryStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        preferences = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        stats = load(preferences.getString(KEY_CURRENT, ""));
    }

    /**
     * The context is used only on the first call; later calls ignore their argument and return the
     * same instance.
     */
    public static synchronized DiagnosticsTelemetryStore get(Context context) {
        if (instance == null) {
            instance = new DiagnosticsTelemetryStore(context);
        }
        return instance;
    }

    /**
     * Calls into a provider always go through the wrappers below, so a provider that throws shows
     * up as false or an empty string.
     */
    public interface P2pDiagnosticsProvider {
        boolean setEnabled(boolean enabled);
        String getSnapshotJson();
    }

    /** Replaces the active provider, disabling the previous one. */
    public void setP2pDiagnosticsProvider(P2pDiagnosticsProvider provider) {
        // The lock covers only the field swap; the provider calls run after it is released.
        // Passing the current provider again returns early without toggling anything. The old
        // provider is disabled before the new one is enabled.
        P2pDiagnosticsProvider previous;
        boolean requested;
        synchronized (this) {
            previous = p2pDiagnosticsProvider;
            if (previous == provider) return;
            p2pDiagnosticsProvider = provider;
            requested = p2pDiagnosticsRequested;
        }
        if (previous != null) setProviderEnabled(previous, false);
        if (provider != null && requested) setProviderEnabled(provider, true);
    }

    /**
     * A null argument clears whatever provider is set; a non-null one clears only if it is the
     * current provider, so a stale owner cannot remove a newer provider.
     */
    public void clearP2pDiagnosticsProvider(P2pDiagnosticsProvider provider) {
        P2pDiagnosticsProvider previous;
        synchronized (this) {
            if (provider != null && p2pDiagnosticsProvider != provider) return;
            previous = p2pDiagnosticsProvider;
            p2pDiagnosticsProvider = null;
        }
        if (previous != null) setProviderEnabled(previous, false);
    }

    /**
     * Records the request even with no provider; returns false then, otherwise the provider's own
     * answer, which is false if it throws.
     */
    public boolean setP2pDiagnosticsEnabled(boolean enabled) {
        P2pDiagnosticsProvider provider;
        synchronized (this) {
            p2pDiagnosticsRequested = enabled;
            provider = p2pDiagnosticsProvider;
        }
        return provider != null && setProviderEnabled(provider, enabled);
    }

    /**
     * Returns an empty string when diagnostics were not requested, when no provider is set, or
     * when the provider returns null or throws.
     */
    public String getP2pDiagnosticsSnapshotJson() {
        P2pDiagnosticsProvider provider;
        synchronized (this) {
            if (!p2pDiagnosticsRequested) return "";
            provider = p2pDiagnosticsProvider;
        }
        if (provider == null) return "";
        try {
            String json = provider.getSnapshotJson();
            return json == null ? "" : json;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Any Throwable from the provider, errors included, is turned into false.
     */
    private static boolean setProviderEnabled(P2pDiagnosticsProvider provider, boolean enabled) {
        try {
            return provider.setEnabled(enabled);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Copy of the stats taken under the store lock; the two session durations are worked out from
     * the clock time passed in, not read from stored fields.
     */
    public static final class Snapshot {
        public final String channelKey;
        public final String channelName;
        public final long sessionStartedAtMs;
        public final long lastUpdatedAtMs;

        public final int engineBuffer;
        public final int rawBuffer;
        public final int downloadRate;
        public final int hlsConnections;
        public final long sampleSequence;
        public final long sampleElapsedMs;
        public final long buffer100ElapsedMs;
        public final long playerGetTo100Ms;
        public final long windowBase;
        public final long windowSize;
        public final long playCursor;
        public final long contiguousAtCursor;
        public final long firstMissingAtCursor;
        public final long lastServedBlock;
        public final int sessionTokenChanges;
        public final int tvBusStarts;
        public final int nativeRestarts;
        public final int preparedCount;
        public final long lastNativeRecoveryMs;
        public final long longestNativeRecoveryMs;

        public final String exoState;
        public final long exoPositionMs;
        public final long exoBufferAheadMs;
        public final double playRate;
        public final int exoLoads;
        public final int bufferingCount;
        public final long sessionOnlineMs;
        public final long sessionBufferingLostMs;
        public final long lastBufferingMs;
        public final long longestBufferingMs;
        public final int droppedFrames;
        public final int playerErrors;
        public final String lastPlayerError;
        public final int continuityEvents;

        public final int videoWidth;
        public final int videoHeight;
        public final int videoBitrate;
        public final int audioBitrate;
        public final List<String> events;

        /**
         * Only reached from snapshot(), which holds the lock while the fields are copied.
         */
        Snapshot(MutableStats stats, long now) {
            channelKey = stats.channelKey;
            channelName = stats.channelName;
            sessionStartedAtMs = stats.sessionStartedAtMs;
            lastUpdatedAtMs = stats.lastUpdatedAtMs;
            engineBuffer = stats.engineBuffer;
            rawBuffer = stats.rawBuffer;
            downloadRate = stats.downloadRate;
            hlsConnections = stats.hlsConnections;
            sampleSequence = stats.sampleSequence;
            sampleElapsedMs = stats.sampleElapsedMs;
            buffer100ElapsedMs = stats.buffer100ElapsedMs;
            playerGetTo100Ms = stats.playerGetTo100Ms;
            windowBase = stats.windowBase;
            windowSize = stats.windowSize;
            playCursor = stats.playCursor;
            contiguousAtCursor = stats.contiguousAtCursor;
            firstMissingAtCursor = stats.firstMissingAtCursor;
            lastServedBlock = stats.lastServedBlock;
            sessionTokenChanges = stats.sessionTokenChanges;
            tvBusStarts = stats.tvBusStarts;
            nativeRestarts = stats.nativeRestarts;
            preparedCount = stats.preparedCount;
            lastNativeRecoveryMs = stats.lastNativeRecoveryMs;
            longestNativeRecoveryMs = stats.longestNativeRecoveryMs;
            exoState = stats.exoState;
            exoPositionMs = stats.exoPositionMs;
            exoBufferAheadMs = stats.exoBufferAheadMs;
            playRate = stats.playRate;
            exoLoads = stats.exoLoads;
            bufferingCount = stats.bufferingCount;
            // For example, a start of 100000 and a now of 160000 give 60000 online; with 5000 ms
            // of finished stalls and one open since 150000, lost time is 5000 + 10000 = 15000,
            // which stays under the 60000 cap.
            sessionOnlineMs = calculateSessionOnlineMs(stats.sessionStartedAtMs, now);
            sessionBufferingLostMs = calculateSessionBufferingLostMs(
                    stats.sessionBufferingCompletedMs,
                    stats.activeBufferingStartedAtMs,
                    now,
                    sessionOnlineMs);
            lastBufferingMs = stats.lastBufferingMs;
            longestBufferingMs = stats.longestBufferingMs;
            droppedFrames = stats.droppedFrames;
            playerErrors = stats.playerErrors;
            lastPlayerError = stats.lastPlayerError;
            continuityEvents = stats.continuityEvents;
            videoWidth = stats.videoWidth;
            videoHeight = stats.videoHeight;
            videoBitrate = stats.videoBitrate;
            audioBitrate = stats.audioBitrate;
            // A new list, so later events added to the live stats do not show in this snapshot.
            events = new ArrayList<>(stats.events);
        }
    }

    /**
     * Live, mutable state for one channel. A value of -1 marks a reading not yet received, which
     * formatDuration shows as "—". activeBufferingStartedAtMs of 0 means no stall is open.
     */
    private static final class MutableStats {
        String channelKey = "";
        String channelName = "Canal atual";
        long sessionStartedAtMs;
        long lastUpdatedAtMs;

        int engineBuffer = -1;
        int rawBuffer = -1;
        int downloadRate = -1;
        int hlsConnections = -1;
        long sampleSequence = -1;
        long sampleElapsedMs = -1;
        long buffer100ElapsedMs = -1;
        long playerGetTo100Ms = -1;
        long windowBase;
        long windowSize;
        long playCursor;
        long contiguousAtCursor;
        long firstMissingAtCursor;
        long lastServedBlock;
        /**
         * Last token-change sequence seen, used by recordSessionTokenChanged to drop repeats.
         */
        long lastSessionChangeSequence;
        int sessionTokenChanges;
        int tvBusStarts;
        int nativeRestarts;
        int preparedCount;
        long lastNativeRecoveryMs = -1;
        long longestNativeRecoveryMs = -1;

        String exoState = "SEM DADOS";
        long exoPositionMs = -1;
        long exoBufferAheadMs = -1;
        double playRate;
        int exoLoads;
        int bufferingCount;
        /**
         * Becomes true on the first READY; until then BUFFERING is not counted as a stall, so
         * initial loading is left out.
         */
        boolean hasReachedReady;
        long activeBufferingStartedAtMs;
        long sessionBufferingCompletedMs;
        long lastBufferingMs = -1;
        long longestBufferingMs = -1;
        int droppedFrames;
        int playerErrors;
        String lastPlayerError = "—";
        int continuityEvents;

        int videoWidth;
        int videoHeight;
        int videoBitrate;
        int audioBitrate;
        final List<String> events = new ArrayList<>();
    }

    /**
     * Stored stats are loaded only when the sanitized key differs from the current one, so
     * restarting the same channel keeps its in-memory totals. Session timing, buffering state and
     * the ready flag are reset, while the counters carry over.
     */
    public synchronized void beginChannel(String channelName, String rawKey) {
        String key = sanitizeKey(rawKey);
        if (!key.equals(stats.channelKey)) {
            stats = load(key);
        }
        stats.channelKey = key;
        stats.channelName = cleanLabel(channelName);
        stats.sessionStartedAtMs = System.currentTimeMillis();
        stats.lastUpdatedAtMs = stats.sessionStartedAtMs;
        stats.exoState = "INICIANDO";
        stats.activeBufferingStartedAtMs = 0L;
        stats.sessionBufferingCompletedMs = 0L;
        stats.hasReachedReady = false;
        // Reset so the first token change of this session is not skipped as a duplicate.
        stats.lastSessionChangeSequence = 0L;
        // Counted on every call, including restarts of the same channel.
        stats.tvBusStarts++;
        addEventLocked("TVBus iniciado");
        persistLocked(true);
    }

    public synchronized void recordPrepared() {
        stats.preparedCount++;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked("LocalTS preparado");
        persistLocked(true);
    }

    /**
     * Window and cursor fields are always overwritten, but buffer timings may be left as they
     * were; the write is throttled because this runs for each engine sample.
     */
    public synchronized void recordEngineInfo(int engineBuffer, int rawBuffer, int downloadRate,
            int hlsConnections, long sampleSequence, long sampleElapsedMs, boolean buffer100Reached,
            long buffer100ElapsedMs, long playerGetTo100Ms, long windowBase, long windowSize,
            long playCursor, long contiguousAtCursor, long firstMissingAtCursor,
            long lastServedBlock) {
        stats.engineBuffer = engineBuffer;
        stats.rawBuffer = rawBuffer;
        stats.downloadRate = downloadRate;
        stats.hlsConnections = hlsConnections;
        stats.sampleSequence = sampleSequence;
        stats.sampleElapsedMs = sampleElapsedMs;
        stats.windowBase = windowBase;
        stats.windowSize = windowSize;
        stats.playCursor = playCursor;
        stats.contiguousAtCursor = contiguousAtCursor;
        stats.firstMissingAtCursor = firstMissingAtCursor;
        stats.lastServedBlock = lastServedBlock;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        if (buffer100Reached) {
            // Buffer timings change only when the engine reports buffer 100 reached and supplies a
            // non-negative value. Otherwise the previous value, or -1, is kept.
            if (buffer100ElapsedMs >= 0L) stats.buffer100ElapsedMs = buffer100ElapsedMs;
            if (playerGetTo100Ms >= 0L) stats.playerGetTo100Ms = playerGetTo100Ms;
        }
        persistLocked(false);
    }

    public synchronized void recordSessionTokenChanged(long sessionChangeSequence) {
        // Only a positive sequence equal to the last one is skipped; zero or negative values
        // always count. For example, 7, 7, 8 gives two changes.
        if (sessionChangeSequence > 0L && sessionChangeSequence == stats.lastSessionChangeSequence) return;
        stats.lastSessionChangeSequence = sessionChangeSequence;
        stats.sessionTokenChanges++;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked("Sessao do Originator alterada");
        persistLocked(true);
    }

    public synchronized void recordNativeRecoveryStarted() {
        stats.nativeRestarts++;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked("Recuperacao TVBus iniciada");
        persistLocked(true);
    }

    /**
     * A negative elapsed time leaves both recovery timings as they were, but the event is still
     * logged and persisted.
     */
    public synchronized void recordNativeRecoveryReady(long elapsedMs) {
        if (elapsedMs >= 0L) {
            stats.lastNativeRecoveryMs = elapsedMs;
            stats.longestNativeRecoveryMs = Math.max(stats.longestNativeRecoveryMs, elapsedMs);
        }
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked("Recuperacao TVBus concluida");
        persistLocked(true);
    }

    /**
     * BUFFERING opens a stall only after READY has been seen and while none is open, so repeated
     * BUFFERING counts once. READY closes an open stall: started at 10000 and ready at 12500 gives
     * 2500, logged as "2.5 s". Any other state is just stored.
     */
    public synchronized void recordExoState(String state) {
        long now = System.currentTimeMillis();
        if ("BUFFERING".equals(state)) {
            if (stats.hasReachedReady && stats.activeBufferingStartedAtMs == 0L) {
                stats.activeBufferingStartedAtMs = now;
                stats.bufferingCount++;
                addEventLocked("Buffering iniciado");
            }
        } else if ("READY".equals(state)) {
            if (stats.activeBufferingStartedAtMs > 0L) {
                // Clamped at zero in case the wall clock moved backwards during the stall.
                long duration = Math.max(0L, now - stats.activeBufferingStartedAtMs);
                stats.activeBufferingStartedAtMs = 0L;
                stats.sessionBufferingCompletedMs = saturatedAdd(
                        stats.sessionBufferingCompletedMs, duration);
                stats.lastBufferingMs = duration;
                // Starts from -1, so the first finished stall always becomes the longest.
                stats.longestBufferingMs = Math.max(stats.longestBufferingMs, duration);
                addEventLocked("Buffering recuperado em " + formatDuration(duration));
            }
            stats.hasReachedReady = true;
        }
        stats.exoState = state;
        stats.lastUpdatedAtMs = now;
        persistLocked(true);
    }

    /**
     * Overwrites every value, including the load count, unlike recordLoadStarted.
     */
    public synchronized void recordExoStat(long positionMs, long bufferAheadMs, double playRate,
            int loads) {
        stats.exoPositionMs = positionMs;
        stats.exoBufferAheadMs = bufferAheadMs;
        stats.playRate = playRate;
        stats.exoLoads = loads;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        persistLocked(false);
    }

    public synchronized void recordLoadStarted(int loads) {
        // The load count only rises here, so an older or lower count cannot move it back.
        stats.exoLoads = Math.max(stats.exoLoads, loads);
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        persistLocked(false);
    }

    public synchronized void recordDroppedFrames(int droppedFrames) {
        // Non-positive counts return before the timestamp changes, so they leave no trace.
        if (droppedFrames <= 0) return;
        stats.droppedFrames += droppedFrames;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked(droppedFrames + " frames descartados");
        persistLocked(true);
    }

    /**
     * The message goes through cleanLabel, so it becomes a single line of at most 80 characters,
     * and a null or blank message is stored as "Canal atual".
     */
    public synchronized void recordPlayerError(String message) {
        stats.playerErrors++;
        stats.lastPlayerError = cleanLabel(message);
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        addEventLocked("Erro do player: " + stats.lastPlayerError);
        persistLocked(true);
    }

    /**
     * Counter only, with no event line and a throttled write.
     */
    public synchronized void recordContinuityEvent() {
        stats.continuityEvents++;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        persistLocked(false);
    }

    /**
     * Only positive values replace the stored ones, so a format reporting 0 for an unknown field
     * keeps the earlier value.
     */
    public synchronized void recordVideoFormat(int width, int height, int bitsPerSecond) {
        if (width > 0) stats.videoWidth = width;
        if (height > 0) stats.videoHeight = height;
        if (bitsPerSecond > 0) stats.videoBitrate = bitsPerSecond;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        persistLocked(false);
    }

    public synchronized void recordAudioFormat(int bitsPerSecond) {
        if (bitsPerSecond > 0) stats.audioBitrate = bitsPerSecond;
        stats.lastUpdatedAtMs = System.currentTimeMillis();
        persistLocked(false);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(stats, System.currentTimeMillis());
    }

    /**
     * Forces a write first so the stored entry matches the export, then adds the two computed
     * session durations, which are never stored.
     */
    public synchronized String exportJson() {
        persistLocked(true);
        long now = System.currentTimeMillis();
        long onlineMs = calculateSessionOnlineMs(stats.sessionStartedAtMs, now);
        long bufferingMs = calculateSessionBufferingLostMs(
                stats.sessionBufferingCompletedMs,
                stats.activeBufferingStartedAtMs,
                now,
                onlineMs);
        JSONObject value = toJson(stats);
        try {
            value.put("session_online_ms", onlineMs);
            value.put("session_buffering_lost_ms", bufferingMs);
        } catch (JSONException ignored) {
        }
        return value.toString();
    }

    /**
     * Deletes the stored entry and restarts every counter, but keeps the key, name, player state
     * and ready flag. If the player is stalling after READY, the open stall restarts at the new
     * session start so the fresh session counts it.
     */
    public synchronized void clearCurrentChannel() {
        String key = stats.channelKey;
        String name = stats.channelName;
        String state = stats.exoState;
        boolean reachedReady = stats.hasReachedReady;
        if (!key.isEmpty()) {
            preferences.edit().remove(KEY_PREFIX + key).apply();
        }
        stats = new MutableStats();
        stats.channelKey = key;
        stats.channelName = name;
        stats.sessionStartedAtMs = System.currentTimeMillis();
        stats.lastUpdatedAtMs = stats.sessionStartedAtMs;
        stats.exoState = state;
        stats.hasReachedReady = reachedReady;
        if (reachedReady && "BUFFERING".equals(state)) {
            stats.activeBufferingStartedAtMs = stats.sessionStartedAtMs;
        }
        // Writes the fresh entry straight away, except when the key is empty.
        persistLocked(true);
    }

    /**
     * An empty sanitized key skips storage and returns defaults. When the stored text is not valid
     * JSON, the JSONObject constructor throws before readJson runs, so the entry stays at its
     * defaults.
     */
    private MutableStats load(String key) {
        MutableStats loaded = new MutableStats();
        loaded.channelKey = sanitizeKey(key);
        if (!loaded.channelKey.isEmpty()) {
            String raw = preferences.getString(KEY_PREFIX + loaded.channelKey, "");
            if (raw != null && !raw.isEmpty()) {
                try {
                    readJson(loaded, new JSONObject(raw));
                } catch (JSONException ignored) {
                    // Start from a clean entry when the stored JSON is corrupt.
                }
                // Historical totals are retained, but an incomplete old stall
                // cannot be resumed as though the new process had observed it.
                loaded.activeBufferingStartedAtMs = 0L;
            }
        }
        return loaded;
    }

    /**
     * Caller must hold the lock. A forced write also resets the timer: a periodic write at 10000
     * goes through, one at 13000 is skipped and one at 15000 goes through. apply() writes in the
     * background.
     */
    private void persistLocked(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastPersistElapsedMs < PERIODIC_PERSIST_MS) return;
        lastPersistElapsedMs = now;
        // The timer advances before this check, so a skipped empty-key call still delays the next
        // periodic write.
        if (stats.channelKey.isEmpty()) return;
        preferences.edit()
                .putString(KEY_CURRENT, stats.channelKey)
                .putString(KEY_PREFIX + stats.channelKey, toJson(stats).toString())
                .apply();
    }

    /**
     * Newest first at index 0, stamped with the device locale's medium time format; entries past
     * MAX_EVENTS are dropped from the oldest end.
     */
    private void addEventLocked(String event) {
        String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
        stats.events.add(0, time + "  " + event);
        while (stats.events.size() > MAX_EVENTS) {
            stats.events.remove(stats.events.size() - 1);
        }
    }

    /**
     * Also writes the internal fields hasReachedReady, lastSessionChangeSequence and
     * sessionBufferingCompletedMs, but not activeBufferingStartedAtMs. A JSONException stops
     * filling and returns the keys already put.
     */
    private static JSONObject toJson(MutableStats value) {
        JSONObject object = new JSONObject();
        try {
            object.put("schema", 3);
            object.put("channel_key", value.channelKey);
            object.put("channel_name", value.channelName);
            object.put("session_started_at_ms", value.sessionStartedAtMs);
            object.put("last_updated_at_ms", value.lastUpdatedAtMs);
            object.put("engine_buffer", value.engineBuffer);
            object.put("raw_buffer", value.rawBuffer);
            object.put("download_rate", value.downloadRate);
            object.put("hls_connections", value.hlsConnections);
            object.put("sample_sequence", value.sampleSequence);
            object.put("sample_elapsed_ms", value.sampleElapsedMs);
            object.put("buffer_100_elapsed_ms", value.buffer100ElapsedMs);
            object.put("player_get_to_100_ms", value.playerGetTo100Ms);
            object.put("window_base", value.windowBase);
            object.put("window_size", value.windowSize);
            object.put("play_cursor", value.playCursor);
            object.put("contiguous_at_cursor", value.contiguousAtCursor);
            object.put("first_missing_at_cursor", value.firstMissingAtCursor);
            object.put("last_served_block", value.lastServedBlock);
            object.put("session_token_changes", value.sessionTokenChanges);
            object.put("last_session_change_sequence", value.lastSessionChangeSequence);
            object.put("tvbus_starts", value.tvBusStarts);
            object.put("native_restarts", value.nativeRestarts);
            object.put("prepared_count", value.preparedCount);
            object.put("last_native_recovery_ms", value.lastNativeRecoveryMs);
            object.put("longest_native_recovery_ms", value.longestNativeRecoveryMs);
            object.put("exo_state", value.exoState);
            object.put("has_reached_ready", value.hasReachedReady);
            object.put("exo_position_ms", value.exoPositionMs);
            object.put("exo_buffer_ahead_ms", value.exoBufferAheadMs);
            object.put("play_rate", value.playRate);
            object.put("exo_loads", value.exoLoads);
            object.put("buffering_count", value.bufferingCount);
            object.put("session_buffering_completed_ms", value.sessionBufferingCompletedMs);
            object.put("last_buffering_ms", value.lastBufferingMs);
            object.put("longest_buffering_ms", value.longestBufferingMs);
            object.put("dropped_frames", value.droppedFrames);
            object.put("player_errors", value.playerErrors);
            object.put("last_player_error", value.lastPlayerError);
            object.put("continuity_events", value.continuityEvents);
            object.put("video_width", value.videoWidth);
            object.put("video_height", value.videoHeight);
            object.put("video_bitrate", value.videoBitrate);
            object.put("audio_bitrate", value.audioBitrate);
            JSONArray events = new JSONArray();
            for (String event : value.events) events.put(event);
            object.put("events", events);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Keys that are missing fall back to the same defaults MutableStats starts with, and the
     * schema number is not checked. A missing channel key keeps the target's key.
     */
    private static void readJson(MutableStats target, JSONObject source) {
        target.channelKey = source.optString("channel_key", target.channelKey);
        target.channelName = source.optString("channel_name", "Canal atual");
        target.sessionStartedAtMs = source.optLong("session_started_at_ms", 0L);
        target.lastUpdatedAtMs = source.optLong("last_updated_at_ms", 0L);
        target.engineBuffer = source.optInt("engine_buffer", -1);
        target.rawBuffer = source.optInt("raw_buffer", -1);
        target.downloadRate = source.optInt("download_rate", -1);
        target.hlsConnections = source.optInt("hls_connections", -1);
        target.sampleSequence = source.optLong("sample_sequence", -1L);
        target.sampleElapsedMs = source.optLong("sample_elapsed_ms", -1L);
        target.buffer100ElapsedMs = source.optLong("buffer_100_elapsed_ms", -1L);
        target.playerGetTo100Ms = source.optLong("player_get_to_100_ms", -1L);
        target.windowBase = source.optLong("window_base", 0L);
        target.windowSize = source.optLong("window_size", 0L);
        target.playCursor = source.optLong("play_cursor", 0L);
        target.contiguousAtCursor = source.optLong("contiguous_at_cursor", 0L);
        target.firstMissingAtCursor = source.optLong("first_missing_at_cursor", 0L);
        target.lastServedBlock = source.optLong("last_served_block", 0L);
        target.sessionTokenChanges = source.optInt("session_token_changes", 0);
        target.lastSessionChangeSequence = source.optLong("last_session_change_sequence", 0L);
        target.tvBusStarts = source.optInt("tvbus_starts", 0);
        target.nativeRestarts = source.optInt("native_restarts", 0);
        target.preparedCount = source.optInt("prepared_count", 0);
        target.lastNativeRecoveryMs = source.optLong("last_native_recovery_ms", -1L);
        target.longestNativeRecoveryMs = source.optLong("longest_native_recovery_ms", -1L);
        target.exoState = source.optString("exo_state", "SEM DADOS");
        target.hasReachedReady = source.optBoolean("has_reached_ready", false);
        target.exoPositionMs = source.optLong("exo_position_ms", -1L);
        target.exoBufferAheadMs = source.optLong("exo_buffer_ahead_ms", -1L);
        target.playRate = source.optDouble("play_rate", 0D);
        target.exoLoads = source.optInt("exo_loads", 0);
        target.bufferingCount = source.optInt("buffering_count", 0);
        // Clamped so a negative stored total cannot lower later buffering sums.
        target.sessionBufferingCompletedMs = Math.max(0L,
                source.optLong("session_buffering_completed_ms", 0L));
        target.lastBufferingMs = source.optLong("last_buffering_ms", -1L);
        target.longestBufferingMs = source.optLong("longest_buffering_ms", -1L);
        target.droppedFrames = source.optInt("dropped_frames", 0);
        target.playerErrors = source.optInt("player_errors", 0);
        target.lastPlayerError = source.optString("last_player_error", "—");
        target.continuityEvents = source.optInt("continuity_events", 0);
        target.videoWidth = source.optInt("video_width", 0);
        target.videoHeight = source.optInt("video_height", 0);
        target.videoBitrate = source.optInt("video_bitrate", 0);
        target.audioBitrate = source.optInt("audio_bitrate", 0);
        JSONArray events = source.optJSONArray("events");
        if (events != null) {
            // Keeps stored order, which is newest first, reads at most MAX_EVENTS entries and
            // skips empty or non-string slots.
            for (int i = 0; i < events.length() && i < MAX_EVENTS; i++) {
                String event = events.optString(i, "");
                if (!event.isEmpty()) target.events.add(event);
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen, so "ch 12/hd" becomes "ch12hd".
     * Null or fully stripped input gives an empty key, which turns persistence off.
     */
    private static String sanitizeKey(String value) {
        if (value == null) return "";
        return value.replaceAll("[^a-zA-Z0-9_-]", "");
    }

    /**
     * Used for both channel names and error messages: line breaks become spaces, the text is
     * trimmed and cut to 80 characters, and null or blank input becomes "Canal atual".
     */
    private static String cleanLabel(String value) {
        if (value == null || value.trim().isEmpty()) return "Canal atual";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    /**
     * Examples: 850 gives "850 ms", 2500 gives "2.5 s", 125000 gives "2:05". Minutes never roll
     * over into hours, so 3725000 gives "62:05".
     */
    public static String formatDuration(long milliseconds) {
        if (milliseconds < 0L) return "—";
        if (milliseconds < 1000L) return milliseconds + " ms";
        if (milliseconds < 60000L) {
            return String.format(Locale.US, "%.1f s", milliseconds / 1000.0);
        }
        long seconds = milliseconds / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /** Formats an elapsed duration as seconds, minutes and seconds, or hours and minutes. */
    public static String formatMonitoringDuration(long milliseconds) {
        // Examples: 45000 gives "45s", 125000 gives "2m 05s", 3725000 gives "1h 02m", where the
        // leftover seconds are dropped.
        if (milliseconds < 0L) return "—";
        long seconds = milliseconds / 1000L;
        if (seconds < 60L) return seconds + "s";
        long minutes = seconds / 60L;
        seconds %= 60L;
        if (minutes < 60L) {
            return String.format(Locale.US, "%dm %02ds", minutes, seconds);
        }
        long hours = minutes / 60L;
        minutes %= 60L;
        return String.format(Locale.US, "%dh %02dm", hours, minutes);
    }

    /**
     * Returns -1 when no session has started; otherwise time since start, clamped at zero if the
     * clock moved backwards.
     */
    static long calculateSessionOnlineMs(long sessionStartedAtMs, long now) {
        if (sessionStartedAtMs <= 0L) return -1L;
        return Math.max(0L, now - sessionStartedAtMs);
    }

    /**
     * Finished stall time plus any open stall up to now, capped at the online time when that is
     * known. For example, 4000 finished plus an open stall since 9000 at now 12000 gives 7000, and
     * with 5000 online the result is 5000.
     */
    static long calculateSessionBufferingLostMs(long completedMs, long activeStartedAtMs,
            long now, long sessionOnlineMs) {
        long total = Math.max(0L, completedMs);
        if (activeStartedAtMs > 0L && now > activeStartedAtMs) {
            total = saturatedAdd(total, now - activeStartedAtMs);
        }
        return sessionOnlineMs >= 0L ? Math.min(total, sessionOnlineMs) : total;
    }

    /**
     * Negative inputs count as zero and the sum stops at Long.MAX_VALUE, so Long.MAX_VALUE - 10
     * plus 20 gives Long.MAX_VALUE.
     */
    private static long saturatedAdd(long first, long second) {
        first = Math.max(0L, first);
        second = Math.max(0L, second);
        return Long.MAX_VALUE - first < second ? Long.MAX_VALUE : first + second;
    }
}
