/*
 * Per-stream callbacks for a lost block sequence or a needed broker peer refresh.
 */
package android.os.enginep2p.post;

public interface SeederEventListener {

    void onSequenceLost(String streamId, long lastRequestedBlock);

    void onNeedBrokerPeersRefresh(String streamId, long currentBlock);
}
