/*
 * Adapts the shared TVCore singleton to the P2PEngine interface. Setters forward their values and
 * report success whenever a core is present. run starts core.run on a background thread and
 * reports a nonzero result to the Callback as a JSON error. setTVListener installs a wrapper that
 * filters some prepared payloads and copies prepared and info events to the Callback. release
 * drops the core, stops it, quits it and waits briefly for the run thread; after that, every
 * boolean method returns false.
 */
package android.os.enginep2p.p2p;

import android.content.Context;

import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVListener;

public final class OriginalTVCoreEngine implements P2PEngine {
    private final Callback callback;
    private TVCore core;
    /**
     * The thread running core.run; it is read and replaced only under the instance lock, in run
     * and release.
     */
    private Thread runThread;

    public OriginalTVCoreEngine(Callback callback) {
        this.callback = callback;
        this.core = TVCore.getInstance();
    }

    public static String configureEngineLog(String logcatTag) {
        // Returns a fixed label; the tag is ignored and no logging is set up here.
        return "native1:logcat";
    }

    public static void shutdownEngineLog() {
    }

    @Override
    public boolean init(Context context) {
        return core != null && core.init(context) == 0;
    }

    @Override
    public boolean run() {
        synchronized (this) {
            if (core == null) {
                return false;
            }
            // A second run while the thread is alive returns true without starting another thread.
            if (runThread != null && runThread.isAlive()) {
                return true;
            }
            // Captured locally, so the thread keeps its core even after release sets the field to
            // null.
            TVCore engineCore = core;
            runThread = new Thread(() -> {
                int ret = engineCore.run();
                if (ret != 0 && callback != null) {
                    // A nonzero result such as -1 is reported as {"stage":"run","result":-1}; a
                    // zero result reports nothing.
                    callback.onError("{\"stage\":\"run\",\"result\":" + ret + "}");
                }
            }, "tvcore-native1-run");
            runThread.start();
            return true;
        }
    }

    @Override
    public boolean setPlayPort(int port) {
        if (core == null) {
            return false;
        }
        // TVCore gives no status back here, so true only means a core was present; the other
        // forwarding setters work the same way.
        core.setPlayPort(port);
        return true;
    }

    @Override
    public boolean setServPort(int port) {
        if (core == null) {
            return false;
        }
        core.setServPort(port);
        return true;
    }

    @Override
    public boolean setRunningMode(int mode) {
        if (core == null) {
            return false;
        }
        core.setRunningMode(mode);
        return true;
    }

    @Override
    public boolean setTCPOnly(boolean enabled) {
        if (core == null) {
            return false;
        }
        core.setTCPOnly(enabled);
        return true;
    }

    @Override
    public boolean setKCPOnly(boolean enabled) {
        if (core == null) {
            return false;
        }
        core.setKCPOnly(enabled);
        return true;
    }

    @Override
    public boolean setDomainSuffix(String suffix) {
        if (core == null) {
            return false;
        }
        // Null is passed through as is, unlike BinP2PEngine, which substitutes an empty string.
        core.setDomainSuffix(suffix);
        return true;
    }

    @Override
    public boolean setAuthUrl(String authUrl) {
        if (core == null) {
            return false;
        }
        core.setAuthUrl(authUrl);
        return true;
    }

    @Override
    public boolean setUsername(String username) {
        if (core == null) {
            return false;
        }
        core.setUsername(username);
        return true;
    }

    @Override
    public boolean setPassword(String password) {
        if (core == null) {
            return false;
        }
        core.setPassword(password);
        return true;
    }

    @Override
    public boolean setAppPackage(String appPackage) {
        // The value is not forwarded; the result only says whether a core exists.
        return core != null;
    }

    @Override
    public boolean setIdentityMode(boolean useSdk) {
        return core != null;
    }

    @Override
    public boolean setTVListener(TVListener listener) {
        if (core == null) {
            return false;
        }
        // The wrapper forwards every event to the given listener, and also sends prepared and info
        // events to the Callback.
        core.setTVListener(new TVListener() {
            @Override
            public void onInited(String payload) {
                listener.onInited(payload);
            }

            @Override
            public void onStart(String payload) {
                listener.onStart(payload);
            }

            @Override
            public void onPrepared(String payload) {
                // A payload containing the key "hls" or the text .m3u8 is dropped for both the
                // listener and the Callback; for example, {"hls":"x"} stops here.
                if (payload != null
                        && (payload.contains("\"hls\"") || payload.contains(".m3u8"))) {
                    return;
                }
                listener.onPrepared(payload);
                if (callback != null) {
                    callback.onPrepared(payload);
                }
            }

            @Override
            public void onInfo(String payload) {
                // The listener is called first; an exception from it propagates, and the Callback
                // is not called.
                listener.onInfo(payload);
                if (callback != null) {
                    callback.onInfo(payload);
                }
            }

            @Override
            public void onStop(String payload) {
                listener.onStop(payload);
            }

            @Override
            public void onQuit(String payload) {
                listener.onQuit(payload);
            }
        });
        return true;
    }

    @Override
    public boolean start(String playerUrl) {
        if (core == null) {
            return false;
        }
        core.start(playerUrl);
        return true;
    }

    /**
     * Holds the same lock as run, so a run thread being started is seen here and joined.
     */
    @Override
    public synchronized void release() {
        TVCore engineCore = core;
        // Cleared first, so calls after release return false and a second release does nothing.
        core = null;
        if (engineCore != null) {
            engineCore.stop();
            engineCore.quit();
            Thread thread = runThread;
            runThread = null;
            if (thread != null) {
                try {
                    // Waits at most one second, so the thread may still be running afterwards; an
                    // interrupt is restored on the current thread rather than lost.
                    thread.join(1000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
