/*
 * Plays one stream URL through an IJKLiveManager on a SurfaceView and shows a reload view until
 * the first frame appears. IJK listener callbacks set the shared readiness flags and timestamp.
 * Two main-thread timers read them and replay the same URL when startup stalls. A ready timeout
 * fires 12 s after each start if neither prepared nor rendering start arrived. A stall watchdog,
 * started on prepared, polls every 3 s for a first frame. attachViews must run before playUrl, and
 * releaseAll blocks all timers and restarts until playUrl or onResume clears the released flag.
 */
package android.os.enginep2p.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.enginep2p.EngineSetup;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

/**
 * ExoplayerManagerSaved
 * ------------------------------------------------------------------
 * Versão simplificada para uso APENAS com IJKLiveManager.
 *
 * Mantém:
 * - Watchdog de inicialização/primeiro frame.
 * - Restart seguro da mesma URL.
 */
public class ExoplayerManagerSaved {

    private static final String TAG = "IjkOnlyPlayer";

    /**
     * Tempo para reiniciar se IJK não emitir prepared/rendering start
     * ao iniciar uma URL.
     */
    private static final long IJK_READY_TIMEOUT_MS = 12_000L;
    /**
     * Measured from lastRenderEventAt, which prepareAndPlay and onPrepared reset. If onPrepared
     * fires at time T and no frame follows, the 3 s checks at T+3 through T+12 pass and the check
     * near T+15 restarts.
     */
    private static final long STALL_TIMEOUT_MS = 15_000L;
    private static final long WATCHDOG_INTERVAL_MS = 3_000L;

    private final Activity activity;
    /**
     * Every timeout, watchdog, hide and restart runnable is posted here, so they run on the main
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private SurfaceView surfaceView;
    private View reloadView;

    private IJKLiveManager ijkLiveManager;

    /**
     * Empty means there is nothing to replay; restartSameUrl, setPageVisible and onResume all skip
     * replay in that case.
     */
    private String currentUrl = "";
    /**
     * Set only by releaseAll and cleared by playUrl and onResume; pending runnables and listener
     * callbacks check it before acting.
     */
    private boolean released = false;
    /**
     * When false, prepareAndPlay arms the timeout but does not call play, and the watchdog stops
     * polling.
     */
    private boolean pageVisible = true;

    /**
     * Set by either onPrepared or onRenderingStart, whereas firstFrameRendered is set only by
     * onRenderingStart.
     */
    private boolean everReady = false;
    private boolean firstFrameRendered = false;

    private long lastRenderEventAt = 0L;
    /**
     * Bumped on each play attempt that passes the null checks, so a ready timeout armed for an
     * earlier attempt sees a different token and does nothing.
     */
    private int playToken = 0;

    private static final long HIDE_RELOAD_DELAY_MS = 300L;

    /**
     * Each runnable is held so removeCallbacks can cancel exactly that posted instance.
     */
    private Runnable ijkReadyTimeoutRunnable;
    private Runnable stallWatchdogRunnable;
    private Runnable hideReloadRunnable;

