/*
 * Checks the block storage on synthetic blocks. The tests cover BlockCache's capacity window and
 * how it returns buffers to the pool, the pool's size check, and BlockMetaIndex's keyframe search.
 * The pools are sized so that running them dry shows exactly which buffers came back.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EngineTestRunner.class)
public class BlocksTest {

    /**
     * PACKETS times TS_PACKET_SIZE bytes are written into each pool buffer, so that product must
     * fit in DEFAULT_BLOCK_SIZE.
     */
    private static final int PACKETS = 1394;

    /** A block of TS packets; keyPacket >= 0 marks that packet a random-access point. */
    static Block tsBlock(BlockBufferPool pool, int keyPacket) {
        // Each call uses one pool buffer; with the pool empty, data is null and the writes below
        // throw.
        byte[] data = pool.acquire();
        for (int p = 0; p < PACKETS; p++) {
            int at = p * EngineSetup.TS_PACKET_SIZE;
            data[at] = 0x47;
            data[at + 1] = 0x01;
            // 0x10 gives adaptation control (0x10 >> 4) & 3 = 1, which lacks bit 0x2, so the
            // packet has no adaptation field and is never a keyframe.
            data[at + 3] = 0x10;
            if (p == keyPacket) {
                // 0x30 gives control 3, so an adaptation field is present; byte 4 (length 7) is
                // above 0 and byte 5 has 0x40 set, so hasRandomAccess returns true here.
                data[at + 3] = 0x30;
                data[at + 4] = 7;
                data[at + 5] = 0x40;
            }
        }
        return new Block(data, PACKETS * EngineSetup.TS_PACKET_SIZE);
    }

    @Test
    public void cacheKeepsAWindowOfTheHighestBlocksAndRecyclesTheRest() {
        BlockBufferPool pool = new BlockBufferPool(5, EngineSetup.DEFAULT_BLOCK_SIZE);
        BlockCache cache = new BlockCache(3, pool);
        assertEquals(-1, cache.getFirstBlock());
        assertEquals(-1, cache.getLastBlock());
        assertEquals(-1, cache.getProxyPosition());

        Block ten = tsBlock(pool, -1);
        cache.put(10, ten);
        cache.put(11, tsBlock(pool, -1));
        cache.put(13, tsBlock(pool, -1));
        assertEquals(2, cache.getContiguousCountFromFirst());
        // Putting block 12 makes four blocks against a capacity of 3, so the lowest id, 10, is
        // evicted and its buffer goes back to the pool; 11, 12 and 13 then run without a gap.
        cache.put(12, tsBlock(pool, -1));

        assertEquals(3, cache.getAvailableCount());
        assertNull(cache.get(10));
        assertEquals(11, cache.getFirstBlock());
        assertEquals(13, cache.getLastBlock());
        assertEquals(3, cache.getContiguousCountFromFirst());
        // release and acquire both work at the head of the deque, so the buffer released last
        // (block 10's) is handed out first.
        assertSame(ten.data, pool.acquire());
        assertNotNull(pool.acquire());
        assertNull(pool.acquire());

        cache.setProxyPosition(12);
        assertEquals(12, cache.getProxyPosition());
        cache.clear();
        assertEquals(0, cache.getAvailableCount());
        assertEquals(-1, cache.getProxyPosition());
        assertNotNull(pool.acquire());
    }

    @Test
    public void poolHandsOutOnlyItsOwnBuffers() {
        BlockBufferPool pool = new BlockBufferPool(1, 16);
        byte[] only = pool.acquire();
        assertNull(pool.acquire());
        // An 8-byte array does not match the pool's 16-byte size and is dropped, so the pool stays
        // empty.
        pool.release(new byte[8]);
        assertNull(pool.acquire());
        pool.release(only);
        assertArrayEquals(only, pool.acquire());
    }

    @Test
    public void safeStartIsTheFirstCachedBlockWithARandomAccessPoint() {
        BlockBufferPool pool = new BlockBufferPool(4, EngineSetup.DEFAULT_BLOCK_SIZE);
        BlockCache cache = new BlockCache(4, pool);
        BlockMetaIndex index = new BlockMetaIndex();
        cache.put(20, tsBlock(pool, -1));
        cache.put(22, tsBlock(pool, 700));
        cache.put(23, tsBlock(pool, 0));

        // 19 and 21 are not cached and are skipped, 20 is scanned and found false, and 22 holds a
        // keyframe at packet 700, which shows the scan goes past the first packet.
        assertEquals(22, index.findSafeStart(cache, 19, 30));
        assertEquals(23, index.findSafeStart(cache, 23, 30));
        assertEquals(-1, index.findSafeStart(cache, 20, 21));

        // What was learned of block 22 stays until clear(), even once the block is gone.
        cache.clear();
        assertEquals(22, index.findSafeStart(cache, 19, 30));
        index.clear();
        assertEquals(-1, index.findSafeStart(cache, 19, 30));
    }
}
