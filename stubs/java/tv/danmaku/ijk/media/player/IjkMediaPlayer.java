/*
 * prepareAsync hands the data source to a daemon reader thread. After the first bytes, that thread
 * waits under a shared lock until start sets the playing flag, and pause clears it again. stop and
 * release mark the player closed and interrupt the reader, and any event still queued for the main
 * thread is then dropped.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the native ffmpeg-based IJK player, whose Android native libraries cannot load
 * here. It decodes nothing: it opens the data source on a background thread and reads the stream,
 * reporting prepared once bytes arrive, rendering start once reading goes on after start(), an
 * error when the source cannot be opened, and completion at the stream's end. Callbacks run on
 * the main thread, as the real player's do.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int IJK_LOG_ERROR = 6;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private static final String HTTP_HOOK = "ijkhttphook:";
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private String dataSource;
    private volatile OnPreparedListener onPrepared;
    private volatile OnInfoListener onInfo;
    private volatile OnErrorListener onError;
    private volatile OnCompletionListener onCompletion;

    private volatile boolean playing;
    private volatile boolean closed;
    private Thread reader;

    public static void native_setLogLevel(int level) {}

    public void setAudioStreamType(int streamType) {}

    /**
     * Options are ignored here, unlike the real player, which passes them to its native layer.
     */
    public void setOption(int category, String name, long value) {}

    public void setOption(int category, String name, String value) {}

    /**
     * The surface is ignored here, so nothing is drawn, unlike the real player, which renders
     * video onto it.
     */
    public void setDisplay(SurfaceHolder holder) {}

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) throw new IOException("empty data source");
        dataSource = path.startsWith(HTTP_HOOK) ? path.substring(HTTP_HOOK.length()) : path;
    }

    public void setOnPreparedListener(OnPreparedListener listener) { onPrepared = listener; }

    public void setOnInfoListener(OnInfoListener listener) { onInfo = listener; }

    /** Nothing is decoded here, so there are no buffering updates to report. */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {}

    public void setOnErrorListener(OnErrorListener listener) { onError = listener; }

    public void setOnCompletionListener(OnCompletionListener listener) { onCompletion = listener; }

    public void prepareAsync() {
        String source = dataSource;
        reader = new Thread(() -> read(source), "ijk-stand-in-reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void start() {
        synchronized (lock) {
            playing = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing && !closed;
    }

    public void stop() {
        playing = false;
        closed = true;
        if (reader != null) reader.interrupt();
    }

    public void release() {
        stop();
    }

    private void read(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                boolean prepared = false;
                boolean rendering = false;
                int n;
                while (!closed && (n = in.read(buffer)) >= 0) {
                    if (n == 0) continue;
                    if (!prepared) {
                        prepared = true;
                        post(() -> {
                            OnPreparedListener l = onPrepared;
                            if (l != null) l.onPrepared(this);
                        });
                    }
                    if (!awaitPlaying()) return;
                    if (!rendering) {
                        rendering = true;
                        post(() -> {
                            OnInfoListener l = onInfo;
                            if (l != null) l.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                        });
                    }
                }
            }
            if (!closed) {
                post(() -> {
                    OnCompletionListener l = onCompletion;
                    if (l != null) l.onCompletion(this);
                });
            }
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            if (!closed) {
                post(() -> {
                    OnErrorListener l = onError;
                    if (l != null) l.onError(this, MEDIA_ERROR_IO, 0);
                });
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Holds the reader while paused; false once the player is stopped or released. */
    private boolean awaitPlaying() {
        synchronized (lock) {
            while (!playing && !closed) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return !closed;
    }

    private void post(Runnable event) {
        mainHandler.post(() -> {
            if (!closed) event.run();
        });
    }
}