    public ExoplayerManagerSaved(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates a new IJKLiveManager on each call and wires its listener; prepareAndPlay refuses to
     * play while none exists.
     */
    public void attachViews(SurfaceView surfaceView, View reloadView) {
        try {
            this.surfaceView = surfaceView;
            this.reloadView = reloadView;

            if (this.surfaceView != null) {
                this.surfaceView.setVisibility(View.VISIBLE);
            }

            showReload(false);

            ijkLiveManager = new IJKLiveManager(activity);
            ijkLiveManager.attachSurface(this.surfaceView);

            ijkLiveManager.setListener(new IJKLiveManager.Listener() {

                @Override
                public void onPrepared() {
                    Log.d(TAG, "✅ IJK_PREPARED | url=" + currentUrl);

                    // The ready timeout is not cancelled here, but it checks everReady and so will
                    // not restart once this is set.
                    everReady = true;
                    lastRenderEventAt = System.currentTimeMillis();
                    // From here the watchdog restarts the URL if no first frame follows.
                    startStallWatchdog();

                    /**
                     * Não esconder o reload aqui.
                     */
                }

                @Override
                public void onInfo(int what, int extra, String name) {
                    Log.w(TAG, "🎯 PLAYER_INFO"
                            + " | name=" + name
                            + " | what=" + what
                            + " | extra=" + extra
                            + " | ready=" + everReady
                            + " | rendered=" + firstFrameRendered
                            + " | url=" + currentUrl);

                    if ("BUFFERING_START".equals(name)) {
                        Log.e(TAG, "🧊 PLAYER_BUFFERING_START"
                                + " | motivo=player_parou_de_receber_ou_decoder_buffering"
                                + " | url=" + currentUrl);
                    }

                    if ("BUFFERING_END".equals(name)) {
                        Log.w(TAG, "✅ PLAYER_BUFFERING_END"
                                + " | url=" + currentUrl);
                    }
                }

                @Override
                public void onBufferingUpdate(int percent) {
                    Log.d(TAG, "📊 PLAYER_BUFFERING_UPDATE"
                            + " | percent=" + percent
                            + " | url=" + currentUrl);
                }

                @Override
                public void onRenderingStart() {
                    Log.d(TAG, "✅ IJK_RENDERING_START | url=" + currentUrl);

                    everReady = true;
                    firstFrameRendered = true;
                    lastRenderEventAt = System.currentTimeMillis();

                    // Only rendering start cancels the ready timeout, because only a real frame
                    // ends the startup phase.
                    cancelIjkReadyTimeout();

                    /**
                     * Aqui sim existe imagem real.
                     * Agora pode remover o loader.
                     */
                    scheduleHideReloadAfterStart();

                    // The watchdog goes on polling, but no longer restarts after a first frame.
                    startStallWatchdog();
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "❌ IJK_ERROR | erro=" + error + " | url=" + currentUrl);

                    // After releaseAll, errors are only logged.
                    if (released) return;

                    cancelIjkReadyTimeout();
                    stopStallWatchdog();

                    // An error stops both timers and hides the loader without a retry, so playback
                    // stays stopped until another play call.
                    showReload(false);
                }

                @Override
                public void onComplete() {
                    Log.w(TAG, "⚠️ IJK_COMPLETE | url=" + currentUrl);

                    if (released) return;

                    // End of stream on a live source is treated as a drop and the same URL is
                    // replayed.
                    restartSameUrl("ijk_complete");
                }
            });

            Log.d(TAG, "attachViews OK");
        } catch (Throwable t) {
            Log.e(TAG, "attachViews erro: " + t.getMessage(), t);
        }
    }

    /**
     * Clears released first, so this also revives playback after releaseAll, provided attachViews
     * has created a new manager.
     */
    public void playUrl(String url) {
        released = false;

        // A null or whitespace-only URL becomes empty and is rejected below with the loader
        // hidden.
        String clean = safe(url);
        if (clean.isEmpty()) {
            Log.e(TAG, "playUrl ignorado: URL vazia");
            showReload(false);
            return;
        }

        currentUrl = clean;

        Log.d(TAG, "▶ playUrl IJK | url=" + currentUrl);

        prepareAndPlay(Uri.parse(currentUrl));
    }

    /**
     * A null or blank stream URL from EngineSetup is dropped by playUrl like any other empty URL.
     */
    public void playLocalP2p() {
        playUrl(EngineSetup.streamUrl());
    }

