/*
 * Wraps one native engine instance behind the P2PEngine interface. The constructor obtains a
 * native handle. Each instance method checks that handle, replaces null strings with empty ones,
 * forwards the call, and maps a native status of 0 to true. Events travel the other way through
 * the private emit methods, which pass string payloads to the Callback, the TVListener, or both.
 * The handle's lifetime ends at release or at a successful quit; both clear it, so every later
 * instance call returns false or an empty string without reaching native code.
 */
package android.os.enginep2p.p2p;

import android.content.Context;

import com.tvbus.engine.TVListener;

public class BinP2PEngine implements P2PEngine {
    private static final String TAG = "BINP2P_JAVA";

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown then and the class cannot be used.
        System.loadLibrary("native");
    }

    /**
     * Zero means there is no native engine: create returned 0, or release or a successful quit
     * cleared the handle. Every instance method checks this before any native call.
     */
    private long nativeHandle = 0;
    /**
     * Both are read by the emit methods, and release sets both to null, so events arriving after
     * that are dropped.
     */
    private Callback callback;
    private TVListener tvListener;

    public BinP2PEngine(Callback callback) {
        this.callback = callback;
        // The handle is created eagerly; if create returns 0, every later instance call returns
        // false without an exception.
        this.nativeHandle = nativeCreate();
    }

    public static String configureEngineLog(String logcatTag) {
        // Static, so it can be called before any instance exists; a null tag is sent as an empty
        // string.
        return nativeConfigureEngineLog(logcatTag == null ? "" : logcatTag);
    }

    public static void shutdownEngineLog() {
        nativeShutdownEngineLog();
    }

    @Override
    public boolean init(Context context) {
        if (nativeHandle == 0) return false;
        // Native methods return an int status where 0 means success; this wrapper and the others
        // map 0 to true and any other code to false.
        return nativeInit(nativeHandle, context) == 0;
    }

    @Override
    public boolean run() {
        if (nativeHandle == 0) return false;
        return nativeRun(nativeHandle) == 0;
    }

    @Override
    public boolean setPlayPort(int port) {
        if (nativeHandle == 0) return false;
        return nativeSetPlayPort(nativeHandle, port) == 0;
    }

    @Override
    public boolean setServPort(int port) {
        if (nativeHandle == 0) return false;
        return nativeSetServPort(nativeHandle, port) == 0;
    }

    @Override
    public boolean setRunningMode(int mode) {
        if (nativeHandle == 0) return false;
        return nativeSetRunningMode(nativeHandle, mode) == 0;
    }

    @Override
    public boolean setDomainSuffix(String suffix) {
        if (nativeHandle == 0) return false;
        // safe turns null into an empty string, so this setter and the other string setters never
        // pass null to native code.
        return nativeSetDomainSuffix(nativeHandle, safe(suffix)) == 0;
    }

    @Override
    public boolean setAuthUrl(String url) {
        if (nativeHandle == 0) return false;
        return nativeSetAuthUrl(nativeHandle, safe(url)) == 0;
    }

    @Override
    public boolean setUsername(String username) {
        if (nativeHandle == 0) return false;
        return nativeSetUsername(nativeHandle, safe(username)) == 0;
    }

    @Override
    public boolean setPassword(String password) {
        if (nativeHandle == 0) return false;
        return nativeSetPassword(nativeHandle, safe(password)) == 0;
    }

    @Override
    public boolean setAppPackage(String appPackage) {
        if (nativeHandle == 0) return false;
        return nativeSetAppPackage(nativeHandle, safe(appPackage)) == 0;
    }

    @Override
    public boolean setIdentityMode(boolean enabled) {
        if (nativeHandle == 0) return false;
        return nativeSetIdentityMode(nativeHandle, enabled) == 0;
    }

    public boolean setPeerKeyMode(int peerKeyMode) {
        if (nativeHandle == 0) return false;
        // Only 0 through 3 reach native code; for example, 4 or -1 returns false with no native
        // call.
        if (peerKeyMode < 0 || peerKeyMode > 3) return false;
        return nativeSetPeerKeyMode(nativeHandle, peerKeyMode) == 0;
    }

    public boolean setPeerKeyAutomatic() {
        if (nativeHandle == 0) return false;
        // Makes the same native call as setPeerKeyMode(0), without the range check.
        return nativeSetPeerKeyMode(nativeHandle, 0) == 0;
    }

    @Override
    public boolean start(String config) {
        if (nativeHandle == 0) return false;
        return nativeStart(nativeHandle, safe(config)) == 0;
    }

    @Override
    public boolean setTCPOnly(boolean enabled) {
        if (nativeHandle == 0) return false;
        return nativeSetTCPOnly(nativeHandle, enabled) == 0;
    }

    @Override
    public boolean setKCPOnly(boolean enabled) {
        if (nativeHandle == 0) return false;
        return nativeSetKCPOnly(nativeHandle, enabled) == 0;
    }

    @Override
    public boolean setP2pDiagnosticsEnabled(boolean enabled) {
        if (nativeHandle == 0) return false;
        // Any Throwable is turned into false, including an UnsatisfiedLinkError when the loaded
        // library lacks this method.
        try {
            return nativeSetP2pDiagnosticsEnabled(nativeHandle, enabled) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getP2pDiagnosticsSnapshotJson() {
        if (nativeHandle == 0) return "";
        try {
            String json = nativeGetP2pDiagnosticsSnapshotJson(nativeHandle);
            // A null from native code becomes an empty string, the same result as when there is no
            // handle.
            return json != null ? json : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    @Override
    public void release() {
        // Stop runs before destroy, each in its own try, so a throw from stop still lets destroy
        // run. The handle is cleared afterwards, so a second release makes no native calls.
        if (nativeHandle != 0) {
            try {
                nativeStop(nativeHandle);
            } catch (Throwable ignored) {
            }
            try {
                nativeDestroy(nativeHandle);
            } catch (Throwable ignored) {
            }
            nativeHandle = 0;
        }
        // These are cleared even when the handle was already 0, so emits that arrive afterwards
        // reach no one.
        callback = null;
        tvListener = null;
    }

    public boolean auth(String id, String code, String streamPort, String disPort, String mode) {
        if (nativeHandle == 0) return false;
        // All five strings go through safe and are passed in the order given.
        return nativeAuth(
                nativeHandle,
                safe(id),
                safe(code),
                safe(streamPort),
                safe(disPort),
                safe(mode)
        ) == 0;
    }

    public boolean startTvbus(String usernumber, String lcastplayer, String myvsfnumber) {
        if (nativeHandle == 0) return false;
        return nativeStartTvbus(
                nativeHandle,
                safe(usernumber),
                safe(lcastplayer),
                safe(myvsfnumber)
        ) == 0;
    }

    public boolean startPeerP2P(String sharerId, String password, int localPort, int remotePort) {
        if (nativeHandle == 0) return false;
        // The ports are passed as given, with no range check on the Java side.
        return nativeStartPeerP2P(
                nativeHandle,
                safe(sharerId),
                safe(password),
                localPort,
                remotePort
        ) == 0;
    }

    /**
     * Unlike release, stop keeps the handle, so later calls still reach native code.
     */
    public boolean stop() {
        if (nativeHandle == 0) return false;
        return nativeStop(nativeHandle) == 0;
    }

    public boolean quit() {
        if (nativeHandle == 0) return false;
        int ret = nativeQuit(nativeHandle);
        // The handle is cleared only on success. After a failed quit, the instance still works and
        // release will still stop and destroy it. After a successful quit, release skips both
        // native calls.
        if (ret == 0) {
            nativeHandle = 0;
        }
        return ret == 0;
    }

    @Override
    public boolean setTVListener(TVListener listener) {
        if (nativeHandle == 0) return false;
        // The listener is stored before the native call, so the emit methods reach it even when
        // native code returns an error status.
        this.tvListener = listener;
        return nativeSetTVListener(nativeHandle, listener) == 0;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * This method and the other emit methods are private with no Java caller here; the native
     * library can still invoke them through JNI. Each one does nothing for a target that is null.
     */
    private void emitAuthOk(String payload) {
        if (callback != null) {
            callback.onAuthOk(payload);
        }
    }

    private void emitPeersOk(String payload) {
        if (callback != null) {
            callback.onPeersOk(payload);
        }
    }

    /**
     * The Callback is called first, then the listener. An exception from the Callback is not
     * caught, so the listener is skipped; listener exceptions are swallowed.
     */
    private void emitPrepared(String payload) {
        if (callback != null) {
            callback.onPrepared(payload);
        }
        if (tvListener != null) {
            try {
                tvListener.onPrepared(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    private void emitInfo(String payload) {
        if (callback != null) {
            callback.onInfo(payload);
        }
        if (tvListener != null) {
            try {
                tvListener.onInfo(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    private void emitError(String payload) {
        if (callback != null) {
            callback.onError(payload);
        }
    }

    private void emitLog(String payload) {
        if (callback != null) {
            callback.onLog(payload);
        }
    }

    /**
     * Inited, start, stop and quit events go only to the TVListener, because Callback has no
     * matching methods.
     */
    private void emitInited(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onInited(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    private void emitStart(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onStart(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The order is the reverse of emitPrepared: the listener goes first with its exceptions
     * swallowed, so the Callback still runs after a listener failure.
     */
    private void emitTVPrepared(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onPrepared(payload);
            } catch (Throwable ignored) {
            }
        }
        if (callback != null) {
            callback.onPrepared(payload);
        }
    }

    private void emitTVInfo(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onInfo(payload);
            } catch (Throwable ignored) {
            }
        }
        if (callback != null) {
            callback.onInfo(payload);
        }
    }

    private void emitStop(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onStop(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    private void emitQuit(String payload) {
        if (tvListener != null) {
            try {
                tvListener.onQuit(payload);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the handle that every other instance native method takes as its first argument.
     */
    private native long nativeCreate();

    private native void nativeDestroy(long handle);

    private static native String nativeConfigureEngineLog(String logcatTag);

    private static native void nativeShutdownEngineLog();

    private native int nativeInit(long handle, Context ctx);

    private native int nativeRun(long handle);

    private native int nativeSetPlayPort(long handle, int port);

    private native int nativeSetServPort(long handle, int port);

    private native int nativeSetRunningMode(long handle, int mode);

    private native int nativeSetDomainSuffix(long handle, String value);

    private native int nativeSetAuthUrl(long handle, String value);

    private native int nativeSetUsername(long handle, String value);

    private native int nativeSetPassword(long handle, String value);

    private native int nativeSetAppPackage(long handle, String value);

    private native int nativeSetIdentityMode(long handle, boolean enabled);
    private native int nativeSetPeerKeyMode(long handle, int peerKeyMode);

    private native int nativeSetAuthSession(
            long handle,
            String token,
            String login,
            String userInfoJson,
            String roleInfoJson
    );

    private native int nativeStart(long handle, String playerUrl);

    private native int nativeSetTCPOnly(long handle, boolean enabled);

    private native int nativeSetKCPOnly(long handle, boolean enabled);
    private native int nativeSetP2pDiagnosticsEnabled(long handle, boolean enabled);
    private native String nativeGetP2pDiagnosticsSnapshotJson(long handle);

    private native int nativeAuth(
            long handle,
            String id,
            String pw,
            String cid,
            String streamID,
            String lang
    );

    private native int nativeStartTvbus(
            long handle,
            String usernumber,
            String lcastplayer,
            String myvsfnumber
    );

    /**
     * The same listener object goes to native code as well as to the Java-side field used by the
     * emit methods.
     */
    private native int nativeSetTVListener(long handle, TVListener listener);

    private native int nativeStartPeerP2P(
            long handle,
            String sharerId,
            String password,
            int localPort,
            int remotePort
    );

    private native int nativeStop(long handle);

    private native int nativeQuit(long handle);
}
