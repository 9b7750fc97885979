package android.os.enginep2p;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds blocks where the player can start: a block holding a TS packet whose adaptation field has
 * the random-access indicator set (a keyframe). What it learns of each block is kept until
 * clear().
 */
public final class BlockMetaIndex {

    private static final String TAG = "BLOCK_META";
    private static final int SYNC = EngineSetup.TS_SYNC_BYTE;
    private static final int PACKET = EngineSetup.TS_PACKET_SIZE;

    private final Map<Long, Boolean> randomAccess = new HashMap<>();

    /**
     * Returns the first cached block id in [from, to] that holds a random-access point, else -1.
     */
    public synchronized long findSafeStart(BlockCache cache, long from, long to) {
        if (cache == null) return -1;
        for (long id = Math.max(0, from); id <= to; id++) {
            Boolean known = randomAccess.get(id);
            if (known == null) {
                Block block = cache.get(id);
                if (block == null) continue;
                known = hasRandomAccess(block.data, Math.min(block.length, block.data.length));
                randomAccess.put(id, known);
                if (known && EngineSetup.LOG_BLOCK_META_KEYFRAMES) {
                    Log.d(TAG, "KEYFRAME | block=" + id);
                }
            }
            if (known) return id;
        }
        return -1;
    }

    public synchronized void clear() {
        randomAccess.clear();
    }

    private static boolean hasRandomAccess(byte[] data, int length) {
        int offset = syncOffset(data, length);
        if (offset < 0) return false;
        for (int p = offset; p + PACKET <= length; p += PACKET) {
            if ((data[p] & 0xFF) != SYNC) continue;
            int adaptationControl = (data[p + 3] >> 4) & 0x3;
            boolean hasAdaptation = (adaptationControl & 0x2) != 0;
            if (hasAdaptation && (data[p + 4] & 0xFF) > 0 && (data[p + 5] & 0x40) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first offset where a sync byte repeats one packet later, or -1.
     */
    private static int syncOffset(byte[] data, int length) {
        for (int i = 0; i < PACKET && i + PACKET < length; i++) {
            if ((data[i] & 0xFF) == SYNC && (data[i + PACKET] & 0xFF) == SYNC) return i;
        }
        return -1;
    }
}
