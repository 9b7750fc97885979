package android.os.enginep2p;

import java.util.Map;
import java.util.TreeMap;

/**
 * The window of live blocks held for the local player, by block id. It keeps at most capacity
 * blocks: storing past that drops the lowest ids and gives their buffers back to the pool.
 */
public final class BlockCache {

    private final int capacity;
    private final BlockBufferPool pool;
    private final TreeMap<Long, Block> blocks = new TreeMap<>();
    /**
     * The block the local player was last sent; -1 until the first one.
     */
    private long proxyPosition = -1;

    public BlockCache(int capacity, BlockBufferPool pool) {
        this.capacity = capacity;
        this.pool = pool;
    }

    public synchronized void put(long id, Block block) {
        recycle(blocks.put(id, block));
        while (blocks.size() > capacity) {
            recycle(blocks.pollFirstEntry().getValue());
        }
    }

    public synchronized Block get(long id) {
        return blocks.get(id);
    }

    public synchronized long getFirstBlock() {
        return blocks.isEmpty() ? -1 : blocks.firstKey();
    }

    public synchronized long getLastBlock() {
        return blocks.isEmpty() ? -1 : blocks.lastKey();
    }

    public synchronized int getAvailableCount() {
        return blocks.size();
    }

    /**
     * How many blocks follow the first one without a gap, the first included.
     */
    public synchronized long getContiguousCountFromFirst() {
        long count = 0;
        long expected = -1;
        for (long id : blocks.keySet()) {
            if (expected >= 0 && id != expected) break;
            count++;
            expected = id + 1;
        }
        return count;
    }

    public synchronized void setProxyPosition(long id) {
        proxyPosition = id;
    }

    public synchronized long getProxyPosition() {
        return proxyPosition;
    }

    public synchronized void clear() {
        for (Map.Entry<Long, Block> entry : blocks.entrySet()) {
            recycle(entry.getValue());
        }
        blocks.clear();
        proxyPosition = -1;
    }

    private void recycle(Block block) {
        if (block != null && pool != null) pool.release(block.data);
    }
}
