/*
 * Drives a SeederBlockDownloader against the stub seed, with a block cache and buffer pool sharing
 * the same pool. It checks that the downloader first fills blocks from a fixed distance behind the
 * live edge up to that edge. At the edge it asks the listener for a broker peers refresh instead
 * of reaching further. Once the known range grows, it holds at the edge until the cache's proxy
 * position moves, then fills to the new end without reporting a lost sequence.
 */
package android.os.enginep2p;

import static org.junit.Assert.assertEquals;

import android.os.enginep2p.post.SeederEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(EngineTestRunner.class)
public class SeederBlockDownloaderTest {

    @Test
    public void downloadsUpToTheLiveEdgeThenWaitsForTheBroker() {
        BlockBufferPool pool = new BlockBufferPool(EngineSetup.POOL_BLOCKS, EngineSetup.DEFAULT_BLOCK_SIZE);
        BlockCache cache = new BlockCache(EngineSetup.CACHE_BLOCKS, pool);
        List<String> events = new CopyOnWriteArrayList<>();
        // The checks below match these strings exactly: for example, "refresh teste 996" means
        // stream teste with 996 as the current block.
        SeederEventListener listener = new SeederEventListener() {
            @Override
            public void onSequenceLost(String streamId, long lastRequestedBlock) {
                events.add("lost " + lastRequestedBlock);
            }

            @Override
            public void onNeedBrokerPeersRefresh(String streamId, long currentBlock) {
                events.add("refresh " + streamId + " " + currentBlock);
            }
        };
        // The stub seed keeps blocks from 400 to at least 1000.
        SeederBlockDownloader downloader = new SeederBlockDownloader(EngineSetup.DEFAULT_SEED_URL, "teste", cache,
                400, 995, EngineSetup.DEFAULT_BLOCK_SIZE, listener, pool, new BlockMetaIndex());
        // With the live edge at 995, the first cached block should be 995 minus START_BACK_BLOCKS.
        // The contiguous run of START_BACK_BLOCKS + 1 blocks then ends at 995.
        long start = 995 - EngineSetup.START_BACK_BLOCKS;
        try {
            downloader.start();
            TestHost.runUntil(() -> cache.getContiguousCountFromFirst() == EngineSetup.START_BACK_BLOCKS + 1, 20_000);
            TestHost.runUntil(() -> events.contains("refresh teste 996"), 2_000);
            assertEquals(start, cache.getFirstBlock());
            assertEquals(995, cache.getLastBlock());
            assertEquals(EngineSetup.DEFAULT_BLOCK_SIZE, cache.get(995).length);

            downloader.updateKnownRange(400, 1000);
            TestHost.run(1_000);
            assertEquals("no block past the ahead window", 995, cache.getLastBlock());
            // The downloader only moves past 995 to the new end of 1000 once the proxy position is
            // 20 blocks past the first block.
            cache.setProxyPosition(start + 20);
            TestHost.runUntil(() -> cache.getLastBlock() == 1000, 10_000);
            assertEquals(0, events.stream().filter(e -> e.startsWith("lost")).count());
        } finally {
            downloader.stop();
        }
    }
}
