/*
 * Gson target for the join reply; fields absent from the JSON keep Java defaults, so lists may be
 * null and ok may be false. The helpers treat null and empty lists alike, and getFirstSeedUrl
 * returns the first seed's trimmed URL, or null when that URL is missing or blank.
 */
package android.os.enginep2p.post;

import java.util.List;

/**
 * Resposta do endpoint:
 * POST /broker/join
 */
public class BrokerJoinResponse {

    public boolean ok;

    public String peerId;
    public String channelId;
    public String streamId;

    public List<SeedInfo> seeds;

    public List<PeerInfo> peers;

    public int ttlSeconds;
    public int uploadPort;

    public String message;
    public String error;

    public boolean isOk() {
        return ok;
    }

    public boolean hasPeers() {
        return peers != null && !peers.isEmpty();
    }

    public boolean hasSeeds() {
        return seeds != null && !seeds.isEmpty();
    }

    public SeedInfo getFirstSeed() {
        if (seeds == null || seeds.isEmpty()) return null;
        return seeds.get(0);
    }

    public String getFirstSeedUrl() {
        SeedInfo firstSeed = getFirstSeed();

        if (firstSeed == null || firstSeed.url == null || firstSeed.url.trim().isEmpty()) {
            return null;
        }

        return firstSeed.url.trim();
    }
}
