package android.os.enginep2p;

/**
 * One cached block: its bytes sit in a buffer of the BlockBufferPool, of which the first length
 * are valid.
 */
public final class Block {
    public final byte[] data;
    public final int length;

    public Block(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
