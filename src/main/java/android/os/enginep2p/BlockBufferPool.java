package android.os.enginep2p;

import java.util.ArrayDeque;

/**
 * A fixed set of block buffers, all allocated up front, so no download allocates per block. When
 * none is free, acquire() returns null and the downloader waits.
 */
public final class BlockBufferPool {

    private final int bufferSize;
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    public BlockBufferPool(int blocks, int bufferSize) {
        this.bufferSize = bufferSize;
        for (int i = 0; i < blocks; i++) {
            free.push(new byte[bufferSize]);
        }
    }

    public synchronized byte[] acquire() {
        return free.poll();
    }

    /**
     * Only buffers of this pool's size are taken back.
     */
    public synchronized void release(byte[] buffer) {
        if (buffer != null && buffer.length == bufferSize) {
            free.push(buffer);
        }
    }
}
