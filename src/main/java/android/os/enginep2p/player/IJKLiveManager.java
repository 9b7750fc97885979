/*
 * Plays live streams with an IjkMediaPlayer drawn onto a SurfaceView and forwards player events to
 * one Listener. attachSurface registers a surface callback that keeps surfaceReady and
 * surfaceHolder current. While no surface is ready, play stores the URL in pendingUrl, and
 * surfaceCreated replays it later. Once a surface is ready, play frees the previous player, builds
 * a new one with applyLiveOptions, rewrites the URL through processUrlForLive, wires the callbacks
 * and prepares asynchronously; playback starts once the player is prepared. Call attachSurface
 * before play, because without a holder play can only store the URL; release frees the player,
 * drops any pending URL and hides the view.
 */
package android.os.enginep2p.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IJKLiveManager {

    private static final String TAG = "IJKLiveManager";

    /**
     * Receives events forwarded from the current player; onError also gets messages for null or
     * blank URLs and for exceptions thrown while play sets up a player.
     */
    public interface Listener {
        void onPrepared();
        void onError(String message);
        void onBufferingUpdate(int percent);
        void onRenderingStart();
        void onInfo(int what, int extra, String name);
        void onComplete();
    }

    /**
     * Held as the application context, so keeping the manager does not keep an Activity alive.
     */
    private final Context context;

    private SurfaceView surfaceView;
    /**
     * Updated by the created and changed callbacks, so play hands the latest holder to the player.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Null when nothing is playing; play replaces it and releasePlayerOnly clears it.
     */
    private IjkMediaPlayer mediaPlayer;

    private Listener listener;

    /**
     * URL waiting for the surface; the empty string means none, and only the latest deferred URL
     * is kept.
     */
    private String pendingUrl = "";
    /**
     * True between surfaceCreated and surfaceDestroyed, or when attachSurface finds a valid
     * surface already in place.
     */
    private boolean surfaceReady = false;

    public IJKLiveManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Passing null only clears surfaceView and returns; the old holder and readiness flag keep
     * their previous values.
     */
    public void attachSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;

        if (surfaceView == null) return;

        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before replaying pendingUrl, so the play call below passes the readiness
                // check instead of deferring again.
                surfaceReady = true;
                surfaceHolder = holder;

                // A player that outlived a destroyed surface is pointed at the new one here.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.setDisplay(holder);
                    } catch (Throwable e) {
                        Log.e(TAG, "setDisplay erro: " + e.getMessage());
                    }
                }

                // Reproduz a URL que chegou antes da superfície ficar pronta
                if (pendingUrl != null && !pendingUrl.trim().isEmpty()) {
                    // pendingUrl is cleared before play, so a later surfaceCreated does not start
                    // the same URL a second time.
                    String urlToPlay = pendingUrl;
                    pendingUrl = "";
                    play(urlToPlay);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is kept and only detached from the display, so surfaceCreated can
                // reattach it.
                surfaceReady = false;

                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.setDisplay(null);
                    } catch (Throwable ignored) {}
                }
            }
        });

        // A surface created before this call gets no surfaceCreated, so it counts as ready now.
        Surface surface = surfaceHolder.getSurface();
        surfaceReady = surface != null && surface.isValid();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null Uri is reported through onError; otherwise its string form goes through play(String).
     */
    public void play(Uri uri) {
        if (uri == null) {
            notifyError("URL IJK nula");
            return;
        }

        play(uri.toString());
    }

    public void play(String url) {

        // A null or blank URL is rejected; for example "  " trims to empty and reports onError
        // without touching the current player.
        if (url == null || url.trim().isEmpty()) {
            notifyError("URL IJK vazia");
            return;
        }

        // Without a ready surface the URL is parked, replacing any earlier one, and the view is
        // made visible, because a SurfaceView hidden by release creates no surface and
        // surfaceCreated would never run.
        if (!surfaceReady || surfaceHolder == null) {
            pendingUrl = url;

            if (surfaceView != null) {
                surfaceView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Only one player exists at a time; the previous one is stopped and released before the
        // new one is built.
        releasePlayerOnly();

        try {
            if (surfaceView != null) {
                surfaceView.setVisibility(View.VISIBLE);
            }

            mediaPlayer = new IjkMediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Options go on before the data source is set and before prepareAsync, so they are in
            // place when preparation starts.
            applyLiveOptions(mediaPlayer);

            mediaPlayer.setDisplay(surfaceHolder);

            // The rewritten URL is what the player opens and what the info and buffering logs
            // print.
            String finalUrl = processUrlForLive(url);

            Log.w(TAG, "▶ IJK DIRECT play: " + finalUrl);

            mediaPlayer.setDataSource(finalUrl);

            // onPrepared is delivered before start is called, so the listener sees the prepared
            // state first.
            mediaPlayer.setOnPreparedListener(mp -> {
                Log.w(TAG, "✅ IJK DIRECT prepared");

                if (listener != null) listener.onPrepared();

                mp.start();
            });

            mediaPlayer.setOnInfoListener((mp, what, extra) -> {

                String name = ijkInfoName(what);

                Log.w(TAG, "ℹ️ IJK_INFO | what=" + what
                        + " | extra=" + extra
                        + " | name=" + name
                        + " | url=" + finalUrl);

                if (listener != null) {
                    listener.onInfo(what, extra, name);
                }

                // A rendering-start event fires onInfo first and then onRenderingStart.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    Log.w(TAG, "✅ IJK DIRECT rendering start");

                    if (listener != null) listener.onRenderingStart();
                }

                return false;
            });

            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {

                Log.w(TAG, "📊 IJK_BUFFERING_UPDATE | percent=" + percent + " | url=" + finalUrl);

                if (listener != null) {
                    listener.onBufferingUpdate(percent);
                }
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                String msg = "IJK error what=" + what + " extra=" + extra;

                Log.e(TAG, msg);

                if (listener != null) listener.onError(msg);

                return true;
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                Log.e(TAG, "IJK complete");

                if (listener != null) listener.onComplete();
            });

            // prepareAsync returns at once, and the prepared callback starts playback later. If
            // any earlier step throws, the error goes to onError and the half-built player stays
            // in mediaPlayer until the next play or release frees it.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            notifyError("IJK IOException: " + e.getMessage());
        } catch (Throwable e) {
            notifyError("IJK crash: " + e.getMessage());
        }
    }

    /**
     * Turns an info code into a label for the log and for onInfo; a code not listed becomes
     * "UNKNOWN_" plus the number, so what=12345 gives "UNKNOWN_12345".
     */
    private String ijkInfoName(int what) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_UNKNOWN:
                return "UNKNOWN";

            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "VIDEO_RENDERING_START";

            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                return "AUDIO_RENDERING_START";

            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "BUFFERING_START";

            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "BUFFERING_END";

            case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                return "NETWORK_BANDWIDTH";

            case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                return "BAD_INTERLEAVING";

            case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                return "NOT_SEEKABLE";

            case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                return "METADATA_UPDATE";

            case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                return "VIDEO_ROTATION_CHANGED";

            case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "UNSUPPORTED_SUBTITLE";

            case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "SUBTITLE_TIMED_OUT";

            default:
                return "UNKNOWN_" + what;
        }
    }

    /**
     * Configures a new player for low-latency live playback before its data source is set.
     */
    private void applyLiveOptions(IjkMediaPlayer player) {

        // A static call, so the log level is not tied to this player instance; it is set again on
        // every play.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);

        // ===========================================================
        // VIDEO / MEDIACODEC
        // ===========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        // Hardware decoding is requested for HEVC as well as other codecs, automatic rotation is
        // off, and resolution changes are handled mid-stream.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format",
                IjkMediaPlayer.SDL_FCC_RV32);

        // ===========================================================
        // CODEC
        // ===========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        // framedrop 0 turns off frame dropping, so every decoded frame is shown even when video
        // falls behind.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);

        // ===========================================================
        // STREAM NORMAL DE IPTV LIVE
        // ===========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "live-streaming", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "delay-optimization", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "render-wait-start", 1);

        // Seeking is off, and infbuf lifts the buffer limit for a stream with no end.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seekable", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);

        // ==========================================================
        // CONEXÃO / FORMATO
        // ==========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 0);
        // Automatic reconnects are off, so a dropped connection is not retried inside the player.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_streamed", 0);
        // nobuffer and flush_packets cut input buffering to lower latency.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http_multiple", 0);

        // ==========================================================
        // BUFFER / CACHE
        // ==========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 0);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        // probesize caps the bytes read while the stream format is detected; a smaller value
        // starts sooner but gives the probe less data.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200_000);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 50);

        // ==========================================================
        // ÁUDIO
        // ==========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        // opensles 0 keeps audio output off OpenSL ES, and two channels are requested from the
        // decoder.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "request-channel-count", 2);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "audio-pitch-correction", 0);

        // ===========================================================
        // TIMEOUT
        // ===========================================================
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "timeout", 20_000L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "get-av-frame-timeout", 20_000L);
    }

    private String processUrlForLive(String url) {

        if (url == null) return "";

        String lower = url.toLowerCase();

        // Each check looks for a substring anywhere in the lowercased URL, so a marker in the path
        // or query also counts.
        boolean isMpegtsP2p =
                lower.contains("127.0.0.1")
                        || lower.contains("localhost")
                        || lower.contains("mpegts_live")
                        || lower.contains("tvbus")
                        || lower.contains("tvcore");

        boolean isM3u8 = lower.contains(".m3u8");

        boolean alreadyHasProtocol = lower.startsWith("ijkhttphook:");

        if (!isMpegtsP2p && !isM3u8 && !alreadyHasProtocol) {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return "ijkhttphook:" + url;
            }
        }

        return url;
    }

    /**
     * Pauses only a player that is playing; failures are swallowed, as they are in resume and
     * stop.
     */
    public void pause() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Calls start on whatever player exists, including one that is still preparing.
     */
    public void resume() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Stops without releasing; the player object stays until release or the next play.
     */
    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clearing pendingUrl first means a surface created later starts nothing; the surface callback
     * itself stays registered.
     */
    public void release() {
        pendingUrl = "";

        releasePlayerOnly();

        try {
            if (surfaceView != null) {
                surfaceView.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The prepared, info, error and completion listeners are detached before stop and release, so
     * teardown sends none of those events to the Listener. Any exception still drops the
     * reference, so the next play builds a new player.
     */
    private void releasePlayerOnly() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);

                mediaPlayer.setDisplay(null);

                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable e) {
            mediaPlayer = null;
        }
    }

    /**
     * Logs and forwards messages for failures that happen outside the player's own error callback.
     */
    private void notifyError(String message) {
        Log.e(TAG, message);

        if (listener != null) {
            listener.onError(message);
        }
    }
}