    private void prepareAndPlay(Uri uri) {
        if (released) return;

        try {
            if (ijkLiveManager == null) {
                Log.e(TAG, "prepareAndPlay: IJKLiveManager nulo. Chame attachViews() antes.");
                return;
            }

            if (surfaceView == null) {
                Log.e(TAG, "prepareAndPlay: SurfaceView nula.");
                return;
            }

            // The order matters: the token, flags and timers are reset before the old stream is
            // stopped and the new one starts. Otherwise a timer from the previous attempt could
            // restart this one.
            playToken++;

            everReady = false;
            firstFrameRendered = false;
            // Gives the stall check a fresh baseline, so elapsed time from an earlier attempt is
            // not counted.
            lastRenderEventAt = System.currentTimeMillis();

            showReload(true);

            cancelIjkReadyTimeout();
            stopStallWatchdog();

            try {
                surfaceView.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }

            try {
                // Stops any current stream before play so two loads never overlap.
                ijkLiveManager.stop();
            } catch (Throwable ignored) {
            }

            // Armed before the visibility check, so it runs even when play is deferred.
            startIjkReadyTimeout("prepareAndPlay");

            if (pageVisible) {
                Log.d(TAG, "IJK play uri=" + uri);
                ijkLiveManager.play(uri);
            } else {
                Log.w(TAG, "Página invisível. IJK não iniciado agora.");
            }

        } catch (Throwable t) {
            Log.e(TAG, "prepareAndPlay crash: " + t.getMessage(), t);
            showReload(false);
        }
    }

    private void startIjkReadyTimeout(String reason) {
        // Captured before any cancel so the closure compares against the attempt that armed it.
        int tokenAtStart = playToken;
        cancelIjkReadyTimeout();

        ijkReadyTimeoutRunnable = () -> {
            if (released) return;
            if (tokenAtStart != playToken) return;

            // Once prepared, this timeout no longer restarts; the stall watchdog takes over the
            // first-frame check.
            if (!everReady && !firstFrameRendered) {
                Log.e(TAG, "⏱ Timeout aguardando IJK iniciar"
                        + " | reason=" + reason
                        + " | url=" + currentUrl);

                restartSameUrl("ijk_ready_timeout");
            }
        };

        uiHandler.postDelayed(ijkReadyTimeoutRunnable, IJK_READY_TIMEOUT_MS);
    }

    private void cancelIjkReadyTimeout() {
        if (ijkReadyTimeoutRunnable != null) {
            uiHandler.removeCallbacks(ijkReadyTimeoutRunnable);
            ijkReadyTimeoutRunnable = null;
        }
    }

    /**
     * Repeated rendering-start events replace the pending hide, so the loader disappears 300 ms
     * after the last one.
     */
    private void scheduleHideReloadAfterStart() {
        cancelHideReload();

        hideReloadRunnable = () -> {
            showReload(false);
        };

        uiHandler.postDelayed(hideReloadRunnable, HIDE_RELOAD_DELAY_MS);
    }

    private void cancelHideReload() {
        if (hideReloadRunnable != null) {
            uiHandler.removeCallbacks(hideReloadRunnable);
            hideReloadRunnable = null;
        }
    }

    /**
     * Replaces any running watchdog; the first check runs 3 s later.
     */
    private void startStallWatchdog() {
        stopStallWatchdog();

        stallWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (released) return;
                // Returns without reposting, so polling ends until prepared or rendering start
                // starts it again.
                if (!pageVisible) return;

                long now = System.currentTimeMillis();

                if (!firstFrameRendered
                        && now - lastRenderEventAt >= STALL_TIMEOUT_MS) {

                    Log.e(TAG, "⏱ IJK sem primeiro frame por muito tempo"
                            + " | ms=" + (now - lastRenderEventAt)
                            + " | url=" + currentUrl);

                    restartSameUrl("first_frame_stall");
                    // No repost here, because the replay path stops and restarts the watchdog
                    // itself.
                    return;
                }

                // Reposts the same instance, so removeCallbacks on stallWatchdogRunnable still
                // cancels later runs.
                uiHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        };

