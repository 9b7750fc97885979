/*
 * Defines the engine operations used by both engines shown: init, configuration setters, run,
 * start, listener registration and release. Each returns a success flag, and events come back
 * through Callback as string payloads.
 */
package android.os.enginep2p.p2p;

import android.content.Context;

import com.tvbus.engine.TVListener;

public interface P2PEngine {
    interface Callback {
        void onAuthOk(String payload);

        void onPeersOk(String payload);

        void onPrepared(String payload);

        void onInfo(String payload);

        void onError(String payload);

        void onLog(String payload);
    }

    boolean init(Context context);

    boolean run();

    boolean setPlayPort(int port);

    boolean setServPort(int port);

    boolean setRunningMode(int mode);

    boolean setDomainSuffix(String suffix);

    boolean setAuthUrl(String authUrl);

    boolean setUsername(String username);

    boolean setPassword(String password);

    boolean setAppPackage(String appPackage);

    boolean setIdentityMode(boolean useSdk);

    boolean start(String playerUrl);

    boolean setTCPOnly(boolean value);

    boolean setKCPOnly(boolean value);
    /**
     * Both diagnostics methods have defaults that return false and an empty string, so an engine
     * without diagnostics need not override them.
     */
    default boolean setP2pDiagnosticsEnabled(boolean enabled) {
        return false;
    }
    default String getP2pDiagnosticsSnapshotJson() {
        return "";
    }

    boolean setTVListener(TVListener listener);

    void release();
}
