/*
 * Defaults of -1 mark block fields the broker left out; hasBlockInfo needs both bounds nonnegative
 * and a positive block size.
 */
package android.os.enginep2p.post;

/**
 * Seed de blocos informada pelo broker.
 */
public class SeedInfo {
    public String type;
    public String url;

    public long oldestBlock = -1;
    public long latestBlock = -1;
    public long blockSize = -1;

    public boolean hasBlockInfo() {
        return oldestBlock >= 0
                && latestBlock >= 0
                && blockSize > 0;
    }
}