        uiHandler.postDelayed(stallWatchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    private void stopStallWatchdog() {
        if (stallWatchdogRunnable != null) {
            uiHandler.removeCallbacks(stallWatchdogRunnable);
            stallWatchdogRunnable = null;
        }
    }

    /**
     * Shows the loader at once, then stops the player on the next main-loop turn and replays 500
     * ms later. released and the URL are rechecked at each hop because releaseAll or another
     * playUrl may run in between.
     */
    public void restartSameUrl(String reason) {
        if (released) return;

        // Captured now; if another URL is played before the delayed call, this restart is dropped.
        final String url = currentUrl;

        // Guards against restarting after releaseAll has cleared currentUrl.
        if (safe(url).isEmpty()) {
            Log.e(TAG, "restartSameUrl ignorado: URL vazia | reason=" + reason);
            return;
        }

        Log.w(TAG, "🔁 restartSameUrl | reason=" + reason + " | url=" + url);

        showReload(true);

        uiHandler.post(() -> {
            if (released || !url.equals(currentUrl)) return;

            try {
                if (ijkLiveManager != null) ijkLiveManager.stop();
            } catch (Throwable ignored) {
            }

            uiHandler.postDelayed(() -> {
                if (released || !url.equals(currentUrl)) return;

                // Reutiliza a mesma URL.
                playUrl(url);

            }, 500L);
        });
    }

    /**
     * Pauses rather than stops and keeps currentUrl and released. If no frame has yet appeared, a
     * later setPageVisible(true) or onResume replays the URL.
     */
    public void stopPlayback() {
        Log.d(TAG, "stopPlayback");

        cancelIjkReadyTimeout();
        cancelHideReload();
        stopStallWatchdog();

        try {
            if (ijkLiveManager != null) ijkLiveManager.pause();
        } catch (Throwable ignored) {
        }

        showReload(false);
    }

    public void setPageVisible(boolean visible) {
        pageVisible = visible;

        Log.d(TAG, "setPageVisible=" + visible);

        try {
            if (surfaceView != null) {
                // Uses INVISIBLE rather than GONE, so the surface keeps its layout space while
                // hidden.
                surfaceView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (ijkLiveManager != null) {
                if (visible) {
                    ijkLiveManager.resume();

                    // Example: hidden while still loading, then shown with firstFrameRendered
                    // false, gives a full replay from the start instead of a resume.
                    if (!currentUrl.isEmpty() && !firstFrameRendered) {
                        playUrl(currentUrl);
                    }

                } else {
                    ijkLiveManager.pause();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "setPageVisible erro: " + t.getMessage(), t);
        }
    }

    /**
     * Unlike setPageVisible, this also clears released.
     */
    public void onResume() {
        released = false;
        pageVisible = true;

        Log.d(TAG, "onResume");

        try {
            if (surfaceView != null) {
                surfaceView.setVisibility(View.VISIBLE);
            }

            if (ijkLiveManager != null) {
                ijkLiveManager.resume();
            }

            if (!currentUrl.isEmpty() && !firstFrameRendered) {
                playUrl(currentUrl);
            }

        } catch (Throwable t) {
            Log.e(TAG, "onResume erro: " + t.getMessage(), t);
        }
    }

    /**
     * Leaves released false and cancels every timer, so no restart fires while paused.
     */
    public void onPause() {
        pageVisible = false;

        Log.d(TAG, "onPause");

        cancelIjkReadyTimeout();
        cancelHideReload();
        stopStallWatchdog();

        try {
            if (ijkLiveManager != null) ijkLiveManager.pause();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Timers are cancelled and released is set before the player is freed, so already-posted
     * restart runnables exit at their released check.
     */
    public void releaseAll() {
        Log.d(TAG, "releaseAll");

        released = true;
        pageVisible = false;

        cancelIjkReadyTimeout();
        cancelHideReload();
        stopStallWatchdog();

        try {
            if (ijkLiveManager != null) {
                ijkLiveManager.release();
                // Nulled so prepareAndPlay refuses to play until attachViews creates a new
                // manager.
                ijkLiveManager = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "releaseAll IJK erro: " + t.getMessage(), t);
        }

        try {
            if (surfaceView != null) {
                surfaceView.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }

        showReload(false);

        // Clearing the URL and flags keeps onResume and setPageVisible from replaying a released
        // stream.
        currentUrl = "";
        everReady = false;
        firstFrameRendered = false;
        lastRenderEventAt = 0L;
    }

    /**
     * The loader is either VISIBLE or GONE; with no reload view attached, this does nothing.
     */
    private void showReload(boolean visible) {
        View v = reloadView;
        if (v == null) return;

        int visibility = visible ? View.VISIBLE : View.GONE;

        try {
            v.setVisibility(visibility);
        } catch (Throwable ignored) {
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
