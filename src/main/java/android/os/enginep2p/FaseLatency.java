/*
 * Records a single monotonic start point and measures later moments against it, keeping two of
 * those measurements for later reads, and writes tagged log lines that can be filtered by a system
 * property. The base time must be set through mark() before elapsed() and the two setters give
 * useful values.
 */
package android.os.enginep2p;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs de latência; com debug.binp2p.focus.freeze=1 só passam P1K_FREEZE_/P1L_.
 */
public final class FaseLatency {

    private static final String TAG = "binp2p-core";

    /**
     * Zero means no base time yet, so both mark() and elapsed() test it against 0.
     */
    private static volatile long baseMs = 0L;
    private static volatile long localUrlReturnedMs = -1L;
    private static volatile long setDataSourceMs = -1L;
    private static volatile boolean freezeCached;
    private static volatile long freezeCheckedMs;

    private FaseLatency() {}

    public static void mark() {
        // Only the first call sets the base, so later calls do not move the start point.
        if (baseMs == 0L) baseMs = SystemClock.elapsedRealtime();
    }

    public static long elapsed() {
        long base = baseMs;
        // Until mark() runs, elapsed() returns -1, and so do both stored timestamps if they are
        // set before it.
        if (base == 0L) return -1L;
        return SystemClock.elapsedRealtime() - base;
    }

    public static void setLocalUrlReturned() { localUrlReturnedMs = elapsed(); }
    public static long localUrlReturned() { return localUrlReturnedMs; }
    public static void setSetDataSource() { setDataSourceMs = elapsed(); }
    public static long setDataSource() { return setDataSourceMs; }

    public static void log(String msg) {
        // Only a prefix match counts for P1K_FREEZE_, but P1L_ passes wherever it appears in the
        // message.
        if (focusFreezeOn() && msg != null
                && !msg.startsWith("P1K_FREEZE_") && msg.indexOf("P1L_") < 0) return;
        Log.i(TAG, msg);
    }

    private static boolean focusFreezeOn() {
        long now = SystemClock.elapsedRealtime();
        // The system property is read again at most every 500 ms. A zero timestamp forces the
        // first read.
        if (now - freezeCheckedMs >= 500 || freezeCheckedMs == 0L) {
            freezeCheckedMs = now;
            freezeCached = "1".equals(getProp("debug.binp2p.focus.freeze"));
        }
        return freezeCached;
    }

    private static String getProp(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            return (String) sp.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable t) {
            // Any reflection failure gives an empty string, which leaves the freeze filter off.
            return "";
        }
    }
}
