/*
 * Gson target for the peers reply; absent fields stay null or false, and getFirstSeed returns null
 * for a null or empty seed list.
 */
package android.os.enginep2p.post;

import java.util.List;

/**
 * Resposta do endpoint:
 * GET /broker/peers
 */
public class BrokerPeersResponse {

    public boolean ok;

    public String channelId;
    public String streamId;

    public List<SeedInfo> seeds;

    public List<PeerInfo> peers;

    public int ttlSeconds;

    public String message;
    public String error;

    public boolean isOk() {
        return ok;
    }

    public SeedInfo getFirstSeed() {
        if (seeds == null || seeds.isEmpty()) return null;
        return seeds.get(0);
    }
}
