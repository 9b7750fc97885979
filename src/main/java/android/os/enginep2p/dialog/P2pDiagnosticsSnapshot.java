/*
 * Turns a JSON report on the local P2P network into an immutable snapshot and writes it back out
 * as JSON. fromJson returns empty() for null, blank or malformed input. Otherwise it keeps only
 * peers marked connected, clamps every counter to zero or more, and passes ids and transports
 * through clean. toJson writes the keys fromJson reads plus "available". Peer ids are written in
 * their shortened form, so parsing an exported snapshot does not give back the full ids.
 */
package android.os.enginep2p.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Snapshot da rede P2P local; a exportação usa apenas IDs curtos de peers. */
public final class P2pDiagnosticsSnapshot {

    /**
     * False only for the snapshot built by empty(); fromJson sets it to true for any input that
     * parses.
     */
    public final boolean available;
    public final String selfPeerId;
    public final long originatorRxBps;
    public final long originatorRxTotal;
    public final long peerRxBps;
    public final long peerRxTotal;
    public final long peerTxBps;
    public final long peerTxTotal;
    public final int connectedPeers;
    public final int usefulPeers;
    public final boolean originatorConnected;
    public final List<Peer> peers;

    private P2pDiagnosticsSnapshot(boolean available,
                                   String selfPeerId,
                                   long originatorRxBps,
                                   long originatorRxTotal,
                                   long peerRxBps,
                                   long peerRxTotal,
                                   long peerTxBps,
                                   long peerTxTotal,
                                   int connectedPeers,
                                   int usefulPeers,
                                   boolean originatorConnected,
                                   List<Peer> peers) {
        this.available = available;
        this.selfPeerId = selfPeerId;
        // Negative counters become 0, for example -5 is stored as 0. This guarantee holds for
        // every snapshot, whichever factory built it.
        this.originatorRxBps = Math.max(0L, originatorRxBps);
        this.originatorRxTotal = Math.max(0L, originatorRxTotal);
        this.peerRxBps = Math.max(0L, peerRxBps);
        this.peerRxTotal = Math.max(0L, peerRxTotal);
        this.peerTxBps = Math.max(0L, peerTxBps);
        this.peerTxTotal = Math.max(0L, peerTxTotal);
        this.connectedPeers = Math.max(0, connectedPeers);
        this.usefulPeers = Math.max(0, usefulPeers);
        this.originatorConnected = originatorConnected;
        // The list is copied and then wrapped, so later changes to the caller's list do not show
        // here and the public field cannot be modified.
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
    }

    /**
     * Fallback used when there is no data or parsing fails: not available, "—" as the self id, all
     * counters zero and no peers.
     */
    public static P2pDiagnosticsSnapshot empty() {
        return new P2pDiagnosticsSnapshot(false, "—", 0L, 0L, 0L, 0L, 0L, 0L,
                0, 0, false, Collections.<Peer>emptyList());
    }

