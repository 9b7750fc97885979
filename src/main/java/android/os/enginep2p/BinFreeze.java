package android.os.enginep2p;

/**
 * Freeze trace of the player: one P1K_FREEZE_ line per player event, which FaseLatency's freeze
 * focus lets through. Events: 1 load started, 2 first frame, 3 buffering start, 4 buffering end,
 * 5 playing, 6 paused, 7 dropped frames (count in extra), 8 first READY, 10 periodic stat (player
 * state in state), 11 error (code in extra).
 */
public final class BinFreeze {

    private BinFreeze() {}

    public static void exo(int event, int state, long positionMs, long bufferAheadMs, int extra) {
        FaseLatency.log("P1K_FREEZE_EXO event=" + event
                + " state=" + state
                + " position_ms=" + positionMs
                + " buffer_ahead_ms=" + bufferAheadMs
                + " extra=" + extra);
    }
}