    /**
     * Non-object entries in "peers" are skipped. Missing keys fall back to 0, false or a
     * placeholder text instead of failing the whole parse.
     */
    public static P2pDiagnosticsSnapshot fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return empty();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray peersJson = root.optJSONArray("peers");
            List<Peer> peers = new ArrayList<>();
            if (peersJson != null) {
                for (int i = 0; i < peersJson.length(); i++) {
                    JSONObject p = peersJson.optJSONObject(i);
                    if (p == null) continue;
                    boolean connected = p.optBoolean("connected", false);
                    // Only connected peers are kept, so every Peer in the list has connected set
                    // to true. The fallback name comes from the array index, so skipped entries
                    // leave gaps, for example "Peer 3" with no "Peer 2".
                    if (!connected) continue;
                    // When rx_active or tx_active is absent, it defaults to whether the matching
                    // rate is above zero.
                    peers.add(new Peer(
                            clean(p.optString("id", ""), "Peer " + (i + 1)),
                            clean(p.optString("transport", ""), "aguardando"),
                            connected,
                            nonNegative(p, "rx_bps"),
                            nonNegative(p, "tx_bps"),
                            p.optBoolean("rx_active", nonNegative(p, "rx_bps") > 0L),
                            p.optBoolean("tx_active", nonNegative(p, "tx_bps") > 0L)));
                }
            }
            // available is set to true here even when the document holds no known keys, so {}
            // gives an available snapshot with all zeros.
            return new P2pDiagnosticsSnapshot(true,
                    clean(root.optString("self_peer_id", ""), "—"),
                    nonNegative(root, "originator_rx_bps"),
                    nonNegative(root, "originator_rx_total"),
                    nonNegative(root, "peer_rx_bps"),
                    nonNegative(root, "peer_rx_total"),
                    nonNegative(root, "peer_tx_bps"),
                    nonNegative(root, "peer_tx_total"),
                    Math.max(0, root.optInt("connected_peers", 0)),
                    Math.max(0, root.optInt("useful_peers", 0)),
                    root.optBoolean("originator_connected", false),
                    peers);
        } catch (JSONException e) {
            // Malformed text, or a top level that is not an object, gives the empty snapshot
            // rather than a partial one.
            return empty();
        }
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("available", available);
            root.put("self_peer_id", selfPeerId);
            root.put("originator_rx_bps", originatorRxBps);
            root.put("originator_rx_total", originatorRxTotal);
            root.put("peer_rx_bps", peerRxBps);
            root.put("peer_rx_total", peerRxTotal);
            root.put("peer_tx_bps", peerTxBps);
            root.put("peer_tx_total", peerTxTotal);
            root.put("connected_peers", connectedPeers);
            root.put("useful_peers", usefulPeers);
            root.put("originator_connected", originatorConnected);
            JSONArray peers = new JSONArray();
            // Peer.toJson writes shortId(), so exported peer ids are abbreviated.
            for (Peer peer : this.peers) peers.put(peer.toJson());
            root.put("peers", peers);
        } catch (JSONException ignored) { }
        // If a put throws, the object is returned with whatever keys were already added.
        return root;
    }

    /**
     * optLong gives 0 for a missing key. Negative values are raised to 0.
     */
    private static long nonNegative(JSONObject object, String key) {
        return Math.max(0L, object.optLong(key, 0L));
    }

    /**
     * Keeps text safe to display and export. Null or text that ends up empty after filtering
     * returns the fallback.
     */
    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        // Line breaks become spaces before trimming. Then every character except ASCII letters,
        // digits, '.', '_', ':', '-' and space is removed, so " ab\ncd!" becomes "ab cd". Trimming
        // happens first, so a space left next to a removed character stays.
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim()
                .replaceAll("[^a-zA-Z0-9._:\\- ]", "");
        if (cleaned.isEmpty()) return fallback;
        // The result is capped at 48 characters.
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }

    /**
     * One connected peer as reported in the "peers" array. Rates are clamped to zero or more.
     */
    public static final class Peer {
        public final String id;
        public final String transport;
        public final boolean connected;
        public final long rxBps;
        public final long txBps;
        public final boolean rxActive;
        public final boolean txActive;

        private Peer(String id,
                     String transport,
                     boolean connected,
                     long rxBps,
                     long txBps,
                     boolean rxActive,
                     boolean txActive) {
            this.id = id;
            this.transport = transport;
            this.connected = connected;
            this.rxBps = Math.max(0L, rxBps);
            this.txBps = Math.max(0L, txBps);
            this.rxActive = rxActive;
            this.txActive = txActive;
        }

        /**
         * Ids of 10 characters or fewer are returned as they are. Longer ids keep their first and
         * last four characters, so "abcdef123456" becomes "abcd…3456".
         */
        public String shortId() {
            return id.length() <= 10 ? id : id.substring(0, 4) + "…" + id.substring(id.length() - 4);
        }

        private JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", shortId());
                object.put("transport", transport);
                object.put("connected", connected);
                object.put("rx_bps", rxBps);
                object.put("tx_bps", txBps);
                object.put("rx_active", rxActive);
                object.put("tx_active", txActive);
            } catch (JSONException ignored) { }
            return object;
        }
    }
}
